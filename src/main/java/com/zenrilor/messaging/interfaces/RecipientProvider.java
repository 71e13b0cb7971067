package com.zenrilor.messaging.interfaces;

/**
 * A screen that holds a list of chosen recipients and hands out their addresses.
 */
public interface RecipientProvider {

    /**
     * Gets the addresses (phone numbers or emails) of the chosen recipients, in order.
     */
    String[] getRecipientAddresses();
}
