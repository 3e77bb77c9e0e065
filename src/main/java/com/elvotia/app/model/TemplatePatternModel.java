/*
 * Pairs a pattern with a template built from its id: buildTemplate turns id 7 into "%007", a form
 * REGEX also matches.
 */
package com.elvotia.app.model;

import androidx.annotation.NonNull;

public class TemplatePatternModel {
    public static final String REGEX = "%\\d{3}|'";
    public static final String FORMAT = "%%%03d";

    public int id;
    public String pattern;
    private String template;
    public String type;
    /**
     * Must run before getTemplate, which returns null until then.
     */
    public void buildTemplate() {
        template = String.format(FORMAT, id);
    }

    @NonNull
    public String getTemplate() {
        return template;
    }
}
