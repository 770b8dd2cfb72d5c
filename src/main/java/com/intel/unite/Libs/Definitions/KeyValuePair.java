/*
 * Holds a key/value string pair with a public flag, and can be passed between Android components
 * as a Parcelable.
 */
package com.intel.unite.Libs.Definitions;

import android.os.Parcel;
import android.os.Parcelable;

public class KeyValuePair implements Parcelable {

    public String Key = "";
    public String Value = "";
    public Boolean IsPublic = false;

    /**
     * Reads fields in the order writeToParcel writes them: Key, then Value, then the flag as an
     * int where 1 means true.
     */
    private KeyValuePair(Parcel in) {
        Key = in.readString();
        Value = in.readString();
        IsPublic = (in.readInt() == 1); // Boolean
    }

    public KeyValuePair() {

    }

    public KeyValuePair(String k, String v, Boolean isPub) {
        this.Key = k;
        this.Value = v;
        this.IsPublic = isPub;
    }

    @Override
    public String toString(){
        return "Key: " + Key + " / Value: " + Value + " / IsPublic: " + IsPublic;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Key);
        dest.writeString(Value);
        // IsPublic must be non-null here, because the ternary unboxes it.
        dest.writeInt(IsPublic ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Parcel rebuild instances through the private parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public KeyValuePair createFromParcel(Parcel in) {
            return new KeyValuePair(in);
        }

        public KeyValuePair[] newArray(int size) {
            return new KeyValuePair[size];
        }
    };
}
