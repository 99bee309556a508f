/*
 * Captures one sub report attached to a report definition at a given relation index. It reads the
 * relation name and definition, looks up the matching problem, task or object config entry, and
 * copies that entry's templates, attribute list and sort order. Ad hoc relation reports instead
 * take the attribute and sort lists from the parent report's XML, and for relation indexes above 0
 * the name as well, writing the lists into the sub report's config entry before building from it.
 * The two AsString methods serialize those lists as pipe-separated, colon-joined triples.
 */
package com.torlavex.cs.config;

import com.torlavex.cs.report.builder.ReportMgr;
import com.torlavex.cs.util.PTUtility;

import java.util.ArrayList;

public class SubReportEntry
{
	private String				relation;
	private String				relationDefinition;
	private int					definitionType;
	private String				name;
	private String				mainTemplate;
	private String				headerTemplate;
	private String				attributeTemplate;
	private String				imageTemplate;
	private String				groupTemplate;
	private String				autoAttributeTemplate;
	private String				footerTemplate;
	private String				groupBy;
	private String				customWslet;
	private String				xmlContent;
	private String				spanAttributeTemplate;
	private String				labelTemplate;
	private String				autoLabelTemplate;
	private ArrayList<ReportingAttr> attributes;
	private ArrayList<ReportSortOrder> sortOrder;



	/**
	 * If adeftype matches none of the three ids, or the lookup returns null, the constructor
	 * returns early with only relation and relationDefinition set. definitionType then stays 0 and
	 * the attribute and sort lists stay null.
	 */
	public SubReportEntry(ConfigEntry reportDef, ConfigEntry subReportDef, ConfigFile from, int relationIndex, int adeftype )
	{
		relation =reportDef.GetRelationName(relationIndex);
		relationDefinition = reportDef.GetRelationDef(relationIndex);

		ConfigEntry subReportConfig = null;

		// 17 = problem report, 18 = task report, 19 = object report
		switch (adeftype)
		{
			case PTUtility.id_PROBLEM:
				subReportConfig = from.GetProblemEntry(relationDefinition);
				break;
			case PTUtility.id_TASK:
				subReportConfig = from.GetTaskEntry(relationDefinition);
				break;
			case PTUtility.id_OBJECT:
				subReportConfig = from.GetObjectEntry(relationDefinition);
				break;
		}

		if (subReportConfig == null)
			return;
		definitionType=adeftype;
		mainTemplate=subReportConfig.GetMainTemplate();
		headerTemplate=subReportConfig.GetHdrTemplate();
		attributeTemplate=subReportConfig.GetAttrTemplate();
		imageTemplate=subReportConfig.GetImgTemplate();
		groupTemplate=subReportConfig.GetGroupTemplate();
		autoAttributeTemplate=subReportConfig.GetAutoAttrTemplate();
		footerTemplate=subReportConfig.GetFtrTemplate();
		groupBy=subReportConfig.GetGroupBy();
		customWslet=subReportConfig.GetCustomWslet();
		xmlContent=subReportConfig.GetXmlContent();
		spanAttributeTemplate=subReportConfig.GetSpanAttrTemplate();
		labelTemplate=subReportConfig.GetLabelTemplate();
		autoLabelTemplate=subReportConfig.GetAutoLabelTemplate();

		if(ReportMgr.isAdhocRelationReport(reportDef))
		{
			//Relation index 0 takes the name from the sub report definition itself; later
			//relations take it from the ad hoc report's XML content
			if(relationIndex == 0)
				name = subReportConfig.GetName();
			else
			{
				// The XML indexes its sub reports from zero starting at relation 1, so
				// relationIndex 2 reads entry 1.
				name=new ReportMgr().getSubReportName(reportDef.getAdhocRelRptXmlContent(), relationIndex - 1);  
			}
			// These overwrite the attribute and sort settings stored on subReportConfig itself,
			// then build the lists from it.
			buildAttributesForAdhocRelRpt(reportDef, subReportConfig, relationIndex);
			buildSortOrderForAdhocRelRpt(reportDef, subReportConfig, relationIndex);
		}
		else
		{
			name=subReportConfig.GetName();
			buildAttributes(subReportConfig);
			buildSortOrder(subReportConfig);
		}
	}

	private void buildAttributesForAdhocRelRpt(ConfigEntry reportDef, ConfigEntry subReportDef, int relationIndex)
	{
		String delimiter = PTUtility.getSystemData().GetDelimiter();
		// The attribute values are parsed from the parent's XML under the "ATTRIBUTES_" prefix for
		// this relation index and split with the system delimiter.
		subReportDef.SetAttrs(new ReportMgr().parseReportValue(reportDef.getAdhocRelRptXmlContent(), "ATTRIBUTES_", relationIndex), delimiter);

		buildAttributes(subReportDef);
	}

	private void buildSortOrderForAdhocRelRpt(ConfigEntry reportDef, ConfigEntry subReportDef, int relationIndex)
	{
		String delimiter = PTUtility.getSystemData().GetDelimiter();
		// As with the attributes, the values come from the XML under "SORT_ORDER_" for this
		// relation index.
		subReportDef.SetSortOrderInfo("", new ReportMgr().parseReportValue(reportDef.getAdhocRelRptXmlContent(), "SORT_ORDER_", relationIndex), delimiter);

		buildSortOrder(subReportDef);
	}
	
	private void buildAttributes(ConfigEntry actualSubReportDef)
	{
		// Each call replaces the list and wraps the attribute strings in index order.
		attributes = new ArrayList<ReportingAttr>();

		for (int index = 0, size = actualSubReportDef.SizeAttrs(); index < size; index++)
			attributes.add(new ReportingAttr(actualSubReportDef.GetAttrbyIndex(index)));
	}

	private void buildSortOrder(ConfigEntry actualSubReportDef)
	{
		sortOrder = new ArrayList<ReportSortOrder>();

		// Each sort entry is assembled from three lookups at the same index: the name, the type
		// and the direction.
		for(int index = 0, size = actualSubReportDef.SizeSortOrder(); index < size; index++)
			sortOrder.add(new ReportSortOrder(actualSubReportDef.GetSortOrderbyIndex(index), actualSubReportDef.GetSortTypebyIndex(index), actualSubReportDef.GetSortDirbyIndex(index)));
	}

	public ArrayList<ReportingAttr> getAttributes()
	{
		return attributes;
	}

	/**
	 * Gives name:sortPosition:columnSpan for each attribute, joined by "|". For example, A with
	 * position 1 and span 2, then B with position 0 and span 1, gives "A:1:2|B:0:1"; an empty list
	 * gives "".
	 */
	public String getAttributesAsString()
	{
		StringBuilder stringBuilder = new StringBuilder();

		for(ReportingAttr reportingAttr : attributes)
		{
			if(stringBuilder.length() > 0)
				stringBuilder.append("|");

			stringBuilder.append(reportingAttr.getName());
			stringBuilder.append(":");
			stringBuilder.append(reportingAttr.getSortPosition());
			stringBuilder.append(":");
			stringBuilder.append(reportingAttr.getColumnSpan());
		}

		return stringBuilder.toString();
	}

	public String getAttributeTemplate()
	{
		return attributeTemplate;
	}

	public String getAutoAttributeTemplate()
	{
		return autoAttributeTemplate;
	}

	public String getAutoLabelTemplate()
	{
		return autoLabelTemplate;
	}

	public String getCustomWslet()
	{
		return customWslet;
	}

	public int getDefinitionType()
	{
		return definitionType;
	}

	/**
	 * Any value other than the three ids, including the 0 left by an early constructor return,
	 * maps to "Unknown report type".
	 */
	public String getDefinitionTypeAsString()
	{
		String definitionType;

		switch (this.definitionType)
		{
			case PTUtility.id_PROBLEM:
				definitionType = "crs";
				break;
			case PTUtility.id_TASK:
				definitionType = "tasks";
				break;
			case PTUtility.id_OBJECT:
				definitionType = "objects";
				break;
			default:
				definitionType = "Unknown report type";
				break;
		}

		return definitionType;
	}

	public String getFooterTemplate()
	{
		return footerTemplate;
	}

	public String getGroupBy()
	{
		return groupBy;
	}

	public String getGroupTemplate()
	{
		return groupTemplate;
	}

	public String getHeaderTemplate()
	{
		return headerTemplate;
	}

	public String getImageTemplate()
	{
		return imageTemplate;
	}

	public String getLabelTemplate()
	{
		return labelTemplate;
	}

	public String getMainTemplate()
	{
		return mainTemplate;
	}

	public String getName()
	{
		return name;
	}

	public String getRelation()
	{
		return relation;
	}

	public String getRelationDefinition()
	{
		return relationDefinition;
	}

	public ArrayList<ReportSortOrder> getSortOrder()
	{
		return sortOrder;
	}

	/**
	 * Same layout as the attributes string, using name:type:direction for each entry.
	 */
	public String getSortOrderAsString()
	{
		StringBuilder stringBuilder = new StringBuilder();

		for (ReportSortOrder reportSortOrder : sortOrder)
		{
			if (stringBuilder.length() > 0)
				stringBuilder.append("|");

			stringBuilder.append(reportSortOrder.getName());
			stringBuilder.append(":");
			stringBuilder.append(reportSortOrder.getType());
			stringBuilder.append(":");
			stringBuilder.append(reportSortOrder.getDirection());
		}

		return stringBuilder.toString();
	}

	public String getSpanAttributeTemplate()
	{
		return spanAttributeTemplate;
	}

	public String getXmlContent()
	{
		return xmlContent;
	}

}
