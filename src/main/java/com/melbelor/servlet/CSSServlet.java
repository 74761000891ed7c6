/*
 * Serves a single stylesheet, read once from a class resource when the class is initialized. It
 * answers GET and POST the same way, with a text/css content type and a cache value of 1800 set
 * through ServletBase.setCache. getDefaultCSS returns the same text as a String.
 */
package com.melbelor.servlet;

import com.melbelor.Settings;
import com.melbelor.io.IOUtil;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**Servlet to provide style shets.
 */
public class CSSServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	protected void doPost(HttpServletRequest req,HttpServletResponse res) throws IOException{
		res.setContentType("text/css");
		ServletBase.setCache(res, 1800);
		// Each request writes the prebuilt byte array, so no per-request conversion is done.
		res.getOutputStream().write(MELBELORCss, 0, MELBELORCss.length);
	}
	protected void doGet(HttpServletRequest req,HttpServletResponse res) throws IOException{
		doPost(req,res);
	}

	/**get the default melbelor css*/
	public static String getDefaultCSS(){
		return MELBELORCssString;
	}
	private static final String MELBELORCssString;
	private static final byte[] MELBELORCss;

	static {
		String tmpl = IOUtil.getResource(CSSServlet.class,"MelbelorTempl.css");
		//in production a different background colour is used
		if (Settings.ISProduction){
			tmpl= tmpl.replaceAll("#DDFFFF", "#EEEEEE");
		}

		MELBELORCssString = tmpl.intern();
		// getBytes uses the platform default charset.
		MELBELORCss = MELBELORCssString.getBytes();
	}
}
