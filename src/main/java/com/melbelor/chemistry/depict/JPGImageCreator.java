/*
 * Renders commands into an in-memory 15-bit RGB image and encodes it as JPEG with the writer and
 * parameters built in the constructor. createImage rebuilds the image through init whenever the
 * requested size differs from oldwidth and oldHeight, then draws and writes. Write failures are
 * logged and printed rather than thrown. close disposes both the image and the writer.
 */
package com.melbelor.chemistry.depict;

import com.melbelor.utility.LogHelper;
import com.sun.imageio.plugins.jpeg.JPEGImageWriter;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

public class JPGImageCreator extends ImageCreator
{
	private JPEGImageWriter wrtr;
	private JPEGImageWriteParam jparam;
	private int oldwidth;
	private int oldHeight;
	private BufferedImage buffer = null;
	private Graphics2D gBuffer     = null;
	private IIOImage iioImage = null;

	
	JPGImageCreator() {
		// Takes the first JPEG writer ImageIO offers; the cast needs the JDK's built-in writer,
		// and having no writer at all throws NoSuchElementException.
		wrtr = (JPEGImageWriter) ImageIO.getImageWritersByFormatName("jpg").next();
		jparam = (JPEGImageWriteParam) wrtr.getDefaultWriteParam();
		jparam.setCompressionMode(JPEGImageWriteParam.MODE_EXPLICIT);
		jparam.setOptimizeHuffmanTables(true);
		jparam.setCompressionQuality(0.85f); 
	}
	
	
	void init(ImageAttribute attributes) {
		clearBuffer();
		// TYPE_USHORT_555_RGB keeps 5 bits per color channel.
		buffer = new BufferedImage(attributes.width, attributes.height, BufferedImage.TYPE_USHORT_555_RGB); 
		gBuffer = buffer.createGraphics();
		iioImage = new IIOImage(buffer, null, null);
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
			e.printStackTrace();
		}
	}


	@Override
	void close() {
		clearBuffer();
		
		if(wrtr != null) {
			wrtr.dispose();
			wrtr = null;
			}
	} 
	
	private void clearBuffer() {
		if(gBuffer != null) {
			gBuffer.dispose();
			buffer.flush();
			gBuffer = null;
			buffer = null;
		}
	}

	void writeAsImage(OutputStream out) throws IOException {
		ImageOutputStream iout = ImageIO.createImageOutputStream(out);

		wrtr.setOutput(iout);

		try {
			// Closing iout in finally releases the wrapper even when encoding fails.
			wrtr.write(null, iioImage, jparam);
			iout.flush();
		} finally {
			iout.close();
		}
	}

}
