/*
 * Builds the path to an OS-specific executable inside the install directory.
 */
package com.melbelor;

public class Constants {
	
	public final static String SMITalkExe =  Settings.MELBELOR_INSTALL_PATH+"/lib/internal/"+Settings.OS+"/smitalk.exe";
	
}
