/*
 * Converts ApiRecord to and from JSON in two passes, because the concrete class of the content
 * member depends on record_type. The supplied Gson handles the record's own fields first. On
 * output, the content tree is then added under "content" only when a type is set. On input, the
 * record_type read in the first pass picks the class used to parse the content member. The nested
 * enum maps the lowercase JSON type strings to record type constants.
 */
package com.norretix.mmplibrary.data.gson;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;
import com.norretix.mmplibrary.data.apiobject.ApiContentPainRecord;
import com.norretix.mmplibrary.data.apiobject.ApiContentRecordSettings;
import com.norretix.mmplibrary.data.apiobject.ApiContentUserPreferencesRecord;
import com.norretix.mmplibrary.data.apiobject.ApiContentUserProfileRecord;
import com.norretix.mmplibrary.data.apiobject.ApiContentUserRecord;
import com.norretix.mmplibrary.data.apiobject.ApiRecord;

import java.lang.reflect.Type;

public class RecordSerializer implements JsonSerializer<ApiRecord>, JsonDeserializer<ApiRecord>
{
    private static final String CONTENT = "content";
    private Gson gson;

    /**
     * The supplied Gson must not have this adapter registered for ApiRecord; otherwise toJsonTree
     * and fromJson below would call back into this class without end.
     */
    public RecordSerializer(Gson gson)
    {
        this.gson = gson;
    }

    @Override
    public JsonElement serialize (ApiRecord src, Type typeOfSrc, JsonSerializationContext context)
    {
        JsonElement jsonElement = gson.toJsonTree(src);
        //if the record does not define a record_type,
        //it is serialized without a content object
        if(src.record_type != null)
        {
            // add replaces any content member the first pass wrote, and toJsonTree(Object) uses
            // the runtime class of content, so its subclass fields are kept; a null content
            // becomes a JSON null member.
            jsonElement.getAsJsonObject().add(CONTENT, gson.toJsonTree(src.content));
        }
        return jsonElement;
    }

    @Override
    public ApiRecord deserialize (JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        // This first pass gives record_type, which the switch below needs before the content can
        // be parsed.
        ApiRecord apiRecord = gson.fromJson(json, ApiRecord.class);
        //if the ApiRecord does not define a record_type,
        //the content is not deserialized
        if(apiRecord.record_type != null)
        {
            switch (apiRecord.record_type)
            {
                case PAIN_RECORD:
                    // A missing content member or JSON null gives null content; a content value
                    // that is not an object throws JsonSyntaxException.
                    apiRecord.content = gson.fromJson(json.getAsJsonObject().get(CONTENT), ApiContentPainRecord.class);
                    break;

                case USER_PREFERENCES_RECORD:
                    apiRecord.content = gson.fromJson(json.getAsJsonObject().get(CONTENT), ApiContentUserPreferencesRecord.class);
                    break;

                case USER_RECORD:
                    apiRecord.content = gson.fromJson(json.getAsJsonObject().get(CONTENT), ApiContentUserRecord.class);
                    break;

                case USER_PROFILE_RECORD:
                    apiRecord.content = gson.fromJson(json.getAsJsonObject().get(CONTENT), ApiContentUserProfileRecord.class);
                    break;

                case USER_SETTINGS_RECORD:
                    apiRecord.content = gson.fromJson(json.getAsJsonObject().get(CONTENT), ApiContentRecordSettings.class);
                    break;
                // SERVER_TIME_RECORD and any other type land here, leaving content as the first
                // pass produced it.
                default:
                    break;
            }
        }

        return apiRecord;
    }

    /**
     * Gson writes and reads these constants under their SerializedName strings, so USER_RECORD
     * appears in JSON as "user_record"; a string matching none of them reads as null.
     */
    public enum ApiRecordType
    {
        @SerializedName("pain_record")
        PAIN_RECORD,

        @SerializedName("user_preferences_record")
        USER_PREFERENCES_RECORD,

        @SerializedName("user_record")
        USER_RECORD,

        @SerializedName("user_profile_record")
        USER_PROFILE_RECORD,

        @SerializedName("user_settings_record")
        USER_SETTINGS_RECORD,

        @SerializedName("server_time")
        SERVER_TIME_RECORD

    }
}
