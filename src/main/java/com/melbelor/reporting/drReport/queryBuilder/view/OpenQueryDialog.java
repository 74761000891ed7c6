/*
 * Builds the dialog page for opening a saved query, using static methods only. toHTML fills the
 * hidden-element and confirmation markers from the QueryBuilderData, then adds Open and Cancel
 * buttons. compileQueryMenu builds one select named searchQueryName from the official, private and
 * public query groups read through QuerySavingHandler. A group getter may return null, and null
 * groups are left out of the list.
 */
package com.melbelor.reporting.drReport.queryBuilder.view;

import com.melbelor.io.IOUtil;
import com.melbelor.io.dataAccess.Record;
import com.melbelor.reporting.drReport.queryBuilder.QueryBuilderData;
import com.melbelor.reporting.drReport.queryBuilder.QueryBuilderServlet;
import com.melbelor.reporting.drReport.queryBuilder.controller.QuerySavingHandler;
import com.melbelor.servlet.ServletHiddenElement;
import com.melbelor.servlet.ServletMessageElement;
import com.melbelor.servlet.ServletSubmitElement;
import com.melbelor.servlet.element.OptionElement;
import com.melbelor.servlet.element.OptionGroupElement;
import com.melbelor.servlet.element.SelectElement;
import com.melbelor.utility.exception.IncorrectInputException;
import com.melbelor.utility.stringTemplate.Replacement;
import com.melbelor.utility.stringTemplate.StringTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * this view prepare the HTML screen to open a saved query
 */
public class OpenQueryDialog {

    private static final StringTemplate TEMPLATE;
    static {
        String filename = "html/OpenQueryDialog.html";
        String str = IOUtil.getResource(SaveQueryDialog.class, filename );
        Map<String,String> m = new HashMap<String, String>();
        // Only the form action is fixed at load time; every other marker is filled on each call.
        m.put("#FORMActionUrl#", "com.melbelor.reporting.drReport.queryBuilder.QueryBuilderServlet");
        TEMPLATE = new StringTemplate(str, m);
    }
    
    /**
     * Not instantiable; every entry point is static.
     */
    private OpenQueryDialog() { }
    
    public static String toHTML( QueryBuilderData qbData ) throws IncorrectInputException {
        Replacement templatePR = TEMPLATE.createTemplateReplacement();

        // Build servlet hidden element
        String defaultEvent = QuerySavingHandler.QSaveEvent.QUERY_OPEN.toString();
        // The hidden element defaults to the QUERY_OPEN event in the query builder's editor frame.
        String value = QueryBuilderServlet.EDITOR_FRAME.getId();
        ServletHiddenElement hEle = new ServletHiddenElement( qbData, defaultEvent, value );
        templatePR.addChildReplacement("#servletHiddenEle#", hEle.toString() );

        // A non-empty confirmOpen both shows the confirmation area and renders the pending
        // messages; null or empty keeps the area hidden with no message.
        String confirmOpen = qbData.getElementValue("confirmOpen");
        if (confirmOpen !=null && confirmOpen.length() > 0) {
            templatePR.addChildReplacement("#visibility#", "visible");
        } else {
            templatePR.addChildReplacement("#visibility#", "hidden");            
        }
        
        if (confirmOpen !=null && confirmOpen.length() > 0) {
            ServletMessageElement msgEle = new ServletMessageElement( qbData );
            templatePR.addChildReplacement("#message#", msgEle.toString());
            // Messages are cleared once rendered, so the next page built from this data starts
            // with none; when confirmOpen is empty they stay in qbData.
            qbData.clearMessageList();
        } else {
            templatePR.addChildReplacement("#message#", "");
        }

        // Build database saved query list
        compileQueryMenu( templatePR, qbData );
        
        // Build submit buttons
        StringBuilder sb = new StringBuilder(500);
        String event = QuerySavingHandler.QSaveEvent.QUERY_OPEN.toString();
        ServletSubmitElement sEle = new ServletSubmitElement( qbData, "Open", event );
        sEle.setCSSClass("button");
        // Three non-breaking spaces separate Open from Cancel, and each button ends with a
        // newline.
        sb.append( sEle.toString() ).append("&nbsp;&nbsp;&nbsp;\n");
        
        event = QuerySavingHandler.QSaveEvent.QUERY_CANCEL.toString();
        sEle = new ServletSubmitElement( qbData, "Cancel", event );
        sEle.setCSSClass("button");
        sb.append( sEle.toString() ).append('\n');
        templatePR.addChildReplacement("#submitElements#", sb.toString() );
        
        return TEMPLATE.generateString(templatePR);
    }
    
    private static void compileQueryMenu( Replacement templatePR, QueryBuilderData qbData ) {
        // Groups are added in a fixed order: official queries, the user's private ones, then one
        // group per public owner, each group sorted before it is added.
        SelectElement selEle = new SelectElement( qbData, "searchQueryName");
    
        // get Official
        OptionGroupElement optGrp = getOfficialQueryOptions(qbData);
        if( optGrp != null ) {
            optGrp.sortOptionElement();
            selEle.addOptionGroup(optGrp);
        }

        // get private
        optGrp = getPrivateQueryOptions(qbData);
        if( optGrp != null ) {
            optGrp.sortOptionElement();
            selEle.addOptionGroup(optGrp);
        }

        // get public
        OptionGroupElement[] optGrps = getPublicQueryOptions(qbData);
        if( optGrps != null ) {
            for( OptionGroupElement og : optGrps ) {
                og.sortOptionElement();
            }
            selEle.addOptionGroup(optGrps);
        }
        
        templatePR.addChildReplacement("#dbQueryList#", selEle.toString() );
    }
    
    /*
     * get the list of "Official query" from the database
     */
    private static OptionGroupElement getOfficialQueryOptions( QueryBuilderData data ) {
        // A null record array gives null, while an empty array gives an empty group with a null
        // label.
        Record[] recs = QuerySavingHandler.getOfficialQueryRecords( data );
        if( recs == null ) {
            return null;
        }

        OptionGroupElement opts = new OptionGroupElement(null);
        for( Record rec : recs ) {
            // Column 0 is the query name and column 1 its id, passed to OptionElement in that
            // order.
            String queryName = rec.getString(0);
            String queryID = rec.getString(1);
            opts.addOption(new OptionElement( queryName, queryID ));
        }
        return opts;
    }
    
    /*
     * get the list of private query from the database
     */
    private static OptionGroupElement getPrivateQueryOptions( QueryBuilderData data ) {
        long userId = data.getUser().getUserDBId();
        String treeId = data.getTree().getTreeId();

        // The private query runs with the user's database id and the tree id as parameters, in
        // that order.
        Object[] params = { userId, treeId };
        OptionGroupElement opts = new OptionGroupElement("My Queries");
        // If addQuery reports false, the group is dropped by returning null.
        if (!opts.addQuery(QuerySavingHandler.SELQBMenuPri, params) ) {
            return null;
        }
        
        return opts;
    }
    
    /*
     * get the list of public query from the database
     */
    private static OptionGroupElement[] getPublicQueryOptions( QueryBuilderData data ) {
        Record[] recs = QuerySavingHandler.getPublicQueryRecords( data );
        if( recs == null ) {
            return null;
        }

        List<OptionGroupElement> optList = new ArrayList<OptionGroupElement>();
        OptionGroupElement opts = new OptionGroupElement(null);
        optList.add( opts );
        // Records are grouped by consecutive runs of the user name in column 3, so each user gets
        // exactly one group only if the records come sorted by that name. Starting from empty text
        // means that a first record with an empty user name leaves the first group's label null.
        String lastUserName = "";
        int upCnt = 0;
        for( Record rec : recs ) {
            String queryName = rec.getString(0);
            String queryID = rec.getString(1);
            String userName = rec.getString(3);  
                
            if( ! lastUserName.equals(userName) ) {
                // The first group exists before the loop and is only relabelled, while each later
                // new name opens a new group; for users A, A, B, group A gets two options and B
                // opens a second group with one.
                if( upCnt == 0 ) {
                    opts.setLabel(userName);
                } else {                        
                    opts = new OptionGroupElement( userName );
                    optList.add( opts );
                    upCnt = 0;
                }
            }
            opts.addOption( new OptionElement( queryName, queryID ) );
            lastUserName = userName;
            upCnt++;
        }
        // upCnt is zero here only when the record array was empty; the lone unlabelled group is
        // then removed, so the method returns null.
        if( upCnt == 0 ) {
            optList.remove( optList.size()-1 );
        }
        
        if( optList.size() == 0 ) {
            return null;
        }
        
        return optList.toArray( new OptionGroupElement[optList.size()] );
    }
    
}
