/*
 * Turns a Page into a JSON object with short fixed keys for sync page files. Values go through the
 * serialization context, so the Date fields (created, modified, dateOCR, dateNote) use the Date
 * adapter registered in CSFileSyncUtil. EtagUtil.getEtagPage hashes this output, so any new,
 * renamed or reordered key changes the etag of every page.
 */
package com.elvotia.app.sync;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.elvotia.app.model.Page;

import java.lang.reflect.Type;

public class CSPageJsonSerializer implements JsonSerializer<Page> {
    @Override
    public JsonElement serialize(Page page, Type type, JsonSerializationContext jsonSerializationContext) {
        JsonObject j = new JsonObject();

        // JsonObject keeps insertion order, so the order of these lines fixes the key order in the
        // output and its hash.
        j.add("id", jsonSerializationContext.serialize(page.pageID));
        j.add("path", jsonSerializationContext.serialize(page.storagePath));
        j.add("created", jsonSerializationContext.serialize(page.dateCreate));
        j.add("modified", jsonSerializationContext.serialize(page.dateModify));
        j.add("keyword", jsonSerializationContext.serialize(page.searchKeyword));
        j.add("pageIndex", jsonSerializationContext.serialize(page.pageIndex));
        j.add("docId", jsonSerializationContext.serialize(page.documentID));
        j.add("done", jsonSerializationContext.serialize(page.isProcessCompleted));
        // Under "raw" the original file name is written, while "path" above holds the storage
        // path.
        j.add("raw", jsonSerializationContext.serialize(page.originalFileName));
        j.add("size", jsonSerializationContext.serialize(page.resultFileSize));
        j.add("width", jsonSerializationContext.serialize(page.resultImageWidth));
        j.add("height", jsonSerializationContext.serialize(page.resultImageHeight));
        j.add("note", jsonSerializationContext.serialize(page.note));
        // Null fields such as a page with no OCR text are left out of the written text, because
        // CSFileSyncUtil's Gson does not enable serializeNulls.
        j.add("ocr", jsonSerializationContext.serialize(page.ocr));
        j.add("dateOCR", jsonSerializationContext.serialize(page.dateOCR));
        j.add("dateNote", jsonSerializationContext.serialize(page.dateNote));
        j.add("name", jsonSerializationContext.serialize(page.title));
        j.add("jpgQ", jsonSerializationContext.serialize(page.jpgQuality));
        j.add("fileType", jsonSerializationContext.serialize(page.fileType));
        j.add("iOpt", jsonSerializationContext.serialize(page.iOpt));
        j.add("cOpt", jsonSerializationContext.serialize(page.cOpt));

        return j;
    }
}
