/*
 * Lets the user pick phone numbers from the device's contacts and returns them to the calling
 * activity. onCreate either asks for read-contacts permission or loads the contacts database on a
 * background task. callAdapter then shows every phone row from the contacts provider. When the
 * database is empty, it instead asks MobileContacts to read the device, and the result comes back
 * through onContactsRead. Taps toggle numbers in the adapter's selection list, and the done button
 * makes the adapter hand that list to onDone, which sets it as the result and finishes.
 */
package com.zenrilor.messaging.ui.meimembers;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.constants.Constants;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.interfaces.OnDone;
import com.zenrilor.messaging.interfaces.OnReadContactListener;
import com.zenrilor.messaging.model.ContactBean;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.base.RecyclerCursorAdapter;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.utils.Console;
import com.zenrilor.messaging.utils.MobileContacts;
import com.zenrilor.messaging.utils.Permissions;
import com.zenrilor.messaging.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class MeiMembersActivity extends CACompatActivity implements OnReadContactListener, OnDone {

    String TAG = MeiMembersActivity.class.getSimpleName();
    /**
     * Both helpers are created in onCreate and used again in the permission callback.
     */
    Permissions permissions;
    ContactsDatabase contactsDatabase;
    @BindView(R.id.contacts_RecyclerView)
    RecyclerView contactsRecyclerView;
    @BindView(R.id.done)
    CATextView done;
    /**
     * Null until callAdapter runs with a non-empty list; onViewClicked checks for this.
     */
    MeiMembersAdapter meiMembersAdapter;


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        ButterKnife.bind(this);

        permissions = new Permissions(this);
        contactsDatabase = new ContactsDatabase(this);


        contactsRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Without permission nothing loads here; loading resumes in onRequestPermissionsResult
        // after the user answers.
        if (!permissions.hasPermissionsToReadContacts()) permissions.requestReadContactsPermission();
        else {
            // Reads the database off the main thread, with a progress dialog shown from before the
            // read until the list arrives.
            new AsyncTask<List<ContactBean>, String, List<ContactBean>>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    Utils.showReadContactsProgressDialog(MeiMembersActivity.this, getString(R.string.reading_contacts));
                }

                @Override
                protected List<ContactBean> doInBackground(List<ContactBean>... params) {

                    return contactsDatabase.getContact(MeiMembersActivity.this);
                }

                @Override
                protected void onPostExecute(List<ContactBean> list) {
                    super.onPostExecute(list);
                    Utils.dismissProgressDialog();
                    // onPostExecute runs on the main thread, so callAdapter can build and attach
                    // the adapter directly.
                    MeiMembersActivity.this.callAdapter(list);
                }
            }.execute();
        }
    }

    /**
     * The list only decides which path is taken; its entries are never shown. An empty list makes
     * MobileContacts read the device's contacts. A non-empty list builds the adapter over a cursor
     * of every phone row.
     */
    public void callAdapter(List<ContactBean> list) {
        if (list.size() == 0) {
            MobileContacts mobileContacts = new MobileContacts(this);
            mobileContacts.CallReadContacts(MeiMembersActivity.this, MeiMembersActivity.this, true);
        } else {
            // The phone's numbers, a row each; a tap picks a number or puts it back.
            meiMembersAdapter = new MeiMembersAdapter(this, new HashSet<>());
            // The adapter calls back onDone with the selection when the done button is pressed.
            meiMembersAdapter.onDone = this;
            meiMembersAdapter.selectedContactsList = new ArrayList<>();
            meiMembersAdapter.setItemClickListener(new RecyclerCursorAdapter.ItemClickListener<Contact>() {
                @Override
                public void onItemClick(Contact contact, View view) {
                    // remove returns false when the number was not selected, so one tap adds it
                    // and the next removes it. Tapping a row twice leaves the list as it was, and
                    // no number is held twice.
                    if (!meiMembersAdapter.selectedContactsList.remove(contact.getNumber())) {
                        meiMembersAdapter.selectedContactsList.add(contact.getNumber());
                    }
                }

                @Override
                public void onItemLongClick(Contact contact, View view) {
                }
            });
            // Rows are sorted by display name, and each phone number of a contact is its own row.
            meiMembersAdapter.changeCursor(getContentResolver().query(Phone.CONTENT_URI,
                    new String[]{Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, Phone.DISPLAY_NAME));
            contactsRecyclerView.setAdapter(meiMembersAdapter);

        }
    }

    @Override
    public void onContactsRead(List<ContactBean> list) {
        Console.l(TAG, "" + list.size());
        contactsDatabase.insertData(list);
        if (list.size() > 0) callAdapter(list);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs for any request code, but loads only once read-contacts permission is held. The
        // device is read only when the database still holds no contacts.
        if (!this.permissions.hasPermissionsToReadContacts()) return;
        // Reads on the main thread, unlike the background task in onCreate.
        List<ContactBean> res = contactsDatabase.getContact(this);
        if (res.size() == 0) {
            MobileContacts mobileContacts = new MobileContacts(this);
            mobileContacts.CallReadContacts(MeiMembersActivity.this, MeiMembersActivity.this, true);
        } else {
            callAdapter(res);
        }
    }

    @OnClick(R.id.done)
    public void onViewClicked() {
        // Before the adapter exists the button does nothing and the activity stays open.
        if (meiMembersAdapter != null) meiMembersAdapter.getContacts();
    }

    @Override
    public void onDone(List<String> list) {
        Console.l(TAG, "" + list.size());

        if (list.size() > 0) {


            for (int i = 0; i < list.size(); i++) {
                Console.l(TAG, "" + list.get(i));

            }
        }

        Intent intent = new Intent();
        // The list from the adapter is the ArrayList made in callAdapter, which is Serializable.
        intent.putExtra(Constants.PHONE, (Serializable) list);
        setResult(Constants.RESULT_CODE, intent);
        finish();
    }
}
