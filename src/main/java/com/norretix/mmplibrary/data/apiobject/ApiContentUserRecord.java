/*
 * Holds a user's name, email, numeric id and pro flag.
 */
package com.norretix.mmplibrary.data.apiobject;

public class ApiContentUserRecord {
    public String username;
    public String email;
    public Integer user_id;
    public String enable_pro;
}
