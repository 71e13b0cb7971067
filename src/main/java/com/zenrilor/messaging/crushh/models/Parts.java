/*
 * Describes one media part of a message, mapped from JSON through Gson's SerializedName keys such
 * as part_type and part_id. A part carries either a path to its media or the raw bytes in
 * mediaPart, plus a type and a name. Parts compare by numeric part id, so sorting a list of them
 * puts the parts in ascending id order.
 */
package com.zenrilor.messaging.crushh.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Parts implements Serializable, Comparable<Parts> {
    @SerializedName("part_media_path")
    private String mediaPartPath;
    @SerializedName("part_media")
    private byte[] mediaPart;
    @SerializedName("part_type")
    private String partType;
    @SerializedName("part_name")
    private String partName;
    @SerializedName("part_id")
    private long partId;

    public String getMediaPartPath() {
        return mediaPartPath;
    }

    public byte[] getMediaPart() {
        return mediaPart;
    }

    public void setMediaPart(byte[] mediaPart) {
        this.mediaPart = mediaPart;
    }

    public String getPartType() {
        return partType;
    }

    public void setPartType(String partType) {
        this.partType = partType;
    }

    public String getPartName() {
        return partName;
    }

    public void setPartName(String partName) {
        this.partName = partName;
    }

    public long getPartId() {
        return partId;
    }

    /**
     * Compares ids with explicit less-than and greater-than tests instead of subtraction, so large
     * long ids cannot overflow into the wrong sign; equal ids return 0.
     */
    @Override
    public int compareTo(Parts o) {
        if(this.getPartId() < o.getPartId())
            return -1;
        else if(this.getPartId() > o.getPartId())
            return 1;
        else
            return 0;
    }
}
