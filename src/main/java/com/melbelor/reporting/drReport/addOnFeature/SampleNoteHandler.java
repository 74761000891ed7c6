/*
 * Stores the notes typed into a report page. updateDatabase binds each box entry's key, the sample
 * id, and its value, the note, to the updNote statement through one Updater on the default
 * connection. It counts the entries sent and reports that count as a comment message.
 */
package com.melbelor.reporting.drReport.addOnFeature;

import com.melbelor.io.dataAccess.ConnectionFactory;
import com.melbelor.io.dataAccess.ConnectionWrapper;
import com.melbelor.io.dataAccess.SQLStatement;
import com.melbelor.io.dataAccess.Updater;
import com.melbelor.reporting.drReport.addOnFeature.textboxManager.AJAXTextboxHandler;
import com.melbelor.reporting.drReport.addOnFeature.textboxManager.TextboxManagerData;
import com.melbelor.reporting.drReport.dataRelationship.TextboxResource;
import com.melbelor.utility.Message;

import java.util.Map;

/**
 * The plainest AJAX textbox handler: the check out records the typed boxes
 * (ids are sample ids) as the note of the sample in the table sample_box.
 */
public class SampleNoteHandler extends AJAXTextboxHandler {

	private static final long serialVersionUID = 1L;

	private static final SQLStatement UPDNote = SQLStatement.createFromLocal(SampleNoteHandler.class, "updNote");

	public SampleNoteHandler(TextboxResource textboxResource, String appDataId, String frameName) {
		super(textboxResource, appDataId, frameName);
	}

	@Override
	protected void updateDatabase(TextboxManagerData textboxData) {
		ConnectionWrapper con = ConnectionFactory.getDefaultConnection();
		Updater updater = Updater.factory(con, UPDNote);
		// n counts the entries handed to the updater, not rows changed in the database; with no
		// entries the message reads "0 sample notes recorded."
		int n = 0;
		for (Map.Entry<String, String> entry : textboxData.getBoxEntries()) {
			updater.update(entry.getKey(), entry.getValue());
			n++;
		}
		// The updater is closed before the connection it was built on is given back.
		updater.close();
		ConnectionFactory.closeConnection(con, true);
		textboxData.addMessage(new Message(n + " sample notes recorded.", Message.Level.COMMENT, null));
	}
}
