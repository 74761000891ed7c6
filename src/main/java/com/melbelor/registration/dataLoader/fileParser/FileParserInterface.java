package com.melbelor.registration.dataLoader.fileParser;

import com.melbelor.registration.dataLoader.data.DataRecord;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.BufferedWriter;
import java.io.IOException;

/**
 * To provide a common interface for all FileParser classes.
 */
public interface FileParserInterface {
	/**
	 * extract the headerlines like rdfHeader, sdfHeader, etc.
	 * 
	 * @param out 
	 * @param prePendSingleTags
	 * @param appendSingleTags
	 * @throws IOException 
	 */
	public void writeHeaderLines(BufferedWriter out, String prePendSingleTags[], String appendSingleTags[]) throws IOException;

	/**
	 * return the config file from which it is constructed.
	 */
	public String getConfigFilename() ;
	
	/**
	 * @throws IOException
	 * @throws IncorrectInputException 
	 */
	public boolean hasNext() throws IOException, IncorrectInputException;

	/**
	 * Parse next set of data entities
	 * 
	 * @return DataRecord[]
	 * @throws IOException
	 * @throws IncorrectInputException
	 */
	public DataRecord[] next() throws IOException, IncorrectInputException;


	/**
	 * Output a list of DataRecords to out. This function will not write the header.
	 * 
	 * @param out
	 * @param outData
	 * @throws IOException
	 */
	public void write(BufferedWriter out, DataRecord[] outData) throws IOException ;
	
	/**
	 * Builds the tree of field sets from the datatype tags found in the input and returns its
	 * root. The RDF implementation reads the input reader to its end while doing so.
	 */
	public FieldSet extractContent() throws IOException, IncorrectInputException ;
	
	/**
	 *  Go through the dataTypes in the input data and output
	 *   a summary on occurences of the datatype.
	 * @param out 
	 * @throws IOException 
	 */
	public void printFieldList(BufferedWriter out)
			throws IOException ;



}
