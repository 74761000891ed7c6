/*
 * Reads a tab-delimited file whose first line is a header and whose other lines start with an
 * integer row index, handing out rows for a requested record index. hasNext peeks ahead and keeps
 * the pending line, so several rows may share one index and a row with a larger index waits; the
 * reader only moves forward, so indices must be asked for in ascending order.
 */
package com.melbelor.registration.dataLoader;

import com.melbelor.utility.DataFormat;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.NoSuchElementException;

/**
 * Reads from a row-index and string array tab-delimited file.
 *
 */
class ReferenceInput {

	private final BufferedReader in;
	private final String header;
	private String[] record;
	/**
	 * Pending line not yet returned; null means the next line must be read.
	 */
	private String line = null;
	private URL fileUrl;

	ReferenceInput( String fName ) throws IOException, IncorrectInputException, URISyntaxException {
		fileUrl = DLConfiguration.getConfigUrl( fName );
		FileReader fileIn = new FileReader( new File( new URI( fileUrl.toString() ) ) );
		in = new BufferedReader( fileIn );
		header = in.readLine(); // read header only
	}

	String getHeader() {
		return header;
	}

	URL getFileUrl() {
		return fileUrl;
	}

	boolean hasNext( int recIdx ) throws IOException {
		if( line == null ) {
			line = getLine(); // read next non-empty line
			if( line == null ) {
				return false; // EOF -> no more records
			}
		}
		do {
			// Limit -1 keeps trailing empty fields: "3\ta\t" gives three fields.
			record = line.split( "\t", -1 );
			if( !DataFormat.isInteger( record[0] ) ) {
				throw new Error( "First field is not row index: " + line );
			}
			int rowIdx = Integer.parseInt( record[0] );
			if( rowIdx == recIdx ) {
				return true;
			} else if( rowIdx > recIdx ) {
				return false;
			}
			line = getLine();
		} while( line != null );
		return false;
	}

	String[] next( int recIdx ) throws IOException {
		if( !hasNext( recIdx ) ) {
			throw new NoSuchElementException();
		}
		// Consumes the row so the following call reads a new line.
		line = null; // forget current line
		return record;
	}

	private String getLine() throws IOException {
		String line = null;
		do { // skip empty lines
			line = in.readLine();
			if( line == null ) {
				return null;
			}
		} while( line.trim().length() == 0 );
		return line;
	}

	void close() throws IOException {
		in.close();
	}

}
