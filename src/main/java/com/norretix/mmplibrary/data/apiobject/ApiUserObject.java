/*
 * Holds account data: email, username, password, token, ids, activation and pro flags, and an
 * encryption key defaulting to null.
 */
package com.norretix.mmplibrary.data.apiobject;

public class ApiUserObject {

    public String email;
    public String username;
    public String password;
    public String encryption_key=null;
    public Boolean needActivation;
    public String token;

    public String user_id;
    public Integer id;
    public Boolean enable_pro;


}
