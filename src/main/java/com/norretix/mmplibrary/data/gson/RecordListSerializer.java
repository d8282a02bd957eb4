/*
 * Gson adapter registered for List<ApiRecord> in both directions, holding the Gson instance handed
 * to its constructor in a field; neither method reads its input or the context.
 */
package com.norretix.mmplibrary.data.gson;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.norretix.mmplibrary.data.apiobject.ApiRecord;

import java.lang.reflect.Type;
import java.util.List;

//This is supposed to be a serializer specifically for lists of records.
//Both directions currently return null.
public class RecordListSerializer implements JsonSerializer<List<ApiRecord>>, JsonDeserializer<List<ApiRecord>>
{
    private static final String CONTENT = "content";
    private Gson gson;


    public RecordListSerializer (Gson gson)
    {
        this.gson = gson;
    }

    @Override
    public List<ApiRecord> deserialize (JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        return null;
    }

    @Override
    public JsonElement serialize (List<ApiRecord> src, Type typeOfSrc, JsonSerializationContext context)
    {
        return null;
    }
}
