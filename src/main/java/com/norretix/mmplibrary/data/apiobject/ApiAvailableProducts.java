/*
 * Holds a credits count and a list of purchase identifiers.
 */
package com.norretix.mmplibrary.data.apiobject;

import java.util.List;

public class ApiAvailableProducts {
    public Integer credits_count;
    public List<String> purchase_id;
}
