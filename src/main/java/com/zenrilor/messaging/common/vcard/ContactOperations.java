package com.zenrilor.messaging.common.vcard;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ezvcard.VCard;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.Note;
import ezvcard.property.Photo;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;
import ezvcard.property.Url;

/**
 * Adds a contact card (vCard) received in a message to the phone's address book as a new contact:
 * its name, phone numbers, email addresses, postal addresses, organisation, notes, web sites and
 * photo.
 */
public class ContactOperations {

    private final Context mContext;

    public ContactOperations(Context context) {
        mContext = context;
    }

    /**
     * Inserts the card as one new raw contact, in a single batch, so either all of it is stored
     * or nothing.
     */
    public void insertContact(VCard card) throws RemoteException, OperationApplicationException {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null)
                .build());

        addName(operations, card);

        for (Telephone telephone : card.getTelephoneNumbers()) {
            String number = telephone.getText();
            if (number == null && telephone.getUri() != null) {
                number = telephone.getUri().getNumber();
            }
            if (!TextUtils.isEmpty(number)) {
                operations.add(data(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(CommonDataKinds.Phone.NUMBER, number)
                        .withValue(CommonDataKinds.Phone.TYPE, phoneType(telephone.getTypes()))
                        .build());
            }
        }

        for (Email email : card.getEmails()) {
            if (!TextUtils.isEmpty(email.getValue())) {
                int type = email.getTypes().contains(EmailType.WORK) ? CommonDataKinds.Email.TYPE_WORK
                        : email.getTypes().contains(EmailType.HOME) ? CommonDataKinds.Email.TYPE_HOME
                        : CommonDataKinds.Email.TYPE_OTHER;
                operations.add(data(CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(CommonDataKinds.Email.ADDRESS, email.getValue())
                        .withValue(CommonDataKinds.Email.TYPE, type)
                        .build());
            }
        }

        for (Address address : card.getAddresses()) {
            int type = address.getTypes().contains(AddressType.WORK) ? CommonDataKinds.StructuredPostal.TYPE_WORK
                    : address.getTypes().contains(AddressType.HOME) ? CommonDataKinds.StructuredPostal.TYPE_HOME
                    : CommonDataKinds.StructuredPostal.TYPE_OTHER;
            operations.add(data(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.StructuredPostal.STREET, address.getStreetAddressFull())
                    .withValue(CommonDataKinds.StructuredPostal.POBOX, address.getPoBox())
                    .withValue(CommonDataKinds.StructuredPostal.NEIGHBORHOOD, address.getExtendedAddressFull())
                    .withValue(CommonDataKinds.StructuredPostal.CITY, address.getLocality())
                    .withValue(CommonDataKinds.StructuredPostal.REGION, address.getRegion())
                    .withValue(CommonDataKinds.StructuredPostal.POSTCODE, address.getPostalCode())
                    .withValue(CommonDataKinds.StructuredPostal.COUNTRY, address.getCountry())
                    .withValue(CommonDataKinds.StructuredPostal.TYPE, type)
                    .build());
        }

        if (card.getOrganization() != null && !card.getOrganization().getValues().isEmpty()) {
            List<String> units = card.getOrganization().getValues();
            ContentProviderOperation.Builder organization = data(CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Organization.COMPANY, units.get(0))
                    .withValue(CommonDataKinds.Organization.TYPE, CommonDataKinds.Organization.TYPE_WORK);
            if (units.size() > 1) {
                organization.withValue(CommonDataKinds.Organization.DEPARTMENT,
                        TextUtils.join(", ", units.subList(1, units.size())));
            }
            operations.add(organization.build());
        }

        for (Note note : card.getNotes()) {
            if (!TextUtils.isEmpty(note.getValue())) {
                operations.add(data(CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                        .withValue(CommonDataKinds.Note.NOTE, note.getValue())
                        .build());
            }
        }

        for (Url url : card.getUrls()) {
            if (!TextUtils.isEmpty(url.getValue())) {
                operations.add(data(CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                        .withValue(CommonDataKinds.Website.URL, url.getValue())
                        .withValue(CommonDataKinds.Website.TYPE, CommonDataKinds.Website.TYPE_OTHER)
                        .build());
            }
        }

        for (Photo photo : card.getPhotos()) {
            if (photo.getData() != null) {
                operations.add(data(CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                        .withValue(CommonDataKinds.Photo.PHOTO, photo.getData())
                        .build());
                break;
            }
        }

        mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
    }

    /**
     * The structured name when the card has one, else the formatted name as display name.
     */
    private void addName(ArrayList<ContentProviderOperation> operations, VCard card) {
        StructuredName name = card.getStructuredName();
        String displayName = card.getFormattedName() != null ? card.getFormattedName().getValue() : null;
        if (name == null && TextUtils.isEmpty(displayName)) {
            return;
        }
        ContentProviderOperation.Builder builder = data(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        if (!TextUtils.isEmpty(displayName)) {
            builder.withValue(CommonDataKinds.StructuredName.DISPLAY_NAME, displayName);
        }
        if (name != null) {
            builder.withValue(CommonDataKinds.StructuredName.GIVEN_NAME, name.getGiven())
                    .withValue(CommonDataKinds.StructuredName.FAMILY_NAME, name.getFamily());
            if (!name.getAdditionalNames().isEmpty()) {
                builder.withValue(CommonDataKinds.StructuredName.MIDDLE_NAME,
                        TextUtils.join(" ", name.getAdditionalNames()));
            }
            if (!name.getPrefixes().isEmpty()) {
                builder.withValue(CommonDataKinds.StructuredName.PREFIX, TextUtils.join(" ", name.getPrefixes()));
            }
            if (!name.getSuffixes().isEmpty()) {
                builder.withValue(CommonDataKinds.StructuredName.SUFFIX, TextUtils.join(" ", name.getSuffixes()));
            }
        }
        operations.add(builder.build());
    }

    /**
     * A data row of the raw contact inserted first in the batch.
     */
    private static ContentProviderOperation.Builder data(String mimeType) {
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, mimeType);
    }

    private static int phoneType(List<TelephoneType> types) {
        if (types.contains(TelephoneType.CELL)) {
            return CommonDataKinds.Phone.TYPE_MOBILE;
        } else if (types.contains(TelephoneType.FAX)) {
            return types.contains(TelephoneType.HOME) ? CommonDataKinds.Phone.TYPE_FAX_HOME
                    : CommonDataKinds.Phone.TYPE_FAX_WORK;
        } else if (types.contains(TelephoneType.PAGER)) {
            return CommonDataKinds.Phone.TYPE_PAGER;
        } else if (types.contains(TelephoneType.WORK)) {
            return CommonDataKinds.Phone.TYPE_WORK;
        } else if (types.contains(TelephoneType.HOME)) {
            return CommonDataKinds.Phone.TYPE_HOME;
        }
        return CommonDataKinds.Phone.TYPE_OTHER;
    }
}
