package com.galrevan.android.framework.database;

/**
 * Base of Criteria, CriteriaCompo and CriteriaGroup. groupBy is a column name; orderBy goes in as
 * written after ORDER BY, e.g. "`name` DESC".
 */
public abstract class CriteriaElement {
	public String groupBy = null;
	public String orderBy = null;

	public abstract String render();

	public abstract String renderWhere();
}
