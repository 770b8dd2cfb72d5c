/*
 * Holds the user name and password sent in the AD moderator request; Gson writes each field under
 * its @SerializedName key, and the two setters fill them before serialization.
 */
package com.intel.unite.unite4.Libs.Models.DTOs;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the AD moderator request: {"userName": ..., "password": ...}.
 */
public class ModeratorRequestByAdDto {

    @SerializedName("userName")
    @Expose
    private String userName;

    @SerializedName("password")
    @Expose
    private String password;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
