/*
 * Deployment failure that, as a DatabaseHelperException, is logged on construction and caught
 * alongside it.
 */
package com.galrevan.android.framework.database;

public class DatabaseDeployerException extends DatabaseHelperException {

	public static final long serialVersionUID = 1L;

	public DatabaseDeployerException(String message) {
		super(message);
	}
	
}
