/*
 * Runs the data loader and the data modeler directly, without HTTP, on the sample files in
 * config/dataLoader. Loader runs go through run(), which builds loader parameters with the demo
 * credentials and any name/value pairs. Modeler runs build their parameters from the modeler
 * options themselves. The tests cover a reference load, a check-only run, config checking, the
 * generated SQL and the file parsers. Checks use Java assert, which acts only when assertions are
 * enabled in the JVM.
 */
package com.melbelor.registration.dataLoader;

import com.melbelor.io.dataAccess.ConnectionFactory;
import com.melbelor.io.dataAccess.ConnectionWrapper;
import com.melbelor.registration.dataLoader.data.DataRecord;
import com.melbelor.registration.dataLoader.fileParser.FileParserFactory;
import com.melbelor.registration.dataLoader.fileParser.FileParserFactory.FileType;
import com.melbelor.utility.MessageList;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Statement;
import java.util.Map;

import org.testng.annotations.Test;

public class DataLoaderTest
{
	private static final String DIR = "config/dataLoader/";

	/** The sample loads through DLTester and matches compound_errors.ref.tab (rows 1 and 2 fail). */
	@Test
	public void testLoadSample() throws Exception
	{
		// DLTester is closed and compound_errors.out deleted in finally, whatever the result.
		DLTester tester = new DLTester();
		try {
			MessageList msgs = tester.testLoading("compound.xml", Map.of("LOGIN_USER", "demo", "LOGIN_PASSWORD", "demo"),
					"compound_errors.tab", FileType.TAB);
			assert msgs.countMessages() == 0 : msgs;
		} finally {
			tester.close();
			new File("compound_errors.out").delete();
		}
	}

	/** checkData echoes each row with its messages and loads nothing. */
	@Test
	public void testCheckData() throws Exception
	{
		StringWriter out = new StringWriter();
		// A check run over rows with errors returns false and echoes each row followed by
		// tab-indented messages.
		boolean ok = run(new BufferedReader(new FileReader(DIR + "compound_errors.tab")), out,
				"runMode", "checkData", "dataFileType", "tab");
		String s = out.toString();
		assert !ok;
		assert s.contains("\tNAME:  Input required") : s;
		assert s.contains("\tsource: phenol.mol is not a file of the loader folder.") : s;
		// A valid row is echoed as it was read, tab separated.
		assert s.contains("Glycerol\tOCC(O)CO\tC3H8O3\t92.09\t03/07/2024\tcompound.rdf\n") : s;
	}

	/** checkConfig marks a variable that is not declared. */
	@Test
	public void testUndeclaredVariable() throws Exception
	{
		Path cfg = Files.createTempFile("undeclared", ".xml");
		// Renaming one variable reference leaves it undeclared; the copy is deleted in finally.
		Files.writeString(cfg, Files.readString(Path.of(DIR + "compound.xml")).replace("varName=\"formula\"", "varName=\"formule\""));
		StringWriter out = new StringWriter();
		try {
			// checkConfig reads no data, so the input is null; the message is written to out
			// before IncorrectInputException, and reaching the next line fails the test.
			run(null, out, "runMode", "checkConfig", "configFile", cfg.toString());
			assert false : "no error";
		} catch (IncorrectInputException e) {
			assert out.toString().contains("formule - Error: Variable is not listed in the declaration section.") : out;
		} finally {
			Files.delete(cfg);
		}
	}

	/** DataModeler writes the description, the SQL (run here in a rolled back schema), the configs and the graph. */
	@Test
	public void testDataModeler() throws Exception
	{
		Path dir = Files.createTempDirectory("dm");
		String[] modes = { "printFields", "printSql", "printConfigFile", "printGraph" };
		// Each mode gets a fresh DataModeler and parameters, writing files into dir; the writer
		// passed in is discarded.
		for (String mode : modes) {
			DLParameters p = new DLParameters(DLParameters.getDMOptions());
			p.put("runMode", mode);
			p.put("dataFileType", "rdf");
			p.put("runInitial", "T");
			p.put("dbSchema", "dmtest");
			p.put("printToFile", dir + "/");
			p.put("description", dir + "/T_description.txt");
			new DataModeler().execute(p, new BufferedReader(new FileReader(DIR + "compound.rdf")),
					new BufferedWriter(new StringWriter()));
		}
		for (String f : new String[] { "T_description.txt", "T_createDB.sql", "T_0_dlConfig.xml", "T_1_dlConfig.xml", "T_graph.xml" })
			assert Files.size(dir.resolve(f)) > 0 : f;
		ConnectionWrapper con = ConnectionFactory.getDefaultConnection();
		// The generated script runs on the default connection after creating its schema; the
		// finally block rolls back and closes whether or not the script ran.
		try (Statement st = con.createStatement()) {
			st.execute("create schema dmtest");
			st.execute(Files.readString(dir.resolve("T_createDB.sql")));
		} finally {
			con.rollback();
			con.close();
		}
	}

	/** Parsers: a quoted CSV value keeps its comma, an rdfile record without data fields and a file's last field are read. */
	@Test
	public void testFileParsers() throws Exception
	{
		DataRecord rec = FileParserFactory.createNonDLFileParser(FileType.CSV,
				new BufferedReader(new StringReader("NAME,NOTE\n\"Smith, J\",x\n"))).next()[0];
		assert "Smith, J".equals(rec.getValue("NAME")) && "x".equals(rec.getValue("NOTE")) : rec;

		String rdf = "$RDFILE 1\n$DATM 04/01/2024 12:00\n$MFMT $MIREG 1\nMethane\n  melbelor\n\n"
				+ "  1  0  0  0  0  0  0  0  0  0999 V2000\n"
				+ "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\nM  END\n";
		// A record without $DTYPE lines still yields one record, with its molfile under MOLFILE.
		DataRecord[] recs = FileParserFactory.createNonDLFileParser(FileType.RDF, new BufferedReader(new StringReader(rdf))).next();
		assert recs.length == 1 && recs[0].getValue("MOLFILE").contains("M  END");

		DLParameters p = new DLParameters(DLParameters.getDMOptions());
		p.put("runMode", "printFields");
		p.put("dataFileType", "rdf");
		p.put("runInitial", "T");
		StringWriter out = new StringWriter();
		BufferedWriter w = new BufferedWriter(out);
		// The NOTE field is the last line of the input, so this checks that a field ending the
		// file is read.
		new DataModeler().execute(p, new BufferedReader(new StringReader(rdf + "$DTYPE COMPOUND:NAME\n$DATUM Methane\n"
				+ "$DTYPE COMPOUND:NOTE\n$DATUM last\n")), w);
		// The BufferedWriter holds the output until flushed, so the check must come after this.
		w.flush();
		assert out.toString().contains("COMPOUND:NOTE") : out;
	}

	/**
	 * args are name/value pairs, put after the demo credentials so they can override them; an odd
	 * count reads past the end. The connection is closed in every case.
	 */
	private static boolean run(BufferedReader in, StringWriter out, String... args) throws Exception
	{
		DLParameters p = new DLParameters(DLParameters.getDLOptions());
		p.put("userid", "demo");
		p.put("pw", "demo");
		for (int i = 0; i < args.length; i += 2)
			p.put(args[i], args[i + 1]);
		ConnectionWrapper con = ConnectionFactory.getDefaultConnection();
		try {
			return new DataLoader().execute(con, p, in, new BufferedWriter(out));
		} finally {
			con.close();
		}
	}
}
