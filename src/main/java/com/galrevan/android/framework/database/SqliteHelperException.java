/*
 * Exception that SqliteHelper throws for a missing file, a null handle or a misrouted statement.
 */
package com.galrevan.android.framework.database;

public class SqliteHelperException extends DatabaseHelperException 
{
	public static final long serialVersionUID = 1L;

	public SqliteHelperException(String error) 
	{
		super(error);
	}
}
