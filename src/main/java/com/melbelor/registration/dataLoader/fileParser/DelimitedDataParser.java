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
 * Parses columns separated by a delimiter in a line. The parser is currently involked to handle
 * three possible  {@code FILE_TYPE}s: {@code txt}, {@code tab} and {@code csv}.
 *
 */
public class DelimitedDataParser implements FileParserInterface {

	/**
	 * The column delimiter in data records and column header.
	 */
	private final String delimiter ;

	/**
	 * The column header extracted from the input.
	 * Nominal order of column headers.
	 */
	private String columnHeadLine = null ;
	/**
	 * Trimmed header names in file order; index i names data column i.
	 */
	private String[] columnHeaders = null;

	/**
	 * Reader of the delimited input.
	 */
	private BufferedReader dataReader ;

	/**
	 * The number of columns prepended to each output line.
	 * Is Zero until {@code writeHeaderLines()} is called that sets this field
	 * from the String array given in the arguments.
	 */
	private int nPrependHeaders = 0 ;

	/**
	 * The number of columns appended to each output line.
	 * Is Zero until {@code writeHeaderLines()} is called that sets this field
	 * from the String array given in the argument list.
	 */
	private int nAppendHeaders = 0 ;

	/**
	 * The next un-processed non-empty line or null.
	 * If hasNext() has returned true nextLine is not null. 
	 * It is set to null by next().
	 */
	private String nextLine ;

	/**
	 * Reads the column headers and checks that data lines follow.
	 *
	 * @param dataDelimiter the column delimiter.
	 * @param inputReader the input character stream to be read.
	 * @throws IOException
	 * @throws IncorrectInputException
	 */
	protected DelimitedDataParser( String dataDelimiter, BufferedReader inputReader )
	throws IOException, IncorrectInputException
	{
		// These asserts are only checked when assertions are enabled.
		assert (dataDelimiter != null) ;
		assert (inputReader != null)  ;

		this.delimiter = dataDelimiter ;
		this.dataReader = inputReader;

		ArrayList<Message> mList = new  ArrayList<Message>();
		
		//* Collect column headers. */
		columnHeadLine = dataReader.readLine() ;
		if( columnHeadLine == null ) {
			String errorText = "Missing column headers in the delimited data input." ;
			Message msg = new Message( errorText, Message.Level.ERROR, "delimited data input") ;
			throw new IncorrectInputException(msg) ;
		}
		// Blank lines before the header are skipped; reaching end of input first is an error.
		while( columnHeadLine.trim().length() == 0 ) {
			columnHeadLine = dataReader.readLine();
			if( columnHeadLine == null ) {
				String errorText = "Missing column headers in the delimited data input." ;
				Message msg = new Message( errorText, Message.Level.ERROR, "Data input" ) ;
				throw new IncorrectInputException(msg) ;
			}
		} 

		/* Save column headers, trimmed and each followed by the delimiter. */
		columnHeaders = columnHeadLine.replaceAll("\\s+$", "").split(delimiter);
		// Rebuilds the header with each name trimmed and followed by the delimiter, e.g. " a , b"
		// with "," gives "a,b,".
		StringBuilder sb = new StringBuilder(columnHeadLine.length()) ;
		Map <String, Integer> headerPositions = new HashMap<String, Integer>() ;
		
		//* Check for invalid column header. */
		for( int i = 0; i < columnHeaders.length; i++ ) {
			String colHead = columnHeaders[i].trim() ;
			columnHeaders[i] = colHead ;
			sb.append( colHead ).append(delimiter ) ;
			if( colHead.length() == 0 ) {
				String errorText = String.format("Missing header in column # %d.", i+1) ;
				mList.add(new Message(errorText, Message.Level.ERROR, null));
			} else if (headerPositions.containsKey( colHead) ) {
				// Duplicates are reported against the 1-based column of the first occurrence.
				String errorText = colHead + ": Column #" + headerPositions.get( columnHeaders[i] ) + " has the same header." ;
				mList.add(new Message(errorText, Message.Level.ERROR, null));
			} else {
				headerPositions.put( colHead, i+1);
			}
		}
		
		// The stored header ends with a delimiter, so appended headers and Dataloader_Error can
		// follow it directly.
		columnHeadLine = sb.toString() ;
		
		//* Check for empty file. */
		if( !hasNext()) {
			String errorText = "No data input." ;
			mList.add(new Message(errorText, Message.Level.ERROR, "Data input") );
		}
		
		//* Check for errors. */
		if( mList.size() > 0 ) {
			throw new IncorrectInputException(mList.toArray(new Message[mList.size()])) ;
		}
	}

	/**
	 * Prints the column headers between the given prepended and appended
	 * headers, followed by the {@code Dataloader_Error} header.
	 * @throws IOException 
	 * @see FileParserInterface#writeHeaderLines(BufferedWriter, String[], String[])
	 */
	public void writeHeaderLines(BufferedWriter out, String[] prependHeaders, String[] appendHeaders) throws IOException {
		out.write(getHeaderLines(prependHeaders, appendHeaders)) ;
		out.flush() ;
	}

	/**
     * The {@code Dataloader_Error} column header is specific for dataloaders.
     * @return a delimiter separated string with the column headers.
	 */
	private String getHeaderLines(String[] prependHeaders, String[] appendHeaders) {
		// Also records the prepend and append counts that write() uses to pad columns, so this
		// must run before write(). Output looks like "P1,a,b,A1,Dataloader_Error\n".
		StringBuilder sb = new StringBuilder(2 * columnHeadLine.length()) ;
		
		//* Prepend candidate headers. */
		if( prependHeaders != null ) {
			for( int i = 0; i < prependHeaders.length; i++ ) {
				sb.append(prependHeaders[i]).append(delimiter)  ;
			}
			nPrependHeaders = prependHeaders.length ;
		}

		sb.append(columnHeadLine) ; 
		
		//* Append candidate headers. */
		if( appendHeaders != null ) {
			for( int i = 0; i < appendHeaders.length ; i++ ) {
				sb.append(appendHeaders[i]).append(delimiter)  ;
			}
			nAppendHeaders = appendHeaders.length ;
		}
		
		sb.append("Dataloader_Error\n") ;
		return sb.toString() ;
	}

	public String getConfigFilename() {
		return null ;
	}

	/**
	 * Implements the {@code hasNext()} method of the Iterator. 
	 * Unless the end of the file is reached it is equivalent  
	 * to {@code nextLine!= null} for all non empty lines.
	 * @throws IOException
	 * @see FileParserInterface#hasNext()
	 */
	public boolean hasNext() throws IOException {
		// A line already buffered is returned without reading further, so repeated calls consume
		// nothing.
		if( this.nextLine != null )
			return true ;
		
		/* Collect data fields. */
		nextLine = dataReader.readLine() ;
		if( nextLine == null )
			return false ;

		//* Check for empty line.
		//* Skip field separators that don't carry information.
		do {
			// A line is skipped if it is blank or holds only delimiters, e.g. ",,," in csv input.
			if( nextLine.trim().length() != 0  &&  nextLine.replaceAll( delimiter, "" ).length() != 0 ) {
				return true ;
			}
			nextLine = dataReader.readLine() ;
			if( nextLine == null )
				return false ;
		} while( true ) ;
	}

	public DataRecord[] next() throws IOException, IncorrectInputException {
		/* Collect data fields. */
		if( nextLine == null && !hasNext())
			throw new NoSuchElementException() ;

		/* Split data fields by delimiters that are outside quoted values. */
		/* -2 means that trailing empty fields are retained */
		int nQuotes = nextLine.replaceAll("[^\"]", "").length() ;
		String[] fields = nextLine.split(nQuotes > 0 && nQuotes % 2 == 0 ?
				"(?:" + delimiter + ")(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)" : delimiter, -2) ;
		String origText = "";
		
		// Short rows are padded with "", and origText still gets one delimiter per column: 3
		// headers and "x,y" give "x,y,,". Fields beyond the header count are dropped from both the
		// record and origText.
		if( fields.length < columnHeaders.length ) {
			/* Append empty fields to line contents. */
			String[] newFields = new String[columnHeaders.length] ;
			for( int i = 0; i < fields.length; i++ ) { 
				origText += fields[i] + delimiter ;
				newFields[i] = fields[i] ;
			}
			for( int i = fields.length; i < columnHeaders.length; i++ ) { 
				origText += delimiter ;
				newFields[i] = "" ;
			}
			fields = newFields ;
		} else if( fields.length >= columnHeaders.length ){
			String[] newFields = new String[columnHeaders.length] ;
			for( int i = 0; i < columnHeaders.length; i++ ) { 
				origText += fields[i] + delimiter ;
				newFields[i] = fields[i] ;
			}
			fields = newFields ;
		}

		DataRecord rec = new DataRecord(origText) ;
		for( int i = 0; i < columnHeaders.length; i++ ) {
			String value = fields[i] ;
			/* Delimited files may contain quoted fields. */
			if (value != null && value.length() > 0) {
				// Every double quote is removed, not only enclosing ones; origText keeps them.
				value = value.replaceAll("\"", "") ;
			}
			rec.setInput(columnHeaders[i], value);
		}
		// Clearing the buffer makes the next hasNext() read a new line.
		nextLine = null ;
		return new DataRecord[] {rec} ;
	}

	/* (non-Javadoc)
	 * @see FileParserInterface#write(BufferedWriter, DataRecord[])
	 */
	public void write(final BufferedWriter out, final DataRecord[] records) throws IOException{
		/* This parser expects only one DataRecord in the array. */
		DataRecord record = records[0] ;
		// Only the first record is written.
		String origTxt = record.getOrignalText() ;
		StringBuilder sb = new StringBuilder(2 * origTxt.length()) ;

		if( nPrependHeaders > 0 ) {
			for( int i = 0; i < nPrependHeaders; i++ ) {
				// Missing prepend or append values become empty columns so rows stay aligned with
				// the header.
				if( i < record.getPrependOutputSize() ) {
					sb.append(record.getPrependOutputValue(i) + this.delimiter) ;
				} else {
					sb.append(this.delimiter) ;
				}
			}
		}
		sb.append(origTxt) ;
		
		if( nAppendHeaders > 0 ) {
			for( int i = 0; i < nAppendHeaders; i++ ) {
				if( i < record.getAppendOutputSize() ) {
					sb.append(record.getAppendOutputValue(i)).append(delimiter) ;
				} else {
					sb.append(this.delimiter) ;
				}
			}
		}

		Message[] msgs = record.getMessages() ;
		if( msgs != null &&  msgs.length > 0 ) {
			
			for (int i=0; i< msgs.length;i++) {
				if( msgs[i].getReference() != null )
					sb.append(msgs[i].getReference()+ ": ") ;
				// Remove newlines
				String msgTxt = msgs[i].getText().replaceAll("[\r\n]+", " ") ;
				sb.append(msgTxt+" *** ");
			}
			// Messages are joined by " *** "; cutting 4 characters leaves one trailing space after
			// the last message.
			sb.setLength(sb.length() - 4) ;
		}
		// Drops the last character: the trailing delimiter when there are no messages, or the
		// space left above.
		out.write(sb.substring(0,sb.length()-1)) ;
		out.newLine() ;
		out.flush() ;
	}

	/* (non-Javadoc)
	 * @see FileParserInterface#printFieldList(BufferedWriter)
	 */
	public void printFieldList(final BufferedWriter writer) throws IOException {}

	/* (non-Javadoc)
	 * @see FileParserInterface#extractContent()
	 */
	public FieldSet extractContent() throws IOException { return null ; }
}
