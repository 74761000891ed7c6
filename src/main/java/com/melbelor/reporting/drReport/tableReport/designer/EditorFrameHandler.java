/*
 * Handles the events sent to the designer's editor frame and writes the editor form back.
 * handleEvent tests the event first as the open-report event, then as a saving event, then as a
 * design action. The check-box, aggregation and column-display actions let the design handler
 * write the response itself and return early. Every other path renders the current DR handler's
 * form HTML and then clears the message list. outputDefaultPage renders the same form without
 * handling any event.
 */
package com.melbelor.reporting.drReport.tableReport.designer;

import com.melbelor.reporting.drReport.DRHandlerInterface;
import com.melbelor.reporting.drReport.tableReport.designer.controller.TDControlConstants;
import com.melbelor.reporting.drReport.tableReport.designer.controller.TableDesignSavingHandler;
import com.melbelor.servlet.EventHandler;
import com.melbelor.servlet.ServletBase;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class EditorFrameHandler implements
		EventHandler<TableDesignerData> {
	private static final long serialVersionUID = 1L;

	public EditorFrameHandler() {
	}

	@Override
	public boolean handleEvent(TableDesignerData data,
			HttpServletRequest req, HttpServletResponse res, String event) throws IOException {
		// toTRDEvent upper-cases the event name, so "open_report" also takes this branch; any
		// other name gives null.
		if (TableDesignerServlet.TRDEvent.toTRDEvent(event) != null) {
			handleOpenReport(data, event);
		} else {
			if (TableDesignSavingHandler.TDSaveEvent.toTDSaveEvent(event) != null) {
				data.handleSavingEvent( TableDesignSavingHandler.TDSaveEvent.toTDSaveEvent(event) );
			} else {
				TDControlConstants.DesignAction da = TDControlConstants.DesignAction.
						toDesignAction(event);
				// These three actions return before outputForm, so the design handler's own
				// response is the only output and the message list is left as is.
				if (TDControlConstants.DesignAction.CHECK_BOX == da) {
					data.getDesignHandler().handleBoxClick(req, res);
					return true;
				} else if (TDControlConstants.DesignAction.SWITCH_AGGREGATION == da) {
					data.getDesignHandler().handleAggregationChange(req, res);
					return true;
				} else if (TDControlConstants.DesignAction.SWITCH_COL_DISPLAY == da) {
					data.getDesignHandler().handleColumnDisplayChange(req, res);
					return true;
				} else {
					// Any other event ends up here, including one that maps to no DesignAction,
					// and is followed by a full form redraw.
					data.getDesignHandler().handleInput(data, req, event);
				}
			}
		}
		outputForm(data, res);
		// Messages are cleared only after they have been rendered into the form.
		data.clearMessageList();
		return true;
	}

	private void outputForm( TableDesignerData applicationData, HttpServletResponse res ) {
		ServletBase.setNoCache( res );
		DRHandlerInterface drHandler = applicationData.getDesignHandler().getCurrentDRHandler();
		try {
			PrintWriter out = res.getWriter();
			out.println( drHandler.getFormHTML(applicationData, null) );
			out.close();
		} catch (Throwable t) {
			// Any failure, including an IOException from the writer, is rethrown as an unchecked
			// Error.
			throw new Error( t );
		}
	}

	@Override
	public void outputDefaultPage(TableDesignerData data, HttpServletResponse res) {
		outputForm( data, res);
	}

	private void handleOpenReport(TableDesignerData applicationData,
			String event) {
		// With assertions disabled this check is skipped. The open command is recorded only when
		// the design has included objects; otherwise the event changes nothing.
		assert applicationData.hasHits() : "No hits. Should not happened";
		if (applicationData.getDesignHandler().hasIncludedDesignObjects()) {
			applicationData.setOpenCommand( event);
		}
	}
}
