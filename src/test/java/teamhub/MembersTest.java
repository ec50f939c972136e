/*
 * Drives the phone through the club-member screens: uploading a profile, downloading and viewing a
 * club's members, keeping a local contact list, and cancelling a request while it runs. Every test
 * starts the club server before the phone, either directly or through startLoggedIn, because
 * start() reads the server's port from a system property that server() sets. Each step waits for a
 * screen, fires a command and lets the phone settle, so every assertion sees the screen that the
 * previous command led to.
 */
package teamhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static teamhub.Phone.*;

import org.junit.Test;

/** Jobs 7, 18, 19 and 25: Upload Profile, Club Members, Club Contacts, and a request's progress, Cancel and login. */
public class MembersTest {

    @Test
    public void uploadProfileLogsInFirstThenSendsTheProfile() {
        // Without this call the phone's proxy port falls back to 8808.
        server();
        startWithProfile("anna");
        mainMenu("Profile");
        select("Upload Profile");
        form("Username/Password");
        type("Password:", "wrong");
        command("Save");
        assertEquals("Wrong password for anna.", dismiss());
        // The second upload skips the password form and fails the same way, so the wrong password
        // typed above was kept.
        select("Upload Profile");
        assertEquals("Wrong password for anna.", dismiss());
        // Edit Password overwrites it and ends on the Profile list, where the third upload
        // succeeds.
        savePassword("lions1");
        select("Upload Profile");
        assertEquals("Profile uploaded.", dismiss());
        waitFor("Profile");
        command("Back");
        downloadMembers("Leeds Lions");
        // The uploaded username is now the club's first entry; the list text doubles as the
        // failure message.
        assertTrue(entries(list("Club Members")), entries(list("Club Members")).startsWith("anna 0/M/blog | ben "));
    }

    @Test
    public void clubMembersListsMyClubsMembersAndShowsAProfile() {
        startLoggedIn("carla", "rovers");
        mainMenu("Clubs");
        select("Club Members");
        select("Download Members");
        form("View Members");
        command("OK");
        assertAlert("No Clubs Saved. Click Refresh to download a list of your Clubs.");
        // Three Backs climb to the main menu, where downloadMembers starts.
        command("Back");
        command("Back");
        command("Back");
        downloadMembers("Dublin Rovers");
        // matches needs the whole text to fit, so the club holds exactly one entry: the logged-in
        // user, a number, then F.
        assertTrue(entries(list("Club Members")), entries(list("Club Members")).matches("carla \\d+/F"));
        command("Back");
        select("Download Members");
        form("View Members");
        // The club list from the earlier Refresh is still in the choice group, so a second club is
        // picked without refreshing.
        choose("Select Club", "Leeds Lions");
        command("OK");
        dismiss();
        // Splitting on the " | " that entries() writes and taking index 1 picks the second member.
        select(entries(list("Club Members")).split(" \\| ")[1]);
        form("Member");
        assertTrue(texts(), texts().startsWith("Club:Leeds Lions\nMember Name:ben\n"));
        assertTrue(texts(), texts().contains("Town:Leeds\nCountry:United Kingdom\nWeight:80.0kg\nHeight:1.85m\nE-mail:hidden\nMobile:hidden\nPhoto Available:no"));
        command("Add to Contacts");
        assertAlert("ben added to Contact list.");
        command("Back");
        command("Back");
        select("Club Contacts");
        // The contacts list reuses the title Club Members and keeps New Contact first.
        assertEquals("New Contact | ben", entries(list("Club Members")));
    }

    @Test
    public void clubContactsAreCheckedSavedEditedAndDeleted() {
        server();
        startWithProfile("ivy");
        mainMenu("Clubs");
        select("Club Members");
        select("Club Contacts");
        select("New Contact");
        form("New Contact");
        command("Save");
        assertAlert("Enter a Club name.");
        type("Club:", "Leeds Lions");
        command("Save");
        // Save checks Club before Member Name.
        assertAlert("Enter a  Member Name.");
        type("Member Name:", "ben");
        type("Age:", "41");
        type("Town:", "Leeds");
        type("Mobile:", "07700900002");
        command("Save");
        assertAlert("Contact Saved");
        select("New Contact");
        type("Club:", "Dublin Rovers");
        type("Member Name:", "carla");
        command("Save");
        assertAlert("Contact Saved");
        assertEquals("New Contact | ben | carla", entries(list("Club Members")));

        select("ben");
        form("View");
        // Gender was never set yet shows Male, and the empty Email still ends with the newline
        // texts() adds.
        assertEquals("Club:Leeds Lions\nMember Name:ben\nAge:41\nGender:Male\nTown:Leeds\nMobile:07700900002\nEmail:\n", texts());
        command("Edit");
        form("Edit Contact");
        assertEquals("Leeds Lions", text("Club:"));
        type("Town:", "York");
        command("Save");
        assertAlert("Contact Saved");
        select("ben");
        form("View");
        assertTrue(texts(), texts().startsWith("Club:Leeds Lions\nMember Name:ben\nAge:41\nGender:Male\nTown:York\n"));
        command("Back");

        // mark only moves the selection, so Delete acts on this contact; select would open its
        // View form.
        mark("carla");
        command("Delete");
        // alertText leaves the confirmation shown, so the OK below answers it.
        assertEquals("Are you sure you want to delete \"carla\"?", alertText());
        command("OK");
        assertEquals("New Contact | ben", entries(list("Club Members")));
    }

    @Test
    public void aRequestShowsProgressAndCancelStopsIt() {
        startLoggedIn("carla", "rovers");
        mainMenu("Clubs");
        select("Club Members");
        select("Download Members");
        form("View Members");
        // Refresh and Cancel run while this thread holds the monitor of the object server()
        // returns.
        synchronized (server()) {
            command("Refresh List");
            assertEquals("ProgressCanvas", waitFor(javax.microedition.lcdui.Canvas.class).getClass().getSimpleName());
            command("Cancel");
            form("View Members");
        }
        // A second later the form must still show no clubs: the cancelled refresh saved none.
        sleep(1000);
        assertEquals("View Members", current().getTitle());
        assertEquals("No Clubs Saved", chosen("Select Club"));
    }
}
