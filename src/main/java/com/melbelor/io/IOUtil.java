package com.melbelor.io;

import com.melbelor.Settings;
import com.melbelor.utility.exception.IncorrectInputException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Contains many help methods for file read / write stuff.
 */
public class IOUtil {

    /**
     * Sentinels returned instead of null. Callers test them with ==, as getExistingResourceUrl
     * does, so they must stay single shared instances.
     */
    public static final File     NONExistingFile = new File("");
    public static final URL      NONExistingUrl;
    /**
     * Valid (save) file names.
     */
    private static final Pattern VALIDFNames     =
                                                         Pattern.compile("[-a-z_0-9 \\.]+",
                                                                 Pattern.CASE_INSENSITIVE);
    /**
     * Valid (save) path names.
     */
    private static final Pattern VALIDPNames     =
                                                         Pattern.compile("[-a-z_0-9 \\./]+",
                                                                 Pattern.CASE_INSENSITIVE);

    static {
        URL lUrl = null;
        try {
            // The literal is well formed, so the catch cannot fire.
            lUrl = new URL("file://NONExistingUrl");
        } catch (final MalformedURLException e) {
            // should be no exception
            throw new Error("Should not happen!", e);
        }
        NONExistingUrl = lUrl;
    }

    private IOUtil() {

    }

    public static boolean fileExists(String fName) {
        return new File(fName).exists();
    }

    public static boolean fileExists(String dirName, String fName) {
        return fileExists(dirName + '/' + fName);
    }

    /**
     * Resolves name in cls's package through cls's own class loader: cls com.melbelor.io.IOUtil
     * with "a.xml" gives "com/melbelor/io/a.xml". For a class in the default package, lastIndexOf
     * is -1 and the path is just name.
     */
    public static URL getResourceUrl(Class<?> cls, String name) {
        // first construct the correct class subdirectory path
        String path = cls.getName().replace('.', '/');
        // replace the class name by the resource name
        path = path.subSequence(0, path.lastIndexOf('/') + 1) + name;
        // try to grab the resource from the relative path
        final URL url = cls.getClassLoader().getResource(path);
        if (url == null) {
            return NONExistingUrl;
        }
        return url;
    }

    public static URL getExistingResourceUrl(Class<?> cls, String name) {
        final URL f = getResourceUrl(cls, name);
        if (f == NONExistingUrl) {
            throw new RuntimeException("Resource not found: " + name);
        }
        return f;
    }

    /**
     * Builds the same path as getResourceUrl, but loads it through Settings.BASE_CLASSLOADER,
     * which may differ from cls's loader.
     */
    public static String getResource(Class<?> cls, String name) {
        // first construct the correct class subdirectory path
        String path = cls.getName().replace('.', '/');
        // replace the class name by the resource name
        path = path.subSequence(0, path.lastIndexOf('/') + 1) + name;
        // try to grab the resource from the relative path
        return getResource(path);

    }

    /**
     * A missing resource is an Error, never null; streamToString closes the stream.
     */
    public static String getResource(String name) {
        try {
            final InputStream strm = Settings.BASE_CLASSLOADER.getResourceAsStream(name);
            if (strm == null) {
                throw new Error("Resource not found: " + name);
            }
            return streamToString(strm);
        } catch (final IOException e) {
            throw new Error(e);
        }
    }

    /**
     * The caller owns the returned stream and must close it.
     */
    public static InputStream getResourceStream(String name) {
        final InputStream strm = Settings.BASE_CLASSLOADER.getResourceAsStream(name);
        if (strm == null) {
            throw new Error("Resource not found: " + name);
        }
        return strm;
    }

    public static InputStream getResourceStream(Class<?> cls, String name) {
        // first construct the correct class subdirectory path
        String path = cls.getName().replace('.', '/');
        // replace the class name by the resource name
        path = path.subSequence(0, path.lastIndexOf('/') + 1) + name;
        // try to grab the resource from the relative path
        return getResourceStream(path);
    }

    /**
     * Read from a file to a string.
     *
     * @param fName
     * @return The content of the file or empty string.
     * @see #fileToList(String)
     */
    public static String fileToString(String fName) throws IOException {
        final InputStream in = new BufferedInputStream(new FileInputStream(fName));
        final String ret = streamToString(in);

        // streamToString has already closed the stream, so this close has no further effect.
        in.close();
        return ret;
    }

    /**
     * Read from a file to a string.
     *
     * @param file
     * @return The content of the file or empty string.
     */
    public static String fileToString(File file) throws IOException {
        final InputStream in = new BufferedInputStream(new FileInputStream(file));
        final String ret = streamToString(in);

        in.close();
        return ret;
    }

    /**
     * Read from a file to a string.
     *
     * @param fName
     * @return The content of the file or empty string.
     */
    public static String fileToString(String dir, String fName) throws IOException {
        // Drops one trailing separator so the join adds no second one: "conf/" and "a.txt" give
        // "conf/a.txt".
        if (dir.endsWith("/") || dir.endsWith("\\")) {
            dir = dir.substring(0, dir.length() - 1);
        }
        final InputStream in = new BufferedInputStream(new FileInputStream(dir + '/' + fName));
        final String ret = streamToString(in);

        in.close();
        return ret;
    }

    /**
     * Writes a string to a file. If the file exists it is overwritten.
     *
     * @param fName
     * @param string
     */
    public static void stringToFile(String fName, String string) throws IOException {
        // FileWriter writes in the platform default charset.
        final FileWriter out = new FileWriter(fName);
        out.write(string);
        out.close();
    }

    /**
     * Reads the data from a file into a List of Strings. The format of the String's is determined
     * by line breaks.
     *
     * @param dir The directory of the file.
     * @param fName The filename.
     * @return The content of the file or an empty list.
     * @throws IOException if something goes wrong.
     */
    public static List<String> fileToList(String dir, String fName) throws IOException {
        return fileToList(new File(dir, fName));
    }

    /**
     * Reads the data from a file into a List of Strings. The format of the String's is determined
     * by line breaks.
     *
     * @param fullName The full name of the file.
     * @return The content of the file or an empty list.
     * @throws IOException if something goes wrong.
     */
    public static List<String> fileToList(String fullName) throws IOException {
        return fileToList(new File(fullName));
    }

    /**
     * Reads the data from a file into a List of Strings. The format of the String's is determined
     * by line breaks.
     *
     * @param f The file to read the lines from.
     * @return The content of the file or an empty list.
     * @throws IOException if something goes wrong.
     */
    public static List<String> fileToList(File f) throws IOException {

        String l;
        final List<String> lines = new ArrayList<String>();
        // A null, missing or unreadable file gives an empty list instead of an exception.
        if (f == null || !f.canRead()) {
            return lines;
        }

        final BufferedReader in = new BufferedReader(new FileReader(f));
        while ((l = in.readLine()) != null) {
            lines.add(l);
        }
        in.close();

        return lines;
    }

    public static String streamToString(InputStream strm) throws IOException {
        final ByteArrayOutputStream bout = new ByteArrayOutputStream(2000);
        final byte[] buf = new byte[2048];
        int len;
        // Loops until read returns -1. The stream is closed afterwards, so the caller must not
        // reuse it.
        while ((len = strm.read(buf)) > -1) {
            bout.write(buf, 0, len);
        }
        strm.close();

        // Decodes with the platform default charset.
        return new String(bout.toByteArray());
    }

    /**
     * Caution: After using this methods the stream is closed automatically
     *
     * @param strm The stream to transform to an array.
     * @return The byte-array of the data read or an empty barray.
     */
    public static byte[] streamToByte(InputStream strm) throws IOException {
        final ByteArrayOutputStream bout = new ByteArrayOutputStream(2000);
        final byte[] buf = new byte[2048];
        int len;

        while ((len = strm.read(buf)) > -1) {
            bout.write(buf, 0, len);
        }
        strm.close();

        return bout.toByteArray();
    }

    public static void storeList(String fName, Collection<?> lines, boolean append)
            throws IOException {
        storeList(new File(fName), lines, append);
    }

    public static void storeList(String dir, String fName, Collection<?> lines, boolean append)
            throws IOException {
        storeList(new File(dir, fName), lines, append);
    }

    public static void storeList(File f, Collection<?> lines, boolean append) throws IOException {
        final PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(f, append)));
        for (final Object o : lines) {
            // A null element throws NullPointerException from toString.
            out.println(o.toString());
        }
        out.close();
    }

    public static void storeString(File f, CharSequence s, boolean append) throws IOException {
        final PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(f, append)));
        out.print(s);
        out.close();
    }

    /**
     * Looks only in userDir, database-specific name first; a null userDir always yields
     * NONExistingFile.
     */
    public static File getConfigFile(String filename, String userDir, boolean isDatabaseDependend)
            throws IncorrectInputException {
        File file = null;
        String dbFilename = null;
        // Inserts DB_TYPE before the last suffix only: "app.xml" becomes "app.<DB_TYPE>.xml" and
        // "a.b.xml" becomes "a.b.<DB_TYPE>.xml". A name without a dot stays unchanged.
        if (isDatabaseDependend) {
            // add database type before .suffix
            dbFilename = filename.replaceFirst("(\\.[^\\.]+)$", '.' + Settings.DB_TYPE + "$1");
        }
        if (userDir != null) {
            if (isDatabaseDependend) {
                file = new File(userDir + '/' + dbFilename);
                if (file.exists()) {
                    return file;
                }
            }
            file = new File(userDir + '/' + filename);
            if (file.exists()) {
                return file;
            }
        }


        return NONExistingFile;
    }

    /**
     * Search order: the database-specific name, then the plain name, in userDir on disk; then the
     * same two under sysDir on the classpath. The first hit wins, and NONExistingUrl means nothing
     * was found.
     */
    public static URL getConfigUrl(String filename, String userDir, String sysDir,
            boolean isDatabaseDependend) throws IncorrectInputException {
        String dbFilename = null;
        if (isDatabaseDependend) {
            // add database type before .suffix
            dbFilename = filename.replaceFirst("(\\.[^\\.]+)$", '.' + Settings.DB_TYPE + "$1");
        }
        try {
            if (userDir != null) {
                // check file in user-dir
                if (isDatabaseDependend) {
                    File file = new File(userDir + '/' + dbFilename);
                    if (file.exists()) {
                        return file.toURI().toURL();
                    }
                }
                File file = new File(userDir + '/' + filename);
                if (file.exists()) {
                    return file.toURI().toURL();
                }
            }
        } catch (final MalformedURLException e) {
            // should not happen
            throw new Error("Should not happen", e);
        }
        // check in system config dir, but only if :
        // for the system configuration files don't try to go up in the directory tree
        if (filename.indexOf("..") == -1) {
            // Names containing ".." never reach this classpath lookup. sysDir must not be null
            // here, and without a leading '/' Class.getResource resolves it relative to this
            // class's package.
            if (!sysDir.endsWith("/") && !sysDir.endsWith(File.separator)) {
                sysDir += "/";
            }

            URL url;
            if (dbFilename != null) {
                url = IOUtil.class.getResource(sysDir + dbFilename);
                if (url != null) {
                    return url;
                }
            }
            url = IOUtil.class.getResource(sysDir + filename);
            if (url != null) {
                return url;
            }
        }
        return NONExistingUrl;
    }

    /**
     * Returns the subdirectory "tmp/" + subDir of the install path.
     *
     * @param subDir The name of the subdirectory.
     * @return A handle to the subdirectory. If the directory does not exist yet, it is created.
     */
    public static File getTmpDir(String subDir) {
        String tmpDir = Settings.MELBELOR_INSTALL_PATH;

        tmpDir = tmpDir + "/tmp/" + subDir;
        final File f = new File(tmpDir);
        if (!f.exists()) {
            f.mkdirs();
        }
        // Checked again because mkdirs reports failure only through its return value.
        if (!f.exists()) {
            throw new Error("cound not create: " + f.getAbsolutePath());
        }
        return f;
    }

    /**
     * @param fName
     * @return True if this is a file name that is valid and save, ie does not contain directory
     *         switches and similar tricks.
     */
    public static boolean isSaveFileName(String fName) {
        if (fName == null || fName.length() == 0) {
            return false;
        }
        // The pattern admits dots and no separators, so ".." has to be excluded separately. A null
        // or empty name is rejected before the pattern is tried.
        return VALIDFNames.matcher(fName).matches() && !fName.contains("..");
    }

    /**
     * @param fName
     * @return True if this is a path name that is valid and save, ie does not contain directory
     *         switches and similar tricks. Therefore relative path like ..xy/../zk are not allowed.
     */
    public static boolean isSavePathName(String fName) {
        if (fName == null) {
            return false;
        }
        // '/' is allowed and '\' is not. An empty string fails the pattern, because it needs at
        // least one character.
        return VALIDPNames.matcher(fName).matches() && !fName.contains("..");
    }
}
