/*
 * Splits an SDF stream into records at "$$$$" lines and turns each record into one DataRecord.
 * Each DataRecord holds the untouched record text, the molfile block, the first line of that block
 * as the title, and one input per data tag. hasNext reads one record ahead into nextSDF and next
 * consumes and clears it, so next works whether or not hasNext was called first. write emits the
 * original text, then the added output values and messages as data tags, and closes with the
 * separator.
 */
package com.melbelor.registration.dataLoader.fileParser;

import com.melbelor.registration.dataLoader.data.DataRecord;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This parser parses an SDF file.
 * 
 */

public class SdfFileParser implements FileParserInterface {

	/**
	 * Input key for the molfile block: the text up to the "M  END" line, or up to the first data
	 * tag when that line is absent.
	 */
	public static final String MFILE_TAG = "MOLFILE";

	/**
	 * Input key for the first line of the molfile block.
	 */
	public static final String TITLE_TAG = "TITLE";

	private static final String SDF_END_STR = "$$$$";

	private static final String SDF_END_REGEX = "\\s*\\$\\$\\$\\$\\s*";

	private static final Pattern MEND_PAT = Pattern.compile("^M +END$",
			Pattern.MULTILINE);

	/**
	 * With MULTILINE and lookingAt, this matches only the first line of its input, which may be
	 * empty.
	 */
	private static final Pattern TITLE_PAT = Pattern.compile(".*$",
			Pattern.MULTILINE);

	private static final Pattern FIND_FIRST_TAG_PAT = Pattern.compile(
			"^>.*?<.*?>", Pattern.MULTILINE | Pattern.DOTALL);

	/**
	 * Group 1 is the tag name between the angle brackets and group 2 is the value up to the next
	 * blank line; DOTALL lets a value span several lines.
	 */
	private static final Pattern TAG_PAT = Pattern.compile(
			"^>.*?<(.*?)>.*?\n(.*?)\n\n", Pattern.MULTILINE | Pattern.DOTALL);

	/**
	 * Matches a tag header followed at once by a blank line, meaning a tag with no value, plus the
	 * next tag header or the end of input as group 1, which the replacement keeps.
	 */
	private static final Pattern FIND_EMPTY_PAT = Pattern
			.compile(
					"^>[^\n]*?<[^\n]*?>[^\n]*?\n\n(>[^\n]*?<[^\n]*?>|\\z)",
					Pattern.MULTILINE | Pattern.DOTALL);

	private BufferedReader dataReader;

	/**
	 * One record's text read ahead by hasNext, without its separator line; null when nothing is
	 * pending.
	 */
	private String nextSDF;

	protected SdfFileParser(BufferedReader inputReader) {

		dataReader = inputReader;
	}

	public void writeHeaderLines(BufferedWriter out, String[] prependHeaders,
			String[] appendHeaders) throws IOException {
	}

	public String getConfigFilename() {
		return null;
	}

	public boolean hasNext() throws IOException {

		if (nextSDF != null) {
			return true;
		}
		StringBuilder sb = new StringBuilder(4000);
		String line;
		while ((line = dataReader.readLine()) != null) {
			if (line.matches(SDF_END_REGEX)) {
				nextSDF = sb.toString();
				return true;
			} else {
				sb.append(line).append("\n");
			}
		}
		// Non-blank text after the last separator fails the call instead of being dropped; a
		// stream that ends right after a separator, or with only blank lines, returns false.
		if (sb.toString().trim().length() > 0) {
			throw new IOException("Unexpected end of file:" + sb.toString());
		}

		return false;
	}

	public DataRecord[] next() throws IOException, IncorrectInputException {

		if (nextSDF == null && !hasNext()) {
			throw new NoSuchElementException();
		}
		/*
		 * Record the original SDFile (up until the $$$$)
		 */
		DataRecord rec = new DataRecord(nextSDF);

		/*
		 * Extract the MOLFILE block up until the M END
		 */
		String molfile;
		Matcher m = MEND_PAT.matcher(nextSDF);
		if (m.find()) {
			// The molfile keeps the "M  END" line and gets a trailing newline.
			molfile = nextSDF.substring(0, m.end()) + '\n';
		} else {
			m = FIND_FIRST_TAG_PAT.matcher(nextSDF);
			if (m.find()) {
				CharSequence seq = nextSDF.subSequence(0, m.start());
				// no M END: take everything before the first tag, without
				// trailing control characters
				int end = seq.length() - 1;
				// Walks back over characters below space, such as the newlines before the first
				// tag, so "...\n\n> <A>" yields the text without them.
				for (; end >= 0; end--) {
					if (seq.charAt(end) >= ' ')
						break;
				}
				molfile = seq.subSequence(0, end + 1).toString();
			} else {
				String s = "End of Molfile not found.";
				Message msg = new Message(s, Message.Level.ERROR, nextSDF);
				throw new IncorrectInputException(msg);
			}
		}
		/* store that in the MOLFILE tag */
		rec.setInput(MFILE_TAG, molfile);

		m = TITLE_PAT.matcher(molfile);
		if (m.lookingAt()) {
			String title = m.group(0);
			// put that into the TITLE tag
			rec.setInput(TITLE_TAG, title);
		} else {
			// Should not happen!
			throw new Error("This should not happen!" + molfile);
		}

		/* remove empty tag */
		String previousSDF = null;
		// Without this step, "> <A>\n\n> <B>\nx\n\n" would give A the value "\n> <B>\nx" and lose
		// B. Each pass consumes the following header as group 1, so consecutive empty tags need
		// one pass each, and the loop stops once a pass changes nothing. The record text was
		// captured earlier, so it keeps the empty tags.
		while (!nextSDF.equals(previousSDF)) {
			previousSDF = nextSDF;
			nextSDF = FIND_EMPTY_PAT.matcher(nextSDF).replaceAll("$1");
		}

		/*
		 * Find all tag blocks: "> tag content empty line"
		 */
		m = TAG_PAT.matcher(nextSDF);
		while (m.find()) {
			rec.setInput(m.group(1), m.group(2));
		}
		nextSDF = null;
		return new DataRecord[] { rec };
	}

	public void write(BufferedWriter out, DataRecord[] records)
			throws IOException {

		DataRecord record = records[0];
		/* write molecule */
		out.write(record.getOrignalText());

		/* write the prepend values */
		for (int i = 0; i < record.getPrependOutputSize(); i++) {
			// Each added value is written as a "> <tag>" block closed by a blank line, the same
			// layout TAG_PAT reads back.
			out.write(">  <" + record.getPrependOutputTag(i) + ">");
			out.newLine();
			out.write(record.getPrependOutputValue(i));
			out.newLine();
			out.newLine();
		}

		/* write the append values */
		for (int i = 0; i < record.getAppendOutputSize(); i++) {
			out.write(">  <" + record.getAppendOutputTag(i) + ">");
			out.newLine();
			out.write(record.getAppendOutputValue(i));
			out.newLine();
			out.newLine();
		}

		/* write the error messages */
		Message[] msgs = record.getMessages();
		for (int i = 0; i < msgs.length; i++) {
			out.write(">  <MESSAGE>");
			out.newLine();
			if (msgs[i].getReference() != null) {
				out.write(msgs[i].getReference() + ": ");
			}
			out.write(msgs[i].getText());
			out.newLine();
			out.newLine();
		}

		/* write the separator */
		out.write(SDF_END_STR);
		out.newLine();
		out.flush();

	}

	public void printFieldList(BufferedWriter out) throws IOException {
	}

	public FieldSet extractContent() throws IOException {
		return null;
	}
}
