/*
 * Holds a pain condition; its fid is what medication purposes reference.
 */
package com.norretix.mmplibrary.data.apiobject;

public class ApiPainCondition {

    public Integer fid;
    public String value;
    public String diagnosed;
    public String first_symptom;
    public Integer isShow;

}
