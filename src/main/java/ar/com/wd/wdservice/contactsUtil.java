/*
 * Resolves names and numbers against the device contacts and call log through the ContentResolver.
 * Each lookup returns its key value and writes readable text (name, phone type, "*" for starred)
 * into a StringBuffer the caller supplies. Name lookups fold accents with normalizeString and
 * normalize, and getPhoneNumber retries with looser prefixes; the phonetic variants instead read
 * every row and let NameCoder.calc decide each match. Phone type text comes from
 * Phone.getTypeLabel using getResource, with getPhoneType's localized strings as the fallback.
 * getLastCallFull maps a spoken call kind to a CallLog type and hands off to getLastCall; every
 * query method catches its exceptions and returns null or what it had found so far.
 */
package ar.com.wd.wdservice;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class contactsUtil {

    public static String TAG = "contactsUtil";

    /**
     * Matches runs of Unicode combining marks, which NFD decomposition splits off accented
     * letters; normalizeString deletes them.
     */
    public static Pattern patternNormalize = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");

    public static boolean DEBUGGABLE = false;

    /**
     * Strips accents but keeps case and spacing: NFD turns "José" into "Jose" plus a combining
     * acute, and removing the mark leaves "Jose". Null is returned unchanged.
     */
    static public String normalizeString(String value) {

        if (value == null)
            return value;

        value = Normalizer.normalize(value, Normalizer.Form.NFD);
        value = patternNormalize.matcher(value).replaceAll("");
        return value;
    }

    /**
     * Accent-folded, lower-cased (default locale) and trimmed form used to compare spoken
     * commands, so " Perdida" becomes "perdida".
     */
    static public String normalize(String value) {

        if (value == null)
            return value;

        value = normalizeString(value).toLowerCase().trim();
        return value;
    }



    /**
     * Returns the display name of the contact that owns a phone number, or null for a null, blank
     * or unknown number or on any exception. When buffer is given it also receives the Phone row's
     * display name, with "*" appended for starred contacts. tryOffHook is not read here.
     */
    public static String getContactName(Context context, String strnumberParm, boolean tryOffHook, StringBuffer buffer) {

        final Uri urlBase = ContactsContract.PhoneLookup.CONTENT_FILTER_URI;
        Cursor cursor = null;
        String strnumber;
        String result = null;

        if (strnumberParm == null) {
            return null;
        }

        try {

            strnumber = strnumberParm.trim();

            if (strnumber.isEmpty())
                return null;

            // PhoneLookup matches by number, so the trimmed number is URL-encoded into the filter
            // path; characters such as "+" or "#" would otherwise break the URI.
            Uri contactUri = Uri.withAppendedPath(urlBase, Uri.encode(strnumber));

            cursor = context.getContentResolver().query(contactUri, null, null,
                    null, null);

            if (cursor == null) {
                return result;
            }


            if (cursor.moveToFirst() ) {

                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                // The name is stored before the second query, so a failure there still returns it
                // through the catch and finally blocks.
                result = name;
                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
                String num = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.NUMBER));
                int starred = cursor.getInt(cursor.getColumnIndex(ContactsContract.PhoneLookup.STARRED));


                ContentResolver cr = context.getContentResolver();
                // The PhoneLookup row has no per-number type, so the Phone data table is queried
                // for the row with the same contact id and number to get its type, label and
                // display name.
                Cursor pCur = cr.query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? and " + ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?",
                        new String[]{id, num}, null);


                int ptype = 0;
                String pName = null;
                String phoneType = null;
                if (pCur != null && pCur.moveToFirst()) {

                    String pId = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                    String pNum = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    ptype = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                    pName = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    String label = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                    // getTypeLabel turns the type, or a custom label, into text using the
                    // resources from getResource; getPhoneType is the fallback when it yields
                    // nothing.
                    CharSequence typeLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResource(context),
                            ptype, label);

                    if (typeLabel != null)
                        phoneType = typeLabel.toString();
                }

                if (phoneType == null)
                    phoneType = getPhoneType(ptype);

                if (buffer != null) {
                    // The starred flag comes from the PhoneLookup row and the name from the Phone
                    // row.
                    buffer.append(pName + "" + ((starred != 0) ? "*" : ""));
                }

                if (pCur != null)
                    pCur.close();

            }

        } catch (Exception e) {

        } finally {

            // Closing has its own try so that an error on close cannot leave the method.
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {

            }
        }

        return result;
    }

    /**
     * Returns the phone number of the first match for a spoken or typed contact name, in
     * display-name order, or null. Up to four prefix queries run, each only if all earlier ones
     * returned no rows: the name against display or phonetic name, then the accent-folded name,
     * then A1B3, then its accent-folded form, the last three against display name only. With
     * filterPhoneType above zero, only rows of that phone type qualify.
     */
    public static String getPhoneNumber(Context context, String strNameParm, int filterPhoneType,
                                        StringBuffer buffer) {

        Cursor cursor = null;
        String strName;
        String normalName;
        String A1B3;
        String normalA1B3;
        int cLen;
        String num = null;

        if (strNameParm == null) {
            return null;
        }

        try {

            strName = strNameParm.trim();
            normalName = normalizeString(strNameParm).trim();

            // Apostrophes are removed from both forms before they are used as LIKE arguments.
            strName = strName.replaceAll("'", "");
            normalName = normalName.replaceAll("'", "");

            int blankPos = strName.indexOf(' ');
            cLen = strName.length();

            // For "Ana Maria", blankPos is 3 and the length is 9, so 9 - 3 = 6, which is greater
            // than 3. The substring(0, 7) gives "Ana Mar". A name whose text after the space is too
            // short skips this fallback.
            if (blankPos > 0 && ((cLen - blankPos) > 3)) { // si el nombre
                // tiene un espacio y
                // luego hay al menos
                // 3 caracteres más...
                // usar las 3 primeras...
                A1B3 = strName.substring(0, blankPos + 4).trim();
                // Example: for "José Pérez", A1B3 is "José Pér" and normalA1B3 is "Jose Per". A
                // variant equal to one already tried is set to null so its query is skipped.
                normalA1B3 = normalizeString(A1B3).trim();
                if (A1B3.equals(normalA1B3)) {
                    normalA1B3 = null;
                }
                if (strName.equals(A1B3)) {
                    A1B3 = null;
                }
            } else {
                A1B3 = null;
                normalA1B3 = null;
            }

            // An unaccented name folds to itself, so the accent-folded retry would only repeat the
            // first query.
            if (strName.equals(normalName)) {
                normalName = null;
            }

            boolean dataCoded = false;

            String[] PROJECTION = new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.LABEL,
                    ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER,
                    ContactsContract.CommonDataKinds.Phone.PHONETIC_NAME,
                    ContactsContract.CommonDataKinds.Phone.STATUS_LABEL,
                    ContactsContract.CommonDataKinds.Phone._ID};

            Uri contactUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            // The "%" appended to each argument makes every query a prefix match. data2 is the
            // Phone TYPE column, so the optional clause limits rows to one phone type.
            String SELECTION = "(" + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " like  ?  or " + ContactsContract.CommonDataKinds.Phone.PHONETIC_NAME + " like  ? ) and has_phone_number > 0 " +
                    ((filterPhoneType > 0) ? " and data2 = " + filterPhoneType : "");

            String SELECTION2 = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " like  ? " + " and has_phone_number > 0 " +
                    ((filterPhoneType > 0) ? " and data2 = " + filterPhoneType : "");

            cursor = context.getContentResolver().query(contactUri, PROJECTION, SELECTION,
                    new String[]{strName + "%", strName + "%"}, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + "  ASC");

            if (cursor != null && cursor.getCount() > 0) {
                dataCoded = true;
            }

            // Each fallback closes the previous cursor before replacing it, so one cursor is open
            // at a time and the finally block closes the last one.
            if ((!dataCoded) && normalName != null) {

                if (cursor != null)
                    cursor.close();

                cursor = context.getContentResolver().query(contactUri, PROJECTION, SELECTION2,
                        new String[]{normalName + "%"}, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + "  ASC");

                if (cursor != null && cursor.getCount() > 0) {
                    dataCoded = true;
                }
            }

            if ((!dataCoded) && (A1B3 != null)) {

                if (cursor != null)
                    cursor.close();
                cursor = context.getContentResolver().query(contactUri, PROJECTION, SELECTION2,
                        new String[]{A1B3 + "%"}, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + "  ASC");

                if (cursor != null && cursor.getCount() > 0) {
                    dataCoded = true;
                }
            }

            if ((!dataCoded) && (normalA1B3 != null)) {

                if (cursor != null)
                    cursor.close();
                cursor = context.getContentResolver().query(contactUri, PROJECTION, SELECTION2,
                        new String[]{normalA1B3 + "%"}, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + "  ASC");

                if (cursor != null && cursor.getCount() > 0) {
                    dataCoded = true;
                }
            }


            // If every query found no rows, the last cursor is empty, moveToFirst fails and num
            // stays null.
            if (cursor == null)
                return null;

            int cCount = cursor.getCount();

            if (cursor.moveToFirst()) {

                String username = cursor.getString(cursor .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                num = cursor.getString(cursor .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                int type = cursor.getInt(cursor .getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                String lab = cursor.getString(cursor .getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                CharSequence typeLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResource(context), type,
                        lab);

                String myPhoneType = null;
                if (typeLabel != null) {
                    myPhoneType = typeLabel.toString();
                }

                if (typeLabel == null) {
                    myPhoneType = getPhoneType(type);
                }

                if (buffer != null) {
                    // The phone type is appended only when the match is ambiguous (more than one
                    // row) or the caller asked for a type.
                    buffer.append(username + ((cCount > 1 || filterPhoneType > 0)
                            ? ((myPhoneType != null) ? " " + myPhoneType : "") : ""));
                }

            }

        } catch (Exception e) {

        } finally {

            try {
                if (cursor != null)
                    cursor.close();

            } catch (Exception e) {

            }
        }

        return num;
    }


    /**
     * Matches a name by sound rather than spelling. It reads every phone row that has a display
     * name (LIKE "%"), optionally of one type, and asks NameCoder.calc whether each display name
     * matches strName. The last matching row in display-name order wins: its number is returned,
     * and its name plus phone type go to buffer. Returns null when nothing matches or on any
     * exception.
     */
    public static String getPhoneNumberPhonetic(Context context,
                                                String strNameParm, int filterPhoneType, StringBuffer buffer) {

        boolean dataCoded = false;
        String strName;
        String normalName;
        String A1B3;
        String normalA1B3;
        int cLen;
        String num = null;

        if (strNameParm == null) {
            return null;
        }

        try {

            strName = strNameParm.trim();
            normalName = normalizeString(strName).trim();

            strName = strName.replaceAll("'", "");
            normalName = normalName.replaceAll("'", "");

            int blankPos = strName.indexOf(' ');
            cLen = strName.length();

            if (blankPos > 0 && ((cLen - blankPos) > 3)) { // si el nombre
                // tiene un espacio y
                // luego hay al menos
                // 3 caracteres más...
                // usar las 3 primeras...
                A1B3 = strName.substring(0, blankPos + 4).trim();
                normalA1B3 = normalizeString(A1B3).trim();
                if (A1B3.equals(normalA1B3)) {
                    normalA1B3 = null;
                }
                if (strName.equals(A1B3)) {
                    A1B3 = null;
                }
            } else {
                A1B3 = null;
                normalA1B3 = null;
            }

            if (strName.equals(normalName)) {
                normalName = null;
            }

            Cursor cursor = null;
            dataCoded = false;

            String[] PROJECTION = new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.LABEL,
                    ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER,
                    ContactsContract.CommonDataKinds.Phone.PHONETIC_NAME,
                    ContactsContract.CommonDataKinds.Phone.STATUS_LABEL,
                    ContactsContract.CommonDataKinds.Phone._ID};

            Uri contactUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            String SELECTION = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " like  ? " + " and has_phone_number > 0 " +
                    ((filterPhoneType > 0) ? " and data2 = " + filterPhoneType : "");

            cursor = context.getContentResolver().query(contactUri, PROJECTION, SELECTION,
                    new String[]{"%"}, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + "  ASC");

            if (cursor != null && cursor.getCount() > 0) {
                dataCoded = true;
            }

            if (dataCoded) {

                if (cursor.moveToFirst()) {

                    num = null;

                    int type0 = 0;
                    String user0 = null;
                    CharSequence typeLabel0 = null;

                    // Built once from the trimmed, apostrophe-free name and reused for every row.
                    NameCoder nameCode = NameCoder.getInstance(strName);

                    do {
                        String username = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        boolean igual = nameCode.calc(username);

                        // There is no break, so a later match overwrites an earlier one.
                        if (igual) {
                            num = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            type0 = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                            String lab0 = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                            typeLabel0 = ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResource(context),
                                    type0, lab0);
                            user0 = username;
                        }

                    } while (cursor.moveToNext());

                    if (num != null) {

                        String myPhoneType = null;
                        if (typeLabel0 != null) {
                            myPhoneType = typeLabel0.toString();
                        }
                        // The type falls back to getPhoneType when getTypeLabel gives null. Unlike
                        // getPhoneNumber, the type is appended whenever it is known.
                        if (typeLabel0 == null) {
                            myPhoneType = getPhoneType(type0);
                        }

                        if (buffer != null) {
                            buffer.append(
                                    user0 + ((myPhoneType != null) ? " " + myPhoneType : ""));
                        }
                    }

                }
            }

            if (cursor != null)
                cursor.close();

        } catch (Exception e) {

        }

        return num;
    }

    /**
     * Returns the number of the most recent call-log entry, optionally limited to one call type
     * (type > 0, for example CallLog.Calls.MISSED_TYPE), or null when there is none or on error.
     * buffer1 receives the cached contact name and, if buffer0MostrarTipo is set, the phone type.
     * buffer2 receives the call date formatted with the localized formato_fecha_full pattern.
     */
    public static String getLastCall(Context activity, int type,
                                     boolean buffer0MostrarTipo, StringBuffer buffer1, StringBuffer buffer2) {

        Cursor cursor = null;
        String lastCallsNumber = null;

        try {

            String where = null;
            if (type > 0) {
                where = CallLog.Calls.TYPE + " = " + type;
            }

            // Sorting by _ID descending puts the newest entry first, so only the first row is
            // read.
            cursor = activity.getContentResolver().query(CallLog.Calls.CONTENT_URI, null,
                    where, null, "Calls._ID DESC");

            int columnNumber = cursor.getColumnIndex(CallLog.Calls.NUMBER);
            int columnDate = cursor.getColumnIndex(CallLog.Calls.DATE);
            int columnName = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
            int columnTypePhone = cursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_TYPE);
            String phoneType = null;

            // A fresh cursor sits before the first row, so one moveToNext lands on the newest
            // entry.
            if ((cursor != null) && (cursor.moveToNext())) {
                String number = cursor.getString(columnNumber);
                String callName = cursor.getString(columnName);
                String date = cursor.getString(columnDate);

                // DATE holds epoch milliseconds; it is read as a string and parsed into a Date.
                Date callDate = new Date(Long.valueOf(date));

                int pType = cursor.getInt(columnTypePhone);

                lastCallsNumber = number;

                if (buffer1 != null) {
                    // A number with no cached contact name adds an empty string rather than
                    // "null".
                    buffer1.append((callName == null) ? "" : callName);
                }

                phoneType = getPhoneType(pType);

                if (buffer1 != null && buffer0MostrarTipo) {
                    buffer1.append((phoneType != null) ? " " + phoneType : "");
                }

                SimpleDateFormat sdf = new SimpleDateFormat(
                        getString(R.string.formato_fecha_full), getLocale());

                String dateString = sdf.format(callDate);

                if (buffer2 != null) {
                    buffer2.append(dateString);
                }

            }

        } catch (Exception e) {

        } finally {

            try {

                if (cursor != null)
                    cursor.close();
            } catch (Exception e) {
            }

        }

        return lastCallsNumber;
    }

    /**
     * Parses a spoken request for the last call of a given kind and passes it to getLastCall with
     * the phone type shown. Matching is by prefix on the normalized text, in Spanish or English.
     * "llamada perdida" becomes "perdida" and selects missed calls. "llamada" on its own keeps its
     * text, because the strip needs a following word, and matches "llamad", which selects outgoing
     * calls. Unrecognized text returns null without any query.
     */
    public static String getLastCallFull(Context activity, String query,
                                         StringBuffer nameBuffer, StringBuffer dateBuffer) {

        String lastNumber = null;
        String normal;
        int type;

        try {

            normal = normalize(query);
            // A null query normalizes to null; the exception this raises is caught below and null
            // is returned.
            if (normal.isEmpty())
                return null;
            // "llamada perdida" names the kind after the word for call
            normal = normal.replaceFirst("^llamadas? (?=.)", "");

            // Prefixes are tested in the order missed, outgoing, incoming, and the first hit wins.
            if (normal.startsWith("perdida") || normal.startsWith("sin atender")
                    || normal.startsWith("los") || normal.startsWith("unatten")) {
                type = android.provider.CallLog.Calls.MISSED_TYPE;
            } else if (normal.startsWith("realizada") || normal.startsWith("saliente")
                    || normal.startsWith("llamad") || normal.startsWith("done")
                    || normal.startsWith("outgoing")) {
                type = android.provider.CallLog.Calls.OUTGOING_TYPE;
            } else if (normal.startsWith("recibida") || normal.startsWith("entrante")
                    || normal.startsWith("received") || normal.startsWith("incoming")) {
                type = android.provider.CallLog.Calls.INCOMING_TYPE;
            } else {
                type = -1;
            }

            if (type == -1)
                return null;


            lastNumber = getLastCall(activity, type, true, nameBuffer, dateBuffer);

        } catch (Exception e) {

        }

        return lastNumber;
    }



    /**
     * Finds a contact id by display name, compared exactly but ignoring case. Among several
     * contacts with that name, the first starred one wins; otherwise the first row is used. buffer
     * receives the chosen name, with "*" when starred. Returns null when nothing matches or on
     * error.
     */
    public static String getContacId (Context context, String userDisplayName, StringBuffer buffer) {

        final Uri urlBase = ContactsContract.Contacts.CONTENT_URI;
        Cursor cursor = null;
        String strcontactId = null;

        try {

            cursor = context.getContentResolver().query(urlBase, null, "(" + ContactsContract.Contacts.DISPLAY_NAME + " == ? COLLATE NOCASE)" , new String[]{String.valueOf(userDisplayName)}, null );

            if (cursor == null) {
                return strcontactId;
            }

            if (cursor.moveToFirst() ) {
                strcontactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                int starred;
                do {

                    // If no row is starred, the loop runs to the end with starred at 0, so the
                    // first row's id and name stay chosen.
                    starred = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.STARRED));

                    if (starred != 0) {

                        strcontactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                        name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                        break;
                    }


                } while (cursor.moveToNext());

                if (buffer != null) {
                    buffer.append(name + ((starred != 0) ? "*" : ""));
                }
            }

        } catch (Exception e) {

        } finally {

            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {

            }
        }

        return strcontactId;
    }

    /**
     * Reads every contact and returns the id of the last one whose display name NameCoder.calc
     * accepts for strName. That name, with "*" if starred, is written to buffer. Returns null when
     * none matches or on error.
     */
    public static String getContacIdPhonetic (Context context, String strName, StringBuffer buffer) {

        Cursor cursor = null;
        String strContactID = null;


        try {

            NameCoder nameCode = NameCoder.getInstance(strName);

            cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            if (cursor == null)
                return strContactID;

            if (cursor.moveToFirst()) {

                String contactId = null;
                String username = null;
                String matchedName = null;
                int starred = 0;

                // keeps the last matching contact
                do {

                    contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    username = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    boolean igual = nameCode.calc(username);

                    if (igual) {
                        strContactID = contactId;
                        starred = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.STARRED));
                        matchedName = username;
                    }

                } while (cursor.moveToNext());


                if (buffer != null) {
                    buffer.append(matchedName + ((starred != 0) ? "*" : ""));
                }

            }

        } catch (Exception e) {

        } finally {

            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {

            }
        }


        return strContactID;
    }



    /**
     * Delegates to WDService.getStringLocale; getPhoneType and getLastCall use it for their
     * localized text.
     */
    public static String getString(int id) {
        return WDService.getStringLocale(id);
    }

    public static Locale getLocale() {
        return  WDService.getDefaultLocale();
    }

    /**
     * Uses WDApplication.myResources when it has been set, otherwise the context's own resources.
     */
    public static Resources getResource(Context context) {
        return (WDApplication.myResources != null) ? WDApplication.myResources : context.getResources();
    }

    /**
     * Maps only the mobile, work and home phone types to localized names. Any other type,
     * including 0 when no Phone row was found, gives null, so callers append nothing.
     */
    public static String getPhoneType(int id) {

        String pType = null;

        switch(id) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                pType = getString(R.string.phone_mobile);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                pType = getString(R.string.phone_work);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                pType = getString(R.string.phone_home);
                break;
            default:
                pType = null;
        }

        return pType;
    }

}
