/*
 * Servlet entry point for the table designer. It defines the designer's URLs, its three frames and
 * the open-report event, and creates a TableDesignerData when session data has to be initialized.
 */
package com.melbelor.reporting.drReport.tableReport.designer;

import com.melbelor.Settings;
import com.melbelor.general.User;
import com.melbelor.servlet.Frame;
import com.melbelor.servlet.OldServletBase;
import com.melbelor.servlet.ServletData;
import com.melbelor.servlet.TimeoutException;

import javax.servlet.http.HttpSession;

public class TableDesignerServlet extends OldServletBase {
	private static final long serialVersionUID = 1L;
	public static final String REL_URL = 
		"com.melbelor.reporting.drReport.tableReport.designer.TableDesignerServlet";
	/**
	 * Prefixes the same class name with the servlet base path; REL_URL alone is the key
	 * getTableDesignerData uses to find session data.
	 */
	public static final String URL = Settings.SERVLET_BASE + "/" + 
		"com.melbelor.reporting.drReport.tableReport.designer.TableDesignerServlet";
	private static final String TREE_FRAME_NAM = "tdTreeFrame";
	private static final String EDIT_FRAME_NAM = "drEditorFrame";
	public static final Frame MAIN_FRAME = ServletData.createDefaultFrame ("_top");
	public static final Frame TREE_FRAME = ServletData.createFrame ( TREE_FRAME_NAM, 
			TREE_FRAME_NAM);
	public static final Frame EDITOR_FRAME = ServletData.createFrame ( EDIT_FRAME_NAM, 
			EDIT_FRAME_NAM);
	
	public enum TRDEvent {
		OPEN_REPORT;

		/**
		 * Upper-cases the name before lookup, so "open_report" matches. Unknown names return null,
		 * and a null event throws NullPointerException.
		 */
		public static TRDEvent toTRDEvent(String event) {
			event = event.toUpperCase();
			try {
				return valueOf(event);
			} catch (IllegalArgumentException exception) {
				return null;
			}
		};
	}

	@Override
	protected TableDesignerData initServletData(HttpSession session, String dataId, String servletUrl, User user)
		throws TimeoutException {
		return new TableDesignerData(session, dataId, servletUrl, user);
	}
}
