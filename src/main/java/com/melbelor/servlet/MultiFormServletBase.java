package com.melbelor.servlet;

import com.melbelor.general.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**A servlet base class to manage a navigating with mutli form data capabilities.
 */
public abstract class MultiFormServletBase extends ServletBase {
	private static final long serialVersionUID = 1L;


/**
 * Basic post method for Melbelor navigating servlets.
 * Uses apache fileupload to extract uploaded files.
 */
@SuppressWarnings("unchecked")
@Override
protected void doPost(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException {

	// Requests that are not multipart go through the plain ServletBase handling.
	boolean isMultiPart = ServletFileUpload.isMultipartContent(req);
    if (!isMultiPart) {
        super.doPost(req,res);
        return;
    }
    FileItemFactory factory = new DiskFileItemFactory();
    ServletFileUpload upload = new ServletFileUpload(factory);

    // Parse the request
    List<FileItem> fileUploadItems;
	try {
		fileUploadItems = upload.parseRequest(req);
	} catch (FileUploadException e1) {
		throw new ServletException(e1);
	}

	String sID = null;
	int expectedTransaction=0;
	String event = null;
	String frameId=null;
	// First pass reads only the framework fields: _d data id, _t transaction, _e event and _f
	// frame. A missing _t stays 0; a non-numeric one throws NumberFormatException.
	for (FileItem item:fileUploadItems){
		if (!item.isFormField()){continue;}
		String name = item.getFieldName();
		if ("_d".equals(name)) {
			sID=item.getString();
		}else if ("_t".equals(name)) {
			expectedTransaction=Integer.parseInt(item.getString());
		}else if ("_e".equals(name)) {
			event=item.getString();
		}else if ("_f".equals(name)) {
			frameId=item.getString();
		}
	}
	boolean firstCall = false;

	//any servlet can address the current application by passing the request parameter "_d" or an attribute with the same name.
	String dummy = (String)req.getAttribute("_d");
	if (dummy!=null) {sID=dummy;}

	// With no id at all this is the first call, so the servlet's initial id is used.
	if (sID==null) {
		firstCall=true;
		sID = getInititalServletDataID();
	}

	HttpSession ses = req.getSession();
	Map<String,ServletDataInterface> sDataMap = getSessionServletMap(ses);
	MultiFormServletData data = (MultiFormServletData)sDataMap.get(sID);
	MultiFormServletData sData;
	if (data==null) {
		// An unknown id on a later call is passed to handleTimeout before new data is built.
		if (!firstCall){
			handleTimeout(req,sID);
		}
		//create data
		StringBuilder server=new StringBuilder(50);
		server.append(req.getScheme()).append("://").append(req.getServerName());
		if (!((("http".equals(req.getScheme()))&&(req.getServerPort()==80)) ||
			(("https".equals(req.getScheme())&&(req.getServerPort()==443))))){
			server.append(':').append(req.getServerPort());
		}
		User user = getUser(req,res);
		// Without a user, nothing is written and no data is cached.
		if (user==null) {return;}

		//****** DATA must be created************
		sData=(MultiFormServletData)initServletData(ses,sID,server.toString(),user);
		synchronized (sDataMap) {
			sDataMap.put(sID, sData);
		}
	} else {
		//convert data to the correct class
		sData=(MultiFormServletData)convertExternalServletData(sID,data);
		if (sData!=data) {
			//data was converted and stored back into cache
			synchronized (sDataMap) {
				sDataMap.put(sData.getId(), sData);
			}
		}
	}

	// On a transaction mismatch the event is dropped, so the stale request only renders the
	// default page.
	if (sData.getTransationSequence()!=expectedTransaction) {
		MultiFormServletData newData = (MultiFormServletData)handleTransactionMismatch(sData,event);
		event = null;
		if (newData!=null) {
			sData=newData;
		}
	}



	//remove all known parameters
	for (String pName:getKnownParameterNames()){
		sData.removeElementValue(pName);
	}

	Map<String,Object> param = new HashMap<String,Object>();
	// Second pass stores files and field values; _d and _t are skipped, but _e and _f are stored
	// like other fields.
	for (FileItem item:fileUploadItems){
		if (!item.isFormField()){
			//Handle Uploaded files.
			sData.setUploadFile(item);
			continue;
		}
		String name = item.getFieldName();
		if ("_d".equals(name)) {
			continue;
		}else if ("_t".equals(name)) {
			continue;
		}
		// A repeated field keeps its first value as the single value and also collects every
		// value. E.g. a=1, a=2 gives setElementValue("a","1"), then
		// setElementValues("a",["1","2"]).
		if (param.containsKey(name)){
			Object value = param.get(name);
			if (value instanceof List<?>){
				List<String> pList = (List<String>)value;
				pList.add(item.getString());
			}else{
				List<String> pList = new ArrayList<String>();
				pList.add((String)value);
				pList.add(item.getString());
				param.put(name, pList);
			}
		}else{
			String value = item.getString();
			sData.setElementValue(name, value);
			param.put(name,value);
		}

	}
	for (Map.Entry<String,Object> p:param.entrySet()){
		Object v = p.getValue();
		if (v instanceof List){
			List<String> vl = (List<String>)v;
			String[] vals = vl.toArray(new String[vl.size()]);
			sData.setElementValues(p.getKey(), vals);
		}
	}


	// frameId stays null when no _f field was sent.
	Frame frame = sData.getFrame(frameId);
	res.setContentType("text/html");
	//force Internet Explorer into standards mode
	res.setHeader("X-UA-Compatible","IE=edge");
	@SuppressWarnings({ "rawtypes" })
	EventHandler eh = sData.getEventHandler(frame);
	if (eh==null) {throw new Error("EventHandler not found for frame: "+frameId);}
	// A null or empty event renders the frame's default page.
	if ((event!=null)&&(event.length()!=0)){
		eh.handleEvent(sData, req, res, event);
	}else{
		eh.outputDefaultPage(sData, res);
	}
}


private static final String[] EMPTYArray = new String[0];

/** Get a list of known parameters that should not be passed to the event handlers. 
 * Since the list of known parameter is fixed this method can (and should) be overridden. 
 * <br>The default implementing never returns any parameter excluded the framework specific ones.*/
protected String[] getKnownParameterNames(){
	return EMPTYArray;
}

}
