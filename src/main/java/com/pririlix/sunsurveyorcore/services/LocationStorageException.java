/*
 * Checked exception that carries a message; the storage and JSON conversion code throws it when
 * locations cannot be read, written or parsed.
 */
package com.pririlix.sunsurveyorcore.services;

public class LocationStorageException extends Exception{
	
	private static final long serialVersionUID = 1L;
	
	public LocationStorageException(String message) {
		super(message);
	}
}
