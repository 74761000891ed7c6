/*
 * Records checkbox changes of a report page in the database. updateDatabase sends each checked id
 * with "y" and each unchecked id with "n" through one Updater on the default connection, closes
 * both, and then adds a comment message to the manager data giving the two counts.
 */
package com.melbelor.reporting.drReport.addOnFeature;

import com.melbelor.io.dataAccess.ConnectionFactory;
import com.melbelor.io.dataAccess.ConnectionWrapper;
import com.melbelor.io.dataAccess.SQLStatement;
import com.melbelor.io.dataAccess.Updater;
import com.melbelor.reporting.drReport.addOnFeature.checkboxManager.AJAXCheckboxHandler;
import com.melbelor.reporting.drReport.addOnFeature.checkboxManager.CheckboxManagerData;
import com.melbelor.reporting.drReport.dataRelationship.CheckboxResource;
import com.melbelor.utility.Message;

/**
 * The plainest AJAX checkbox handler: the check out records the changed boxes
 * (ids are sample ids) as flagged y or n in the table sample_box.
 */
public class SampleFlagHandler extends AJAXCheckboxHandler {

	private static final long serialVersionUID = 1L;

	/**
	 * Created once for all instances from the local statement named updFlag; each update call
	 * binds the sample id first and the flag second.
	 */
	private static final SQLStatement UPDFlag = SQLStatement.createFromLocal(SampleFlagHandler.class, "updFlag");

	public SampleFlagHandler(CheckboxResource checkboxResource, String appDataId, String frameName) {
		super(checkboxResource, appDataId, frameName);
	}

	@Override
	protected void updateDatabase(CheckboxManagerData aData) {
		// Both lists are read before the connection opens. An empty list skips its loop and shows
		// as 0 in the message.
		String[] checked = getCheckedItemIDs();
		String[] unchecked = getUnCheckedItemIDs();
		ConnectionWrapper con = ConnectionFactory.getDefaultConnection();
		Updater updater = Updater.factory(con, UPDFlag);
		for (String id : checked) {
			updater.update(id, "y");
		}
		for (String id : unchecked) {
			updater.update(id, "n");
		}
		// The updater is closed before the connection it was built on is given back.
		updater.close();
		ConnectionFactory.closeConnection(con, true);
		// With 3 checked and 1 unchecked ids the message reads "3 samples flagged, 1 unflagged."
		aData.addMessage(new Message(String.format("%d samples flagged, %d unflagged.", checked.length,
				unchecked.length), Message.Level.COMMENT, null));
	}
}
