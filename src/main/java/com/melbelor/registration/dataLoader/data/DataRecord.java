/*
 * Stores one input line: its original text, a map from external tag to field value, copies of the
 * prepend and append outputs, and the messages raised while handling it. Setting outputs copies
 * each one and also writes its value into the field map under its external tag. The copy
 * constructor builds an independent record with a new index. toString lays out prepend outputs,
 * the field map and append outputs, separated by tabs.
 */
package com.melbelor.registration.dataLoader.data;

import com.melbelor.utility.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A record used to store input text and parsed fields from 1 line of input.
 *
 */
public class DataRecord {

	//0-based index for input data
	private int myIndex;
	
	private final String originalText;

	private Map<String,String> inputMap;
	
	private AdditionalOutput[] prependOutputs = null;
	private AdditionalOutput[] appendOutputs = null;
	
	private ArrayList<Message> msgList;

	public DataRecord(String dataText) {
		// The value -1 marks a record with no index yet, until setMyIndex or the copy constructor
		// assigns one.
		myIndex = -1;

		originalText = dataText;
		inputMap = new HashMap<String,String>();
		msgList = new ArrayList<Message>();
	}
	
	/**
	 * Field entries are copied into a new map, and each output is rebuilt through
	 * AdditionalOutput's copy constructor, so later changes to either record do not reach the
	 * other. The message list is new, but the Message objects are shared.
	 */
	public DataRecord(DataRecord source, int index) {

		myIndex = index;
		originalText = source.originalText;
		
		inputMap = new HashMap<String,String>();
		if (source.inputMap.size() > 0) {
			Iterator<Map.Entry<String,String>> it = source.inputMap.entrySet().iterator();
			Map.Entry<String,String> entry;
			while (it.hasNext()) {
				entry = it.next();
				inputMap.put(entry.getKey(), entry.getValue());
			}
		}
		
		// Going through the size getters means a source with null output arrays leaves these
		// fields null.
		int cnt = source.getPrependOutputSize();
		if (cnt > 0) {
			prependOutputs = new AdditionalOutput[cnt];
			for (int i=0;i<cnt;i++) {
				prependOutputs[i] = new AdditionalOutput(source.prependOutputs[i]);
			}
		}
		
		cnt = source.getAppendOutputSize();
		if (cnt > 0) {
			appendOutputs = new AdditionalOutput[cnt];
			for (int i=0;i<cnt;i++) {
				appendOutputs[i] = new AdditionalOutput(source.appendOutputs[i]);
			}
		}
		
		msgList = new ArrayList<Message>();
		for (int i=0;i<source.msgList.size();i++) {
			msgList.add(source.msgList.get(i));
		}
	}
	
	public void setMyIndex(int index) {
		myIndex = index;
	}
	
	public int getMyIndex() {
		return myIndex;
	}
	
	public void setInput(String externalTag, String inputValue) {
		inputMap.put(externalTag, inputValue);
	}
	
	public Iterator<String> getNames() {
		return inputMap.keySet().iterator();
	}

	public String getValue(String externalTag) {
		return inputMap.get(externalTag);
	}

	/**
	 * Passing null clears the outputs but leaves values already written into inputMap. Each output
	 * is copied, so later refreshes by DataMap do not change this record. Each value, possibly
	 * null, overwrites any parsed field that has the same tag.
	 */
	public void setPrependOutputs(AdditionalOutput[] addOutputs) {
		if (addOutputs==null) {
			prependOutputs = null;
			return;
		}
		
		prependOutputs = new AdditionalOutput[addOutputs.length];
		for (int i=0;i<addOutputs.length;i++) {
			prependOutputs[i] = new AdditionalOutput(addOutputs[i]);
			inputMap.put(addOutputs[i].getExternalTag(), addOutputs[i].getValue());
		}
	}
	
	public int getPrependOutputSize() {
		if (prependOutputs == null) {
			return 0;
		}
		return prependOutputs.length;
	}
	
	public String getPrependOutputTag(int index) {
		// The index must be 0 to size-1, and with no outputs set the array is null.
		return prependOutputs[index].getExternalTag();
	}
	
	public String getPrependOutputVarName(int index) {
		return prependOutputs[index].getVarName();
	}
	
	public String getPrependOutputValue(int index) {
		// A null value is returned as "" so that writers never print "null".
		if (prependOutputs[index].getValue()==null) {
			return "";
		} 
		return prependOutputs[index].getValue();
	}

	public void setAppendOutputs(AdditionalOutput[] addOutputs) {
		if (addOutputs==null) {
			appendOutputs = null;
			return;
		}
		appendOutputs = new AdditionalOutput[addOutputs.length];
		for (int i=0;i<addOutputs.length;i++) {
			appendOutputs[i] = new AdditionalOutput(addOutputs[i]);
			inputMap.put(addOutputs[i].getExternalTag(), addOutputs[i].getValue());
		}
	}
	
	public int getAppendOutputSize() {
		if (appendOutputs == null) {
			return 0;
		}
		return appendOutputs.length;
	}

	public String getAppendOutputTag(int index) {
		return appendOutputs[index].getExternalTag();
	}

	public String getAppendOutputVarName(int index) {
		return appendOutputs[index].getVarName();
	}

	public String getAppendOutputValue(int index) {
		if (appendOutputs[index].getValue()==null) {
			return "";
		} 
		return appendOutputs[index].getValue();
	}
	
	public String getOrignalText() {
		return originalText;
	}

	/**
     * Add error messages for later output for this reference/record.  The message
     * is constructed from the field name and the error text.
     * @param externalTag
     * @param errText
     * @param level
     * @return false if nothing was added
     */
	public boolean addMessage(String externalTag, String errText, Message.Level level) {
		// A null externalTag is allowed, but a missing level or text adds nothing.
		if (level == null || errText == null) {
			return false;
		}
		Message msg;
		msg = new Message(errText,level,externalTag);
        msgList.add(msg);
        return  true;
    }

	public Message[] getMessages() {
        if (msgList.size()==0) {
            // Returns the shared EMPTY_ARRAY rather than null.
            return Message.EMPTY_ARRAY;
        } else {
            return msgList.toArray(new Message[msgList.size()]);
        }
    }

	public Message[] getMessages(Message.Level lvl) {
		if (msgList.size()==0) {
			return Message.EMPTY_ARRAY;
		} else {
			ArrayList<Message> mList = new ArrayList<Message>(msgList.size());
			for (Message m:msgList) {
				// Levels are compared with ==, so the result may be a new empty array even when
				// messages exist.
				if (m.getLevel()==lvl) {
					mList.add(m);
				}
			}
			return mList.toArray(new Message[mList.size()]);
		}
	}
	
	/**
	 * For example, prepend output id=5 and fields {name=Bob} give "id=5\t{name=Bob}", with the
	 * trailing tab removed by trim.
	 */
	@Override public String toString() {
		StringBuilder sb = new StringBuilder(2000);
		if (prependOutputs!=null) {
			for (AdditionalOutput t:prependOutputs) {
				sb.append(t.toString()).append('\t');
			}
		}
		sb.append(inputMap.toString()).append('\t');
		if (appendOutputs!=null) {
			for (AdditionalOutput t:appendOutputs) {
				sb.append(t.toString()).append('\t');
			}
		}
		return sb.toString().trim();
	}

}
