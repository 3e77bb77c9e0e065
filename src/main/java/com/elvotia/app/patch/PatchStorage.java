/*
 * Patch that brings the default PSStorage up to its current version; it counts as done whenever
 * storage reports no update needed.
 */
package com.elvotia.app.patch;

import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.util.PSException;

public class PatchStorage extends APatch {

    @Override
    public boolean isDone() {
        return !PSStorage.defaultStorage().needUpdate();
    }

    @Override
    public void main() throws PSException {
        PSStorage.defaultStorage().updateStorageToCurrentVersion();
    }
}
