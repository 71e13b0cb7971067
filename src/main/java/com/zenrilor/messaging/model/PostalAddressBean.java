package com.zenrilor.messaging.model;

/**
 * A postal address of a contact in the contact list (ContactBean's postalAddressList).
 */
public class PostalAddressBean {
}
