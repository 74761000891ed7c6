/*
 * Builds the HTML form for editing one table-report column's format settings by filling a shared
 * template. The constructor copies the column's current settings from the ColumnHandler into the
 * DRReportData under each setting's name. The form elements built in toHTML are given that same
 * data object and name. toHTML fills the template's placeholders in a fixed sequence: title,
 * heading, hidden fields, messages, font size, colors, text, number, link and grouping sections,
 * then the buttons. It returns the generated string. The constructor must run first, since it is
 * what seeds the values.
 */
package com.melbelor.reporting.drReport.tableReport.designer.view;

import static com.melbelor.reporting.drReport.tableReport.designer.model.TDModelConstants.FLOATFormat_LABELS;
import static com.melbelor.reporting.drReport.tableReport.designer.model.TDModelConstants.FLOATFormat_VALUES;
import static com.melbelor.reporting.drReport.tableReport.designer.model.TDModelConstants.FONTSIZE_VALUES;
import static com.melbelor.reporting.drReport.tableReport.designer.model.TDModelConstants.TXTALIGN_VALUES;
import static com.melbelor.reporting.drReport.tableReport.designer.model.TDModelConstants.TXTBREAK_LABELS;
import static com.melbelor.reporting.drReport.tableReport.designer.model.TDModelConstants.TXTBREAK_VALUES;

import com.melbelor.Settings;
import com.melbelor.io.IOUtil;
import com.melbelor.reporting.drReport.DRReportData;
import com.melbelor.reporting.drReport.tableReport.designer.TableDesignerServlet;
import com.melbelor.reporting.drReport.tableReport.designer.controller.ColumnHandler;
import com.melbelor.reporting.drReport.tableReport.designer.controller.TDControlConstants.DesignAction;
import com.melbelor.reporting.drReport.tableReport.designer.model.TDModelConstants.ColumnType;
import com.melbelor.reporting.drReport.tableReport.designer.model.TDModelConstants.FormatItem;
import com.melbelor.reporting.drReport.tableReport.designer.model.TDModelConstants.GroupingId;
import com.melbelor.servlet.ServletHiddenElement;
import com.melbelor.servlet.ServletMessageElement;
import com.melbelor.servlet.ServletSubmitElement;
import com.melbelor.servlet.element.ColorInputElement;
import com.melbelor.servlet.element.OptionElement;
import com.melbelor.servlet.element.OptionGroupElement;
import com.melbelor.servlet.element.SelectElement;
import com.melbelor.servlet.element.conditionalFormatting.CondFormatElement;
import com.melbelor.servlet.element.conditionalFormatting.CondFormatElement.ValueType;
import com.melbelor.utility.exception.IncorrectInputException;
import com.melbelor.utility.stringTemplate.Replacement;
import com.melbelor.utility.stringTemplate.StringTemplate;

import java.util.HashMap;
import java.util.Map;

// Builds the HTML form for editing the format settings of a column
public class ColumnForm {
	/**
	 * Shared by every instance and built once when the class loads, so the template resource and
	 * settings are read a single time. Per-call content goes into a separate Replacement, never
	 * into this object.
	 */
	private final static StringTemplate FORM_TEMPLATE; 
	static {
		String filename = "html/ColumnForm.html";
		String templateSource = IOUtil.getResource(ColumnForm.class, filename);
		Map<String, String> replacements = new HashMap<String, String>();
		// Fixed tokens are resolved at load time. Most map a form field token to the request
		// parameter name the page must use. For example, #_TEXTBreak_# becomes the TEXTBREAK enum
		// name, which is also the name compileTextFormat gives its select element.
		replacements.put("#SERVLETContext#", Settings.SERVLET_CONTEXT);
		replacements.put("#COLORPickerJScript#", 
				ColorInputElement.getHeadJavaScript() + CondFormatElement.getHeadJavaScript());
		replacements.put("#FORMActionUrl#", "com.melbelor.reporting.drReport.tableReport.designer.TableDesignerServlet");
		replacements.put("#_NODEId_#", "nodeId");
		replacements.put("#_FIELDId_#", "fieldId");
		replacements.put("#_POSIndex_#", "positionIndex");
		replacements.put("#_COLHead_#", "designObjectLabel");
		replacements.put("#_TEXTBreak_#", FormatItem.TEXTBREAK.toString());
		replacements.put("#_TEXTAlign_#", FormatItem.TEXTALIGNMENT.toString());
		replacements.put("#_FONTSize_#", FormatItem.FONTSIZE.toString());
		replacements.put("#_NUMFormat_#", FormatItem.NUMBERFORMAT.toString());
		replacements.put("#_LINK_#", FormatItem.DISPLAYASLINK.toString());
		replacements.put("#_GROUP_#", FormatItem.GROUPFUNCTION.toString());
		FORM_TEMPLATE = new StringTemplate(templateSource, replacements);
	}
	
	private DRReportData drData;
	private ColumnHandler colHandler;
 
	public ColumnForm(DRReportData data, ColumnHandler handler) {
		drData = data;
		colHandler = handler;
		// Copies each format setting into the data object keyed by its enum name, so the elements
		// built later under the same names are created from the column's current settings.
		data.setElementValue(FormatItem.BGCOLOR.toString(), 
				colHandler.getColumnFormatSetting(FormatItem.BGCOLOR));
		data.setElementValue(FormatItem.BGCONDCOLOR.toString(),
				colHandler.getColumnFormatSetting(FormatItem.BGCONDCOLOR));
		data.setElementValue(FormatItem.FONTCOLOR.toString(), 
				colHandler.getColumnFormatSetting(FormatItem.FONTCOLOR));
		data.setElementValue(FormatItem.FONTCONDCOLOR.toString(), 
				colHandler.getColumnFormatSetting(FormatItem.FONTCONDCOLOR));
		data.setElementValue(FormatItem.FONTSIZE.toString(), 
				colHandler.getColumnFormatSetting(FormatItem.FONTSIZE));
		data.setElementValue(FormatItem.GROUPFUNCTION.toString(), 
				colHandler.getColumnFormatSetting(FormatItem.GROUPFUNCTION));
		data.setElementValue(FormatItem.NUMBERFORMAT.toString(), 
				colHandler.getColumnFormatSetting(FormatItem.NUMBERFORMAT));
		data.setElementValue(FormatItem.TEXTALIGNMENT.toString(), 
				colHandler.getColumnFormatSetting(FormatItem.TEXTALIGNMENT));
		data.setElementValue(FormatItem.TEXTBREAK.toString(), 
				colHandler.getColumnFormatSetting(FormatItem.TEXTBREAK));
		// Link display is set to "y" when on and removed when off, leaving no value, just as an
		// unchecked checkbox submits nothing.
		if (colHandler.displayTextAsLink()) {
			data.setElementValue(FormatItem.DISPLAYASLINK.toString(), "y");
		} else {
			data.removeElementValue(FormatItem.DISPLAYASLINK.toString());
		}
	}
	
	public String toHTML(String title) throws IncorrectInputException {
		// A fresh Replacement per call holds all request-specific text, so the static template can
		// be shared between calls.
		Replacement templatePR = FORM_TEMPLATE.createTemplateReplacement();
		templatePR.addChildReplacement("#formTitle#", title);
		// The heading is user-entered text, so it is escaped before being placed into the HTML.
		templatePR.addChildReplacement("#colHead#", escapeHtml(colHandler.getColumnHeading()));
		
		// The hidden fields carry SUBMIT_DESIGN as the default event, together with the editor
		// frame's id.
		String defaultEvent = DesignAction.SUBMIT_DESIGN.toString();
		String value = TableDesignerServlet.EDITOR_FRAME.getId();
		ServletHiddenElement hiddenFields = new ServletHiddenElement(drData, defaultEvent, value);
		value = hiddenFields.toString();
		templatePR.addChildReplacement("#servletHiddenEle#", value);
		templatePR.addChildReplacement("#nodeId#", colHandler.getColumnNodeId());
		templatePR.addChildReplacement("#fieldId#", colHandler.getColumnFieldId());
		templatePR.addChildReplacement("#posIndex#", Integer.toString(colHandler.getPositionIndex()));
		
		// The messages token is always filled, with an empty string when there are no messages, so
		// the raw token never appears in the output.
		value = "";
		if (drData.getMessages().size() > 0) {
			ServletMessageElement msgEle = new ServletMessageElement(drData);
			value = msgEle.toString();
		}
		templatePR.addChildReplacement("#messages#", value);

		String pnam = FormatItem.FONTSIZE.toString();
		// The same array serves as labels and values, so the displayed font size equals the
		// submitted one.
		SelectElement selEle = new SelectElement(drData, pnam, FONTSIZE_VALUES, FONTSIZE_VALUES);
		// registerChildReplacement opens a nested section whose own tokens are then filled.
		// addChildReplacement fills a token directly with a string.
		Replacement fSizeSec = templatePR.registerChildReplacement("#fontSizeSec#");
		fSizeSec.addChildReplacement("#fontSizeEle#", selEle.toString());
		
		compileColorPicker(templatePR);
		compileTextFormat(templatePR);
		compileNumberFormat(templatePR);
		compileLinkFormat(templatePR);
		compileGroupingSelect(templatePR);
		compileSubmitButtons(templatePR);
		
		return FORM_TEMPLATE.generateString(templatePR);
	}
	
	/**
	 * Replaces the five HTML-special characters with entities and passes all others through. For
	 * example, A<B & "C" becomes A&lt;B &amp; &quot;C&quot;. A null input returns null.
	 */
	static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
	
	private void compileTextFormat(Replacement templatePR) {
		String pnam = FormatItem.TEXTBREAK.toString();
		// Unlike font size, text break uses separate label and value arrays, so the option text
		// shown can differ from the value submitted.
		SelectElement selEle = new SelectElement(drData, pnam, TXTBREAK_LABELS, TXTBREAK_VALUES);
		Replacement tBreakSec = templatePR.registerChildReplacement("#textBreakSec#");
		tBreakSec.addChildReplacement("#textBreakEle#", selEle.toString());

		pnam = FormatItem.TEXTALIGNMENT.toString();
		selEle = new SelectElement(drData, pnam, TXTALIGN_VALUES, TXTALIGN_VALUES);
		Replacement tAlignSec = templatePR.registerChildReplacement("#textAlignSec#");
		tAlignSec.addChildReplacement("#textAlignEle#", selEle.toString());
	}
	
	private void compileNumberFormat(Replacement templatePR) {
		// Only FLOAT and MODIFIERFLOAT columns get a number-format select. For every other type
		// the section is filled with an empty string, so it drops out of the page.
		if (colHandler.getColumnType() == ColumnType.FLOAT ||
				colHandler.getColumnType() == ColumnType.MODIFIERFLOAT) {
			String pnam = FormatItem.NUMBERFORMAT.toString();
			SelectElement selEle = new SelectElement(drData, pnam, FLOATFormat_LABELS, FLOATFormat_VALUES);
			Replacement nFormatSec = templatePR.registerChildReplacement("#numFormatSec#");
			nFormatSec.addChildReplacement("#numFormatEle#", selEle.toString());
		} else {
			templatePR.addChildReplacement("#numFormatSec#", "");
		}

	}

	private void compileLinkFormat(Replacement templatePR) {
		// The link checkbox section appears only for columns that have a link. Its checked state
		// comes from displayTextAsLink, not from the data object.
		if (colHandler.hasLink()) {
			Replacement linkCheck = templatePR.registerChildReplacement("#linkSec#");
			if (colHandler.displayTextAsLink()) {
				linkCheck.addChildReplacement("#checkLink#", "checked");
			} else {
				linkCheck.addChildReplacement("#checkLink#", "");
			}
		} else {
			templatePR.addChildReplacement("#linkSec#", "");
		}
		
	}
	
	private void compileColorPicker(Replacement templatePR) {
		// Chooses the value type for conditional coloring. INTEGER, FLOAT and MODIFIERFLOAT map to
		// NUMERIC and STRING maps to STRING. Any other column type leaves it null, so both pickers
		// are rendered without a CondFormatElement.
		ValueType type = null;
		if (colHandler.getColumnType() == ColumnType.INTEGER ||
				colHandler.getColumnType() == ColumnType.FLOAT ||
				colHandler.getColumnType() == ColumnType.MODIFIERFLOAT) {
			type = ValueType.NUMERIC;
		} else if (colHandler.getColumnType() == ColumnType.STRING) {
			type = ValueType.STRING;
		}
		
		Replacement colSec = templatePR.registerChildReplacement("#fontColorSec#");
		// One ColorInputElement serves both pickers. Its onload script and HTML are captured under
		// the FONTCOLOR name before setName switches it to BGCOLOR. Renaming it earlier would
		// render two background pickers.
		ColorInputElement colorPicker = new ColorInputElement(drData, FormatItem.FONTCOLOR.toString(), "#000000");
		String onLoadScript = colorPicker.getOnLoadJavaScript();
		String colorPickStrg = colorPicker.toString();
		if (type != null) {
			CondFormatElement cfe = new CondFormatElement(drData, FormatItem.FONTCONDCOLOR.toString(), type, null);
			colorPickStrg += cfe.toString();
		}
		colSec.addChildReplacement("#fontColorPicker#", colorPickStrg);
		
		colSec = templatePR.registerChildReplacement("#bgColorSec#");
		colorPicker.setName(FormatItem.BGCOLOR.toString());
		colorPicker.setDefaultColor("#FFFFFF");
		// The onload scripts of both pickers are concatenated and later placed into the single
		// #colorOnLoad# token.
		onLoadScript += colorPicker.getOnLoadJavaScript();
		colorPickStrg = colorPicker.toString();
		if (type != null) {
			CondFormatElement cfe = new CondFormatElement(drData, FormatItem.BGCONDCOLOR.toString(), type, null);
			colorPickStrg += cfe.toString();
		}
		colSec.addChildReplacement("#bgColorPicker#", colorPickStrg);

		templatePR.addChildReplacement("#colorOnLoad#", onLoadScript);
	}

	private void compileGroupingSelect(Replacement templatePR) {
		String pnam = FormatItem.GROUPFUNCTION.toString();
		// Options follow the order returned by getValidGroupings. Each option shows the grouping's
		// label and submits its enum name.
		GroupingId[] gid = colHandler.getValidGroupings();
		SelectElement selEle = new SelectElement(drData, pnam);
		// All grouping options go into one option group created with a null argument.
		OptionGroupElement optGrp = new OptionGroupElement(null);
		for (int i=0; i<gid.length; i++) {
			optGrp.addOption(new OptionElement(gid[i].getLabel(), gid[i].toString()));
		}
		selEle.addOptionGroup(optGrp);
		Replacement groupSec = templatePR.registerChildReplacement("#groupSec#");
		groupSec.addChildReplacement("#groupEle#", selEle.toString());
	}
	
	private void compileSubmitButtons(Replacement templatePR) {
		// reset to default format button
		String event = DesignAction.RESET_DESIGN.toString();
		// The reset button submits RESET_DESIGN and is the only button given an explicit tab index
		// (0).
		ServletSubmitElement sEle = new ServletSubmitElement(drData, "Default Format", event);
		sEle.setTabIndex(0);
		sEle.setCSSClass("button");
		templatePR.addChildReplacement("#resetEle#", sEle.toString());
		
		// submit button
		event = DesignAction.SUBMIT_DESIGN.toString();
		sEle = new ServletSubmitElement(drData, "Submit", event);
		sEle.setCSSClass("button");
		templatePR.addChildReplacement("#submitEle#", sEle.toString());

		// cancel button
		event = DesignAction.CANCEL_DESIGN.toString();
		sEle = new ServletSubmitElement(drData, "Cancel", event);
		sEle.setCSSClass("button");
		templatePR.addChildReplacement("#cancelEle#", sEle.toString());

	}
}
