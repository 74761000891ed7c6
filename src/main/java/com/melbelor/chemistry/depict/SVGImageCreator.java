/*
 * Draws commands into a Batik SVGGraphics2D backed by a fresh DOM document on every call, then
 * streams the result as UTF-8 SVG with CSS style attributes. It keeps no state between calls, so
 * close does nothing.
 */
package com.melbelor.chemistry.depict;

import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

public class SVGImageCreator extends ImageCreator
{
	@Override
	void createImage(String[] smiTalkCmds, ImageAttribute attributes, OutputStream out)
	{
		// Get a DOMImplementation.
        DOMImplementation domImpl =
            GenericDOMImplementation.getDOMImplementation();

        // Create an instance of org.w3c.dom.Document.
        Document document = domImpl.createDocument(null, "svg", null);

        // Create an instance of the SVG Generator.
        SVGGraphics2D svgGenerator = new SVGGraphics2D(document);
        // Sets Batik's number formatting precision to 4.
        svgGenerator.getGeneratorContext().setPrecision(4);
		draw(smiTalkCmds, attributes, svgGenerator);
		// Stream errors go to standard error, not to the caller.
		try {
        svgGenerator.stream(new OutputStreamWriter(out, "UTF-8"), true);
         } catch(Exception e){
			System.err.println(e.getMessage() + " in " + getClass().getName());
		}
	}
	@Override
	void close()  {
	}
}
