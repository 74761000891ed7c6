/*
 * Renders the table designer's top-level frame set from an HTML template, filling in the names and
 * source URLs of the tree frame and the editor frame. Before rendering, handleEvent may switch
 * trees. When a "_tree" parameter resolves to a tree instance other than the current one, it
 * builds fresh TableDesignerData and registers it with ServletBase.setNewApplicationData, so the
 * old tree's designer state is not reused. outputDefaultPage renders the frames without this
 * check.
 */
package com.melbelor.reporting.drReport.tableReport.designer;

import com.melbelor.io.IOUtil;
import com.melbelor.reporting.drReport.applicationTree.DRTreeKeeper;
import com.melbelor.reporting.drReport.dataRelationship.Tree;
import com.melbelor.reporting.drReport.tableReport.designer.controller.TDControlConstants;
import com.melbelor.servlet.EventHandler;
import com.melbelor.servlet.ServletBase;
import com.melbelor.utility.exception.IncorrectInputException;
import com.melbelor.utility.stringTemplate.Replacement;
import com.melbelor.utility.stringTemplate.StringTemplate;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class FrameSetHandler implements EventHandler<TableDesignerData> {
	private static final long serialVersionUID = 1L;

	/**
	 * Loaded once during class initialization from a resource next to TableDesignerServlet; its
	 * #...# placeholders are filled in outputFrames.
	 */
	private static final StringTemplate TEMPLATE;
	static {
		String filename = "tableDesignerFrameSet.html";
		String str = IOUtil.getResource( TableDesignerServlet.class, filename );
		TEMPLATE = new StringTemplate( str );
	}

	public FrameSetHandler() {
	}

	@Override
	public boolean handleEvent(TableDesignerData data, HttpServletRequest req,
			HttpServletResponse res, String event) throws IOException {
		Tree oldTree = data.getTree();
		Tree tree = oldTree;
		String treeId = req.getParameter ("_tree");
		if (treeId != null) {
			String[] userPrivileges = data.getUser().getPrivilegeNames();
			// The lookup passes the user's privilege names, and the comparison below is by
			// reference, so any other instance counts as a new tree.
			tree = DRTreeKeeper.getDRTree( treeId, userPrivileges);
			if (tree != oldTree) {
				data = new TableDesignerData(data.getSession(), data.getId(), data.getServerUrl(), data.getUser());
				ServletBase.setNewApplicationData( data);
			}
			// Applies to whichever object is now current: the new data or the unchanged old data.
			data.setTree (tree);
		}
		assert data.getTree() != null : "No tree set. Should not happened.";
		outputFrames (data, res);

		return true;
	}

	@Override
	public void outputDefaultPage(TableDesignerData applicationData,
			HttpServletResponse res) throws IOException {
		outputFrames(applicationData, res);
	}

	private void outputFrames(TableDesignerData applicationData,
			HttpServletResponse res) throws IOException {
		Tree tree = applicationData.getTree();
		Replacement topReplacement = TEMPLATE.createTemplateReplacement ();
		topReplacement.addChildReplacement ("#treeFName#",
			TableDesignerServlet.TREE_FRAME.getName());
		String urlPostfix =ServletBase.getURLPostfix (applicationData, null,
			TableDesignerServlet.TREE_FRAME.getId(), false, false);
		// The value joins login id, tree modification time and tree id with no separator. For
		// example, login "ann", time 1700 and id "t1" give usrTree=ann1700t1, so the URL differs
		// whenever any of the three differ.
		urlPostfix += "&usrTree=" + applicationData.getUser().getLoginUserid()
			+ tree.getModificationTime() + tree.getTreeId();
		topReplacement.addChildReplacement ("#treeFSource#", '?' + urlPostfix);
		
		topReplacement.addChildReplacement ("#editorFName#",
			TableDesignerServlet.EDITOR_FRAME.getName());
		// The editor frame's first request carries OPEN_DESIGN as its event.
		urlPostfix =ServletBase.getURLPostfix (applicationData, TDControlConstants.DesignAction.
			OPEN_DESIGN.toString(), TableDesignerServlet.EDITOR_FRAME.getId());
		topReplacement.addChildReplacement ("#editorFSource#", '?' + urlPostfix);
		
		String frameHTML = "";
		try {
			frameHTML = TEMPLATE.generateString (topReplacement);
		} catch( IncorrectInputException e ) {
			throw new Error(e);
		} finally {
			ServletBase.setNoCache( res );
		res.getWriter().println( frameHTML );
		}
	}
}
