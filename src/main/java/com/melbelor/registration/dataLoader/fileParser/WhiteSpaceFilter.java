package com.melbelor.registration.dataLoader.fileParser;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Drops ignorable white space and the white space only text between elements.
 */
public class WhiteSpaceFilter extends XMLFilterImpl {

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		for (int i = start; i < start + length; i++) {
			if (!Character.isWhitespace(ch[i])) {
				super.characters(ch, start, length);
				return;
			}
		}
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) {
	}
}
