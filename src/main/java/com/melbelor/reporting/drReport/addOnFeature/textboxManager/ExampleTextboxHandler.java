/*
 * A minimal concrete textbox handler that keeps all inherited textbox event handling, returns a
 * fixed checkout form text and ignores checkout requests.
 */
package com.melbelor.reporting.drReport.addOnFeature.textboxManager;

import com.melbelor.reporting.drReport.addOnFeature.BoxManagerData;
import com.melbelor.reporting.drReport.dataRelationship.TextboxResource;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is an example implementation of the handler.
 * You can use it as a template!
 */
public class ExampleTextboxHandler extends TextboxHandler
{
	private static final long serialVersionUID = 1L;

	/**
	 * TextboxManagerData creates handlers by reflection through exactly this (TextboxResource,
	 * String, String) constructor, so these parameter types must stay.
	 */
	public ExampleTextboxHandler(TextboxResource textboxResource, String appDataId, String frameName)
	{
		super(textboxResource, appDataId, frameName);
	}

	@Override
	protected String getCheckoutFormHtml(BoxManagerData data)
	{
		return "Checkout form: Hallo Bruno";
	}

	@Override
	public void handleCheckoutRequest(BoxManagerData data, HttpServletRequest req, HttpServletResponse res,
			String event)
	{
	}

}
