package com.elvotia.app.patch;

import com.elvotia.app.util.PSException;

/**
 * One migration step run by PatchTask. The done flag is stored in preferences under getId(), so
 * the id must stay the same between app versions.
 */
public interface IPatch {
    boolean isDone();

    void setDone(boolean done);

    String getId();

    /**
     * Does the work. A PSException leaves the patch not done, to be tried again on a later run.
     */
    void main() throws PSException;
}
