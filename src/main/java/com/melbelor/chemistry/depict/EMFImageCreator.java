/*
 * Writes drawing commands to the stream as an EMF vector image of the attribute size, using
 * FreeHEP's EMFGraphics2D; errors are printed to standard error, not thrown.
 */
package com.melbelor.chemistry.depict;

import java.awt.Dimension;
import java.io.OutputStream;

import org.freehep.graphicsio.emf.EMFGraphics2D;

public class EMFImageCreator extends ImageCreator {

	void init(ImageAttribute attributes) {}

	@Override
	void createImage(String[] smiTalkCmds, ImageAttribute attributes, OutputStream out){
		EMFGraphics2D emfG2D;
		try {
			emfG2D = new EMFGraphics2D(out,new Dimension(attributes.getWidth(),attributes.getHeight()));
			emfG2D.setDeviceIndependent(true);  
			// All drawing must fall between startExport and endExport.
			emfG2D.startExport(); 
			draw(smiTalkCmds, attributes, emfG2D);
			emfG2D.endExport();
		}catch(Exception e){
			System.err.println(e.getMessage()+" in "+ getClass().getName());
		}		
	}

	@Override
	void close() {}

}
