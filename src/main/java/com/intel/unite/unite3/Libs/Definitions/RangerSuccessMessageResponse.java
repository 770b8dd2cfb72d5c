/*
 * Carries a success flag and a message, which are set directly, parsed from tagged text or rebuilt
 * from a Parcel.
 */
package com.intel.unite.unite3.Libs.Definitions;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RangerSuccessMessageResponse implements Parcelable {
    public Boolean Success = false;
    public String Message = "";

    public RangerSuccessMessageResponse() {
    }

    private RangerSuccessMessageResponse(Parcel in) {
        Success = in.readInt() == 1;
        Message = in.readString();
    }

    public RangerSuccessMessageResponse(Boolean Success, String Message){
        this.Success = Success;
        this.Message = Message;
    }

    /**
     * Parses text of the form "<successTag>=value; <messageTag>=value;". With tags "Success" and
     * "Message", the input "Success=TRUE; Message=done;" gives Success true and Message "done".
     * Tag names go into the regex unescaped, so any metacharacters in them are interpreted.
     */
    public RangerSuccessMessageResponse(String message, String successTagName, String messageTagName) {
        Boolean status = false;
        String messageBody = "";
        // Exactly one whitespace character must follow the first semicolon, and neither value may
        // contain a semicolon.
        String patternString = successTagName + "=([^;]*);\\s" + messageTagName + "=([^;]*);";
        Pattern pattern = Pattern.compile(patternString);
        Matcher matcher = pattern.matcher(message);

        // When there are several matches the last one wins; with no match the result is false and
        // an empty message.
        while (matcher.find()) {
            status = matcher.group(1).equalsIgnoreCase("true");
            messageBody = matcher.group(2);
        }
        Success = status;
        Message = messageBody;
    }

    @Override
    public String toString() {
        return "Success: " + Success + " / Message: " + Message;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor reads: the flag as an int, then the message.
        dest.writeInt(Success ? 1 : 0);
        dest.writeString(Message);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator CREATOR = new Creator() {
        public RangerSuccessMessageResponse createFromParcel(Parcel in) {
            return new RangerSuccessMessageResponse(in);
        }

        public RangerSuccessMessageResponse[] newArray(int size) {
            return new RangerSuccessMessageResponse[size];
        }
    };
}
