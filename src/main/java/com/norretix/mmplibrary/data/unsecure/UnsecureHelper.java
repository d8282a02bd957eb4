/*
 * Opens the database at the given path and version through the base helper, and hands schema
 * creation and upgrade to the DataBaseHelper along with the ORMLite connection source.
 */
package com.norretix.mmplibrary.data.unsecure;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;
import com.norretix.mmplibrary.data.DataBaseHelper;

/**
 * SQL helper that forwards create and upgrade to the DataBaseHelper holder
 */
public class UnsecureHelper extends UnsecureOrmLiteSqliteOpenHelper
{
    protected DataBaseHelper holder;

    public UnsecureHelper (DataBaseHelper holder, Context context, String databasePath, SQLiteDatabase.CursorFactory cursorFactory, int currentVersion, int configFileId)
    {
        super(context, databasePath, cursorFactory, currentVersion);
        this.holder = holder;
    }

    @Override
    public void onCreate (SQLiteDatabase database, ConnectionSource connectionSource)
    {
        // On create the holder receives null instead of a path, while upgrades pass the real path,
        // so its first argument can be null.
        holder.onCreate(null, connectionSource);
    }

    @Override
    public void onUpgrade (SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion)
    {
        // The file path is taken from the open database so the holder can tell which file is being
        // migrated.
        holder.onUpgrade(database.getPath(), connectionSource, oldVersion, newVersion);
    }

}
