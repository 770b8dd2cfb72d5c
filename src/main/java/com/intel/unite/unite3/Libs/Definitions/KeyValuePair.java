/*
 * A parcelable string pair with a public/private flag, written to an Android Parcel and rebuilt
 * from one through the CREATOR factory.
 */
package com.intel.unite.unite3.Libs.Definitions;

import android.os.Parcel;
import android.os.Parcelable;

public class KeyValuePair implements Parcelable {
    public String Key = "";
    public String Value = "";
    private Boolean IsPublic = false;

    public KeyValuePair() {
    }

    /**
     * Reads fields in the exact order writeToParcel writes them: Key, Value, then the flag as an
     * int. Changing the order on one side corrupts the other.
     */
    private KeyValuePair(Parcel in) {
        Key = in.readString();
        Value = in.readString();
        IsPublic = in.readInt() == 1;
    }


    public KeyValuePair(String key, String value, Boolean isPublic) {
        Key = key;
        Value = value;
        IsPublic = isPublic;
    }

    @Override
    public String toString() {
        return "Key: " + Key + " / Value: " + Value + " / IsPublic: " + IsPublic;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Key);
        dest.writeString(Value);
        // The Boolean is unboxed here, and on read 1 maps back to true.
        dest.writeInt(IsPublic ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks this static field up by name to recreate instances.
     */
    public static final Creator CREATOR = new Creator() {
        public KeyValuePair createFromParcel(Parcel in) {
            return new KeyValuePair(in);
        }

        public KeyValuePair[] newArray(int size) {
            return new KeyValuePair[size];
        }
    };
}
