/*
 * Fluent setup for a FieldListAdapter. create instantiates the given class and runs init with the
 * activity, the setters forward to that adapter, and build returns it. The builder sits in a
 * static field, so every instance's setters act on the most recently created builder.
 */
package com.calrinor.mmp.component.adapter.fieldlist;

import android.app.Activity;

import com.calrinor.mmp.db.dao.PainRecord;

public class FieldListBuilder {
    private static FieldListBuilder builder;
    private FieldListAdapter adapter;

    private FieldListBuilder() {
    }

    public static FieldListBuilder create(Class<? extends FieldListAdapter> cls, Activity activity) {
        builder = new FieldListBuilder();
        // cls must have an accessible no-argument constructor, because init is called directly on
        // the result.
        builder.adapter = FieldListAdapter.getFieldAdapter(cls);
        builder.adapter.init(activity);
        return builder;
    }

    public FieldListBuilder setLimit(int limit) {
        builder.adapter.setLimit(limit);
        return builder;
    }

    public FieldListBuilder setRecord(PainRecord record) {
        builder.adapter.setRecord(record);
        return builder;
    }

    public FieldListBuilder setAlleviatingFactor(boolean isAlleviatingFactor) {
        builder.adapter.setAlleviatingFactor(isAlleviatingFactor);
        return builder;
    }

    public FieldListBuilder updateDataSource() {
        builder.adapter.updateDataSource();
        return builder;
    }

    public FieldListAdapter build() {
        return builder.adapter;
    }
}
