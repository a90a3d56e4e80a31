package com.belvovik.mobileads;

/**
 * The reward of a rewarded video as handed to the publisher: its type (the virtual currency),
 * the amount given per view and the URL of its image.
 */
public final class BelvovikReward {
    public final String type;
    public final int amount;
    public final String imageUrl;

    public BelvovikReward(String type, int amount, String imageUrl) {
        this.type = type;
        this.amount = amount;
        this.imageUrl = imageUrl;
    }
}
