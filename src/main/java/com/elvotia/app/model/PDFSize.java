/*
 * Mutable wrapper around one size string, with a getter and setter.
 */
package com.elvotia.app.model;

public class PDFSize {

    public String size;

    public PDFSize(String size) {
        this.size = size;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }
}
