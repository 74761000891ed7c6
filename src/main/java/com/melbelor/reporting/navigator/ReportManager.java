/*
 * Keeps report generators by id and builds report output data for a selected full report id. A
 * single static instance, MANAGER, gets the table generator in its static block.
 * createReportOutputData finds the generator and definition and has the generator create the data.
 * It then attaches the frame handlers the generator supplies for this manager's id and hands the
 * data to ServletBase. getReportOptionGroupsElements turns every generator's definitions into
 * grouped select options.
 */
package com.melbelor.reporting.navigator;

import com.melbelor.reporting.ReportingDataInterface;
import com.melbelor.reporting.drReport.tableReport.tableGenerator.TableGenerator;
import com.melbelor.servlet.EventHandler;
import com.melbelor.servlet.Frame;
import com.melbelor.servlet.ServletBase;
import com.melbelor.servlet.element.OptionElement;
import com.melbelor.servlet.element.OptionGroupElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportManager {
	/**
	 * Static fields and blocks initialize in textual order, so MANAGER already exists when the
	 * block below registers into it.
	 */
	public final static ReportManager MANAGER = new ReportManager("test");
	static {
		// the generators, registered however the session starts
		MANAGER.register(TableGenerator.TBLGenerator);
	}

	private final Map<String,ReportGenerator<? extends ReportOutputDataInterface>> generators;

	private final String managerId;
	 	
	private ReportManager(String id) {
		generators = new HashMap<>();
		managerId = id;
	}
	
	public void register(ReportGenerator<? extends ReportOutputDataInterface> generator) {
		// A generator whose id is already present replaces the earlier one.
		generators.put(generator.getGeneratorID(), generator);
	}
	
	public ReportOutputDataInterface createReportOutputData(ReportingDataInterface srcData, String fullId) {		
		// Splits at the first separator: tbl/a/b gives generator tbl and report a/b. An id with no
		// separator makes substring throw StringIndexOutOfBoundsException.
		String generatorID = fullId.substring(0,fullId.indexOf(ReportDefinition.IDSeparator));
		String reportID = fullId.substring(generatorID.length()+1);
		
		// An unregistered generator id yields null here.
		ReportGenerator<? extends ReportOutputDataInterface> rg = generators.get(generatorID);
		ReportDefinition rd = rg.getReportDefinition(reportID);
			
		ReportOutputDataInterface newData = rg.createReportData(srcData, rd);
		// The map from getEventHandlers holds the main frame and each default frame, renamed with
		// managerId plus the generator prefix unless named _top. It also holds the report frame
		// bound to the generator itself.
		for (Map.Entry<Frame,EventHandler<? extends ReportOutputDataInterface>> frmHdlr :  rg.getEventHandlers(managerId).entrySet()) {
			newData.addEventHandler(frmHdlr.getKey(), frmHdlr.getValue());				
		}
		ServletBase.setNewApplicationData(newData);
		return newData;	
	}
	
	public ReportDefinition[] getReportDefinitions(ReportingDataInterface rdata) {
		ArrayList<ReportDefinition> rpts = new ArrayList<>(200);
		// HashMap iteration gives no fixed generator order; the grouping below supplies the
		// display order.
		for (ReportGenerator<? extends ReportOutputDataInterface> rg : generators.values()) {
			ReportDefinition[] rfs = rg.getReportDefinitions(rdata);
			rpts.addAll(Arrays.asList(rfs));			
		}		
		return rpts.toArray(new ReportDefinition[rpts.size()]);
	}
	
	/**
	 * Official reports go into one unnamed group, private ones into My Reports, and public ones
	 * into one group per owner; empty groups are left out. For example, A official, B private, and
	 * C and D public by owner x give [unnamed{A}, My Reports{B}, x{C, D}].
	 */
	public OptionGroupElement[] getReportOptionGroupsElements(ReportingDataInterface rdata) {
		ReportDefinition[] rfs = getReportDefinitions(rdata);
		List<OptionGroupElement> rfList = new ArrayList<>();
		List<OptionElement> offReports = new ArrayList<>();		
		List<OptionElement> privReports = new ArrayList<>();
		Map<String,OptionGroupElement> pubReports = new HashMap<>();
		
	    for(ReportDefinition rf :  rfs) {
	    	String id = new StringBuilder(20).append(rf.getReportId()).toString();
	    	ReportDefinition.AccessLevel accessLevel = rf.getAccessLevel();
	    	
	    	if (ReportDefinition.AccessLevel.OFFICIAL == accessLevel) {	    		
	    		offReports.add(new OptionElement(rf.getReportName(),id));
	        }	else {
	        	if (ReportDefinition.AccessLevel.PRIVATE== accessLevel) {	    
	        		privReports.add(new OptionElement(rf.getReportName(),id));	    			
	        	}	else {
	        		String owner = rf.getOwnerName();
	        		OptionGroupElement pubOGE = pubReports.get(owner);
	        		if (pubOGE==null) {
	        			pubOGE = new OptionGroupElement(owner);
	        			pubReports.put(owner, pubOGE);
	        		}		        	
	        		pubOGE.addOption(new OptionElement(rf.getReportName(),id));
	        	}
	        }
	    }		    
    	if (offReports.size()>0) {
    		OptionGroupElement oge = new OptionGroupElement(null);
    		oge.addOption(offReports.toArray(new OptionElement[offReports.size()]));
    		oge.sortOptionElement();
    		rfList.add(oge); 
    	}
    	if (privReports.size()>0) {
    		OptionGroupElement oge = new OptionGroupElement("My Reports"); //TODO make it common message
    		oge.addOption(privReports.toArray(new OptionElement[privReports.size()]));
    		oge.sortOptionElement();
    		rfList.add(oge);    		
    	}
    	if (pubReports.size()>0) {
    		OptionGroupElement[] oegs = new OptionGroupElement[pubReports.size()];
    		OptionGroupElement[] pubOGEs = pubReports.values().toArray(oegs);    		
    		// Arrays.sort orders the owner groups and requires OptionGroupElement to be
    		// Comparable.
    		Arrays.sort(pubOGEs);
    		rfList.addAll(Arrays.asList(pubOGEs));    		
    	}
		return rfList.toArray(new OptionGroupElement[rfList.size()]);
	}
			
	/**
	 * Returns null for an unregistered id.
	 */
	public ReportGenerator<? extends ReportOutputDataInterface> getReportGenerator(String generatorId){
		return generators.get(generatorId);
	}
}
