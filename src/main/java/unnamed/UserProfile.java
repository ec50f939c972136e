/*
 * Holds the mutable state shared by DataStore and the rest of the app as public fields, with no
 * method besides reset. DataStore's load methods write the profile, club and contact fields in
 * place. reset returns every instance field to an empty string, zero, false or null, and the
 * constructor calls it, so string fields start as empty strings rather than null.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Data shared by the screens, the server requests and the record store.
 */
public final class UserProfile {
    
    /**
     * Has two entries, so any index into it must be 0 or 1.
     */
    public static final String[] GENDERS = {"Male", "Female"};
    
    // my profile (DataStore.loadPersonal)
    public int userId;
    /**
     * Filled with the dob int that savePersonal stores.
     */
    public int age;
    /**
     * Receives the gender byte that savePersonal stores.
     */
    public byte sizeCode;
    public String name;
    /**
     * Holds the index into CountryList.countryCodes whose code matches the saved country code.
     */
    public short heightCm;
    /**
     * city and country receive the saved mobile and email strings, in that order.
     */
    public String city;
    public String country;
    public boolean showProfile;
    public String bio;
    
    // my clubs and contacts (DataStore)
    public String[] userRoles;
    /**
     * Parallel arrays rebuilt together by DataStore.loadContacts, all of one length and indexed
     * alongside contactIds.
     */
    public String[] contactNames;
    public String[] contactEmails;
    public int[] contactAges;
    public byte[] contactGenders;
    public String[] contactCities;
    public String[] contactCountries;
    public String[] contactBios;
    public short[] contactIds;
    
    // screen state
    public short rank;
    public byte mood;
    public byte statusCode;
    public boolean loggedIn;
    public String title;
    public String imageName;
    public String searchText;
    public String lastSearch;
    public String lastError;
    public String memberClub;
    /**
     * Starts null after reset; nothing in this class creates the table.
     */
    public Hashtable settingsMap;
    public Image avatarImage;
    
    // club members (item 51)
    public String[] inviteNames;
    public String[] clubCodes;
    public int[] clubIds;
    public byte[] clubLevels;
    public String[] clubOwners;
    public float[] clubRatings;
    public float[] clubDistances;
    public boolean[] clubJoined;
    public boolean[] clubMuted;
    public String[] photoNames;
    public String[] photoUrls;
    public String[] messageTexts;
    public String[] messageSenders;
    public String[] messageTimes;
    public boolean[] messageReadFlags;
    public String[] friendNames;
    public String[] friendIds;
    
    // messages (item 52)
    public String[] tagNames;
    public String[] tagValues;
    public int[] tagCounts;
    public String[] giftNames;
    
    // clubs (items 53, 59)
    public String[] roomNames;
    public int[] roomIds;
    public String[] roomOwners;
    public String[] roomTopics;
    public String[] eventNames;
    public String[] eventDates;
    public String[] eventPlaces;
    public String[] eventHosts;
    public byte[] eventStatuses;
    public int[] eventCapacities;
    public int[] eventAttendees;
    public String[] eventNotes;
    public byte[] pollVotes;
    
    // blog (item 56)
    public String[] avatarUrls;
    public String[] giftCodes;
    public int[] giftPrices;
    public String[] giftSenders;
    
    // events (item 61)
    public String[] eventTitles;
    public String[] inviteCodes;
    public int[] inviteStatus;
    public int[] ratingScores;
    public int[] ratingCounts;
    public int[] ratingTotals;
    public String[] reportTexts;
    public boolean[] reportResolved;
    public String[] blockedNames;
    
    // fixtures (item 62)
    public String[] blockedIds;
    public String[] shopItems;
    public String[] shopPrices;
    public int[] shopStock;
    public int[] shopSales;
    public String[] cartItems;
    public boolean[] cartChecked;
    public String[] orderIds;
    
    // training schedules (item 63)
    public String[] orderStatuses;
    public String[] orderDates;
    public String[] orderNotes;
    public int[] orderQuantities;
    public int[] orderPrices;
    public boolean[] trainingRsvp;
    public String[] trainingNotes;
    /**
     * These two-dimensional arrays are only cleared by reset; no inner arrays are allocated here.
     */
    public byte[][] thumbnailData;
    public int[][] gridCells;
    public int[][] gridColours;
    public String[][] gridLabels;
    
    /**
     * Calling reset here means no string field starts out null.
     */
    public UserProfile() {
        reset();
    }
    
    /**
     * Also clears everything DataStore loaded, so profile, club and contact data stay gone until
     * loadPersonal or the load flags run again.
     */
    public final void reset() {
        
        userId = 0;
        age = 0;
        sizeCode = 0;
        // Strings become empty rather than null, so they can be compared or shown without a null
        // check.
        name = "";
        heightCm = 0;
        city = "";
        country = "";
        showProfile = false;
        bio = "";
        
        // Arrays become null rather than empty, so readers must test for null before taking a
        // length.
        userRoles = null;
        contactNames = null;
        contactEmails = null;
        contactAges = null;
        contactGenders = null;
        contactCities = null;
        contactCountries = null;
        contactBios = null;
        contactIds = null;
        
        rank = 0;
        mood = 0;
        statusCode = 0;
        loggedIn = false;
        title = "";
        imageName = "";
        searchText = "";
        lastSearch = "";
        lastError = "";
        memberClub = "";
        settingsMap = null;
        avatarImage = null;
        
        inviteNames = null;
        clubCodes = null;
        clubIds = null;
        clubLevels = null;
        clubOwners = null;
        clubRatings = null;
        clubDistances = null;
        clubJoined = null;
        clubMuted = null;
        photoNames = null;
        photoUrls = null;
        messageTexts = null;
        messageSenders = null;
        messageTimes = null;
        messageReadFlags = null;
        friendNames = null;
        friendIds = null;
        
        tagNames = null;
        tagValues = null;
        tagCounts = null;
        giftNames = null;
        
        roomNames = null;
        roomIds = null;
        roomOwners = null;
        roomTopics = null;
        eventNames = null;
        eventDates = null;
        eventPlaces = null;
        eventHosts = null;
        eventStatuses = null;
        eventCapacities = null;
        eventAttendees = null;
        eventNotes = null;
        pollVotes = null;
        
        avatarUrls = null;
        giftCodes = null;
        giftPrices = null;
        giftSenders = null;
        
        eventTitles = null;
        inviteCodes = null;
        inviteStatus = null;
        ratingScores = null;
        ratingCounts = null;
        ratingTotals = null;
        reportTexts = null;
        reportResolved = null;
        blockedNames = null;
        
        blockedIds = null;
        shopItems = null;
        shopPrices = null;
        shopStock = null;
        shopSales = null;
        cartItems = null;
        cartChecked = null;
        orderIds = null;
        
        orderStatuses = null;
        orderDates = null;
        orderNotes = null;
        orderQuantities = null;
        orderPrices = null;
        trainingRsvp = null;
        trainingNotes = null;
        thumbnailData = null;
        gridCells = null;
        gridColours = null;
        gridLabels = null;
        
    }
    
}
