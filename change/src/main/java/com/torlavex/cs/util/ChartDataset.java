package com.torlavex.cs.util;

import com.torlavex.cm.annotations.Version;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 
 * This class implements a dataset that can be used in generating charts such as, 
 * Line and Bar with DateAxis or CategoryItem. The categories may be Strings or Date objects. 
 * User may have lists of values corresponding to their category or list of values 
 * corresponding for a category-selection, as in PieChart.
 * Each of the value-list can be further separated in a key/value pair, where key will 
 * represent the series they belong to. 
 */
@Version("%full_filespec: ChartDataset.java,2:java:W#2 %")
// E is the category data type and T is the values data type.
public class ChartDataset <E, T> {	
	/**
	 * May be null until setCategory is called.
	 */
	private List<E> category;
	private Map<String, List<T>> values;	
	
	public List<E> getCategory() {
		return category;
	}
	
	public void setCategory(List<E> category) {
		this.category=category;
	}
	
	/**
	 * Never returns null. The map is created on first use, and LinkedHashMap keeps the series in
	 * insertion order.
	 */
	public Map<String, List<T>> getValues() {
		if (values==null)
			values= new LinkedHashMap<String, List<T>>();
		return values;
	}
	
	public void addValue(String key, List<T> val) {
		if (values==null)
			values= new LinkedHashMap<String, List<T>>();
		
		// Adding an existing series key replaces its earlier list.
		values.put(key, val);
	}	
}
