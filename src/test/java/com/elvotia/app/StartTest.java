/*
 * Stores a one-page document through the persistence service, starts the app with AppStart, and
 * checks the main list's title, row count and row. It then opens the drawer and checks the version
 * text in its header.
 */
package com.elvotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.TextView;

import com.elvotia.app.activity.MainActivity;
import com.elvotia.app.model.DocumentModel;
import com.syrivo.document.scanner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherReachesTheMainListWithStoredDocuments() throws Exception {
        // The document and its gray page are stored before the app starts, so the list's first
        // load already holds exactly one row.
        DocumentModel doc = PersistenceService.sharedInstance().persistNewDocument("Tax return", null);
        PersistenceTest.addPage(doc, Color.GRAY);

        MainActivity main = AppStart.startApp();
        List<String> screen = AppStart.describe(main);
        // The assertions read describe's lines by position: the title line, then the row count,
        // then a line naming the stored document.
        assertEquals("Title: My Documents", screen.get(0));
        assertEquals("Rows: 1", screen.get(1));
        assertTrue(screen.toString(), screen.get(2).contains("Tax return"));
        // The drawer (home at the root) shows the manifest's version in its header.
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals("Version 5.1", ((TextView) main.findViewById(R.id.textViewVersion)).getText().toString());
    }
}
