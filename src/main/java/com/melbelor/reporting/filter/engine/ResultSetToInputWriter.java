/*
 * Base for writers that turn one result-set row into text on the program's standard input through
 * a shared PrintWriter; close also closes the stream beneath it.
 */
package com.melbelor.reporting.filter.engine;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;

abstract class ResultSetToInputWriter {
	protected final PrintWriter progInputWriter;
	
	protected ResultSetToInputWriter(OutputStream programInput){
		progInputWriter = new PrintWriter(programInput);
	}
	
	protected void close(){
		progInputWriter.close();
	}
	
	protected abstract void writeResultSetValuesToProgramInput(long hitId, ResultSet rset) throws SQLException;
}
