/*
 * Unchecked exception carrying only a message, for version conflicts.
 */
package com.mivelor.server.filebrowser;

public class VersionConflictException extends RuntimeException {
	public VersionConflictException(String message) {
		super(message);
	}
}
