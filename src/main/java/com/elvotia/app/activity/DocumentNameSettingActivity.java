/*
 * Lets the user edit the template used for default document names, where some character sequences
 * are date or time tokens drawn as labelled chips. The template's date and time tokens come from
 * the remote config's pattern list, or from a built-in JSON list if reading that list throws. Each
 * edit runs through the TextWatcher callbacks: beforeTextChanged records what a deletion covers,
 * and afterTextChanged removes a partly deleted chip, rebuilds every chip, refreshes the preview
 * and hides the add buttons for token kinds already present. The add buttons open a list dialog
 * that splices the chosen token into the text at the cursor. done() stores the trimmed template in
 * PSSettings and in shared preferences, then closes the screen.
 */
package com.elvotia.app.activity;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.common.collect.Iterables;
import com.google.common.reflect.TypeToken;
import com.google.gson.GsonBuilder;
import com.elvotia.app.MainApplication;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.RemoteConfig;
import com.elvotia.app.model.TemplatePatternModel;
import com.elvotia.app.util.FormatUtil;
import com.elvotia.app.util.StringUtil;
import com.syrivo.document.scanner.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.collections4.Transformer;

/**
 * Acts as both the editor's TextWatcher and its editor-action listener, so the text callbacks and
 * the Done key all land in this class.
 */
public class DocumentNameSettingActivity extends BaseActivity implements TextWatcher, TextView.OnEditorActionListener {

    /**
     * Date formatted by the live preview, taken when the screen is created.
     */
    private Date CURRENT_DATE;
    /**
     * Fixed sample date used only to render the dialog entries for each token.
     */
    private Date TEMPLATE_DATE;
    /**
     * Matches a percent sign followed by exactly three digits, or a lone apostrophe; a match
     * becomes a date or time token only where the code looks it up in the value lists.
     */
    private final Pattern PATTERN = Pattern.compile("%\\d{3}|'");
    /**
     * Set while afterTextChanged edits the text itself, so the nested watcher calls that those
     * edits fire do nothing.
     */
    private boolean ignoreTextChangedEvents;
    /**
     * Bounds of the characters removed by the pending change, set by beforeTextChanged and read by
     * afterTextChanged.
     */
    private int textRemovedStart, textRemovedEnd;
    private Button btnAddDate, btnAddTime;
    /**
     * Chips overlapping the removed range; null whenever no deletion is pending.
     */
    private RoundedBackgroundSpan[] spansToRemove;
    private AppCompatEditText editText = null;
    private TextView preview = null;
    /**
     * The entry and value lists are kept index-parallel, so dialog row i inserts value i.
     */
    private List<String> templateDateEntries = new ArrayList<>();
    private List<String> templateDateValues = new ArrayList<>();
    private List<String> templateTimeEntries = new ArrayList<>();
    private List<String> templateTimeValues = new ArrayList<>();
    private TextView txtSampleTitle = null;
    /**
     * Shared by both add buttons, so a tap on either blocks the other for one second too.
     */
    private long mLastClickTime = 0;

    /**
     * Takes a View so its signature fits a view click handler.
     */
    public void backClick(View view) {
        finish();
    }

    public void doneClick(View view) {
        done();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStatusBarColor exists from API 21, which is why the method carries the RequiresApi
        // annotation.
        getWindow().setStatusBarColor(0xffffffff);
        setContentView(R.layout.activity_document_name_setting);

        TEMPLATE_DATE = PSGlobal.dateSettingsDefault;
        CURRENT_DATE = new Date();

        // The value lists must be filled before the spans and add buttons are set up below, since
        // both look matches up in these lists.
        templateDateValues.addAll(Arrays.asList(getTemplateValuesOfType("date")));
        templateTimeValues.addAll(Arrays.asList(getTemplateValuesOfType("time")));

        editText = findViewById(R.id.edit_template);


        txtSampleTitle = findViewById(R.id.txt_title_sample);
        preview = findViewById(R.id.txt_sample);


        txtSampleTitle.setText(String.format("%s :", PSGlobal.PSLocalizedString(R.string.title_sample_doc_name)));
        final PSSettings psSettings = PSSettings.sharedInstance();
        // Called before the editor gets its text, so the preview shows the saved template straight
        // away.
        updatePreview(psSettings.defaultDocumentNameTemplate);

        if (editText != null) {
            editText.setHorizontallyScrolling(false);
            editText.setMaxLines(3);
            // The text is set before the watcher is attached, so this load fires no callbacks and
            // the chips are applied explicitly on the next line.
            editText.setText(psSettings.defaultDocumentNameTemplate);
            Log.e("date", "onCreate: Name ==> "+ psSettings.defaultDocumentNameTemplate );

            updateDateTimeTemplateEditable(editText.getEditableText());
            // Places the cursor after the last character of the loaded template.
            editText.setSelection(editText.getText().length());
            editText.addTextChangedListener(this);
            editText.setOnEditorActionListener(this);
        }

        Log.e("DATA", "onCreate: " +templateDateValues.size());

        // Renders each date pattern with the fixed sample date to give the dialog's readable rows.
        for (int i = 0; i < templateDateValues.size(); i++) {
            templateDateEntries.add(FormatUtil.formatDateTimeTemplate(templateDateValues.get(i), TEMPLATE_DATE));
        }

        btnAddDate = findViewById(R.id.bt_add_date);
        btnAddDate.setText(String.format("%s %s", "+",
                PSGlobal.PSLocalizedString(R.string.SETTINGS_DEFAULT_DOCUMENT_NAME_DATE)));
        btnAddDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Preventing multiple clicks, using threshold of 1 second
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                // The dialog receives the value list too, so a chosen row inserts the raw token
                // and not its rendered text.
                showSelectTemplateDialog(templateDateValues, templateDateEntries, PSGlobal.PSLocalizedString(R.string.title_date_format));
                Log.e("date", "onClick: Date  ==> " + PSGlobal.PSLocalizedString(R.string.title_date_format));
            }
        });


        for (int i = 0; i < templateTimeValues.size(); i++) {
            templateTimeEntries.add(FormatUtil.formatDateTimeTemplate(templateTimeValues.get(i), TEMPLATE_DATE));
            Log.e("date", "onCreate:  name ===> "+ psSettings.defaultDocumentNameTemplate );

        }

        btnAddTime = findViewById(R.id.bt_add_time);
        btnAddTime.setText(String.format("%s %s", "+",
                PSGlobal.PSLocalizedString(R.string.SETTINGS_DEFAULT_DOCUMENT_NAME_TIME)));
        btnAddTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Preventing multiple clicks, using threshold of 1 second
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                showSelectTemplateDialog(templateTimeValues, templateTimeEntries, PSGlobal.PSLocalizedString(R.string.title_time_format));
            }
        });

        // Needs both buttons, so it must run after both findViewById calls above.
        updateAddButton(psSettings.defaultDocumentNameTemplate);

        editText.requestFocus();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_document_name_setting, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (!ignoreTextChangedEvents) {
            // True only for a net deletion: count old characters are replaced by fewer new ones.
            if (count > 0 && after < count) {
                // The first after characters are replaced, so the lost ones start there; a
                // backspace at 8 (count 1, after 0) gives the range 8 to 9.
                textRemovedStart = start + after;
                textRemovedEnd = start + count;
                // Read from the text before the change, while any chip hit by the deletion is
                // still attached.
                spansToRemove = editText.getText().getSpans(textRemovedStart, textRemovedEnd, RoundedBackgroundSpan.class);
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!ignoreTextChangedEvents) {
            // The replace and setText calls below would otherwise re-enter this watcher.
            beginUnwatchedTextChange();

            // Only a deletion that touches exactly one chip is widened; touching two or more
            // leaves the text as edited.
            if (spansToRemove != null && spansToRemove.length == 1) {
                final RoundedBackgroundSpan spanToRemove = spansToRemove[0];
                // True when the deletion began inside the chip rather than at its first character,
                // e.g. a backspace on its last character.
                if (spanToRemove.getStart() < textRemovedStart) {
                    final int start = spanToRemove.getStart();
                    // For a chip "%123" at 5 to 9 hit by a backspace at 8, start is 5 and end is
                    // 8, so the "%12" still left is removed.
                    final int end = spanToRemove.getEnd() - 1;
                    if (start < s.length()) {
                        // Clamped so replace never runs past the shortened text.
                        final int validEnd = Math.min(end, s.length());
                        // The span is detached first, so the replace runs on plain characters.
                        s.removeSpan(spanToRemove);
                        s.replace(start, validEnd, "");

                        // Below API N the editor's text is reset from a plain string and s is
                        // re-read, so the steps below work on the editor's current Editable.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            editText.setText(s.toString());
                            s = editText.getText();
                        }

                        // Posted so the cursor moves once the current text change has finished.
                        editText.post(new Runnable() {
                            @Override
                            public void run() {
                                editText.setSelection(start);
                            }
                        });
                    }
                }
            }

            // Cleared on every handled change, so an old deletion can never be applied to a later
            // edit.
            spansToRemove = null;
            // An empty template only shows the warning, and its chips are not rebuilt.
            if (s.length() == 0) {
                setError(PSGlobal.PSLocalizedString(R.string.label_document_name_empty_warning));
            } else {
                updateDateTimeTemplateEditable(s);
                // The error is cleared before updatePreview, so an invalid-template error raised
                // there stays visible.
                setError(null);
            }
            updatePreview(s.toString());
            updateAddButton(s.toString());
            endUnwatchedTextChange();
        }
    }

    private void done() {
        Editable s = editText.getText();
        // Leaves the screen open when the text is empty after trimming, showing the warning.
        if (s != null) {
            String value = s.toString().trim();
            if (value.isEmpty()) {
                setError(PSGlobal.PSLocalizedString(R.string.label_document_name_empty_warning));
            } else {
                setError(null);

                // Updates the in-memory setting first, so code reading PSSettings sees the new
                // value before the asynchronous write below finishes.
                PSSettings.sharedInstance().defaultDocumentNameTemplate = value;
                final SharedPreferences.Editor editor = MainApplication.Companion.getAppContext()
                        .getSharedPreferences("settings_prefs", MODE_PRIVATE).edit();
                editor.putString("KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_TEMPLATE", value);
                // apply() writes the preference in the background and does not report failure.
                editor.apply();
                finish();
                Log.e("date", "done: Doc Name ===> KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_TEMPLATE");

            }
        }
    }

    private void beginUnwatchedTextChange() {
        ignoreTextChangedEvents = true;
    }

    private void endUnwatchedTextChange() {
        ignoreTextChangedEvents = false;
    }

    /**
     * A null text removes the editor's error indicator.
     */
    private void setError(String text) {
        if (editText != null) {
            editText.setError(text);
        }
    }

    /**
     * Formats the template with CURRENT_DATE; an empty template blanks the preview.
     */
    private void updatePreview(@NonNull String value) {
        if (preview == null) {
            return;
        }
        if (StringUtil.isEmpty(value)) {
            preview.setText("");
        } else {
            try {
                preview.setText(FormatUtil.formatDateTimeTemplate(value, CURRENT_DATE));
            } catch (IllegalArgumentException e) {
                setError(PSGlobal.PSLocalizedString(R.string.label_document_name_invalid_characters_warning));
            }
        }
    }

    /**
     * Scans every token: a date token hides the date button, a time token hides the time button,
     * and both can be hidden at once.
     */
    private void updateAddButton(@NonNull String value) {

        boolean showDate = false, showTime = false;
        Matcher matcher = PATTERN.matcher(value);

        while (matcher.find()) {
            String match = matcher.group();
            if (templateDateValues.indexOf(match) != -1) {
                showDate = true;
            } else if (templateTimeValues.indexOf(match) != -1) {
                showTime = true;
            }
        }
        // INVISIBLE keeps the button's layout space, so the row does not shift as buttons come and
        // go.
        btnAddDate.setVisibility(showDate ? View.INVISIBLE : View.VISIBLE);
        btnAddTime.setVisibility(showTime ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * mValue and entries must be index-parallel; the chosen row's value replaces the current
     * selection, or is inserted at the cursor when nothing is selected.
     */
    private void showSelectTemplateDialog(List<String> mValue, List<String> entries, String title) {
        // The selection is captured now, when the dialog opens, and used by the callback after the
        // dialog closes.
        final int selectionStart = editText.getSelectionStart();
        final int selectionEnd = editText.hasSelection() ?
                editText.getSelectionEnd() : selectionStart;
        final List<String> values = mValue;

        new MaterialDialog.Builder(this)
                .title(title)
                .items(entries)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, final int position, CharSequence text) {
                        final Editable s = editText.getText();
                        if (s != null) {
                            final String value = s.toString();
                            // With the cursor at 4 in "Scan_doc", prefix is "Scan" and the suffix
                            // is "_doc", so the token lands between them.
                            final String prefix = value.substring(0, selectionStart);
                            final String insertText = values.get(position);
                            final int len = value.length();
                            // A selection ending at or past the text's end leaves an empty suffix.
                            final String suffix = (selectionEnd > -1 && selectionEnd < len) ?
                                    value.substring(selectionEnd, len) : "";
                            // This setText is not wrapped in the unwatched flag, so the watcher
                            // rebuilds chips, the preview and the buttons for the new text.
                            editText.setText(prefix + insertText + suffix);
                            // Posted so the cursor is placed and the keyboard shown once setText
                            // has taken effect.
                            editText.post(new Runnable() {
                                @Override
                                public void run() {
                                    editText.setSelection(prefix.length() + insertText.length());
                                    editText.requestFocus();
                                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                    if (inputMethodManager != null) {
                                        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                                    }
                                }
                            });
                        }
                    }
                })
                .negativeText(android.R.string.cancel)
                .show();
    }

    /**
     * Rebuilds every chip from scratch, so each span's stored start and end match the text as it
     * is after this call.
     */
    private void updateDateTimeTemplateEditable(Spannable editable) {
        String source = editable.toString();

        // Remove existing spans
        RoundedBackgroundSpan[] spans = editable.getSpans(0, source.length(), RoundedBackgroundSpan.class);
        for (RoundedBackgroundSpan span : spans) {
            editable.removeSpan(span);
        }

        // Add new spans
        Matcher matcher = PATTERN.matcher(source);
        while (matcher.find()) {
            String match = matcher.group();
            final String title;
            // Any match not in the time list gets the Date title.
            if (!(templateTimeValues.indexOf(match) != -1)) {
                title = PSGlobal.PSLocalizedString(R.string.SETTINGS_DEFAULT_DOCUMENT_NAME_DATE);
            } else {
                title = PSGlobal.PSLocalizedString(R.string.SETTINGS_DEFAULT_DOCUMENT_NAME_TIME);
            }
            // Exclusive-exclusive flags keep text typed right before or after a chip outside the
            // chip.
            editable.setSpan(new RoundedBackgroundSpan(title, matcher.start(), matcher.end(),
                        ContextCompat.getColor(DocumentNameSettingActivity.this, R.color.colorPrimaryDark), 0xffffffff), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Draws its title in place of the token's characters, so the user sees a labelled chip rather
     * than the raw token.
     */
    public class RoundedBackgroundSpan extends ReplacementSpan {

        private static final int CORNER_RADIUS = 15;
        private static final int PADDING_X = 10;

        private int backgroundColor;
        private int textColor;
        private CharSequence title;

        /**
         * Offsets recorded when the span was made; they are not updated as text shifts, and they
         * hold only because every change rebuilds all spans.
         */
        private int start;
        private int end;

        public RoundedBackgroundSpan(String title, int start, int end, int backgroundColor, int textColor) {
            this.title = title;
            this.start = start;
            this.end = end;
            this.backgroundColor = backgroundColor;
            this.textColor = textColor;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        /**
         * Ignores the covered characters and paints the title on a rounded rectangle whose width
         * matches getSize.
         */
        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            if (canvas == null || paint == null) {
                return;
            }

            // For a title 60 pixels wide the rectangle runs from x to x + 80, matching the width
            // getSize returns.
            RectF rect = new RectF(x, top, x + paint.measureText(title, 0, title.length()) + 2 * PADDING_X, bottom);
            // Shrinks the rectangle by 2 pixels on each side, so adjacent chips do not touch.
            rect.left += 2;
            rect.right -= 2;

            paint.setColor(backgroundColor);
            canvas.drawRoundRect(rect, CORNER_RADIUS, CORNER_RADIUS, paint);
            paint.setColor(textColor);
            canvas.drawText(title, 0, title.length(), x + PADDING_X, y, paint);
        }

        /**
         * The width is the title's measured width plus padding on both sides; it ignores the
         * covered characters, so a 4-character token and a 1-character one give equal chips for
         * the same title.
         */
        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fontMetricsInt) {
            if (paint == null) {
                return 0;
            }
            return (int) (paint.measureText(title, 0, title.length()) + PADDING_X + PADDING_X);
        }
    }

    /**
     * Only the Done action is handled; every other action returns false without doing anything.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE:
                done();
                // Returning false leaves the event unconsumed, so the keyboard's default Done
                // handling still runs.
                return false;
        }
        return false;
    }

    /**
     * Built-in pattern list used when reading the remote config's list throws: 72 entries, 7 of
     * type time and 65 of type date, kept in the order the dialogs will show them.
     */
    private List<TemplatePatternModel> getPSTemplatePatternList() {
        String json = "[{\"id\": 1,\"pattern\": \"HH:mm\",\"type\":\n" +
                "\"time\"},{\"id\": 2,\"pattern\": \"HH.mm\",\n" +
                "\"type\": \"time\"},{\"id\": 3,\"pattern\":\n" +
                "\"hh:mm a\",\"type\": \"time\"},{\"id\":\n" +
                "4,\"pattern\": \"hh.mm a\",\"type\": \"time\"\n" +
                "},{\"id\": 5,\"pattern\": \"HH:mm:ss\",\"type\":\n" +
                "\"time\"},{\"id\": 6,\"pattern\": \"HH.mm.ss\",\n" +
                "\"type\": \"time\"},{\"id\": 7,\"pattern\":\n" +
                "\"hh:mm:ss a\",\"type\": \"time\"},{\"id\":\n" +
                "8,\"pattern\": \"d MMM yyyy\",\"type\": \"date\"\n" +
                "},{\"id\": 9,\"pattern\": \"d MMMM yyyy\",\"type\":\n" +
                "\"date\"},{\"id\": 10,\"pattern\": \"d-MMM-yyyy\",\n" +
                "\"type\": \"date\"},{\"id\": 11,\"pattern\":\n" +
                "\"d. MMM yyyy\",\"type\": \"date\"},{\"id\":\n" +
                "12,\"pattern\": \"d. MMMM yyyy\",\"type\": \"date\"\n" +
                "},{\"id\": 13,\"pattern\": \"d.M.yy\",\"type\":\n" +
                "\"date\"},{\"id\": 14,\"pattern\": \"d.M.yy.\",\n" +
                "\"type\": \"date\"},{\"id\": 15,\"pattern\":\n" +
                "\"d.M.yyyy\",\"type\": \"date\"},{\"id\":\n" +
                "16,\"pattern\": \"d.MM.yy\",\"type\": \"date\"\n" +
                "},{\"id\": 17,\"pattern\": \"d.MM.yyyy\",\"type\":\n" +
                "\"date\"},{\"id\": 18,\"pattern\": \"d/M/yy\",\n" +
                "\"type\": \"date\"},{\"id\": 19,\"pattern\":\n" +
                "\"d/M/yyyy\",\"type\": \"date\"},{\"id\":\n" +
                "20,\"pattern\": \"d/MM/yy\",\"type\": \"date\"\n" +
                "},{\"id\": 21,\"pattern\": \"d/MMM/yyyy\",\"type\":\n" +
                "\"date\"},{\"id\": 70,\"pattern\": \"ddMMyy\",\n" +
                "\"type\": \"date\"},{\"id\": 71,\"pattern\":\n" +
                "\"ddMMyyyy\",\"type\": \"date\"},{\"id\":\n" +
                "22,\"pattern\": \"dd MMM yyyy\",\"type\": \"date\"\n" +
                "},{\"id\": 23,\"pattern\": \"dd MMMM yyyy\",\n" +
                "\"type\": \"date\"},{\"id\": 24,\"pattern\":\n" +
                "\"dd-MM-yy\",\"type\": \"date\"},{\"id\":\n" +
                "25,\"pattern\": \"dd-MM-yyyy\",\"type\": \"date\"\n" +
                "},{\"id\": 26,\"pattern\": \"dd-MMM-yy\",\"type\":\n" +
                "\"date\"},{\"id\": 27,\"pattern\": \"dd-MMM-yyyy\",\n" +
                "\"type\": \"date\"},{\"id\": 28,\"pattern\":\n" +
                "\"dd.MM.yy\",\"type\": \"date\"},{\"id\":\n" +
                "29,\"pattern\": \"dd.MM.yyyy\",\"type\": \"date\"\n" +
                "},{\"id\": 30,\"pattern\": \"dd.MM.yyyy.\",\n" +
                "\"type\": \"date\"},{\"id\": 31,\"pattern\":\n" +
                "\"dd/MM/yy\",\"type\": \"date\"},{\"id\":\n" +
                "32,\"pattern\": \"dd/MM/yyyy\",\"type\": \"date\"\n" +
                "},{\"id\": 33,\"pattern\": \"dd/MMM/yy\",\"type\":\n" +
                "\"date\"},{\"id\": 34,\"pattern\": \"dd/MMM/yyyy\",\n" +
                "\"type\": \"date\"},{\"id\": 35,\"pattern\":\n" +
                "\"M-d-yy\",\"type\": \"date\"},{\"id\":\n" +
                "36,\"pattern\": \"M-d-yyyy\",\"type\": \"date\"\n" +
                "},{\"id\": 37,\"pattern\": \"M.d.yy\",\"type\":\n" +
                "\"date\"},{\"id\": 38,\"pattern\": \"M/d/yy\",\n" +
                "\"type\": \"date\"},{\"id\": 39,\"pattern\":\n" +
                "\"M/d/yyyy\",\"type\": \"date\"},{\"id\":\n" +
                "40,\"pattern\": \"MM-dd-yy\",\"type\": \"date\"\n" +
                "},{\"id\": 41,\"pattern\": \"MM-dd-yyyy\",\"type\":\n" +
                "\"date\"},{\"id\": 42,\"pattern\": \"MM.dd.yyyy\",\n" +
                "\"type\": \"date\"},{\"id\": 43,\"pattern\":\n" +
                "\"MM/dd/yy\",\"type\": \"date\"},{\"id\":\n" +
                "44,\"pattern\": \"MM/dd/yyyy\",\"type\": \"date\"\n" +
                "},{\"id\": 45,\"pattern\": \"MMM d yyyy\",\"type\":\n" +
                "\"date\"},{\"id\": 46,\"pattern\": \"MMM d, " +
                "yyyy\",\"type\": \"date\"},{\"id\": 47,\n" +
                "\"pattern\": \"MMM.dd.yyyy\",\"type\": \"date\"\n" +
                "},{\"id\": 48,\"pattern\": \"MMMM d yyyy\",\n" +
                "\"type\": \"date\"},{\"id\": 49,\"pattern\":\n" +
                "\"MMMM d, yyyy\",\"type\": \"date\"},{\"id\":\n" +
                "72,\"pattern\": \"yyMMdd\",\"type\": \"date\"\n" +
                "},{\"id\": 50,\"pattern\": \"yy-M-d\",\"type\":\n" +
                "\"date\"},{\"id\": 51,\"pattern\": \"yy-MM-dd\",\n" +
                "\"type\": \"date\"},{\"id\": 52,\"pattern\":\n" +
                "\"yy. M. d\",\"type\": \"date\"},{\"id\":\n" +
                "53,\"pattern\": \"yy.d.M\",\"type\": \"date\"\n" +
                "},{\"id\": 54,\"pattern\": \"yy.M.d\",\"type\":\n" +
                "\"date\"},{\"id\": 55,\"pattern\": \"yy/MM/dd\",\n" +
                "\"type\": \"date\"},{\"id\": 56,\"pattern\":\n" +
                "\"yyyy-M-d\",\"type\": \"date\"},{\"id\":\n" +
                "57,\"pattern\": \"yyyy-MM-dd\",\"type\": \"date\"\n" +
                "},{\"id\": 58,\"pattern\": \"yyyy. M. d\",\"type\":\n" +
                "\"date\"},{\"id\": 59,\"pattern\": \"yyyy.d.M\",\n" +
                "\"type\": \"date\"},{\"id\": 60,\"pattern\":\n" +
                "\"yyyy.MM.dd\",\"type\": \"date\"},{\"id\":\n" +
                "61,\"pattern\": \"yyyy/M/d\",\"type\": \"date\"\n" +
                "},{\"id\": 62,\"pattern\": \"yyyy/MM/dd\",\"type\":\n" +
                "\"date\"},{\"id\": 63,\"pattern\": \"yyyyMMdd\",\n" +
                "\"type\": \"date\"},{\"id\": 64,\"pattern\":\n" +
                "\"EEE MMM d\",\"type\": \"date\"},{\"id\":\n" +
                "65,\"pattern\": \"EEE, d MMM yyyy\",\"type\": \"date\"\n" +
                "},{\"id\": 66,\"pattern\": \"EEEE d MMMM yyyy\",\n" +
                "\"type\": \"date\"},{\"id\": 67,\"pattern\":\n" +
                "\"EEEE, d MMMM yyyy\",\"type\": \"date\"},{\n" +
                "\"id\": 68,\"pattern\": \"EEEE, d. MMMM yyyy\",\"type\":\n" +
                "\"date\"},{\"id\": 69,\"pattern\": \"EEEE, " +
                "MMMM d, yyyy\",\"type\": \"date\"}]";

        // TypeToken carries the generic List type, which Gson needs to build TemplatePatternModel
        // items rather than maps.
        return new GsonBuilder().create().fromJson(json, new TypeToken<List<TemplatePatternModel>>(){}.getType());
    }
    /**
     * Returns the template string of each pattern whose type equals the given type, keeping list
     * order.
     */
    private String[] getTemplateValuesOfType(final String type) {
        String[] result;
        try {
            // The filter and transform below are lazy, so any exception they throw surfaces at
            // toArray inside this try.
            Iterable<TemplatePatternModel> iter = RemoteConfig.sharedInstance().document_name_template;
            Iterable<TemplatePatternModel> typeIter = IterableUtils.filteredIterable(iter, new Predicate<TemplatePatternModel>() {
                public boolean evaluate(TemplatePatternModel object) {
                    return object.type.equals(type);
                }
            });
            Iterable<String> patternsIter = IterableUtils.transformedIterable(typeIter, new Transformer<TemplatePatternModel, String>() {
                public String transform(TemplatePatternModel input) {
                    return input.getTemplate();
                }
            });
            result = Iterables.toArray(patternsIter, String.class);
        } catch (Exception e) {
            // Any exception lands here, e.g. a null remote list or a pattern whose type is null.
            e.printStackTrace();
            List<TemplatePatternModel> templatePatternList = new ArrayList<>();
            // The empty list created on the line above is replaced at once by the parsed fallback
            // list.
            templatePatternList = getPSTemplatePatternList();
            // One try wraps the whole loop, so the first failing buildTemplate stops it and the
            // patterns after it stay unbuilt.
            try {
                for (TemplatePatternModel p : templatePatternList) {
                    p.buildTemplate();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            // FormatUtil and PSSettings look patterns up in the remote config's list only.
            RemoteConfig.sharedInstance().document_name_template = templatePatternList;
            Log.e("DOCUMENTDATA", "getTemplateValuesOfType: "+templatePatternList.size());
            // get(0) cannot fail here, since the built-in list is never empty.
            Log.e("DOCUMENTDATA", "getTemplateValuesOfType: "+templatePatternList.get(0).pattern);
            Log.e("DOCUMENTDATA", "getTemplateValuesOfType: "+templatePatternList.get(0).type);
            Log.e("DOCUMENTDATA", "getTemplateValuesOfType: "+templatePatternList.get(0).id);
            Log.e("DOCUMENTDATA", "getTemplateValuesOfType: "+templatePatternList.get(0).getTemplate());
            Iterable<TemplatePatternModel> iter = templatePatternList;
            Iterable<TemplatePatternModel> typeIter = IterableUtils.filteredIterable(iter, new Predicate<TemplatePatternModel>() {
                public boolean evaluate(TemplatePatternModel object) {
                    return object.type.equals(type);
                }
            });
            Iterable<String> patternsIter = IterableUtils.transformedIterable(typeIter, new Transformer<TemplatePatternModel, String>() {
                public String transform(TemplatePatternModel input) {
                    return input.getTemplate();
                }
            });
            // Because the fallback list was stored in the remote config above, the next call
            // normally takes the try path over that list.
            result = Iterables.toArray(patternsIter, String.class);
        }
        return result;
    }
}
