package com.zenrilor.messaging.model;

/**
 * One phone number of a ContactBean, with its type and label as the address book gives them; a
 * row of the Phone_Table.
 */
public class PhoneNumberBean {

	private String number;
	private String numberType;
	private String numberLabel;

	public void setNumber(String number) {
		this.number = number;
	}

	public String getNumberType() {
		return numberType;
	}

	public void setNumberType(String numberType) {
		this.numberType = numberType;
	}

	public String getNumberLabel() {
		return numberLabel;
	}

	public void setNumberLabel(String numberLabel) {
		this.numberLabel = numberLabel;
	}
}
