/*
 * Drives Register Club, Edit Club and Join Club from Clubs > Register Clubs, probing each form's
 * checks before a valid request. Each test calls server() first, so the phone talks to a running
 * club server. Register and Edit results are then read straight from the server's clubs map, while
 * Join is checked through the club the phone saved locally.
 */
package teamhub;

import static org.junit.Assert.assertEquals;
import static teamhub.Phone.*;

import org.junit.Test;

/** Jobs 15, 16 and 17: Register Club, Edit Club and Join Club, with the country search from Register Club. */
public class RegisterTest {

    /**
     * Starts from the main menu and ends after selecting an entry on the Register Club list.
     */
    private void registerMenu(String entry) {
        mainMenu("Clubs");
        select("Register Clubs");
        waitFor("Register Club");
        select(entry);
    }

    @Test
    public void registerClubChecksItsFormThenCreatesTheClub() {
        server();
        startWithProfile("fred");
        registerMenu("Register Club");
        // This entry first shows an information alert, dismissed before the form.
        assertEquals("Register your club here.", dismiss());
        form("Register Club");
        command("Next");
        assertAlert("Enter a Club Name.");
        type("Club:", "Otley Otters");
        type("Password:", "otter1");
        type("Re-enter Password:", "otter2");
        command("Next");
        assertAlert("Passwords do not match");
        type("Re-enter Password:", "otter1");
        type("Admin Username:", "otteradmin");
        type("Admin Email:", "admin@otters.example");
        type("Username:", "fred");
        command("Next");
        // The sport check comes before the admin and user username check, so the Username typed
        // above is not judged yet.
        assertAlert("Choose a sport");
        choose("Club Sport:", "Rugby");
        // Matching the admin username triggers the next check.
        type("Username:", "otteradmin");
        command("Next");
        assertAlert("Admin username and your username must be different.");
        type("Username:", "fred");

        // The form's Search opens the country search; the second Search runs it, and choosing a
        // result returns here with Club Country set.
        command("Search");
        type("Search:", "kingdom");
        command("Search");
        select("United Kingdom");
        form("Register Club");
        assertEquals("United Kingdom", chosen("Club Country:"));
        command("Next");
        form("Club Constraints");
        type("Min Age:", "16");
        type("Town:", "Otley");
        command("Create");
        assertEquals("Club Otley Otters created. Invite members with Invite To Club.", dismiss());
        // Clubs are keyed by the lower-cased club name.
        standin.ClubServer.Club club = server().clubs.get("otley otters");
        // The joined string shows the country stored as GB, the sport lower-cased, the minimum
        // age, the town, and the registering user, not the admin, as the only member.
        assertEquals("GB rugby 16 Otley [fred]", club.country + " " + club.group + " " + club.age1 + " " + club.town + " " + club.members);
    }

    @Test
    public void editClubNeedsTheAdminPassword() {
        server();
        startWithProfile("hal");
        registerMenu("Edit Club");
        form("Edit Club");
        command("Next");
        assertAlert("Please enter all fields");
        type("Club:", "Paris Rugby");
        type("Admin Username:", "parisadmin");
        type("Password:", "wrong");
        // Next does not check the password; only Edit below reports the wrong one and returns to
        // the Register Club list.
        command("Next");
        form("Club Constraints");
        command("Edit");
        assertEquals("Wrong Club name, Admin Username or password.", dismiss());
        waitFor("Register Club");
        select("Edit Club");
        form("Edit Club");
        type("Club:", "Paris Rugby");
        type("Admin Username:", "parisadmin");
        type("Password:", "rugbyadmin");
        command("Next");
        form("Club Constraints");
        type("Description:", "Rugby for veterans");
        type("Min Age:", "35");
        choose("Gender:", "Male");
        command("Edit");
        assertEquals("Club Paris Rugby edited.", dismiss());
        standin.ClubServer.Club club = server().clubs.get("paris rugby");
        // The expected string joins description, minimum age and the gender value the server
        // holds.
        assertEquals("Rugby for veterans 35 0", club.description + " " + club.age1 + " " + club.gender);
    }

    @Test
    public void joinClubChecksProfileCodeAndConstraintsThenSavesTheClub() {
        server();
        startWithProfile("gina");
        registerMenu("Join Club");
        form("Join Club");
        command("Join Club");
        // Without a mobile number and e-mail in the profile the request is refused before any
        // other check.
        assertAlert("Enter your email and phone number in your profile before applying to join this club.");
        command("Back");
        command("Back");
        // Three Backs reach the main menu, where saveContactDetails starts.
        command("Back");
        saveContactDetails("07700900999", "gina@example.org");
        // Back from the Profile list returns to the main menu.
        command("Back");
        registerMenu("Join Club");
        form("Join Club");
        type("Club:", "Leeds Lions");
        type("Club Code:", "abcde");
        type("Password:", "fred1");
        type("Re-enter Password:", "fred1");
        command("Join Club");
        // A club code that does not match the club is refused by name.
        assertEquals("Wrong Club Code for Leeds Lions.", dismiss());
        select("Join Club");
        form("Join Club");
        type("Club:", "Harrogate Hockey");
        type("Password:", "fred1");
        type("Re-enter Password:", "fred1");
        command("Join Club");
        // This club's age range is reported instead.
        assertEquals("Harrogate Hockey is for members aged 18 to 40.", dismiss());
        select("Join Club");
        form("Join Club");
        type("Club:", "Leeds Lions");
        // inviteCode gives the code the server accepts for this club name.
        type("Club Code:", standin.ClubServer.inviteCode("Leeds Lions"));
        type("Password:", "fred1");
        type("Re-enter Password:", "fred1");
        command("Join Club");
        assertEquals("You have joined Leeds Lions.", dismiss());
        waitFor("Register Club");
        // Back leads to the list that holds Club Members.
        command("Back");
        select("Club Members");
        select("Download Members");
        form("View Members");
        // The joined club was saved on the phone, so View Members shows it chosen without a
        // Refresh.
        assertEquals("Leeds Lions", chosen("Select Club"));
    }
}
