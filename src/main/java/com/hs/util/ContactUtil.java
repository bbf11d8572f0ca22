/*
 * Moves contacts between the ContactsContract provider and ContactInfo objects, using PhoneEntity
 * and EmailEntity for each data row's id and value. getContacts and getContact query the contacts
 * table, then call getPhones and getEmails for each contact. The first entry of each list is
 * copied into the single phone and email fields. insert writes a new raw contact plus phone, name
 * and email rows in one batch. update edits existing rows by contact id and data row ids, so its
 * entities must come from an earlier read. getPhotoUri checks whether a contact has a photo row.
 */
package com.hs.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactUtil {
	/**
	 * phone_id is the data row _ID; update selects the row to change by this value.
	 */
	public static class PhoneEntity implements Serializable {
		public int phone_id;
		public String number;
		@Override
		public String toString() {
			JSONObject obj = new JSONObject();
			for (Field f : PhoneEntity.class.getFields()) {
				if (Modifier.isPublic(f.getModifiers()) && !Modifier.isStatic(f.getModifiers())) {
					try {
						obj.put(f.getName(),f.get(this));
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
			}
			return obj.toString();
		}
	}
	
	/**
	 * email_id is the data row _ID that update uses to select the row. toString follows the same
	 * reflective JSON scheme as PhoneEntity.
	 */
	public static class EmailEntity implements Serializable {
		public int email_id;
		public String address;
		@Override
		public String toString() {
			JSONObject obj = new JSONObject();
			for (Field f : EmailEntity.class.getFields()) {
				if (Modifier.isPublic(f.getModifiers()) && !Modifier.isStatic(f.getModifiers())) {
					try {
						obj.put(f.getName(),f.get(this));
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
			}
			return obj.toString();
		}
	}
	
	/**
	 * isFavorite holds the starred flag as 0 or 1. After a read, email and phone mirror the first
	 * entries of emails and phones. insert writes these single fields and ignores the lists.
	 */
	public static class ContactInfo implements Serializable {
		public int contact_id;
		public String name;
		public int isFavorite;
		public String email;
		public String phone;
		/**
		 * Reports the element classes of the phones and emails lists, which their generic types do
		 * not carry at run time.
		 */
		public Class<?> phonesElementType() {
			return PhoneEntity.class;
		}
		public ArrayList<PhoneEntity> phones;

		public Class<?> emailsElementType() {
			return EmailEntity.class;
		}
		public ArrayList<EmailEntity> emails;
		public boolean selected;

		@Override
		public String toString() {
			return name;
		}
		/**
		 * Copies only the scalar fields and leaves phones and emails null. An update with a copy
		 * therefore changes just the name and starred flag.
		 */
		public ContactInfo copy(){
			ContactInfo info = new ContactInfo();
			info.contact_id = contact_id;
			info.name = name;
			info.isFavorite = isFavorite;
			info.email = email;
			info.phone = phone;
			info.selected = selected;
			return info;
		}
	}
	
	/**
	 * Builds one batch: a raw contact first, then phone, name and email data rows. Failures are
	 * printed and passed on to the caller.
	 */
	public static void insert(Context ctx, ContactInfo info) throws RemoteException, OperationApplicationException{
		  ArrayList  < ContentProviderOperation > ops = 
				  new ArrayList  < ContentProviderOperation > ();

				// This is the index of the raw contact operation, 0 in a fresh list. The back
				// references below make each data row's RAW_CONTACT_ID the id that operation
				// produces.
				int rawContactInsertIndex = ops.size();


				// A null account type and name make a device-local raw contact.
				ops.add(ContentProviderOperation.newInsert (RawContacts.CONTENT_URI)
				  .withValue (RawContacts.ACCOUNT_TYPE, null)
				  .withValue (RawContacts.ACCOUNT_NAME, null)
				  .withValue (RawContacts.STARRED, info.isFavorite)
				  .build ());

				ops.add(ContentProviderOperation.newInsert (Data.CONTENT_URI)
				  .withValueBackReference (Phone.RAW_CONTACT_ID, rawContactInsertIndex)
				  .withValue (Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
				  .withValue (Phone.NUMBER, info.phone)
				  .withValue (Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
				  .withValue (Phone.TYPE, "1")
				  .build ());

				ops.add(ContentProviderOperation.newInsert (Data.CONTENT_URI)
						  .withValueBackReference (StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)
						  .withValue (Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
						  .withValue (StructuredName.DISPLAY_NAME, info.name)
						  .build ());

				ops.add(ContentProviderOperation.newInsert (Data.CONTENT_URI)
						  .withValueBackReference (Email.RAW_CONTACT_ID, rawContactInsertIndex)
						  .withValue (Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
						  .withValue (Email.DATA, info.email)
						  .withValue (Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
						  .withValue (Email.TYPE, "2")
						  .build ());
				
			    
				try {
					ContentResolver resolver = ctx.getContentResolver();
					resolver.applyBatch(ContactsContract.AUTHORITY, ops);
				} catch (RemoteException e) {
					e.printStackTrace();
					throw e;
				} catch (OperationApplicationException e) {
					e.printStackTrace();
					throw e;
				}
				
	  
	}
	
	/**
	 * Updates the contact's name row and starred flag by its contact id, and the data rows listed
	 * in emails and phones by their row ids, one by one; null lists are skipped. Batch failures
	 * propagate to the caller.
	 */
	public static void update (Context ctx, ContactInfo info)
			throws RemoteException, OperationApplicationException {
		
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		// The selection pairs the contact id with the name mimetype, so only name rows change. A
		// contact joined from several raw contacts gets every name row updated.
		ops.add(ContentProviderOperation
				.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withSelection(
						  ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
						  new String[]{String.valueOf (info.contact_id), StructuredName.CONTENT_ITEM_TYPE})
				.withValue(StructuredName.DISPLAY_NAME,
						info.name)
				.build());
		ops.add(ContentProviderOperation
				.newUpdate(ContactsContract.Contacts.CONTENT_URI)
				.withSelection(
						  ContactsContract.Contacts._ID + "=?",
						  new String[]{String.valueOf (info.contact_id)})
				.withValue(ContactsContract.Contacts.STARRED, info.isFavorite)
				.build());
		if (info.emails != null) {
			for (EmailEntity e : info.emails) {

				// A row is matched by its _ID alone, and an id with no row updates nothing without
				// failing the batch.
				ops.add(ContentProviderOperation
						.newUpdate(ContactsContract.Data.CONTENT_URI)
						.withSelection(
								ContactsContract.Data._ID + "=?",
								new String[] { String.valueOf(e.email_id) })
						.withValue(
								ContactsContract.CommonDataKinds.Email.DATA, e.address)
						.build());
			}
		}
		if (info.phones != null) {
			for (PhoneEntity p : info.phones) {

				ops.add(ContentProviderOperation
						.newUpdate(ContactsContract.Data.CONTENT_URI)
						.withSelection(
								ContactsContract.Data._ID + "=?",
								new String[] { String.valueOf(p.phone_id) })
						.withValue(
								ContactsContract.CommonDataKinds.Phone.NUMBER,
								p.number)
						.build());
			}
		}
		ContentResolver resolver = ctx.getContentResolver();
		resolver.applyBatch(ContactsContract.AUTHORITY, ops);

	}
	
	/**
	 * Returns null when no contact has that id. Otherwise the fields are filled as in getContacts,
	 * using two extra queries.
	 */
	public static ContactInfo getContact(Context ctx, String contact_id) {
		ContactInfo info = null;
		String projection[] = {
				Contacts._ID,
				Contacts.DISPLAY_NAME,
				Contacts.STARRED
		};
		
		String selection = Contacts._ID + "=?";
		String selectionArgs[] = {
				contact_id
		};
		
		Cursor c = ctx.getContentResolver()
				.query(Contacts.CONTENT_URI, 
						projection, 
						selection, 
						selectionArgs, 
						null);
		if (c.moveToFirst()) {
			int id = c.getInt(0);
			String name = c.getString(1);
			int starred = c.getInt(2);
			info = new ContactInfo();
			info.contact_id = id;
			info.name = name;
			info.isFavorite = starred;
			info.phones = getPhones (ctx, ""+id);
			info.emails = getEmails (ctx, ""+id);
			if (info.emails != null && info.emails.size() > 0) {
				info.email = info.emails.get(0).address;
			}
			if (info.phones !=null && info.phones.size() > 0) {
				info.phone = info.phones.get(0).number;
			}
		}
		c.close();
		return info;
	}
	
	/**
	 * When favoritesOnly is true, only contacts with STARRED = 1 are returned; otherwise all
	 * contacts are returned. Each contact costs two more queries, so 10 contacts take 21 queries.
	 * An empty table gives an empty list.
	 */
	public static ArrayList<ContactInfo> getContacts (Context ctx, boolean favoritesOnly) {
		ArrayList<ContactInfo> list = new ArrayList<ContactInfo>();
		String projection[] = {
				Contacts._ID,
				Contacts.DISPLAY_NAME,
				Contacts.STARRED
		};
		
		String selection = null;
		String selectionArgs[] = null;
	
		if (favoritesOnly) {
			selection = Contacts.STARRED + "=?";
			selectionArgs = new String[] { "1" };
		}
		Cursor c = ctx.getContentResolver()
				.query(Contacts.CONTENT_URI, 
						projection, 
						selection, 
						selectionArgs, 
						null);
		if (c.moveToFirst()) {
			do {
				int id = c.getInt(0);
				String name = c.getString(1);
				int starred = c.getInt(2);
				ContactInfo info = new ContactInfo();
				info.contact_id = id;
				info.name = name;
				info.isFavorite = starred;
				info.phones = getPhones (ctx, ""+id);
				info.emails = getEmails (ctx, ""+id);
				if (info.emails != null && info.emails.size() > 0) {
					info.email = info.emails.get(0).address;
				}
				if (info.phones !=null && info.phones.size() > 0) {
					info.phone = info.phones.get(0).number;
				}
				list.add(info);
			} while (c.moveToNext());
		}
		c.close();
		return list;
	}
	
	/**
	 * _id is a contact id, so numbers from all of that contact's raw contacts are collected. The
	 * method returns an empty list rather than null when none exist.
	 */
	public static ArrayList<PhoneEntity> getPhones (Context context, String _id) {
		ArrayList<PhoneEntity> list = new ArrayList<PhoneEntity>();
		String[] projection = new String[] {
                Phone._ID,
                Phone.NUMBER,
        };

        String selection = Phone.CONTACT_ID + "=?";
        String[] selectionArgs={ _id };

        Cursor phone = context.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
				projection,
                selection, 
                selectionArgs,
                null);

        if (phone.moveToFirst()) {
        	do {
	        	int id = phone.getInt(0);
	        	String number = phone.getString(1);
	        	PhoneEntity e = new PhoneEntity();
	        	e.phone_id = id;
	        	e.number = number;
	        	list.add(e);
        	} while (phone.moveToNext());
        }
        else System.out.println ("no phone numbers found");
		phone.close();
		
		return list;
	}
	/**
	 * Works like getPhones over email rows and likewise returns an empty list when none exist.
	 */
	public static ArrayList<EmailEntity> getEmails (Context context, String _id) {
		ArrayList<EmailEntity> list = new ArrayList<EmailEntity>();
		String[] projection = new String[] {
                Email._ID,
                Email.DATA,
        };

        String selection = Email.CONTACT_ID + "=?";
        String[] selectionArgs={ _id };

        Cursor email = context.getContentResolver().query(
				Email.CONTENT_URI, 
				projection,
                selection, 
                selectionArgs,
                null);

        if (email.moveToFirst()) {
        	do {
	        	int id = email.getInt(0);
	        	String address = email.getString(1);
	        	EmailEntity e = new EmailEntity();
	        	e.email_id = id;
	        	e.address = address;
	        	list.add(e);
        	} while (email.moveToNext());
        }
        else System.out.println ("no emails numbers found");
		email.close();
		
		return list;
	}

	public static Uri getPhotoUri(Context context,long contactId) {

		try {
			Cursor cur = context.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI, null,
					ContactsContract.Data.CONTACT_ID + "=" + contactId + " AND "
							+ ContactsContract.Data.MIMETYPE + "='"
							+ ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
							+ "'", null, null);
			if (cur != null) {
				if (!cur.moveToFirst()) {
					return null; // no photo
				}
			} else {
				return null; // query failed
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return Uri.withAppendedPath(ContentUris.withAppendedId(
				ContactsContract.Contacts.CONTENT_URI, contactId),
				ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
	}
}
