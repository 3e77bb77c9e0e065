/*
 * Robolectric test that stores a folder, a document in that folder and two pages through the
 * persistence singleton, then reads them back through the storage's database service. It checks
 * the title, the parent folder, the page order, the pixels of the stored result image, and the
 * page count that the document list reports. addPage keeps the app's three-step page sequence:
 * prepare the page, write its images, then confirm it.
 */
package com.elvotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.elvotia.app.backend.DBService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.DocumentModel;
import com.elvotia.app.model.Page;
import com.elvotia.app.model.bean.DocumentInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PersistenceTest {

    /** Stores a page the way the app does: original image, result image, thumbnail, then the row. */
    static Page addPage(DocumentModel doc, int color) throws Exception {
        PersistenceService service = PersistenceService.sharedInstance();
        Page page = service.prepareToPersistPage(doc);
        // A solid 60 by 80 bitmap lets the stored result be checked by its width and by one centre
        // pixel.
        Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(page.absoluteOriginalImagePath())) {
            // JPEG at quality 95 is lossy, so the later colour checks use ranges rather than exact
            // values.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        service.persistFinalImage(bitmap, page);
        service.confirmedToPersistPage(page);
        return page;
    }

    @Test
    public void documentWithPagesIsStoredAndReadBack() throws Exception {
        DocumentModel folder = PersistenceService.sharedInstance().persistNewFolder("Bills", null);
        DocumentModel doc = PersistenceService.sharedInstance().persistNewDocument("Receipt", folder);
        addPage(doc, Color.RED);
        addPage(doc, Color.BLUE);

        DBService db = PSStorage.defaultStorage().dbService();
        DocumentModel stored = db.selectPSDocument(doc.documentID);
        assertEquals("Receipt", stored.documentTitle);
        assertEquals(folder.documentID, stored.directoryId);

        List<Page> pages = db.selectAllPageInDocument(doc.documentID, PSGlobal.PSItemStatus.kStatusNormal);
        assertEquals(2, pages.size());
        // Pages come back in storage order, so the red page added first must carry the lower
        // pageIndex.
        assertTrue(pages.get(0).pageIndex < pages.get(1).pageIndex);
        Bitmap second = BitmapFactory.decodeFile(pages.get(1).absoluteResultImagePath().getPath());
        assertEquals(60, second.getWidth());
        // Pixel (30, 40) is the centre of the blue page, and blue above 200 with red below 60
        // leaves margin for encoding loss.
        assertTrue(Color.blue(second.getPixel(30, 40)) > 200 && Color.red(second.getPixel(30, 40)) < 60);

        List<DocumentInfo> infos = db.selectAllDocumentWithFirstPageOrderBy(PSGlobal.PSItemStatus.kStatusNormal,
                PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameASC, "");
        DocumentInfo info = null;
        // The list may hold documents from earlier in the process, so the one under test is
        // matched by its ID.
        for (DocumentInfo i : infos) {
            if (i.document.documentID == doc.documentID) info = i;
        }
        // If the document is missing from the list, info stays null and this line fails the test
        // with a NullPointerException.
        assertEquals(2, info.pageCount);
    }
}
