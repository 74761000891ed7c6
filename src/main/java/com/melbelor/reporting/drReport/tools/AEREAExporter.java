/*
 * Runs a saved query for one user and metadata tree from the command line, then writes a saved
 * table report over its hits as tab-delimited or SDF output. main parses the options and picks the
 * format and destination. The constructor loads the tree and saved query into a QueryBuilderData
 * and executes the search. export then looks up the report and streams it through TableGenerator.
 * Construction must finish before export, because export reads the user, tree and current hit list
 * that the constructor leaves in qbData.
 */
package com.melbelor.reporting.drReport.tools;

import com.melbelor.general.User;
import com.melbelor.io.IOUtil;
import com.melbelor.io.dataAccess.ConnectionFactory;
import com.melbelor.io.dataAccess.ConnectionWrapper;
import com.melbelor.io.dataAccess.SQLStatement;
import com.melbelor.io.dataAccess.SingleValue;
import com.melbelor.reporting.HitList;
import com.melbelor.reporting.drReport.applicationTree.DRTreeKeeper;
import com.melbelor.reporting.drReport.dataRelationship.Tree;
import com.melbelor.reporting.drReport.dataRelationship.TreeNode;
import com.melbelor.reporting.drReport.queryBuilder.QueryBuilderData;
import com.melbelor.reporting.drReport.queryBuilder.controller.QuerySavingHandler;
import com.melbelor.reporting.drReport.tableReport.tableGenerator.TableGenerator;
import com.melbelor.reporting.drReport.tableReport.tableGenerator.TableOutputData;
import com.melbelor.reporting.filter.Filter;
import com.melbelor.reporting.navigator.ReportDefinition;
import com.melbelor.servlet.utility.ExportInformation;
import com.melbelor.utility.LogHelper;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;

public class AEREAExporter {

	public static enum ExportFormat {SDF, TAB}; 

	/**
	 * Both statements are read from local SQL resources of this class. Each is called with the
	 * owner's DB id followed by the name and tree id pair three times over.
	 */
	public static final SQLStatement SELQY = SQLStatement.createFromLocal(AEREAExporter.class, "selQY_id");
	public static final SQLStatement SELTD = SQLStatement.createFromLocal(AEREAExporter.class, "selTD_id");

	private static final String serverURL = "http://";

	/**
	 * State shared by the constructor, runQuery and export: the tree, the opened saved query, the
	 * hit level and, after a successful run, the current hit list.
	 */
	private final QueryBuilderData qbData;

	/**
	 * Order matters here. The tree is set before the saved query is opened into qbData, the hit
	 * level is resolved against that tree, and only then is the query run. A failed run throws an
	 * Error whose text is the messages gathered in qbData, joined together.
	 */
	public AEREAExporter(String userId, String treeId, String queryName, String hitListLevel) {
		User reportOwner = new User(userId);
		Tree tree = DRTreeKeeper.getDRTree(treeId, reportOwner.getPrivilegeNames());
		qbData = new QueryBuilderData(null, "", serverURL, reportOwner);
		qbData.setTree(tree);

		// The query id is looked up by owner, query name and tree id. The connection used to open
		// it is closed in the finally block even when openQuery throws.
		SingleValue qId = SELQY.selectSingleValue(reportOwner.getUserDBId(), queryName,
			treeId, queryName, treeId, queryName, treeId);
		ConnectionWrapper con = ConnectionFactory.getDefaultConnection();
		try {
			QuerySavingHandler.openQuery(con, qbData, qId.getLong());
		} finally {
			ConnectionFactory.closeConnection(con, true);
		}
		qbData.setHitLevelIndex(getHitLevelNodeId(hitListLevel));
		if (!runQuery()) {
			throw new Error(Message.join( qbData.getMessages() ));
		}
	}

	/**
	 * Scans the tree's hit levels in index order and returns the node id of the first level whose
	 * name equals hitListLevel exactly, case included. A lowercase variant of a real level name
	 * matches nothing and ends in an Error. hitListLevel must not be null, since equals is called
	 * on it.
	 */
	private String getHitLevelNodeId(String hitListLevel) {
		Tree tree = qbData.getTree();
		for (int i = 0; i < tree.getHitLevelCount(); i++) {
			if (hitListLevel.equals(tree.getHitLevelName(i))) {
				return tree.getHitNodeId(i);
			}
		}
		throw new Error("Unknown Hitlist level: " + hitListLevel);
	}

	/**
	 * Runs the query's search SQL against the hit node's primary key column, written as
	 * table.column (table T and column ID give T.ID). Returns false after adding an error message
	 * when there is no search SQL, and returns false when no hit is found.
	 */
	private boolean runQuery() {

		long start = System.currentTimeMillis();

		TreeNode hitNode = qbData.getTree().getHitNode(qbData.getHitLevelIndex());
		String tableName = hitNode.getPrimaryKeyTableName();
		String columnName = hitNode.getPrimaryKeyColumnName();
		String hitDBCol = tableName + '.' + columnName;

		String sqlText = qbData.getSearchSQL();
		if (sqlText == null) {
			String msg = "No search condition is included.";
			qbData.addMessage(new Message(msg, Message.Level.ERROR, null));
			return false;
		}
		SQLStatement sql = SQLStatement.createStatement(sqlText, null, null);

		Filter[] filters = qbData.getFilters();

		// An existing hit list on qbData is reused; otherwise a fresh one is created.
		HitList hl = qbData.getCurrentHitList();
		if (hl == null) {
			hl = new HitList();
		}
		// The current hit list is cleared before execution, so a run that finds nothing leaves
		// qbData with no hit list. It is set again only after a successful execution.
		qbData.setCurrentHitlist(null);
		try {
			// With no hits the list is closed here, because it is never handed back to qbData.
			if (!hl.executeQuery(hitDBCol, sql, null, filters)) {
				hl.close();
				System.err.println("AEREAExporter: No hit found.");
				return false;
			}
			qbData.setCurrentHitlist(hl);
			// The logged duration is the time in milliseconds from the start of runQuery through
			// query execution.
			LogHelper.logTask(qbData.getUser().getUserDBId(), "AEREA", 
				qbData.getTree().getTreeId(), "RunBatchQuery", 
				qbData.getReportId(), System.currentTimeMillis() - start);


		} catch (IncorrectInputException e) {
			// should not happen
			throw new Error("Should not happen!", e);
		}
		return true;
	}

	/**
	 * Looks up the report id by user, report name and tree id, and exits the JVM with status 1
	 * when no row is found. TAB output uses a tab delimiter and passes doMultiplex on; SDF output
	 * does not take it. The generator is passed the negation of combineMultiValue. The writer is
	 * closed here whether it wraps a file or System.out.
	 */
	void export(String reportName, PrintWriter out, ExportFormat format, 
		String newLineReplacement, boolean doMultiplex, boolean combineMultiValue) {
		User user = qbData.getUser();
		Tree tree = qbData.getTree();
		SingleValue repId = SELTD.selectSingleValue(user.getUserDBId(), reportName, tree.getTreeId(),
			reportName, tree.getTreeId(), reportName, tree.getTreeId());
		if (repId.isNullValue()) {
			System.err.printf("Report not found: %s\n", reportName);
			System.exit(1);
		}
		ReportDefinition repDef = new ReportDefinition("drtbl", repId.getStrg(), reportName);
		TableOutputData tbdata = new TableOutputData(qbData, repDef);
		// The report engine is attached to tbdata before either compile call below uses it.
		TableGenerator.addReportEngineTo(tbdata);
		try {
			if (format == ExportFormat.TAB) {
				ExportInformation expInfo = new ExportInformation(serverURL, ExportInformation.Application.TABFILE);
				TableGenerator.TBLGenerator.compileDelimitedData("\t", newLineReplacement,
					out, expInfo, tbdata, !combineMultiValue, doMultiplex);
			} else {
				ExportInformation expInfo = new ExportInformation(serverURL, ExportInformation.Application.SDFILE);
				TableGenerator.TBLGenerator.compileSDFData(out, newLineReplacement,
					expInfo, tbdata, !combineMultiValue);
			}
		} catch (Exception e) {
			// Any failure while compiling, checked or not, is rethrown as an Error, so export
			// declares no checked exceptions.
			throw new Error(e);
		}

		out.close();
	}


	/**
	 * Every option except combineMultiValueFields, newLineReplacement and multiplexParents is
	 * required. A parse failure, such as a missing required option, prints the parser message and
	 * the help text, then exits with status 1.
	 */
	public static void main(String... args) throws IOException {

        Options options = new Options();

        Option opt = new Option("out", true, ".sdf .tab");
        opt.setRequired(true);
        options.addOption(opt);
        opt = new Option("uName", true, "UserId of Report Owner (Public and official reports of other users cna be accessed)");
        opt.setRequired(true);
        options.addOption(opt);
        opt = new Option("treeName", true, "Name of meta data tree.");
        opt.setRequired(true);
        options.addOption(opt);
        opt = new Option("qName", true, "Name of Query: as saved in AEREA");
        opt.setRequired(true);
        options.addOption(opt);
        opt = new Option("rName", true, "Name of Report: as saved in AEREA");
        opt.setRequired(true);
        options.addOption(opt);
        opt = new Option("hitlistLevel", true, "Name of hitlist level");
        opt.setRequired(true);
        options.addOption(opt);
        opt = new Option("combineMultiValueFields", false, "Combine multi value fields like operator values into a single output field");
        options.addOption(opt);
        opt = new Option("newLineReplacement", true, "If given newlines in fields will be replaced by this string.");
        options.addOption(opt);
        opt = new Option("multiplexParents", false, "Repeat data to fill empty cells created by childnodes or siblings.\nMake sure all but one fieldSet are summarized and return one row per hit.");
        options.addOption(opt);

        CommandLineParser parser = new PosixParser();
        CommandLine cmd = null;
        try {
            cmd = parser.parse(options, args);
        } catch (Exception e) { 
            System.err.println(e.getMessage());
            exitWithHelp(options);
        }

        // cmd cannot be null here, because exitWithHelp always ends in System.exit. Leftover
        // non-option arguments are rejected, and only the first one is reported.
        args = cmd.getArgs();
        if (args.length > 0) {
        	exitWithHelp("Unknown param: " + args[0], options);
        }

        String userId = cmd.getOptionValue("uName");
        String treeName = cmd.getOptionValue("treeName");
        String queryName = cmd.getOptionValue("qName");
        String reportName = cmd.getOptionValue("rName");
        String hitlist = cmd.getOptionValue("hitlistLevel");
        String newLineReplacement = cmd.getOptionValue("newLineReplacement");
        boolean doMultiplex = cmd.hasOption("multiplexParents");
        boolean combineMultiValue = cmd.hasOption("combineMultiValueFields");
        
        String outFName = cmd.getOptionValue("out");
        ExportFormat format;
        PrintWriter out;
        // The format comes from the lower-cased -out suffix. "result.SDF" gives SDF written to
        // that file, and exactly ".sdf" gives SDF on standard output. Anything else is TAB:
        // "data.csv" writes tab-delimited text to data.csv. multiplexParents is refused for SDF
        // and only warned about for TAB.
        if ((outFName != null) && (outFName.toLowerCase().endsWith(".sdf"))) {
        	format = ExportFormat.SDF;
        	if (doMultiplex) {
        		exitWithHelp("-multiplexParents not supported for sdf export", options);
        	}
        	if (outFName.toLowerCase().equals(".sdf")) {
            	out = new PrintWriter(System.out);
            } else {
		        out = new PrintWriter(new BufferedWriter(new FileWriter(outFName)));
            }
            
        } else {
        	format = ExportFormat.TAB;
        	if (doMultiplex) {
        		System.err.println("-multiplexParents specified, make sure all but one fieldSets are summarized.");
        	}
	        // A null or empty name, or exactly ".tab", sends TAB output to standard output.
	        if ((outFName == null) || (outFName.length() == 0) || (outFName.toLowerCase().equals(".tab"))) {
            	out = new PrintWriter(System.out);	        	
	        } else {
	            out = new PrintWriter(new BufferedWriter(new FileWriter(outFName)));	        	
	        }
        }
        
        
        // Constructing the exporter already runs the query; export then writes the report.
        AEREAExporter exporter = new AEREAExporter(userId, treeName, queryName, hitlist);
        exporter.export(reportName, out, format, newLineReplacement, doMultiplex, 
        	combineMultiValue);
        
        // Close output file, if any 
        out.close();
    }
	
    private static void exitWithHelp(String msg, Options options) {
    	System.err.println(msg);
    	exitWithHelp(options);
    }

    /**
     * Prints usage at width 120, with the text of the AEREAExporter.txt resource as the header,
     * then exits with status 1. Callers therefore never continue past it.
     */
    private static void exitWithHelp(Options options) {
    	final HelpFormatter formatter = new HelpFormatter();

    	String explain = IOUtil.getResource(AEREAExporter.class, "AEREAExporter.txt");
	    
        // automatically generate the help statement
    	final int width = 120;
        formatter.printHelp(width, "AEREAExporter", explain, options, "");
        System.exit(1);
    }


}
