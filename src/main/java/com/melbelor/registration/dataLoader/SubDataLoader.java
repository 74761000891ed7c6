package com.melbelor.registration.dataLoader;

import com.melbelor.io.dataAccess.ConnectionWrapper;
import com.melbelor.registration.dataLoader.data.DataRecord;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.MelbelorError;
import com.melbelor.utility.exception.IncorrectInputException;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * A data loader used as a sub application, e.g. to a flat file parser.
 * All parameters of {@link #checkData(Map) checkData} and {@link #loadData(Map) loadData} are packed into a Map
 * and converted to strings.
 *
 */
public class SubDataLoader {

	private final LoadEngine dLoader;
	private DataRecord dlRec;
	private RecordState rState = RecordState.INVALID;

	private enum RecordState {
		INVALID, CHECKED, LOADED
	}

	/**
	 * Creates a SubDataLoader from an XML file with structure of an
	 * {@code aes:DataLoader}.
	 * 
	 * @param configFile
	 *            URL of the data loader XML.
	 * @param con
	 *            Database connection. For more information see
	 *            {@link LoadEngine#LoadEngine(com.melbelor.io.dataAccess.ConnectionWrapper)}
	 * @param params
	 *            Initial parameters of the loader.
	 */
	public SubDataLoader( String configFile, ConnectionWrapper con, Map<String, Object> params ) {
		// Null values stay null rather than becoming the string "null".
		Map<String, String> stringMap = new HashMap<>(params.size());
		for (Map.Entry<String, Object> ent : params.entrySet()) {
			String val = null;
			if (ent.getValue()!=null)
				val = ent.getValue().toString();
			stringMap.put(ent.getKey(), val);
		}
		dLoader = createDataLoader( configFile, con, stringMap );
	}

	// Creates and configures the load engine.
	private static LoadEngine createDataLoader(String configFile, ConnectionWrapper con, Map<String, String> params) throws Error {
		try {
			LoadEngine lDLoader = new LoadEngine( con );
			// NEW is set before any record is prepared, so the data map's own load mode is never
			// used.
			lDLoader.setLoadMode( DLConfigConstants.DLLoadMode.NEW );
			lDLoader.setPrintStackTrace( true );
			lDLoader.executeConfiguration( configFile, params );
			return lDLoader;
		} catch( SQLException e ) {
			// The LoadEngine constructor raises this for a null connection; it is rethrown
			// unchecked.
			throw new RuntimeException(e);
		} catch( IncorrectInputException e ) {
			// Configuration and application variable errors surface as MelbelorError carrying all
			// messages.
			throw new MelbelorError(e.getMessages(),e);
		}
	}

	/**
	 * Validates the parameters as a new record and executes the preparation tasks.
	 * 
	 * @param params
	 *            Map from String to Object.
	 * @return <b>true</b> if the check passes.
	 */
	public boolean checkData( Map<String, Object> params ) {
		// A fresh record per check, so messages and outputs of the previous record are not carried
		// over.
		dlRec = new DataRecord( null ); // no parsed data object
		for (Map.Entry<String, Object> param : params.entrySet()) {
			String val = null;
			if (param.getValue()!=null)
				val = param.getValue().toString();
			dlRec.setInput( param.getKey(), val);
		}
		if( !dLoader.prepareOneRecord( dlRec ) ) {
			rState = RecordState.INVALID;
			return false;
		}
		rState = RecordState.CHECKED;
		return true;
	}

	/**
	 * Loads the record checked by {@link #checkData(Map)}. It takes no parameters, because the values
	 * are set by {@link #checkData(Map)}.
	 * 
	 * @return <b>true</b> if data load was done successfully.
	 */
	public boolean loadData() {
		// Rejects loading twice, or loading after a failed check or load.
		if( rState != RecordState.CHECKED ) {
			throw new MelbelorError( new Message( "Record is in invalid state: " + rState, Message.Level.ERROR, null ) );
		}

		if( !dLoader.loadOneRecord( dlRec ) ) { // Perform load as in regular Data Loader
			rState = RecordState.INVALID;
			return false;
		}
		rState = RecordState.LOADED;
		return true;
	}

	/**
	 * Supports library interface code. Loads the record checked by
	 * {@link #checkData(Map)}; the parameter map must be empty.
	 * 
	 * @param params
	 *            empty parameter map.
	 * @return <b>true</b> if data load was done successfully.
	 */
	public boolean loadData( Map<String, Object> params ) {
		// A non-empty map is rejected before the state check.
		if( params.size() != 0 ) {
			throw new Error( "Overwriting DataLoader record values in loadData not supported" );
		}
		if( rState != RecordState.CHECKED ) {
			throw new MelbelorError( new Message( "Record is in invalid state: " + rState, Message.Level.ERROR, null ) );
		}
		for (Map.Entry<String, Object> param : params.entrySet()) {
			String val = null;
			if (param.getValue()!=null)
				val = param.getValue().toString();
			dlRec.setInput( param.getKey(), val);
		}
		
		if( !dLoader.loadOneRecord( dlRec ) ) { // Perform load as in regular Data Loader
			rState = RecordState.INVALID;
			return false;
		}
		rState = RecordState.LOADED;
		return true;
	}

	public DataRecord getRecord() {
		return dlRec;
	}

	public void setTaskTimingRecordCount( int nRecords ) {
		dLoader.setTaskTimingRecordCount( nRecords );
	}

	/**
	 * Executes the final tasks and closes the sub data loader.
	 * 
	 * @param runMode
	 *            run mode passed to the final tasks.
	 * 
	 */
	public void close( DLParameters.DLRunMode runMode ) {
		try {
			// Final tasks run before the engine closes and see the error flag of all records since
			// configuration.
			dLoader.executeFinalTasks( runMode );
		} catch( IncorrectInputException e ) {
			throw new MelbelorError( e.getMessages(), e );
		}
		dLoader.close();
	}

	/**
	 * Supports library interface code.<br> Closes the sub data loader
	 * using the run mode {@code LOAD_DATA}.
	 */
	public void close() {
		// Uses LOAD_DATA as the run mode for the final tasks.
		close( DLParameters.DLRunMode.LOAD_DATA );
	}

}
