/*
 * Wraps a cause as a separate PSException subtype so callers can catch it on its own.
 */
package com.elvotia.app.util;

public class NotEnoughStorageSpaceException extends PSException {

	public NotEnoughStorageSpaceException(Throwable throwable) {
		super(throwable);
	}

}
