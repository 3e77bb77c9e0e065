/*
 * Checked exception type for sync criteria errors, adding nothing to PSException.
 */
package com.elvotia.app.sync.exception;

import com.elvotia.app.util.PSException;

public class SyncCriteriaException extends PSException
{
}
