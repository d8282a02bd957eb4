/*
 * Passes the database name, cursor factory and schema version straight to ORMLite's Android open
 * helper and adds no behaviour of its own, so schema creation and upgrades stay with the
 * subclasses.
 */
package com.norretix.mmplibrary.data.unsecure;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

/**
 * ORMLite open helper on the platform's plain (unencrypted) SQLite; subclasses implement
 * onCreate and onUpgrade.
 */
public abstract class UnsecureOrmLiteSqliteOpenHelper extends OrmLiteSqliteOpenHelper
{
    public UnsecureOrmLiteSqliteOpenHelper (Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion)
    {
        super(context, databaseName, factory, databaseVersion);
    }
}
