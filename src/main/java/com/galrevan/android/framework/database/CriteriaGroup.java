/*
 * Works one level above CriteriaCompo, holding composites and their AND/OR words in parallel lists
 * that add keeps aligned. SQL comes from the inherited render. In renderLdap each word from index
 * 1 on joins its composite to all before it, and any word but AND becomes OR.
 */
package com.galrevan.android.framework.database;

import java.util.ArrayList;
import java.util.List;

public class CriteriaGroup extends CriteriaElement {
	
	public List<CriteriaCompo> elements = new ArrayList<CriteriaCompo>();
	public List<String> conditions = new ArrayList<String>();
	
	public CriteriaGroup() {
		super();
	}
	
	public CriteriaGroup(CriteriaCompo composite) {
		this(composite, "AND");
	}
	
	public CriteriaGroup(CriteriaCompo composite, String condition) {
		this.elements.add(composite);
		this.conditions.add(condition);
	}
	
	public void add(CriteriaCompo composite) {
		this.add(composite, "AND");
	}
	
	public void add(CriteriaCompo composite, String condition) {
		this.elements.add(composite);
		this.conditions.add(condition);
	}
	
	@Override
	public String render() {
		return render(this.elements, this.conditions);
	}
	
	public String renderLdap() {
		String composite = new String();
		Integer size = this.elements.size();
		if(size > 0) {
			composite = this.elements.get(0).renderLdap();
			for(Integer i = 1; i < size; i++) {
				String op = this.conditions.get(i).toUpperCase().equals("AND")? "&" : "|";
				composite = String.format("( %s %s %s )", op, composite, this.elements.get(i).renderLdap());
			}
		}
		return composite;
	}

	@Override
	public String renderWhere() {
		String render = this.render();
		if(render.length() == 0)
			return render;
		// An empty render stays empty, so callers append no WHERE keyword.
		return String.format("WHERE %s", render);
	}
}
