/*
 * Serializable settings a filter record keeps: how its items must match, its per-field conditions,
 * grouping and ordering; a new instance orders by recordDate, descending, and matches "all" items.
 */
package com.calrinor.mmp.application.bin;

import com.calrinor.mmp.db.dao.FilterOperatorValues;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * How a filter record selects and orders records: "all", "any", "none" or "only" of its items,
 * plus its field conditions.
 */
public class SearchCriteria implements Serializable {

	private static final long serialVersionUID = 1L;

	public int id;

	public String groupBy;

	public String orderBy = "recordDate";

	public boolean isAscending = false;

	public String filterCriteria = "all";

	public List<FilterOperatorValues> filterOperatorValues = new ArrayList<FilterOperatorValues>();
}
