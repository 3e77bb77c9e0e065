/*
 * Edits a document's PDF page settings and hands them back to the caller. onCreate fills three
 * spinners and four margin fields from the document in the intent. The paper size list holds the
 * shown sizes, and the document's own size is put first when the list lacks it. Spinner positions
 * map straight to list indexes and enum ordinals, so save reads them back by position. save checks
 * the margins against the chosen size's short side, then copies the settings onto both the
 * in-memory document and the stored row before finishing.
 */
package com.elvotia.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.backend.DBService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.DocumentModel;
import com.elvotia.app.model.PaperSize;
import com.elvotia.app.model.bean.PaperSizeInfo;
import com.syrivo.document.scanner.R;

import java.util.ArrayList;
import java.util.List;

/**
 * PDF settings of one document: paper size, orientation, image scale and margins (in points).
 * Takes the document as "document" in the "bundle" extra. Save writes the settings to the
 * document's row and returns RESULT_OK with the changed document as "updated_document" in a
 * "bundle" extra. Cancel and back return RESULT_CANCELED.
 */
public class PdfSettingsActivity extends AppCompatActivity {

    /**
     * Set only from the launching intent. A null value ends the screen at once, so the rest of the
     * code uses it without a check.
     */
    private DocumentModel document;
    /**
     * Backs the paper size spinner index for index: spinner position i is paperSizes.get(i), and
     * save relies on that.
     */
    private final List<PaperSize> paperSizes = new ArrayList<>();

    private Spinner paperSizeSpinner;
    private Spinner orientationSpinner;
    private Spinner contentModeSpinner;
    private EditText editMarginTop;
    private EditText editMarginLeft;
    private EditText editMarginBottom;
    private EditText editMarginRight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getBundleExtra("bundle");
        if (bundle != null) {
            document = bundle.getParcelable("document");
        }
        // A missing bundle and a missing parcelable both land here. setContentView is never
        // reached, so the view fields stay null.
        if (document == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        setContentView(R.layout.activity_pdf_settings);

        paperSizeSpinner = findViewById(R.id.spinner_pdf_paper_size);
        orientationSpinner = findViewById(R.id.spinner_pdf_orientation);
        contentModeSpinner = findViewById(R.id.spinner_pdf_content_mode);
        editMarginTop = findViewById(R.id.edit_pdf_margin_top);
        editMarginLeft = findViewById(R.id.edit_pdf_margin_left);
        editMarginBottom = findViewById(R.id.edit_pdf_margin_bottom);
        editMarginRight = findViewById(R.id.edit_pdf_margin_right);

        // The same sizes as the default paper size setting offers (999 is left out there too). A
        // size the document already uses stays selectable even when it is hidden from the list.
        DBService dbService = PSStorage.defaultStorage().dbService();
        // Stays -1 when the document's size is neither listed nor found by id. The spinner then
        // falls back to position 0 through Math.max below.
        int selectedPaper = -1;
        for (PaperSizeInfo info : dbService.selectShowPaperSize()) {
            if (info.paperSize.paperSizeID != 999) {
                paperSizes.add(info.paperSize);
            }
        }
        // There is no break, so if an id appears twice the last match wins.
        for (int i = 0; i < paperSizes.size(); i++) {
            if (paperSizes.get(i).paperSizeID == document.paperSizeID) {
                selectedPaper = i;
            }
        }
        if (selectedPaper < 0) {
            PaperSize current = dbService.selectPSPaperSizeByID(document.paperSizeID);
            if (current != null) {
                // Inserted at index 0 so the name list built next puts it at spinner position 0,
                // matching selectedPaper.
                paperSizes.add(0, current);
                selectedPaper = 0;
            }
        }
        List<String> paperSizeNames = new ArrayList<>();
        for (PaperSize paperSize : paperSizes) {
            paperSizeNames.add(paperSize.paperSizeName);
        }
        setEntries(paperSizeSpinner, paperSizeNames, Math.max(selectedPaper, 0));

        // Entry order follows the enums, so a position is the ordinal.
        List<String> orientationNames = new ArrayList<>();
        orientationNames.add(getString(R.string.DOCUMENT_SETTINGS_PDF_ORIENTATION_PORTRAIT));
        orientationNames.add(getString(R.string.DOCUMENT_SETTINGS_PDF_ORIENTATION_LANSCAPE));
        orientationNames.add(getString(R.string.DOCUMENT_SETTINGS_PDF_ORIENTATION_AUTOMATIC));
        // A null enum shows the first entry, and save then writes that ordinal back, so a null
        // becomes the first constant.
        setEntries(orientationSpinner, orientationNames, document.pageOrientation == null ? 0 : document.pageOrientation.ordinal());

        List<String> contentModeNames = new ArrayList<>();
        contentModeNames.add(getString(R.string.DOCUMENT_SETTINGS_PDF_IMAGE_SCALE_ASPECT_FIT));
        contentModeNames.add(getString(R.string.DOCUMENT_SETTINGS_PDF_IMAGE_SCALE_SCALE_TO_FILL));
        setEntries(contentModeSpinner, contentModeNames, document.pageContentMode == null ? 0 : document.pageContentMode.ordinal());

        editMarginTop.setText(String.valueOf(document.pageMarginTop));
        editMarginLeft.setText(String.valueOf(document.pageMarginLeft));
        editMarginBottom.setText(String.valueOf(document.pageMarginBottom));
        editMarginRight.setText(String.valueOf(document.pageMarginRight));

        findViewById(R.id.btn_pdf_settings_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.btn_pdf_settings_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * The selection is applied only when it falls inside the list; otherwise the spinner keeps its
     * first item.
     */
    private void setEntries(Spinner spinner, List<String> entries, int selection) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, entries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        if (selection < entries.size()) {
            spinner.setSelection(selection);
        }
    }

    /**
     * Blank, non-numeric or out-of-int-range text gives 0, and negatives clamp to 0: "-5" gives 0
     * and " 12 " gives 12.
     */
    private static int parseMargin(EditText editText) {
        try {
            return Math.max(0, Integer.parseInt(editText.getText().toString().trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void save() {
        int marginTop = parseMargin(editMarginTop);
        int marginLeft = parseMargin(editMarginLeft);
        int marginBottom = parseMargin(editMarginBottom);
        int marginRight = parseMargin(editMarginRight);

        // With no paper sizes the size check is skipped and document.paperSizeID keeps its old
        // value.
        PaperSize paperSize = paperSizes.isEmpty() ? null : paperSizes.get(paperSizeSpinner.getSelectedItemPosition());
        // The margins must leave room for the image whichever way the page is turned.
        if (paperSize != null) {
            int shortSide = Math.min(paperSize.widthInPoint, paperSize.heightInPoint);
            // Example: A4 is 595 by 842, so the short side is 595. Left 300 plus right 300 is 600
            // and is refused; top 300 plus bottom 295 is exactly 595 and is refused too, because
            // equality also fails.
            if (marginLeft + marginRight >= shortSide || marginTop + marginBottom >= shortSide) {
                PSGlobal.toastError(this, getString(R.string.screen_pdf_settings_margins_too_large));
                // Returning here leaves document untouched and the screen open, so the user can
                // correct the values.
                return;
            }
            document.paperSizeID = paperSize.paperSizeID;
        }
        document.pageOrientation = PSGlobal.PSDocumentPageOrientation.values()[orientationSpinner.getSelectedItemPosition()];
        document.pageContentMode = PSGlobal.PSDocumentPageContentMode.values()[contentModeSpinner.getSelectedItemPosition()];
        document.pageMarginTop = marginTop;
        document.pageMarginLeft = marginLeft;
        document.pageMarginBottom = marginBottom;
        document.pageMarginRight = marginRight;

        // Only the PDF settings are written: they go onto the stored row, so other fields of the
        // caller's copy (which may not be saved) do not overwrite it.
        DBService dbService = PSStorage.defaultStorage().dbService();
        DocumentModel stored = dbService.selectPSDocument(document.documentID);
        // When the row no longer exists nothing is written, yet the result is still RESULT_OK with
        // the edited document.
        if (stored != null) {
            stored.paperSizeID = document.paperSizeID;
            stored.pageOrientation = document.pageOrientation;
            stored.pageContentMode = document.pageContentMode;
            stored.pageMarginTop = marginTop;
            stored.pageMarginLeft = marginLeft;
            stored.pageMarginBottom = marginBottom;
            stored.pageMarginRight = marginRight;
            dbService.updatePSDocument(stored);
        }

        Intent data = new Intent();
        Bundle bundle = new Bundle();
        // The returned object is the caller's copy carrying the new settings, not the stored row,
        // so the caller's other fields come back as they were.
        bundle.putParcelable("updated_document", document);
        data.putExtra("bundle", bundle);
        setResult(RESULT_OK, data);
        finish();
    }
}
