package com.melbelor.servlet.element.conditionalFormatting;

import com.melbelor.Settings;
import com.melbelor.io.IOUtil;
import com.melbelor.servlet.element.ElementValueContainer;
import com.melbelor.servlet.element.ElementValueContainerInterface;
import com.melbelor.utility.exception.IncorrectInputException;
import com.melbelor.utility.stringTemplate.Replacement;
import com.melbelor.utility.stringTemplate.StringTemplate;

import java.util.HashMap;

/**
 * An element for HTML conditional formatting.
 * <p />
 * The menu allows to enter conditions for color formatting.
 *<p />
 * The Java Script formatMatchedElements(...) and format(...) functions are added
 * to the HEAD object.
 * <p />
 * The individual conditions and their corresponding colors is encoded in string.<br />
 * 
 * Example
 *		cond=["&lt;5","&lt;15","&lt;20","&lt;50"]; 
 *		color=["","red","yellow","orange","green"]
 *		
 */
public class CondFormatElement {
	
	/**
	 * The different types of value that can be formatted.
	 * 
	 */
	public enum ValueType { NUMERIC, STRING; };
	
	/**
	 * this element's name
	 */
	private String name = null;
	
	/**
	 * The setting for the ConditionalFormatting (cond, color).
	 * 
	 *  This is encoded as:      cond=[&lt;10,&lt;9]; color=['#FFFFFF','#EE4444','#44EE44']
	 */
	private String settings; 
	
	private final ElementValueContainerInterface values;
	
	private final ValueType type;
	
	/** our template */
	private static final StringTemplate TEMPLATE;
	public static final String DEFAULTSettings;
	/** additioal Java Script to be inserted in the HEAD of the HTML */
	private static final String HEADJScript;
	
	/* static initializer */
	static {
		// Read once when the class loads, so every instance shares the parsed template and the
		// head script.
		String html = IOUtil.getResource(CondFormatElement.class, "CondFormat.html");
		HashMap<String, String> map = new HashMap<>(1 );
		// The context map is given to the whole resource before the sub-templates are taken out of
		// it.
		map.put("#SERVLETContext#", Settings.SERVLET_CONTEXT );
		StringTemplate tmpl = new StringTemplate( html, map );
			
		TEMPLATE = new StringTemplate( tmpl.getSubTemplate("#elementTemplate#") );
		// Default cond/color string. The constructor uses it when it gets null or empty settings.
		DEFAULTSettings = TEMPLATE.getSubTemplate("#defaultSettings#" );
	
		HEADJScript = "<script language='Javascript' type='text/javascript'>" +
			IOUtil.getResource(CondFormatElement.class, "CondFormat.js") +
			(("</script>" ).replaceAll("#SCNTX#", Settings.SERVLET_CONTEXT ) );
	
	}
	
	
	/**
	 * Create an element for the HTML page.
	 * <br />
	 * elementName is used for the name of the html element and the element's HTTP parameter<BR />
	 * If defaultSettings is null or empty, DEFAULTSettings is used.
	 *  
	 * @param values
	 * @param elementName
	 * @param valueType
	 * @param defaultSettings
	 */
	public CondFormatElement( ElementValueContainerInterface values, String elementName, ValueType valueType, String defaultSettings ) {
		// Checked only when assertions are enabled; otherwise a null name is stored.
		assert( elementName != null ) : "name is null";
		name = elementName;
		if (defaultSettings == null || defaultSettings.length() == 0 )
			defaultSettings = DEFAULTSettings;
		settings = defaultSettings;
		this.values = values;
		this.type = valueType;
	}

	/**
	 * sets the name of the element and its HTTP parameter name
	 * 
	 * @param name
	 */
	public void setName( String name ) {
		this.name = name;
	}
	
	/**
	 * set the defaultColor used by the element
	 * 
	 * @param defaultColor
	 */
	public void setDefaultColor( String defaultColor ) {
		settings = defaultColor;
	}

	/**
	 * return the name used by this element
	 * @return
	 */
	public String getName() {
		return name;
	}


	/**
	 * returns additional Java Script used for the color formatting.
	 * 
	 * @return
	 */
	public static String getHeadJavaScript() {
		return HEADJScript;
	}
	
	/**
	 * Get the object's HTML representation.
	 * @see java.lang.Object#toString()
	 * @return
	 */
	@Override
	public String toString( ) {
		// A value submitted under this element's name takes precedence over the stored settings
		// string.
		String value = values.getElementValue(name);
		if ( value.length() == 0 )
			value = settings;
		else
			value = escapeAttr( value );
		// The single-quoted attribute matches escapeAttr, which encodes ' as &#39;.
		value = "value='"+value+"'";
		Replacement input = TEMPLATE.createTemplateReplacement();
		input.addChildReplacement("#name#", name );
		input.addChildReplacement("#valueType#", type.toString() );
		input.addChildReplacement("#defaultSettings#", value );
		
		try {
			return TEMPLATE.generateString( input );
		}
		catch( IncorrectInputException e ) {
			// A template error is rethrown as an unchecked Error, since toString cannot declare
			// IncorrectInputException.
			throw( new Error( e ) );
		}
	}
	
	
	/**
	 * & is replaced first so the entities added by the later replacements are not escaped again;
	 * e.g. <a'> becomes &lt;a&#39;&gt;.
	 */
	private static String escapeAttr( String s ) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&#39;").replace("\"", "&quot;");
	}

	/**
	 * Give it your string encoded conditions and it will give you a class implementing the ConditionFormatting parser.
	 * 
	 * @param type
	 * @param settings
	 * @return
	 */
	public static CondFormatParserInterface createParser(ValueType type, String settings ) {
		// The default branch is reached only for an enum constant that has no case here.
		switch (type) {
		case STRING:
			return( new StringCondFormatParser( settings ));
		case NUMERIC:
			return( new NumCondFormatParser( settings ));
		
		default:
			throw( new Error( "Invalid type:" + type ));
		}
	}
	
	/**
	 * Prints the head script and the HTML of an element with a fresh value container to standard
	 * error.
	 */
	public static final void main( String... args ) {
		ElementValueContainer evc = new ElementValueContainer();
		CondFormatElement cfe = new CondFormatElement( evc, "myName", CondFormatElement.ValueType.STRING, null);
		System.err.println( HEADJScript );
		System.err.println( cfe.toString() );
	}
}
