/*
 * A Parcelable node in the subscription tree, holding an id, a name, a subscribed flag and an
 * optional list of child nodes of the same type. writeToParcel and the CREATOR write and read the
 * fields in one fixed order. Children nest recursively through the same CREATOR.
 */
package com.dorvofen.alerts.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * PwSubscription class to represent the subscription object.
 * 
 */
public class PwSubscription implements Parcelable {

    private String id;
    private String name;
    /**
     * Defaults to false, which matches the local store's default when no key is saved.
     */
    private boolean isSubscribed = false;
    private List<PwSubscription> children;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSubscribed() {
        return isSubscribed;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    //TODO: followup and determine how to make methods like this package accessor only
    public void setIsSubscribed(boolean b) {
        this.isSubscribed = b;
    }

    public void setChildren(ArrayList<PwSubscription> subSegments) {
        children = subSegments;
    }

    public List<PwSubscription> getChildren() {
        return children;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(id);
        dest.writeString(name);
        // Written as a single byte, 1 or 0, and the reader treats only 1 as subscribed.
        dest.writeByte((byte) (isSubscribed ? 1 : 0));
        // Must stay last and in step with the read order in createFromParcel; a null list
        // round-trips as null.
        dest.writeTypedList(children);
    }

    public static final Parcelable.Creator<PwSubscription> CREATOR = new Parcelable.Creator<PwSubscription>() {
        public PwSubscription createFromParcel(Parcel in) {
            PwSubscription seg = new PwSubscription();
            seg.id = in.readString();
            seg.name = in.readString();
            seg.isSubscribed = in.readByte() == 1;
            seg.children = in.createTypedArrayList(CREATOR);
            return seg;
        }

        public PwSubscription[] newArray(int size) {
            return new PwSubscription[size];
        }
    };

    @Override
    public String toString() {
        // Children are left out of this text.
        return "PwSubscription [id=" + id + ", name=" + name + ", mSubscribed=" + isSubscribed + "]";
    }
}
