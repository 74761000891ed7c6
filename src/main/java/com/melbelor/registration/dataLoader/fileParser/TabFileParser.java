package com.melbelor.registration.dataLoader.fileParser;

import com.melbelor.registration.dataLoader.data.DataRecord;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * This is the parser for the 'tab-separated' file format
 */
public class TabFileParser implements FileParserInterface {

	public static final String TAB = "\t";

	/* the title line, terminated by '\n' */
	private String titleLines;

	/* the XML config filename given in the first field of the title line */
	private String configFilename;

	/* the tab-separated column header line, with trimmed headers */
	private String columnHeadLine;

	/** the column headers */
	private String[] columnHeaders;

	/** input data stream */
	private BufferedReader dataReader;

	/** number of prepend headers */
	private int nPrependHeaders;

	/** number of append header */
	private int nAppendHeaders;

	/* the next non-empty input line, or null if not read yet */
	private String nextLine;

	protected TabFileParser(BufferedReader inputReader)
			throws IOException, IncorrectInputException {

		titleLines = null;
		configFilename = null;
		columnHeadLine = null;
		columnHeaders = null;
		nPrependHeaders = 0;
		nAppendHeaders = 0;

		ArrayList<Message> mList = new ArrayList<Message>();
		dataReader = inputReader;

		String s;
		Message m;

		titleLines = dataReader.readLine();
		if (titleLines == null || titleLines.trim().length() == 0) {
			s = "Missing title line in the tab-separated data input.";
			m = new Message(s, Message.Level.ERROR, "Tab data input");
			throw new IncorrectInputException(m);
		}

		// check the first line
		String fields[] = titleLines.split(TAB);

		// the first field is the XML config file
		if (fields.length > 0 && fields[0].trim().length() > 0)
			configFilename = fields[0].trim() + ".xml";
		else {
			s = "Missing configuration file specification in the first line.";
			mList.add(new Message(s, Message.Level.ERROR, null));
		}

		// appended with '\n' to make it looks more like the original file
		titleLines = titleLines.concat("\n");
		columnHeadLine = dataReader.readLine();
		if (columnHeadLine == null) {
			s = "Missing column headers in the tab-separated data input.";
			m = new Message(s, Message.Level.ERROR, "Tab data input");
			throw new IncorrectInputException(m);
		}
		// skip empty lines before the column headers
		while (columnHeadLine.trim().length() == 0) {
			columnHeadLine = dataReader.readLine();
			if (columnHeadLine == null) {
				s = "Missing column headers in the tab-separated data input.";
				m = new Message(s, Message.Level.ERROR, "Tab data input");
				throw new IncorrectInputException(m);
			}
		}

		// Trailing whitespace is removed first so that trailing tabs do not create empty header
		// columns.
		columnHeaders = columnHeadLine.replaceAll("\\s+$", "").split(TAB);
		StringBuilder sb = new StringBuilder(columnHeadLine.length());
		Map<String, Integer> headerPositions = new HashMap<String, Integer>();
		for (int i = 0; i < columnHeaders.length; i++) {
			String colHead = columnHeaders[i].trim();
			columnHeaders[i] = colHead;
			sb.append(colHead).append(TAB);

			if (colHead.length() == 0) {
				s = String.format("Missing header in column # %d.", (i + 1));
				mList.add(new Message(s, Message.Level.ERROR, null));
			} else if (!headerPositions.containsKey(colHead)) {
				headerPositions.put(colHead, i + 1);
			} else {
				// The position reported is that of the first column with this header.
				// "ID\tName\tID" gives "ID: Column #1 has the same header."
				s = colHead + ": Column #" + headerPositions.get(colHead)
						+ " has the same header.";
				mList.add(new Message(s, Message.Level.ERROR, null));
			}
		}
		// add into the original input line so that we don't have
		// to reconstruct the input line later.
		columnHeadLine = sb.toString();
		// hasNext reads the first data line into nextLine here, so an input with no data is
		// reported together with the other header problems.
		if (!hasNext()) {
			s = "No data input.";
			mList.add(new Message(s, Message.Level.ERROR, "Tab data input"));
		}
		// report all collected problems at once
		if (mList.size() > 0) {
			// Missing title or header lines throw at once. All other problems are collected and
			// thrown together here.
			throw new IncorrectInputException(mList.toArray(new Message[mList
					.size()]));
		}
	}

	public void writeHeaderLines(BufferedWriter out, String[] prependHeaders,
			String[] appendHeaders) throws IOException {

		out.write(getHeaderLines(prependHeaders, appendHeaders));
		out.flush();
	}

	/* Generate the header lines */
	private String getHeaderLines(String[] prependHeaders,
			String[] appendHeaders) {

		StringBuilder sb = new StringBuilder(2 * titleLines.length());
		sb.append(titleLines);
		// dataLoader configuration
		if (prependHeaders != null) {
			for (int i = 0; i < prependHeaders.length; i++)
				sb.append(prependHeaders[i]).append(TAB);
			// write pads to this count, so writeHeaderLines must run before write or no prepend
			// columns are written. The same holds for nAppendHeaders.
			nPrependHeaders = prependHeaders.length;
		}
		// original input file header
		sb.append(columnHeadLine);
		// dataLoader configuration
		if (appendHeaders != null) {
			for (int i = 0; i < appendHeaders.length; i++)
				sb.append(appendHeaders[i]).append(TAB);
			nAppendHeaders = appendHeaders.length;
		}
		// Every header before this one ends with a tab, so Dataloader_Error is always the last
		// column.
		sb.append("Dataloader_Error\n");
		return sb.toString();
	}

	public String getConfigFilename() {
		return configFilename;
	}

	/**
	 * return true if there is input line left. Basically it reads the next
	 * non-empty line and stores it in nextLine
	 */
	public boolean hasNext() throws IOException {

		// already read the next line
		if (nextLine != null) {
			return true;
		}

		nextLine = dataReader.readLine();
		if (nextLine == null) {
			return false;
		}

		// read to the first non-empty line;
		do {
			// Lines that are blank or only tabs are skipped, not returned as empty records.
			if (nextLine.trim().length() != 0
					&& nextLine.replaceAll(TAB, "").length() != 0) {
				// nextLine contains real input data from the file
				return true;
			} else {
				nextLine = dataReader.readLine();
			}
		} while (nextLine != null);
		// no more lines to parse
		return false;
	}

	/**
	 * Create the DataRecord from next line.
	 * 
	 * @return the record of the next line
	 */
	public DataRecord[] next() throws IOException, IncorrectInputException {

		// initialize the nextLine variable
		if (nextLine == null && !hasNext()) {
			throw new NoSuchElementException();
		}
		// there is input left
		String fields[] = nextLine.split(TAB, -2);
		String origText = "";
		// lines missing data for the last a few columns
		if (fields.length < columnHeaders.length) {
			// Short lines are padded with empty values. With 3 headers, "a\tb" gives origText
			// "a\tb\t\t" and fields a, b, "". Each field is followed by a tab, the same as in
			// columnHeadLine, so the columns stay aligned.
			String newFields[] = new String[columnHeaders.length];
			for (int i = 0; i < fields.length; i++) {
				origText += (fields[i] + TAB);
				newFields[i] = fields[i];
			}
			for (int i = fields.length; i < columnHeaders.length; i++) {
				origText += TAB;
				newFields[i] = "";
			}
			fields = newFields;
		} else if (fields.length >= columnHeaders.length) {
			// Fields beyond the last header are dropped from both the inputs and origText.
			String newFields[] = new String[columnHeaders.length];
			for (int i = 0; i < columnHeaders.length; i++) {
				origText += (fields[i] + TAB);
				newFields[i] = fields[i];
			}
			fields = newFields;
		}

		DataRecord rec = new DataRecord(origText);
		for (int i = 0; i < columnHeaders.length; i++) {
			rec.setInput(columnHeaders[i], fields[i]);
		}
		nextLine = null;
		return new DataRecord[] { rec };
	}

	public void write(BufferedWriter out, DataRecord[] records)
			throws IOException {

		DataRecord record = records[0];

		String origTxt = record.getOrignalText();
		/* existing tab-separated text */
		StringBuilder sb = new StringBuilder(2 * origTxt.length());

		/* write the prepend values */
		if (nPrependHeaders > 0) {
			// Missing prepend values become empty cells. Values beyond nPrependHeaders are not
			// written.
			for (int i = 0; i < nPrependHeaders; i++) {
				if (i < record.getPrependOutputSize())
					sb.append(record.getPrependOutputValue(i) + TAB);
				else
					sb.append(TAB);
			}
		}

		/* write the original text */
		sb.append(origTxt);

		/* write the append values */
		if (nAppendHeaders > 0) {
			for (int i = 0; i < nAppendHeaders; i++) {
				if (i < record.getAppendOutputSize()) {
					sb.append(record.getAppendOutputValue(i)).append(TAB);
				} else {
					sb.append(TAB);
				}
			}
		}

		/* write the error messages */
		Message[] msgs = record.getMessages();
		if (msgs != null && msgs.length > 0) {
			for (int i = 0; i < msgs.length; i++) {
				if (msgs[i].getReference() != null)
					sb.append(msgs[i].getReference() + ": ");

				// Line breaks are flattened so that each record stays on one output line.
				String msgTxt = msgs[i].getText().replaceAll("[\r\n]+", " ");
				sb.append(msgTxt + " *** ");
			}
			// Drops "*** " from the last separator and leaves one space, which the substring below
			// removes. Messages "A" and "B" give "A *** B". Without messages, the substring
			// removes origText's trailing tab instead.
			sb.setLength(sb.length() - 4);
		}

		out.write(sb.substring(0, sb.length() - 1));
		out.newLine();
		out.flush();

	}

	public void printFieldList(BufferedWriter out) throws IOException {
	}

	public FieldSet extractContent() throws IOException {
		return null;
	}
}
