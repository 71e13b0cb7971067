/*
 * Parses a vCard carried in an MMS part with the ez-vcard library, and turns it into a display
 * name, a one-line contact detail, and an Android intent that inserts a new contact. The
 * constructor decodes the bytes using the part's charset, parses the first card, and caches the
 * name and detail. getInsertIntent later reads the same parsed card, mapping each entry's first
 * TYPE parameter through the three type helpers into ContactsContract extras. handleEvent shows or
 * hides the region during SMIL playback and notifies listeners.
 */
package com.zenrilor.messaging.model;

import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.util.Log;

import com.google.android.mms.pdu_alt.CharacterSets;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameter.VCardParameter;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.Telephone;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.w3c.dom.events.Event;

/**
 * The model which represent the VCard data in MMS message.
 */
public class VCardModel extends RegionMediaModel {

    private final int mCharset;
    private VCard vCard;
    private String full;
    private String detail;

    /**
     * The superclass gets an empty array when data is null, but extraction below still sees the
     * null and yields an empty string.
     */
    public VCardModel(Context context, String contentType, String src, int charset, byte[] data,
                      RegionModel regionModel) {
        super(context, "vcard", contentType, src,
                data != null ? data : new byte[0], regionModel);
        // Must be assigned before the parse on the next line, because extractTextFromData reads
        // mCharset; a charset of 0 is replaced with ISO-8859-1.
        mCharset = charset == 0 ? CharacterSets.ISO_8859_1 : charset;
        // first() keeps only the first card in the text and gives null when none was parsed, which
        // sends the constructor to the empty-string branch.
        vCard = Ezvcard.parse(extractTextFromData(data).toString()).first();
        if (vCard != null) {
            // The name comes from the FN property, else from the given and family names joined
            // with a space, else it is empty.
            if (vCard.getFormattedName() != null)
                full = vCard.getFormattedName().getValue();
            else if (vCard.getStructuredName() != null)
                full = vCard.getStructuredName().getGiven() + " " + vCard.getStructuredName().getFamily();
            else
                full = "";

            // The detail is the first telephone number, else the first email, else empty; for
            // example, a card with no TEL and two EMAIL entries shows the first email.
            List<Telephone> phones = vCard.getTelephoneNumbers();
            if (phones.size() > 0)
                detail = phones.get(0).getText();
            else if (vCard.getEmails().size() > 0)
                detail = vCard.getEmails().get(0).getValue();
            else
                detail = "";
        } else {
            full = "";
            detail = "";
        }
    }

    /**
     * Returns null when no card was parsed, so callers must check the result before starting an
     * activity with it.
     */
    public Intent getInsertIntent() {
        if (vCard != null) {
            Log.d("VCARD", vCard.toString());
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
            intent.putExtra(ContactsContract.Intents.Insert.NAME, full);

            List<Address> addresses = vCard.getAddresses();
            List<Email> emails = vCard.getEmails();
            List<Telephone> phones = vCard.getTelephoneNumbers();
            // Each address, email and phone calls putExtra with the same keys, so a later
            // non-empty entry overwrites an earlier one and the intent ends up holding only the
            // last one of each kind with its type.
            for (Address addr : addresses) {
                String a = addr.getExtendedAddressFull();
                // The extended address is preferred, and the street address is used when it is
                // missing or empty; an address with neither is skipped.
                if (a == null || a.isEmpty()) {
                    a = addr.getStreetAddressFull();
                }
                if (a != null && !a.isEmpty()) {
                    intent.putExtra(ContactsContract.Intents.Insert.POSTAL, a);
                    // Only the first TYPE parameter is used; when there is none, null is passed
                    // and the helper answers home.
                    if (addr.getTypes() != null && addr.getTypes().size() > 0) {
                        intent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE,
                                getPostalAddrType(addr.getTypes().get(0)));
                    } else {
                        intent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE,
                                getPostalAddrType(null));
                    }
                }
            }
            for (Email email : emails) {
                String e = email.getValue();
                if (e != null && !e.isEmpty()) {
                    intent.putExtra(ContactsContract.Intents.Insert.EMAIL, e);
                    if (email.getTypes() != null && email.getTypes().size() > 0) {
                        intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE,
                                getEmailAddrType(email.getTypes().get(0)));
                    } else {
                        intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE,
                                getEmailAddrType(null));
                    }
                }
            }
            for (Telephone phone : phones) {
                String p = phone.getText();
                if (p != null && !p.isEmpty()) {
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, p);
                    if (phone.getTypes() != null && phone.getTypes().size() > 0) {
                        intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
                                getPhoneAddrType(phone.getTypes().get(0)));
                    } else {
                        intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
                                getPhoneAddrType(null));
                    }
                }
            }
            return intent;
        }
        return null;
    }

    /**
     * Matches the lowercased TYPE value, so "CELL" becomes "cell" and maps to mobile, and "fax"
     * maps to work fax. An unknown value such as "pager" gives other, while a missing or empty
     * value gives home.
     */
    private int getPhoneAddrType(VCardParameter t) {
        if (t == null || t.getValue().isEmpty())
            return ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
        switch (t.getValue().toLowerCase()) {
            case "home":
                return ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
            case "work":
            case "office":
                return ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
            case "mobile":
            case "cell":
                return ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
            case "assistant":
                return ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT;
            case "fax":
                return ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
            default:
                return ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
        }
    }

    /**
     * Uses the same home/work/office rules as the phone mapping, without the phone-only values.
     */
    private int getEmailAddrType(VCardParameter t) {
        if (t == null || t.getValue().isEmpty())
            return ContactsContract.CommonDataKinds.Email.TYPE_HOME;
        switch (t.getValue().toLowerCase()) {
            case "home":
                return ContactsContract.CommonDataKinds.Email.TYPE_HOME;
            case "work":
            case "office":
                return ContactsContract.CommonDataKinds.Email.TYPE_WORK;
            default:
                return ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
        }
    }

    private int getPostalAddrType(VCardParameter t) {
        if (t == null || t.getValue().isEmpty())
            return ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME;
        switch (t.getValue().toLowerCase()) {
            case "home":
                return ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME;
            case "work":
            case "office":
                return ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK;
            default:
                return ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;
        }
    }

    /**
     * Decodes with the MIME name of mCharset; any UnsupportedEncodingException thrown while
     * looking up or using that name is logged, and the text is then decoded with the platform
     * default charset.
     */
    private CharSequence extractTextFromData(byte[] data) {
        if (data == null)
            return "";
        try {
            // 0 means no charset was given; use the platform default
            if (mCharset == 0) {
                return new String(data);
            } else {
                String mCharsetName = CharacterSets.getMimeName(mCharset);
                return new String(data, mCharsetName);
            }
        } catch (UnsupportedEncodingException e) {
            Log.e("Mms/vcard", "Unsupported encoding: " + mCharset, e);
            return new String(data);
        }
    }

    /**
     * Computed once in the constructor from the parsed card.
     */
    public String getFullName() {
        return full;
    }

    public String getContactDetail() {
        return detail;
    }


    @Override
    public void handleEvent(Event evt) {
        // A SmilMediaStart event shows the region; any other event hides it unless fill is 1.
        // Listeners are notified after every event, even when visibility is unchanged.
        if (evt.getType().equals("SmilMediaStart")) {
            mVisible = true;
        } else if (mFill != 1) { // 1 = fill "freeze": stay visible after the media ends
            mVisible = false;
        }
        notifyModelChanged(false);
    }
}
