/*
 * Drives the screen flow of a MIDP application: it builds the main menu canvas, lists, forms and
 * alerts, handles their commands in two commandAction methods, and passes profile input to the
 * data store. A byte screenState records which screen is showing, and commandAction switches on it
 * to decide what Select, Save and OK mean. Before a handler opens a child screen it calls
 * pushScreen, which pushes the current Displayable and its state onto two parallel stacks; goBack
 * pops them together to return. The display is obtained only in startApplication, so the
 * constructor must run first and startApplication before any screen is shown.
 */
package unnamed;

import com.gartetia.Application;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Implements both listener types so the same object handles screen commands and the Search command
 * attached to the country ChoiceGroup items.
 */
public final class MainController implements CommandListener, ItemCommandListener {
    
    /**
     * Null until startApplication runs; the constructor therefore hands null to
     * ClubCommandHandler, and startApplication later assigns the real Display to that handler's
     * field.
     */
    private Display display;
    private Application application;
    /**
     * Static so it outlives the controller; reportPaused stores the showing screen here and
     * startApplication restores it when the display already exists.
     */
    private static Displayable pausedScreen;
    
    
    
    // common commands
    public static final Command selectCommand = new Command("Select", Command.SCREEN, 1);
    /**
     * Used on the welcome form and on confirmation alerts; commandAction tells the two apart by
     * checking whether the source is the shared alert.
     */
    public static final Command okCommand = new Command("OK", Command.OK, 1);
    public static final Command searchCommand = new Command("Search", Command.SCREEN, 1);
    public static final Command saveCommand = new Command("Save", Command.SCREEN, 1);
    /**
     * commandAction compares commands by reference, so this separate instance with the same label
     * never matches the saveCommand branch here.
     */
    public static final Command saveAlternateCommand = new Command("Save", Command.SCREEN, 1);
    public static final Command editCommand = new Command("Edit", Command.ITEM, 1);
    public static final Command deleteCommand = new Command("Delete", Command.ITEM, 2);
    
    /**
     * commandAction treats Cancel like Back except when screenState is 69.
     */
    public static final Command cancelCommand = new Command("Cancel", Command.STOP, 2);
    public static final Command backCommand = new Command("Back", Command.BACK, 3);
    public static final Command exitCommand = new Command("Exit", Command.EXIT, 4);
    
    private MenuCanvas mainMenu;
    public List currentList;
    public Form currentForm;
    public Alert alert;
    /**
     * Id of the screen on show; each show method sets it and goBack restores it from
     * screenStateStack, for example 1 for the main menu, 31 for the profile list and 26 for the
     * About Me form.
     */
    public byte screenState;
    /**
     * Captured by showSearch so runSearch can choose a listener and restoreCountry can pop back to
     * the form that opened the search.
     */
    public byte returnScreenState;
    /**
     * Kept the same size as screenStateStack: pushScreen pushes one entry onto each and goBack
     * pops one from each per step.
     */
    private Stack screenStack;
    private Stack screenStateStack;
    private CountryList countryStore;
    private DataStore profileStore;
    private UserProfile profileData;
    private ClubCommandHandler menuHandler;
    
    
    
    
    
    /**
     * Order matters: initMainMenu sets screenState to 1 before any push, and countryStore must
     * exist before DataStore and ClubCommandHandler, which take it as an argument.
     */
    public MainController(Application parent) {
        
        // init continued in startApplication, which sets the display
        this.application = parent;
        
        // load resources
        initMainMenu();
        
        // load ui related storage containers
        this.screenStack = new Stack();
        this.screenStateStack = new Stack();
        
        // load data containers
        this.countryStore = new CountryList(this);
        this.profileData = new UserProfile();
        this.profileStore = new DataStore(this.countryStore, this, profileData);
        
        // this.display is still null at this point; startApplication supplies it later.
        this.menuHandler = new ClubCommandHandler(this, this.display, this.profileData, this.countryStore, this.profileStore);

    }
    
    /**
     * Checks run in a fixed order: Back and Cancel first, then Select, Delete, Save, OK, Search
     * and Exit, each returning once handled.
     */
    public final void commandAction(Command c, Displayable d) {
        
        
        // Back always, and Cancel in every state but 69, pop exactly one screen via goBack(-1); in
        // state 69 Cancel matches none of the later branches.
        if (c == backCommand || (c == cancelCommand && screenState != 69)) {
            goBack((byte)-1);
            return;
        }
        
        // main menu
        if (c == selectCommand || c == List.SELECT_COMMAND) {
            
            // The main menu is a canvas, not a List, so it must be handled before the List cast
            // below.
            if (d == mainMenu) {
                handleMainMenu();
                return;
            }
            
            // Any other screen that sends Select is assumed to be a List; the index is narrowed to
            // a byte for the menu handlers.
            byte selectedItem = (byte)((List)d).getSelectedIndex();
            
            switch (screenState) {
                
                case 25:
                    
                    // settings
                    handleSettingsAction(selectedItem);
                    break;
                    
                case 31:
                    
                    // profile menu
                    handleProfileAction(selectedItem);
                    break;
                    
                // Search results may outnumber a byte's range, so the index goes to restoreCountry
                // as a short.
                case 42:
                    
                    // search results
                    restoreCountry((short)((List)d).getSelectedIndex());
                    break;
                    
                case 87:
                    
                    // help menu
                    handleHelpAction(selectedItem);
                    break;
                    
            }
            
            return;
            
        }
        
        // The selected index is read but only confirmDelete is called.
        if (c == deleteCommand) {
            
            int selectedItem = ((List)d).getSelectedIndex();
            
            confirmDelete();
            
            return;
            
        }
        
        
        // State 26 is the About Me form and 55 the first-run profile editor; in any other state
        // Save does nothing.
        if (c == saveCommand) {
            
            switch (screenState) {
                
                case 26:
                    
                    saveAboutMe((Form)d);
                    break;
                
                case 55:
                    
                    saveProfile((Form)d);
                    break;
                    
            }
            
            return;
            
        }
        
        
        // On the shared alert, OK acts only in state 103, set by confirmReset; on other screens it
        // acts only on the welcome form (state 53), opening the profile editor.
        if (c == okCommand) {
            
            if (d.equals(alert)) {
                
                if (screenState == 103) {
                    resetApplication();
                }
                
            } else {
                if (screenState == 53) {
                    showProfileEditor();
                }
            }
            
            return;
            
        }
        
        
        // This is the Search command on the search form itself; the country item's Search arrives
        // through the Item overload below.
        if (c == searchCommand) {
            runSearch((Form)d);
            return;
        }
        
        
        if (c == exitCommand) {
            exitApp();
        }
        
        
    }
    
    /**
     * Only the country ChoiceGroups built in showProfileEditor and showAboutMe register this
     * listener, so Search here always opens the country search.
     */
    public final void commandAction(Command c, Item item) {
        
        
        // ITEM commands
        
        if (c == searchCommand) {
            showSearch();
        }
        
        
    }
    
    /**
     * Pushes the current list so Cancel on the alert pops back to it; OK in this state matches no
     * branch in commandAction.
     */
    private void confirmDelete() {
        
        pushScreen(this.currentList);
        showAlert("Warning", "Are you sure you want to delete this item?", AlertType.WARNING, true, null, true, this);
        
    }
    
    /**
     * Pops screen/state pairs until the state equals stopAtScreen or the main menu state 1 is
     * reached; -1 pops exactly one pair. Example: from a search opened on About Me the stack holds
     * (About Me form, 26) then (search form, 41); goBack(26) pops the search form, then the About
     * Me form, and stops there.
     */
    public final Displayable goBack(byte stopAtScreen) {
        
        
        byte beforeBackScreen = screenState;
        System.out.println("beforeBackScreen: " + beforeBackScreen);
        
        Displayable backTo = null;
        
        if (! this.screenStack.empty()) {
            
            // The stop state, or a state-1 entry, must lie on the stack; otherwise the loop keeps
            // popping until Stack.pop throws EmptyStackException.
            do {
                
                backTo = (Displayable) this.screenStack.pop();
                this.screenState = ((Byte) this.screenStateStack.pop()).byteValue();
                
            } while (stopAtScreen != -1 && this.screenState != stopAtScreen && this.screenState != 1);
            
            // restart main menu animation if it's the previous screen
            if (this.screenState == 1) {
                this.mainMenu.startAnimation();
            }
            
            this.display.setCurrent(backTo);
            
        } else {
            
            // With nothing to pop the main menu is shown, but screenState keeps its current value.
            backTo = this.mainMenu;
            this.mainMenu.startAnimation();
            this.display.setCurrent(this.mainMenu);
            
        }
        
        // Returning to the main menu clears whatever the country store holds from earlier
        // searches.
        if (this.screenState == 1) {
            this.countryStore.clear();
        }
        
        
        
        String name = "FORM";
        
        // Keeping currentList or currentForm in step matters because later pushScreen calls push
        // these fields; a canvas updates neither, so both keep their previous values.
        if (backTo instanceof List) {
            
            name = "LIST";
            this.currentList = (List)backTo;
            
        } else if (backTo instanceof Form) {
            this.currentForm = (Form)backTo;
        }
        
        System.out.println("new current screen: " + this.screenState + "  " + name);
        
        return backTo;
        
        
    }
    
    /**
     * Builds the form but does not display it; callers pass the result to setCurrent or to the
     * splash screen.
     */
    private Displayable showWelcome() {
        
        this.currentForm = new Form("Welcome");
        
        currentForm.append("Welcome to " + getAppTitle() + ". Please ensure the date and time are set correctly on your phone.");
        
        long now = System.currentTimeMillis();
        
        // Both formatters take seconds, so the millisecond clock is divided by 1000.
        String dateNow = formatDate(now / 1000, true, false);
        // current=false makes formatTime treat the value as an absolute time rather than an offset
        // from midnight.
        String timeNow = formatTime(now / 1000, false);
        
        StringItem systemDate = new StringItem("Phone time/date:", timeNow + " " + dateNow);
        
        currentForm.append(new Spacer(this.currentForm.getWidth(), 10));
        currentForm.append(systemDate);
        currentForm.append(new Spacer(this.currentForm.getWidth(), 10));
        
        currentForm.append("By moving to the next screen, you accept the End User Licence Agreement available at " + getInfoUrl());
        
        currentForm.addCommand(okCommand);
        currentForm.addCommand(exitCommand);
        currentForm.setCommandListener(this);
        
        // State 53 makes OK on this form open the profile editor.
        screenState = 53;
        
        return currentForm;
        
        
    }
    
    /**
     * Form items sit at fixed positions that saveProfile reads by index: 0 the prompt text, 1
     * username, 2 date of birth, 3 gender, 4 town, 5 country; reordering the appends breaks the
     * save.
     */
    private void showProfileEditor() {
        
        currentForm = new Form("TeamHub Profile");
        
        currentForm.append("Please complete your profile.");
        
        TextField username = new TextField("Username:", "", 30, TextField.ANY);
        currentForm.append(username);
        
        DateField dateOfBirth = new DateField("Date of birth: ", DateField.DATE);
        // Defaulting to today means getDate is non-null unless the user clears the field, which
        // saveProfile treats as dob 0.
        dateOfBirth.setDate(new Date());
        currentForm.append(dateOfBirth);
        
        ChoiceGroup gender = new ChoiceGroup("Gender:", Choice.EXCLUSIVE, UserProfile.GENDERS, null);
        gender.setSelectedIndex(0, true);
        currentForm.append(gender);
        
        TextField town = new TextField("Town:", "", 30, TextField.ANY);
        currentForm.append(town);
        
        ChoiceGroup country = new ChoiceGroup("Country:", Choice.POPUP, this.countryStore.countryNames, null);
        
        Item countryItem = (Item)country;
        // Index 0 is preselected, and saveProfile rejects country 0, so the user has to pick
        // another entry or use Search.
        country.setSelectedIndex(0, true);
        
        // Search on this item goes to commandAction(Command, Item) and showSearch; restoreCountry
        // later writes the chosen country back into item 5.
        countryItem.addCommand(searchCommand);
        countryItem.setItemCommandListener(this);
        currentForm.append(countryItem);
        
        currentForm.addCommand(saveCommand);
        currentForm.addCommand(exitCommand);
        currentForm.setCommandListener(this);
        
        // State 55 routes Save to saveProfile.
        screenState = 55;
        
        display.setCurrent(currentForm);
        
    }
    
    /**
     * Validation stops at the first failing check, in this order: required fields, username
     * characters, country; the error alerts return to this form because no next screen is given.
     */
    private void saveProfile(Form dataForm) {
        
        // get all data from form elements (personal)
        String username = null;
        Date date = null;
        int dob = 0;
        byte sizeCode = 0;
        String description = null;
        short countryId = 0;
        
        username = ((TextField)dataForm.get(1)).getString().trim();
        
        date = ((DateField)dataForm.get(2)).getDate();
        
        if (date != null) {
            // Milliseconds become whole seconds stored in an int, e.g. 1,000,000,000,000 ms gives
            // 1,000,000,000.
            dob = (int)(date.getTime() / 1000);
        }
        
        // Gender index 1 maps to code 1; any other index maps to 0.
        sizeCode = ((ChoiceGroup)dataForm.get(3)).getSelectedIndex() == 1 ? (byte)1 : 0;
        
        // Item 4 is the Town field; its text travels on as the description argument.
        description = ((TextField)dataForm.get(4)).getString().trim();
        
        countryId = (short)((ChoiceGroup)dataForm.get(5)).getSelectedIndex();
        
        // This empty check must come first, because isAlphanumeric returns true for an empty
        // username.
        if (dob == 0 || description.equals("") || username.equals("")) {
            
            showAlert("Error", "Please enter all values", AlertType.ERROR, false, null, true, this);
            return;
            
        }
        
        if (! isAlphanumeric(username, false)) {
            
            showAlert("Error", "Usernames can only contain alpha-numeric characters.", AlertType.ERROR, false, null, true, this);
            return;
            
        }
        
        // check that the user has selected a country
        
        if (countryId == 0) {
            
            showAlert("Error", "Choose a country.", AlertType.ERROR, false, null, true, this);
            return;
            
        }
        
        saveNewProfile(username, description, countryId, dob, sizeCode);
        
    }
    
    /**
     * The account record is rewritten whole, so any stored password (index 1) and access token
     * (index 2) are carried over with the new username; personal data is saved with empty mobile,
     * email and town and the flag true, then settings are reset.
     */
    private void saveNewProfile(String username, String description, short countryId, int dob, byte gender) {
        
        String existingPassword = "";
        String existingAccessToken = "";
        
        // check for pre-existing personal data saved. this process is not additive so all details
        // already saved will be re-saved to the appropriate fields.
        String[] vclubDetails = this.profileStore.loadVclub();
        
        if (vclubDetails != null) {
            
            existingPassword = vclubDetails[1];
            existingAccessToken = vclubDetails[2];
            
        }
        
        // save vclub data
        this.profileStore.saveVclub(username, existingPassword, existingAccessToken, true);
        
        // save personal data
        this.profileStore.savePersonal(dob, gender, (byte)0, description, countryId, "", "", true, "");
        
        // reset settings
        this.profileStore.resetSettings();
        
        finishSave();
        
        
    }
    
    /**
     * Sets state 1 and restarts the animation before the alert, which moves to the main menu once
     * dismissed; the screen stacks are left as they are.
     */
    private void finishSave() {
        
        this.screenState = 1;
        this.mainMenu.startAnimation();
        
        showAlert("Saved", "Information Saved", AlertType.INFO, false, this.mainMenu, true, this);
        
        System.gc();
        
    }
    
    /**
     * State 1 is the main menu state that goBack stops at and uses to restart the animation and
     * clear the country store.
     */
    private void initMainMenu() {
        
        this.mainMenu = new MenuCanvas(this);
        
        this.screenState = 1;
        
        mainMenu.addCommand(selectCommand);
        mainMenu.setCommandListener(this);
        
    }
    
    /**
     * Pushes the menu with state 1 so Back from any section returns here, and stops the animation
     * before leaving; the selection is a two-column, three-row grid, with Exit at column 1, row 2.
     */
    public final void handleMainMenu() {
        
        pushScreen(mainMenu);
        mainMenu.stopAnimation();
        
        int column = mainMenu.selectedColumn;
        int row = mainMenu.selectedRow;
        
        if (column == 0 && row == 0) {
            this.menuHandler.showClubsMenu();
        } else if (column == 1 && row == 0) {
            this.menuHandler.showCommunicationsMenu();
        } else if (column == 0 && row == 1) {
            showProfileMenu();
        } else if (column == 1 && row == 1) {
            showSettings();
        } else if (column == 0 && row == 2) {
            showHelp();
        } else if (column == 1 && row == 2) {
            exitApp();
        }
        
    }
    
    
    /**
     * Label order must match the case numbers in handleProfileAction; no push happens here because
     * handleMainMenu already pushed the menu.
     */
    private void showProfileMenu() {
        
        String[] labels = {"About Me", "My Profile Photo 1", "My Profile Photo 2", "Upload Profile", "Edit Password"};
        String[] icons = {"house.png", "up.png", "up.png", "up.png", "myitem.png"};
        Command[] commands = {selectCommand, backCommand};
        
        this.currentList = createList("Profile", labels, icons, commands, false, false, this);
        
        this.screenState = 31;
        
        this.display.setCurrent(this.currentList);
        
        
    }
    
    /**
     * Pushes the profile list (state 31) so each sub-screen's Back returns to it; cases 1 and 2
     * pass photo slot 0 or 1.
     */
    private void handleProfileAction(byte action) {
        
        pushScreen(this.currentList);
        
        switch (action) {
            
            case 0:
                
                showAboutMe();
                break;
                
            case 1:
                
                menuHandler.showImageCapture((byte)0);
                break;
                
            case 2:
                
                menuHandler.showImageCapture((byte)1);
                break;
                
            case 3:
                
                menuHandler.checkLogin();
                break;
            
            case 4:
                
                menuHandler.showLoginForm();
                break;
                
        }
        
        
    }
    
    /**
     * loadPersonal fills profileData, whose fields feed the form as follows: age gives the birth
     * date in seconds, sizeCode the gender, name the town, heightCm the country index, city the
     * mobile number, country the email and showProfile the checkbox.
     */
    private void showAboutMe() {
        
        this.currentForm = new Form("About Me");
        
        // load saved profile data
        
        this.profileStore.loadPersonal();
        
        String username = "";
        
        // save profile values in variables then reset data object so the ui, if exited,
        // resets properly
        
        int c_age = this.profileData.age;
        byte c_gender = this.profileData.sizeCode;
        String c_town = this.profileData.name;
        short c_countryId = this.profileData.heightCm;
        String c_description = this.profileData.bio;
        String c_mobileNumber = this.profileData.city;
        String c_email = this.profileData.country;
        boolean c_contactDetails = this.profileData.showProfile;
        
        
        // username from the saved account details
        String[] vclubDetails = this.profileStore.loadVclub();
        
        if (vclubDetails != null) {
            
            username = vclubDetails[0];
            
        }
        
        this.profileData.reset();
        
        // username
        TextField userName = new TextField("Username:", username, 50, TextField.ANY);
        currentForm.append(userName);
        
        // date of birth
        DateField dateOfBirth = new DateField("Date of birth: ",  DateField.DATE);
        
        if (c_age != 0) {
            // The 1000L multiplier keeps the product a long; 1,000,000,000 seconds times an int
            // 1000 would overflow int.
            dateOfBirth.setDate(new Date(c_age * 1000L));
        }
        
        currentForm.append(dateOfBirth);
        
        // gender
        ChoiceGroup genders = new ChoiceGroup("Gender:", Choice.EXCLUSIVE, UserProfile.GENDERS, null);
        
        // Any non-zero code selects the second gender entry.
        if (c_gender == 0) {
            
            genders.setSelectedIndex(0, true);
            
        } else {
            
            genders.setSelectedIndex(1, true);
            
        }
        
        currentForm.append(genders);
        
        // bio/description
        TextField description = new TextField("My Description", c_description, 250, TextField.ANY);
        // Item positions here are 0 username, 1 birth date, 2 gender, 3 description, 4 town, 5
        // country, 6 checkbox, 7 mobile and 8 email.
        currentForm.append(description);
        
        TextField town = new TextField("Town/City:", c_town, 50, TextField.ANY);
        currentForm.append(town);
        
        ChoiceGroup country = new ChoiceGroup("Country:", Choice.POPUP, this.countryStore.countryNames, null);
        
        Item countryItem = (Item)country;
        // The stored country index must be within countryNames, or setSelectedIndex throws
        // IndexOutOfBoundsException.
        country.setSelectedIndex(c_countryId, true);
        
        countryItem.addCommand(searchCommand);
        countryItem.setItemCommandListener(this);
        currentForm.append(countryItem);
        
        ChoiceGroup contactDetails = new ChoiceGroup("", Choice.MULTIPLE, new String[]{"Online contact details hidden"}, null);
        
        // The single checkbox is ticked from the saved showProfile flag.
        contactDetails.setSelectedIndex(0, c_contactDetails);
        currentForm.append(contactDetails);
        
        TextField mobileNumber = new TextField("My Mobile", c_mobileNumber, 50, TextField.PHONENUMBER);
        currentForm.append(mobileNumber);
        
        TextField email = new TextField("My E-mail", c_email, 50, TextField.EMAILADDR);
        currentForm.append(email);
        
        currentForm.addCommand(saveCommand);
        
        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);
        
        // State 26 routes Save to saveAboutMe and lets restoreCountry find this form again.
        screenState = 26;
        
        display.setCurrent(currentForm);
        
    }
    
    /**
     * Reads the About Me form strictly by position, so any change to the item order in showAboutMe
     * must be mirrored here.
     */
    private void saveAboutMe(Form dataForm) {
        
        String username = null;
        Date date = null;
        byte sizeCode = 0;
        short countryId = 0;
        String description = null;
        boolean contactDetails = false;
        String mobileNumber = null;
        String email = null;
        String town = null;
        int dob = 0;
        
        
        username = ((TextField)dataForm.get(0)).getString();
        
        date = ((DateField)dataForm.get(1)).getDate();
        
        if (date != null) {
            dob = (int)(date.getTime() / 1000);
        }
        
        sizeCode = (byte)((ChoiceGroup)dataForm.get(2)).getSelectedIndex();
        // Normalises the selected index so only 0 or 1 is stored.
        sizeCode = sizeCode == 1 ? (byte)1 : 0;
        
        town = ((TextField)dataForm.get(3)).getString();
        
        description = ((TextField)dataForm.get(4)).getString();
        
        countryId = (short)((ChoiceGroup)dataForm.get(5)).getSelectedIndex();
        
        contactDetails = ((ChoiceGroup)dataForm.get(6)).isSelected(0) ;
        
        mobileNumber = ((TextField)dataForm.get(7)).getString();
        
        email = ((TextField)dataForm.get(8)).getString();
        
        
        
        // An empty username passes this check, since isAlphanumeric returns true for an empty
        // string.
        if (! isAlphanumeric(username, false)) {
            
            showAlert("Error", "Usernames can only contain alpha-numeric characters.", AlertType.ERROR, false, null, true, this);
            return;
            
        }
        
        // check that the user has selected a country
        
        if (countryId == 0 || countryId == -1) {
            
            // getSelectedIndex returns -1 when nothing is selected, and index 0 counts as no
            // choice, so both are rejected.
            showAlert("Error", "Choose a country.", AlertType.ERROR, false, null, true, this);
            return;
            
        }
        
        String existingPassword = "";
        String existingAccessToken = "";
        
        // check for pre-existing personal data saved. this process is not additive so all details
        // already saved will be re-saved to the appropriate fields.
        String[] vclubDetails = this.profileStore.loadVclub();
        
        if (vclubDetails != null) {
            
            existingPassword = vclubDetails[1];
            existingAccessToken = vclubDetails[2];
            
        }
        
        System.out.println("user: " + username);
        System.out.println("user: " + existingAccessToken);
        
        // save vclub data
        this.profileStore.saveVclub(username, existingPassword, existingAccessToken, true);
        
        // save rest of data
        this.profileStore.savePersonal(dob, sizeCode, (byte)0, description, countryId, mobileNumber, email, contactDetails, town);
        
        
        // Going back first makes the popped screen, normally the profile list, the alert's next
        // screen after it is dismissed.
        Displayable display = goBack((byte)-1);
        showAlert("Saved", "Information Saved", AlertType.INFO, false, display, true, this);
        
        
        
    }
    
    /**
     * Records the calling form's state, then pushes that form; the search field sits at item 1,
     * where runSearch reads it.
     */
    public final void showSearch() {
        
        this.returnScreenState = screenState;
        
        pushScreen((Displayable)this.currentForm);
        
        Form searchForm = new Form("Search");
        searchForm.append("Enter a country name and press Search");
        searchForm.append(new TextField("Search:", "", 50, TextField.ANY));
        
        searchForm.addCommand(searchCommand);
        searchForm.addCommand(backCommand);
        searchForm.setCommandListener(this);
        
        this.currentForm = searchForm;
        // State 41 marks the search form.
        this.screenState = 41;
        
        this.display.setCurrent(searchForm);
        
    }
    
    /**
     * An empty query shows an alert without pushing anything; otherwise the search form is pushed
     * (state 41) before the results list replaces it.
     */
    private void runSearch(Form dataForm) {
        
        String match = ((TextField)((TextField)dataForm.get(1))).getString().trim();
        
        String[] filteredCountries = null;
        String[] labels = null;
        String[] icons = null;
        Command[] commands = null;
        
        if (match.equals("")) {
            
            showAlert("Error", "Please enter a country", AlertType.WARNING, false, null, true, this);
            return;
            
        }
        
        pushScreen((Displayable)this.currentForm);
        
        // The filter result drives the labels, while the country store keeps the match positions
        // that restoreCountry reads.
        filteredCountries = this.countryStore.filter(match, countryStore.countryNames);
        
        if (filteredCountries == null || filteredCountries.length == 0) {
            
            labels = new String[]{"No items found"};
            commands = new Command[]{backCommand};
            
        } else {
            
            labels = filteredCountries;
            // One icon entry is reused for every result by createList.
            icons = new String[]{"club_s.png"};
            commands = new Command[]{selectCommand, backCommand};
            
        }
        
        CommandListener listener = (CommandListener)this;
        
        // When the search came from a screen in state 33, Select on the results goes to the club
        // handler instead of this class.
        if (this.returnScreenState == 33) {
            listener = (CommandListener)this.menuHandler;
        }
        
        this.currentList = createList("Results", labels, icons, commands, false, false, listener);
        this.screenState = 42;
        
        this.display.setCurrent(this.currentList);
        
    }
    
    /**
     * Pops the search form and returns to the form that opened the search, then maps the selected
     * result back to a full-list index. Example: matchIndices {12, 40} and selection 1 select
     * country index 40.
     */
    private void restoreCountry(short selectedIndex) {
        
        // "No items found" has no country to set
        if (countryStore.matchIndices.length == 0) {
            return;
        }
        
        Form backForm = (Form)goBack(this.returnScreenState);
        
        // A form in state 123 keeps its country choice at item 8; both profile forms here keep it
        // at item 5.
        ChoiceGroup country = (ChoiceGroup)backForm.get(this.screenState == 123 ? 8 : 5);
        country.setSelectedIndex(countryStore.matchIndices[selectedIndex], true);
        
    }
    
    /**
     * The single entry maps to case 0 in handleSettingsAction; state 25 routes Select there.
     */
    private void showSettings() {
        
        String[] labels = {"Reset Application"};
        String[] icons = {"myitem.png"};
        Command[] commands = {selectCommand, backCommand};
        
        this.currentList = createList("Settings", labels, icons, commands, false, false, this);
        this.screenState = 25;
        
        this.display.setCurrent(this.currentList);
        
    }
    
    private void handleSettingsAction(byte action) {
        
        
        // confirmReset pushes the same list again, which pushScreen skips because the list is
        // already on the stack.
        pushScreen(this.currentList);
        
        switch (action) {
            
            case 0:
                confirmReset();
                
                break;
        }
        
    }
    
    /**
     * The state is set to 103 after the alert appears, so OK triggers resetApplication and Cancel
     * pops back to the settings list.
     */
    private void confirmReset() {
        
        pushScreen(this.currentList);
        showAlert("Reset?", "Are you sure you want to reset? All saved data will be deleted.", AlertType.WARNING, true, null, true, this);
        
        this.screenState = 103;
        
    }
    
    /**
     * Wipes all stores and replaces both stacks, then shows the welcome form (state 53) as on
     * first run.
     */
    private void resetApplication() {
        
        DataStore.clearAllStores();
        
        this.screenStack = new Stack();
        this.screenStateStack = new Stack();
        
        System.gc();
        
        this.display.setCurrent(showWelcome());
        
    }
    
    /**
     * The single icon is repeated for all three entries; state 87 routes Select to
     * handleHelpAction.
     */
    private void showHelp() {
        
        String[] labels = {"About", "FAQ", "Menu Options"};
        Command[] commands = {selectCommand, backCommand};
        
        this.currentList = createList("Help", labels, new String[]{"help_s.png"}, commands, false, false, this);
        this.screenState = 87;
        
        this.display.setCurrent(this.currentList);
        
    }
    
    private void handleHelpAction(byte action) {
        
        // Pushes the help list so Back on each info screen returns to it; those screens leave
        // screenState at 87.
        pushScreen(this.currentList);
        
        switch (action) {
            
            case 0:
                
                // About
                showAbout();
                break;
                
            case 1:
                
                // FAQ
                showFaq();
                break;
                
            case 2:
                
                // Menu Options
                showMenuOptions();
                break;
                
        }
        
    }
    
    private void showAbout() {
        
        this.currentForm = new Form("About");
        
        currentForm.append(getAppTitle() + " BETA version " + getAppVersion() + " " + '©' + " 2008 Fieldhouse Systems. Patents Pending.");
        currentForm.append(new Spacer(this.currentForm.getWidth(), 10));
        currentForm.append("For support go to " + getInfoUrl());
        currentForm.append(new Spacer(this.currentForm.getWidth(), 10));
        
        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);
        
        this.display.setCurrent(currentForm);
        
    }
    
    private void showFaq() {
        
        String[] labels = {
            "Does TeamHub cost me?",
            "How do I change my password?",
            "Where can I see a list of clubs in my city?",
            "Where can I get upgrades?",
            "Is my mobile number shown to other club members?",
            "How can I view another member’s photo?",
            "Can I upload my own photo?",
            "Where is TeamHub located?"
        };
        
        String[] descriptions = {
            "Your mobile network will charge standard network charges to upload and download data.",
            "Contact your club administrator to change your password or if you cannot access your TeamHub member account.",
                
            "You can browse clubs by choosing 'Clubs Directory'.",
                
            "You can get free upgrades at " + getInfoUrl() + ".",
                
            "No. Only you can decide to show your mobile number or email address to another club member. When you leave Club Messages, your mobile number or email address is not shown.",
                
            "You can view another member's photo by clicking 'Get Photo' when you are viewing their profile.",
                
            "Yes you can. Choose 'Upload My Photo' from the 'Profile' main menu.",
                
            "TeamHub Fieldhouse Systems is an EU company and complies with all EU data protection laws."
                
        };
        
        // Labels and descriptions pair by index; false omits the colon after each question.
        showInfoList("FAQ", labels, descriptions, false);
        
    }
    
    
    private void showMenuOptions() {
        
        String[] labels = {"Clubs", "Messages", "Profile", "Settings"};
        
        String[] descriptions = {
                
            "Enables you to register a new club, join existing clubs, invite people to your club and share your profile with othe club members. Your data can be backed up to your online account by choosing 'Upload Profile'.",
            "Messages lets you leave a message for a club member even if you don't have their mobile number.",
                
                
            "Enables you to save your personal profile which can later be shared with other TeamHub users.",
            "Lets you reset the application."
                
        };
        
        showInfoList("Menu Options", labels, descriptions, true);
        
    }
    
    
    /**
     * descriptions must be at least as long as labels; each pair becomes one StringItem, e.g. with
     * colon "Clubs" becomes the label "Clubs: ". The byte counter limits a list to 127 entries.
     */
    private void showInfoList(String title, String[] labels, String[] descriptions, boolean colon) {
        
        this.currentForm = new Form(title);
        
        String sep = ":";
        
        if (! colon) {
            sep = "";
        }
        
        StringItem item = null;
        
        for (byte i = 0; i < labels.length; i++) {
            
            item = new StringItem(labels[i] + sep + " ", descriptions[i] + '\n');
            currentForm.append(item);
            
        }
        
        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);
        
        display.setCurrent(currentForm);
        
    }
    
    /**
     * One Alert is reused for every message and never times out, so it stays until a command
     * dismisses it.
     */
    public final void showAlert(String title, String text, AlertType type, boolean hasCancel, Displayable nextScreen, boolean autoTransition, CommandListener listener) {
        
        if (this.alert == null) {
            this.alert = new Alert(title);
        }
        
        this.alert.setTitle(title);
        this.alert.setType(type);
        this.alert.setString(text);
        this.alert.setTimeout(Alert.FOREVER);
        
        if (hasCancel) {
            
            this.alert.addCommand(okCommand);
            this.alert.addCommand(cancelCommand);
            
            // Confirmation alerts send OK and Cancel to the listener, which decides by
            // screenState.
            this.alert.setCommandListener(listener);
            
        } else {
            
            // Removing both first clears commands left by an earlier confirmation before OK is
            // added back.
            this.alert.removeCommand(cancelCommand);
            this.alert.removeCommand(okCommand);
            
            this.alert.addCommand(okCommand);
            // A null listener gives the Alert its default behaviour, where OK dismisses it and
            // moves on to the next screen.
            this.alert.setCommandListener(null);
            
        }
        
        if (autoTransition == false) {
            // Without auto transition a confirmation alert keeps only OK.
            this.alert.removeCommand(cancelCommand);
        }
        
        if (nextScreen != null) {
            
            // after the screen changes already queued, which would otherwise hide the alert
            final Displayable next = nextScreen;
            this.display.callSerially(new Runnable() {
                public void run() {
                    display.setCurrent(alert, next);
                }
            });
            
        } else {
            
            // With no next screen, dismissing the alert returns to the screen that was current
            // before it.
            this.display.setCurrent(this.alert);
            
        }
        
    }
    
    
    
    /**
     * Skips the push if d is already on the stack or if the state on top equals the current state;
     * e.g. top state 31 with screenState still 31 skips even a different screen.
     */
    public final void pushScreen(Displayable d) {
        
        // skip screens already on the stack or a state equal to the last pushed one
        byte lastScreen = peekScreenState();
        
        if (this.screenStack.search(d) != -1 || lastScreen == screenState) {
            return;
        }
        
        this.screenStack.push(d);
        this.screenStateStack.push(new Byte(screenState));
        
        
        // FOR DEBUGGING ONLY
        String current = "";
        
        if (d instanceof List) {
            
            current = "LIST";
            
        } else if (d instanceof Form) {
            current = "FORM";
        }
        
        System.out.println("PUSH CURRENT: " + this.screenState + "  " + current);
        
        
    }
    
    /**
     * Returns -1 for an empty stack, the same value goBack uses for no stop state, and one that no
     * screen state here takes.
     */
    public final byte peekScreenState() {
        
        byte screenId = -1;
        
        if (screenStateStack == null || screenStateStack.empty()) {
            return screenId;
        }
        
        screenId = ((Byte)screenStateStack.peek()).byteValue();
        
        return screenId;
        
    }
    
    /**
     * Icons load from /images/ and may be one shared icon or one per label, where an empty name
     * means no icon; any other count, or an IOException while loading, yields a list without
     * images.
     */
    public static List createList(final String title, final String[] labels, final String[] icons, final Command[] commands, final boolean expand, final boolean small, final CommandListener listener) {
        
        Image[] lrImages = null;
        
        if (icons != null && icons.length != 0) {
            
            try {
                
                short count = (short)icons.length;
                short count2 = (short)labels.length;
                Image lrImage = null;
                
                // one icon for all items, or one icon per item
                if (count == count2 || count == 1) {
                    
                    if (count == 1) {
                        lrImage = Image.createImage("/images/" + icons[0]);
                    }
                    
                    lrImages = new Image[count2];
                    
                    for (short i = 0; i < count2; i++) {
                        
                        if (count == 1) {
                            
                            lrImages[i] = lrImage;
                            
                        } else {
                            
                            if (icons[i].equals("")) {
                                
                                lrImages[i] = null;
                                
                            } else {
                                
                                lrImages[i] = Image.createImage("/images/" + icons[i]);
                                
                            }
                            
                        }
                        
                    }
                    
                }
                
            } catch (IOException e) {
                
                e.printStackTrace();
                
                lrImages = null;
                
            }
            
            
        }
        
        // IMPLICIT lists also fire List.SELECT_COMMAND, which commandAction treats like Select.
        List list = new List(title, List.IMPLICIT, labels, lrImages);
        
        if (expand)  {
            list.setFitPolicy(Choice.TEXT_WRAP_ON);
        }
        
        
        if (small) {
            
            // Face and style 0 are the system face in plain style; only the size changes.
            Font font = Font.getFont(0, 0, Font.SIZE_SMALL);
            
            int elements = list.size();
            
            for (int i = 0; i < elements; i++) {
                
                list.setFont(i, font);
                
            }
            
        }
        
        if (commands != null && commands.length > 0) {
            
            for (short i = 0; i < commands.length; i++) {
                list.addCommand(commands[i]);
            }
            
        }
        
        list.setCommandListener(listener);
        
        return list;
        
    }
    
    /**
     * Takes seconds, not milliseconds, and pads day and month to two digits, e.g. day 5 with month
     * index 2 gives "05/03", or "05 Mar" with month names; dmy appends the year.
     */
    public static String formatDate(long date, boolean dmy, boolean monthNames) {
        
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(date * 1000L));
        
        StringBuffer sb = null;
        String string = null;
        
        sb = new StringBuffer();
        
        string = String.valueOf(cal.get(Calendar.DATE));
        
        if (string.length() == 1) {
            sb.append("0");
        }
        
        sb.append(string);
        
        if (monthNames) {
            
            sb.append(" ");
            
        } else {
            
            sb.append("/");
            
        }
        
        int month = cal.get(Calendar.MONTH);
        
        if (monthNames) {
            
            string = new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep","Oct", "Nov", "Dec"}[month];
            
        }  else {
            
            // Calendar months start at 0, so 1 is added before padding.
            string = String.valueOf(month + 1);
            
            if (string.length() == 1) {
                sb.append("0");
            }
            
        }
        
        sb.append(string);
        
        if (dmy) {
            
            if (monthNames) {
                
                sb.append(" ");
                
            } else {
                
                sb.append("/");
                
            }
            
            // The year is appended as an unpadded number.
            sb.append(cal.get(Calendar.YEAR));
            
        }
        
        return sb.toString();
        
    }
    
    /**
     * Returns 24-hour HH:mm. With current true, time is seconds since local midnight of today, so
     * 3600 gives 01:00; otherwise it is absolute seconds.
     */
    public static String formatTime(long time, boolean current) {
        
        String strTime = null;
        
        Calendar calendar = Calendar.getInstance(); // current time
        
        if (current == true) {
            
            int seconds = calendar.get(Calendar.SECOND);
            int minutes = calendar.get(Calendar.MINUTE);
            int hours = calendar.get(Calendar.HOUR_OF_DAY);
            
            int secToday = hours * 3600 + minutes * 60 + seconds;
            
            int now = (int)(calendar.getTime().getTime() / 1000);
            // Subtracting the seconds elapsed today from the current epoch second gives today's
            // midnight.
            int startOfDay = now - secToday;
            
            time = startOfDay + time;
            
        }
        
        calendar.setTime(new Date(time * 1000L));
        
        StringBuffer sb = new StringBuffer();
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        strTime = String.valueOf(hours);
        
        if (strTime.length() == 1) {
            sb.append("0");
        }
        
        sb.append(strTime);
        sb.append(":");
        
        int minutes = calendar.get(Calendar.MINUTE);
        strTime = String.valueOf(minutes);
        
        if (strTime.length() == 1) {
            sb.append("0");
        }
        
        sb.append(strTime);
        
        return sb.toString();
        
    }
    
    /**
     * Accepts only ASCII letters and digits, plus spaces when allowed; any other character returns
     * false and an empty string returns true.
     */
    public static boolean isAlphanumeric(String toTest, boolean allowSpaces) {
        
        boolean is = true;
        char[] characters = toTest.toCharArray();
        char character = 0;
        
        for (int i = 0; i < characters.length; i++) {
            
            character = characters[i];
            
            if ((character < 'a' || character > 'z') && (character < 'A' || character > 'Z') && (character < '0' || character > '9') && (! (character == ' ' && allowSpaces))) {
                return false;
            }
            
        }
        
        return is;
        
    }
    
    // utility methods
    public final String getAppVersion() {
        
        // getAppProperty reads the MIDlet's descriptor attributes and returns null when an
        // attribute is absent.
        return ((MIDlet)application).getAppProperty("MIDlet-Version");
        
    }
    
    public final String getAppTitle() {
        
        return ((MIDlet)application).getAppProperty("App-Title");
        
    }
    
    public final String getInfoUrl() {
        
        return ((MIDlet)application).getAppProperty("MIDlet-Info-URL");
        
    }
    
    public static void reportDestroyed() {
        
        System.out.println("**** App destoyed ****");
        
    }
    
    /**
     * Remembers the showing screen so startApplication can return to it after resume.
     */
    public final void reportPaused() {
        
        System.out.println("**** App paused ****");
        
        MainController.pausedScreen = display.getCurrent();
        
    }
    
    /**
     * On the first call the display is fetched and a splash canvas is given the start screen; on
     * later calls the display exists and the screen saved at pause is shown, or the start screen
     * if none was saved.
     */
    public final void startApplication() {
        
        Displayable d = null;
        
        System.out.println("**** App starting ****");
        
        // A true first setting sends the user through the welcome form and profile editor before
        // the main menu.
        if (this.profileStore.readFirstSetting()) {
            
            d = showWelcome();
            
        } else {
            
            // start main menu
            this.mainMenu.startAnimation();
            d = this.mainMenu;
            
            
        }
        
        if (this.display == null) {
            
            this.display = Display.getDisplay(this.application);
            // The handler was built with a null display, so it receives the real one here.
            this.menuHandler.display = this.display;
            
            new SplashCanvas(this.display, d, this);
            
        } else {
            
            // return to the screen shown when paused
            if (MainController.pausedScreen != null) {
                
                display.setCurrent(MainController.pausedScreen);
                
            } else {
                
                display.setCurrent(d);
                
            }
            
        }
        
    }
    
    /**
     * notifyDestroyed does not call destroyApp, so the destroyed report is logged here directly
     * before exit.
     */
    private void exitApp() {
        
        this.display.setCurrent(null);
        
        reportDestroyed();
        
        ((MIDlet)application).notifyDestroyed();
        
    }
    
}
