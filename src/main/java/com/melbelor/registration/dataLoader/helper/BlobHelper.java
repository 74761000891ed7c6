/*
 * Copies a file from a directory chosen by operating system into a BLOB selected by id, and checks
 * or deletes files in that directory. The statement is prepared once in the constructor, reused by
 * each load, and released by close.
 */
package com.melbelor.registration.dataLoader.helper;

import com.melbelor.Settings;
import com.melbelor.io.dataAccess.ConnectionWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class BlobHelper {
	private final PreparedStatement stmt;
	private final String              path;
	
	public BlobHelper(final ConnectionWrapper con, final String sql, final String winPath, final String xPath) throws SQLException {
		stmt         = con.prepareStatement(sql);
		if (Settings.OS.equals("win")) {
			path = winPath;
		} else {
			path = xPath;
		}
		File fpath = new File(path);
		if (!fpath.isDirectory()) {
			throw new Error(path + " is not a directory.");
		}
	}

	public boolean fileExists(final String fileName) {
		// File names are joined to the directory by plain concatenation, so the directory string
		// carries its own trailing separator, e.g. "/data/" + "a.mol".
		return new File(path+fileName).canRead();
	}

	public boolean deleteFile(final String fileName) {
		return new File(path+fileName).delete();
	}

	/**
	 * Load file as Blob into the record selected by the given id.
	 *
	 * @param id
	 * @param fileName
	 *
	 * @throws SQLException
	 * @throws IOException
	 */
	public void load(final String id, final String fileName) throws SQLException, IOException {
		stmt.setString(1, id);
		ResultSet  rs = stmt.executeQuery();
		if (rs.next()) {
			Blob             b        = rs.getBlob(1);
			// Emptying first keeps bytes of an older, longer value from remaining past the new
			// content; writing then starts at position 1 because JDBC BLOB offsets are one-based.
			b.truncate(0);

			OutputStream     out      = b.setBinaryStream(1);
			FileInputStream  in       = new FileInputStream(path+fileName);
			FileChannel      inCh     = in.getChannel();
			WritableByteChannel outCh = Channels.newChannel(out);
			long pos                  = 0;

			// transferTo may move fewer bytes than asked, so the loop advances pos and shrinks len
			// until the whole file is copied.
			for (long len = inCh.size(); len > 0; ) {
				long transferredLength = inCh.transferTo(pos, len, outCh);
				pos += transferredLength;
				len -= transferredLength;
			}
			outCh.close();
			inCh.close();
			out.close();
			in.close();
		} else {
			throw new Error("No record retrieved for BLOB!");
		}
	}

	public void close() throws SQLException {
		stmt.close();
	}

}
