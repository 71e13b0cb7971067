package com.zenrilor.messaging.model;

/**
 * An e-mail address of a contact in the contact list (ContactBean's emailList).
 */
public class EmailBean {
}
