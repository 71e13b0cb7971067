/*
 * Carries a server response's error text, status and display timestamp, readable by Gson from JSON
 * and passable between Android components as a Parcelable. writeToParcel and the private Parcel
 * constructor must handle the fields in the same order, or values are read into the wrong fields.
 */
package com.zenrilor.messaging.crushh.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class MeiResponse implements Parcelable {

    /**
     * These fields have no SerializedName, so Gson maps them by their own names, "error" and
     * "status".
     */
    private String error;
    private String status;
    @SerializedName("display_timestamp") private long displayTimestamp;

    public long getDisplayTimestamp() {
        return displayTimestamp;
    }

    public MeiResponse(){}
    /**
     * Reads in the order error, status, displayTimestamp, matching writeToParcel.
     */
    private MeiResponse(Parcel in)
    {
        error = in.readString();
        status = in.readString();
        displayTimestamp = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(error);
        dest.writeString(status);
        dest.writeLong(displayTimestamp);
    }

    /**
     * Android looks up this public static CREATOR field by name to rebuild instances from a
     * Parcel.
     */
    public static final Parcelable.Creator<MeiResponse> CREATOR =
            new Parcelable.Creator<MeiResponse>()
            {
                public MeiResponse createFromParcel(Parcel source) {
                    return new MeiResponse(source);
                }

                public MeiResponse[] newArray(int size) {
                    return new MeiResponse[size];
                }
            };
}
