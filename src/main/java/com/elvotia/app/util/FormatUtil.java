/*
 * Formats dates, times, byte sizes, paper sizes and numbers for display, and builds date patterns
 * from document-name templates. Dates are shown relative to now: "today" or "yesterday" with a
 * localized word, the short month-day form within the current year, and the full year form for
 * earlier years. Every formatter is a static field shared by all callers. formatFloat changes the
 * shared DecimalFormat's fraction digits and rounding mode, so each call leaves its settings for
 * the next. Template titles are turned into SimpleDateFormat patterns using token mappings from
 * RemoteConfig.
 */
package com.elvotia.app.util;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.RemoteConfig;
import com.elvotia.app.model.PaperSize;
import com.elvotia.app.model.TemplatePatternModel;
import com.syrivo.document.scanner.R;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;

public class FormatUtil {

	/**
	 * Matches a percent sign followed by exactly three digits, or a single quote. Both are treated
	 * as tokens to look up in the remote template list.
	 */
	private static final Pattern PATTERN = Pattern.compile("%\\d{3}|'");
	public static DateFormat dateFormat;
	public static DateFormat shortDateFormat;

	public static DateFormat dateTimeFormat;
	public static DateFormat shortDateTimeFormat;

	public static DecimalFormat decimalFormat;
	public static DateFormat timeFormat;

	static {
		dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		shortDateFormat = new SimpleDateFormat("MMM-dd");

		dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd, HH:mm");
		shortDateTimeFormat = new SimpleDateFormat("MMM-dd, HH:mm");

		decimalFormat = new DecimalFormat();
		timeFormat = new SimpleDateFormat("HH:mm");
	}

	/**
	 * A date in a later year than now is not a past year, so it also gets the short month-day
	 * form.
	 */
	public static String formatDate(Date date) {

		if (isToday(date.getTime())) {
			return PSGlobal.PSLocalizedString(R.string.TODAY);

		} else if (isYesterday(date.getTime())) {
			return PSGlobal.PSLocalizedString(R.string.YESTERDAY);

		} else {

			if (isYearPass(date.getTime())) {
				return dateFormat.format(date);
			} else {
				return shortDateFormat.format(date);
			}
		}
	}

	public static String formatDateTime(Date date) {

		if (isToday(date.getTime())) {
			return PSGlobal.PSLocalizedString(R.string.TODAY) + ", "
					+ formatTime(date);

		} else if (isYesterday(date.getTime())) {
			return PSGlobal.PSLocalizedString(R.string.YESTERDAY) + ", "
					+ formatTime(date);

		} else {

			if (isYearPass(date.getTime())) {
				return dateTimeFormat.format(date);
			} else {
				return shortDateTimeFormat.format(date);

			}
		}
	}

	@NonNull
	public static String formatDateTimeTemplate(@NonNull String title, @NonNull Date date) {
		Log.e("STRING","formatDateTimeTemplate: "+ title);
		Log.e("STRING","formatDateTimeTemplate: "+ date);
		// The title is first turned into a SimpleDateFormat pattern, then applied to the date.
		return formatDateTime(date, getDateTimePattern(title));
	}

	@NonNull
	private static String getDateTimePattern(@NonNull String template) {
		final Matcher matcher = PATTERN.matcher(template);
		final StringBuilder pattern = new StringBuilder();

		int start = 0, end = 0;
		while (matcher.find()) {
			start = matcher.start();
			// Text before the first token or between tokens is quoted only when it is non-empty,
			// which avoids appending '' (an escaped quote in SimpleDateFormat).
			if (start > end) {
				pattern.append('\'').append(template.substring(end, start)).append('\'');
			}

			final String group = matcher.group();
			final TemplatePatternModel documentTemplatePattern = getDocumentTemplatePattern(group);
			if (documentTemplatePattern != null) {
				pattern.append(documentTemplatePattern.pattern);
			}

			end = matcher.end();
		}

		// Any text after the last token is quoted the same way.
		if (end < template.length()) {
			pattern.append('\'').append(template.substring(end)).append('\'');
		}

		return pattern.toString();
	}

	@Nullable
	private static TemplatePatternModel getDocumentTemplatePattern(@NonNull final String s) {
		// Returns the first template whose token equals s exactly, or null if none matches.
		return IterableUtils.find(RemoteConfig.sharedInstance().document_name_template,
				new Predicate<TemplatePatternModel>() {
					@Override
					public boolean evaluate(TemplatePatternModel object) {
						return object.getTemplate().equals(s);
					}
				});
	}

	/**
	 * The precision and rounding mode are written into the shared decimalFormat and stay set after
	 * this call.
	 */
	public static String formatFloat(float value, int precision, RoundingMode roundingMode) {

		decimalFormat.setMaximumFractionDigits(precision);
		decimalFormat.setRoundingMode(roundingMode);
		return decimalFormat.format(value);
	}

	/**
	 * Uses 1024-based units with CEILING rounding. 1536 bytes gives "2 KB"; 3,500,000 bytes is
	 * 3.3379 MB and gives "3.34 MB"; a size of 0 or 1 uses the singular " Byte".
	 */
	public static String formatPageSize(long size) {

		if (size >= 1024 * 1024) {
			return FormatUtil.formatFloat(size / (1024f * 1024f), 2, RoundingMode.CEILING) + " MB";
		} else if (size >= 1024) {
			return FormatUtil.formatFloat(size / (1024f), 0, RoundingMode.CEILING) + " KB";

		} else {

			return FormatUtil.formatFloat(size, 2, RoundingMode.CEILING) + ((size <= 1) ? " Byte" : " Bytes");

		}
	}

	public static String formatTime(Date date) {

		return timeFormat.format(date);
	}

	public static boolean isToday(long when) {

		Calendar today = Calendar.getInstance();

		Calendar target = Calendar.getInstance();
		target.setTimeInMillis(when);

		// Compares year, month and day in the default time zone, so the test flips at local
		// midnight rather than 24 hours after the timestamp.
		return today.get(Calendar.YEAR) == target.get(Calendar.YEAR)
				&& today.get(Calendar.MONTH) == target.get(Calendar.MONTH)
				&& today.get(Calendar.DATE) == target.get(Calendar.DATE);

	}

	public static boolean isYearPass(long when) {

		Calendar today = Calendar.getInstance();

		Calendar target = Calendar.getInstance();
		target.setTimeInMillis(when);

		// True only when the target year is strictly before the current year.
		return today.get(Calendar.YEAR) > target.get(Calendar.YEAR);

	}

	public static boolean isYesterday(long when) {

		Calendar today = Calendar.getInstance();

		Calendar target = Calendar.getInstance();
		target.setTimeInMillis(when);

		// Calendar.add handles month and year rollover, so on the first of January the comparison
		// uses the last day of the previous year.
		today.add(Calendar.DATE, -1);

		return today.get(Calendar.YEAR) == target.get(Calendar.YEAR)
				&& today.get(Calendar.MONTH) == target.get(Calendar.MONTH)
				&& today.get(Calendar.DATE) == target.get(Calendar.DATE);

	}

	public static float parseFloat(String floatString) {

		if (decimalFormat == null) {
			decimalFormat = new DecimalFormat();
		}

		try {

			// Parsing uses the default locale and reads the leading number only: "12abc" gives 12.
			// An unparsable or null string is logged and returns 0.
			return decimalFormat.parse(floatString).floatValue();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Lengths in mm or in are rounded half-up to whole numbers. Any other unit prints the raw
	 * float values with a pt suffix.
	 */
	public String formatPagerSizeDesc(PaperSize pagerSize) {

		if ("mm".equals(pagerSize.unitDisplay)) {
			return formatFloat(pagerSize.widthInPoint, 0, RoundingMode.HALF_UP) + "mm x " + formatFloat(pagerSize.heightInPoint, 0, RoundingMode.HALF_UP)
					+ "mm";

		} else if ("in".equals(pagerSize.unitDisplay)) {
			return formatFloat(pagerSize.widthInPoint, 0, RoundingMode.HALF_UP) + "in x " + formatFloat(pagerSize.heightInPoint, 0, RoundingMode.HALF_UP)
					+ "in";

		} else {

			return "" + pagerSize.widthInPoint + "pt x " + pagerSize.heightInPoint + "pt";
		}
	}

	public static String formatDateTime(Date date, String pattern) {
		// A new formatter is built on each call in the default locale. An invalid pattern throws
		// IllegalArgumentException.
		return new SimpleDateFormat(pattern).format(date);
	}
}
