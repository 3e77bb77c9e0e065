/*
 * Robolectric UI tests that drive the settings, document-name, premium and main screens through
 * simulated taps, spinner choices and dialog answers. They then check that each choice reaches
 * PSSettings, the shared preferences, the database and newly created documents. Process-wide state
 * is reset by reflection before and after each test. The helpers tap, answer, choose and
 * pickListItem advance the shadow clock or run the main looper so that posted listeners fire
 * before a test asserts. Every test begins from AppStart.startApp.
 */
package com.elvotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.elvotia.app.activity.DocumentActivity;
import com.elvotia.app.activity.DocumentNameSettingActivity;
import com.elvotia.app.activity.MainActivity;
import com.elvotia.app.activity.PremiumActivity;
import com.elvotia.app.activity.SettingActivity;
import com.elvotia.app.activity.Share;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.DocumentModel;
import com.elvotia.app.model.bean.PaperSizeInfo;
import com.syrivo.document.scanner.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The settings singleton and the time of the last interstitial outlive a test in this process: each test starts
     * from its own fresh preferences and with no ad shown yet.
     */
    @Before
    @After
    public void forgetProcessWideState() throws Exception {
        // setAccessible lets the test write these static fields, whatever their declared access,
        // using a null receiver.
        Field settings = PSSettings.class.getDeclaredField("sharedInstance");
        settings.setAccessible(true);
        settings.set(null, null);
        Field lastAd = Share.class.getDeclaredField("lastInterstitialShownAt");
        lastAd.setAccessible(true);
        lastAd.setLong(null, 0L);
    }

    @Test
    public void settingsChoicesAreSavedShownAgainAndReadByTheApp() {
        MainActivity main = AppStart.startApp();
        ActivityController<SettingActivity> controller = openSettings(main);
        SettingActivity settings = controller.get();
        // First open under the en_US locale: Letter paper, and no OCR language chosen yet shows the first one.
        assertEquals("Letter", settings.paperSizeSpinner.getSelectedItem());
        assertEquals("English", settings.languageSpinner.getSelectedItem());

        // Each tap flips one toggle; after reopening, the opposite image of each pair is expected
        // to be visible.
        tap(settings, R.id.img_app_camera_on);
        tap(settings, R.id.img_auto_save_off);
        tap(settings, R.id.img_auto_sync_off);
        tap(settings, R.id.img_auto_sync_wifi_on);
        tap(settings, R.id.img_auto_sync_network_on);
        // Spinner positions follow the order of this list, so the ID at position 2 is what the
        // setting must store.
        List<PaperSizeInfo> sizes = PSStorage.defaultStorage().dbService().selectShowPaperSize();
        int sizePosition = 2;
        int paperSizeId = sizes.get(sizePosition).paperSize.paperSizeID;
        choose(settings.imageQualitySpinner, 0);
        choose(settings.paperSizeSpinner, sizePosition);
        choose(settings.pageOrientationSpinner, 1);
        choose(settings.pageContentModeSpinner, 1);
        // Position 12 is expected to resolve to the OCR code "fra", shown as "French" when the
        // screen is reopened.
        choose(settings.languageSpinner, 12);

        // An invalid address shows a toast and leaves emailTo unchanged.
        tap(settings, R.id.ll_to);
        answer("not an address");
        // The toast uses a custom view, so its message is found by searching the view tree.
        assertEquals("Enter valid email address", findText(ShadowToast.getLatestToast().getView()));
        assertEquals("", PSSettings.sharedInstance().emailTo);
        // several recipients, separated as the hint shows
        tap(settings, R.id.ll_to);
        answer("me@example.com;john@example.com");
        assertEquals("me@example.com;john@example.com", PSSettings.sharedInstance().emailTo);
        // A third entry replaces the two-recipient value rather than adding to it.
        tap(settings, R.id.ll_to);
        answer("me@example.com");
        tap(settings, R.id.ll_subject);
        answer("Scans");

        // Read back by the code that uses each setting.
        PSSettings s = PSSettings.sharedInstance();
        assertFalse(s.useInAppCamera);
        assertTrue(s.autoSaveScanToGallery);
        assertTrue(s.autoSyncEnabled);
        // Tapping the wifi and network "on" images turns both autoSyncWifiOnly and
        // dataUsageWarning off.
        assertFalse(s.autoSyncWifiOnly);
        assertFalse(s.dataUsageWarning);
        assertEquals(PSGlobal.PSImageQuality.values()[0], s.getImageQuality());
        assertEquals(paperSizeId, s.getDefaultPaperSizeID());
        // A freshly built DocumentModel takes the default paper size from the settings.
        assertEquals(paperSizeId, new DocumentModel().paperSizeID);
        assertEquals(PSGlobal.PSDocumentPageOrientation.values()[1], s.getDefaultPageOrientation());
        assertEquals(PSGlobal.PSDocumentPageContentMode.values()[1], s.getDefaultPageContentMode());
        assertEquals("fra", s.ocrLanguage);
        assertEquals("me@example.com", s.emailTo);
        assertEquals("Scans", s.emailSubject);
        // The OCR language is also written to the preferences file, not just kept in memory.
        assertEquals("fra", settings.getSharedPreferences(PSSettings.PS_SETTINGS_PREF_NAME, Context.MODE_PRIVATE)
                .getString(PSSettings.KEY_PS_SETTINGS_OCR_LANGUAGE, null));

        // Opened again, the screen shows each choice.
        controller.pause().stop().destroy();
        // No reset runs between the two opens, so the singleton still holds the values chosen
        // above.
        settings = openSettings(main).get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.img_app_camera_off).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.img_auto_save_on).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.img_auto_sync_on).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.img_auto_sync_wifi_off).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.img_auto_sync_network_off).getVisibility());
        assertEquals(0, settings.imageQualitySpinner.getSelectedItemPosition());
        assertEquals(sizePosition, settings.paperSizeSpinner.getSelectedItemPosition());
        assertEquals(1, settings.pageOrientationSpinner.getSelectedItemPosition());
        assertEquals(1, settings.pageContentModeSpinner.getSelectedItemPosition());
        assertEquals("French", settings.languageSpinner.getSelectedItem());
        assertEquals("me@example.com", settings.emailToHint.getText().toString());
        assertEquals("Scans", settings.emailSubjectHint.getText().toString());
        assertEquals("fra", PSSettings.sharedInstance().ocrLanguage);
        assertEquals(paperSizeId, PSSettings.sharedInstance().getDefaultPaperSizeID());
    }

    @Test
    public void documentNameTemplateIsSavedAndNewDocumentsTakeIt() {
        MainActivity main = AppStart.startApp();
        ActivityController<SettingActivity> settingsController = openSettings(main);
        SettingActivity settings = settingsController.get();
        // Robolectric only records the started intent, so the name screen is built from that
        // intent.
        tap(settings, R.id.ll_document_name);
        DocumentNameSettingActivity nameScreen = Robolectric.buildActivity(DocumentNameSettingActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        // The settings screen is paused while the name screen is in front, and it is resumed later
        // so that its hint refreshes.
        settingsController.pause();

        EditText template = nameScreen.findViewById(R.id.edit_template);
        template.setText("Scan ");
        // The cursor goes to the end so that the inserted token lands after the typed text.
        template.setSelection(template.length());
        tap(nameScreen, R.id.bt_add_date);
        pickListItem(0); // d MMM yyyy
        template.append(" ");
        template.setSelection(template.length());
        tap(nameScreen, R.id.bt_add_time);
        pickListItem(1); // HH.mm
        // The date pattern at index 0 is stored as the token %008 and the time pattern at index 1
        // as %002; the sample line expands both.
        assertEquals("Scan %008 %002", template.getText().toString());
        // This matches a one- or two-digit day, a three-letter month, a four-digit year, then a
        // two-digit hour and minute joined by a dot.
        String namePattern = "Scan \\d{1,2} \\w{3} \\d{4} \\d{2}\\.\\d{2}";
        String sample = ((TextView) nameScreen.findViewById(R.id.txt_sample)).getText().toString();
        assertTrue(sample, sample.matches(namePattern));

        // The Done action saves the template and closes the screen.
        template.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(nameScreen.isFinishing());
        assertEquals("Scan %008 %002", PSSettings.sharedInstance().defaultDocumentNameTemplate);
        settingsController.resume();
        String hint = settings.documentNameHint.getText().toString();
        assertTrue(hint, hint.matches(namePattern));

        // A new scan from the main screen takes the template.
        tap(main, R.id.btn_camera);
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals(DocumentActivity.class.getName(), scan.getComponent().getClassName());
        DocumentModel doc = scan.getBundleExtra("bundle").getParcelable("document");
        // The title is read from the database row rather than the parcel, so the check covers what
        // was stored.
        String stored = PSStorage.defaultStorage().dbService().selectPSDocument(doc.documentID).documentTitle;
        assertTrue(stored, stored.matches(namePattern));
    }

    @Test
    public void nameScreenFallsBackToItsOwnPatternsWhenTheRemoteConfigHasNone() {
        MainActivity main = AppStart.startApp();
        // With no remote list, index 0 of the screen's own list must still give a day-month-year
        // date.
        RemoteConfig.sharedInstance().document_name_template = null; // the remote list has not arrived
        SettingActivity settings = openSettings(main).get();
        tap(settings, R.id.ll_document_name);
        DocumentNameSettingActivity nameScreen = Robolectric.buildActivity(DocumentNameSettingActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();

        EditText template = nameScreen.findViewById(R.id.edit_template);
        template.setText("Scan ");
        template.setSelection(template.length());
        tap(nameScreen, R.id.bt_add_date);
        pickListItem(0); // d MMM yyyy
        String sample = ((TextView) nameScreen.findViewById(R.id.txt_sample)).getText().toString();
        assertTrue(sample, sample.matches("Scan \\d{1,2} \\w{3} \\d{4}"));
    }

    @Test
    public void proVersionShowsTheStorePriceAndAPurchaseDoesNotRemoveAds() {
        MainActivity main = AppStart.startApp();
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_proVersion).getVisibility());
        tap(main, R.id.ll_proVersion);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), next.getComponent().getClassName());
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class, next).setup().get();
        settle();
        // The cost label shows this text when no price comes back from the store under the test
        // runner.
        assertEquals("Not Found Not Found", ((TextView) premium.findViewById(R.id.txt_cost)).getText().toString());

        tap(premium, R.id.card_2);
        settle();
        // After the purchase tap, ads still apply, no dialog stays open and the screen remains.
        assertTrue(Share.isNeedToAdShow(premium));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog is null when no dialog has been shown in this test.
        assertTrue(dialog == null || !dialog.isShowing());
        assertFalse(premium.isFinishing());

        tap(premium, R.id.img_document_back);
        assertTrue(premium.isFinishing());
    }

    @Test
    public void adIsShownBeforeTheTargetScreenWhileAdsApply() {
        MainActivity main = AppStart.startApp();
        ViewGroup banner = main.findViewById(R.id.lrAds);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getChildCount() > 0);

        // The splash screen's ad was just shown; the next one may show once the capping time has passed.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        // Clearing the log first means only the Ads lines from this tap are searched.
        ShadowLog.clear();
        tap(main, R.id.ll_setting);
        // The whole Ads log is the failure message, so a failing run shows what was logged.
        assertTrue(String.valueOf(ShadowLog.getLogsForTag("Ads")), ShadowLog.getLogsForTag("Ads").stream()
                .anyMatch(l -> l.msg.startsWith("interstitial shown")));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
    }

    private static ActivityController<SettingActivity> openSettings(MainActivity main) {
        // This returns the controller of the started SettingActivity, and settle runs its posted
        // work so the spinners hold their selections.
        ActivityController<SettingActivity> controller = AppStart.openFromMain(main, R.id.ll_setting, SettingActivity.class);
        settle();
        return controller;
    }

    /** A tap as a user makes it: the screens drop taps that come within a second of the previous one. */
    private static void tap(Activity activity, int id) {
        // 1100 ms puts each tap just past the one-second window.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
        // performClick returns false when the view has no click listener, so a tap that reaches
        // nothing fails here.
        assertTrue(activity.findViewById(id).performClick());
        ShadowLooper.idleMainLooper();
    }

    private static void choose(Spinner spinner, int position) {
        spinner.setSelection(position);
        // The spinner's selection listener runs from queued main-thread work, so settle must
        // follow setSelection.
        settle();
    }

    /** Types into the open input dialog and presses Ok. */
    private static void answer(String text) {
        // A dialog of any other type fails this cast with a ClassCastException.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText(text);
        // Advanced as in tap, so the Ok press does not fall within a second of the tap that opened
        // the dialog.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * Depth-first search that returns the text of the first TextView found, including EditText and
     * Button subclasses, or null if there is none.
     */
    private static String findText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String found = findText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Same depth-first search, but it returns the first EditText, or null.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void pickListItem(int position) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.getRecyclerView();
        // Measuring and laying out the list at a fixed 1080 by 1920 makes the RecyclerView bind
        // rows, so a view holder exists for the position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertNotNull(list.findViewHolderForAdapterPosition(position));
        // Clicking the row's item view is what selects the entry and inserts its token.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        settle();
    }

    /** Runs queued main-thread work, giving layout passes and posted callbacks time to come due. */
    private static void settle() {
        // Ten rounds of 20 ms of looper time, 200 ms in all, with a 10 ms real pause between
        // rounds.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt is rethrown unchecked, so the helpers need no throws clause.
                throw new RuntimeException(e);
            }
        }
    }
}
