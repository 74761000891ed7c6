/*
 * Writes drawing commands as an EPS document of the attribute size using EPSDocumentGraphics2D; an
 * IOException from the export becomes an Error.
 */
package com.melbelor.chemistry.depict;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.xmlgraphics.java2d.GraphicContext;
import org.apache.xmlgraphics.java2d.ps.EPSDocumentGraphics2D;

public class EPSImageCreator extends ImageCreator {

	
	@Override
	void createImage(String[] smiTalkCmds, ImageAttribute attributes,
			OutputStream out) {
		EPSDocumentGraphics2D g2d =  new EPSDocumentGraphics2D(false);
		g2d.setGraphicContext(new GraphicContext());
		try {
			g2d.setupDocument(out, attributes.width, attributes.height);
			draw(smiTalkCmds, attributes, g2d);
			// finish completes the document once drawing is done.
			g2d.finish();
		} catch (IOException e1) {
			throw new Error(e1);
		}		
	}



	@Override
	void close() {
		
	}

}
