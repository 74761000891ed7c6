package com.melbelor.reporting.drReport.tableReport.tableGenerator;

import com.melbelor.Settings;
import com.melbelor.io.IOUtil;
import com.melbelor.reporting.RemoveOption;
import com.melbelor.reporting.SortOption;
import com.melbelor.reporting.navigator.PageNavigatorData;
import com.melbelor.reporting.navigator.ReportOutputDataInterface;
import com.melbelor.servlet.ServletBase;
import com.melbelor.utility.exception.IncorrectInputException;
import com.melbelor.utility.stringTemplate.Replacement;
import com.melbelor.utility.stringTemplate.StringTemplate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Java scripts for the context menu popups in the column headers
 */
public class ColumnMenuScripts {
	public static enum POPUPMenuType {
		NUMERIC(NUMERICPopup),
		STRING(STRINGPopup),
		DATE(DATEPopup);
		private final String jScriptName;
		private POPUPMenuType(String jScriptName) {
			this.jScriptName=jScriptName;
		}
		public String getJScriptName() {
			return jScriptName;
		}
	}
	private static final String NUMERICPopup="numericPopup";
	private static final String STRINGPopup="stringPopup";
	private static final String DATEPopup="datePopup";
	public final static String HEADSectionText;
	private final static StringTemplate BODYSectionTemplate;
	private final static StringTemplate COLUMNHeadTemplate;
	private final static StringTemplate VCOLUMNSetHeadTemplate;
	static {
		final String filename="ColumnMenuScriptsYUI.html";
		String text=IOUtil.getResource(ColumnMenuScripts.class, filename);
		Map<String,String> replacements =new HashMap<String,String>();
		replacements.put("#SERVLETContext#", Settings.SERVLET_CONTEXT);
		
		replacements.put("#NUMERICPopup#", NUMERICPopup);
		replacements.put("#STRINGPopup#", STRINGPopup);
		replacements.put("#DATEPopup#", DATEPopup);
		
		replacements.put("#_SORTOption_#", "sortOption");
		replacements.put("#_FIELDId_#", "columnIndex");
		replacements.put("#_ENGINENodeIndex_#", "engNodeIdx");
		
		replacements.put("#MINAsc#", SortOption.MIN_ASC.toString());
		replacements.put("#MINDesc#", SortOption.MIN_DESC.toString());
		replacements.put("#MAXAsc#", SortOption.MAX_ASC.toString());
		replacements.put("#MAXDesc#", SortOption.MAX_DESC.toString());
		replacements.put("#AVGAsc#", SortOption.AVG_ASC.toString());
		replacements.put("#AVGDesc#", SortOption.AVG_DESC.toString());
		replacements.put("#MEDAsc#", SortOption.MED_ASC.toString());
		replacements.put("#MEDDesc#", SortOption.MED_DESC.toString());
		replacements.put("#GAVGAsc#", SortOption.GAVG_ASC.toString());
		replacements.put("#GAVGDesc#", SortOption.GAVG_DESC.toString());
		replacements.put("#SDEVAsc#", SortOption.SDEV_ASC.toString());
		replacements.put("#SDEVDesc#", SortOption.SDEV_DESC.toString());
		replacements.put("#COUNTAsc#", SortOption.COUNT_ASC.toString());
		replacements.put("#COUNTDesc#", SortOption.COUNT_DESC.toString());
		replacements.put("#COUNTDistAsc#", SortOption.COUNTDIST_ASC.toString());
		replacements.put("#COUNTDistDesc#", SortOption.COUNTDIST_DESC.toString());
		replacements.put("#SUMAsc#", SortOption.SUM_ASC.toString());
		replacements.put("#SUMDesc#", SortOption.SUM_DESC.toString());
		replacements.put("#LENAsc#", SortOption.LEN_ASC.toString());
		replacements.put("#LENDesc#", SortOption.LEN_DESC.toString());
		
		replacements.put("#_RMOption_#", "rmOption");
		replacements.put("#rmNAvail#", RemoveOption.REMOVE_NOT_AVIAL.toString());
		replacements.put("#rmAvail#", RemoveOption.REMOVE_AVAIL.toString());
		
		
		StringTemplate template=new StringTemplate(text, replacements);
		HEADSectionText= template.getSubTemplate("#HEADSectionText#");
		text= template.getSubTemplate("#BODYSectionTemplate#");
		BODYSectionTemplate=new StringTemplate(text);
		text =template.getSubTemplate("#COLUMNHeadText#");
		COLUMNHeadTemplate=new StringTemplate(text);
		text =template.getSubTemplate("#VSETColumnHeadText#");
		VCOLUMNSetHeadTemplate=new StringTemplate(text);		
	}
	public static  String getBodySectionText(ReportOutputDataInterface tData) throws IncorrectInputException {
		PageNavigatorData navigator= tData.getNavigatorData();
		String servletUrl= navigator.getServletURL();
		Replacement templatePR=BODYSectionTemplate.createTemplateReplacement();
		String url= servletUrl+'?'+ServletBase.getURLPostfix(tData, "sortHits","rf");
		templatePR.addChildReplacement("#sortReportURL#", url);
		url= servletUrl+'?'+ServletBase.getURLPostfix(tData, "rmHits","rf");
		templatePR.addChildReplacement("#removeReportURL#", url);
		templatePR.addChildReplacement("#scrollerFrame#", tData.getFrame("sf").getName());
		return BODYSectionTemplate.generateString(templatePR);
	}
	
	
	public static String getMenuPopUpColumnHead(ColumnMenuScripts.POPUPMenuType popup, String colLabel, String fieldId, int engineNodeIndex) throws IncorrectInputException  {
		Replacement templatePR= COLUMNHeadTemplate.createTemplateReplacement();
		templatePR.addChildReplacement("#popupName#", popup.getJScriptName());
		templatePR.addChildReplacement("#fieldId#", fieldId);
		templatePR.addChildReplacement("#engineNodeIndex#", String.valueOf(engineNodeIndex));
		templatePR.addChildReplacement("#colLabel#", colLabel);
		return COLUMNHeadTemplate.generateString(templatePR);
	}
	
	public static String getMenuPopUpVColumnSetHead(int colSetIdx, String colSetLabel, int engineNodeIndex,
			List<String> colLabels, List<String> colFldIds, List<POPUPMenuType> colPopupTypes) {
		assert colPopupTypes.size()==colLabels.size();
		assert colPopupTypes.size()==colFldIds.size();
		
		StringBuilder sb=new StringBuilder(colPopupTypes.size()*40);
		sb.append('[');
		for(int i=0; i<colPopupTypes.size(); i++) {
			sb.append("[\"").append(jsEscape(colLabels.get(i))).append("\",\"").append(colFldIds.get(i)).append("\",")
				.append(colPopupTypes.get(i).getJScriptName()).append("Desc],");
		}
		sb.setCharAt(sb.length()-1, ']');
		
		Replacement templatePR= VCOLUMNSetHeadTemplate.createTemplateReplacement(); 
		templatePR.addChildReplacement("#colSetIdx#", String.valueOf(colSetIdx));
		templatePR.addChildReplacement("#engineNodeIndex#", String.valueOf(engineNodeIndex));
		templatePR.addChildReplacement("#fieldList#", sb.toString());
		templatePR.addChildReplacement("#colSetLabel#", colSetLabel);
		try {
			return VCOLUMNSetHeadTemplate.generateString(templatePR);
		} catch (IncorrectInputException e) {
			throw new Error(e); 
		}
	}
	
	private static String jsEscape(String s) {
		if (s == null) return null;
		StringBuilder b = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\': b.append("\\\\"); break;
				case '"': b.append("\\\""); break;
				case '\'': b.append("\\u0027"); break;
				case '\n': b.append("\\n"); break;
				case '\r': b.append("\\r"); break;
				case '<': b.append("\\u003C"); break;
				default: b.append(c);
			}
		}
		return b.toString();
	}
}
