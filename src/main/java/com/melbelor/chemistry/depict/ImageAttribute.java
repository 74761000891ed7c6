/*
 * Size and colour settings for one rendered image; the defaults are 150 by 150 pixels, a white
 * background, black bonds and a null atom colour.
 */
package com.melbelor.chemistry.depict;

import java.awt.Color;

public class ImageAttribute {
	int height = 150;
	int width = 150;
	/**
	 * Double copies of the size stay equal to the int values only through setHeight and setWidth;
	 * assigning the int fields directly leaves them stale.
	 */
	double dHeight = height;
	double dWidth = width;
	Color bgColor = Color.WHITE;
	Color atomColor = null;
	Color bondColor = Color.BLACK;
	
	public void setAtomColor(Color atomColor) {
		this.atomColor = atomColor;
	}
	public Color getAtomColor() {
		return atomColor;
	}
	public void setBgColor(Color bgColor) {
		this.bgColor = bgColor;
	}
	public Color getBgColor() {
		return bgColor;
	}
	public Color getBondColor() {
		return bondColor;
	}
	public void setBondColor(Color bondColor) {
		this.bondColor = bondColor;
	}
	public void setHeight(int height) {
		this.height = height;
		this.dHeight = height;
	}
	public int getHeight() {
		return height;
	}
	public void setWidth(int width) {
		this.width = width;
		this.dWidth = width;
	}
	public int getWidth() {
		return width;
	}
}
