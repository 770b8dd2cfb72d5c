/*
 * Gson model holding the JSON "data" object as one exposed map of strings to strings.
 */
package com.intel.unite.unite4.Libs.Models.DTOs;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class RangerDto {

    private static final String DATA_KEY = "data";
    @SerializedName(DATA_KEY)
    @Expose
    public Map<String, String> RangerInfo;
}
