/*
 * Holds one contact for display in a contact list: a name, a main number, lists of phones, emails
 * and postal addresses, and a picture URI. toString returns only the name, so any list view that
 * renders the object as text shows the contact name.
 */
package com.zenrilor.messaging.model;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.List;

/**
 * This class is for holding the contact info in the contact list
 */
public class ContactBean {

	private List<PhoneNumberBean> phoneList;
	private String contactName;
	private String contactNumber;
	private List<EmailBean> emailList;
	private List<PostalAddressBean> postalAddressList;
	/**
	 * Package-private, so classes in this package can set it without the setter.
	 */
	Uri contactPicUri;

	/**
	 * The method body is empty, so the bitmap is not kept. Only contactPicUri holds the picture.
	 */
	public void setContactPicture(Bitmap bitmap) {
	}

	public Uri getContactPicUri() {
		return contactPicUri;
	}

	public void setContactPicUri(Uri contactPicUri) {
		this.contactPicUri = contactPicUri;
	}

	public String getContactNumber() {
		return contactNumber;
	}

	public void setContactNumber(String contactNumber) {
		this.contactNumber = contactNumber;
	}

	/**
	 * The postal and email lists have setters but no getters here.
	 */
	public void setPostalAddressList(List<PostalAddressBean> postalAddressList) {
		this.postalAddressList = postalAddressList;
	}

	public void setEmailList(List emailList) {
		this.emailList = emailList;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public List<PhoneNumberBean> getPhoneList() {
		return phoneList;
	}

	public void setPhoneList(List<PhoneNumberBean> phoneList) {
		this.phoneList = phoneList;
	}

	@Override
	public String toString() {
		// Returns null when no name has been set.
		return contactName;
	}

}
