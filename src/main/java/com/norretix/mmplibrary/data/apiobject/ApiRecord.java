/*
 * Wraps typed content with its record id, record type and timestamps.
 */
package com.norretix.mmplibrary.data.apiobject;

import com.norretix.mmplibrary.data.gson.RecordSerializer;

public class ApiRecord<T> {
    public Integer record_id;
    public RecordSerializer.ApiRecordType record_type;
    public  T content;
    public Long updated;
    public Long created;

}
