/*
 * Serializable query result for one database. It holds a copied list of item beans, and
 * getQueryResultItemBeans hands out a fresh copy.
 */
package com.torlavex.cs.internal.services.types;

import com.torlavex.cm.annotations.Version;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Version("%full_filespec: QueryResultBean.java,3:java:W#1 %")
public class QueryResultBean implements Serializable
{

	static final long serialVersionUID = 7596616678708170584L;

	/** List&lt;QueryResultItemBean&gt;. */
	private List<QueryResultItemBean> queryResultItemBeans;

	private String database;

	/** Default constructor for Hessian */
	public QueryResultBean()
	{

	}

	public QueryResultBean(List<QueryResultItemBean> queryResultItemBeans,
			String database)
	{
		this.queryResultItemBeans = new ArrayList<QueryResultItemBean>(
				queryResultItemBeans);
		this.database = database;
	}

	public String getDatabase()
	{
		return database;
	}

	public List<QueryResultItemBean> getQueryResultItemBeans()
	{
		return new ArrayList<QueryResultItemBean>(queryResultItemBeans);
	}

	public String toString()
	{
		// Only the items are printed; the database name is left out.
		return queryResultItemBeans.toString();
	}

}
