package com.elvotia.app.model.bean;

import com.elvotia.app.model.PaperSize;
import com.elvotia.app.model.PaperSizeGroup;

/**
 * Plain pair of a paper size and its group.
 */
public class PaperSizeInfo {
    public PaperSize paperSize;
    public PaperSizeGroup paperSizeGroup;
}
