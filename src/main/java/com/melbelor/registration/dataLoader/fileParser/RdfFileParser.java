package com.melbelor.registration.dataLoader.fileParser;

import com.melbelor.registration.dataLoader.DLConfiguration;
import com.melbelor.registration.dataLoader.data.DataRecord;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * The RdfFileParser is a abstract FileParser implementation to parse and extract fields from RdfFiles.
 * <p>
 *
 */
public abstract class RdfFileParser implements FileParserInterface{
	protected static final String MFMT_TXT = "MFMT";
	protected static final String RFMT_TXT = "RFMT";
	
	/**
	 * String.matches needs the whole line to match, hence the trailing ".*".
	 */
	protected static final String MFMT_RE = "^\\$MFMT \\$.*";
	
	protected static final String DTYPE_TXT = "$DTYPE";
	protected static final String DTYPE_RE = "\\$DTYPE";
	protected static final String DATUM_TXT = "$DATUM";
	protected static final String MEND_RE = "^M +END$";


	/**
	 * Group 1 is the tag up to "$DATUM ", and group 2 is the datum up to the next "$DTYPE ".
	 * DOTALL keeps multi-line datums whole. The text must end with a "$DTYPE " pad, or its last
	 * datum is not matched.
	 */
	protected static final Pattern TAG_PAT = Pattern.compile("(.*?)\n?\r?\n?\\$DATUM (.*?)\n?\r?\n?\\$DTYPE ", Pattern.MULTILINE | Pattern.DOTALL);
	/**
	 * Turns "Component(1):" into "Component(?):", so repeated nodes share one field set.
	 */
	private static final Pattern FREPEAT_PAT = Pattern.compile("\\([0-9]+\\):");
	private static final String FREPEAT_REPLACE_TXT = "(\\?):";
	private static final String FREPEAT_REPLACE_RE = "\\(\\?\\)"; 
	
	private static final String SEPARATOR = ":";
	protected static final String SDATANODE_NAME = "specDNName";


	/** 
	 *  This is the input for the text extraction procedure.
	 */
	protected BufferedReader dataReader;
	
	/** the two header lines of the file, each with a trailing newline. */
	protected String rdfHeader;

	protected static RdfFileParser createNonDLFileParser(
			BufferedReader in) throws IOException, IncorrectInputException {
		return createDLFileParser(null, in);
	}
	
	/**
	 * Reads the two header lines and the first identifier line, leaving the reader positioned just
	 * after them. All problems found are collected and thrown together.
	 */
	protected static RdfFileParser createDLFileParser(String dataLoaderConfigName,
			BufferedReader in) throws IOException, IncorrectInputException {
		List<Message> mList = new ArrayList<Message>();
		String rdfHeader = extractRdfHeader(in, mList);
		
		String nextRdfIdentifier = in.readLine();
		// The identifier is checked only with a valid header, because a bad header has already
		// been reported.
		if (rdfHeader != null) {
			isMoleculeRDF(nextRdfIdentifier, mList);			
		}
		
		if (mList.size() > 0) {
			throw new IncorrectInputException(mList.toArray(new Message[mList.size()]));
		}
		
		return new MolRdfFileParser(dataLoaderConfigName, in, rdfHeader, nextRdfIdentifier);
	}

	/**
	 * Returns null when the line is missing or contains neither MFMT nor RFMT. RFMT gives false
	 * plus an error, since only molecule rdfiles are accepted.
	 */
	private static Boolean isMoleculeRDF(String nextRdfIdentifier, List<Message> mList) {
		Boolean isMoleculeRDF = null;
		if (nextRdfIdentifier != null) {
			if (nextRdfIdentifier.indexOf(MFMT_TXT) > -1) {
				isMoleculeRDF = true;
			} else if (nextRdfIdentifier.indexOf(RFMT_TXT) > -1) {
				isMoleculeRDF = false;
				String s = "Only molecule rdfile parser is implemented.";
				mList.add(new Message(s, Message.Level.ERROR, null));
			}
		}
		
		if (isMoleculeRDF == null) {
			mList.add(new Message("No RDFiles found.", Message.Level.ERROR, null));
		}
		return isMoleculeRDF;
	}

	private static String extractRdfHeader(BufferedReader inputReader, List<Message> mList) throws IOException {
		String idLine = null;
		// RDFILE
		String line = inputReader.readLine();
		// The first line must start with "$RDFILE " and the second must contain "$DATM ". The
		// second line is read only when the first passes.
		if (line == null || line.trim().length() == 0 || line.indexOf("$RDFILE ") != 0) {
			String s = "Missing header in the RDFile input.";
			mList.add(new Message(s, Message.Level.ERROR, null));
		} else {
			String line2 = inputReader.readLine();
			if (line2 == null || line2.trim().length() == 0 || line2.indexOf("$DATM ") == -1) {
				String s = "Missing header in the RDFile input.";
				mList.add(new Message(s, Message.Level.ERROR, null));	
			} else {
				// The header is kept with '\n' endings, so writeHeaderLines can write it as is.
				idLine = line + '\n' + line2 + '\n';
			}
		}
		return idLine;
	}
	
	/**
	 * A regular expression term that uniquely identifies the next rdf record.  
	 */
	protected String rdfIdentifierRE = null;
	
	/**
	 * The same content as rdfIdentifierRE, but as text, without the regex chars.
	 */
	protected String rdfIdentifierTXT = null;


	protected Pattern genericDataNodePat;
	protected String[] constantTags;
	
	protected boolean loadMolfile = false;

	protected List<DataRecord> records = null;
	protected String nextRdfIdentifier = null;
	protected String genericDataNodeName = null;

	
	/** construct and initialise the properties out of the configuration file. 
	 * @throws IncorrectInputException 
	 */
	protected RdfFileParser(String dataLoaderConfigName, BufferedReader inputReader, String rdfHeaderLine, String nextRdfIdentifierLine) throws IncorrectInputException {
		dataReader = inputReader;
		rdfHeader = rdfHeaderLine;
		nextRdfIdentifier = nextRdfIdentifierLine;
		
		// Without a config name there is no generic node, no constant tags and no validation.
		if (dataLoaderConfigName == null) {
			genericDataNodeName = null;
			genericDataNodePat = null;
			constantTags = null;
		} else {
			List<Message> mList = new ArrayList<Message>();
			List<String> ctList;
			try {
				ctList = extractConfigInfo(dataLoaderConfigName, mList);
			} catch (Exception e) {
				String s = "Could not parse configuration file:" + e.getMessage();
				mList.add(new Message(s, Message.Level.ERROR, e));
				ctList = new ArrayList<String>();
			} 
			
			
			if (genericDataNodeName == null) {
				genericDataNodePat = null;
			} else {
				// Each "(?)" becomes "\([0-9]+\)". For example, "Component(?)" matches "$DTYPE
				// Component(3):Name" with group 1 "Component(3)".
				String re = genericDataNodeName.replaceAll(FREPEAT_REPLACE_RE, "\\\\([0-9]+\\\\)");
				genericDataNodePat = Pattern.compile ("\\"+DTYPE_TXT+" ("+ re + "):.*?");
			}
			if (ctList.size() == 0) {
				String s = "Missing reference for upload the record.";
				mList.add(new Message(s, Message.Level.ERROR, null));
			}
			// Assigned before any throw, so errors collected in mList are all reported at once.
			constantTags = ctList.toArray(new String[ctList.size()]);
			if (mList.size() > 0) {
				throw new IncorrectInputException(mList.toArray(new Message[mList.size()]));
			}
		}
	}


	/**
	 * Parse the configuration file.
	 * Extract genericDataNode and the list of constantTags.
	 * 
	 * @param dataLoaderConfigName
	 * @param mList
	 * @throws IncorrectInputException
	 * @throws IOException
	 * @throws JDOMException
	 */
	private List<String> extractConfigInfo(String dataLoaderConfigName, List<Message> mList) throws IncorrectInputException, IOException, JDOMException {
		URL configFile = DLConfiguration.getConfigUrl(dataLoaderConfigName);
		// The validating builder checks the config against the schema from DLConfiguration, and
		// external entities are not resolved.
		SAXBuilder builder = new SAXBuilder(true);
		builder.setProperty("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema"); //make validation.
		builder.setFeature("http://apache.org/xml/features/validation/schema", true);
		builder.setProperty("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation", DLConfiguration.getSchemaUrl().toString());
		// do not resolve external entities
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document xmlDoc = builder.build(configFile); 
		Element root = xmlDoc.getRootElement();
		
		// you should have something like
//			<?xml version="1.0" encoding="UTF-8" standalone="no"?>
//			<MelbelorDataLoaderConfig>
//				<parserConfiguration>
//					<rdfParserConfig>
//						<rdfDataNode name="(?)" />
//					</rdfParserConfig>
//				</parserConfiguration>
//				<userInputs>
//			  		<userInput externalTag="COMPOUND_ID" internalTag="sdfId" />
//			  	</userInputs>
//			</MelbelorDataLoaderConfig>
		
		Element ele = root.getChild("parserConfiguration");
		if (ele != null) {
			Element configEle = ele.getChild("rdfParserConfig");
			if (configEle != null) {
				ele = configEle.getChild("rdfDataNode");
				if (ele != null) {
					genericDataNodeName = ele.getAttributeValue("name");
					// The node name must contain '?' to mark where the repeat number goes.
					if (genericDataNodeName.indexOf('?') == -1) {
						String s = genericDataNodeName + ": Missing (?) to indicate the variation.";
						mList.add(new Message(s, Message.Level.ERROR, null));	
					}
				}
			}
		}
		List<Element> eleList = root.getChild("userInputs").getChildren("userInput");
		// Every externalTag that does not contain the node name counts as constant. With a node
		// configured, at least one externalTag must also contain '?'.
		List<String> constantTagList = findConstantExternalTags(eleList, mList, genericDataNodeName);
		if (genericDataNodeName != null) {
			hasVariableExternalTags(eleList, mList);
		}
		return constantTagList;
	}


	
	
	private void hasVariableExternalTags(List<Element> userInputEleList, List<Message> mList) {
		boolean hasVariableTag = false;
		for (int i = 0; i < userInputEleList.size(); i ++) {
			String tag = userInputEleList.get(i).getAttributeValue("externalTag");
			if (tag.indexOf('?') > -1) { hasVariableTag = true; }
		}
		if (! hasVariableTag) {
			String s = genericDataNodeName + ": No externalTag found with this node name.";
			mList.add(new Message(s, Message.Level.ERROR, null));
		}
	}


	/**
	 * constantTagList is extracted from the configuration file and 
	 * should not contain the rdfDataNodeName.
	 * @param userInputEleList
	 * @param mList
	 * @param rdfDataNodeName
	 */
	private List<String> findConstantExternalTags(List<Element> userInputEleList, List<Message> mList, String rdfDataNodeName) {
		List<String> constantTagList = new ArrayList<String>();
		for (int i = 0; i < userInputEleList.size(); i ++) {
			String tag = userInputEleList.get(i).getAttributeValue("externalTag");
			// With no node name, every externalTag is constant.
			if (rdfDataNodeName == null || tag.indexOf(rdfDataNodeName) == -1) {
				constantTagList.add(tag);
			}
		}
		if (constantTagList.size() == 0) {
			String s = "DataNode set, but no userInput element with constant externalTag.";
			mList.add(new Message(s, Message.Level.ERROR, null));
		}
		return constantTagList;
	}


	@Override
	public void writeHeaderLines(BufferedWriter out, String[] prependHeaders, String[] appendHeaders) throws IOException {
		// The tag arrays are ignored, and only the stored two-line header is written.
		out.write(rdfHeader);
		out.flush();
	}

	/**
	 * no configFilename for MolRdf.
	 */
	public String getConfigFilename() {
		return null;
	}





	@Override
	public DataRecord[] next() throws IOException, IncorrectInputException {
		// Parsing happens in hasNext. Clearing the list makes the following call parse the next
		// rdfile.
		if (! hasNext()) {
			throw new NoSuchElementException();
		}
		DataRecord[] recs = records.toArray(new DataRecord[records.size()]);
		records = null;
		return recs;
	}


	/**
	 * Output a list of DataRecords to out. This function will not write the header.
	 * 
	 * @param outRecords
	 * @param out
	 * @throws IOException
	 */
	public void write(BufferedWriter out, DataRecord[] outRecords) throws IOException {
		if (outRecords == null || outRecords.length == 0) {
			//info: do nothing.
			return;
		}
		
		// All records in one array come from one rdfile, so that rdfile's text is written once,
		// taken from the first record.
		out.write(outRecords[0].getOrignalText());

		//print for each records the additional rdfTags got from the database and the messages.
		for (int iRec = 0; iRec < outRecords.length; iRec ++) {
			DataRecord record = outRecords[iRec];
			// A record without a specific node name is written under "Root".
			String nodeName = record.getValue(SDATANODE_NAME);
			if (nodeName == null) { 
				nodeName = "Root";
			}
			
			for (int i = 0; i < record.getPrependOutputSize(); i ++) {
				String outputTag = record.getPrependOutputTag(i);
				String outputVal = record.getPrependOutputValue(i);
				writeAddtionalTag(out, outputTag, nodeName, outputVal);
			}
			
			for (int i = 0; i < record.getAppendOutputSize(); i ++) {
				String outputTag = record.getAppendOutputTag(i);
				String outputVal = record.getAppendOutputValue(i);
				writeAddtionalTag(out, outputTag,  nodeName, outputVal);
			}
			
			//process messages.
			Message[] msgs = record.getMessages();
			for (int i = 0; i < msgs.length; i ++) {
				// Each message becomes a "$DTYPE <node>:MESSAGE" entry. The reference goes on a
				// $DATUM line before the text only when it is present.
				out.write(DTYPE_TXT + " " + nodeName + ":MESSAGE");
				out.newLine();
				if (msgs[i].getReference() != null) {
					out.write(DATUM_TXT + " " + msgs[i].getReference() + ": ");
				}
				out.write(msgs[i].getText());
				out.newLine();
			}

		}	
	}
	
	/**
	 * Write additional newtag in the {dataType, dataValue} form.
	 * <p>
	 * The tag is either just the tag or the {node name, suffix}. Use specificTag to build the tag.
	 */
	private void writeAddtionalTag(BufferedWriter out,
			String configTag,
			String specificTag,
			String outputValue) throws IOException {
		String tag = configTag;
		// For example, node "Component(?)", configTag "Component(?):ID" and specificTag
		// "Component(2)" give "Component(2):ID". The node name must be the prefix of configTag,
		// since its length is what gets cut off.
		if (genericDataNodeName != null && configTag.indexOf(genericDataNodeName) > -1) {
			String suffix = configTag.substring(genericDataNodeName.length()); //without generic nodeName
			tag = specificTag + suffix;
		} 

		out.write(DTYPE_TXT + " " + tag);
		out.newLine();
		out.write(DATUM_TXT + " " + outputValue);
		out.newLine();	
	}


	/**
	 * Create a DataRecord for the given specific data node from the rdf text.
	 * Returns null if no tag of that data node is found.
	 * 
	 * @param rdfNonStructTxt
	 * @param specificDataNodeName
	 * @param recordIndex
	 * @param baseRecord
	 */
	protected DataRecord createDLRecord(String rdfNonStructTxt, String specificDataNodeName, int recordIndex, DataRecord baseRecord) {
		//pad the string for pattern matching.
		String rdfTxt = new StringBuilder().append(rdfNonStructTxt.substring(7)).append(DTYPE_TXT).append(" \n").toString(); 
		DataRecord rec = new DataRecord(baseRecord, recordIndex);
		rec.setInput(SDATANODE_NAME, specificDataNodeName);//keep the number
		//get all datatypes
		Matcher m = TAG_PAT.matcher(rdfTxt);
		boolean found = false;
		while (m.find()) {
			String tag = m.group(1);
			// Maps a specific tag back to its generic name, so "Component(2):Name" becomes
			// "Component(?):Name".
			if (tag.indexOf(specificDataNodeName) > -1) {
				String uiTag = genericDataNodeName + tag.substring(specificDataNodeName.length());
				String val = m.group(2).replaceAll("\\+[\n\r?|\r\n?]", ""); //replace the esc+newline.
				rec.setInput(uiTag, val);
				found = true;
			} 
		}
		if (found) {
			return rec;
		}
		// Returns null when no tag of this node occurs in the text.
		return null;
	}
	
	/**
	 *  Go through the dataTypes in the input data and output
	 *   the number of rdfiles and, for each external tag, its number of occurrences.
	 * @param out
	 * @throws IOException
	 */
	public void printFieldList(BufferedWriter out) throws IOException {
		// The nextMfIdentifier is without new line. 
		// print info
		int rdfCount = 0;
		Map<String, Integer> tagOccurrenceMap = new HashMap<String, Integer> ();
		String line;
		while ((line = dataReader.readLine()) != null) {
			// Counts identifier lines. $DTYPE lines are tallied by tag after dropping the 7
			// characters of "$DTYPE ".
			if (line.matches(rdfIdentifierRE)) {
				rdfCount ++;
			} else if (line.indexOf(DTYPE_TXT) > -1) {
				String tag = line.substring(7).replaceAll("[\r\n]", ""); //remove carriage return.
				Integer tagOccurrence = tagOccurrenceMap.get(tag);
				if (tagOccurrence == null) {
					tagOccurrenceMap.put(tag, 1);
				} else {
					tagOccurrenceMap.put(tag, tagOccurrence + 1);
				}
				
			} 
		}
		out.write("Number of rdfiles: " + rdfCount);
		out.newLine();
		out.newLine();
		out.write("External Tag\tOccurrence");
		out.newLine();
		// HashMap order, so the tag rows come out in no defined order.
		Iterator<Map.Entry<String, Integer>> it = tagOccurrenceMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Integer> set = it.next();
			out.write(set.getKey() + '\t' + set.getValue());
			out.newLine();
		}
	}

	
	
	@Override
	public FieldSet extractContent() throws IOException, IncorrectInputException {
		
		FieldSet rootFieldSet = null;
		Map<String, FieldSet> fieldSets = new HashMap<String, FieldSet>();
		
		StringBuilder sb = new StringBuilder();
        // The nextMfIdentifier is without new line
        // This is the place to skip the first lines
        String line;
		// The first $DTYPE line seeds the cache. The root set is named by its text before the
		// first ':'.
		while ((line = dataReader.readLine()) != null) {
			if (line.indexOf(DTYPE_TXT) > -1) {
				//strip the $DTYPE prefix and update the field set for extraction
				String dtypeValue = line.substring(DTYPE_TXT.length() + 1);
				
				// modify the datatype tag (in cases like Component(1):)
				dtypeValue = FREPEAT_PAT.matcher(dtypeValue).replaceAll(FREPEAT_REPLACE_TXT);
				
				addNewFieldSet(dtypeValue, fieldSets);
				int idx = dtypeValue.indexOf(':');
				String name = dtypeValue.substring(0, idx);
				rootFieldSet = fieldSets.get(name);
				sb.append(dtypeValue).append('\n');
				break;
			}
		}
		
        // Runs one extra round after end of input while a tag is still cached, so that the last
        // tag is flushed. Setting sb to null ends the loop.
        while((line = dataReader.readLine()) != null || sb != null)
        {
            // A cached tag ends at the next $DTYPE line, at an identifier line, or at end of
            // input.
            if (line == null || line.indexOf(DTYPE_TXT) > -1 || line.indexOf(rdfIdentifierTXT) > -1) {
            	if (sb != null) {
            		//work on cached values.
            		//pad the cached lines with another line to get the last DATUM corrected.
            		sb.append(DTYPE_TXT).append(" \n");
            		
            		//split it in the field value portions
            		Matcher m = TAG_PAT.matcher(sb.toString()); 
            		m.find();
            		String dtypeValue = m.group(1);
            		
            		// modify the datatype tag (in cases like Component(1):)
            		Matcher tm = FREPEAT_PAT.matcher(dtypeValue);
            		dtypeValue = tm.replaceAll(FREPEAT_REPLACE_TXT); 
            		
            		// check if dtypevalue is already known, if not the new fieldset will be generated
            		addNewFieldSet(dtypeValue, fieldSets);
            		
            		//create new field with the datatype and the value.
            		int lastColon = dtypeValue.lastIndexOf(SEPARATOR.charAt(0));
            		// Splits at the last colon, so "Component(?):Sub:Name" gives set
            		// "Component(?):Sub" and field "Name".
            		String setName = dtypeValue.substring(0, lastColon);
            		String fieldName = dtypeValue.substring(lastColon + 1, dtypeValue.length());
            		FieldSet fSet = fieldSets.get(setName);
            		
            		// pick up datum value from the cached lines
            		String datumValue = m.group(2);            		
            		fSet.newFieldValue(dtypeValue, fieldName, datumValue);

            	}
            	// After an identifier line, sb is null, so the lines up to the next $DTYPE line
            	// are skipped.
            	if (line != null && line.indexOf(DTYPE_TXT) > -1) {
            		sb = new StringBuilder();
            		sb.append(line.substring(DTYPE_TXT.length() + 1)).append('\n');
            	} else {
            		sb = null;
            	}
            }
            else if (sb != null)
            {
                sb.append(line).append('\n');
            }
        }
        
		// The root has no parent. For molecule rdfiles, the root also gets a MOLFILE field.
		rootFieldSet.setParent(null, 0);
		if (rdfIdentifierTXT.equals(MFMT_TXT)) {
			rootFieldSet.newFieldValue("MOLFILE", null, Field.MOLFILE);
		}
        return rootFieldSet;
	}


/**
 * Add this datatype tag to the list of fieldsets if it does not exist already.
 * @param dtypeValue datatype tag
 * @param fieldSets
 */
private void addNewFieldSet(String dtypeValue, Map<String, FieldSet> fieldSets) {
    // create the field set of every prefix of the tag and link it to its parent set
    String[] fs = dtypeValue.split(SEPARATOR);
    // Every tag needs at least one ':' to separate set and field.
    assert fs.length > 1: "Minimum is Root:Fieldname.";
    String setName = fs[0];
    FieldSet parent = null;
    // "A:B(?):C" creates set "A" and set "A:B(?)" (alt name "B"), and links each set under the
    // previous one.
    for (int i = 0; i < fs.length - 1 ; i ++) {
        String altName = fs[i].replaceAll(FREPEAT_REPLACE_RE, "");  // remove (?)
    	altName = altName.replaceAll("\\.", "_"); //replace "." with "_" for Beans creation.
        FieldSet fSet = fieldSets.get(setName);
        if (fSet == null) {
            fSet = new FieldSet(setName, altName, SEPARATOR);
            fieldSets.put(setName, fSet);
        }
        if (parent != null && ! parent.hasChildSet(setName)) {
            parent.addChildSet(fSet);
        }
        parent = fSet;
        setName += (':' + fs[i + 1]);                   
    }
}

}
