package com.quadazo.pecansquarelifeapp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The user's relation to an event or occurrence. Flags default to false and the subscription
 * status to "" when the JSON omits them.
 */
public class Relationship implements Serializable {

    /**
     * These flags are boxed, but their defaults keep them from being null when a key is absent.
     */
    @SerializedName("is_reserved")
    public Boolean isReserved = false;

    @SerializedName("is_saved")
    public Boolean isSaved = false;

    @SerializedName("is_claimed")
    public Boolean isClaimed = false;

    @SerializedName("wait_listed")
    public Boolean waitListed = false;

    @SerializedName("can_be_canceled")
    public Boolean canBeCanceled = false;

    /**
     * "active", "pending", "interested" or "".
     */
    @SerializedName("subscription_status")
    public String subscriptionStatus = "";

    public Boolean getIsReserved() {
        return isReserved;
    }

    public Boolean getWaitListed() {
        return waitListed;
    }

    public Boolean getCanBeCanceled() {
        return canBeCanceled;
    }

    public String getSubscriptionStatus() {
        return subscriptionStatus;
    }
}
