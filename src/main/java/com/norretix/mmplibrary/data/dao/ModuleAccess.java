/*
 * A stored row tying a named module to a Settings row through a foreign key, with a message and an
 * app version string; it holds columns only and has no behaviour.
 */
package com.norretix.mmplibrary.data.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * For the module to app association.
 */
@DatabaseTable
public class ModuleAccess  implements Serializable {

    private static final long serialVersionUID = 1L;

    @DatabaseField (allowGeneratedIdInsert = true, generatedId = true)
    public int id;

    @DatabaseField (foreign = true)
    public Settings settings;

    @DatabaseField
    public String name;

    @DatabaseField
    public String message;

    @DatabaseField
    public String appVersion;

}
