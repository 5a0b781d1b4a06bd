/*
 * Gives the parameters one JSON form, made by Gson, and uses it for the parcel, toString, equals
 * and hashCode. Two params are therefore equal exactly when their JSON texts match, and Gson
 * leaves null fields out of that text. A parcel holds only the single string, and createFromParcel
 * rebuilds the object from it.
 */
package com.cv.media.lib.push;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.List;

/** Crosses the binder as JSON, and compares by it. */
public class PushParam implements Parcelable {
    public List<String> brokers;
    public String mac, androidId, vnoId, brandId, appId, appVersion, loginId, accountId, accountType,
            language, tokenType, token, authParams, dir, jonitAppId;

    public static final Creator<PushParam> CREATOR = new Creator<>() {
        @Override
        public PushParam createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), PushParam.class);
        }

        @Override
        public PushParam[] newArray(int size) {
            return new PushParam[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    @Override
    public boolean equals(Object o) {
        // Equal JSON with a different class fails, because instanceof is checked first.
        return o instanceof PushParam && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
