/*
 * Renders commands into an in-memory 15-bit RGB image and writes it as PNG through ImageIO; a
 * subclass can swap the encoder by overriding writeAsImage. The sizes start at Integer.MAX_VALUE,
 * so a first call with ordinary sizes builds the image.
 */
package com.melbelor.chemistry.depict;

import com.melbelor.utility.LogHelper;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class PNGImageCreator extends ImageCreator {
	static  {
		 // Turns off ImageIO's disk cache for the whole JVM, so ImageIO streams buffer in memory
		 // instead of in temporary files.
		 ImageIO.setUseCache(false);
	 } 
	BufferedImage buffer;
	Graphics2D gBuffer;
	
	private int oldwidth=Integer.MAX_VALUE;
	private int oldHeight=Integer.MAX_VALUE;

	void init(ImageAttribute attributes) {
		// close disposes any previous image before the new one is built.
		close();
		buffer = new BufferedImage(attributes.width, attributes.height, BufferedImage.TYPE_USHORT_555_RGB); 
		gBuffer = buffer.createGraphics();
	}

	@Override
	void createImage(String[] smiTalkCmds, ImageAttribute attributes, OutputStream out)
	{
		if(attributes.width != oldwidth || attributes.height != oldHeight){
			init(attributes);
		}
		
		
		draw(smiTalkCmds, attributes, gBuffer);
		
		try {
			writeAsImage(out);
		} catch(Exception e){
			LogHelper.LOG.severe(e.getMessage() + " in " + getClass().getName());
		}
	}

	@Override
	void close() {
		if(gBuffer != null) {
			gBuffer.dispose();
			buffer.flush();
			gBuffer = null;
			buffer = null;
		}
	}

	void writeAsImage(OutputStream out) throws IOException {
		ImageIO.write(buffer, "png", out);
	}

}
