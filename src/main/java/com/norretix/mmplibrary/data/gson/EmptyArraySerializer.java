/*
 * Gson serializer for raw lists: a non-empty list becomes a JSON array whose elements are each
 * serialized through the context, while a null or empty list yields null.
 */
package com.norretix.mmplibrary.data.gson;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.List;

public class EmptyArraySerializer implements JsonSerializer<List>
{
    @Override
    public JsonElement serialize (List src, Type typeOfSrc, JsonSerializationContext context)
    {
        if(src != null && !src.isEmpty())
        {
            JsonArray array = new JsonArray();


            for(Object object : src)
            {
                array.add(context.serialize(object));
            }

            return array;
        }

        // Returning null rather than an empty JsonArray makes an empty list come out the same as a
        // null one instead of as [].
        return null;
    }

}
