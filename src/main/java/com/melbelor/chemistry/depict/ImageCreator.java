/*
 * Paints a list of text drawing commands onto any Graphics2D. Subclasses, chosen by
 * createImageCreator from the ImageType, supply the drawing surface and its encoding. draw reads
 * the drawing size from the first 'e' command and looks for a second 'e' that starts the products
 * of a reaction. It then fits everything into the image with one scale and hands each command
 * range to drawMolecule. drawMolecule carries color, strokes and fonts from one command to the
 * next, so an 'f' command must come before any 't' command in its range.
 */
package com.melbelor.chemistry.depict;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.OutputStream;
import java.util.regex.Pattern;

abstract public class ImageCreator
{
	abstract void createImage(String[] smiTalkCmds, ImageAttribute attributes, OutputStream out);
	
	abstract void close();
	
	@Override
	protected void finalize() {
		close();
	}
	
	public static ImageCreator createImageCreator(ImageType imageType) {
		if(imageType == ImageType.PNG) {
			return new PNGImageCreator();
		}

		if(imageType == ImageType.EMF) {
			return new EMFImageCreator();
		}

		if(imageType == ImageType.SVG) {
			return new SVGImageCreator();
		}

		if(imageType == ImageType.JPG) {
			return new JPGImageCreator();
		}
		
		if(imageType == ImageType.EPS) {
			return new EPSImageCreator();
		}
		
		throw new Error("Unexpected ImageType: " + imageType);
	}
	
	static final private char RAISED_NOT = '0';
	static final private char RAISED_UP = '1';
	
	static private final Stroke STROKE_40 = new BasicStroke(40.0f);
	static private final Stroke STROKE_20 = new BasicStroke(20.0f);
	
	Pattern BLANKPattern = Pattern.compile("\\s+");
	
    /**
     * The first command must be 'e' with the drawing's width and height as its second and third
     * tokens; the assert checks the letter only when assertions are enabled, and non-numeric sizes
     * throw NumberFormatException.
     */
    protected void draw(String[] smiTalkCmds, ImageAttribute attrib, Graphics2D graphics) {
    	int startOfProducts;
		int[] x ,y;

//    	 Fehlerprüfung erwünscht
    	assert smiTalkCmds.length == 0 || smiTalkCmds[0].length() == 0 || 'e' == smiTalkCmds[0].charAt(0)
		: "First smiTalk comand is not e: " +  smiTalkCmds[0];
    	
		// init graphic context
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,  RenderingHints.VALUE_ANTIALIAS_ON);
		graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,  RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	
		// The background is filled before the empty check, so an empty list or an empty first
		// command gives a plain background.
		graphics.setColor(attrib.bgColor);
		graphics.fillRect(0, 0, attrib.width, attrib.height);

		graphics.setColor(attrib.bondColor);
		if(smiTalkCmds.length == 0 || smiTalkCmds[0].length() == 0) {
			return;
		}
		// When atomColor is set it replaces the bond color for lines too, and drawMolecule ignores
		// 'c' commands.
		if (attrib.atomColor != null) graphics.setColor(attrib.atomColor);

		Font orgFont = graphics.getFont();

		AffineTransform orgTransform = graphics.getTransform();

		String[] extend = BLANKPattern.split( smiTalkCmds[0]);

		int molWidth = Integer.parseInt(extend[1]);
		int molHeight = Integer.parseInt(extend[2]);
		int prodWidth = 0;
		int prodHeight = 0;
		startOfProducts = 0;

		for(int i=1; i < smiTalkCmds.length; i++){
			String cmd = smiTalkCmds[i];
			if(cmd.charAt(0) != 'e'){
				continue;
			}
			extend = BLANKPattern.split(cmd);
			prodWidth = Integer.parseInt(extend[1]);
			prodHeight = Integer.parseInt(extend[2]);
			startOfProducts = i;
			break;
		}

		boolean isReaction = startOfProducts > 0;
		double scale;

		if(!isReaction){
			scale = Math.min(attrib.dWidth/molWidth, attrib.dHeight/molHeight);
		} else {
			// Reactant and products share the height and, side by side, the width less 20 pixels
			// for the arrow: dWidth 320 with widths 1000 and 500 gives at most 300/1500 = 0.2.
			scale = Math.min(attrib.dHeight/molHeight, attrib.dHeight/prodHeight);
			scale = Math.min((attrib.dWidth-20.0)/(prodWidth+molWidth), scale);
		}
	
		graphics.scale(scale, scale);

		if(!isReaction){
			graphics.translate((attrib.width / 2)/scale, (attrib.height / 2)/scale);
			drawMolecule(smiTalkCmds, graphics, attrib, scale, 0, smiTalkCmds.length-1);
		
		} else {
			// Moving half the reactant width in means a drawing centred on its origin starts at
			// the left edge, and the arrow starts at its right edge.
			graphics.translate(molWidth/2, (attrib.height / 2)/scale);
			drawMolecule(smiTalkCmds, graphics, attrib, scale, 0, startOfProducts-1);
			
			// draw reaction arrow
			graphics.setStroke(new BasicStroke((float)(1.0/scale), BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
			// Lengths divided by scale are fixed in pixels: a 1-pixel-wide, 20-pixel shaft and a
			// head running from 18 pixels along, 2 above and below.
			graphics.drawLine(molWidth/2, 0,
					  molWidth/2+(int)(20.0/scale), 0);

		    x = new int[]{molWidth/2+(int)(18.0/scale), molWidth/2+(int)(20.0/scale), molWidth/2+(int)(18.0/scale)};
		    y = new int[]{ (int)(2.0/scale),0,(int)(-2.0/scale)};
		    graphics.drawPolyline(x,y,3);
			graphics.setTransform(orgTransform);

			graphics.scale(scale, scale);
			// Products are centred half their width left of dWidth, so they end at dWidth, and sit
			// at half of dHeight vertically.
			graphics.translate((int)(attrib.dWidth/scale) - prodWidth/2, (attrib.dHeight/2.0)/scale);
			drawMolecule(smiTalkCmds, graphics, attrib, scale, startOfProducts, smiTalkCmds.length-1);
		}
		graphics.setTransform(orgTransform);
		graphics.setFont(orgFont);
	}

	private void drawMolecule(String[] smiTalkCmds, Graphics2D graphics, ImageAttribute attrib, double scale, int firstCom, int lastCom){
	    Font atomFont=null, smallFont=null;
		String[] parts;
		
		Stroke bondStroke = STROKE_40;
		Stroke hashStroke =  STROKE_20;
		
		// At scale 0.02 a 40-unit stroke is 0.8 pixels; below that, strokes become 0.8/scale and
		// 0.4/scale units so they stay 0.8 and 0.4 pixels wide, e.g. 80 units at scale 0.01.
		if(scale < 0.02) {
			bondStroke = new BasicStroke((float) (0.8 / scale));
			hashStroke = new BasicStroke((float) (0.4 / scale));
		}
		
		for(int i=firstCom; i <= lastCom; i++){
			parts = BLANKPattern.split(smiTalkCmds[i]);
			
			String cmd = parts[0];
			
			if ("e".equals(cmd) || "o".equals(cmd)) {
				// ignore, should only occur at the beginning
			}
			else if ("c".equals(cmd)) {
				if (attrib.atomColor == null) {
					graphics.setColor(new Color(Integer.parseInt(parts[1].substring(2), 16)));
				}
			}
			else if ("l".equals(cmd)) {
				int x1 = Integer.parseInt(parts[1]);
				int y1 = Integer.parseInt(parts[2]);
				int x2 = Integer.parseInt(parts[3]);
				int y2 = Integer.parseInt(parts[4]);
				boolean isBond = "1".equals(parts[5]);

				// draw line
				if(isBond) {
					graphics.setStroke(bondStroke);
				} else {
					graphics.setStroke(hashStroke);
				}
				graphics.drawLine(x1,y1, x2, y2);
			}
			else if ("pf".equals(cmd)) {
				// draw symbol
				int n = Integer.parseInt(parts[1]);
				int[] x = new int[n];
				int[] y = new int[n];
				for(int j=2; j < parts.length;) {
					n--;
					x[n] = Integer.parseInt(parts[j++]);
					y[n] = Integer.parseInt(parts[j++]);
				}
				graphics.fillPolygon(x, y, x.length);
			}
			else if ("f".equals(cmd)) {	
				// define fonts
				double fontScale = Double.parseDouble(parts[2]) * 1.2;
				// Size is parts[2] times 1.2, truncated: 10 gives a 12-point atom font and a
				// 9-point small font (0.8 × 12 = 9.6).
				atomFont = new Font("SansSerif", Font.BOLD, (int) fontScale);
				smallFont = new Font("SansSerif", Font.BOLD, (int) (0.8 * fontScale));
			}
			else if ("t".equals(cmd)) {	
				// draw text
				char[] isRaised = parts[1].toCharArray();
				// parts[1] has one flag per text token from parts[4] on: '0' uses the atom font on
				// the baseline, '1' the small font raised by a third of its size, any other flag
				// the small font lowered by that much.
				double x = Double.parseDouble(parts[2]);
				double y = Double.parseDouble(parts[3]);

				Rectangle2D gBounds;
				FontRenderContext frc = graphics.getFontRenderContext();
				double yShift;
				double charWidth;
				char lastPosition=RAISED_NOT;
				double lastX = x;

				if (attrib.atomColor != null) graphics.setColor(attrib.atomColor);

				for(int j=0; j < isRaised.length; j++){
					charWidth = 0;

					// construct the characters individually
					if(isRaised[j] == RAISED_NOT) {
						graphics.setFont(atomFont);
						gBounds = atomFont.getStringBounds(parts[4 + j], frc);
						yShift = 0.0;
					} else {
						graphics.setFont(smallFont);
						gBounds = smallFont.getStringBounds(parts[4 + j], frc);
						yShift = smallFont.getSize() / 3;
						if(isRaised[j] == RAISED_UP)
							yShift = -yShift;
					}
					// The first token moves left by half its first character's atom-font width,
					// centring that character on x, and down by 0.3 of its height.
					if(j == 0){
						charWidth = atomFont.getStringBounds(parts[4+j].substring(0,1),frc).getWidth();
						x -= charWidth/2.0;
						y += gBounds.getHeight() * 0.3;
					}
					
					// A background-colored box the token's width and 0.66 of its height is filled
					// first, hiding lines beneath the text.
					gBounds.setRect(x, y + yShift - gBounds.getHeight() * 0.66,
							gBounds.getWidth(),	gBounds.getHeight() * 0.66);
					Color tmpCol = graphics.getColor();
					graphics.setColor(attrib.bgColor);
					graphics.fill(gBounds);
					graphics.setColor(tmpCol);
					graphics.drawString(parts[4 + j], (float) x, (float)(y + yShift));

					// Normally lastX keeps this token's start and x moves past it; for two small
					// tokens in a row, x moves only to the previous start plus this width, and
					// only if that is further right.
					if(isRaised[j] != RAISED_NOT && lastPosition !=  RAISED_NOT){
						lastX += gBounds.getWidth();
						if(lastX > x) x = lastX;
						lastX = x;
					} else {
						lastX = x;
						x += gBounds.getWidth();
					}
					lastPosition = isRaised[j];
				}
			}
		}
	}
}
