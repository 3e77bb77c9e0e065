package com.elvotia.app.sync;

import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Gson adapter for Date in the sync JSON. Dates are written in one fixed form, ISO 8601 in UTC with
 * milliseconds, e.g. "2024-03-05T14:07:09.120Z", whatever the device's locale or time zone, so the
 * same model always gives the same JSON and therefore the same etag. Reading accepts that form, and
 * also a bare number taken as epoch milliseconds. null is written and read as JSON null.
 */
public class DateTimeFormatTypeAdapter extends TypeAdapter<Date> {

    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private final SimpleDateFormat format;

    public DateTimeFormatTypeAdapter() {
        format = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
    }

    @Override
    public void write(JsonWriter out, Date value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        String text;
        // SimpleDateFormat is not thread-safe, and one adapter instance is shared by every Gson
        // built in CSFileSyncUtil.
        synchronized (format) {
            text = format.format(value);
        }
        out.value(text);
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        JsonToken token = in.peek();
        if (token == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        if (token == JsonToken.NUMBER) {
            return new Date(in.nextLong());
        }
        String text = in.nextString();
        try {
            synchronized (format) {
                return format.parse(text);
            }
        } catch (ParseException e) {
            throw new JsonParseException("Unparseable date: " + text, e);
        }
    }
}
