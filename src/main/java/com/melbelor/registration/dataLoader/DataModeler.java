/*
 * Command-line tool that turns either a data file or a previously written field description file
 * into generated text, chosen by the runMode option. main parses the command-line options into
 * DLParameters, opens the input (a file or standard input) and standard output, and then calls
 * execute. execute checks the file type and run mode first. In printFields mode it parses the
 * input data file and writes a tab-separated description; every other mode reads a description
 * file into a FieldSetDescription tree and passes it to the SQL, DL config or DR graph generator.
 * Output goes to the writer, or into files when printToFile is given.
 */
package com.melbelor.registration.dataLoader;

import com.melbelor.registration.dataLoader.DLParameters.DMRunMode;
import com.melbelor.registration.dataLoader.fileParser.FieldSet;
import com.melbelor.registration.dataLoader.fileParser.FileParserFactory;
import com.melbelor.registration.dataLoader.fileParser.FileParserFactory.FileType;
import com.melbelor.registration.dataLoader.fileParser.FileParserInterface;
import com.melbelor.utility.LogHelper;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * Parses a ASCII file to find data fields. It then creates input files for: 1.
 * DR: Graph definition XML file module 2. DB: SQL commands to create tables 3.
 * DL: XML configuration files 4. a field description file
 *
 */
public class DataModeler {

    /**
     * Set by each call to execute; writeOutputToFile also writes a progress note to out, so it
     * works only after execute has assigned it.
     */
    private BufferedReader in = null;
    private BufferedWriter out = null;
    private FileType datafileType = null;
    private DMRunMode runMode = null;
    /**
     * Created only in printFields mode; the other modes never read from in.
     */
    private FileParserInterface fileParser = null;

    /**
     * Delegates individual data attributes to relevant parsers and generators.
     * Produces individual schema files.
     * @param params
     * @throws IOException
     * @throws IncorrectInputException if any parameters are missing or incorrect
     */
    public void execute(DLParameters params, BufferedReader reader, BufferedWriter writer)
        throws IOException, IncorrectInputException {
        this.in = reader;
        this.out = writer;
        List<Message> mList = new ArrayList<>();

        // Both checks run before the size test so that a wrong file type and a wrong run mode are
        // reported together in one exception.
        this.datafileType = validateDataFileType(params, mList);
        this.runMode = validateRunMode(params, mList);
        if (mList.size() > 0) {
            Message[] msgs = mList.toArray(new Message[mList.size()]);
            throw new IncorrectInputException(msgs);
        }

        /*
         * only printing the field description needs the data file to be
         * parsed
         */
        FieldSet rootSet = null;

        // Only printing field descriptions needs the raw data file, so only this mode reads and
        // parses the input stream.
        if (runMode == DMRunMode.PRINT_FIELDS) {
            fileParser = FileParserFactory.createNonDLFileParser(datafileType, in);
            rootSet = fileParser.extractContent();
        }

        // runInitial falls back to TMP, while directory stays null when printToFile is absent,
        // which selects writing to out below.
        String runInitial = validateRunInitial(params);
        String directory = validatePrintToFile(params);

        if (runMode == DMRunMode.PRINT_FIELDS) {
            FieldDescriptionGenerator gen = new FieldDescriptionGenerator(runInitial);
            String text = gen.generate(rootSet);
            if (directory == null) {
                out.write(text);
            } else {
                // The directory value is joined without a separator, so "out/" and TMP give
                // "out/TMP_description.txt", while "out" would give "outTMP_description.txt".
                String fname = directory + runInitial + "_description.txt";
                writeOutputToFile(fname, text);
            }

            // Returning here means printFields never requires the description parameter checked
            // below.
            return;
        }

        // mList is still empty at this point, because any earlier message would already have
        // thrown, so only description problems end up in this exception.
        String descriptionFile = validateDescription(params, mList);
        if (mList.size() > 0) {
            Message[] msgs = mList.toArray(new Message[mList.size()]);
            throw new IncorrectInputException(msgs);
        }
        // validateDescription closed its own reader after checking the header, so the file is
        // opened again here and createFieldSets re-reads that header line.
        BufferedReader fsdReader = new BufferedReader(new FileReader(descriptionFile));
        // fsd is null when the description file holds only the header line.
        FieldSetDescription fsd = FieldDescriptionGenerator.createFieldSets(fsdReader);

        String dbScheme = validateDBScheme(params);
        String sequenceName = validateSequenceName(params);

        // Only the three modes below produce output here; any other mode that passes validation
        // writes nothing.
        if (runMode == DMRunMode.PRINT_SQL) {
            SQLGenerator gen = new SQLGenerator(runInitial, dbScheme, sequenceName);
            String sqlText = gen.generate(fsd);
            if (directory == null) {
                out.write(sqlText);
            } else {
                String fname = directory + runInitial + "_createDB.sql";
                writeOutputToFile(fname, sqlText);
            }
        } else if (runMode == DMRunMode.PRINT_DLCONFIG) {
            DLConfigGenerator gen = new DLConfigGenerator(runInitial, dbScheme);
            String[] configFiles = gen.generate(fsd);
            if (directory == null) {
                for (String configFile : configFiles) {
                    out.write(configFile);
                }
            } else {
                // Each config string gets its array index in the name, e.g. TMP_0_dlConfig.xml,
                // TMP_1_dlConfig.xml.
                for (int i = 0; i < configFiles.length; i++) {
                    String configFile = configFiles[i];
                    String fname = directory + runInitial + '_' + i + "_dlConfig.xml";
                    writeOutputToFile(fname, configFile);
                }
            }
        } else if (runMode == DMRunMode.PRINT_DRGRAPH) {
            DRGraphConfigGenerator gen = new DRGraphConfigGenerator(runInitial, dbScheme);
            String[] configFiles = gen.generate(fsd);
            if (directory == null) {
                for (String configFile : configFiles) {
                    out.write(configFile);
                }
            } else {
                String fname = directory + runInitial + "_graph.xml";
                // Only configFiles[0] goes to the file, whereas the writer branch above writes
                // every element.
                writeOutputToFile(fname, configFiles[0]);
            }
        }

        fsdReader.close();
    }

    /**
     * Writes data to a file.
     *
     * @param filename
     * @param fileContent
     * @throws IOException
     */
    private void writeOutputToFile(String filename, String fileContent)
        throws IOException {
        // FileWriter replaces any existing file with that name, then one "Write output to" line
        // per file is written to out.
        File file = new File(filename);
        BufferedWriter fout = new BufferedWriter(new FileWriter(file));
        fout.write(fileContent);
        fout.close();
        out.write("Write output to " + filename + '\n');
    }

    /**
     * A null or unrecognised dataFileType yields null from toFileType and an ERROR message, and
     * the caller then throws.
     */
    private static FileType validateDataFileType(DLParameters params, List<Message> mList) {
        String s = params.get("dataFileType");
        FileType datafileType = FileParserFactory.toFileType(s);
        if (datafileType == null) {
            StringBuilder sb = new StringBuilder(500);
            sb.append("\tMissing file type specification.\n\n");
            mList.add(new Message(sb.toString(), Message.Level.ERROR, null));
            return null;
        }
        return datafileType;
    }

    /**
     * Returns null and adds an ERROR message listing the accepted values when runMode does not map
     * to a DMRunMode.
     */
    private static DMRunMode validateRunMode(DLParameters params, List<Message> mList) {
        String s = params.get("runMode");
        DMRunMode runMode = DMRunMode.toRunMode(s);
        if (runMode == null) {
            StringBuilder sb = new StringBuilder(500);
            sb.append("\tMissing or wrong")
                .append("runMode")
                .append(" specification.\n\tExpect: -")
                .append("runMode")
                .append('=')
                .append(DMRunMode.PRINT_FIELDS.toString())
                .append('|')
                .append(DMRunMode.PRINT_SQL.toString())
                .append('|')
                .append(DMRunMode.PRINT_DLCONFIG.toString())
                .append('.');
            mList.add(new Message(sb.toString(), Message.Level.ERROR, null));
            return null;
        }
        return runMode;
    }

    private static String validateRunInitial(DLParameters params) {
        String param = params.get("runInitial");
        if (param == null || param.length() == 0) {
            param = "TMP";
        }
        return param;
    }

    /**
     * A missing or empty dbSchema becomes the literal DBSCHEME, which is passed to all three
     * generators.
     */
    private static String validateDBScheme(DLParameters params) {
        String param = params.get("dbSchema");
        if (param == null || param.length() == 0) {
            param = "DBSCHEME";
        }
        return param;
    }

    /**
     * A missing or empty seqName is replaced by a numeric string; when the option is absent it is
     * "0".
     */
    private static String validateSequenceName(DLParameters params) {
        String param = params.get("seqName");
        if (param == null || param.length() == 0) {
            param = String.valueOf(param == null ? 0 : param.hashCode());
        }
        return param;
    }

    /**
     * Returns the path only if the file opens and its first line, split on tabs, matches
     * DESCRIPTION_COL_NAMES exactly; otherwise it adds an ERROR message and returns null.
     */
    private static String validateDescription(DLParameters params, List<Message> mList)
        throws IOException {
        String param = params.get("description");
        if (param == null || param.length() == 0) {
            mList.add(new Message("Missing -description file (written by -runMode printFields).", Message.Level.ERROR, null));
            return null;
        }
        FileReader fReader;
        try {
            fReader = new FileReader(param);
        } catch (FileNotFoundException e) {
            String s = param + ": File not found.\n" + e.getMessage();
            mList.add(new Message(s, Message.Level.ERROR, null));
            return null;
        }
        BufferedReader reader = new BufferedReader(fReader);
        String[] colHeaders;
        try {
            // The header must be tab-separated, in the same layout that
            // FieldDescriptionGenerator.generate writes.
            colHeaders = reader.readLine().split("\t");
        } catch (IOException e) {
            String s = param + ": Problem reading file.\n" + e.getMessage();
            mList.add(new Message(s, Message.Level.ERROR, null));
            fReader.close();
            return null;
        }

        if (!FieldDescriptionGenerator.hasDescriptionColumnNames(colHeaders)) {
            StringBuilder sb = new StringBuilder(1000);
            sb.append(param).append(": Incorrect format. Must contain following columns\n");
            for (String desCol : FieldDescriptionGenerator.DESCRIPTION_COL_NAMES) {
                sb.append(desCol).append(", ");
            }
            // Removes the trailing ", " left after the last column name.
            String s = sb.substring(0, sb.length() - 2);
            mList.add(new Message(s, Message.Level.ERROR, null));
            reader.close();
            return null;
        }
        reader.close();
        return param;
    }

    private static String validatePrintToFile(DLParameters params) {
        return params.get("printToFile");
    }

    /**
     * Each parsed option is stored under its short name; options without a value are stored as
     * "y", so flags such as printStackTrace are detected by being non-null.
     */
    public static void main(String[] args) throws IOException {

        CommandLineParser parser = new BasicParser();
        Options options = DLParameters.getDMOptions();
        DLParameters params = new DLParameters(options);
        try {
            Option[] opts = parser.parse(options, args).getOptions();
            for (int i = 0; i < opts.length; i++) {
                String paramVal = opts[i].getValue();
                if (paramVal == null) {
                    paramVal = "y";
                }
                params.put(opts[i].getOpt(), paramVal);
            }
        } catch (Exception e) {
            // Any parse failure prints usage at width 120 and exits with status 1, so execute
            // never runs with unparsed options.
            LogHelper.LOG.severe("Parsing failed.  Reason: " + e.getMessage());
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp(120, "DataModeler", "", options, "");
            System.exit(1);
        }

        // Without inputFile the data is read from standard input, which only printFields mode
        // consumes.
        Reader inRdr;
        String inFName = params.get("inputFile");
        if (inFName != null) {
            inRdr = new FileReader(inFName);
        } else {
            inRdr = new InputStreamReader(System.in);
        }

        BufferedReader in = new BufferedReader(inRdr);
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(System.out));

        DataModeler dm = new DataModeler();
        try {
            dm.execute(params, in, out);
        } catch (IncorrectInputException e) {
            LogHelper.LOG.severe("Error running DataModeler.  Reason:\n" + e.getMessage());
            // The full stack trace is logged only when the printStackTrace flag was given.
            if (params.get("printStackTrace") != null) {
                LogHelper.severe(e);
            }
        } finally {
            out.close();
            in.close();
        }

    } // main(...)

}
