/*
 * Runs the central "testDateConv" query twice and prints to stderr how its date columns come back:
 * first through a raw JDBC PreparedStatement via getObject, getDate and getTimestamp, then through
 * Selecter, whose Records may hold Oracle TIMESTAMP or TIMESTAMPTZ objects.
 */
package com.melbelor.io.dataAccess;

import static java.lang.System.err;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPTZ;

public class TestDate{

	private static final SQLStatement stmt = SQLStatement.createFromCentral("testDateConv");
	
	public static final void main( String... args )throws SQLException{
		ConnectionWrapper con = ConnectionFactory.getDefaultConnection();
		
		PreparedStatement jstmt = con.prepareStatement( stmt.getSqlString());
		ResultSet r = jstmt.executeQuery();
		while ( r.next()) {
			// JDBC column indexes start at 1, so this reads the first two columns, while the
			// Record loop below counts from 0.
			for ( int i=1;i<=2; i++ ){
				Object o = r.getObject(i );
				err.println( i + " " + o +" "+o.getClass());
				if ( o instanceof Date ){
					Date d = (Date)o;
					err.println( i + " " + d.getTime() +" " + new Date(d.getTime()));
				}
				Date d = r.getDate(i);
				err.println( i + " " + d +" " + d.getTime());
				Timestamp t = r.getTimestamp(i );
				err.println( i + " " + t +" " + t.getTime());
				
				// Overwrites the Date with the Timestamp's milliseconds, so the next line shows
				// how a Date prints the full timestamp value.
				d.setTime(t.getTime());
				err.println( i + " " + d +" " + d.getTime());
				
			}
		}
		r.close();
		jstmt.close();
		con.close();
		
		// This factory opens its own default connection, which sel.close() also closes.
		Selecter sel = Selecter.factory(stmt);
		sel.select();
		while ( sel.hasNext()) {
			Record rec = sel.next();
			for ( int i=0; i<rec.getNFields(); i++ ){
				Object o = rec.getObject(i );
				err.println( i + " " + o +" "+o.getClass());
				if ( o instanceof Date ){
					Date d = (Date)o;
					err.println( i + " " + d.getTime());
				} 
				
				if ( o instanceof TIMESTAMP ){
					TIMESTAMP t = (TIMESTAMP)o;
					err.println( i + " " + t.timestampValue().getTime());
				} 
				if ( o instanceof TIMESTAMPTZ ){
					TIMESTAMPTZ t = (TIMESTAMPTZ)o;
					err.println( i + " " + t.timestampValue().getTime());
				}
			}
		}
		sel.close();
	}
	
}
