package com.melbelor.servlet;

import com.melbelor.general.User;

import java.io.Serializable;
import java.util.HashMap;

import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;

/**A class to store all data associated with a servlet, e.g. the reference data, report description,...
 * Here the opearions on the data are defined. The output is in eventHandlers
 * */
public abstract class MultiFormServletData extends ServletData implements Serializable, ServletDataInterface {
	private static final long serialVersionUID = 1L;

	/**
	 * Keyed by field name, so a second file with the same field name replaces the first.
	 */
	private final HashMap<String,FileItem> uploadedFiles = new HashMap<String,FileItem>();

	/** Construct the base of a ServletData.
	 * This implementation is provided here for convenience. It should be called from other constructors
	 * providing more input parameters as needed
	@param session  the current user session
	@param dataId   the unique id under which the data will be cached
	@param serverURL the server name, '//server.sub.domain:port'
	*/
	protected MultiFormServletData(HttpSession session, String dataId,String serverURL,User user) {
		super(session, dataId,serverURL,user);
	}


	protected void setUploadFile(FileItem item){
		uploadedFiles.put(item.getFieldName(), item);
	}

	/** Get a previously loaded file. */
	public FileItem getUploadedFile(String fieldName){
		// Each file can be taken only once; a second call for the same field returns null.
		FileItem tmp = uploadedFiles.get(fieldName);
		uploadedFiles.remove(fieldName);
		return tmp;
	}


	/**{@inheritDoc}
	 * Important here any temporary data should be cleared*/
	@Override
	public void reset() {
		// Only the uploaded files are cleared here.
		uploadedFiles.clear();
	}

}
