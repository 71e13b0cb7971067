package com.zenrilor.messaging.interfaces;

import com.zenrilor.messaging.model.ContactBean;

import java.util.List;

/**
 * Receives the contacts read from the device's address book.
 */
public interface OnReadContactListener {

    void onContactsRead(List<ContactBean> list);
}
