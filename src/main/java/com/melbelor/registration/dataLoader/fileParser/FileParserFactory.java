/*
 * Turns a lowercase file-type name into a FileType and builds the parser for that type around a
 * reader. fileParser passes the loader config name on to the RDF and XML parsers.
 * createNonDLFileParser passes no config name, reads TAB like TXT and has no XML branch. A type
 * with no branch ends in an Error.
 */
package com.melbelor.registration.dataLoader.fileParser;

import com.melbelor.utility.exception.IncorrectInputException;

import java.io.BufferedReader;
import java.io.IOException;

public class FileParserFactory {
	/**
	 * <li>RDF
	 * <li>SDF: Structure Data Format
	 * <li>TAB: Tabular
	 * <li>TXT: Text
	 * <li>CSV: Comma Separated Values
	 * <li>XML  
	 */
	public enum FileType {
		RDF, SDF, TAB, TXT, CSV, XML;
		/**
		 * toFileType compares against these lowercase names, so matching is case-sensitive: "csv"
		 * gives CSV but "CSV" gives null.
		 */
		public String toString() {
			return this.name().toLowerCase() ;
		} 
	}
	/**
	 * Return a FileType of the given String. <br>
	 * Mathcing types are {@code rdf}, {@code sdf}, {@code tab},
	 * {@code txt}, {@code csv} or {@code xml}
	 * @param type the lower case type name.
	 * @return the matching FileType or null.
	 */
	public static FileType toFileType( String type ) {
		// A null name gives null, as does any unknown name below.
		if( type == null )
			return null ;
		if( type.equals(FileType.RDF.toString()))
			return FileType.RDF ;
		if( type.equals(FileType.SDF.toString()))
			return FileType.SDF ;
		if( type.equals(FileType.TAB.toString()))
			return FileType.TAB ;
		if( type.equals(FileType.TXT.toString()))
			return FileType.TXT ;
		if( type.equals(FileType.CSV.toString()))
			return FileType.CSV ;
		if( type.equals(FileType.XML.toString()))
			return FileType.XML ;
		return null ;
	}
	
	public static FileParserInterface fileParser(final String dataLoaderConfigName, final FileType fileType,
			final BufferedReader inputReader)
			throws IOException, IncorrectInputException {
		// Only TAB gets TabFileParser; TXT and CSV share DelimitedDataParser, split on a tab or a
		// comma.
		if (fileType == FileType.TAB) {
			return new TabFileParser(inputReader);
		}
		if (fileType == FileType.TXT) {
			return new DelimitedDataParser( "\t", inputReader);
		}
		if (fileType == FileType.CSV ) {
			return new DelimitedDataParser( ",", inputReader);
		}
		if (fileType == FileType.SDF) {
			return new SdfFileParser( inputReader);
		}
		if (fileType == FileType.RDF) {
			return RdfFileParser.createDLFileParser(dataLoaderConfigName, inputReader);
		}
		if (fileType == FileType.XML) {
			return new XMLFileParser(dataLoaderConfigName, inputReader);
		}
		
		String errorText = ": No matching file parser has been implemented." ;
		// Thrown as an Error, not an IncorrectInputException, so callers catching input errors do
		// not see it.
		throw new Error(fileType.toString() + errorText) ;
	}
	
	public static FileParserInterface createNonDLFileParser(final FileType fileType, final BufferedReader inputReader)
	throws IOException, IncorrectInputException {
		// Unlike fileParser, TAB here also uses the tab-delimited parser.
		if (fileType == FileType.TAB || fileType == FileType.TXT) {
			return new DelimitedDataParser( "\t", inputReader);
		}
		if (fileType == FileType.CSV ) {
			return new DelimitedDataParser( ",", inputReader);
		}
		if (fileType == FileType.SDF) {
			return new SdfFileParser( inputReader);
		}
		if (fileType == FileType.RDF) {
			// The RDF parser is built without a config name.
			return RdfFileParser.createDLFileParser(null, inputReader);
		}
		String errorText = ": No matching file parser has been implemented." ;
		// XML reaches this Error, since this method has no XML branch.
		throw new Error(fileType.toString() + errorText) ;
	}

}
