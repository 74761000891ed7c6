package com.melbelor.reporting.drReport.addOnFeature.checkboxManager;

import com.melbelor.reporting.drReport.addOnFeature.BoxManagerData;
import com.melbelor.reporting.drReport.dataRelationship.CheckboxResource;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is an example implementation of the handler. You can use it as a template!
 *
 */
public class ExampleCheckboxHandler extends CheckboxHandler
{
	private static final long serialVersionUID = 1L;

	/**
	 * Takes the same three arguments as the textbox handlers and passes them unchanged to
	 * CheckboxHandler. Checkout events are ignored because handleCheckoutRequest is empty.
	 */
	public ExampleCheckboxHandler(CheckboxResource checkboxResource, String appDataId, String frameName )
	{
		super( checkboxResource, appDataId, frameName);
	}

	/* (non-Javadoc)
	 * @see com.melbelor.reporting.drReport.addOnFeature.checkboxManager.CheckboxHandler#getCheckoutFormHtml()
	 */
	@Override
	protected String getCheckoutFormHtml(BoxManagerData data)
	{
		// The returned string becomes the checkout form as it stands; the handler data is not
		// consulted.
		return "hello Bruno";
	}

	/* (non-Javadoc)
	 * @see com.melbelor.reporting.drReport.addOnFeature.checkboxManager.CheckboxHandler#handleCheckoutRequest(com.melbelor.reporting.drReport.addOnFeature.BoxManagerData, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.String)
	 */
	@Override
	public void handleCheckoutRequest(BoxManagerData data, HttpServletRequest req, HttpServletResponse res, String event)
	{
	}
}
