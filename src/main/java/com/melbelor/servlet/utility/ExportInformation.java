package com.melbelor.servlet.utility;

import com.melbelor.servlet.ServletConstants;

/**Describes an export of a page to an office application or a file:
 * mime type, file name and name spaces of the exported HTML.
 */
public class ExportInformation {

	/**The applications an export is meant for.*/
	public enum Application {
		EXCEL("application/vnd.ms-excel", "xls"),
		POWERPOINT("application/vnd.ms-powerpoint", "ppt"),
		SDFILE(ServletConstants.MIME_SDF, "sdf"),
		TABFILE(ServletConstants.MIME_TEXT, "txt");

		private final String mimeType;
		private final String extension;

		private Application(String mimeType, String extension) {
			this.mimeType = mimeType;
			this.extension = extension;
		}

		public String getMimeType() {
			return mimeType;
		}

		/**@return the application of that name ({@link #toString()}), null when unknown*/
		public static Application toApplication(String name) {
			for (Application app : values()) {
				if (app.toString().equals(name)) {
					return app;
				}
			}
			return null;
		}
	}

	private final String serverUrl;
	private final Application application;

	/**@param serverUrl '[http|https]://server:port', the base of links in the export*/
	public ExportInformation(String serverUrl, Application application) {
		this.serverUrl = serverUrl;
		this.application = application;
	}

	public Application getApplication() {
		return application;
	}

	public String getMimeType() {
		return application.getMimeType();
	}

	/**@return the Content-Disposition header: an attachment named baseName plus the application's extension*/
	public String getContentDisposition(String baseName) {
		return "attachment; filename=" + baseName + '.' + application.extension;
	}

	/**@return the Office XML name spaces for the html tag, null when the application needs none*/
	public String getHTMLNameSpace() {
		String ns = "xmlns:v='urn:schemas-microsoft-com:vml' xmlns:o='urn:schemas-microsoft-com:office:office'";
		if (application == Application.EXCEL) {
			return ns + " xmlns:x='urn:schemas-microsoft-com:office:excel'";
		}
		if (application == Application.POWERPOINT) {
			return ns + " xmlns:p='urn:schemas-microsoft-com:office:powerpoint'";
		}
		return null;
	}

	/**@return the server url links of the export are relative to*/
	public String getBaseUrl() {
		return serverUrl;
	}
}
