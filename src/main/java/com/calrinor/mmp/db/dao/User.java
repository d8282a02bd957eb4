/*
 * One local account row with username, password, e-mail and token columns.
 */
package com.calrinor.mmp.db.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * The owner of the local data; a default user is made with a new database.
 */
@DatabaseTable
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
	public int id;

	@DatabaseField
	public String username;

	@DatabaseField
	public String password;

	/**
	 * A sync sends the server user's e-mail to the account settings, not into this row.
	 */
	@DatabaseField
	public String email;

	@DatabaseField
	public String token;

	/**
	 * Has no column, so its value is lost when the row is reloaded from the database.
	 */
	public boolean needActivation;
}
