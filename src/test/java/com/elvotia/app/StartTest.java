package com.elvotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.elvotia.app.activity.MainActivity;
import com.elvotia.app.model.DocumentModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherReachesTheMainListWithStoredDocuments() throws Exception {
        DocumentModel doc = PersistenceService.sharedInstance().persistNewDocument("Tax return", null);
        PersistenceTest.addPage(doc, Color.GRAY);

        MainActivity main = AppStart.startApp();
        List<String> screen = AppStart.describe(main);
        assertEquals("Title: My Documents", screen.get(0));
        assertEquals("Rows: 1", screen.get(1));
        assertTrue(screen.toString(), screen.get(2).contains("Tax return"));
    }
}
