package com.melbelor.registration.dataLoader.gui.dataLoaderForms;

import com.melbelor.registration.dataLoader.data.DataRecord;
import com.melbelor.utility.stringTemplate.Replacement;
import com.melbelor.utility.stringTemplate.StringTemplate;

import java.util.Iterator;

/**Fills the requested report block of the form with the loaded record:
 * each {@code #tag#} there gets the record's value of that input or output tag.
 */
public class SimpleDataLoaderForm extends DataLoaderForm {

	public SimpleDataLoaderForm(StringTemplate template) {
		super(template);
	}

	@Override
	protected void replaceTemplateVars(DataLoaderData data, Replacement templatePR, String reportTemplateName) {
		if (reportTemplateName == null) return;
		DataRecord rec = data.getRecord();
		if (rec == null) {
			templatePR.addChildReplacement(reportTemplateName, "");
			return;
		}
		Replacement report = templatePR.registerChildReplacement(reportTemplateName);
		for (Iterator<String> it = rec.getNames(); it.hasNext();) {
			String name = it.next();
			String val = rec.getValue(name);
			report.addChildReplacement('#' + name + '#', val == null ? "" : val.replace("&", "&amp;").replace("<", "&lt;"));
		}
	}
}
