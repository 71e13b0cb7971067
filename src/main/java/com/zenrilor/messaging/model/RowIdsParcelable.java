/*
 * Carries a set of row ids through a Parcel. writeToParcel writes the count followed by the ids as
 * one long array, and the Parcel constructor, reached through CREATOR, reads them back in that
 * order into a new HashSet. Iteration order is not kept across the trip.
 */
package com.zenrilor.messaging.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashSet;
import java.util.Set;

/**
 * A parcelable set of row ids.
 */
public class RowIdsParcelable implements Parcelable {
    private final Set<Long> rowIds;

    public final static Parcelable.Creator<?> CREATOR = new Parcelable.Creator<RowIdsParcelable>() {

        public RowIdsParcelable createFromParcel(Parcel in) {
            return new RowIdsParcelable(in);
        }

        public RowIdsParcelable[] newArray(int size) {
            return new RowIdsParcelable[size];
        }
    };

    public RowIdsParcelable(Set<Long> rowIds) {
        // The caller's set is kept as is, so later changes to it show through asList.
        this.rowIds = rowIds;
    }

    public RowIdsParcelable(Parcel in) {
        // The count is read first because readLongArray fills an array that must already have the
        // written length.
        int size = in.readInt();
        long[] rowIds = new long[size];
        in.readLongArray(rowIds);
        this.rowIds = toObjects(size, rowIds);
    }

    private Set<Long> toObjects(int size, long[] input) {
        Set<Long> output = new HashSet<Long>();
        for (int i = 0; i < size; i++) {
            output.add(input[i]);
        }
        return output;
    }

    /**
     * Returns the stored set itself, not a copy.
     */
    public Set<Long> asList() {
        return rowIds;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(rowIds.size());
        out.writeLongArray(toPrimitives(rowIds));
    }

    private static long[] toPrimitives(Set<Long> longs) {
        // For example {3, 7} becomes Long[]{3, 7} and then long[]{3, 7}, in the set's iteration
        // order.
        return toPrimitives(longs.toArray(new Long[0]));
    }

    /**
     * Converts an array of 'Long's to 'long[]'.
     *
     * @param longs the longs to convert.
     * @return long[] instance with the same data as 'longs'.
     */
    public static long[] toPrimitives(Long... longs) {
        final long[] array = new long[longs.length];

        for (int i = 0; i < longs.length; i++) {
            // Each element is unboxed here, so the input must not contain a null element.
            array[i] = longs[i];
        }
        return array;
    }
}
