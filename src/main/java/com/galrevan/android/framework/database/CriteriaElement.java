package com.galrevan.android.framework.database;

import java.util.List;

/**
 * Base of Criteria, CriteriaCompo and CriteriaGroup. groupBy is a column name; orderBy goes in as
 * written after ORDER BY, e.g. "`name` DESC".
 */
public abstract class CriteriaElement {
	public String groupBy = null;
	public String orderBy = null;

	public abstract String render();

	public abstract String renderWhere();

	/**
	 * Joins the rendered elements with their conditions in parentheses, as CriteriaCompo and
	 * CriteriaGroup render. Blank elements render empty and are left out with their condition.
	 */
	protected static String render(List<? extends CriteriaElement> elements, List<String> conditions) {
		String composite = new String();
		Integer size = elements.size();
		if(size > 0) {
			composite = elements.get(0).render();
			for(Integer i = 1; i < size; i++) {
				String element = elements.get(i).render();
				if(composite.length() == 0 || element.length() == 0)
					composite += element;
				else
					composite += String.format(" %s %s", conditions.get(i), element);
			}
			if(composite.length() > 0)
				composite = String.format("( %s)", composite);
		}
		return composite;
	}
}
