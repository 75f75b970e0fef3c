/*
 * Models one column, operator and value condition and renders it two ways: as an SQL fragment
 * through render and renderWhere, or as a parenthesised LDAP-style filter through renderLdap.
 * render reuses renderLdap to build the value list for IN and NOT IN. NORMAL values are trimmed,
 * quoted and have single quotes doubled, while SPECIAL values go in unquoted.
 */
package com.galrevan.android.framework.database;

public class Criteria extends CriteriaElement {
	
	public static enum TYPE { NORMAL, SPECIAL }
	
	public String column = null;
	public String operator = null;
	public Object value = null;
	public TYPE type = TYPE.NORMAL;
	
	public Criteria(String column, Object value) {
		this(column, value, "=", Criteria.TYPE.NORMAL);
	}
	
	public Criteria(String column, Object value, String operator) {
		this(column, value, operator, Criteria.TYPE.NORMAL);
	}
	
	public Criteria(String column, Object value, String operator, TYPE type) {
		this.column = column;
		this.value = value;
		this.operator = operator;
		this.type = type;
	}

	@Override
	public String render() {
		// IN lists skip the null and blank checks below; e.g. column c with value "(a,b)" becomes
		// `c` IN ('a','b').
		if("IN".equals(this.operator.toUpperCase()) || 
		   "NOT IN".equals(this.operator.toUpperCase())) {
			return String.format("`%s` %s %s", this.column, this.operator, this.renderLdap());
		}
		
		// A null value renders as empty, which renderWhere then turns into no WHERE clause at all.
		if(this.value == null)
			return new String();
		
		// 數字也要補單引號
		if(this.value instanceof Number) {
			// The field itself is overwritten, so after any render the value stays a String.
			this.value = this.value.toString();
		}
		
		// LDAP判斷換行符合
		String finalValue = ((String)this.value).trim().replaceAll("\n", ""); 
		if(finalValue.length() == 0)
			return new String();
		
		if(this.type == TYPE.NORMAL) {
			// 轉換真實單引號
			finalValue = finalValue.replace("'", "''");
			// Example: O'Neil ends up as 'O''Neil'.
			finalValue = String.format("'%s'", finalValue);
		}
		
		return String.format("`%s` %s %s", this.column, this.operator, finalValue);
	}
	
	public String renderLdap() {
		// A local copy, so rendering leaves the criteria's own operator as it is.
		String operator = this.operator;
		// LDAP filters have no strict comparisons, so > and < widen to >= and <=; e.g. age > 18
		// renders as (age >= 18).
		if(operator.equals(">"))
			operator = ">=";
		if(operator.equals("<"))
			operator = "<=";
		// 數字也要補單引號
		if(this.value instanceof Number) {
			this.value = this.value.toString();
		}
		if(operator.equals("!=") || operator.equals("<>"))
			return String.format("(!(%s = %s))", this.column, this.value);
		String finalValue = (String)this.value;
		if("IN".equals(operator.toUpperCase()) || 
		   "NOT IN".equals(operator.toUpperCase())) {
			finalValue = finalValue.replace("(", "");
			finalValue = finalValue.replace(")", "");
			finalValue = finalValue.replace("(", "");
			String myFinalValue = new String();
			// Items are split on commas but not trimmed, so "a, b" yields 'a',' b'.
			String[] finalValueArray = finalValue.split(",");
			for(int i = 0; i < finalValueArray.length; i++) {
				myFinalValue = myFinalValue.concat(String.format("'%s',", finalValueArray[i].replace("'", "''")));
			}
			if(myFinalValue.length() > 0)
				myFinalValue = myFinalValue.substring(0, myFinalValue.length() - 1);
			return String.format("(%s)", myFinalValue);
		}
		return String.format("(%s %s %s)", this.column, operator, this.value);
	}

	@Override
	public String renderWhere() {
		String render = this.render();
		if(render.length() == 0)
			return new String();
		return String.format("WHERE %s", render);
	}
	
}
