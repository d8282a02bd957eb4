/*
 * Holds sort and filter settings for record queries: by default records are ordered by
 * "recordDate" descending, and filterCriteria "all" counts as no filter in
 * RecordsCache.isFilterApplied.
 */
package com.norretix.mmplibrary.data;

import com.norretix.mmplibrary.data.dao.FilterOperatorValues;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SearchCriteria  implements Cloneable, Serializable{

	public int id;

	public String groupBy;

	public String orderBy = "recordDate";

	public boolean isAscending = false;

	public String filterCriteria = "all";

	public List<FilterOperatorValues> filterOperatorValues = new ArrayList<FilterOperatorValues>();

	@Override
	public SearchCriteria clone() {
		try {
			return (SearchCriteria) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}
}
