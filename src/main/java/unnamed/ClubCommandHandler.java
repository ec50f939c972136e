/*
 * Drives a menu-and-form interface for clubs on a MIDP device: it builds Lists and Forms, records
 * which one is showing in controller.screenState, and both commandAction overloads pick a handler
 * from the command plus that state code. Form handlers read items by position, check them, pack
 * the values into a Hashtable and pass it to sendRequest. sendRequest fills in the saved login
 * from accountStore or diverts to the login form, then runs a ClubSyncTask on a new thread behind
 * a cancellable ProgressCanvas. When that task finishes, onConnectResult picks the next screen
 * from the task's actionCode and shows an alert over it. The shared UserProfile carries the
 * downloaded data and the state between steps (rank, settingsMap, statusCode), and each handler
 * calls controller.pushScreen before showing a new screen so that goBack can return to it.
 */
package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Acts as the CommandListener of the screens it builds and as the ItemCommandListener of the club
 * choice made by buildClubChoice, so one object receives both screen and item commands for this
 * part of the interface.
 */
public final class ClubCommandHandler implements CommandListener, ItemCommandListener
{
	/**
	 * Owns the screen stack (pushScreen, goBack, peekScreenState), the state code, currentList and
	 * currentForm, and the alert helper that every handler here goes through.
	 */
	private MainController controller;
	public Display display;
	/**
	 * Shared with ClubSyncTask. The task's results are read from its parallel arrays, and the
	 * handlers use it to pass rank, settingsMap and statusCode from one step to the next.
	 */
	private UserProfile clubData;
	private CountryList countryData;
	
	/**
	 * Persistent store. As used here, loadVclub returns the saved login with username at 0,
	 * password at 1 and club name at 2, or null when nothing is saved.
	 */
	private DataStore accountStore;
	/**
	 * The most recent task. onConnectResult and showMessageDetail read its actionCode and
	 * parameters after it completes, and cancelRequest sets it to null.
	 */
	private ClubSyncTask serverRequest;
	private Thread requestThread;
	
	/**
	 * Shared static instances. commandAction compares commands by identity, so a screen must add
	 * these exact objects for its command to reach the right branch.
	 */
	public static final Command cmdSendSms = new Command("Send SMS", Command.SCREEN, 1);
	public static final Command cmdJoinClub = new Command("Join Club", Command.SCREEN, 1);
	public static final Command cmdInvite = new Command("Invite", Command.SCREEN, 1);
	public static final Command cmdSendMessage = new Command("Send Message", Command.SCREEN, 1);
	public static final Command cmdSend = new Command("Send", Command.SCREEN, 1);
	public static final Command cmdSendToAll = new Command("Send To All", Command.SCREEN, 1);
	public static final Command cmdReply = new Command("Reply", Command.SCREEN, 1);
	public static final Command cmdAddContact = new Command("Add to Contacts", Command.SCREEN, 2);
	public static final Command cmdCreate = new Command("Create", Command.ITEM, 1);
	public static final Command cmdGetPhoto1 = new Command("Get Photo 1", Command.ITEM, 1);
	public static final Command cmdGetPhoto2 = new Command("Get Photo 2", Command.ITEM, 2);
	public static final Command cmdCapture = new Command("Capture", Command.ITEM, 1);
	public static final Command cmdUpload = new Command("Upload", Command.ITEM, 1);
	public static final Command cmdNext = new Command("Next", Command.ITEM, 1);
	/**
	 * Same label as cmdNext but separate objects, so commandAction can tell the all-members email
	 * (cmdNext2) and the by-address email (cmdNext3) from the single-member email that uses
	 * cmdNext.
	 */
	public static final Command cmdNext2 = new Command("Next", Command.ITEM, 1);
	public static final Command cmdNext3 = new Command("Next", Command.ITEM, 1);
	public static final Command cmdSendText = new Command("Send", Command.ITEM, 1);
	public static final Command cmdAttachPicture = new Command("Attach Picture", Command.ITEM, 1);
	public static final Command cmdAttach = new Command("Attach", Command.ITEM, 1);
	public static final Command cmdUploadBlog = new Command("Upload", Command.ITEM, 1);
	public static final Command cmdViewBlog = new Command("View Blog", Command.ITEM, 1);
	public static final Command cmdRefresh = new Command("Refresh List", Command.ITEM, 1);
	public static final Command cmdViewProfile = new Command("View Profile", Command.ITEM, 1);
	public static final Command cmdGetEvents = new Command("Get Events", Command.ITEM, 1);
	public static final Command cmdGetTraining = new Command("Get Training", Command.ITEM, 1);
	public static final Command cmdGetFixtures = new Command("Get Fixtures", Command.ITEM, 1);
	
	/**
	 * Set by showImageCapture. The values 5 (email form, state 112) and 3 (blog form, state 116)
	 * mean the photo is attached. Any other value means it is uploaded on its own by uploadPhoto.
	 */
	private byte uploadType = 0;
	/**
	 * Filled from the groups request (type 14) and cleared by requestClubGroups. clubSports holds
	 * the labels shown, and groupNames holds the value sent for the same position, so the two
	 * arrays must stay in the same order.
	 */
	public static String[] clubSports = null;
	public static String[] groupNames = null;
	/**
	 * searchText holds the country code chosen in the directory ("all", "" or a code), and
	 * selectedGroup holds the group picked after it. Both feed requestGroupClubs.
	 */
	public static String selectedGroup = "";
	public static String searchText = "";
	/**
	 * Read by buildInviteText. clubAction 2 is set by submitInvite and makes an invitation with a
	 * code derived from clubName, and 3 is set from the communications menu and makes a profile
	 * text.
	 */
	public static String clubName = "";
	public static byte clubAction = 0;
	/**
	 * Tells onConnectResult which screen to open when request type 14 completes: 0 the register
	 * form, 1 the groups list, 2 the club search form, 3 the user search form.
	 */
	private byte pendingMode = 0;
	
	/**
	 * Created on first use by showImageCapture and kept afterwards. Its snapshot and encoding are
	 * attached to emails and blogs, or uploaded.
	 */
	private CameraCapture videoCapture;
	private Thread smsThread;
	
	/**
	 * Only stores the references. No data is loaded until a menu is shown.
	 */
	public ClubCommandHandler(MainController controller, Display display,
			UserProfile clubData, CountryList countryData, DataStore clubStore)
	{
		this.controller = controller;
		this.display = display;
		this.clubData = clubData;
		this.countryData = countryData;
		this.accountStore = clubStore;
	}
	
	/**
	 * The back and cancel test comes first, so those commands never reach the screen-specific
	 * branches. The exception is cancel while a request is in progress (state 69), which falls
	 * through to the cancel branch further down and calls cancelRequest.
	 */
	public void commandAction(Command c, Displayable d)
	{
		if ((c == MainController.backCommand) || (c == MainController.cancelCommand && controller.screenState != 69))
		{
			controller.goBack((byte) -1);
			return;
		}
		else if ((c == MainController.selectCommand) || (c == List.SELECT_COMMAND))
		{
			// Select only arrives from List screens, so the cast holds. Menu handlers take the
			// index as a byte, while screens whose list length depends on downloaded data pass the
			// full index as a short.
			byte index = (byte) ((List) d).getSelectedIndex();

			// Each state code was set by the method that built the visible list. For example,
			// showClubsMenu sets 117 and showClubsList sets 34, so a new list screen needs both
			// its own code and a branch here.
			if (controller.screenState == 117)
			{
				handleClubsMenu(index);
			}
			else if (controller.screenState == 32)
			{
				handleRegisterMenu(index);
			}
			else if (controller.screenState == 33)
			{
				openGroupSearch((short) ((List) d).getSelectedIndex(), true);
			}
			else if (controller.screenState == 118)
			{
				handleContactsMenu(index);
			}
			else if (controller.screenState == 122)
			{
				handleContactChoice(index);
			}
			else if (controller.screenState == 89)
			{
				handleMessageChoice(index);
			}
			else if (controller.screenState == 110)
			{
				handleEmailChoice(index);
			}
			else if (controller.screenState == 105)
			{
				showMemberDetail((short) ((List) d).getSelectedIndex());
			}
			else if (controller.screenState == 108)
			{
				showMessageDetail((short) ((List) d).getSelectedIndex());
			}
			else if (controller.screenState == 109)
			{
				handleCommunicationsMenu(index);
			}
			else if (controller.screenState == 40)
			{
				handleMessagesMenu(index);
			}
			else if (controller.screenState == 34)
			{
				showClubActions((short) ((List) d).getSelectedIndex());
			}
			else if (controller.screenState == 36)
			{
				handleClubActions(index);
			}
			else if (controller.screenState == 39)
			{
				handleMembersMenu(index);
			}
			else if (controller.screenState == 42)
			{
				selectCountryGroup((short) ((List) d).getSelectedIndex());
			}
			else if (controller.screenState == 44)
			{
				selectGroup((short) ((List) d).getSelectedIndex());
			}
			else if (controller.screenState == 114)
			{
				handleBlogMenu(index);
			}
			else if (controller.screenState == 115)
			{
				showBlogDetail((short) ((List) d).getSelectedIndex());
			}
			else if (controller.screenState == 9)
			{
				showSearchChoice(index);
			}
			else if (controller.screenState == 12)
			{
				showEventDetail((short) ((List) d).getSelectedIndex());
			}
			else if (controller.screenState == 16)
			{
				showFixtureDetail((short) ((List) d).getSelectedIndex());
			}
			else if (controller.screenState == 14)
			{
				showTrainingDetail((short) ((List) d).getSelectedIndex());
			}
		}
		else if (c == cmdSendSms)
		{
			sendSmsToNumber((Form) d);
		}
		else if (c == MainController.saveCommand)
		{
			// Save means a new contact on the contact form (119) and saving credentials on the
			// login form (52). The edit form for contacts uses saveAlternateCommand instead, so
			// that it updates the existing record.
			if (controller.screenState == 119)
			{
				saveContact((Form) d, false);
			}
			else if (controller.screenState == 52)
			{
				submitLogin((Form) d);
			}
		}
		else if (c == MainController.saveAlternateCommand)
		{
			if (controller.screenState == 119)
			{
				saveContact((Form) d, true);
			}
		}
		else if (c == MainController.editCommand)
		{
			if (controller.screenState == 120)
			{
				showContactForm(true);
			}
			else if (controller.screenState == 5)
			{
				submitConstraints((Form) d, true);
			}
		}
		else if (c == MainController.deleteCommand)
		{
			if (controller.screenState == 118)
			{
				// Entry 0 of the contacts list is "New Contact", so only index > 0 is a contact,
				// stored at contactEmails[index - 1]. rank keeps that position while the
				// confirmation alert is up, and state 121 sends the alert's OK to deleteContact.
				controller.pushScreen(controller.currentList);
				byte index = (byte) ((List) d).getSelectedIndex();

				if (index > 0)
				{
					clubData.rank = (short) (byte) (index - 1);
					controller.showAlert("Delete", "Are you sure you want to delete \""
							+ clubData.contactEmails[clubData.rank] + "\"?",
							AlertType.WARNING, true, null, true, this);
					controller.screenState = 121;
				}
			}
		}
		else if (c == MainController.okCommand)
		{
			// OK has three meanings: confirming a deletion (121), the View Members form (104), and
			// the "Contact Clubs?" prompt from checkLoginState (43), which resends the pending
			// message request.
			if (controller.screenState == 121)
			{
				deleteContact((byte) clubData.rank);
			}
			else if (controller.screenState == 104)
			{
				submitViewMembers((Form) d);
			}
			else if (controller.screenState == 43)
			{
				resendRequest();
			}
		}
		else if (c == cmdCreate)
		{
			if (controller.screenState == 5)
			{
				submitConstraints((Form) d, false);
			}
		}
		else if (c == cmdJoinClub)
		{
			if (controller.screenState == 123)
			{
				submitJoinForm((Form) d, false, false);
			}
			else if (controller.screenState == 35)
			{
				submitJoinForm((Form) d, false, true);
			}
		}
		else if (c == cmdInvite)
		{
			if (controller.screenState == 111)
			{
				submitInvite((Form) d);
			}
		}
		else if (c == MainController.cancelCommand)
		{
			if (controller.screenState == 69)
			{
				cancelRequest();
			}
		}
		else if (c == cmdSendMessage)
		{
			// Sent from the member detail screen. With reply false and enterName false,
			// buildLeaveForm addresses the message to inviteNames[rank]. The Reply branch below
			// uses tagNames[rank], the sender of the message being viewed.
			buildLeaveForm(false, false, "", false);
		}
		else if (c == cmdSend)
		{
			sendClubMessage((Form) d, false);
		}
		else if (c == cmdSendToAll)
		{
			sendClubMessage((Form) d, true);
		}
		else if (c == cmdReply)
		{
			buildLeaveForm(true, false, "", false);
		}
		else if (c == cmdViewProfile)
		{
			requestMemberDetail();
		}
		else if (c == cmdAddContact)
		{
			addMemberContact();
		}
		else if (c == cmdRefresh)
		{
			if (controller.screenState == 34)
			{
				refreshClubs();
			}
			else if (controller.screenState == 105)
			{
				refreshMembers();
			}
		}
		else if (c == cmdGetPhoto1)
		{
			// State 106 is the member detail form and 4 is the blog detail form. The mood passed
			// (0, 1 or 3) is stored with the image name so the detail screen can later check that
			// the downloaded image belongs to the record it shows.
			if (controller.screenState == 106)
			{
				showMemberImage(clubData.photoNames[clubData.rank], (byte) 0);
			}
			else if (controller.screenState == 4)
			{
				showMemberImage(clubData.giftSenders[clubData.rank], (byte) 3);
			}
		}
		else if (c == cmdGetPhoto2)
		{
			showMemberImage(clubData.photoUrls[clubData.rank], (byte) 1);
		}
		else if (c == cmdViewBlog)
		{
			requestMemberBlogs(false);
		}
		else if (c == cmdCapture)
		{
			startCaptureThread();
		}
		else if (c == cmdAttachPicture)
		{
			if (controller.screenState == 112)
			{
				showImageCapture((byte) 5);
			}
			else if (controller.screenState == 116)
			{
				showImageCapture((byte) 3);
			}
		}
		else if (c == cmdAttach)
		{
			// Attach and Upload both act on the picture just taken. uploadType, set when the
			// capture screen opened, decides between attaching it to a pending email or blog and
			// uploading it as a profile image.
			handlePhotoChoice(uploadType);
		}
		else if (c == cmdUpload)
		{
			uploadPhoto(uploadType);
		}
		else if (c == cmdNext)
		{
			// cmdNext is shared by the register form (123), the edit-club login form (10) and the
			// single-member email form (112). Any other state is handled as that email form.
			if (controller.screenState == 123)
			{
				submitJoinForm((Form) d, true, false);
			}
			else if (controller.screenState == 10)
			{
				submitEditClub((Form) d);
			}
			else
			{
				submitEmail((Form) d, false, false);
			}
		}
		else if (c == cmdNext2)
		{
			submitEmail((Form) d, true, false);
		}
		else if (c == cmdNext3)
		{
			submitEmail((Form) d, false, true);
		}
		else if (c == cmdSendText)
		{
			// The message TextBox is the last step of the email flow. Its text completes the map
			// that submitEmail stored in settingsMap.
			sendTypedMessage(((TextBox) d).getString());
		}
		else if (c == cmdUploadBlog)
		{
			submitBlog((Form) d);
		}
		else if (c == MainController.searchCommand)
		{
			if (controller.screenState == 6)
			{
				submitSearchForm((Form) d, false);
			}
			else if (controller.screenState == 7)
			{
				submitSearchForm((Form) d, true);
			}
		}
		else if (c == cmdGetEvents)
		{
			// Each date-range command carries its own request type, 26 events, 27 training and 28
			// fixtures. showRangeResults later uses that type to pick the result arrays.
			submitDateRange((Form) d, (byte) 26);
		}
		else if (c == cmdGetTraining)
		{
			submitDateRange((Form) d, (byte) 27);
		}
		else if (c == cmdGetFixtures)
		{
			submitDateRange((Form) d, (byte) 28);
		}
	}
	
	/**
	 * Refresh is handled only from forms that hold the club choice made by buildClubChoice: View
	 * Members (104), Leave Message (107), Email (112) and the date forms (11, 13, 15). The form is
	 * pushed and its state saved in returnScreenState so onConnectResult can go back to it and
	 * swap in the new choice.
	 */
	public void commandAction(Command c, Item item)
	{
		if (c == cmdRefresh)
		{
			if (controller.screenState == 104 || controller.screenState == 107
					|| controller.screenState == 112 || controller.screenState == 11
					|| controller.screenState == 13 || controller.screenState == 15)
			{
				controller.pushScreen(controller.currentForm);
				controller.returnScreenState = controller.screenState;
				requestClubsRefresh();
			}
		}
	}
	
	/**
	 * Top of the clubs section. The selected index is handled by handleClubsMenu once state 117 is
	 * set.
	 */
	public void showClubsMenu()
	{
		Command[] commands = { MainController.selectCommand, MainController.backCommand };
		
		String[] elements = { "Clubs Directory", "Invite To Club", "Register Clubs", "Club Members" };
		
		String[] imageNames = { "club_s.png", "club_s.png", "myitem.png", "club_s.png" };
		
		controller.currentList = MainController.createList("Clubs", elements,
				imageNames, commands, false, false, this);
		
		controller.screenState = 117;
		display.setCurrent(controller.currentList);
	}
	
	/**
	 * reset() is called on the shared profile before any of the four sections opens, so each
	 * section starts from the profile's reset state rather than from data left by another screen.
	 */
	private void handleClubsMenu(byte index)
	{
		controller.pushScreen(controller.currentList);
		clubData.reset();
		
		switch (index)
		{
		case 0:
			showClubsDirectory();
			break;
		case 1:
			showInviteForm();
			break;
		case 2:
			showRegisterMenu();
			break;
		case 3:
			showMembersMenu();
			break;
		}
	}
	
	/**
	 * The list has two search entries at 0 and 1, "Top 100 Clubs" at 2 and "Global Clubs" at 3,
	 * with country names copied in from position 3. The entry at 3 is then set to "Global Clubs",
	 * replacing countryNames[0]. openGroupSearch maps any index i >= 4 to countryCodes[i - 3],
	 * which keeps the code in step with the name shown.
	 */
	private void showClubsDirectory()
	{
		Command[] commands = { MainController.selectCommand, MainController.backCommand };
		
		short totalElements = (short) countryData.countryNames.length;
		short fixedElements = 3;
		String[] elements = new String[fixedElements + totalElements];
		
		// the first two entries get their text and icon below
		elements[0] = "";
		elements[1] = "";
		
		for (short j = 0; j < totalElements; ++j)
		{
			elements[j + fixedElements] = countryData.countryNames[j];
		}
		
		elements[2] = "Top 100 Clubs";
		elements[3] = "Global Clubs";
		String[] imageNames = { "club_s.png" };
		
		controller.currentList = MainController.createList("Clubs Directory", elements,
				imageNames, commands, false, false, this);
		
		try
		{
			// If an icon cannot be loaded, the exception is thrown before set runs and is ignored,
			// so the entry keeps the empty text set above.
			controller.currentList.set(0, "Search Clubs", Image.createImage("/images/binoc_s.png"));
			controller.currentList.set(1, "Search Countries", Image.createImage("/images/binoc_s.png"));
		}
		catch (IOException ioe)
		{
			;
		}
		controller.screenState = 33;
		display.setCurrent(controller.currentList);
	}
	
	/**
	 * Index 0 opens the search-type menu and 1 the controller's country search. 2 sends the code
	 * "all", 3 sends "", and higher positions map to a country code. For example, index 5 shows
	 * countryNames[2] and sends countryCodes[2].
	 */
	private void openGroupSearch(short index, boolean push)
	{
		if (push)
		{
			controller.pushScreen(controller.currentList);
		}
		
		String code = null;
		
		if (index == 0)
		{
			showSearchClubs();
		}
		else if (index == 1)
		{
			controller.showSearch();
		}
		else
		{
			if (index == 2)
			{
				code = "all";
			}
			else if (index == 3)
			{
				code = "";
			}
			else
			{
				short ccIndex = (short) (index - 3);
				code = countryData.countryCodes[ccIndex];
			}
			runClubSearch(code);
		}
	}
	
	/**
	 * Entry 0 leads to the club search form and entry 1 to the user search form, through
	 * showSearchChoice under state 9.
	 */
	private void showSearchClubs()
	{
		Command[] commands = { MainController.selectCommand, MainController.backCommand };
		
		String[] elements = { "teamweb Search", "User Search" };
		String[] imageNames = { "binoc_s.png" };
		
		controller.currentList = MainController.createList("Search Clubs", elements,
				imageNames, commands, false, false, this);
		
		controller.screenState = 9;
		display.setCurrent(controller.currentList);
	}
	
	private void showSearchChoice(byte index)
	{
		controller.pushScreen(controller.currentList);
		
		if (index == 0)
		{
			buildSearchForm(false, "");
		}
		else
		{
			buildSearchForm(true, "");
		}
	}
	
	/**
	 * Returns null when the sport groups are not loaded yet. In that case it sets pendingMode to 3
	 * (users) or 2 (clubs) through requestClubGroups, and onConnectResult calls it again once they
	 * arrive. The item order built here is what submitSearchForm reads by position.
	 */
	private Displayable buildSearchForm(boolean users, String clubName)
	{
		// This local hides the display field, which is why the form is shown through this.display
		// further down.
		Displayable display = null;
		
		if ((clubSports == null) || (clubSports.length == 0))
		{
			requestClubGroups((byte) (users ? 3 : 2));
		}
		else
		{
			String title = users ? "Search Users" : "Search Clubs";
			String message = "Enter search criteria.";
			String[] elements = null;
			ChoiceGroup cgGroups = null;
			ChoiceGroup cgGender = null;
			
			Form form = new Form(title);
			form.append(message);
			
			// A non-empty clubName comes from a club's action menu. The club is then fixed as a
			// StringItem and no sport choice is added, and submitSearchForm tells the two layouts
			// apart by the type of item 1.
			if (clubName.equals(""))
			{
				form.append(new TextField("Club:", "", 50, TextField.ANY));
			}
			else
			{
				form.append(new StringItem("Club:", clubName));
			}
			
			if (users)
			{
				form.append(new TextField("Member Username:", "", 50, TextField.ANY));
			}
			
			if (clubName.equals(""))
			{
				// club sport
				elements = new String[] { "No Groups" };
				
				if (clubSports != null)
				{
					// One extra slot for the leading "All". For example, four sports give five
					// entries, and sport n sits at n + 1.
					short room = (short) (clubSports.length + 1);
					elements = new String[room];
					
					elements[0] = "All";
					
					for (short n = 0; n < room - 1; ++n)
					{
						elements[n + 1] = clubSports[n];
					}
				}
				
				cgGroups = new ChoiceGroup("Club Sport:",
							ChoiceGroup.POPUP, elements, null);
				cgGroups.setSelectedIndex(0, true);
				form.append(cgGroups);
			}
			
			form.append(new TextField("Min Age:", "", 5, TextField.NUMERIC));
			form.append(new TextField("Max Age:", "", 5, TextField.NUMERIC));
			
			// gender
			elements = new String[UserProfile.GENDERS.length + 1];
			elements[0] = "All";
			
			for (byte j = 0; j < UserProfile.GENDERS.length; ++j)
			{
				elements[j + 1] = UserProfile.GENDERS[j];
			}
			
			cgGender = new ChoiceGroup("Gender:",
					ChoiceGroup.POPUP, elements, null);
			cgGender.setSelectedIndex(0, true);
			form.append(cgGender);
			
			form.append(new TextField("Town:", "", 30, TextField.ANY));
			
			// Uses countryNames directly, so the index selected here is also an index into
			// countryCodes. Index 0 is sent as no country.
			ChoiceGroup cgCountries = new ChoiceGroup("Country:",
							ChoiceGroup.POPUP, countryData.countryNames, null);
			cgCountries.setSelectedIndex(0, true);
			
			form.append(cgCountries);
			
			// commands
			form.addCommand(MainController.searchCommand);
			form.addCommand(MainController.backCommand);
			
			form.setCommandListener(this);
			
			controller.currentForm = form;
			
			if (users)
			{
				controller.screenState = 7;
			}
			else
			{
				controller.screenState = 6;
			}
			
			this.display.setCurrent(form);
			display = form;
		}
		
		return display;
	}
	
	/**
	 * Items are read in the order buildSearchForm appended them. n starts at 1 because item 0 is
	 * the help text, and it advances once per field present, so a user search or a fixed club
	 * shifts every later position.
	 */
	private void submitSearchForm(Form f, boolean users)
	{
		Item item;
		ChoiceGroup cg;
		String club = "";
		String searchUsername = "";
		String clubType = "";
		int age1 = 0;
		int age2 = 0;
		int gender = 2;
		String town = "";
		int n = 1;
		String countryCode = "";
		String temp;
		boolean exactClubName = false;
		
		item = f.get(n++);
		
		// A TextField here means the user typed a club name. A StringItem means the club came from
		// the directory and is sent with exactClubName true.
		if (item instanceof TextField)
		{
			club = ((TextField) item).getString().trim();
		}
		else
		{
			exactClubName = true;
			club = ((StringItem) item).getText();
		}
		
		if (users)
		{
			searchUsername = ((TextField) f.get(n++)).getString().trim();
		}
		
		if (!exactClubName)
		{
			cg = (ChoiceGroup) f.get(n++);
			short index = (short) cg.getSelectedIndex();
			
			if (index == 0)
			{
				clubType = "";
			}
			else
			{
				// Minus one because choice entry 0 is "All", which is sent as an empty club type.
				clubType = groupNames[index - 1];
			}
		}
		
		temp = ((TextField) f.get(n++)).getString().trim();
		
		if (!temp.equals(""))
		{
			// The fields are NUMERIC, so a non-empty value is digits. A blank value stays 0.
			age1 = Integer.parseInt(temp);
		}
		
		temp = ((TextField) f.get(n++)).getString().trim();
		
		if (!temp.equals(""))
		{
			age2 = Integer.parseInt(temp);
		}
		
		cg = (ChoiceGroup) f.get(n++);
		byte selIndex = (byte) cg.getSelectedIndex();
		
		// Selection 0 (All) is sent as 2, and the first two GENDERS entries as 0 and 1. The same
		// coding is used by submitConstraints and read back by showClubInfo.
		if (selIndex == 0)
		{
			gender = 2;
		}
		else if (selIndex == 1)
		{
			gender = 0;
		}
		else if (selIndex == 2)
		{
			gender = 1;
		}
		
		town = ((TextField) f.get(n++)).getString().trim();
		
		cg = (ChoiceGroup) f.get(n);
		short index = (short) cg.getSelectedIndex();
		
		if (0 == index)
		{
			countryCode = "";
		}
		else
		{
			// The country choice holds countryNames, so the same index gives the code. Index 0
			// sends an empty code.
			countryCode = countryData.countryCodes[index];
		}
		
		// a blank Max Age (0) sets no upper bound
		if (age2 != 0 && age1 > age2)
		{
			controller.showAlert("Error", "Age 1 is greater than Age 2",
				AlertType.ERROR, false, null, true, this);
			return;
		}
		
		// The form is pushed only after validation passes, so an error alert returns to a form
		// that is not on the stack.
		controller.pushScreen(controller.currentForm);
		
		// The old results for this search type are cleared so the list shown after the request
		// holds only the new results.
		if (users)
		{
			clubData.inviteNames = null;
		}
		else
		{
			clubData.roomNames = null;
			clubData.roomOwners = null;
			clubData.roomIds = null;
		}
		
		Hashtable map = new Hashtable();
		map.put("searchUsername", searchUsername);
		map.put("club", club);
		map.put("clubType", clubType);
		map.put("age1", new Integer(age1));
		map.put("age2", new Integer(age2));
		map.put("gender", new Byte((byte) gender));
		map.put("town", town);
		map.put("countryCode", countryCode);
		map.put("exactClubName", new Boolean(exactClubName));
		
		// Type 24 is the user search and 23 the club search. onConnectResult shows type 23 with
		// showClubsList and type 24 with showClubMembersList.
		byte sMode = (byte) (users ? 24 : 23);
		sendRequest(map, sMode);
	}
	
	/**
	 * The code is kept in the static searchText so selectGroup can use it after the user picks a
	 * group. The groups are fetched first when they are not loaded yet.
	 */
	private void runClubSearch(String code)
	{
		searchText = code;
		
		if ((clubSports == null) || (clubSports.length <= 0))
		{
			requestClubGroups((byte) 1);
		}
		else
		{
			showClubGroups();
		}
	}
	
	/**
	 * pendingMode must be set before the request so onConnectResult knows which screen to continue
	 * with. The static group arrays are cleared here and read again only after the response.
	 */
	private void requestClubGroups(byte nextMode)
	{
		pendingMode = nextMode;
		clubSports = null;
		groupNames = null;
		
		sendRequest(new Hashtable(), (byte) 14);
	}
	
	/**
	 * The list shows clubSports, or "No Groups" when it is null. selectGroup reads groupNames at
	 * the same index.
	 */
	private Displayable showClubGroups()
	{
		Command[] commands = { MainController.selectCommand, MainController.backCommand };
		
		String[] elements = { "No Groups" };
		
		if (clubSports != null)
		{
			elements = clubSports;
		}
		
		String[] imageNames = { "club_s.png" };
		
		controller.currentList = MainController.createList("Clubs Groups", elements,
				imageNames, commands, false, false, this);
		controller.screenState = 44;
		display.setCurrent(controller.currentList);
		
		return controller.currentList;
	}
	
	/**
	 * The list shows clubSports, but the group value sent is groupNames at the same index.
	 */
	private void selectGroup(short index)
	{
		controller.pushScreen(controller.currentList);
		selectedGroup = groupNames[index];
		
		requestGroupClubs(searchText, selectedGroup);
	}
	
	/**
	 * Results are reused when the same country code and group name were requested last, which
	 * lastSearch and lastError hold here. For example, choosing "all"/Football twice shows the
	 * cached list the second time, and refreshClubs defeats this by clearing roomNames first.
	 */
	private void requestGroupClubs(String code, String groupName)
	{
		if ((clubData.roomNames != null) && (clubData.roomNames.length > 0)
				&& (code.equals(clubData.lastSearch)) && (groupName.equals(clubData.lastError)))
		{
			showClubsList();
		}
		else
		{
			clubData.roomNames = null;
			clubData.lastSearch = code;
			clubData.lastError = groupName;
			
			Hashtable map = new Hashtable();
			map.put("countryCode", code);
			map.put("groupName", groupName);
			
			sendRequest(map, (byte) 9);
		}
	}
	
	/**
	 * Used after the controller's country search (state 42). The list shows only matching
	 * countries, and matchIndices maps a position in that list back to the full country arrays.
	 * When there are no matches the screen is pushed but nothing else happens.
	 */
	private void selectCountryGroup(short index)
	{
		controller.pushScreen(controller.currentList);
		
		if ((countryData.matchIndices != null) && (countryData.matchIndices.length > 0))
		{
			runClubSearch(countryData.countryCodes[countryData.matchIndices[index]]);
		}
	}
	
	/**
	 * Clearing roomNames makes requestGroupClubs skip its cache and send request 9 again with the
	 * same code and group.
	 */
	private void refreshClubs()
	{
		clubData.roomNames = null;
		requestGroupClubs(clubData.lastSearch, clubData.lastError);
	}
	
	/**
	 * Each entry is the club name followed by its roomIds value, which showClubInfo labels as the
	 * member count. Refresh appears here because commandAction handles it in state 34.
	 */
	private Displayable showClubsList()
	{
		Command[] commands = { MainController.selectCommand, cmdRefresh, MainController.backCommand };
		
		String[] elements = { "No Clubs" };
		
		if ((clubData.roomNames != null) && (clubData.roomNames.length > 0))
		{
			short total = (short) clubData.roomNames.length;
			elements = new String[total];
			
			for (short j = 0; j < total; ++j)
			{
				elements[j] = clubData.roomNames[j] + " (" + clubData.roomIds[j] + ")";
			}
		}
		
		String[] imageNames = { "club_s.png" };
		
		controller.currentList = MainController.createList("Clubs", elements,
				imageNames, commands, false, false, this);
		controller.screenState = 34;
		display.setCurrent(controller.currentList);
		return controller.currentList;
	}
	
	/**
	 * Does nothing when roomNames is null, for example when the list only shows the "No Clubs"
	 * placeholder. rank stores the chosen club for the action menu that follows.
	 */
	private void showClubActions(short index)
	{
		if (clubData.roomNames != null)
		{
			controller.pushScreen(controller.currentList);
			clubData.rank = index;
			
			Command[] commands = { MainController.selectCommand, MainController.backCommand };
			
			String[] elements = { "View All Members", "Search Club",
					"Join Club", "View Club Details" };
			String[] imageNames = { "club_s.png" };
			
			controller.currentList = MainController.createList(clubData.roomNames[index],
				elements, imageNames, commands, false, false, this);
			
			controller.screenState = 36;
			display.setCurrent(controller.currentList);
		}
	}
	
	/**
	 * Each action uses roomNames[rank]. Viewing members sends mode 5, which requestClubMembers
	 * records as loggedIn true so that refreshMembers repeats the same mode.
	 */
	private void handleClubActions(byte index)
	{
		switch (index)
		{
		case 0:
			requestClubMembers(clubData.roomNames[clubData.rank], (byte) 5);
			break;
		case 1:
			buildSearchForm(true, clubData.roomNames[clubData.rank]);
			break;
		case 2:
			buildJoinForm(false, true, clubData.roomNames[clubData.rank]);
			break;
		case 3:
			showClubInfo(clubData.rank);
			break;
		}
	}
	
	/**
	 * All the arrays read here are indexed by the same club position as roomNames. Gender codes 0,
	 * 1 and 2 follow the coding sent by submitConstraints, an age range of 0 and 0 is shown as
	 * "-", and the country line is added only when pollVotes is 1.
	 */
	private void showClubInfo(short index)
	{
		System.out.println("procPublicClubsDownloaded");
		controller.pushScreen(controller.currentList);
		
		Form form = new Form("Club Info");
		StringItem si;
		
		si = new StringItem("Name: ", clubData.roomNames[index]);
		form.append(si);
		
		si = new StringItem("Members: ", String.valueOf(clubData.roomIds[index]));
		form.append(si);
		
		si = new StringItem("Club Country: ", countryData.lookupName(clubData.roomOwners[index]));
		form.append(si);
		
		si = new StringItem("Description: ", clubData.roomTopics[index]);
		form.append(si);
		
		form.append(new Spacer(form.getWidth(), 5));
		
		System.out.println(clubData.eventNames[index]);
		si = new StringItem("E-mail: ", clubData.eventNames[index]);
		form.append(si);
		
		si = new StringItem("Mobile: ", clubData.eventDates[index]);
		form.append(si);
		
		si = new StringItem("Phone: ", clubData.eventPlaces[index]);
		form.append(si);
		
		si = new StringItem("Website: ", clubData.eventHosts[index]);
		form.append(si);
		
		form.append(new Spacer(form.getWidth(), 5));
		
		si = new StringItem("", "Club Constraints\n");
		si.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM));
		form.append(si);
		
		// gender
		String gender = "";
		
		if (clubData.eventStatuses[index] == 0)
		{
			gender = "male";
		}
		else if (clubData.eventStatuses[index] == 1)
		{
			gender = "female";
		}
		else if (clubData.eventStatuses[index] == 2)
		{
			gender = "All";
		}
		
		System.out.println(gender);
		
		form.append(new StringItem("Gender: ", gender));
		
		String ageRange = null;
		
		if ((clubData.eventCapacities[index] == 0) && (clubData.eventAttendees[index] == 0))
		{
			ageRange = "-";
		}
		else
		{
			ageRange = "" + clubData.eventCapacities[index] + "-" + clubData.eventAttendees[index];
		}
		
		form.append(new StringItem("Age Range: ", ageRange));
		
		form.append(new StringItem("Town: ", clubData.eventNotes[index]));
		
		if (clubData.pollVotes[index] == 1)
		{
			String country = countryData.lookupName(clubData.roomOwners[index]);
			form.append(new StringItem("Country: ", country));
		}

		// commands
		form.addCommand(MainController.backCommand);
		form.setCommandListener(this);
		controller.currentForm = form;
		
		display.setCurrent(form);
	}
	
	/**
	 * Its three entries are handled by handleRegisterMenu under state 32: register, edit and join.
	 */
	private void showRegisterMenu()
	{
		Command[] commands = { MainController.selectCommand, MainController.backCommand };
		
		String[] elements = { "Register Club", "Edit Club", "Join Club" };
		String[] imageNames = { "club_s.png", "club_s.png", "club_s.png" };
		
		controller.currentList = MainController.createList("Register Club", elements,
				imageNames, commands, false, false, this);
		
		controller.screenState = 32;
		display.setCurrent(controller.currentList);
	}
	
	private void handleRegisterMenu(byte index)
	{
		controller.pushScreen(controller.currentList);
		
		if (index == 0)
		{
			buildJoinForm(true, false, "");
		}
		else if (index == 1)
		{
			showEditClubForm();
		}
		else if (index == 2)
		{
			buildJoinForm(false, false, "");
		}
	}
	
	/**
	 * The club field is filled with the saved club name (loadVclub index 2) when a login is
	 * stored.
	 */
	private void showInviteForm()
	{
		Form form = null;
		String clubName = "";
		String[] info = accountStore.loadVclub();
		
		if (info != null)
		{
			clubName = info[2];
		}
		
		String help = "Enter the Club name and choose \"Invite\" to send an invitation to join the Club\n";
		
		form = new Form("Invite to Club");
		form.append(help);
		form.append(new TextField("Club:", clubName, 20, TextField.ANY));
		
		// commands
		form.addCommand(cmdInvite);
		form.addCommand(MainController.backCommand);
		form.setCommandListener(this);
		
		controller.currentForm = form;
		controller.screenState = 111;
		display.setCurrent(form);
	}
	
	/**
	 * A valid name is stored in the static clubName with clubAction 2, then the contact picker
	 * opens. Whichever target is chosen there sends an SMS built by buildInviteText from that
	 * name.
	 */
	private void submitInvite(Form f)
	{
		String error = null;
		String name = ((TextField) f.get(1)).getString().trim();
		boolean hasErrors = false;
		
		if (name.equals(""))
		{
			hasErrors = true;
			error = "Enter a Club name";
		}
		
		if (hasErrors)
		{
			controller.showAlert("Error", error, AlertType.ERROR,
					false, null, true, this);
			return;
		}
		
		clubName = name;
		clubAction = 2;
		showContactsList(true, false, false);
	}
	
	/**
	 * The admin login gathered here goes into settingsMap, and the constraints form then adds the
	 * criteria and sends request 25.
	 */
	private void showEditClubForm()
	{
		Form form = null;
		
		String help = "To edit your Club constraints first enter your Club Admin username and password. Only Clubs with one user can be edited.";
		
		form = new Form("Edit Club");
		form.append(help);
		form.append(new TextField("Club:", "", 20, TextField.ANY));
		form.append(new TextField("Admin Username:", "", 20, TextField.ANY));
		form.append(new TextField("Password:", "", 20, TextField.ANY|TextField.PASSWORD));
		
		// commands
		form.addCommand(cmdNext);
		form.addCommand(MainController.backCommand);
		form.setCommandListener(this);
		
		controller.currentForm = form;
		controller.screenState = 10;
		display.setCurrent(form);
	}
	
	/**
	 * Values are not trimmed here, unlike most forms. The map becomes settingsMap, which
	 * submitConstraints completes and sends.
	 */
	private void submitEditClub(Form f)
	{
		String name = ((TextField) f.get(1)).getString();
		String username = ((TextField) f.get(2)).getString();
		String password = ((TextField) f.get(3)).getString();
		
		if (username.equals("") || password.equals("") || name.equals(""))
		{
			controller.showAlert("Error", "Please enter all fields",
					AlertType.INFO, false, null, true, this);
		}
		else
		{
			Hashtable map = new Hashtable();
			map.put("club", name);
			map.put("clubAdminUsername", username);
			map.put("clubAdminPassword", password);
			map.put("clubAdminEmail", "");
			clubData.settingsMap = map;
			
			showConstraintsForm(true);
		}
	}
	
	/**
	 * Serves three layouts: register (new club), join with a typed club name, and join with a club
	 * fixed from the directory. Register needs the sport groups, so without them it requests type
	 * 14 with pendingMode 0 and returns null, and onConnectResult rebuilds the form later.
	 * submitJoinForm reads the items by position, so the append order here must match it.
	 */
	private Displayable buildJoinForm(boolean register, boolean fixedClub, String clubName)
	{
		Displayable display = null;
		Form form = null;
		ChoiceGroup cg = null;
		Spacer sp = null;
		
		if (register && ((clubSports == null) || (clubSports.length == 0)))
		{
			requestClubGroups((byte) 0);
		}
		else
		{
			String title = null;
			String help = null;
			
			if (register)
			{
				title = "Register Club";
				help = "Enter a Club name and click Create. A new Club account will be created with your Club name and password.\n";
			}
			else
			{
				title = "Join Club";
				help = "To join a Club enter the Club name and your username and password for your account. The Club Administrator will contact you. Please be sure that your email and mobile are saved in your profile.\n";
			}
			
			String name = "";
			String username = "";
			String[] info = accountStore.loadVclub();
			
			if (info != null)
			{
				username = info[0];
				name = info[2];
			}
			
			form = new Form(title);
			form.append(help);
			
			if (fixedClub)
			{
				form.append(new StringItem("Club:", clubName));
			}
			else
			{
				form.append(new TextField("Club:", name, 40, TextField.ANY));
			}
			
			if (register)
			{
				form.append(new TextField("Description:", "", 200, TextField.ANY));
				form.append(new TextField("Admin Username:", "", 20, TextField.ANY));
				form.append(new TextField("Admin Email:", "", 30, TextField.ANY));
			}
			else
			{
				if (!fixedClub)
				{
					form.append(new TextField("Club Code:", "", 10, TextField.ANY));
				}
				
				form.append(new TextField("Username:", username, 20, TextField.ANY));
			}
			
			form.append(new TextField("Password:", "", 20, TextField.ANY|TextField.PASSWORD));
			form.append(new TextField("Re-enter Password:", "", 20, TextField.ANY|TextField.PASSWORD));
			
			if (register)
			{
				String[] elements = { "No Groups" };
				
				if (clubSports != null)
				{
					short total = (short) clubSports.length;
					elements = new String[total + 1];
					elements[0] = "Choose Sport";
					
					for (short j = 0; j < total; ++j)
					{
						elements[j + 1] = clubSports[j];
					}
				}
				
				cg = new ChoiceGroup("Club Sport:", ChoiceGroup.POPUP,
						elements, null);
				cg.setSelectedIndex(0, true);
				form.append(cg);
				
				// The names are copied so that entry 0 can be relabelled "Global Club" without
				// changing countryData. submitJoinForm sends index 0 as an empty country code.
				short total = (short) countryData.countryNames.length;
				String[] ccElements = new String[total];
				
				for (short j = 0; j < total; ++j)
				{
					ccElements[j] = countryData.countryNames[j];
				}

				ccElements[0] = "Global Club";
				
				cg = new ChoiceGroup("Club Country:", ChoiceGroup.POPUP,
						ccElements, null);
				cg.setSelectedIndex(0, true);
				// Search on this choice goes to the controller, not to this handler.
				cg.addCommand(MainController.searchCommand);
				cg.setItemCommandListener(controller);
				form.append(cg);
				
				// Pre-selected, so a club allows external messages unless the user clears the box.
				cg = new ChoiceGroup("", ChoiceGroup.MULTIPLE,
						new String[] { "allow external Clubs Messages." }, null);
				cg.setSelectedIndex(0, true);
				form.append(cg);
				sp = new Spacer(form.getWidth(), 5);
				form.append(sp);
				form.append("Join Club");
				form.append(new TextField("Username:", username, 20, TextField.ANY));
			}
			
			// commands
			if (register)
			{
				form.addCommand(cmdNext);
			}
			else
			{
				form.addCommand(cmdJoinClub);
			}
			
			form.addCommand(MainController.backCommand);
			form.setCommandListener(this);
			controller.currentForm = form;
			
			// State 35 marks the fixed-club join and 123 the typed one. commandAction passes this
			// to submitJoinForm as fixedClub.
			if (fixedClub)
			{
				controller.screenState = 35;
			}
			else
			{
				controller.screenState = 123;
			}
			
			this.display.setCurrent(form);
			display = form;
		}
		return display;
	}
	
	/**
	 * Item positions: register reads 1 club, 2 description, 3 admin user, 4 admin email, 5-6
	 * passwords, 7 sport, 8 country, 9 external box, then the username at 12 past a spacer and a
	 * label. A typed join reads 1 club, 2 code, 3 username, 4-5 passwords. A fixed join reads 1
	 * club, 2 username, 3-4 passwords.
	 */
	private void submitJoinForm(Form f, boolean register, boolean fixedClub)
	{
		String name = "";
		String username = "";
		String password1 = "";
		String password2 = "";
		String code = "";
		String adminUsername = "";
		String description = "";
		String adminEmail = "";
		String category = "";
		String countryCode = "";
		boolean isPublic = false;
		boolean externalMsgs = true;
		int n = 2;
		int index = 0;
		String error = "";
		boolean hasErrors = false;
		
		// joining requires a mobile number and an email address in the profile
		if (!register)
		{
			// loadPersonal fills the shared profile, whose city and country fields are read here
			// as the mobile number and email. A mobile of "0" counts as missing.
			accountStore.loadPersonal();
			String mobile = clubData.city;
			String email = clubData.country;
			
			if (mobile.equals("") || mobile.equals("0") || email.equals(""))
			{
				hasErrors = true;
			}
		}
		
		if (hasErrors)
		{
			controller.showAlert("Error", "Enter your email and phone number in your profile before applying to join this club.",
					AlertType.ERROR, false, null, true, this);
			return;
		}
		
		if (fixedClub)
		{
			name = ((StringItem) f.get(1)).getText().trim();
		}
		else
		{
			name = ((TextField) f.get(1)).getString().trim();
		}
		
		System.out.println("name: " + name);
		
		if (register)
		{
			description = ((TextField) f.get(2)).getString().trim();
			adminUsername = ((TextField) f.get(3)).getString().trim();
			index = 5;
			adminEmail = ((TextField) f.get(4)).getString().trim();
		}
		else
		{
			if (!fixedClub)
			{
				n = 3;
				code = ((TextField) f.get(2)).getString().trim();
			}
			
			// index ends up one past the username. For example, a typed join has n = 3, so the
			// passwords are read from 4 and 5.
			index = n + 1;
			username = ((TextField) f.get(n)).getString().trim();
		}
		
		password1 = ((TextField) f.get(index++)).getString().trim();
		password2 = ((TextField) f.get(index++)).getString().trim();
		
		if (register)
		{
			// clubType
			byte index2 = (byte) ((ChoiceGroup) f.get(index++)).getSelectedIndex();
			
			if (index2 > 0)
			{
				// Minus one because entry 0 is "Choose Sport". Leaving it selected keeps category
				// empty, which the checks below reject.
				category = groupNames[index2 - 1];
			}
			
			short selIndex = (short) ((ChoiceGroup) f.get(index++)).getSelectedIndex();
			
			if (selIndex == 0)
			{
				countryCode = "";
			}
			else
			{
				countryCode = countryData.countryCodes[selIndex];
			}
			
			isPublic = true;
			
			// external
			externalMsgs = ((ChoiceGroup) f.get(index++)).isSelected(0);
			
			// skip the spacer and the "Join Club" label
			username = ((TextField) f.get(index + 2)).getString().trim();
		}
		
		// Only the first failed check is reported. Because the checks are chained, the user fixes
		// one problem per attempt.
		if (name.equals(""))
		{
			hasErrors = true;
			error = "Enter a Club Name.";
		}
		else if (!(MainController.isAlphanumeric(name, true)))
		{
			hasErrors = true;
			error = "Club names can only contain alpha-numeric characters and spaces.";
		}
		else if (password1.equals(""))
		{
			hasErrors = true;
			error = "Enter a password.";
		}
		else if (password2.equals(""))
		{
			hasErrors = true;
			error = "Re-enter your password.";
		}
		else if (!password1.equals(password2))
		{
			hasErrors = true;
			error = "Passwords do not match";
		}
		else if (username.equals(""))
		{
			hasErrors = true;
			error = "Enter a Username";
		}
		else if (register && adminUsername.equals(""))
		{
			hasErrors = true;
			error = "Enter an Admin Username";
		}
		else if (register && adminEmail.equals(""))
		{
			hasErrors = true;
			error = "Enter an Admin email address";
		}
		else if (register && category.equals(""))
		{
			hasErrors = true;
			error = "Choose a sport";
		}
		else if (register && username.equals(adminUsername))
		{
			hasErrors = true;
			error = "Admin username and your username must be different.";
		}
		else if (!(MainController.isAlphanumeric(username, false))
				|| ((register && !(MainController.isAlphanumeric(adminUsername, false)))))
		{
			hasErrors = true;
			error = "Usernames can only contain alpha-numeric characters.";
		}
		
		if (hasErrors)
		{
			controller.showAlert("Error", error, AlertType.ERROR,
					false, null, true, this);
			return;
		}
		
		// The credentials are saved before any request, so sendRequest and later screens find this
		// username and password even when registration goes on to the constraints form.
		accountStore.saveVclub(username, password1, name, false);
		
		Hashtable map = new Hashtable();
		map.put("club", name);
		map.put("clubAdminUsername", adminUsername);
		map.put("username", username);
		map.put("password", password1);
		map.put("code", code);
		
		if (register)
		{
			map.put("clubType", category);
			map.put("countryCode", countryCode);
			map.put("isPublic", new Boolean(isPublic));		
			map.put("allowExternalMsgs", new Boolean(externalMsgs));
			map.put("description", description);
			map.put("clubAdminEmail", adminEmail);
		}
		
		// Registration is not sent yet: the map waits in settingsMap until submitConstraints adds
		// the criteria and sends type 1. A join goes out now as type 2, and onConnectResult saves
		// the club name when that task reports hasItems.
		if (register)
		{
			clubData.settingsMap = map;
			showConstraintsForm(false);
		}
		else
		{
			sendRequest(map, (byte) 2);
		}
	}
	
	/**
	 * The layout is: help text, then a description field only when editing, min age, max age,
	 * gender choice, town, a "Club Country:" label and the country-only box. submitConstraints
	 * walks these positions with a pre-incremented counter.
	 */
	private void showConstraintsForm(boolean edit)
	{
		Form form = null;
		String help = null;
		
		form = new Form("Club Constraints");
		
		if (edit)
		{
			help = "Change your Club description and criteria. Leave blank if no criteria needed.";
		}
		else
		{
			help = "Set the criteria for this Club. Leave blank if no criteria needed.";
		}
		
		form.append(help);

		if (edit)
		{
			form.append(new TextField("Description:", "", 30, TextField.ANY));
		}
		
		form.append(new TextField("Min Age:", "", 5, TextField.NUMERIC));
		form.append(new TextField("Max Age:", "", 5, TextField.NUMERIC));
		
		// gender
		String[] elements = new String[UserProfile.GENDERS.length + 1];
		elements[0] = "All";
		
		for (byte j = 0; j < UserProfile.GENDERS.length; ++j)
		{
			elements[j + 1] = UserProfile.GENDERS[j];
		}
		
		ChoiceGroup cg = new ChoiceGroup("Gender:", ChoiceGroup.POPUP,
				elements, null);
		cg.setSelectedIndex(0, true);
		form.append(cg);
		
		form.append(new TextField("Town:", "", 30, TextField.ANY));
		
		form.append(new StringItem("", "Club Country:"));
		
		cg = new ChoiceGroup("", ChoiceGroup.MULTIPLE,
					new String[] { "members from Club country only." }, null);
		cg.setSelectedIndex(0, false);
		form.append(cg);
		
		// commands
		if (edit)
		{
			form.addCommand(MainController.editCommand);
		}
		else
		{
			form.addCommand(cmdCreate);
		}
		
		form.addCommand(MainController.backCommand);
		form.setCommandListener(this);
		controller.currentForm = form;
		controller.screenState = 5;
		display.setCurrent(form);
	}
	
	/**
	 * settingsMap must already hold the map from submitJoinForm or submitEditClub, because the
	 * criteria are added to it in place. n starts at 0 and is pre-incremented, so the first field
	 * read is item 1, or item 2 after the description when editing.
	 */
	private void submitConstraints(Form f, boolean edit)
	{
		int age1 = 0;
		int age2 = 0;
		int gender = 2;
		String description = "";
		String town = "";
		String temp;
		int n = 0;
		ChoiceGroup cg;
		
		if (edit)
		{
			description = ((TextField) f.get(++n)).getString().trim();
		}
		
		temp = ((TextField) f.get(++n)).getString().trim();
		
		if (!temp.equals(""))
		{
			age1 = Integer.parseInt(temp);
		}
		
		temp = ((TextField) f.get(++n)).getString().trim();
		
		if (!temp.equals(""))
		{
			age2 = Integer.parseInt(temp);
		}
		
		cg = (ChoiceGroup) f.get(++n);
		byte selIndex = (byte) cg.getSelectedIndex();
		
		if (selIndex == 0)
		{
			gender = 2;
		}
		else if (selIndex == 1)
		{
			gender = 0;
		}
		else if (selIndex == 2)
		{
			gender = 1;
		}
		
		town = ((TextField) f.get(++n)).getString().trim();
		
		// skip the "Club Country:" label
		++n;
		boolean countryConstraint = ((ChoiceGroup) f.get(++n)).isSelected(0);
		
		Hashtable map = clubData.settingsMap;
		map.put("age1", new Integer(age1));
		map.put("age2", new Integer(age2));
		map.put("gender", new Byte((byte) gender));
		map.put("town", town);
		map.put("countryConstrain", new Boolean(countryConstraint));
		
		if (edit)
		{
			map.put("description", description);
		}
		
		byte requestType = 1;
		
		if (edit)
		{
			requestType = 25;
		}
		
		sendRequest(map, requestType);
	}
	
	/**
	 * Its two entries lead to the member download form and to the saved contacts list, through
	 * handleMembersMenu under state 39.
	 */
	private void showMembersMenu()
	{
		Command[] commands = { MainController.selectCommand, MainController.backCommand };
		
		String[] elements = { "Download Members", "Club Contacts" };
		String[] imageNames = { "person.png" };
		
		controller.currentList = MainController.createList("Club Members", elements,
				imageNames, commands, false, false, this);
		
		controller.screenState = 39;
		display.setCurrent(controller.currentList);
	}
	
	private void handleMembersMenu(byte index)
	{
		controller.pushScreen(controller.currentList);
		
		if (index == 0)
		{
			showViewMembers();
		}
		else if (index == 1)
		{
			showContactsList(false, false, false);
		}
	}
	
	/**
	 * The form holds the help text at 0 and the club choice at 1. submitViewMembers reads item 1,
	 * and a refresh from the choice makes onConnectResult replace item 1.
	 */
	private Displayable showViewMembers()
	{
		accountStore.loadVclub();
		Form form = new Form("View Members");
		form.append("Download a list of current Club members to view their short profiles.");
		form.append(buildClubChoice());
		
		// commands
		form.addCommand(MainController.okCommand);
		form.addCommand(MainController.backCommand);
		form.setCommandListener(this);
		controller.currentForm = form;
		controller.screenState = 104;
		display.setCurrent(form);
		return form;
	}
	
	/**
	 * Calls saveUserClub with an empty name and the last flag true, then reads clubData.userRoles
	 * for the entries. When userRoles is null a single placeholder is shown, so submit handlers
	 * check userRoles itself rather than the selection.
	 */
	private Item buildClubChoice()
	{
		accountStore.saveUserClub("", (short) 0, false, false, true);
		String[] elements = clubData.userRoles;
		
		if (elements == null)
		{
			elements = new String[] { "No Clubs Saved" };
		}
		
		ChoiceGroup cg = new ChoiceGroup("Select Club", ChoiceGroup.POPUP,
				elements, null);
		// Refresh on this item goes to commandAction(Command, Item), which sends request 22 and
		// later puts a fresh choice into the same form.
		cg.addCommand(cmdRefresh);
		cg.setItemCommandListener(this);
		return cg;
	}
	
	/**
	 * The selected index is used directly on userRoles, so the choice entries must still match
	 * that array, which holds while the choice was built from it.
	 */
	private void submitViewMembers(Form f)
	{
		String error = null;
		
		if ((clubData.userRoles == null) || (clubData.userRoles.length == 0))
		{
			controller.showAlert("Error", "No Clubs Saved. Click Refresh" +
					" to download a list of your Clubs.",
					AlertType.ERROR, false, null, true, this);
			return;
		}
		else
		{
			ChoiceGroup cg = (ChoiceGroup) f.get(1);
			int index = cg.getSelectedIndex();
			String room = clubData.userRoles[index];
			
			boolean hasErrors = false;
			
			if (room.equals(""))
			{
				hasErrors = true;
				error = "Enter a Club Name.";
			}
			else if (!(MainController.isAlphanumeric(room, true)))
			{
				hasErrors = true;
				error = "Club names can only contain alpha-numeric characters and spaces.";
			}
			
			if (hasErrors)
			{
				controller.showAlert("Error", error, AlertType.ERROR,
						false, null, true, this);
				return;
			}
			
			requestClubMembers(room, (byte) 4);
		}
	}
	
	/**
	 * Member lists are cached per club name in searchText. A repeat request for the same club
	 * reuses inviteNames. Mode 5 (from the directory) and 4 (from a saved club) are both recorded
	 * in loggedIn so a refresh repeats the same mode. memberClub keeps the club for
	 * addMemberContact.
	 */
	private void requestClubMembers(String code, byte nextMode)
	{
		if ((clubData.inviteNames != null) && (clubData.inviteNames.length > 0)
				&& (code.equals(clubData.searchText)))
		{
			showClubMembersList();
		}
		else
		{
			clubData.inviteNames = null;
			clubData.searchText = code;
			
			if (nextMode == 5)
			{
				clubData.loggedIn = true;
			}
			else
			{
				clubData.loggedIn = false;
			}

			clubData.memberClub = code;
			
			Hashtable map = new Hashtable();
			map.put("club", code);
			
			sendRequest(map, nextMode);
		}
	}
	
	/**
	 * inviteNames is cleared so requestClubMembers cannot reuse the cache, and the mode recorded
	 * in loggedIn is repeated.
	 */
	private void refreshMembers()
	{
		clubData.inviteNames = null;
		int nextMode = (clubData.loggedIn ? 5 : 4);
		requestClubMembers(clubData.searchText, (byte) nextMode);
	}
	
	/**
	 * Fixed entries come first, followed by one entry per saved contact: 1 for plain contacts, 2
	 * for SMS or messages, 3 for email. For email, contact j sits at j + 3 and handleEmailChoice
	 * subtracts 3. Opening the email picker also drops any earlier snapshot so that a new email
	 * starts without a picture.
	 */
	private Displayable showContactsList(boolean select, boolean smsBroadcast, boolean emailBroadcast)
	{
		Command[] commands = null;
		
		int fixedCount = 1;
		String title = "Club Members";
		
		if (smsBroadcast)
		{
			fixedCount = 2;
			title = "Leave Message";
		}
		else if (emailBroadcast)
		{
			fixedCount = 3;
			title = "Send E-Mail";
			
			if (videoCapture != null)
			{
				videoCapture.snapshot = null;
			}
		}
		else if (select)
		{
			fixedCount = 2;
			title = "SMS";
		}

		// A call with empty values and the last flag true comes before contactEmails is read,
		// which supplies the contact entries below.
		accountStore.saveContact("", "", 0, (byte) 0, "", "", "", 0, false, false, true);
		short fixedElements = 0;
		
		if (clubData.contactEmails != null)
		{
			fixedElements = (short) clubData.contactEmails.length;
		}
		
		String[] elements = new String[fixedElements + fixedCount];
		String[] imageNames = new String[fixedElements + fixedCount];
		
		if (select)
		{
			if (smsBroadcast)
			{
				elements[0] = "Enter Member Name";
				elements[1] = "To Club Noticeboard";
				
				imageNames[0] = "myitem.png";
				imageNames[1] = "people.png";
			}
			else if (emailBroadcast)
			{
				elements[0] = "Enter Member Name";
				elements[1] = "Enter E-mail";
				elements[2] = "All My Club";
				
				imageNames[0] = "myitem.png";
				imageNames[1] = "myitem.png";
				imageNames[2] = "people.png";
			}
			else
			{
				elements[0] = "Enter Number";
				elements[1] = "Send to All";
				
				imageNames[0] = "myitem.png";
				imageNames[1] = "people.png";
			}
		}
		else
		{
			elements[0] = "New Contact";
			imageNames[0] = "myitem.png";
		}
		
		for (short j = 0; j < fixedElements; ++j)
		{
			elements[j + fixedCount] = clubData.contactEmails[j];
			imageNames[j + fixedCount] = "person.png";
		}
		
		if (select)
		{
			commands = new Command[] { MainController.selectCommand,
					MainController.backCommand };
		}
		else
		{
			commands = new Command[] { MainController.selectCommand,
					MainController.backCommand, MainController.deleteCommand };
		}
		
		controller.currentList = MainController.createList(title, elements,
				imageNames, commands, false, false, this);
		
		// The state picks which handler gets the selection: 89 messages, 110 email, 122 SMS, 118
		// contact management.
		if (smsBroadcast && select)
		{
			controller.screenState = 89;
		}
		else if (emailBroadcast && select)
		{
			controller.screenState = 110;
		}
		else if (select)
		{
			controller.screenState = 122;
		}
		else
		{
			controller.screenState = 118;
		}
		
		display.setCurrent(controller.currentList);
		return controller.currentList;
	}
	
	/**
	 * Entry 0 is the new-contact form. Any other entry is a saved contact at index - 1.
	 */
	private void handleContactsMenu(byte index)
	{
		controller.pushScreen(controller.currentList);
		
		if (index == 0)
		{
			showContactForm(false);
		}
		else
		{
			showContactDetail((byte) (index - 1));
		}
	}
	
	/**
	 * Item order (club, name, age, gender, town, mobile, email) is what saveContact reads,
	 * starting at 0 because there is no help text. When editing, rank picks the contact and the
	 * current form is pushed so that goBack returns to the detail view.
	 */
	private void showContactForm(boolean edit)
	{
		Form form = null;
		
		String title = null;
		String age = "0";
		String town = "";
		String name = "";
		String mobile = "";
		String email = "";
		byte gender = 0;
		
		if (edit)
		{
			controller.pushScreen(controller.currentForm);
			short index = clubData.rank;
			name = clubData.contactEmails[index];
			age = String.valueOf(clubData.contactAges[index]);
			gender = clubData.contactGenders[index];
			town = clubData.contactCities[index];
			mobile = clubData.contactCountries[index];
			email = clubData.contactBios[index];
			
			title = "Edit Contact";
		}
		else
		{
			accountStore.loadVclub();
			title = "New Contact";
		}
		
		form = new Form(title);
		
		form.append(new TextField("Club:", edit ? clubData.contactNames[clubData.rank] : name, 30, TextField.ANY));
		form.append(new TextField("Member Name:", name, 30, TextField.ANY));
		form.append(new TextField("Age:", age, 30, TextField.NUMERIC));
		ChoiceGroup cg = new ChoiceGroup("Gender:",
				ChoiceGroup.EXCLUSIVE, UserProfile.GENDERS, null);
		
		// The gender code maps straight to the choice index, so any code other than 0 shows the
		// second entry.
		if (gender == 0)
		{
			cg.setSelectedIndex(0, true);
		}
		else
		{
			cg.setSelectedIndex(1, true);
		}
		form.append(cg);
		
		form.append(new TextField("Town:", town, 30, TextField.ANY));
		form.append(new TextField("Mobile:", mobile, 30, TextField.PHONENUMBER));
		form.append(new TextField("Email:", email, 30, TextField.EMAILADDR));
		
		// commands
		if (edit)
		{
			form.addCommand(MainController.saveAlternateCommand);
		}
		else
		{
			form.addCommand(MainController.saveCommand);
		}
		
		form.addCommand(MainController.backCommand);
		form.setCommandListener(this);
		
		controller.currentForm = form;
		controller.screenState = 119;
		display.setCurrent(form);
	}
	
	/**
	 * Items are read from position 0 in the order showContactForm appended them. An age that does
	 * not parse stays 0. Choice index 1 is stored as gender 1 and anything else as 0. An update
	 * passes contactIds[rank] so the store changes that record instead of adding one.
	 */
	private void saveContact(Form f, boolean update)
	{
		int index = 0;
		String club = ((TextField) f.get(index++)).getString().trim();
		String name = ((TextField) f.get(index++)).getString().trim();
		String age = ((TextField) f.get(index++)).getString().trim();
		String town = "";
		String mobile = "";
		String email = "";
		int age2 = 0;
		
		if (age != "")
		{
			try
			{
				age2 = Integer.parseInt(age);
			}
			catch (NumberFormatException nfe)
			{
				;
			}
		}
		
		byte gender = (byte) ((ChoiceGroup) f.get(index++)).getSelectedIndex();
		byte gender2 = 0;
		
		if (gender == 1)
		{
			gender2 = 1;
		}
		
		town = ((TextField) f.get(index++)).getString().trim();
		mobile = ((TextField) f.get(index++)).getString().trim();
		email = ((TextField) f.get(index++)).getString().trim();
		
		boolean hasErrors = false;
		String error = "";
		
		if (club.equals(""))
		{
			hasErrors = true;
			error = "Club name.";
		}
		else if (name.equals(""))
		{
			hasErrors = true;
			error = " Member Name.";
		}
		
		if (hasErrors)
		{
			controller.showAlert("Error", "Enter a " + error, AlertType.ERROR,
					false, null, true, this);
			return;
		}
		
		if (update)
		{
			accountStore.saveContact(club, name, age2, (byte) gender2,
					town, mobile, email, clubData.contactIds[clubData.rank],
				true, false, false);
		}
		else
		{
			accountStore.saveContact(club, name, age2, (byte) gender2,
					town, mobile, email, 0, false, false, false);
		}
		
		// goBack leaves the contact form, then the list is rebuilt so it shows the saved change,
		// and the confirmation alert returns to that new list.
		controller.goBack((byte) -1);
		Displayable next = showContactsList(false, false, false);
		controller.showAlert("Saved", "Contact Saved",
				AlertType.INFO, false, next, true, this);
	}
	
	/**
	 * rank records the contact so that Edit (showContactForm) and the delete flow act on the same
	 * index.
	 */
	private void showContactDetail(byte index)
	{
		clubData.rank = (short) index;
		Form form = null;
		String title = "View";
		
		form = new Form(title);
		form.append(new StringItem("Club:", clubData.contactNames[index]));
		form.append(new StringItem("Member Name:", clubData.contactEmails[index]));
		form.append(new StringItem("Age:", "" + clubData.contactAges[index]));
		String gender = "Male";
		
		if (clubData.contactGenders[index] == 1)
		{
			gender = "Female";
		}
		
		form.append(new StringItem("Gender:", gender));
		form.append(new StringItem("Town:", clubData.contactCities[index]));
		form.append(new StringItem("Mobile:", clubData.contactCountries[index]));
		form.append(new StringItem("Email:", clubData.contactBios[index]));
		
		// commands
		form.addCommand(MainController.editCommand);
		form.addCommand(MainController.backCommand);
		form.setCommandListener(this);
		
		controller.currentForm = form;
		controller.screenState = 120;
		display.setCurrent(form);
	}

	/**
	 * The store deletes by contactIds, not by list position. After that the profile is reset and
	 * the list rebuilt, so the indices shown match the store again.
	 */
	private void deleteContact(byte index)
	{
		short contactId = clubData.contactIds[index];
		accountStore.saveContact("", "", 0, (byte) 0, "", "", "", contactId, false, true, false);
		controller.goBack((byte) -1);
		clubData.reset();
		
		showContactsList(false, false, false);
	}
	
	/**
	 * 0 opens the number form, 1 sends to all saved contacts, and from 2 on the index is a contact
	 * at index - 2.
	 */
	private void handleContactChoice(byte index)
	{
		controller.pushScreen(controller.currentList);
		
		if (index == 0)
		{
			showNumberForm();
		}
		else if (index == 1)
		{
			sendSmsToContacts();
		}
		else
		{
			sendSmsToContact((byte) (index - 2));
		}
	}
	
	/**
	 * No pushScreen here because buildLeaveForm pushes the list itself. 0 asks for a member name,
	 * 1 posts to the noticeboard, and from 2 on the recipient is contactEmails[index - 2].
	 */
	private void handleMessageChoice(byte index)
	{
		if (index == 0)
		{
			buildLeaveForm(false, true, "", false);
		}
		else if (index == 1)
		{
			buildLeaveForm(false, true, "", true);
		}
		else
		{
			buildLeaveForm(false, false, clubData.contactEmails[(byte) (index - 2)], false);
		}
	}
	
	/**
	 * Offsets match the three fixed email entries: 0 a member name, 1 an email address, 2 all club
	 * members, and from 3 on the contact at index - 3.
	 */
	private void handleEmailChoice(byte index)
	{
		if (index == 0)
		{
			showEmailForm(false, true, "", false);
		}
		else if (index == 1)
		{
			showEmailForm(true, false, "", false);
		}
		else if (index == 2)
		{
			showEmailForm(false, true, "", true);
		}
		else
		{
			showEmailForm(false, false, clubData.contactEmails[(byte) (index - 3)], false);
		}
	}
	
	/**
	 * Layout: 0 club choice, 1 recipient, 2 subject, 3 attachment note. submitEmail reads by these
	 * positions, and attachImageToEmail replaces item 3. The command added (cmdNext, cmdNext2 or
	 * cmdNext3) tells submitEmail which kind of recipient item 1 holds.
	 */
	private void showEmailForm(boolean byAddress, boolean single, String emailAddr, boolean all)
	{
		controller.pushScreen(controller.currentList);
		
		Form form = new Form("Send E-Mail");
		form.append(buildClubChoice());
		
		if (all)
		{
			form.append(new StringItem("To:", "All Club Members"));
		}
		else if (byAddress)
		{
			form.append(new TextField("E-Mail Address:", emailAddr, 100, TextField.ANY));
		}
		else if (single)
		{
			form.append(new TextField("Member Name:", emailAddr, 50, TextField.ANY));
		}
		else
		{
			short rank = clubData.rank;
			
			if (emailAddr.equals(""))
			{
				emailAddr = clubData.inviteNames[rank];
			}
			
			form.append(new StringItem("To:", emailAddr));
		}
		form.append(new TextField("Subject:", "", 250, TextField.ANY));
		
		if (videoCapture != null && videoCapture.snapshot != null)
		{
			form.append("** Image Attached.");
		}
		else
		{
			form.append("");
		}
		
		if (all)
		{
			form.addCommand(cmdNext2);
		}
		else if (byAddress)
		{
			form.addCommand(cmdNext3);
		}
		else
		{
			form.addCommand(cmdNext);
		}
		
		form.addCommand(cmdAttachPicture);
		form.addCommand(MainController.backCommand);
		form.setCommandListener(this);
		
		controller.currentForm = form;
		controller.screenState = 112;
		display.setCurrent(form);
	}
	
	/**
	 * goBack(112) returns to the email form pushed before the camera screens. Item 3 is the
	 * attachment note that showEmailForm appended.
	 */
	private void attachImageToEmail()
	{
		controller.goBack((byte) 112);
		
		if (videoCapture != null && videoCapture.snapshot != null)
		{
			controller.currentForm.set(3, new StringItem("", "** Image Attached."));
		}
	}
	
	/**
	 * Builds the email map without the body and stores it in settingsMap with status 16 (one
	 * recipient) or 17 (all members). The message TextBox then collects the text, and
	 * sendTypedMessage sends it. Without a snapshot a one-byte array and an empty type are sent in
	 * place of the picture.
	 */
	private void submitEmail(Form f, boolean all, boolean byAddress)
	{
		if (clubData.userRoles == null || clubData.userRoles.length == 0)
		{
			controller.showAlert("Error", "No Clubs Saved. Click Refresh to download a list of your Clubs.",
						AlertType.ERROR, false, null, true, this);
			return;
		}
		
		ChoiceGroup cg = (ChoiceGroup) f.get(0);
		int index2 = cg.getSelectedIndex();
		String club = clubData.userRoles[index2];
		Item item = f.get(1);
		String toUsername = "";
		String emailAddr = "";
		
		if (!all)
		{
			if (byAddress)
			{
				if (item instanceof TextField)
				{
					emailAddr = ((TextField) item).getString().trim();
				}
				else
				{
					emailAddr = ((StringItem) item).getText();
				}
			}
			else if (item instanceof TextField)
			{
				toUsername = ((TextField) item).getString().trim();
			}
			else
			{
				toUsername = ((StringItem) item).getText();
			}
		}
		
		String subject = ((TextField) f.get(2)).getString().trim();
		accountStore.loadPersonal();
		String fromEmail = clubData.country;
		
		if (subject.equals(""))
		{
			controller.showAlert("Error", "Enter a subject.", AlertType.ERROR,
					false, null, true, this);
			return;
		}
		
		if (fromEmail.equals(""))
		{
			controller.showAlert("Error", "Enter an email address in your Profile.", AlertType.ERROR,
					false, null, true, this);
			return;
		}
		
		Hashtable map = new Hashtable();
		clubData.statusCode = 16;
		
		if (all)
		{
			clubData.statusCode = 17;
		}
		else
		{
			map.put("toUsername", toUsername);
			map.put("email", emailAddr);
		}
		
		map.put("fromEmail", fromEmail);
		map.put("subject", subject);
		map.put("club", club);
		
		if (videoCapture != null && videoCapture.snapshot != null)
		{
			map.put("file_type", videoCapture.encoding);
			map.put("photo_bytes", videoCapture.snapshot);
		}
		else
		{
			map.put("photo_bytes", new byte[1]);
			map.put("file_type", "");
		}
		
		clubData.settingsMap = map;
		showMessageBox();
	}
	
	/**
	 * The email form is pushed first so that Back or an error alert returns to it.
	 */
	private void showMessageBox()
	{
		controller.pushScreen(controller.currentForm);
		
		TextBox textBox = null;
		textBox = new TextBox("Message", "", 2048, TextField.ANY);
		
		textBox.addCommand(cmdSendText);
		textBox.addCommand(MainController.backCommand);
		textBox.setCommandListener(this);
		
		display.setCurrent(textBox);
	}
	
	/**
	 * Works only after submitEmail has stored settingsMap and statusCode, because the text is
	 * added to that map and the stored status is used as the request type.
	 */
	private void sendTypedMessage(String text)
	{
		if (text.equals(""))
		{
			controller.showAlert("Error", "Enter a message.", AlertType.ERROR,
					false, null, true, this);
			return;
		}
		
		Hashtable map = clubData.settingsMap;
		map.put("message", text);
		
		sendRequest(map, clubData.statusCode);
	}
	
	/**
	 * Sets no state code, because cmdSendSms is recognised in commandAction by the command alone.
	 */
	private void showNumberForm()
	{
		Form form = null;
		
		form = new Form("Choose Contact");
		form.append("Enter a contact number below\n");
		form.append(new TextField("Number:", "", 30, TextField.PHONENUMBER));
		
		// commands
		form.addCommand(cmdSendSms);
		form.addCommand(MainController.backCommand);
		form.setCommandListener(this);
		
		controller.currentForm = form;
		display.setCurrent(form);
	}

	/**
	 * Sends the invitation or profile text chosen earlier by clubAction, through the same SMS path
	 * as the contact entries.
	 */
	private void sendSmsToNumber(Form f)
	{
		String number = ((TextField) f.get(1)).getString();
		String text = buildInviteText();
		String[] numbers = { number };
		
		startSmsSend(numbers, text, (byte) 1);
	}
	
	/**
	 * contactCountries holds the saved mobile numbers, the same field showContactDetail labels as
	 * Mobile. The message goes to every one of them.
	 */
	private void sendSmsToContacts()
	{
		if ((clubData.contactCountries == null) || (clubData.contactCountries.length == 0))
		{
			controller.showAlert("No Contacts", "No contacts have been saved.", AlertType.WARNING,
					false, null, true, this);
		}
		else
		{
			String text = buildInviteText();
			startSmsSend(clubData.contactCountries, text, (byte) 1);
		}
	}
	
	private void sendSmsToContact(byte index)
	{
		String text = buildInviteText();
		String[] numbers = { clubData.contactCountries[index] };
		startSmsSend(numbers, text, (byte) 1);
	}
	
	/**
	 * For an invitation the code is the first five characters of the lowercased hex digest
	 * (HashUtil) of the lowercased club name followed by a fixed suffix. Clubs whose names differ
	 * only in case therefore get the same code. A clubAction other than 2 or 3 returns an empty
	 * text.
	 */
	private String buildInviteText()
	{
		String text = "";
		
		if (clubAction == 2)
		{
			new HashUtil();
			String s = clubName.toLowerCase() + "INVITE_CODE_SALT";
			String code = HashUtil.toHex(HashUtil.digest(s.getBytes()));
			System.out.println(code);
			code = code.substring(0, 5).toLowerCase();
			text = "I invite u 2 my Club Mobile Community \"" + clubName + "\".\n"
					+ "Code:\"" + code + "\"\n"
					+ "Download Club free here: \n"
					+ "http://www.teamapp.example/m.jad";
		}
		else if (clubAction == 3)
		{
			text = buildProfileText();
		}
		
		System.out.println(text);
		System.out.println("Length: " + text.length());
		return text;
	}
	
	/**
	 * Age is worked out from the stored birth timestamp in seconds and then reduced by one if this
	 * year's birthday is still ahead. For example, born 15 Aug 1990 and today 10 Mar 2024 gives
	 * 2024 - 1990 = 34, and month 3 < 8 makes it 33.
	 */
	private String buildProfileText()
	{
		accountStore.loadPersonal();
		int timeStamp = this.clubData.age;
		byte gender = this.clubData.sizeCode;
		String countryName = this.clubData.name;
		String mobile = this.clubData.city;
		String email = this.clubData.country;
		// This local array hides the clubData field, which is why the profile reads above go
		// through this.clubData.
		String[] clubData = accountStore.loadVclub();
		String username = "";
		
		if (clubData != null)
		{
			username = clubData[0];
		}
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(timeStamp * 1000L));
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		calendar.setTime(new Date());
		int currentYear = calendar.get(Calendar.YEAR);
		int currentMonth = calendar.get(Calendar.MONTH) + 1;
		int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
		int age = currentYear - year;
		
		// not had this year's birthday yet
		if (currentMonth < month)
		{
			--age;
		}
		else if (currentMonth == month && currentDay < day)
		{
			--age;
		}
		
		String genderLetter = "m";
		
		if (gender == 1)
		{
			genderLetter = "f";
		}
		
		StringBuffer sb = new StringBuffer();
		sb.append("Clubs Profile: ");
		sb.append("\n");
		sb.append("Username: ");
		sb.append(username);
		sb.append("\n");
		sb.append("A/S/L: ");
		sb.append(age);
		sb.append("/");
		sb.append(genderLetter);
		sb.append("/");
		sb.append(countryName);
		sb.append("\n");
		sb.append("Mobile: ");
		sb.append(mobile);
		sb.append("\n");
		sb.append("E-mail: ");
		sb.append(email);
		sb.append("\n");
		sb.append("www.teamapp.example");
		return sb.toString();
	}
	
	/**
	 * The sender runs on its own thread while a cancellable progress canvas is shown. onSmsResult
	 * is the public callback that takes the display back and reports the outcome.
	 */
	private void startSmsSend(String[] mobiles, String message, byte nextMode)
	{
		ProgressCanvas progressCanvas = new ProgressCanvas();
		progressCanvas.addCommand(MainController.cancelCommand);
		progressCanvas.setCommandListener(this);
		
		if (nextMode == 1)
		{
			SmsSender smsSender = new SmsSender(mobiles, message, this, progressCanvas);
			smsThread = new Thread(smsSender);
		}
		
		display.setCurrent(progressCanvas);
		smsThread.start();
	}
	
	/**
	 * goBack removes the progress screen, and the alert returns to the screen found underneath.
	 */
	public void onSmsResult(boolean success)
	{
		Displayable next = controller.goBack((byte) -1);
		String title = "SMS Result";
		String text = "SMS sent.";
		
		if (!success)
		{
			text = "SMS not sent.";
		}
		
		controller.showAlert(title, text, AlertType.INFO, false, next, true, this);
	}
	
	/**
	 * Filled with the saved username when one exists. submitLogin handles Save under state 52.
	 */
	public void showLoginForm()
	{
		Form form = new Form("Username/Password");
		String[] data = accountStore.loadVclub();
		String username = "";
		
		if (data != null)
		{
			username = data[0];
		}
		
		form.append("Please enter your Clubs username and password below\n");
		form.append(new TextField("Username:", username, 30, TextField.ANY));
		form.append(new TextField("Password:", "", 30, TextField.ANY|TextField.PASSWORD));
		
		// commands
		form.addCommand(MainController.saveCommand);
		form.addCommand(MainController.backCommand);
		form.setCommandListener(this);
		
		controller.currentForm = form;
		controller.screenState = 52;
		display.setCurrent(form);
	}
	
	/**
	 * Credentials are saved with the stored club name kept. The selection in currentList and the
	 * state under the login form then decide what follows. From screen 31, entry 4 only saves and
	 * entry 3 starts a login task. Otherwise the deferred request in settingsMap and statusCode,
	 * which sendRequest stored when it found no login, is sent again with the new credentials.
	 */
	private void submitLogin(Form f)
	{
		String username = ((TextField) f.get(1)).getString();
		String password = ((TextField) f.get(2)).getString();
		
		if (username.equals("") || password.equals(""))
		{
			controller.showAlert("Username/Password", "Please enter both username and password",
					AlertType.INFO, false, null, true, this);
			return;
		}
		
		String[] data = accountStore.loadVclub();
		String clubName = "";
		
		if (data != null)
		{
			clubName = data[2];
		}
		
		accountStore.saveVclub(username, password, clubName, false);
		
		byte index = (byte) controller.currentList.getSelectedIndex();
		byte previousState = controller.peekScreenState();
		
		if (index == 4 && previousState == 31)
		{
			Displayable next = controller.goBack((byte) -1);
			controller.showAlert("Username/Password", "Username & Password saved",
					AlertType.INFO, false, next, true, this);
			return;
		}
		
		if (index == 3 && previousState == 31)
		{
			startLoginTask((byte) 0);
			return;
		}
		
		String[] info = accountStore.loadVclub();
		Hashtable map = clubData.settingsMap;
		map.put("username", info[0]);
		map.put("password", info[1]);
		
		sendRequest(map, clubData.statusCode);
	}
	
	/**
	 * A saved record with a non-empty password starts the login task at once. Otherwise the login
	 * form is shown first.
	 */
	public void checkLogin()
	{
		String[] data = accountStore.loadVclub();
		
		if ((data != null) && !(data[1].equals("")))
		{
			startLoginTask((byte) 0);
		}
		else
		{
			showLoginForm();
		}
	}

	/**
	 * Uses the ClubSyncTask constructor without a request map. Like sendRequest, it sets state 69
	 * so that cancel on the progress canvas reaches cancelRequest.
	 */
	private void startLoginTask(byte nextMode)
	{
		ProgressCanvas progressCanvas = new ProgressCanvas();
		progressCanvas.addCommand(MainController.cancelCommand);
		progressCanvas.setCommandListener(this);
		serverRequest = new ClubSyncTask(controller, this,
				accountStore, clubData, countryData,
				progressCanvas, nextMode);
		
		controller.screenState = 69;
		display.setCurrent(progressCanvas);
		requestThread = new Thread(serverRequest);
		requestThread.start();
	}
	
	/**
	 * Every request goes through here. The saved username and password are added when the map
	 * lacks them or holds an empty password. Types 9, 10, 14, 19, 20, 21, 23 and 25 may go out
	 * without a login. Any other type without one stores the map and type and shows the login
	 * form, and submitLogin then resends them.
	 */
	private void sendRequest(Hashtable map, byte requestStatus)
	{
		String[] info = null;
		
		// fill in the saved login where the request lacks one
		if (!map.containsKey("username") || !map.containsKey("password")
				|| (map.containsKey("password")
					&& ((String) map.get("password")).equals("")))
		{
			info = accountStore.loadVclub();
			
			// The saved login is copied only if its password is non-empty, or if the request type
			// is one of those allowed without a login, in which case a blank password is passed
			// along.
			if ((info != null) && (!info[1].equals("") || requestStatus == 25
					|| requestStatus == 23 || requestStatus == 9 || requestStatus == 10
					|| requestStatus == 21 || requestStatus == 20 || requestStatus == 19
					|| requestStatus == 14))
			{
				map.put("username", info[0]);
				map.put("password", info[1]);
			}
		}

		boolean noAccount = false;
		
		if ((requestStatus != 25 && requestStatus != 23 && requestStatus != 14
				&& requestStatus != 20 && requestStatus != 21
				&& requestStatus != 10 && requestStatus != 19 && requestStatus != 9)
		&& (!map.containsKey("username") || !map.containsKey("password")
				|| (map.containsKey("password")
				&& ((String) map.get("password")).equals(""))))
		{
			noAccount = true;
		}

		if (noAccount)
		{
			showLoginForm();
			clubData.settingsMap = map;
			clubData.statusCode = requestStatus;
		}
		else
		{
			ProgressCanvas progressCanvas = new ProgressCanvas();
			progressCanvas.addCommand(MainController.cancelCommand);
			progressCanvas.setCommandListener(this);
			
			serverRequest = new ClubSyncTask(controller, this,
					progressCanvas, clubData, accountStore, countryData, map,
						requestStatus);
						
			// State 69 is set before the thread starts, so a cancel pressed on the progress canvas
			// is routed to cancelRequest.
			controller.screenState = 69;
			display.setCurrent(progressCanvas);
			requestThread = new Thread(serverRequest);
			requestThread.start();
		}
	}
	
	/**
	 * Each label is "name age/F|M", with "/blog" added when clubMuted is set. Members with
	 * clubJoined get the framed icon, matching the photo commands in showMemberDetail. With no
	 * members it goes back and returns that screen, which onConnectResult then shows under its
	 * alert.
	 */
	private Displayable showClubMembersList()
	{
		Command[] commands = { MainController.selectCommand, cmdRefresh, MainController.backCommand };
		
		String[] elements = null;
		String[] imageNames = null;
		
		if ((clubData.inviteNames != null) && (clubData.inviteNames.length > 0))
		{
			short room = (short) clubData.inviteNames.length;
			elements = new String[room];
			imageNames = new String[room];
			StringBuffer sb = new StringBuffer();
			
			for (short j = 0; j < room; ++j)
			{
				sb.append(clubData.inviteNames[j]);
				sb.append(" ");
				sb.append(clubData.clubIds[j]);
				sb.append("/");
				sb.append(clubData.clubLevels[j] == 1 ? "F" : "M");
				
				if (clubData.clubJoined[j])
				{
					imageNames[j] = "person_frame.png";
				}
				else
				{
					imageNames[j] = "person.png";
				}
				
				if (clubData.clubMuted[j])
				{
					sb.append("/blog");
				}
				
				elements[j] = sb.toString();
				sb.delete(0, sb.length());
			}

			controller.currentList = MainController.createList("Club Members", elements,
					imageNames, commands, false, false, this);
			
			controller.screenState = 105;
			display.setCurrent(controller.currentList);
			return controller.currentList;
		}
		else
		{
			return controller.goBack((byte) -1);
		}
	}
	
	/**
	 * The cached avatarImage is shown only when imageName matches this member's photo for the mood
	 * it was fetched with. That way a picture downloaded for a different member or slot is not
	 * shown. Email and mobile are replaced by "hidden" when messageReadFlags is set, and rank is
	 * stored for the commands on this form.
	 */
	private Displayable showMemberDetail(short index)
	{
		controller.pushScreen(controller.currentList);
		Displayable display = null;
		
		if ((clubData.inviteNames != null) && (clubData.inviteNames.length > 0))
		{
			Form form = new Form("Member");
			
			if (clubData.avatarImage != null
					&& ((clubData.imageName.equals(clubData.photoNames[index])
					&& clubData.mood == 0)
					|| (clubData.imageName.equals(clubData.photoUrls[index])
					&& clubData.mood == 1)
					|| (clubData.imageName.equals(clubData.messageTexts[index])
					&& clubData.mood == 2)))
			{
				form.append(new ImageItem("", clubData.avatarImage, ImageItem.LAYOUT_CENTER |
						ImageItem.LAYOUT_NEWLINE_AFTER, null));
			}
			
			StringItem si = null;
			
			String club = null;
			
			if (clubData.clubCodes[index].equals(""))
			{
				club = clubData.searchText;
			}
			else
			{
				club = clubData.clubCodes[index];
			}
			
			si = new StringItem("Club:", club);
			si.setLayout(Item.LAYOUT_DEFAULT);
			form.append(si);
			
			form.append(new StringItem("Member Name:", clubData.inviteNames[index]));
			form.append(new StringItem("Age:", "" + clubData.clubIds[index]));
			
			String gender = "Male";
			
			if (clubData.clubLevels[index] == 1)
			{
				gender = "Female";
			}
			
			form.append(new StringItem("Gender:", gender));
			
			form.append(new StringItem("Description:", clubData.friendIds[index]));
			form.append(new StringItem("Town:", clubData.clubOwners[index]));

			String country = countryData.lookupName(clubData.messageSenders[index]);
			form.append(new StringItem("Country:", country));
			
			form.append(new StringItem("Weight:", clubData.clubRatings[index] + "kg"));
			form.append(new StringItem("Height:", clubData.clubDistances[index] + "m"));
			
			String email = clubData.messageTimes[index];
			String mobile = clubData.friendNames[index];
			
			if (clubData.messageReadFlags[index])
			{
				mobile = "hidden";
				email = "hidden";
			}
			
			form.append(new StringItem("E-mail:", email));
			form.append(new StringItem("Mobile:", mobile));
			
			String hasPhoto = "no";
			
			if (clubData.clubJoined[index])
			{
				hasPhoto = "yes";
				form.addCommand(cmdGetPhoto1);
				form.addCommand(cmdGetPhoto2);
			}
			
			if (clubData.clubMuted[index])
			{
				form.addCommand(cmdViewBlog);
			}
			
			form.append(new StringItem("Photo Available:", hasPhoto));
			clubData.rank = index;
			
			form.addCommand(cmdSendMessage);
			form.addCommand(cmdAddContact);
			form.addCommand(MainController.backCommand);
			form.setCommandListener(this);
			controller.currentForm = form;
			
			controller.screenState = 106;
			this.display.setCurrent(form);
			display = form;
		}
		return display;
	}
	
	/**
	 * An empty name stops here with an alert. The name and mood are recorded before request 20 so
	 * the detail screen can match the image once it arrives, and onConnectResult reads imageType
	 * back from the task's parameters to pick which detail screen to rebuild.
	 */
	private void showMemberImage(String photoName, byte mood)
	{
		if (photoName.equals(""))
		{
			controller.showAlert("Error", "No image exists", AlertType.ERROR,
					false, null, true, this);
			return;
		}
		
		clubData.avatarImage = null;
		clubData.imageName = photoName;
		clubData.mood = mood;
		
		Hashtable map = new Hashtable();
		map.put("imageName", photoName);
		map.put("imageType", new Byte(mood));
		
		sendRequest(map, (byte) 20);
	}
	
	/**
	 * Looks up the sender of the open message in tagNames. The member cache and searchText are
	 * cleared, and onConnectResult shows the type 21 result as member index 0.
	 */
	private void requestMemberDetail()
	{
		short rank = clubData.rank;
		String username = clubData.tagNames[rank];
		clubData.searchText = "";
		clubData.inviteNames = null;
		
		Hashtable map = new Hashtable();
		map.put("memberUsername", username);
		
		sendRequest(map, (byte) 21);
	}

	/**
	 * Layout: 0 club choice, 1 recipient, 2 message, which is the order sendClubMessage reads. The
	 * saved last message (info[1] recipient, info[2] text) fills the name and text, so an unsent
	 * or failed message can be edited and sent again.
	 */
	private Displayable buildLeaveForm(boolean reply, boolean enterName, String toName, boolean noticeboard)
	{
		controller.pushScreen(controller.currentList);
		Form form = new Form("Leave Message");
		String[] info = accountStore.loadClubMessage();
		
		form.append(buildClubChoice());
		
		if (noticeboard)
		{
			form.append(new StringItem("To:", "Club Noticeboard"));
		}
		else if (enterName && !reply)
		{
			if (toName.equals(""))
			{
				toName = info[1];
			}
			
			form.append(new TextField("Member Name:", toName, 20, TextField.ANY));
		}
		else
		{
			short rank = clubData.rank;
			
			if (reply)
			{
				toName = clubData.tagNames[rank];
			}
			else if (toName.equals(""))
			{
				toName = clubData.inviteNames[rank];
			}
			
			form.append(new StringItem("To:", toName));
		}
		form.append(new TextField("Message:", info[2], 250, TextField.ANY));

		if (noticeboard)
		{
			form.addCommand(cmdSendToAll);
		}
		else
		{
			form.addCommand(cmdSend);
		}
		
		form.addCommand(MainController.backCommand);
		form.setCommandListener(this);
		
		controller.currentForm = form;
		controller.screenState = 107;
		display.setCurrent(form);
		
		return form;
	}
	
	/**
	 * Status 12 posts to the noticeboard and 6 sends to one member. The message is saved as the
	 * last one before sending, so buildLeaveForm and showLastMessage can show it again whatever
	 * the result.
	 */
	private void sendClubMessage(Form f, boolean all)
	{
		if (clubData.userRoles == null || clubData.userRoles.length == 0)
		{
			controller.showAlert("Error", "No Clubs Saved. Click Refresh to download a list of your Clubs.",
						AlertType.ERROR, false, null, true, this);
			return;
		}
		
		int index = 0;
		ChoiceGroup cg = (ChoiceGroup) f.get(index++);
		int index2 = cg.getSelectedIndex();
		String club = clubData.userRoles[index2];
		String username = "";
		Item item = f.get(index++);
		
		if (!all)
		{
			if (item instanceof TextField)
			{
				username = ((TextField) item).getString().trim();
			}
			else
			{
				username = ((StringItem) item).getText();
			}
		}
		
		String message = ((TextField) f.get(index++)).getString().trim();
		
		if (message.equals(""))
		{
			controller.showAlert("Error", "Enter a message.", AlertType.ERROR,
					false, null, true, this);
			return;
		}

		String username2 = "";
		
		if (!all)
		{
			username2 = username;
		}
		
		accountStore.saveClubMessage(username2, message);
		
		Hashtable map = new Hashtable();
		byte statusCode = 12;
		
		if (!all)
		{
			statusCode = 6;
			map.put("toUsername", username);
		}
		
		map.put("message", message);
		map.put("club", club);
		
		sendRequest(map, statusCode);
	}

	/**
	 * The new contact takes the member's club, name, age, gender and town from the downloaded list
	 * at rank. Mobile and email are left empty.
	 */
	private void addMemberContact()
	{
		short index = clubData.rank;
		String club = clubData.memberClub;
		String name = clubData.inviteNames[index];
		int age = clubData.clubIds[index];
		byte gender = clubData.clubLevels[index];
		String town = clubData.clubOwners[index];
		
		accountStore.saveContact(club, name, age, gender, town, "", "", 0, false, false, false);
		
		controller.showAlert("Added", name + " added to Contact list.",
			AlertType.INFO, false, null, true, this);
	}

	/**
	 * Its seven entries are handled by handleCommunicationsMenu under state 109.
	 */
	public void showCommunicationsMenu()
	{
		Command[] commands = { MainController.selectCommand, MainController.backCommand };
		
		String[] elements =
		{
			"Training",
			"Fixtures",
			"Club Events",
			"SMS Profile",
			"E-Mail",
			"Mobile Blog",
			"Club Messages"
		};

		String[] imageNames = { "envelope_s.png" };
		
		controller.currentList = MainController.createList("Communications", elements, imageNames,
				commands, false, false, this);
		
		controller.screenState = 109;
		display.setCurrent(controller.currentList);
	}
	
	/**
	 * The three date forms use states 13, 15 and 11, which are also states where
	 * commandAction(Command, Item) allows the club refresh. SMS Profile sets clubAction 3, so
	 * whichever contact is chosen next receives buildProfileText.
	 */
	private void handleCommunicationsMenu(byte index)
	{
		controller.pushScreen(controller.currentList);
		
		if (index == 0)
		{
			showDateRangeForm((byte) 13, "Training",
					"training schedules", cmdGetTraining);
		}
		else if (index == 1)
		{
			showDateRangeForm((byte) 15, "Fixture",
					"fixtures", cmdGetFixtures);
		}
		else if (index == 2)
		{
			showDateRangeForm((byte) 11, "Event",
					"events", cmdGetEvents);
		}
		else if (index == 3)
		{
			clubAction = 3;
			showContactsList(true, false, false);
		}
		else if (index == 4)
		{
			showContactsList(true, false, true);
		}
		else if (index == 5)
		{
			showBlogMenu();
		}
		else if (index == 6)
		{
			showMessagesMenu();
		}
	}
	
	private void showMessagesMenu()
	{
		Command[] commands = { MainController.selectCommand, MainController.backCommand };
		
		String[] elements = { "Leave Messages", "Last Message Sent",
				"View Noticeboard", "Get New Messages", "Get Last 20 Received",
				"Get Last 20 Sent" };

		String[] imageNames = { "myitem.png", "envelope_s.png",
				"down.png", "down.png", "down.png", "down.png" };
		
		controller.currentList = MainController.createList("Messages", elements,
				imageNames, commands, false, false, this);
		
		controller.screenState = 40;
		display.setCurrent(controller.currentList);
	}
	
	/**
	 * Each message view sends its own request type: 15 noticeboard, 7 new, 8 last received, 13
	 * last sent. showMessageDetail labels the sender or recipient by that type.
	 */
	private void handleMessagesMenu(byte index)
	{
		controller.pushScreen(controller.currentList);
		
		switch (index)
		{
		case 0:
			showContactsList(true, true, false);
			break;
		case 1:
			showLastMessage();
			break;
		case 2:
			requestMessages((byte) 15);
			break;
		case 3:
			requestMessages((byte) 7);
			break;
		case 4:
			requestMessages((byte) 8);
			break;
		case 5:
			requestMessages((byte) 13);
			break;
		}
	}
	
	/**
	 * loadClubMessage gives time at 0, recipient at 1 and text at 2. An empty time string leaves
	 * the date blank instead of being parsed.
	 */
	private void showLastMessage()
	{
		Form form = new Form("Last Message");
		String[] info = accountStore.loadClubMessage();
		String timeText = "";
		
		if (!info[0].equals(""))
		{
			long time = Long.parseLong(info[0]);
			timeText = MainController.formatDate(time, true, false)
							+ " " + MainController.formatTime(time, false);
		}
		
		form.append(new StringItem("To:", info[1]));
		form.append(new StringItem("Date:", timeText));
		form.append(new StringItem("Message:", info[2]));
		
		// commands
		form.addCommand(MainController.backCommand);
		form.setCommandListener(this);
		
		controller.currentForm = form;
		display.setCurrent(form);
	}
	
	/**
	 * The type is kept in statusCode. With a saved login, a confirmation alert (state 43) waits
	 * and its OK calls resendRequest. With none, the request goes straight to sendRequest, which
	 * for these types shows the login form.
	 */
	private void requestMessages(byte requestType)
	{
		clubData.statusCode = requestType;
		boolean loggedIn = checkLoginState();
		
		if (!loggedIn)
		{
			resendRequest();
		}
	}
	
	/**
	 * tagNames is cleared so the messages list shows only the new download.
	 */
	private void resendRequest()
	{
		clubData.tagNames = null;
		sendRequest(new Hashtable(), clubData.statusCode);
	}
	
	private boolean checkLoginState()
	{
		String[] info = accountStore.loadVclub();
		boolean displayLogin = false;
		
		if (info != null)
		{
			displayLogin = true;
			StringBuffer sb = new StringBuffer();
			sb.append("Username: ");
			sb.append(info[0]);
			sb.append(". Contact Clubs?");
			controller.showAlert("Continue?", sb.toString(), AlertType.INFO,
					true, null, true, this);
			
			controller.screenState = 43;
		}
		return displayLogin;
	}
	
	/**
	 * Select is added only when there are messages, so the "No Messages" placeholder cannot be
	 * opened. Dates and times come from tagCounts, in seconds, as showMessageDetail treats them.
	 */
	private Displayable showMessagesList()
	{
		Command[] commands = { MainController.backCommand };
		String[] elements = { "No Messages" };
		
		if ((clubData.tagNames != null) && clubData.tagNames.length > 0)
		{
			short room = (short) clubData.tagNames.length;
			elements = new String[room];
			
			StringBuffer sb = new StringBuffer();
			
			for (short j = 0; j < room; ++j)
			{
				sb.append(clubData.tagNames[j]);
				sb.append(" ");
				sb.append(MainController.formatDate(clubData.tagCounts[j], false, true));
				sb.append(" ");
				sb.append(MainController.formatTime(clubData.tagCounts[j], false));
				
				elements[j] = sb.toString();
				sb.delete(0, sb.length());
			}
			
			commands = new Command[] { MainController.selectCommand,
					MainController.backCommand };
		}
		
		String[] imageNames = { "myitem.png" };
		
		controller.currentList = MainController.createList("Messages", elements,
			imageNames, commands, false, false, this);
		
		controller.screenState = 108;
		display.setCurrent(controller.currentList);
		return controller.currentList;
	}
	
	/**
	 * The label depends on the last task: type 13 lists sent messages, so the name is the
	 * recipient ("To"), and types 7, 8 and 15 are received ("From"). State 106 is shared with the
	 * member detail form, and rank keeps the message for Reply and View Profile.
	 */
	private void showMessageDetail(short index)
	{
		controller.pushScreen(controller.currentList);
		
		Form form = new Form("Message");
		
		String name = "User";
		
		if (serverRequest.actionCode == 13)
		{
			name = "To";
		}
		else if (serverRequest.actionCode == 8 ||
				serverRequest.actionCode == 7 ||
				serverRequest.actionCode == 15)
		{
			name = "From";
		}
		
		form.append(new StringItem(name + ":", clubData.tagNames[index]));
		form.append(new StringItem("From Club:", clubData.tagValues[index]));
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(clubData.tagCounts[index] * 1000L));
		
		String timeText = MainController.formatDate(clubData.tagCounts[index], true, false)
			+ " " + MainController.formatTime(clubData.tagCounts[index], false);
		
		form.append(new StringItem("Date:", timeText));
		form.append(new StringItem("Message:", clubData.giftNames[index]));
		
		clubData.rank = (short) index;
		
		// commands
		form.addCommand(cmdReply);
		form.addCommand(cmdViewProfile);
		form.addCommand(MainController.backCommand);
		form.setCommandListener(this);
		
		controller.currentForm = form;
		controller.screenState = 106;
		display.setCurrent(form);
	}
	
	/**
	 * The camera form is used only when the device reports supports.video.capture as "true".
	 * Otherwise a warning form is shown. The email and blog forms (types 5 and 3) are pushed so
	 * that attaching can goBack to them, and the capture screen runs under state 37.
	 */
	public void showImageCapture(byte imageUseTemp)
	{
		uploadType = imageUseTemp;
		
		if (imageUseTemp == 5 || imageUseTemp == 3)
		{
			controller.pushScreen(controller.currentForm);
		}
		
		Form form = null;
		String supportsVideoCapture = System.getProperty("supports.video.capture");
		
		if (supportsVideoCapture != null && supportsVideoCapture.equals("true"))
		{
			if (videoCapture == null)
			{
				videoCapture = new CameraCapture(this);
			}
			form = videoCapture.createPreview();
			form.addCommand(cmdCapture);
		}
		else
		{
			form = new Form("Warning");
			form.append("Your mobile device does not support image capture. Upload your photo online at " +
					controller.getInfoUrl());
		}

		// commands
		form.addCommand(MainController.backCommand);
		form.setCommandListener(this);
		controller.currentForm = form;
		
		controller.screenState = 37;
		display.setCurrent(form);
	}
	
	/**
	 * Capture runs on its own thread so the command callback returns right away. Errors are only
	 * printed, so a failed capture leaves the preview on screen.
	 */
	private void startCaptureThread()
	{
		(new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					videoCapture.capture();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		})).start();
	}

	/**
	 * Called with the captured image, or null when it cannot be shown. uploadType decides whether
	 * the user gets Attach, for a pending email or blog, or Upload.
	 */
	public void showPhotoPreview(Image image)
	{
		Form form = new Form("Your Photo");
		
		if (image != null)
		{
			form.append(new ImageItem("", image, ImageItem.LAYOUT_CENTER |
				ImageItem.LAYOUT_NEWLINE_AFTER, null));
		}
		else
		{
			String warning = "Image cannot be displayed.";
			form.append(warning);
		}

		// commands
		form.addCommand(MainController.backCommand);
		System.out.println("imageUseTemp:" + uploadType);
		
		if (uploadType == 5 || uploadType == 3)
		{
			form.addCommand(cmdAttach);
		}
		else
		{
			form.addCommand(cmdUpload);
		}
		
		form.setCommandListener(this);

		controller.currentForm = form;
		
		controller.screenState = 38;
		display.setCurrent(form);
	}
	
	/**
	 * Does nothing when no snapshot exists. The image type sent is uploadType, and the request
	 * type is 11.
	 */
	private void uploadPhoto(byte imageType)
	{
		if (videoCapture.snapshot != null)
		{
			Hashtable map = new Hashtable();
			map.put("imageType", new Byte(imageType));
			map.put("photo_bytes", videoCapture.snapshot);
			map.put("file_type", videoCapture.encoding);
			
			sendRequest(map, (byte) 11);
		}
	}
	
	/**
	 * Only choices 5 and 3 do something. Any other value leaves the preview showing.
	 */
	private void handlePhotoChoice(byte choice)
	{
		if (choice == 5)
		{
			attachImageToEmail();
		}
		else if (choice == 3)
		{
			attachPhotoToBlog();
		}
	}
	
	/**
	 * Its two entries are handled by handleBlogMenu under state 114: writing a blog entry and
	 * downloading your own entries.
	 */
	private void showBlogMenu()
	{
		Command[] commands = { MainController.selectCommand, MainController.backCommand };
		
		String[] elements = { "Add To Mobile Blog", "View My Mobile Blog" };
		String[] imageNames = { "myitem.png", "envelope_s.png" };
		
		controller.currentList = MainController.createList("Mobile Blog", elements,
			imageNames, commands, false, false, this);
		
		controller.screenState = 114;
		display.setCurrent(controller.currentList);
	}
	
	private void handleBlogMenu(byte index)
	{
		controller.pushScreen(controller.currentList);
		
		if (index == 0)
		{
			showBlogForm();
		}
		else if (index == 1)
		{
			requestMemberBlogs(true);
		}
	}
	
	/**
	 * The empty string at position 3 is the slot attachPhotoToBlog replaces with the attachment
	 * note. Title and text are read at 1 and 2.
	 */
	private void showBlogForm()
	{
		Form form = new Form("Mobile Blog");
		form.append("Enter your blog.");
		
		form.append(new TextField("Title:", "", 30, TextField.ANY));
		form.append(new TextField("Blog:", "", 1024, TextField.ANY));
		form.append("");
		
		// commands
		form.addCommand(MainController.backCommand);
		form.addCommand(cmdUploadBlog);
		form.addCommand(cmdAttachPicture);
		form.setCommandListener(this);
		
		controller.currentForm = form;
		controller.screenState = 116;
		display.setCurrent(form);
	}
	
	/**
	 * goBack(116) returns to the blog form that showImageCapture pushed.
	 */
	private void attachPhotoToBlog()
	{
		controller.goBack((byte) 116);
		
		if (videoCapture != null && videoCapture.snapshot != null)
		{
			controller.currentForm.set(3, new StringItem("", "** Image Attached."));
		}
	}

	/**
	 * Both checks run, so when title and text are both empty the text message is the one shown. A
	 * missing picture is sent as a one-byte array with an empty type, as in submitEmail.
	 */
	private void submitBlog(Form f)
	{
		String title = ((TextField) f.get(1)).getString().trim();
		String text = ((TextField) f.get(2)).getString().trim();
		
		boolean hasErrors = false;
		String error = null;
		
		if (title.equals(""))
		{
			hasErrors = true;
			error = "Enter a Title";
		}
		
		if (text.equals(""))
		{
			hasErrors = true;
			error = "Enter some text.";
		}
		
		if (hasErrors)
		{
			controller.showAlert("Error", error, AlertType.ERROR,
					false, null, true, this);
			return;
		}
		
		Hashtable map = new Hashtable();
		map.put("title", title);
		map.put("text", text);
		
		if (videoCapture != null && videoCapture.snapshot != null)
		{
			map.put("file_type", videoCapture.encoding);
			map.put("photo_bytes", videoCapture.snapshot);
		}
		else
		{
			map.put("photo_bytes", new byte[1]);
			map.put("file_type", "");
		}
		
		sendRequest(map, (byte) 18);
	}
	
	/**
	 * Your own blog uses the saved username (loadVclub index 0), and otherwise the member at rank.
	 * The name is kept in clubData.title because the blog detail screen shows it as the author.
	 */
	private void requestMemberBlogs(boolean myBlogs)
	{
		clubData.avatarUrls = null;
		String username = null;
		String[] info = accountStore.loadVclub();
		
		if (myBlogs)
		{
			username = info[0];
		}
		else
		{
			username = clubData.inviteNames[clubData.rank];
		}
		
		clubData.title = username;
		
		Hashtable map = new Hashtable();
		map.put("memberUsername", username);
		
		sendRequest(map, (byte) 19);
	}
	
	/**
	 * Labels are the title with date and time from giftPrices. Entries with an image name in
	 * giftSenders get the framed icon, and Select appears only when there are entries.
	 */
	private Displayable showBlogsList()
	{
		Command[] commands = { MainController.backCommand };
		
		String[] elements = { "No Blogs" };
		String[] imageNames = { "myitem.png" };
		
		if ((clubData.avatarUrls != null) && (clubData.avatarUrls.length > 0))
		{
			short total = (short) clubData.avatarUrls.length;
			elements = new String[total];
			imageNames = new String[total];
			
			StringBuffer sb = new StringBuffer();
			short j = 0;
			
			for (j = 0; j < total; ++j)
			{
				sb.append(clubData.avatarUrls[j]);
				sb.append(" ");
				sb.append(MainController.formatDate(clubData.giftPrices[j], false, true));
				sb.append(" ");
				sb.append(MainController.formatTime(clubData.giftPrices[j], false));
				
				elements[j] = sb.toString();
				sb.delete(0, sb.length());
				
				if (clubData.giftSenders[j].equals(""))
				{
					imageNames[j] = "myitem.png";
				}
				else
				{
					imageNames[j] = "person_frame.png"; 
				}
			}
			
			commands = new Command[] { MainController.selectCommand, MainController.backCommand };
		}

		controller.currentList = MainController.createList("Mobile Blog", elements,
				imageNames, commands, false, false, this);

		controller.screenState = 115;
		display.setCurrent(controller.currentList);
		return controller.currentList;
	}

	/**
	 * The cached image is shown only if it was fetched with mood 3 for this entry's image name.
	 * Get Photo 1 appears only when an image name exists, and state 4 sends it to showMemberImage
	 * with mood 3.
	 */
	private Displayable showBlogDetail(short index)
	{
		Form form = null;
		
		if (clubData.avatarUrls != null)
		{
			controller.pushScreen(controller.currentList);
			clubData.rank = index;
			
			form = new Form("Blog");
			
			if (clubData.avatarImage != null
					&& (clubData.imageName.equals(clubData.giftSenders[index])
					&& clubData.mood == 3))
			{
				form.append(new ImageItem("", clubData.avatarImage, ImageItem.LAYOUT_CENTER |
						ImageItem.LAYOUT_NEWLINE_AFTER, null));
			}
			
			form.append(new StringItem("Member Name:", clubData.title));
			form.append(new StringItem("Title:", clubData.avatarUrls[index]));
			
			String timeText = MainController.formatDate(clubData.giftPrices[index], true, false)
					+ " " + MainController.formatTime(clubData.giftPrices[index], false);
			
			form.append(new StringItem("Date:", timeText));
			form.append(new StringItem("Text:", clubData.giftCodes[index]));
			
			String hasPhoto = "no";
			
			if (!clubData.giftSenders[index].equals(""))
			{
				hasPhoto = "yes";
				form.addCommand(cmdGetPhoto1);
			}
			
			form.append(new StringItem("Image Available:", hasPhoto));
			
			form.addCommand(MainController.backCommand);
			form.setCommandListener(this);
			controller.currentForm = form;
			
			controller.screenState = 4;
			display.setCurrent(form);
		}
		
		return form;
	}
	
	/**
	 * 7776000 seconds is 90 × 86400, so the end date defaults to 90 days after today, the largest
	 * gap submitDateRange accepts. Layout: 0 text, 1 club choice, 2 start, 3 end. nextMode becomes
	 * the state code, so refresh and the date command both work on this form.
	 */
	private void showDateRangeForm(byte nextMode, String name, String topic, Command cmd)
	{
		Form form = new Form(name + " Dates");
		
		form.append("Choose two dates to download the " + topic + " in that period.");
		form.append(buildClubChoice());
		
		long currentTime = System.currentTimeMillis();
		Date date = new Date(currentTime);
		
		DateField df = new DateField("Start: ", DateField.DATE);
		df.setDate(date);
		form.append(df);
		
		// 90 days ahead
		long newTime = (currentTime / 1000 + 7776000) * 1000;
		date = new Date(newTime);
		
		df = new DateField("End: ", DateField.DATE);
		df.setDate(date);
		form.append(df);

		// commands
		form.addCommand(MainController.backCommand);
		form.addCommand(cmd);
		form.setCommandListener(this);
		
		controller.currentForm = form;
		controller.screenState = nextMode;
		display.setCurrent(form);
	}

	/**
	 * Dates are turned into seconds with integer division by 1000. A missing date stays 0. For
	 * example, a start of 1 Jan and an end of 5 Apr span 94 × 86400 = 8121600 seconds, which is
	 * over 7776000 and is rejected.
	 */
	private void submitDateRange(Form f, byte requestType)
	{
		if ((clubData.userRoles == null) || (clubData.userRoles.length == 0))
		{
			controller.showAlert("Error", "No Clubs Saved. Click Refresh to download a list of your Clubs.",
					AlertType.ERROR, false, null, true, this);
			return;
		}
		else
		{
			// The results of all three kinds are cleared, so showRangeResults sees only the new
			// download.
			clubData.eventTitles = null;
			clubData.orderStatuses = null;
			clubData.blockedIds = null;
			
			int index = 1;
			int time1 = 0;
			int time2 = 0;
			ChoiceGroup cg = (ChoiceGroup) f.get(index++);
			int index2 = cg.getSelectedIndex();
			String club = clubData.userRoles[index2];
			Date date = ((DateField) f.get(index++)).getDate();
			
			if (date != null)
			{
				time1 = (int) (date.getTime() / 1000);
			}
			
			date = ((DateField) f.get(index++)).getDate();
			
			if (date != null)
			{
				time2 = (int) (date.getTime() / 1000);
			}

			System.out.println("x: " + time1 + "  " + time2);
			
			boolean hasErrors = false;
			String error = "";
			
			if (time1 > time2)
			{
				hasErrors = true;
				error = "First date is after second date.";
			}
			else if ((time2 - time1) > 7776000)
			{
				hasErrors = true;
				error = "Dates must be less than 90 days apart";
			}
			
			if (hasErrors)
			{
				controller.showAlert("Error", error, AlertType.ERROR,
						false, null, true, this);
				return;
			}
			
			Hashtable map = new Hashtable();
			map.put("club", club);
			map.put("date1", new Integer(time1));
			map.put("date2", new Integer(time2));
			
			sendRequest(map, requestType);
		}
	}
	
	/**
	 * Maps the request type to its arrays and to the list state commandAction uses for details: 26
	 * → 12 events, 27 → 14 training, 28 → 16 fixtures. A fixture with an empty name is labelled
	 * with its competition instead.
	 */
	private Displayable showRangeResults(byte nextMode)
	{
		Command[] commands = { MainController.backCommand };
		
		String topic = "";
		String[] names = null;
		int[] times = null;
		String[] types = null;
		int currentMode = -1;
		
		if (nextMode == 26)
		{
			topic = "Events";
			currentMode = 12;
			times = clubData.inviteStatus;
			names = clubData.eventTitles;
		}
		else if (nextMode == 27)
		{
			topic = "Training Days";
			currentMode = 14;
			times = clubData.orderQuantities;
			names = clubData.orderStatuses;
		}
		else if (nextMode == 28)
		{
			topic = "Fixtures";
			currentMode = 16;
			times = clubData.shopStock;
			names = clubData.blockedIds;
			types = clubData.shopItems;
		}
		
		String[] elements = { "No " + topic + " in the selected period." };
		String[] imageNames = { "myitem.png" };
		
		if ((names != null) && names.length > 0)
		{
			short room = (short) names.length;
			elements = new String[room];
			
			StringBuffer sb = new StringBuffer();
			
			for (short j = 0; j < room; ++j)
			{
				sb.append(MainController.formatDate(times[j], false, true));
				sb.append(" ");
				
				if (!names[j].equals(""))
				{
					sb.append(names[j]);
				}
				else if (types != null && !types[j].equals(""))
				{
					sb.append(types[j]);
				}
				
				elements[j] = sb.toString();
				sb.delete(0, sb.length());
			}
			
			commands = new Command[] { MainController.selectCommand, MainController.backCommand };
		}
		
		controller.currentList = MainController.createList(topic, elements,
				imageNames, commands, false, false, this);
		controller.screenState = (byte) currentMode;
		display.setCurrent(controller.currentList);
		
		return controller.currentList;
	}
	
	/**
	 * The arrays are indexed like eventTitles. When the start and end dates are equal, a single
	 * Date line is shown instead of a range.
	 */
	private void showEventDetail(short index)
	{
		if (clubData.eventTitles != null)
		{
			controller.pushScreen(controller.currentList);
			
			Form form = new Form("Event");
			form.append(new StringItem("Name:", clubData.eventTitles[index]));
			
			if (clubData.inviteStatus[index] == clubData.ratingScores[index])
			{
				form.append(new StringItem("Date:", MainController.formatDate(clubData.inviteStatus[index],
						true, false)));
			}
			else
			{
				form.append(new StringItem("Start Date:", MainController.formatDate(clubData.inviteStatus[index],
						true, false)));
				
				form.append(new StringItem("End Date:", MainController.formatDate(clubData.ratingScores[index],
						true, false)));
			}
			
			form.append(new StringItem("Start Time:", MainController.formatTime(clubData.ratingCounts[index], true)));
			form.append(new StringItem("End Time:", MainController.formatTime(clubData.ratingTotals[index], true)));
			form.append(new StringItem("Location:", clubData.reportTexts[index]));
			form.append(new StringItem("Description:", clubData.inviteCodes[index]));
			
			String rsvp = "No";
			
			if (clubData.reportResolved[index])
			{
				rsvp = "Yes";
			}
			
			form.append(new StringItem("RSVP:", rsvp));
			form.append(new StringItem("Notes:", clubData.blockedNames[index]));
			
			form.addCommand(MainController.backCommand);
			form.setCommandListener(this);
			controller.currentForm = form;
			
			display.setCurrent(form);
		}
	}
	
	/**
	 * All fixture fields are read at the same index as blockedIds, which holds the fixture names
	 * listed in showRangeResults.
	 */
	private void showFixtureDetail(short index)
	{
		if (clubData.blockedIds != null)
		{
			controller.pushScreen(controller.currentList);
			
			Form form = new Form("Fixture");
			form.append(new StringItem("Name:", clubData.blockedIds[index]));
			
			form.append(new StringItem("Competition:", clubData.shopItems[index]));
			
			form.append(new StringItem("Round:", clubData.shopPrices[index]));
			
			form.append(new StringItem("Date:", MainController.formatDate(clubData.shopStock[index],
					true, false)));
			
			form.append(new StringItem("Time:", MainController.formatTime(clubData.shopSales[index], true)));
			
			form.append(new StringItem("Location:", clubData.cartItems[index]));
			String rsvp = "No";
			
			if (clubData.cartChecked[index])
			{
				rsvp = "Yes";
			}
			
			form.append(new StringItem("RSVP:", rsvp));
			form.append(new StringItem("Team & Results:", clubData.orderIds[index]));
			
			form.addCommand(MainController.backCommand);
			form.setCommandListener(this);
			controller.currentForm = form;
			
			display.setCurrent(form);
		}
	}
	
	/**
	 * Each schedule holds its sessions in thumbnailData, coded 1 to 7 from Monday. A day heading
	 * is added only when the day changes from the previous session. For example, codes [1, 1, 3]
	 * give "Monday" with two time lines, then "Wednesday" with one.
	 */
	private void showTrainingDetail(short index)
	{
		if (clubData.orderStatuses != null)
		{
			controller.pushScreen(controller.currentList);
			
			String[] days = { "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday" };
			byte temp = 0;
			String dayList = "\n";
			byte currentDay = -1;
			
			for (byte j = 0; j < clubData.thumbnailData[index].length; ++j)
			{
				temp = clubData.thumbnailData[index][j];
				String day = days[temp - 1];
				String time1 = MainController.formatTime(clubData.gridCells[index][j], true);
				String time2 = MainController.formatTime(clubData.gridColours[index][j], true);
				String location = clubData.gridLabels[index][j];
				
				if (temp != currentDay)
				{
					dayList += day + "\n";
				}
				
				dayList += "  " + time1 + " - " + time2 + ", " + location + "\n";
				currentDay = temp;
			}
			
			String rsvpStatus = "No";
			
			if (clubData.trainingRsvp[index])
			{
				rsvpStatus = "Yes";
			}
			
			Form form = new Form("Training Scedules");
			form.append(new StringItem("Name:", clubData.orderStatuses[index]));
			form.append(new StringItem("Description:", clubData.orderDates[index]));
			form.append(new StringItem("Location:", clubData.orderNotes[index]));
			
			form.append(new StringItem("Start Date:", MainController.formatDate(clubData.orderQuantities[index],
					true, false)));
			
			form.append(new StringItem("End Date:", MainController.formatDate(clubData.orderPrices[index],
					true, false)));
			
			form.append(new StringItem("Training Days:", dayList));
			form.append(new StringItem("RSVP:", rsvpStatus));
			
			form.append(new StringItem("Notes:", clubData.trainingNotes[index]));
			
			form.addCommand(MainController.backCommand);
			form.setCommandListener(this);
			controller.currentForm = form;
			
			display.setCurrent(form);
		}
	}
	
	/**
	 * userRoles is cleared, so the rebuilt club choice shows only what request 22 returns.
	 */
	private void requestClubsRefresh()
	{
		clubData.userRoles = null;
		sendRequest(new Hashtable(), (byte) 22);
	}
	
	/**
	 * Called once a ClubSyncTask finishes. Its actionCode picks the next screen, and the server
	 * message is shown as an alert over it. Results that have no screen of their own go back one
	 * step, and from state 31 the alert reports to the controller instead of this handler.
	 */
	public void onConnectResult(String msg)
	{
		System.out.println("connect.requestType: " + serverRequest.actionCode);
		System.out.println("msg: " + msg);
		CommandListener cl = this;
		Displayable d = null;
		
		if ((serverRequest != null) && (serverRequest.actionCode == 4
				|| serverRequest.actionCode == 5))
		{
			d = showClubMembersList();
		}
		else if ((serverRequest != null) && (serverRequest.actionCode == 8
				|| serverRequest.actionCode == 7 || serverRequest.actionCode == 13 || serverRequest.actionCode == 15))
		{
			d = showMessagesList();
		}
		else if ((serverRequest != null) && (serverRequest.actionCode == 9))
		{
			d = showClubsList();
		}
		else if ((serverRequest != null) && (serverRequest.actionCode == 10))
		{
			d = showMemberDetail(clubData.rank);
		}
		else if ((serverRequest != null) && (serverRequest.actionCode == 21))
		{
			d = showMemberDetail((short) 0);
		}
		else if ((serverRequest != null) && (serverRequest.actionCode == 20))
		{
			byte imageType = ((Byte) serverRequest.parameters.get("imageType")).byteValue();
			
			if (imageType == 3)
			{
				d = showBlogDetail(clubData.rank);
			}
			else if (imageType == 0 || imageType == 1 || imageType == 2)
			{
				d = showMemberDetail(clubData.rank);
			}
		}
		else if ((serverRequest != null) && (serverRequest.actionCode == 14))
		{
			// pendingMode was set by requestClubGroups, so the screen that first needed the groups
			// is rebuilt now that they are loaded.
			if (pendingMode == 0)
			{
				msg = "Register your club here.";
				d = buildJoinForm(true, false, "");
			}
			else if (pendingMode == 1)
			{
				d = showClubGroups();
			}
			else if (pendingMode == 2)
			{
				d = buildSearchForm(false, "");
			}
			else if (pendingMode == 3)
			{
				d = buildSearchForm(true, "");
			}
		}
		else if ((serverRequest != null) && (serverRequest.actionCode == 19))
		{
			d = showBlogsList();
		}
		else if ((serverRequest != null) && (serverRequest.actionCode == 26 ||
				serverRequest.actionCode == 27 || serverRequest.actionCode == 28))
		{
			d = showRangeResults(serverRequest.actionCode);
		}
		else if ((serverRequest != null) && (serverRequest.actionCode == 22))
		{
			// position of the club choice on the form being returned to
			int temp = 0;
			
			// Returns to the form that asked for the refresh and replaces its club choice. It sits
			// at position 0 on the Leave Message (107) and Email (112) forms and at 1 on the
			// others.
			if (controller.returnScreenState == 107)
			{
				controller.goBack((byte) 107);
			}
			else if (controller.returnScreenState == 112)
			{
				controller.goBack((byte) 112);
			}
			else if (controller.returnScreenState == 11
						|| controller.returnScreenState == 13
						|| controller.returnScreenState == 15)
			{
				controller.goBack(controller.returnScreenState);
				temp = 1;
			}
			else
			{
				controller.goBack((byte) 104);
				temp = 1;
			}
			
			controller.currentForm.set(temp, buildClubChoice());
			d = controller.currentForm;
		}
		else if ((serverRequest != null) && serverRequest.hasItems && (serverRequest.actionCode == 2))
		{
			// The club from a join that reported hasItems is added to the saved club list, so the
			// club choices built later include it.
			String name = (String) serverRequest.parameters.get("club");
			accountStore.saveUserClub(name, (short) 0, false, false, false);
			d = controller.goBack((byte) -1);
		}
		else if ((serverRequest != null) && (serverRequest.actionCode == 23))
		{
			d = showClubsList();
		}
		else if ((serverRequest != null) && (serverRequest.actionCode == 24))
		{
			d = showClubMembersList();
		}
		else
		{
			d = controller.goBack((byte) -1);
			
			if (controller.screenState == 31)
			{
				cl = controller;
			}
		}
		
		controller.showAlert("Connect Result", msg, AlertType.INFO,
				false, d, true, cl);
		System.gc();
	}
	
	/**
	 * Cancels and interrupts the running task, drops both references so a late completion cannot
	 * be matched to this screen, then leaves the progress screen.
	 */
	private void cancelRequest()
	{
		if (serverRequest != null)
		{
			serverRequest.cancel();
		}
		
		if (requestThread != null)
		{
			requestThread.interrupt();
		}
		
		serverRequest = null;
		requestThread = null;
		System.gc();
		
		controller.goBack((byte) -1);
	}
}
