/*
 * Reads phone rows from the Android contacts provider through three static methods that share no
 * state. Each opens its own cursor, walks it from first row to after-last, and closes it in a
 * finally block. readContacts builds RemoteContact records with duplicate numbers removed,
 * optionally normalizing numbers with the device's default country code; it reports problems
 * through Mint and returns null. getContactName returns the display name of the first row whose
 * normalized number equals the given one. getAllContacts returns raw name and number pairs, giving
 * an empty list rather than null when the query is empty or fails.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.util.Log;

import com.splunk.mint.Mint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.everything.mole.exceptions.ContactsSyncException;

public class ContactsReader {

	private static final String TAG = ContactsReader.class.getSimpleName();
	
	/**
	 * Returns null in four cases: an empty cursor, normalization requested but no country code,
	 * every row filtered out, or any exception. It never returns an empty list, so callers must
	 * check for null.
	 */
	public static List<ParseModels.RemoteContact> readContacts(Context ctx, boolean normalizePhoneNumbers) {
		ctx = ctx.getApplicationContext();
		Cursor phones = null;
		try {
			// Only rows with HAS_PHONE_NUMBER above 0 are read, sorted by localized display name,
			// so when two rows yield the same number the first name in that order is kept.
			phones = ctx.getContentResolver().query(Phone.CONTENT_URI, null, Data.HAS_PHONE_NUMBER + ">?", new String[]{"0"},
					Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
			
			// A null cursor makes getCount throw, and the catch below turns that into a null
			// result.
			final int count = phones.getCount();
			if (count == 0) {
				Log.e(TAG, "readContacts() no contacts found!");
				Mint.logException(new ContactsSyncException("[ContactsUtils] cursor returned 0 contacts from db!"));
				return null;
			}

			String countryCode = null;
			if (normalizePhoneNumbers) {
				// Looked up once before the loop and reused for every row.
				countryCode = CountryCodes.getDefaultCountryCode(ctx);
				if (StringUtils.isEmpty(countryCode)) {
					Log.e(TAG, "we are stuck without a country code and we need to normalize the phone number");
					Mint.logException(new ContactsSyncException("[ContactsUtils] we are stuck without a country code and we need to normalize the phone number"));
					return null;
				}
			}

			List<ParseModels.RemoteContact> contacts = new ArrayList<ParseModels.RemoteContact>(count);
			// Duplicates are judged on the processed number, so two spellings of one number
			// collapse only if normalization or stripping makes them equal strings.
			final Set<String> allNumbers = new HashSet<String>();
			phones.moveToFirst();
			while (phones.isAfterLast() == false) {
				final String contactId = phones.getString(phones.getColumnIndex(Data.CONTACT_ID));
				final String name = phones.getString(phones.getColumnIndex(Data.DISPLAY_NAME));
				final String fullNumber = phones.getString(phones.getColumnIndex(Phone.NUMBER));
				final String picture = phones.getString(phones.getColumnIndex(Data.PHOTO_URI));

				// --- Filter out bad contacts ---
				if (StringUtils.isEmpty(name)) {
					phones.moveToNext();
					continue;
				}

				final String number;
				if (normalizePhoneNumbers) {
					number = PhoneNumberUtils.toE164IfMobile(fullNumber, countryCode);
				} else {
					number = PhoneNumberUtils.stripFormatting(fullNumber);
				}
				// Numbers that normalization rejects come back empty and the row is skipped.
				if (StringUtils.isEmpty(number)) {
					phones.moveToNext();
					continue;
				}

				if (allNumbers.contains(number)) {
					phones.moveToNext();
					continue;
				}
				allNumbers.add(number);

				final ParseModels.RemoteContact contact = new ParseModels.RemoteContact();
				contact.name = name;
				contact.phone = number;
				contact.id = contactId;
				contact.setLabel(picture);
				contacts.add(contact);
				phones.moveToNext();
			}
			// count is always positive here, so this fires exactly when rows existed but every one
			// was skipped for an empty name, empty number or duplicate.
			if (count > 0 && contacts.size() == 0) {
				Mint.logException(new ContactsSyncException("[ContactUtils] user have contacts on device but they were all filtered out"));
				return null;
			}

			return contacts;
		} catch (Exception e) {
			Log.e(TAG, "Failed reading contacts list", e);
			Mint.logException(new ContactsSyncException("[ContactUtils] contacts sync error", e));
			return null;
		} finally {
			// Runs on every exit, including the early returns and the catch.
			if (phones != null) {
				phones.close();
				phones = null;
			}
		}
	}

	/**
	 * get contactName corresponding to supplied e164 phone number. null if none
	 * found
	 * 
	 * @param e164phoneNumber
	 *            the phone number in E.164 format
	 */
	public static String getContactName(Context ctx, String e164phoneNumber) {
		// Returns before touching the provider for a null or empty number.
		if (StringUtils.isEmpty(e164phoneNumber)) {
			return null;
		}
		ctx = ctx.getApplicationContext();
		Cursor phones = null;
		try {
			String[] projection = new String[]{ Data.DATA1, Data.DISPLAY_NAME };
			String[] selection = new String[]{ "0" };
			phones = ctx.getContentResolver().query(Phone.CONTENT_URI, projection, Phone.HAS_PHONE_NUMBER + ">?", selection, null);

			final int count = phones.getCount();
			if (count == 0) {
				Log.w(TAG, "getContactName() no contacts found!");
				return null;
			}

			final String countryCode = CountryCodes.getDefaultCountryCode(ctx);
			Log.w(TAG, "getContactName() found " + count + " contacts");
			phones.moveToFirst();
			while (phones.isAfterLast() == false) {
				final String phoneNumber = phones.getString(phones.getColumnIndex(Data.DATA1));
				String normalizedPhoneNumber = PhoneNumberUtils.toE164IfMobile(phoneNumber, countryCode);
				if (StringUtils.isEmpty(normalizedPhoneNumber)) {
					phones.moveToNext();
					continue;
				}
				// An exact string match, so the argument must already be in the form
				// toE164IfMobile produces; with no sort order, the first match in provider order
				// wins.
				if (normalizedPhoneNumber.equals(e164phoneNumber)) {
					return phones.getString(phones.getColumnIndex(Data.DISPLAY_NAME));
				}
				phones.moveToNext();
			}
			// didn't find
			return null;
		} catch (Exception e) {
			Log.e(TAG, "Failed reading contacts list", e);
			Mint.logException(e);
			return null;
		} finally {
			if (phones != null) {
				phones.close();
				phones = null;
			}
		}
	}

	/**
	 * No selection, so every phone row is read; a row is dropped only when both name and number
	 * are empty, and duplicates are kept.
	 */
	public static List<ParseModels.ContactPair> getAllContacts(Context ctx) {
		ctx = ctx.getApplicationContext();
		Cursor cursor = null;
		try {
			cursor = ctx.getContentResolver().query(Phone.CONTENT_URI, null, null, null, Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

			final int count = cursor.getCount();
			if (count == 0) {
				Log.w(TAG, "getAllContacts() no contacts found!");
				return Collections.emptyList();
			}
			Log.w(TAG, "getAllContacts() found " + count + " contacts, syncing...");

			List<ParseModels.ContactPair> contacts = new ArrayList<ParseModels.ContactPair>(count);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				final String name = cursor.getString(cursor.getColumnIndex(Data.DISPLAY_NAME));
				final String phoneNumber = cursor.getString(cursor.getColumnIndex(Data.DATA1));
				if (StringUtils.isEmpty(name) && StringUtils.isEmpty(phoneNumber)) {
					cursor.moveToNext();
					continue;
				}

				contacts.add(new ParseModels.ContactPair(name, phoneNumber));
				cursor.moveToNext();
			}
			return contacts;
		} catch (Exception e) {
			Log.e(TAG, "Failed reading contacts list", e);
			Mint.logException(e);
			return Collections.emptyList();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}
}
