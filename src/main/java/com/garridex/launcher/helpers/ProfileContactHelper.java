/*
 * Stores and reads the device owner's profile photo through the Android Contacts provider. Setting
 * a photo first finds the profile's contact id, and if none exists it creates a starred profile
 * raw contact with a name row in a single batch and then looks the id up again. It then looks for
 * an existing photo data row for that id, compresses the bitmap to PNG, and updates that row or
 * inserts a new one. Reading decodes the profile photo stream directly. The class keeps no state
 * of its own; everything lives in the provider.
 */
package com.garridex.launcher.helpers;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.util.Log;

import com.garridex.launcher.R;
import com.garridex.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class ProfileContactHelper {
    private static final String TAG = "ProfileContactHelper";

    /**
     * Writes the bitmap as the profile photo. If no profile contact can be found or created, it
     * only logs and returns. The photo must be non-null because it is compressed unconditionally.
     */
    public static void setCurrentProfilePhoto(Bitmap photo, Context context, boolean isOwner) {
        ContentResolver cr = context.getContentResolver();

        // Get the contact ID of the profile which to set the photo
        long contactId = getCurrentProfileContactId(context, isOwner);

        if (contactId == -1) {
            Log.e(TAG, "Error getting Profile's Contact Id. Aborting setCurrentProfilePhoto().");
            return;
        }

        // Get current photo id if one exists

        long photoRowID = getCurrentProfilePhotoId(contactId, context);

        // Compress bitmap into byte-array
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect, and the whole encoded image is
        // held in memory as one byte array.
        photo.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, outStream);
        byte[] imageBytes = outStream.toByteArray();

        // Build the photo insertion query
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, contactId);
        // IS_SUPER_PRIMARY set to 1 marks this photo row as the default one for the contact.
        values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
        values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, imageBytes);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);

        // getCurrentProfilePhotoId returns -1 when no photo row exists. Any non-negative id
        // therefore means the existing row is overwritten instead of a second photo row being
        // added.
        if (photoRowID >= 0) {
            String where = ContactsContract.Data._ID + " = " + photoRowID;
            cr.update(ContactsContract.Data.CONTENT_URI, values, where, null);
        }
        else {
            cr.insert(ContactsContract.Data.CONTENT_URI, values);
        }
    }

    /**
     * Returns the _ID of the first Data row that has this raw contact id and the photo mimetype,
     * or -1 if there is none. The id is read with getLong, so its full range is kept.
     */
    private static long getCurrentProfilePhotoId(long contactId, Context context) {
        long photoId = -1;

        String where = ContactsContract.Data.RAW_CONTACT_ID + " == "+ contactId + " AND " +
                       ContactsContract.Data.MIMETYPE + "=='" +
                       ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";

        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                                                           null, where, null, null);

        int idIdx = cursor.getColumnIndexOrThrow(ContactsContract.Data._ID);

        if (cursor.moveToFirst()) {
            photoId = cursor.getLong(idIdx);
        }

        cursor.close();

        return photoId;
    }

    /**
     * Looks up the existing profile contact first and creates one only when that fails. It still
     * returns -1 if creation fails, or if the second lookup after a successful creation finds no
     * row.
     */
    private static long getCurrentProfileContactId(Context context, boolean isOwner) {
        long contactId;
        ContentResolver cr = context.getContentResolver();

        contactId = getExistingProfileContactId(cr);

        if (contactId == -1) {
            if (createNewProfileContact(context, isOwner)) {
                // New contact was created; look up its id.
                contactId = getExistingProfileContactId(cr);
            }
        }

        return contactId;
    }

    /**
     * Queries the profile raw contacts URI projecting only _ID and takes column 0 of the first
     * row, which is a raw contact id. The result
     * is -1 when the profile has no rows.
     */
    private static long getExistingProfileContactId(ContentResolver cr) {
        long result = -1;
        Cursor c = cr.query(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI, new String[] {
                ContactsContract.RawContacts._ID
            }, null, null, null);
        if (c.moveToFirst()) {
            result = c.getLong(0);
        }
        c.close();
        return result;
    }

    /**
     * Builds a two-step batch. The first step inserts a starred raw contact into the profile. The
     * second inserts a structured-name row whose RAW_CONTACT_ID back-references the first step's
     * result (index ops.size() - 1, which is 0 here). The name text in DATA1 is the localized
     * owner or added-user string, chosen by isOwner. Any exception from applyBatch is logged and
     * turned into a false return.
     */
    private static boolean createNewProfileContact(Context context, boolean isOwner) {
        boolean result = true;
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI);

        // Mark the new profile raw contact as starred
        builder.withValue(ContactsContract.RawContacts.STARRED, 1);

        ops.add(builder.build());

        // Name row
        final int firstNameId;
        if (isOwner) {
            firstNameId = R.string.userphoto_menu_owner_name;
        }
        else {
            firstNameId = R.string.userphoto_menu_add_user_name;
        }

        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, ops.size() - 1);
        builder.withValue(ContactsContract.Data.DATA1, context.getString(firstNameId));
        builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        ops.add(builder.build());

        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        }
        catch (Exception e) {
            Log.e(TAG, "Error creating New Profile Contact.", e);
            result = false;
        }
        return result;
    }

    /**
     * Opens the profile photo stream, high resolution when isHighRes is set, and decodes it. It
     * returns null when there is no photo or decoding fails, and the stream is closed after
     * decoding.
     */
    public static Bitmap getCurrentProfilePhoto(ContentResolver contentResolver,
                                                boolean isHighRes) {
        Bitmap photo = null;
        InputStream in =
                ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, ContactsContract.Profile.CONTENT_URI, isHighRes);
        if (in != null) {
            photo = BitmapFactory.decodeStream(in);
            Utils.closeStream(in);
        }
        return photo;
    }
}
