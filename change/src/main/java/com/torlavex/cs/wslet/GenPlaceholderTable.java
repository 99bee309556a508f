package com.torlavex.cs.wslet;

import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.report.KeywordLexer;
import com.torlavex.cs.report.Placeholder;
import com.torlavex.cs.util.AlphanumComparator;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.PromptingQueryDef;
import com.torlavex.cs.util.velocitytools.HtmlOption;
import com.torlavex.cs.util.velocitytools.VelocityTool;
import com.torlavex.cs.util.velocitytools.VelocityUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.velocity.VelocityContext;

/**
 * A wslet that generates a table of input elements.  This table is where the
 * user assigns data types (and possibly match attributes) to "???" placeholder
 * values.  The input elements within the table are populated during the
 * submission of the table.
 * <P>
 * Input:
 * <UL>
 *   <LI>String QUERY_STRING: A query string with one or more "???" placeholders
 *   <LI>String ATTRIBUTE_DATA: The name (like "SOURCE_ATTRIBUTES") of a ValueListbox
 *                              whose values represent the attibutes the user can 
 *                              choose from when associating an attribute with a 
 *                              placeholder.
 *   <LI>PromptingQueryDef PROMPTING_QUERY_DEF: A represntation of the prompting query
 *                                              def associated with the displayed
 *                                              query.  The type and matched attributes
 *                                              are the default values.
 * </UL>
 * Output:
 * <UL>
 * <LI>printed/generated output: the table
 * </UL>
 */
public class GenPlaceholderTable extends Wslet {

	public static final String SCCS_ID = "@(#) %full_filespec: GenPlaceholderTable.java,13:java:W#1 %";

	protected String doRun() throws WsletException {

		// get globals
		final String qs = (String) getGlobalParam("QUERY_STRING");

		if (qs == null)
			throw new NullPointerException("missing QUERY_STRING");

		final String attrData = (String) getGlobalParam("ATTRIBUTE_DATA");

		if (attrData == null)
			throw new NullPointerException("missing ATTRIBUTE_DATA: should be "
				+ "ValueListbox name like 'QUERIABLE_ATTRIBUTES'");

		// PROMPTING_QUERY_DEF is optional. When it is null, every placeholder is built from
		// defaults.
		PromptingQueryDef pqd = (PromptingQueryDef) getGlobalParam("PROMPTING_QUERY_DEF");

		// extract placeholders from query-string
		final KeywordLexer kl = KeywordLexer.forIntKeywords(qs);

		final List<String> names = kl.getKeywordNames();

		// Names are sorted before numbering, so default labels follow this order.
		Collections.sort(names, new AlphanumComparator());

		// using prompting query def knowledge or by extension the query string, create representation
		List<Placeholder> placeholders = new ArrayList<Placeholder>();

		// The counter starts at 1 and advances only for default placeholders. For example, with
		// names a, b, c where only b is stored in the definition, a gets label number 1 and c gets
		// 2.
		int i = 1;

		for (String name : names) {

			Placeholder placeholder = null;

			// A placeholder stored in the prompting definition keeps its own type, attribute and
			// label, and no number is used up.
			if (pqd != null) {
				placeholder = pqd.getPlaceholder(name);
				if (null != placeholder) {
					placeholders.add(placeholder);
					continue;
				}
			}

			// going with a default placeholder
			placeholder = new Placeholder(name);

			placeholder.setLabel(PTUtility.getSystemData().getResourceString("defaultPlacholderKeywordLabelX", new Integer(i++)));

			placeholders.add(placeholder);
		}

		// we don't want any "stale" placeholders -- ones based off of attributes that do not exist anymore,
		// so find all such instances and convert them to just plain string placeholders
		final ConfigEntry attrs = PTUtility.getSystemData().GetValueListBoxEntry(attrData);

		// This must run before the bean is built, so that placeholders naming attributes missing
		// from the list box reach the template as string placeholders.
		convertStalePlaceholdersToStrings(placeholders, attrs);

		PlaceholderTableBean bean = new PlaceholderTableBean(placeholders,
			getAttributeOptions(attrs), getTypeOptions());

		VelocityContext context = new VelocityContext();

		context.put("placeholderTableBean", bean);
		context.put("tool", new VelocityTool());

		final String template = "user_framework/placeholder_table.vm";

		return VelocityUtils.mergeAsString(context, template);
	}

	/**
	 * converts stale placeholders (CR attributes that no longer exist) to just plain string
	 * placeholders.
	 *
	 * @param placeholders
	 * @param attrs
	 */
	private static void convertStalePlaceholdersToStrings(List<Placeholder> placeholders, ConfigEntry attrs) {
		// Lookups are by value, which is the attribute name, not by label.
		final Set<String> set = new HashSet<String>();

		if (null != attrs)
			for (int i=0; i < attrs.SizeValues(); i++)
				set.add(attrs.GetValuebyIndex(i));

		for (Placeholder p : placeholders)
			if (p.isAttributeBased() && ! set.contains(p.getAttributeOrType())) {
				p.setAttributeBased(false);
				// The old attribute name is read before the type is overwritten. It then becomes
				// the label, so the user still sees which attribute it was.
				String attr = p.getAttributeOrType();
				p.setAttributeOrType("CCM_STRING");
				p.setLabel(attr);
			}
		
	}

	/**
	 * Intended for the specification of placeholder data types.
	 *
	 * @return a representation of the known placeholder types
	 */
	private static List<HtmlOption> getTypeOptions() {
		List<HtmlOption> options = new ArrayList<HtmlOption>();

		// The values are the type constants stored on placeholders. CCM_STRING is also the type
		// given to stale placeholders above.
		options.add(new HtmlOption(PTUtility.getSystemData().getResourceString("lbl00174"), "CCM_STRING"));
		options.add(new HtmlOption(PTUtility.getSystemData().getResourceString("lbl00175"), "CCM_DATE"));
		options.add(new HtmlOption(PTUtility.getSystemData().getResourceString("lbl00176"), "CCM_LISTBOX"));

		return options;
	}

	/**
	 * @return a representation of the known attributes from which to choose when specifying
	 *         attribute-based placeholders
	 */
	private static List<HtmlOption> getAttributeOptions(final ConfigEntry attrs) {

		// A null entry, as for an unknown list box name, gives an empty option list instead of
		// failing.
		if (null == attrs)
			return Collections.emptyList();

		final List<HtmlOption> options = new ArrayList<HtmlOption>(attrs.SizeValues());

		for (int i = 0; i < attrs.SizeValues(); ++i) {
			String label = attrs.GetLabelbyIndex(i);
			String value = attrs.GetValuebyIndex(i);
			options.add(new HtmlOption(label, value));
		}

		// Options are sorted by HtmlOption's natural order, not the list box order.
		Collections.sort(options);

		return options;
	}

	/**
	 * A class used for populating a velocity template.
	 */
	public static class PlaceholderTableBean {

		private final List<HtmlOption> attributeOptions;
		private final List<HtmlOption> typeOptions;
		private final List<Placeholder> placeholders;

		public PlaceholderTableBean(List<Placeholder> placeholders,
			List<HtmlOption> attributeOptions, List<HtmlOption> typeOptions) {
			// The lists are copied and the getters return read-only views. The template cannot
			// change them, and later changes to the caller's lists do not show through.
			this.placeholders = new ArrayList<Placeholder>(placeholders);
			this.attributeOptions = new ArrayList<HtmlOption>(attributeOptions);
			this.typeOptions = new ArrayList<HtmlOption>(typeOptions);
		}

		public List<HtmlOption> getAttributeOptions() {
			return Collections.unmodifiableList(this.attributeOptions);
		}

		public List<Placeholder> getPlaceholders() {
			return Collections.unmodifiableList(this.placeholders);
		}

		public List<HtmlOption> getTypeOptions() {
			return Collections.unmodifiableList(this.typeOptions);
		}
	}
}
