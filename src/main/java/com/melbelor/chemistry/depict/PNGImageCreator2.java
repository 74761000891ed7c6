/*
 * Draws and buffers like PNGImageCreator but encodes with Batik's PNG encoder using one shared RGB
 * parameter set; createImageCreator never returns this class.
 */
package com.melbelor.chemistry.depict;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.batik.ext.awt.image.codec.PNGEncodeParam;
import org.apache.batik.ext.awt.image.codec.PNGImageEncoder;

public class PNGImageCreator2 extends PNGImageCreator {
	private static final PNGEncodeParam param = new PNGEncodeParam.RGB();

	@Override
	void writeAsImage(OutputStream out) throws IOException {
		PNGImageEncoder pngEncoder = new PNGImageEncoder(out, param);
		pngEncoder.encode(buffer);
	}
}
