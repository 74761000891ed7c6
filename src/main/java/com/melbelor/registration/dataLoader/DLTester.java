/*
 * Runs a data-loader regression test and returns the mismatches it finds. It reads every input
 * record through a parser and executes the load configuration. For each record it then substitutes
 * #rec[...]# references, prepares and loads the record through the LoadEngine, and compares the
 * engine's test results with the rows of a tab-separated reference file. It writes a .out file
 * laid out like the reference. The engine, the connection and the reference input are kept in
 * fields so that close() can release them after testLoading.
 */
package com.melbelor.registration.dataLoader;

import com.melbelor.io.dataAccess.ConnectionFactory;
import com.melbelor.io.dataAccess.ConnectionWrapper;
import com.melbelor.registration.dataLoader.data.DataRecord;
import com.melbelor.registration.dataLoader.fileParser.FileParserFactory;
import com.melbelor.registration.dataLoader.fileParser.FileParserInterface;
import com.melbelor.utility.Message;
import com.melbelor.utility.MessageList;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DLTester
{
	private final ConnectionWrapper con;
	private final LoadEngine engine;
	/**
	 * True only for the no-argument constructor, whose connection this object obtained itself;
	 * close() then rolls back and closes that connection.
	 */
	private final boolean closeConAtEnd;
	/**
	 * Assigned by testLoading and closed both there and in close().
	 */
	private ReferenceInput refInput;

	public DLTester()
	{
		// The connection comes from ConnectionFactory, so this instance owns it and close() will
		// discard its changes.
		this(ConnectionFactory.getDefaultConnection() , true);
	}

	public DLTester(ConnectionWrapper con)
	{
		// A caller-supplied connection is left open by close(); its owner must roll back or close
		// it.
		this(con, false);
	}

	private DLTester(ConnectionWrapper con, boolean closeConAtEnd)
	{
		// A SQLException from the LoadEngine constructor is wrapped in an Error, so the
		// constructors declare no checked exceptions.
		try
		{
			this.con = con;
			engine = new LoadEngine(con);
			engine.setPrintStackTrace(true);
		}
		catch(SQLException e) { throw new Error(e);	}
		this.closeConAtEnd = closeConAtEnd;
	}

	/**
	 * Returns the error messages from every record comparison; a load failure is rethrown as an
	 * Error rather than reported in the list.
	 */
	public MessageList testLoading(String configFile, Map<String,String> dlSetupMap, String inFName,
			FileParserFactory.FileType fType) throws FileNotFoundException, IncorrectInputException, IOException, URISyntaxException
	{
		MessageList mList = new MessageList();
		URL inURL = DLConfiguration.getConfigUrl(inFName);
		// The input is resolved as a configuration URL and opened as a File, which works only when
		// that URL uses the file scheme.
		final FileReader fileIn = new FileReader(new File(new URI(inURL.toString())));
		final BufferedReader in = new BufferedReader(fileIn);

	   FileParserInterface fileParser = FileParserFactory.fileParser(configFile, fType, in);
	   assert fileParser!=null;

	   // first load all the records into a list,
	   // so that we can compute any field values that depends on the value of another field in another record

	   List<DataRecord> inRecList = new ArrayList<DataRecord>();
		// Each parser step can yield several records; all of them are read before loading so that
		// any record can refer to earlier ones.
		while(fileParser.hasNext())
		{
			final DataRecord[] recs = fileParser.next();
			inRecList.addAll( Arrays.asList(recs) );
		}
		in.close();

		// the output file is written to the working directory, named after the input with a '.out' extension
		String outFName = inFName;
		// Trace: "data/test1.txt" becomes "data/test1.out" here and "test1.out" on the next line,
		// because the greedy regex strips everything up to the last slash or backslash.
		outFName = outFName.substring(0, outFName.lastIndexOf('.')) +  ".out";
		outFName = outFName.replaceAll(".*[\\/\\\\]", "") ;
		final PrintWriter out = new PrintWriter( new BufferedWriter( new FileWriter(outFName) ) );
		
		String referenceFName = inFName;
		if(referenceFName.lastIndexOf('.') == -1) throw new Error("input filename does not have extention");
		// The reference keeps the input's directory, e.g. "data/test1.txt" gives
		// "data/test1.ref.tab".
		referenceFName = referenceFName.substring(0, referenceFName.lastIndexOf('.')) +  ".ref.tab";

		refInput = new ReferenceInput(referenceFName);
		
		System.err.printf("\nStarting dataloader test using\n\tConfig:\t%s\n\tInput:\t%s\n\tReference:\t%s\n\tOutput:\t%s\n\n",
				configFile, inURL, refInput.getFileUrl(), outFName);
		
		// The reference header is copied first so the .out file can be diffed column for column
		// against the reference.
		out.println(refInput.getHeader());
		boolean hasException = false; //set when loading failed, so a failure in the final tasks does not hide it
		DataRecord loadedRec = null;
		try
		{
			//run the configuration for this test
			engine.executeConfiguration(configFile, dlSetupMap);
			
			for(int i=0; i < inRecList.size(); i++)
			{
				System.err.printf("Starting on recIdx=%d\n", i);
				loadedRec = inRecList.get(i);
				
				//fetch the current record value and replace any record refs (#rec[-<relIdx>]...# ) with it 
				//	before preparing the record

				replaceValueReferences(inRecList, i, loadedRec);

				//prepare, load data and get any modified data
				boolean prepSuccess = engine.prepareOneRecord(loadedRec);
				// Loading is attempted only after a successful preparation; otherwise loadSuccess
				// stays false, and that value is what the reference's load column is checked
				// against.
				boolean loadSuccess = false;
				if(prepSuccess)
					loadSuccess = engine.loadOneRecord(loadedRec);
				String[][] testRes = engine.getTestResults(loadedRec);
				MessageList recTestMsgs = new MessageList();
				
				//compare the output data with the reference
				compareRecords(out, inRecList, refInput, i, prepSuccess, loadSuccess, loadedRec.getMessages(), testRes, recTestMsgs);
				// Comparison errors go into the returned list and are echoed to stderr with a
				// 1-based record number.
				mList.addMessages(recTestMsgs);
				for(Message m : recTestMsgs)
					System.err.printf("inRecord=%d: %s\n", i+1, m.getText());
			}
		}
		catch(Throwable e) {
			// Any Throwable, including assertion errors, lands here; the flag stops a later
			// final-task failure from replacing this exception.
			hasException = true;
			if(loadedRec != null)
				for(Message m : loadedRec.getMessages())
					System.err.println(m);
			e.printStackTrace();
			throw new Error(e);
		}
		finally
		{
			try
			{
				// Final tasks run whether or not loading failed.
				engine.executeFinalTasks(DLParameters.DLRunMode.LOAD_DATA);				
			}
			catch( IncorrectInputException ex )
			{
				//if an earlier exception is already being thrown, only print this one
				if(! hasException)
					throw ex;
				ex.printStackTrace();
			}
			// Closing here flushes the .out file even when an Error is propagating.
			refInput.close();
			out.close();			
		}
		return mList;
	}

	/**
	 * The reference value must consist entirely of "#matches: /regex/#"; group 1 is the regex.
	 */
	final static Pattern MATCHPat = Pattern.compile("#matches: \\/(.+)\\/#");

	/**
	 * Consumes reference rows for recIdx one per result row. A missing row, too few columns or a
	 * flag mismatch records a single error and skips the field comparison for that row. One extra
	 * leftover reference row is reported after the loop.
	 */
	private static void compareRecords(PrintWriter out, List<DataRecord> inRecList, ReferenceInput refInput, int recIdx,
			boolean prepSuccess, boolean loadSuccess, Message[] recMessages, String[][] testRes, MessageList recTestMsgs) throws IOException
	{
		// No result rows is treated as one empty row, so the record still consumes and is checked
		// against one reference row.
		if(testRes.length == 0)
			testRes = new String[][]{new String[0]};

		for(int row = 0; row < testRes.length; row++)
		{
			MessageList rowMsgs = new MessageList();

			// The reference has fewer rows for this record than the engine produced; the output
			// line is still written.
			if( ! refInput.hasNext(recIdx))
			{
				String m = String.format("Expecting %d rows for recordIdx=%d but got %d rows", testRes.length, recIdx, row);
				rowMsgs.addMessage(new Message(m, Message.Level.ERROR, recIdx));
				printOutput(out, recIdx, prepSuccess, loadSuccess, recMessages, testRes[row], recTestMsgs);
				recTestMsgs.addMessages(rowMsgs);
				continue;
			}

			String[] refFields = refInput.next(recIdx);
			// Column 0 holds the record index; this is checked only when assertions are enabled.
			assert recIdx == Integer.parseInt(refFields[0]);

			// At least recIdx, the prepare flag, the load flag and the message column (columns 0
			// to 3) are required.
			if(refFields.length < 4)
			{
				String m = String.format("recIdx=%d: Reference File does not have enough columns (%d)", recIdx, refFields.length);
				rowMsgs.addMessage(new Message(m, Message.Level.ERROR, recIdx));
				printOutput(out, recIdx, prepSuccess, loadSuccess, recMessages, testRes[row], recTestMsgs);
				recTestMsgs.addMessages(rowMsgs);
				continue;
			}

			// Boolean.parseBoolean is true only for "true" in any case, so any other text in the
			// reference means false is expected.
			if(prepSuccess != Boolean.parseBoolean(refFields[1]))
			{
				String m = String.format("recIdx=%d: The data check was expected to be %s but was %b", recIdx, refFields[1], prepSuccess);
				rowMsgs.addMessage(new Message(m, Message.Level.ERROR, recIdx));
				printOutput(out, recIdx, prepSuccess, loadSuccess, recMessages, testRes[row], recTestMsgs);
				recTestMsgs.addMessages(rowMsgs);
				continue;
			}

			if(loadSuccess != Boolean.parseBoolean(refFields[2]))
			{
				String m = String.format("recIdx=%d: The data loading was expected to be %s but was %b", recIdx, refFields[2], loadSuccess);
				rowMsgs.addMessage(new Message(m, Message.Level.ERROR, recIdx));
				printOutput(out, recIdx, prepSuccess, loadSuccess, recMessages, testRes[row], recTestMsgs);
				recTestMsgs.addMessages(rowMsgs);
				continue;
			}

			//col 0 is recIdx, col 1 is prepSuccess, col 2 is loadSuccess;
			// the field values of the reference start at col 4
			for(int fld = 0; fld < testRes[row].length; fld++)
			{
				String loadVal = testRes[row][fld];
				// A missing trailing reference column compares as "", so an empty loaded value
				// matches it.
				String refVal = (refFields.length > fld+4 ? refFields[fld+4] : "" );

				//fetch the current record value and replace any record refs (#rec[-<relIdx>].<col>#) with it before comparing
				try
				{
					refVal = replaceRecordReferences( inRecList, recIdx, refVal);
				}
				catch (IncorrectInputException e) {
					// The unsubstituted refVal is still compared after the error is recorded.
					rowMsgs.addMessage(e.getMessages()[0]);
				}

				// if the reference value is a #matches: /<pattern>/# then match 'pattern' with load value
				// ex. #matches: \/[^\/]+\/#

				Matcher mat = MATCHPat.matcher(refVal);
				if(mat.matches())
				{
					String patStr = mat.group(1);
					// String.matches must match the whole value: the pattern [0-9]+ accepts "123"
					// but not "12a".
					if( ! loadVal.matches(patStr))
					{
						String m = String.format("recIdx=%d, row=%d col=%d: output value (%s) does not match regex=%s",
								recIdx, row+1, fld+1, loadVal, patStr);
						rowMsgs.addMessage(new Message(m, Message.Level.ERROR, null));						
					}
				}
				else if( ! refVal.equals(loadVal))
				{
					String m = String.format("recIdx=%d, row=%d col=%d: output value (%s) does not equal (%s)",
							recIdx, row+1, fld+1, loadVal, refVal);
					rowMsgs.addMessage(new Message(m, Message.Level.ERROR, null));					
				}
			}
			printOutput(out, recIdx, prepSuccess, loadSuccess, recMessages, testRes[row], rowMsgs);
			recTestMsgs.addMessages(rowMsgs);
		}
		// Only a single surplus reference row is detected and reported per record.
		if(refInput.hasNext(recIdx))
		{
			MessageList rowMsgs = new MessageList();
			String m = String.format("recIdx=%d, reference has more rows than test output (%d)", recIdx, testRes.length);
			rowMsgs.addMessage(new Message(m, Message.Level.ERROR, null));
			printOutput(out, recIdx, prepSuccess, loadSuccess, recMessages, new String[0], rowMsgs);
			recTestMsgs.addMessage(new Message(m, Message.Level.ERROR, null));
		}
	}

	/**
	 * Writes one tab-separated line: the index, both flags, the record messages joined by "; ",
	 * each field followed by a tab, and then the test messages with their line breaks turned into
	 * "; ".
	 */
	private static void printOutput(PrintWriter out, int recIdx, boolean prepSuccess, boolean loadSuccess,
		Message[] recMessages, String[] loadedFields, MessageList testMsgs)
	{
		String tstMsgStr = testMsgs.toString().replaceAll("[\r\n]+", "; ");
		StringBuilder recMsgStr = new StringBuilder(recMessages.length*80);
		for(Message m : recMessages)
			recMsgStr.append(m.toString().replaceAll("[\r\n]+", "; ")).append("; ");			
		// Drops the trailing "; " left by the loop.
		if(recMsgStr.length() > 2) recMsgStr.setLength(recMsgStr.length() - 2);
		out.print(recIdx);out.print('\t');
		out.print(prepSuccess);out.print('\t');
		out.print(loadSuccess);out.print('\t');
		out.print( recMsgStr );
		out.print('\t');
		for(String fldVal : loadedFields)
		{
			out.print( fldVal );
			out.print('\t');
		}
		out.println(tstMsgStr);
	}

	/**
	 * "#rec[-1].name#" gives group1 "-", group2 "1" and group3 "name" (relative); "#rec[0].name#"
	 * is the absolute index 0.
	 */
	final static Pattern REFPat = Pattern.compile("#rec\\[\\s*(-?)(\\d+)\\s*\\]\\.(\\w+)#");

	/**
	 * Rewrites each field of rec in place. Records are processed in order, so any earlier record a
	 * reference points to has already been substituted.
	 */
	private static void replaceValueReferences(List<DataRecord> recList, int srcIdx, DataRecord rec) throws IncorrectInputException
	{
		Iterator<String> fNameIter = rec.getNames();
		while(fNameIter.hasNext())
		{
			String tag = fNameIter.next();
			String val = rec.getValue(tag);
			val = replaceRecordReferences(recList, srcIdx, val);
			rec.setInput(tag, val);
		}
	}

	private static String replaceRecordReferences(List<DataRecord> recList, int srcIdx, String val)
		throws IncorrectInputException
	{
		Matcher mat = REFPat.matcher(val);
		if(!mat.find())
			return val;

		StringBuffer sb = new StringBuffer();
		do
		{
			boolean isRelative = "-".equals(mat.group(1));
			int recIdx = Integer.parseInt(mat.group(2));
			String refTag = mat.group(3);
			// Trace: with srcIdx 5, "#rec[-2].id#" reads record 3.
			if(isRelative) recIdx = srcIdx - recIdx;
			// Forward references are rejected; a record may still refer to itself (recIdx ==
			// srcIdx).
			if(recIdx > srcIdx)
				throw new IncorrectInputException(new Message("Referencing non loaded record value: "+ val, Message.Level.ERROR, null));
			String repVal = recList.get(recIdx).getValue(refTag);
			if(repVal == null)
				throw new IncorrectInputException(new Message("Referencing unknown value: "+ val, Message.Level.ERROR, null));
			// quoteReplacement makes any $ or \ in the value literal instead of a group reference.
			mat.appendReplacement(sb, Matcher.quoteReplacement(repVal));
		}
		while(mat.find());
		// Appends the text that follows the last match.
		mat.appendTail(sb);
		return sb.toString();
	}

	public void close()
	{
		try
		{
			// The engine is closed first; an owned connection is rolled back so the test leaves no
			// data behind.
			engine.close();
			if(closeConAtEnd)
			{
				ConnectionFactory.rollBackConnection(con);
				ConnectionFactory.closeConnection(con);
			}
			refInput.close();
		}
		catch(IOException e) { throw new Error(e); }
	}

	public void printTaskTimings() {
		// Delegates to the engine's timing report.
		engine.printTaskTimings();
	}
}
