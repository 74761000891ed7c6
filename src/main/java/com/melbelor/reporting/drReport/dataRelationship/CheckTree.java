/*
 * Command-line check that loads a tree for the given privileges and runs one aggregate SQL query
 * per node, reporting each node's count and elapsed time. It checks either the nodes named with
 * -nodeId or every node in the tree. main parses the options from getOptions, resolves the tree
 * and nodes, and passes each node to checkNode. checkNode builds the query from the node's fields,
 * from clause and search where clause, and runs it on a new default connection. Bad input raises a
 * ParseException, which prints the message and usage and exits with status 1; an SQL failure is
 * printed for that node and the run continues.
 */
package com.melbelor.reporting.drReport.dataRelationship;

import static com.melbelor.reporting.drReport.dataRelationship.XMLConstants.Usage.SEARCH;

import com.melbelor.io.dataAccess.ConnectionFactory;
import com.melbelor.io.dataAccess.ConnectionWrapper;
import com.melbelor.reporting.drReport.applicationTree.DRTreeKeeper;
import com.melbelor.reporting.drReport.applicationTree.NoSuchDRTreeError;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class CheckTree {
    /**
     * Called twice: once to parse the arguments and again to print usage on error.
     */
    public static final Options getOptions() {
        Options options = new Options();
        Option opt = new Option("treeId", true,
                "Specify the id of the tree to be used.");
        options.addOption(opt);
        // Takes a value and may be repeated; getOptionValues returns each occurrence.
        opt = new Option("nodeId", true,
                "check only the node specified. Multiple -nodeId allowed.");
        options.addOption(opt);
        opt = new Option("privileges", true,
                "comma separated list of privlege names");
        options.addOption(opt);
        opt = new Option("printQueryOnEmpty", false,
                "Output the sql query if the no rows are returned.");
        options.addOption(opt);
        opt = new Option("restrictQuery", false,
                "Faster checks by suppressing the record count.");
        options.addOption(opt);
        opt = new Option("printAllQueries", false,
                "Output all sql queries.");
        options.addOption(opt);
        return options;
    }

    public static void main(String... args) {
        CommandLine cmdLin = null;
        try {
            CommandLineParser parser = new BasicParser();
            cmdLin = parser.parse(getOptions(), args);
            boolean printQueryOnEmpty = false;
            boolean restrictQuery = false;
            boolean printAllQueries = false;
            // No option is marked required, so a missing -treeId is raised as a ParseException to
            // reach the usage output.
            if (!cmdLin.hasOption("treeId")) {
                throw new ParseException("-treeId option missing!");
            }
            if (cmdLin.hasOption("printQueryOnEmpty")) {
                printQueryOnEmpty = true;
            }
            if (cmdLin.hasOption("restrictQuery")) {
                restrictQuery = true;
            }
            if (cmdLin.hasOption("printAllQueries")) {
                printAllQueries = true;
            }
            String[] privildges;
            if (cmdLin.hasOption("privileges")) {
                // Splits on a comma followed by any number of spaces, so "a, b,c" yields a, b and
                // c; without the option an empty array is passed.
                privildges = cmdLin.getOptionValue("privileges").split(", *");
            } else {
                privildges = new String[0];
            }
            String treeId = cmdLin.getOptionValue("treeId");
            Tree tree;
            try {
                tree = DRTreeKeeper.getDRTree(treeId, privildges);
            } catch (NoSuchDRTreeError e) {
                // Raised as a ParseException so that an unknown tree id ends with the usage text
                // and exit status 1.
                throw new ParseException("Tree not found " + treeId);
            }
            if (cmdLin.hasOption("nodeId")) {
                String[] nodeIds = cmdLin.getOptionValues("nodeId");
                for (String nodeId : nodeIds) {
                    TreeNode node = tree.getNode(nodeId);
                    if (node == null) {
                        // Any nodes listed before the unknown id have already been checked when
                        // this stops the run.
                        throw new ParseException("NodeId not found " + nodeId);
                    }
                    checkNode(node, restrictQuery, printAllQueries, printQueryOnEmpty);
                }
            } else {
                checkAllNodes(restrictQuery, printAllQueries, printQueryOnEmpty,
                        tree);
            }
        } catch (ParseException e) {
            System.err.println(e.getMessage());
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp(120, "CheckTree -treeId id [-nodeId id]", "",
                    getOptions(), "");
            System.exit(1);
        }

    }

    private static void checkAllNodes(boolean restrictQuery,
            boolean printAllQueries, boolean printQueryOnEmpty, Tree tree) {
        TreeNode[] nodes = tree.getNodes();
        System.err.printf("Checking %d nodes\n", nodes.length);
        for (int i = 0; i < nodes.length; i++) {
            checkNode(nodes[i], restrictQuery, printAllQueries, printQueryOnEmpty);
        }
    }

    /**
     * The query counts each field's select clause and then the primary key, so an expression that
     * fails in any field shows up as an SQL error for the whole node.
     */
    private static void checkNode(TreeNode node, boolean restrictQuery, 
            boolean printAllQueries, boolean printQueryOnEmpty) {
        long start = System.currentTimeMillis();
        StringBuilder sqlBuf = new StringBuilder(2000);
        FieldInterface[] fields = node.getFields();
        sqlBuf.append("select ");
        for(int i=0; i<fields.length; i++) {
            sqlBuf.append("count((").append(fields[i].getSelectClause()).append(")), ");
            // Breaks the select list after every fifth field to keep printed queries readable.
            if ((i+1)%5 == 0) {
                sqlBuf.append("\n     ");
            }
        }
        // Ends the list without a trailing comma, and is the only column when the node has no
        // fields.
        sqlBuf.append("count(").append(node.getPrimaryKey()).append(")");
        
        
        String fromClause = node.getFromClause(0, fields);
        if (fromClause.length() > 0) {
            sqlBuf.append("\nfrom ").append(fromClause);
        }
        String whereClause = node.getWhereClause(SEARCH, fields, null);
        if (whereClause.length() > 0) {
            sqlBuf.append("\nwhere ").append(whereClause);
        }
        // Adding "primary key is null" still makes the database parse and run the query, so bad
        // SQL still fails. count(primaryKey) over those rows is always 0 because count skips
        // nulls.
        if (restrictQuery) {
            if (whereClause.length() == 0) {
                sqlBuf.append("\nwhere ").append(node.getPrimaryKey()).append(" is null ");
            } else {
                sqlBuf.append("\nand ").append(node.getPrimaryKey()).append(" is null ");
            }
        }
        ConnectionWrapper con = ConnectionFactory.getDefaultConnection();
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.createStatement();
            stmt.setFetchSize(64);
            rs = stmt.executeQuery(sqlBuf.toString());

            if (rs.next()) {
                // Column 1 is the count of the first field's expression, or of the primary key
                // when there are no fields.
                int count = rs.getInt(1);
                System.out.printf("Node %s has %d records\t%.1fsec\n", node.getNodeId(), count,
                        (System.currentTimeMillis()-start)/1000.0);
                // printAllQueries prints every query; printQueryOnEmpty prints only queries whose
                // count is 0.
                if (printAllQueries || (count == 0 && printQueryOnEmpty)) {
                    System.out.println(sqlBuf.toString() + "\n\n");
                }
            } else {
                // Should not happen
                assert(false) : "Should not happen!";
            }
        } catch(SQLException e) {
            // Reports the error with the failing SQL, then the caller moves on to the next node.
            System.out.printf("\nNode %s\t(%s)\n%s\n\n", node.getNodeId(), e.getMessage(),
                    sqlBuf.toString());
        } finally {
            // rs and stmt are still null if the failure came before they were assigned.
            ConnectionFactory.closeResultSet(rs);
            ConnectionFactory.closeStatement(stmt);
            ConnectionFactory.closeConnection(con);
        }
    }
}
