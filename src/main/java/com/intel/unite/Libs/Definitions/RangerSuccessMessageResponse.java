/*
 * Holds a success flag and message from a Ranger response, built directly, read from a Parcel, or
 * parsed out of a text response with a regular expression.
 */
package com.intel.unite.Libs.Definitions;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RangerSuccessMessageResponse implements Parcelable {

    private Boolean Success = false;
    private String Message = "";

    private RangerSuccessMessageResponse(Parcel in) {
        Success = (in.readInt() == 1);
        Message = in.readString();
    }

    public RangerSuccessMessageResponse() {

    }

    public RangerSuccessMessageResponse(Boolean success, String message) {
        this.Success = success;
        this.Message = message;
    }

    /**
     * Both names go into the regex unescaped, so they are read as regex syntax, and the two pairs
     * must be separated by exactly one whitespace character. For example, names "Success" and
     * "Message" on "Success=True; Message=ok;" give Success true (compared case-insensitively) and
     * Message "ok". With no match, the defaults false and "" stay.
     */
    public RangerSuccessMessageResponse(String responseString, String successName, String messageName) {
        // parses "<successName>=value; <messageName>=value;" pairs, the last match wins
        Success = false;
        String regex = successName+ "=([^;]*);\\s"+messageName+"=([^;]*);";

        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(responseString);

        while (m.find()) {
            this.Success = m.group(1).equalsIgnoreCase("true");

            this.Message = m.group(2);
        }
    }

    @Override
    public String toString() {
        return "Success: " + Success + " / Message: " + Message;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the parcel constructor: the flag as an int, then the message.
        dest.writeInt(Success ? 1 : 0);
        dest.writeString(Message);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public RangerSuccessMessageResponse createFromParcel(Parcel in) {
            return new RangerSuccessMessageResponse(in);
        }

        public RangerSuccessMessageResponse[] newArray(int size) {
            return new RangerSuccessMessageResponse[size];
        }
    };

}
