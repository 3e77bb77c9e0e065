/*
 * Pairs a sort option with a display label built from localized strings. Instances come only from
 * documentSortFromID, since the constructor is private.
 */
package com.elvotia.app.model;

import com.elvotia.app.PSGlobal;
import com.syrivo.document.scanner.R;

public class DocumentSortModel {
    public PSGlobal.PSDocumentSortBy documentSortByID;
    /**
     * The label is localized once, at construction, so an existing instance keeps that text.
     */
    public String title;

    private DocumentSortModel(PSGlobal.PSDocumentSortBy _documentSortByID, String _title) {
        super();
        documentSortByID = _documentSortByID;
        title = _title;
    }

    /**
     * Each of the six handled options produces a label made of the localized criterion name, a
     * space, and then the localized ascending or descending word. For kPSDocumentSortByNameDESC,
     * that is the document-name string followed by the DES string. An option with no case returns
     * null, and a null argument throws NullPointerException from the switch.
     */
    public static DocumentSortModel documentSortFromID(PSGlobal.PSDocumentSortBy documentSortByID) {
        DocumentSortModel documentSort = null;
        switch (documentSortByID) {
            case kPSDocumentSortByDateCreateASC:
                documentSort = new DocumentSortModel(PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateCreateASC, String.format("%s %s", PSGlobal.PSLocalizedString(R.string.DOCUMENT_SORT_BY_DATE_CREATE), PSGlobal.PSLocalizedString(R.string.ASC)));
                break;
            case kPSDocumentSortByDateCreateDESC:
                documentSort = new DocumentSortModel(PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateCreateDESC, String.format("%s %s", PSGlobal.PSLocalizedString(R.string.DOCUMENT_SORT_BY_DATE_CREATE), PSGlobal.PSLocalizedString(R.string.DES)));
                break;
            case kPSDocumentSortByDateUpdateASC:
                documentSort = new DocumentSortModel(PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateUpdateASC, String.format("%s %s", PSGlobal.PSLocalizedString(R.string.DOCUMENT_SORT_BY_DATE_UPDATE), PSGlobal.PSLocalizedString(R.string.ASC)));
                break;
            case kPSDocumentSortByDateUpdateDESC:
                documentSort = new DocumentSortModel(PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateUpdateDESC, String.format("%s %s", PSGlobal.PSLocalizedString(R.string.DOCUMENT_SORT_BY_DATE_UPDATE), PSGlobal.PSLocalizedString(R.string.DES)));
                break;
            case kPSDocumentSortByNameASC:
                documentSort = new DocumentSortModel(PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameASC, String.format("%s %s", PSGlobal.PSLocalizedString(R.string.DOCUMENT_SORT_BY_DOCUMENT_NAME), PSGlobal.PSLocalizedString(R.string.ASC)));
                break;
            case kPSDocumentSortByNameDESC:
                documentSort = new DocumentSortModel(PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameDESC, String.format("%s %s", PSGlobal.PSLocalizedString(R.string.DOCUMENT_SORT_BY_DOCUMENT_NAME), PSGlobal.PSLocalizedString(R.string.DES)));
                break;
        }
        return documentSort;
    }
}
