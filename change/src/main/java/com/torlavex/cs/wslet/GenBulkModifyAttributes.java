package com.torlavex.cs.wslet;

import com.torlavex.cs.bulk.BulkModifyUtils;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.velocitytools.HtmlOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This wslet generates a Javascript Array of Objects
 * containing information about Source attributes
 * that are bulk modifiable.
 */
public class GenBulkModifyAttributes extends Wslet {

	public static final String SCCS_ID = "@(#) %full_filespec: GenBulkModifyAttributes.java,10:java:W#1 %";

	protected String doRun() throws WsletException {
		String jsId = (String) getLocalParam("JAVASCRIPT_IDENTIFIER");
		if (jsId == null)
			throw new NullPointerException("missing JAVASCRIPT_IDENTIFIER");

		//For each of the source attributes that are bulk modifiable a Object containing
		//the attribute name and label is added to the script
		StringBuilder buf = new StringBuilder(1024);
		// The array is declared even when no attribute qualifies, so the script always defines
		// jsId, possibly as an empty array.
		buf.append("var ").append(jsId).append(" = new Array();").append(PTUtility.Line_Separator);

		ConfigEntry source_attributes = PTUtility.getSystemData().GetValueListBoxEntry("SOURCE_ATTRIBUTES");
		List<HtmlOption> filteredAttributes = findBulkModifiableAttributes(source_attributes);
		// Sorting uses HtmlOption's natural order. The indexes written below follow this sorted
		// order, not the list box order.
		Collections.sort(filteredAttributes);

		for (int i = 0; i < filteredAttributes.size(); i++) {
			HtmlOption attribute = filteredAttributes.get(i);

			String attribute_name = attribute.getValue();
			String attribute_label = attribute.getText();

			buf.append(jsId + "[" + i + "] = new Object();").append(PTUtility.Line_Separator);
			// Name and label are written in escape16 form and decoded by unescape in the browser,
			// rather than embedded as raw text.
			buf.append(jsId + "[" + i + "].name = unescape(\'" + PTUtility.escape16(attribute_name) + "\');").append(PTUtility.Line_Separator);
			buf.append(jsId + "[" + i + "].label = unescape(\'" + PTUtility.escape16(attribute_label) + "\');").append(PTUtility.Line_Separator);
		}
		return buf.toString();
	}

	/**
	 * Filters a list of attributes down to only those containing
	 * bulk modifiable attributes.
	 *
	 * @param attributes - A list of candidate attributes to be bulk modified.
	 *
	 * @return A list of bulk modifiable attributes.
	 */
	private static List<HtmlOption> findBulkModifiableAttributes(ConfigEntry attributes) {
		// The list box order is kept here. Label and value come from the same index, so each
		// option pairs them correctly.
		BulkModifyUtils utils = new BulkModifyUtils();
		List<HtmlOption> filtered = new ArrayList<HtmlOption>();

		for (int i = 0; i < attributes.SizeValues(); i++) {
			String attribute_name = attributes.GetValuebyIndex(i);
			// Only values that BulkModifyUtils accepts are kept. An empty list box gives an empty
			// list.
			if (utils.isBulkModifiableAttribute(attribute_name))
				filtered.add(new HtmlOption(attributes.GetLabelbyIndex(i),
				                             attribute_name));
		}
		return filtered;
	}
}
