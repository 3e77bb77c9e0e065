package com.elvotia.app.patch;

/**
 * Base for patches: keeps the done flag in a field and uses the class's simple name as the id.
 * Subclasses supply main(), and may override isDone() to compute the state instead.
 */
public abstract class APatch implements IPatch {

    protected boolean done;

    @Override
    public boolean isDone() {
        return done;
    }

    @Override
    public void setDone(boolean done) {
        this.done = done;
    }

    @Override
    public String getId() {
        return getClass().getSimpleName();
    }
}
