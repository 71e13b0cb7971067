/*
 * Holds the signed-in user's profile fields and moves them between Android components as a
 * Parcelable; Gson can also fill it, using SerializedName keys for alertMsg, versionCode and
 * referralCount. Fields without an annotation map under their own names, such as user_id and
 * registrationType. writeToParcel and the Parcel constructor must read and write the same fields,
 * of the same types, in exactly the same order. Adding a field without placing it in matching
 * positions in both would shift every later value.
 */
package com.zenrilor.messaging.crushh.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class User implements Parcelable {

    private String user_id;
    private String timestamp;
    private String location;
    private String gender;
    private String age;
    private String email;
    private String name;
    private String id;
    private String registrationType;
    private String thumbnailUrl;
    @SerializedName("alert_msg")
    private String alertMsg;
    @SerializedName("version_code")
    private int versionCode;
    /**
     * Starts at 0, so it stays 0 when the JSON omits get_referral_count.
     */
    @SerializedName("get_referral_count")
    private int referralCount = 0;
    private String referrer;

    public User() {
    }

    /**
     * The order must mirror writeToParcel: id, user_id, name, email, age, gender, location,
     * registrationType, timestamp, thumbnailUrl, referralCount, referrer, versionCode, alertMsg.
     * The two int reads sit at positions 11 and 13.
     */
    protected User(Parcel in) {
        id = in.readString();
        user_id = in.readString();
        name = in.readString();
        email = in.readString();
        age = in.readString();
        gender = in.readString();
        location = in.readString();
        registrationType = in.readString();
        timestamp = in.readString();
        thumbnailUrl = in.readString();
        referralCount = in.readInt();
        referrer = in.readString();
        versionCode = in.readInt();
        alertMsg = in.readString();
    }

    /**
     * Falls back to user_id when id is null or empty; for example id "" and user_id "42" return
     * "42".
     */
    public String getId() {
        if(TextUtils.isEmpty(id))
            return user_id;
        else
            return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(user_id);
        dest.writeString(name);
        dest.writeString(email);
        dest.writeString(age);
        dest.writeString(gender);
        dest.writeString(location);
        dest.writeString(registrationType);
        dest.writeString(timestamp);
        dest.writeString(thumbnailUrl);
        dest.writeInt(referralCount);
        dest.writeString(referrer);
        dest.writeInt(versionCode);
        dest.writeString(alertMsg);
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild User objects from a Parcel.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
