/*
 * Stores the app's data in MIDP record stores and copies it to and from the shared UserProfile.
 * The account, personal, settings and message stores keep one record each, written through
 * writeSingle and read through readSingle. The clubs and contacts stores keep many records, each
 * addressed by its record id. Every store access goes through writeRecord or readAll, which open
 * the store (creating it if absent), do one operation and close it again, so no store handle
 * outlives a call. I/O and record store errors are printed and swallowed, so callers see missing
 * data rather than exceptions.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The phone's record stores: account, profile, settings, my clubs, contacts and the last club message.
 */
public final class DataStore {
    
    private static final String VCLUB_STORE = "vclub";
    private static final String PERSONAL_STORE = "personal";
    private static final String SETTINGS_STORE = "settings";
    private static final String CLUBS_STORE = "clubs";
    private static final String CONTACTS_STORE = "contacts";
    private static final String MESSAGE_STORE = "message";
    
    /**
     * Supplies countryCodes, which savePersonal indexes by country id and loadPersonal searches to
     * turn a saved code back into an index.
     */
    private CountryList countries;
    /**
     * Load methods write their results into this object's fields in place rather than returning
     * them.
     */
    private UserProfile profile;
    
    public DataStore(CountryList countries, MainController controller, UserProfile profile) {
        
        this.countries = countries;
        this.profile = profile;
        
    }
    
    // account: username, password and the access token / club name
    public final void saveVclub(String username, String password, String third, boolean fromProfile) {
        
        // Stored as three UTF strings in one record, and loadVclub reads exactly three back; a
        // null argument makes writeUTF throw NullPointerException, which is not caught.
        saveStrings(VCLUB_STORE, new String[]{username, password, third});
        
    }
    
    public final String[] loadVclub() {
        
        // Null when the store has no record or its record cannot be decoded as three strings.
        return loadStrings(VCLUB_STORE);
        
    }
    
    public final void savePersonal(int dob, byte gender, byte unused, String town, short countryId, String mobile, String email, boolean hidden, String description) {
        
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        
        try {
            
            // The first field is the save time in whole seconds since the epoch, narrowed to int;
            // loadPersonal reads it back into profile.userId.
            out.writeInt((int)(System.currentTimeMillis() / 1000));
            out.writeInt(dob);
            out.writeByte(gender);
            out.writeUTF(town);
            // countryId must be a valid index into countryCodes, otherwise
            // ArrayIndexOutOfBoundsException escapes; the code string, not the index, is what gets
            // stored.
            out.writeUTF(countries.countryCodes[countryId]);
            out.writeUTF(mobile);
            out.writeUTF(email);
            out.writeBoolean(hidden);
            out.writeUTF(description);
            
        } catch (IOException e) {
            // A failed write, such as a string over 65535 bytes in modified UTF-8, is only
            // printed, and the bytes written before it are still saved below.
            e.printStackTrace();
        }
        
        writeSingle(PERSONAL_STORE, buffer.toByteArray());
        
    }
    
    /**
     * Fills the profile; returns true when no profile is saved.
     */
    public final boolean loadPersonal() {
        
        DataInputStream in = readSingle(PERSONAL_STORE);
        
        if (in == null) {
            return true;
        }
        
        try {
            
            // Fields are read in the order savePersonal writes them (save time, dob, gender byte,
            // town, country code, mobile, email, hidden flag, description), landing in userId,
            // age, sizeCode, name, heightCm, city, country, showProfile and bio in turn.
            profile.userId = in.readInt();
            profile.age = in.readInt();
            profile.sizeCode = in.readByte();
            profile.name = in.readUTF();
            
            String code = in.readUTF();
            
            // A linear search turns the stored code back into its index; if no code matches,
            // heightCm keeps its previous value.
            for (short i = 0; i < countries.countryCodes.length; i++) {
                
                if (code.equals(countries.countryCodes[i])) {
                    profile.heightCm = i;
                    break;
                }
                
            }
            
            profile.city = in.readUTF();
            profile.country = in.readUTF();
            profile.showProfile = in.readBoolean();
            profile.bio = in.readUTF();
            
        } catch (IOException e) {
            
            e.printStackTrace();
            // A decode failure is reported the same way as a missing profile, although fields read
            // before the failure have already been overwritten.
            return true;
            
        }
        
        return false;
        
    }
    
    // true until resetSettings is called after the first profile is saved
    public final boolean readFirstSetting() {
        
        // Only tests whether the settings store holds any record; the stored byte itself is never
        // examined.
        return readSingle(SETTINGS_STORE) == null;
        
    }
    
    public final void resetSettings() {
        
        writeSingle(SETTINGS_STORE, new byte[]{0});
        
    }
    
    /**
     * Deletes every record store the MIDlet suite owns, not only the six named above.
     */
    public static void clearAllStores() {
        
        String[] names = RecordStore.listRecordStores();
        
        // listRecordStores returns null when the suite has no stores.
        if (names == null) {
            return;
        }
        
        for (int i = 0; i < names.length; i++) {
            
            // A store that fails to delete, for example one still open, is printed and skipped, so
            // the remaining stores are still removed.
            try {
                RecordStore.deleteRecordStore(names[i]);
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
            
        }
        
    }
    
    // my clubs: add a name, or update or delete record id; load fills userRoles
    public final void saveUserClub(String name, short id, boolean update, boolean delete, boolean load) {
        
        if (load) {
            
            Vector records = readAll(CLUBS_STORE);
            profile.userRoles = null;
            
            // Each record contributes two vector elements, so more than one element means at least
            // one club; with none saved, userRoles stays null rather than an empty array.
            if (records.size() > 1) {
                
                profile.userRoles = new String[records.size() / 2];
                
                for (int i = 0; i < profile.userRoles.length; i++) {
                    // Odd positions hold the record bytes, decoded with the platform default
                    // charset to match name.getBytes below; for example, live records 1 and 3 give
                    // the vector [1, A, 3, B] and userRoles {A, B}.
                    profile.userRoles[i] = new String((byte[])records.elementAt(i * 2 + 1));
                }
                
            }
            
            return;
            
        }
        
        // Evaluated before any branch, so name must be non-null even for a delete, where the bytes
        // go unused.
        byte[] data = name.getBytes();
        
        if (! update && ! delete) {
            
            // a club is listed once
            saveUserClub("", (short)0, false, false, true);
            
            // The load call just above refreshes userRoles from the store, so this check sees
            // every saved club; the match is exact and case-sensitive.
            for (int i = 0; profile.userRoles != null && i < profile.userRoles.length; i++) {
                
                if (profile.userRoles[i].equals(name)) {
                    return;
                }
                
            }
            
        }
        
        // For an add, id is ignored because addRecord assigns the next record id; after an add,
        // profile.userRoles lacks the new name until the next load.
        writeRecord(CLUBS_STORE, id, data, update, delete);
        
    }
    
    // replaces my clubs with the list from the server
    public final void saveUserClubs(String[] clubs) {
        
        // Dropping the whole store also resets the record ids; readAll recreates the store empty
        // on the first add.
        deleteStore(CLUBS_STORE);
        
        for (int i = 0; i < clubs.length; i++) {
            // Each add runs the reload-and-compare step, so a name repeated in clubs is stored
            // once; for example {A, B, A} leaves two records.
            saveUserClub(clubs[i], (short)0, false, false, false);
        }
        
    }
    
    // contacts: add, or update or delete record id; load fills the contact arrays
    public final void saveContact(String club, String name, int age, byte gender, String town, String mobile, String email, int id, boolean update, boolean delete, boolean load) {
        
        if (load) {
            
            loadContacts();
            return;
            
        }
        
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        
        try {
            
            // Written as two strings, an int, a byte and three strings, and loadContacts must read
            // the same types in the same order.
            out.writeUTF(club);
            out.writeUTF(name);
            out.writeInt(age);
            out.writeByte(gender);
            out.writeUTF(town);
            out.writeUTF(mobile);
            out.writeUTF(email);
            
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        writeRecord(CONTACTS_STORE, id, buffer.toByteArray(), update, delete);
        
    }
    
    private void loadContacts() {
        
        Vector records = readAll(CONTACTS_STORE);
        // Half the vector size, because readAll stores an id element and a data element per
        // record.
        int count = records.size() / 2;
        
        // All eight arrays are replaced together and share one index, so element i of each belongs
        // to the record whose id is contactIds[i].
        profile.contactNames = new String[count];
        profile.contactEmails = new String[count];
        profile.contactAges = new int[count];
        profile.contactGenders = new byte[count];
        profile.contactCities = new String[count];
        profile.contactCountries = new String[count];
        profile.contactBios = new String[count];
        profile.contactIds = new short[count];
        
        try {
            
            for (int i = 0; i < count; i++) {
                
                // Record ids are narrowed to short, which keeps them exact only up to 32767.
                profile.contactIds[i] = ((Integer)records.elementAt(i * 2)).shortValue();
                DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[])records.elementAt(i * 2 + 1)));
                
                // The seven values are read in the order saveContact writes them, so contactNames
                // receives the club string, contactEmails the name, and so on down the list.
                profile.contactNames[i] = in.readUTF();
                profile.contactEmails[i] = in.readUTF();
                profile.contactAges[i] = in.readInt();
                profile.contactGenders[i] = in.readByte();
                profile.contactCities[i] = in.readUTF();
                profile.contactCountries[i] = in.readUTF();
                profile.contactBios[i] = in.readUTF();
                
            }
            
        } catch (IOException e) {
            // An undecodable record ends the loop, leaving later slots at their defaults (null or
            // 0) while the array length still counts every record.
            e.printStackTrace();
        }
        
    }
    
    public final void saveClubMessage(String to, String message) {
        
        // The time is stored as a decimal string of seconds, so all three parts fit the
        // string-record format.
        saveStrings(MESSAGE_STORE, new String[]{String.valueOf(System.currentTimeMillis() / 1000), to, message});
        
    }
    
    // {time in seconds, to, message}; "" where nothing is saved
    public final String[] loadClubMessage() {
        
        String[] message = loadStrings(MESSAGE_STORE);
        
        // Callers can index all three positions without a null check, both when the store is empty
        // and when decoding fails.
        return message == null ? new String[]{"", "", ""} : message;
        
    }
    
    // record store helpers
    
    // a store of one record of three strings
    private static void saveStrings(String storeName, String[] strings) {
        
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        
        try {
            
            for (int i = 0; i < strings.length; i++) {
                // Writes as many strings as it is given, but loadStrings reads back exactly three.
                out.writeUTF(strings[i]);
            }
            
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        writeSingle(storeName, buffer.toByteArray());
        
    }
    
    // the three strings, or null when nothing is saved
    private static String[] loadStrings(String storeName) {
        
        DataInputStream in = readSingle(storeName);
        
        if (in == null) {
            return null;
        }
        
        try {
            
            // Array initialisers evaluate left to right, so the strings come back in the order
            // they were written.
            return new String[]{in.readUTF(), in.readUTF(), in.readUTF()};
            
        } catch (IOException e) {
            
            e.printStackTrace();
            return null;
            
        }
        
    }
    
    private static void writeSingle(String storeName, byte[] data) {
        
        // Treats record id 1 as the single record: it is updated when readSingle finds any record,
        // otherwise a record is added, which in a fresh store gets id 1.
        writeRecord(storeName, 1, data, readSingle(storeName) != null, false);
        
    }
    
    private static DataInputStream readSingle(String storeName) {
        
        Vector records = readAll(storeName);
        
        if (records.size() == 0) {
            return null;
        }
        
        // Element 1 is the data of the lowest-numbered live record; element 0 is its Integer id.
        return new DataInputStream(new ByteArrayInputStream((byte[])records.elementAt(1)));
        
    }
    
    private static void writeRecord(String storeName, int id, byte[] data, boolean update, boolean delete) {
        
        RecordStore store = null;
        
        try {
            
            // Passing true creates the store when it does not exist, so a missing store is created
            // rather than reported.
            store = RecordStore.openRecordStore(storeName, true);
            
            // Delete takes precedence over update and ignores data; an unknown id makes
            // deleteRecord or setRecord throw InvalidRecordIDException, which is caught below as a
            // RecordStoreException.
            if (delete) {
                store.deleteRecord(id);
            } else if (update) {
                store.setRecord(id, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            // Runs on both success and failure; store is still null when opening failed.
            closeStore(store);
        }
        
    }
    
    // the records in id order: id (Integer), data (byte[]), id, data, ...
    private static Vector readAll(String storeName) {
        
        Vector records = new Vector();
        RecordStore store = null;
        
        try {
            
            store = RecordStore.openRecordStore(storeName, true);
            // Ids run from 1 up to the next id to be issued, so every record ever added is
            // visited.
            int nextId = store.getNextRecordID();
            
            for (int id = 1; id < nextId; id++) {
                
                // Deleted ids leave gaps; for example, records 1 and 3 after deleting 2 yield [1,
                // d1, 3, d3].
                try {
                    
                    // getRecord returns null for a record with no data, which is replaced by an
                    // empty array so callers can cast and read without a null check.
                    byte[] data = store.getRecord(id);
                    records.addElement(new Integer(id));
                    records.addElement(data == null ? new byte[0] : data);
                    
                } catch (InvalidRecordIDException e) {
                    // deleted record
                }
                
            }
            
        } catch (RecordStoreException e) {
            // On a store error the records gathered so far are still returned, possibly none.
            e.printStackTrace();
        } finally {
            closeStore(store);
        }
        
        return records;
        
    }
    
    private static void deleteStore(String storeName) {
        
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (RecordStoreException e) {
            // not created yet
        }
        
    }
    
    private static void closeStore(RecordStore store) {
        
        if (store != null) {
            
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
            
        }
        
    }
    
}
