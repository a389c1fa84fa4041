package com.garnolio.icommunityqrcode.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the app's parcelable models: each reads itself back in the order it writes.
 */
public abstract class ParcelableObject implements Parcelable {

    public abstract void readFromParcel(Parcel in);
}
