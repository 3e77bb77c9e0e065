/*
 * Turns a DocumentModel into a JSON object with short fixed keys for sync files, instead of using
 * the field names. Every value goes through the serialization context, so Date fields use the
 * adapter registered in CSFileSyncUtil's Gson. EtagUtil hashes this output, so renaming a key or
 * changing the insertion order changes every document's etag.
 */
package com.elvotia.app.sync;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.elvotia.app.model.DocumentModel;

import java.lang.reflect.Type;

public class CSDocumentJsonSerializer implements JsonSerializer<DocumentModel> {
    @Override
    public JsonElement serialize(DocumentModel doc, Type type, JsonSerializationContext jsonSerializationContext) {
        JsonObject j = new JsonObject();

        // JsonObject keeps insertion order, so the order of these lines is the order of the
        // written keys.
        j.add("id", jsonSerializationContext.serialize(doc.documentID));
        j.add("title", jsonSerializationContext.serialize(doc.documentTitle));
        j.add("created", jsonSerializationContext.serialize(doc.dateCreate));
        j.add("modified", jsonSerializationContext.serialize(doc.dateModify));
        j.add("keyword", jsonSerializationContext.serialize(doc.searchKeyword));
        j.add("paperId",jsonSerializationContext.serialize(doc.paperSizeID));
        j.add("group", jsonSerializationContext.serialize(doc.documentGroupID));
        j.add("scaleType", jsonSerializationContext.serialize(doc.pageContentMode));
        j.add("orientation", jsonSerializationContext.serialize(doc.pageOrientation));
        j.add("marginTop", jsonSerializationContext.serialize(doc.pageMarginTop));
        j.add("marginLeft", jsonSerializationContext.serialize(doc.pageMarginLeft));
        j.add("marginBottom", jsonSerializationContext.serialize(doc.pageMarginBottom));
        j.add("marginRight", jsonSerializationContext.serialize(doc.pageMarginRight));
        // With CSFileSyncUtil's Gson, which does not enable serializeNulls, a null field such as a
        // missing directoryId is left out of the written text.
        j.add("folderId", jsonSerializationContext.serialize(doc.directoryId));
        j.add("iOpt", jsonSerializationContext.serialize(doc.iOpt));
        j.add("cOpt", jsonSerializationContext.serialize(doc.cOpt));

        return j;
    }
}
