/*
 * Builds the data loader page's HTML from the resource DataLoaderForm.html, which is read once
 * when the class is initialised. The static block fills fixed placeholders, takes out the
 * #SBOnClick# sub-template as onclick script text, and then blanks that placeholder in the form
 * template. toHTML fills the per-request parts: hidden fields for the main frame, an optional
 * template link, JavaScript, messages, and the "Check Data" and "Load Data" buttons. Both buttons
 * send the same submitEvent and differ only in the run mode their script writes into the _runMode
 * field. getURLParameterText renders the same hidden state as URL parameter text.
 */
package com.melbelor.registration.dataLoader.gui;

import com.melbelor.Settings;
import com.melbelor.io.IOUtil;
import com.melbelor.registration.dataLoader.DLParameters;
import com.melbelor.servlet.ServletHiddenElement;
import com.melbelor.servlet.ServletMessageElement;
import com.melbelor.servlet.ServletSubmitElement;
import com.melbelor.utility.exception.IncorrectInputException;
import com.melbelor.utility.stringTemplate.Replacement;
import com.melbelor.utility.stringTemplate.StringTemplate;

import java.util.HashMap;
import java.util.Map;

class DataLoaderForm
{
	private static final long		serialVersionUID	= 1L;
	private static final StringTemplate	DLFORM_TEMPLATE;
	private static final String			ONClickAddOn;

	static
	{
		String filename = "DataLoaderForm.html";
		// The resource is looked up with DataLoaderHandler.class as the anchor, not this class.
		String htmlTemplate = IOUtil.getResource( DataLoaderHandler.class, filename );

		Map<String, String> replacements = new HashMap<String, String>();

		replacements.put( "#SERVLETContext#", Settings.SERVLET_CONTEXT );
		replacements.put( "#FORMActionUrl#", "?" );

		// The names "_inData" and "_runMode" must match the literal "_runMode" that the button
		// scripts below assign.
		replacements.put( "#_INData_#", "_inData" );
		replacements.put( "#_RUNMode#", "_runMode" );
		replacements.put( "#RMCHECKData#", DLParameters.DLRunMode.CHECK_DATA.toString() );

		StringTemplate template = new StringTemplate( htmlTemplate, replacements );

		// The sub-template is extracted before the next step blanks its placeholder, so the text
		// survives as ONClickAddOn.
		ONClickAddOn = template.getSubTemplate( "#SBOnClick#" );

		// The map is reused, so the second template only replaces #SBOnClick# with an empty
		// string.
		replacements.clear();
		replacements.put( "#SBOnClick#", "" );
		DLFORM_TEMPLATE = new StringTemplate( template, replacements );
	}

	private DataLoaderForm()
	{
	}

	static String toHTML( DataLoaderData data, String javaScript, String submitEvent )
			throws IncorrectInputException
	{
		// Each call gets a fresh Replacement, while the static template itself is shared and left
		// unchanged.
		Replacement templatePR = DLFORM_TEMPLATE.createTemplateReplacement();

		// Add hidden element to the form
		String frameID = DataLoaderServlet.MAIN_FRAME.getId();
		ServletHiddenElement hiddenFields = new ServletHiddenElement( data, null, frameID );
		templatePR.addChildReplacement( "#servletHiddenEle#", hiddenFields.toString() );

		// generate template link
		String templateURL = data.getTempalteURL();
		// A null URL renders an empty link; otherwise the nested link replacement receives both
		// the URL and the label.
		if ( templateURL == null )
		{
			templatePR.addChildReplacement( "#templateLink#", "" );
		} else
		{
			String templateLabel = data.getTempalteLabel();
			Replacement templateLinkReplacement = templatePR.registerChildReplacement( "#templateLink#" );
			templateLinkReplacement.addChildReplacement( "#templateURL#", templateURL );
			templateLinkReplacement.addChildReplacement( "#templateLabel#", templateLabel );
		}

		// Null and empty JavaScript are treated alike, and both leave the placeholder empty.
		if ( javaScript != null && javaScript.length() != 0 )
		{
			templatePR.addChildReplacement( "#javaScriptCode#", javaScript );
		} else
		{
			// replace the placeholder with nothing when there is no javascript code
			templatePR.addChildReplacement( "#javaScriptCode#", "" );
		}

		String msg = "";
		// The message element is rendered only when there are messages; otherwise the placeholder
		// gets "".
		if ( data.getMessages().size() > 0 )
		{
			ServletMessageElement msgEle = new ServletMessageElement( data );
			msg = msgEle.toString();
		}
		templatePR.addChildReplacement( "#messages#", msg );
		String onClickAddOn = ONClickAddOn.replace( "#doOpenPanel#", "no" );
		// The panel flag becomes "yes" only when submitEvent maps to an APP_EVENT value; any event
		// that toEnum returns null for keeps "no".
		if ( DataLoaderHandler.APP_EVENT.toEnum( submitEvent ) != null )
		{
			onClickAddOn = ONClickAddOn.replace( "#doOpenPanel#", "yes" );
		}
		ServletSubmitElement submit = new ServletSubmitElement( data, "Check Data", submitEvent );
		submit.setCSSClass( "button" );
		// The click script runs the add-on and then sets the hidden run mode before the submit,
		// which is how one event carries the check mode.
		submit.addToOnClickScript( onClickAddOn + "this.form." + "_runMode" + ".value=\"" + DLParameters.DLRunMode.CHECK_DATA.toString() + "\";" );
		templatePR.addChildReplacement( "#checkEle#", submit.toString() );

		submit = new ServletSubmitElement( data, "Load Data", submitEvent );
		submit.setCSSClass( "button" );
		// This button is the same as the check button except that it sets LOAD_DATA as the run
		// mode.
		submit.addToOnClickScript( onClickAddOn + "this.form." + "_runMode" + ".value=\"" + DLParameters.DLRunMode.LOAD_DATA.toString() + "\";" );
		templatePR.addChildReplacement( "#loadEle#", submit.toString() );

		return DLFORM_TEMPLATE.generateString( templatePR );
	}

	/**
	 * Creates the same hidden element that toHTML uses for the main frame, and returns it as URL
	 * text with the event and appendText included.
	 */
	protected static String getURLParameterText( DataLoaderData data,
			String event,
			String appendText )
	{
		String frameID = DataLoaderServlet.MAIN_FRAME.getId();
		ServletHiddenElement hiddenElement = new ServletHiddenElement( data, null, frameID );
		return hiddenElement.toURL( "", event, appendText );

	}
}
