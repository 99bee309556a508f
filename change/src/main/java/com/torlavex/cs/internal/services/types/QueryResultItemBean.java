/*
 * Serializable query result item with attribute beans, nested related items and an identifier, so
 * items can form a tree. The constructors copy their lists or use immutable empty lists, and the
 * getters return fresh copies.
 */
package com.torlavex.cs.internal.services.types;

import com.torlavex.cm.annotations.Version;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Version("%full_filespec: QueryResultItemBean.java,4:java:W#1 %")
public class QueryResultItemBean implements Serializable
{

	static final long serialVersionUID = -3453220231137884426L;
	
	/** List&lt;QueryResultAttributeBean&gt; */
	private List<QueryResultAttributeBean> attributes;
	
	/** List&lt;QueryResultItemBean&gt; */
	private List<QueryResultItemBean> relatedItems;
	
	private String identifier;

	/** Default constructor for Hessian */
	public QueryResultItemBean()
	{
		
	}
	
	public QueryResultItemBean(List<QueryResultAttributeBean> attributes, String identifier)
	{
		this.attributes = new ArrayList<QueryResultAttributeBean>(attributes);
		// This constructor uses an immutable empty list, which getRelatedItems still copies, so
		// callers always get a mutable list.
		this.relatedItems = Collections.emptyList();
		this.identifier = identifier;
	}

	public QueryResultItemBean(List<QueryResultAttributeBean> attributes, List<QueryResultItemBean> relatedItems, String identifier)
	{
		this.attributes = new ArrayList<QueryResultAttributeBean>(attributes);
		this.relatedItems = new ArrayList<QueryResultItemBean>(relatedItems);
		this.identifier = identifier;
	}

	/**
	 * Builds a node with no attributes that stores typeName as its identifier and only groups
	 * related items.
	 */
	public QueryResultItemBean(String typeName, List<QueryResultItemBean> relatedItems)
	{
		this.attributes = Collections.emptyList();
		this.relatedItems = new ArrayList<QueryResultItemBean>(relatedItems);
		this.identifier = typeName;
	}

	public List<QueryResultAttributeBean> getAttributes()
	{
		return new ArrayList<QueryResultAttributeBean>(attributes);
	}

	/**
	 * Scans in order and returns the first attribute whose name equals the argument, or null if
	 * none match; the match is case sensitive.
	 */
	public QueryResultAttributeBean getAttribute(String name)
	{
		for(QueryResultAttributeBean bean : attributes)
		{
			if (bean.getName().equals(name))
			{
				return bean;
			}
		}
		return null;
	}

	public String getIdentifier()
	{
		return identifier;
	}
	
	/**
	 * Get the related items.
	 * 
	 * @return List&lt;QueryResultItemBean&gt;
	 */
	public List<QueryResultItemBean> getRelatedItems()
	{
		return new ArrayList<QueryResultItemBean>(relatedItems);
	}
	
	public String toString()
	{
		// Only the attributes are printed; related items and the identifier are left out.
		return attributes.toString();
	}
}
