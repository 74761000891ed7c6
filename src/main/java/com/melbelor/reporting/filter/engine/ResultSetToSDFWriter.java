/*
 * Copies the structure text in column 2 of the current row to the program's input line by line.
 * Before each "$$$$" separator it adds two data items: the hit id, and column 1 as the candidate
 * key.
 */
package com.melbelor.reporting.filter.engine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

class ResultSetToSDFWriter extends ResultSetToInputWriter {

	protected ResultSetToSDFWriter(OutputStream programInput) {
		super(programInput);
	}

	@Override
	protected void writeResultSetValuesToProgramInput(long hitId, ResultSet rset) throws SQLException {
		String structId = rset.getString(1);
		BufferedReader reader = new BufferedReader(rset.getCharacterStream(2));
		final String hitIdTag = "> <" + ExecEngine.HIT_ID_TAG + '>' ;
		String hitIdVal = "";
		try {
			String line;
			boolean newSdf = true;
			while((line = reader.readLine()) != null) {
				if (newSdf) {
					newSdf = false;
					hitIdVal = String.valueOf(hitId) + '\n';
				}else {
					// The first line of a record is never checked. For example, with hit 5 and
					// column 1 "12", this writes "> <_hitId_>", "5", a blank line, ">
					// <_candidatePK_>", "12", a blank line, and then the "$$$$" line.
					if (line.indexOf("$$$$") > -1) {
						newSdf = true;
						progInputWriter.println(hitIdTag);
						progInputWriter.println(hitIdVal);
						progInputWriter.println("> <" + ExecEngine.CANDIDATE_ID_TAG + '>');
						progInputWriter.println(structId + "\n");						
					}
				}
				progInputWriter.println(line);
			}
			progInputWriter.flush();			
			reader.close();
		} catch (IOException e) {
			throw new Error(e);
		}		
	}
}
