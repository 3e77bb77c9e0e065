/*
 * Orders DLine entries by the left edge of their bounds, smallest left first.
 */
package com.elvotia.app.task.ocrfile;

import java.util.Comparator;

public class DLineLeftComparator implements Comparator<OCRTaskListener.DLine> {
    @Override
    public int compare(OCRTaskListener.DLine o1, OCRTaskListener.DLine o2) {
        return o1.bounds.left - o2.bounds.left;
    }
}
