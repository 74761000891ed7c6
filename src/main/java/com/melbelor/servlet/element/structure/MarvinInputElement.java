/*
 * Builds the HTML for a molecule editor from the html/MarvinInputElement.html resource, with the
 * same structure as the other editor elements. The constructor fills in the editor base and
 * parameter name, then cuts the page into head script, clear-button markup, submit on-click code
 * and an editor template. toString(molfile) fills that template with the size and a single-line
 * molfile.
 */
package com.melbelor.servlet.element.structure;

import com.melbelor.Settings;
import com.melbelor.io.IOUtil;
import com.melbelor.utility.exception.IncorrectInputException;
import com.melbelor.utility.stringTemplate.Replacement;
import com.melbelor.utility.stringTemplate.StringTemplate;

import java.util.HashMap;
import java.util.Map;

public class MarvinInputElement implements MolEditorElementInterface {

	/** the html template file */
	private static final String HTMLTemplateFile = "html/MarvinInputElement.html";

	/** the width of the molecule editor */
	private final int width;
	/** the height of the molecule editor */
	private final int height;

	/** the Java Script used */
	private final String myPageJScript;

	/** the ClearButton HTML definition */
	private final String myClearButtonElement;

	/** the SubmitAdditionalOnClick */
	private final String mySubmitAddOnClick;

	/** the molecule editro we use */
	private final StringTemplate myMolEditorTemplate;

	/**
	 * Settings.MARVIN_BASE fills #MARVINBase#. Because the replacements are applied before the
	 * fragments are cut out, every fragment receives them.
	 */
	public MarvinInputElement( Integer width, Integer height, String parameterName ) {
		this.width = width;
		this.height = height;

		String html = IOUtil.getResource( MarvinInputElement.class, HTMLTemplateFile );
		Map<String,String> replacements = new HashMap<>();
		replacements.put("#MARVINBase#", Settings.MARVIN_BASE );
		replacements.put("#_STRUCTRepresentation_#", parameterName );

		StringTemplate template = new StringTemplate( html, replacements );

		myPageJScript = template.getSubTemplate("#pageJScriptTEMPLATE#" );
		myClearButtonElement = template.getSubTemplate("#clearButtonTEMPLATE#" );
		mySubmitAddOnClick = template.getSubTemplate("#submitOnClickTEMPLATE#" );
		html = template.getSubTemplate( "#structureEditorTEMPLATE#");
		myMolEditorTemplate = new StringTemplate( html );

	}


	/**
	 * return the html+javascript
	 * @return
	 */
	@Override
	public String getPageJScript() {
		return( myPageJScript );
	}

	/**
	 * the html element for the clear button
	 * @return
	 */
	@Override
	public String getClearButtonHtml() {
		return( myClearButtonElement );
	}

	/**
	 * the javascript on click handler
	 *
	 * @return
	 */
	@Override
	public String getSubmitAddOnClick() {
		return( mySubmitAddOnClick );
	}

	@Override
	public String toString() {
		// Passing "" takes the blank-input branch below, so the no-argument form always renders an
		// empty structure.
		return( toString( "" ));
	}

	@Override
	public String toString( String molfile ) {
		if ( molfile == null || molfile.trim().length() == 0 )
			molfile = "\n\n\n  0  0  0  0  0  0  0  0  0  0999 V2000\nM  END" ;
		// The replacement text "\\\\n" yields a literal backslash followed by n, so "a\r\nb"
		// becomes the six characters a\nb. No trailing separator is added.
		String outMol = molfile.replaceAll( "(\r*\n|\r)", "\\\\n");
		Replacement templatePR = myMolEditorTemplate.createTemplateReplacement();
		templatePR.addChildReplacement("#width#",   		String.valueOf( width ) 	);
		templatePR.addChildReplacement("#height#",  		String.valueOf( height ) );
		templatePR.addChildReplacement("#molfile#", outMol	);
		try {
			return( myMolEditorTemplate.generateString( templatePR ));
		}
		catch ( IncorrectInputException e ) {
			throw( new Error( e ));
		}
	}
}
