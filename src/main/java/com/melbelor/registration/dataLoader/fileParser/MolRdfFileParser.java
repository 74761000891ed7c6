package com.melbelor.registration.dataLoader.fileParser;

import com.melbelor.registration.dataLoader.data.DataRecord;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * The MolFileRdfParser is a FileParser implementation to parse and extract fields from MolRdfFiles.
 */
public class MolRdfFileParser extends RdfFileParser{


	/** construct and initialise the properties out of the configuration file. 
	 * @throws IncorrectInputException 
	 */
	protected MolRdfFileParser(String dataLoaderConfigName, BufferedReader inputReader, String rdfHeaderLine, String nextRdfIdentifierLine) throws IncorrectInputException {
		// The superclass stores the reader, the header and the first identifier line. The
		// identifier fields are then set to the $MFMT forms, which printFieldList and
		// extractContent use to spot where each rdfile starts.
		super(dataLoaderConfigName, inputReader, rdfHeaderLine, nextRdfIdentifierLine);
		rdfIdentifierRE = MFMT_RE;
		rdfIdentifierTXT = MFMT_TXT;

	}





	/**
	 * @throws IOException
	 * @throws IncorrectInputException
	 */
	private void parseOneRDF() throws IOException, IncorrectInputException {
		StringBuilder rdfMolSb = new StringBuilder(4000);

		// Append the molccule.
		rdfMolSb.append(nextRdfIdentifier).append('\n');
		// Cleared before reading, so if the input ends without another $MFMT line, the loop in
		// hasNext stops after this record.
		nextRdfIdentifier = null;

		StringBuilder mfSb = new StringBuilder(2000);
		String line;
		// The molfile runs up to and including the "M  END" line. Without that line, the rest of
		// the input becomes the molfile.
		while ((line = dataReader.readLine()) != null) {
			mfSb.append(line).append('\n');
			if (line.matches(MEND_RE)) {
				break;
			}
		}

		String molfile = mfSb.toString();
		rdfMolSb.append(molfile);

		// Now, parse the txt content for the rdfile properties.
		// also, archive the genericDataNodeName in the txt.
		// Put it in the map to check for duplicates.
		// List the "generic" genericDataNode.
		Map<String, Integer> tagMap = new HashMap<String, Integer>();
		List<String> genericTagList = new ArrayList<String>();
		StringBuilder rdfTxtSb = new StringBuilder(2000);
		while ((line = dataReader.readLine()) != null) {
			if (genericDataNodePat != null) {
				Matcher m = genericDataNodePat.matcher(line);
				if (m.find()) {
					String genericTag = m.group(1);
					// Tags keep the order of their first occurrence, and a tag's list position
					// becomes its record index. For example, Component(1) then Component(2) gives
					// indexes 0 and 1.
					if (tagMap.get(genericTag) == null) {
						tagMap.put(genericTag, genericTagList.size());
						genericTagList.add(genericTag);
					}
				}
			}
			// The $MFMT line is not added to this rdfile's text. It is kept as the identifier of
			// the next rdfile.
			if (line.matches(MFMT_RE)) {
				// this is where the next rdfile starts.
				nextRdfIdentifier = line;
				compileRecordList(rdfMolSb, rdfTxtSb.toString(), molfile, genericTagList);
				return;
			} else {
				rdfTxtSb.append(line).append('\n');
			}
		}
		//in this position, reach the end of the file.
		if (rdfMolSb.toString().trim().length() == 0) {
			String s = "Uncomplete RDFile found.";
			throw new IncorrectInputException(new Message(s, Message.Level.ERROR, null));
		} else {
			compileRecordList(rdfMolSb, rdfTxtSb.toString(), molfile, genericTagList);
		}
	}


	@Override
	public boolean hasNext() throws IOException, IncorrectInputException {
		// A non-null list is a parsed set that next has not taken yet.
		if (records != null) {
			return true; //a set of records are ready. 
		}
		if (nextRdfIdentifier == null) {
			return false;
		}
		// Loops because compileRecordList leaves records null for an rdfile that has none of the
		// configured generic node's tags. Such rdfiles are skipped.
		while (records == null && nextRdfIdentifier != null) {
			parseOneRDF();
		}

		if (records == null) {
			return false;
		} else {
			return true;
		}
	}

	private void compileRecordList(StringBuilder rdfMolSb, String rdfNonStructTxt, String molfile, List<String> genericTagList) {
		if (genericDataNodePat != null && genericTagList.size() == 0) {
			//there is no instance for a defined genericDataNode
			return;
		}
		records = new ArrayList<DataRecord>();
		//now, create dataRecord for this molfile.
		//Create the master record from the same rdfile.
		String rdf = rdfMolSb.append(rdfNonStructTxt).toString();

		// The base record holds the molfile and constant tags, and each generic node record is
		// created from it.
		DataRecord baseRecord = extractBaseRecord(rdf, rdfNonStructTxt, molfile);

		if (genericTagList.size() == 0) {
			//no generic structure
			baseRecord.setMyIndex(0);
			records.add(baseRecord);
		} else {
			//now, create dataRecords for records that has the generic data Node.
			for (int i = 0; i < genericTagList.size(); i ++) {
				DataRecord r = createDLRecord(rdfNonStructTxt, genericTagList.get(i), i, baseRecord);
				assert r != null: "Should not happened. tagList is generated from scan Text.";
				records.add(r);
			}
		}
	}

	/**
	 * parse the rest of rdfText that has no generic genericDataNode basis
	 * @param rdfile
	 * @param rdfNonStructTxt
	 * @param molfile
	 */
	private DataRecord extractBaseRecord(String rdfile, String rdfNonStructTxt, String molfile) {
		// Dropping the leading "$DTYPE " (7 characters) lets TAG_PAT's first group start at the
		// bare tag name. The appended "$DTYPE " lets the last $DATUM match.
		String rdfTxt = new StringBuilder().append(rdfNonStructTxt.substring(Math.min(7, rdfNonStructTxt.length()))).append(DTYPE_TXT).append(" \n").toString(); //padding for pattern matching
			DataRecord rec = new DataRecord(rdfile);
		//set molfile
		if (molfile != null && molfile.length() > 0) {
			rec.setInput("MOLFILE", molfile);

		}
		//set the non molfile parts of the rdfile.
		Matcher m = TAG_PAT.matcher(rdfTxt);
		while (m.find()) {
			String tag = m.group(1);
			for (String cTag: constantTags) {
				// This is a substring test, so an rdf tag matches any constant tag that contains
				// it.
				if (cTag.indexOf(tag) > -1) {
					String val = m.group(2).replaceAll("\\+[\n\r?|\r\n?]", ""); //replace the esc+newline.
					rec.setInput(tag, val);
					break;
				}
			}
		}
		return rec;		
	}


}
