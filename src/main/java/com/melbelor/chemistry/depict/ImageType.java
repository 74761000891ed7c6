/*
 * Lists the output formats with their file extension and MIME type, and maps an extension back to
 * its constant.
 */
package com.melbelor.chemistry.depict;

import java.util.HashMap;
import java.util.Map;

public enum ImageType {

	PNG("png", "image/png"), 
	EMF("emf", "image/x-emf"), 
	SVG("svg", "image/svg+xml"),
	JPG("jpg", "image/jpg"), 
	EPS("eps", "application/postscript"),
	/**
	 * MOL and SMI have no image creator; createImageCreator throws Error for them.
	 */
	MOL("mol", "chemical/x-mdl-molfile"),
	SMI("smi", "chemical/x-daylight-smiles");

	private final String fileExtension;
	private final String mimeType;

	private static final Map<String, ImageType> ftMap =
		new HashMap<String, ImageType>();

	static {
		// The map is filled once at class load; lookups are exact and case-sensitive, so "PNG" or
		// an unknown extension returns null.
		ImageType[] types = ImageType.values();
		for (int i = 0; i < types.length; i++) {
			ftMap.put(types[i].getFileExtension(), types[i]);
		}
	}

	ImageType(String ext, String mime) {
		this.fileExtension = ext;
		this.mimeType = mime;
	}

	public String getFileExtension() {return fileExtension;}

	public String getMimeType() {
		return mimeType;
	}

	public static ImageType getByFileExtension(String fExtent) {
		return ftMap.get(fExtent);
	}
}
