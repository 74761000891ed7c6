/*
 * Wraps one external program, started from Constants.SMITalkExe, behind conversion and drawing
 * methods. Each conversion sends a header line naming the operation, followed by the payload, and
 * returns the raw reply. Image methods get drawing commands back, split them into lines and pass
 * them to an ImageCreator cached per ImageType. All creators share one ImageAttribute, so the size
 * and color setters affect every later image.
 */
package com.melbelor.chemistry.depict;

import com.melbelor.Constants;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Pattern;

public class SmiTalk
{
	private ProgOb smiTalkPrgOb;
	private final ImageAttribute imgAttibute = new ImageAttribute();
	private final ImageCreator[] imageCreators = new ImageCreator[ImageType.values().length];

	public SmiTalk() throws IOException {
		smiTalkPrgOb = new ProgOb(Constants.SMITalkExe);
	}
	
	public String smi2Mol(String smi) throws IOException {
		return smiTalkPrgOb.converse("SMILESTOMDL:\n" + smi);	
	}
	
	public String mol2Smi(String mol, boolean isomeric) throws IOException {
		String com1 = "MDLTOSMILES:\n";
		if(isomeric) {com1 = "MDLTOSMILES: isomeric\n"; }
		
		return smiTalkPrgOb.converse(com1 + mol);	
	}
	
	public String mol2SmiFP(String mol) throws IOException {
		String com1 = "MDLTOSMILES: fingerprintSmiles\n";
		
		return smiTalkPrgOb.converse(com1 + mol);	
	}
	
	public String mol2Smarts(String mol, boolean isomeric) throws IOException {
		String com1 = "MDLTOSMILES: smarts\n";
		if(isomeric) {com1 = "MDLTOSMILES: smarts isomeric\n"; }
		
		return smiTalkPrgOb.converse(com1 + mol);	
	}
	
	/**
	 * The SMILES string is sent as the request itself, with no header line.
	 */
	public void smi2Img(String smi, ImageType imageType, OutputStream out) throws IOException {
		createImage(smi, imageType, out);
	}
	
	public void mol2Img(String mol, ImageType imageType, OutputStream out) throws IOException {
		String com1 = "DEPICTMOLFILE:\n";
		// A molfile starting with a control character, such as the newline of an empty first line,
		// gets a leading space so the line after the header is not empty.
		if(mol.length() > 1 && mol.charAt(0)  < 32 ) {
			mol = " " + mol;
		}
				
		createImage(com1 + mol,imageType,out);
	}
	
	private static final Pattern NEWLinePattern = Pattern.compile("[\r\n]+");
	private void createImage(String poCommand, ImageType iType, OutputStream out) throws IOException {
		String smiTalkCmd = smiTalkPrgOb.converse(poCommand);
		// Splitting on runs of CR and LF drops blank lines between commands; an empty reply
		// becomes a single empty string, which draw renders as a blank background.
		String[] cmdList = NEWLinePattern.split(smiTalkCmd);

		ImageCreator iCreator = getImageCreator(iType);
		iCreator.createImage(cmdList, imgAttibute, out);
	}
	
	private ImageCreator getImageCreator(ImageType imageType) {
		// Creators are built on first use and kept, indexed by enum ordinal, so one instance per
		// type serves all calls.
		ImageCreator imgCreator = imageCreators[imageType.ordinal()];
		if(imgCreator == null) {
			imgCreator = ImageCreator.createImageCreator(imageType);
			imageCreators[imageType.ordinal()] = imgCreator;
		}
		return imgCreator;
	}
	
	/**
	 * Restarts the program and discards its new greeting.
	 */
	public void reset() throws IOException {
		close();
		smiTalkPrgOb = new ProgOb(Constants.SMITalkExe);
		smiTalkPrgOb.getInitMsg();
	}
	
	public void close()  {
		smiTalkPrgOb.close();
	}
	
	public void setAtomColor(Color atomColor) {
		imgAttibute.setAtomColor(atomColor);
	}
	public void setBgColor(Color bgColor) {
		imgAttibute.setBgColor(bgColor);
	}
	public void setBondColor(Color bondColor) {
		imgAttibute.setBondColor(bondColor);
	}
	public void setHeight(int height) {
		imgAttibute.setHeight(height);
	}

	public void setWidth(int  width) {
		imgAttibute.setWidth(width);
	}
	
	/**
	 * Writes JPEG images for one SMILES twice, then for the SMILES joined with itself by '.' at
	 * 550 by 550. It then times 500 renders at 150 by 150 appended to one file and prints the
	 * seconds taken.
	 */
	public static void main(String[] args) throws IOException {

		ImageType iType = ImageType.JPG;
		final String smi =  "NC1C(F)C(Cl)C2C1CCC2COC(=O)O";
		SmiTalk st = new SmiTalk();
 		OutputStream out2  = new BufferedOutputStream(new FileOutputStream(new File("c:\\tmp\\ag." + iType.getFileExtension())));
 		st.smi2Img(smi, iType, out2);
 		out2.close();
 		
 		out2  = new BufferedOutputStream(new FileOutputStream(new File("c:\\tmp\\ag2." + iType.getFileExtension())));
 		st.smi2Img(smi, iType, out2);
 		out2.close();
 		st.setWidth(550);
 		st.setHeight(550);
 		 		
 		out2  = new BufferedOutputStream(new FileOutputStream(new File("c:\\tmp\\ag3." + iType.getFileExtension())));
 		st.smi2Img( smi + "." + smi, iType, out2);
 		out2.close();
 		
 		st.setWidth(150);
 		st.setHeight(150);
		OutputStream out  = new BufferedOutputStream(new FileOutputStream(new File("c:\\tmp\\agag." + iType.getFileExtension())));
		
		final int NBG = 500;
        long t =  System.currentTimeMillis();
		for(int i=0; i < NBG; i++) {
			st.smi2Img(smi, iType, out);
		}
		System.err.println((System.currentTimeMillis()-t)/1000.0);
		
		out.close();
	}
}
