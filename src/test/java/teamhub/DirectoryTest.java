/*
 * Tests the Clubs Directory screens against the club server's data, starting each test at the
 * directory with a fresh server and anna's profile. Lists are compared as entries joined with " |
 * ", where each club shows its member count in brackets. Some requests stop at a Username/Password
 * form that must be saved before results arrive. One test adds 130 clubs to the server's map
 * before browsing, to check that long lists load completely.
 */
package teamhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static teamhub.Phone.*;

import org.junit.Before;
import org.junit.Test;

/** Jobs 11, 12 and 13: the Clubs Directory, Search Clubs and Search Countries. */
public class DirectoryTest {

    /**
     * Runs before every test, so each one starts at the Clubs Directory screen.
     */
    @Before
    public void phone() {
        server();
        startWithProfile("anna");
        mainMenu("Clubs");
        waitFor("Clubs");
        select("Clubs Directory");
        waitFor("Clubs Directory");
    }

    @Test
    public void topGlobalAndCountryClubsByGroupThenAClubsDetails() {
        select("Top 100 Clubs");
        assertEquals("Sports Downloaded. \n", dismiss());
        assertEquals("Football | Rugby | Hockey | Tennis", entries(list("Clubs Groups")));
        select("Football");
        assertEquals("Choose Group. \n", dismiss());
        // Clubs are listed with the largest member count first.
        assertEquals("Leeds Lions (3) | Nomads (2) | Dublin Rovers (1)", entries(list("Clubs")));
        command("Refresh List");
        dismiss();
        select("Leeds Lions (3)");
        waitFor("Leeds Lions");
        select("View Club Details");
        form("Club Info");
        // Members: 3 agrees with the count shown in the list entry.
        assertTrue(texts(), texts().contains("Members: 3\nClub Country: United Kingdom\nDescription: Sunday league football in Leeds"));
        assertTrue(texts(), texts().contains("Website: www.leedslions.example"));
        command("Back");
        command("Back");
        command("Back");
        command("Back");
        // The four Backs above must lead back to the screen that offers Global Clubs.
        select("Global Clubs");
        select("Football");
        dismiss();
        assertEquals("Nomads (2)", entries(list("Clubs")));
        command("Back");
        command("Back");
        select("Ireland");
        select("Rugby");
        assertEquals("No Clubs found.", dismiss());
        // An empty result shows an alert and a single No Clubs entry.
        assertEquals("No Clubs", entries(list("Clubs")));
    }

    @Test
    public void aClubsActionsListSearchAndJoinItsMembers() {
        select("Top 100 Clubs");
        dismiss();
        select("Football");
        dismiss();
        select("Nomads (2)");
        select("View All Members");
        form("Username/Password");
        // Viewing members asks for the password first, and nothing is listed until it is saved.
        type("Password:", "lions1");
        command("Save");
        assertEquals("Club Profile(s) Downloaded. \n", dismiss());
        // Entries read name, age and gender letter, with the age matched by \d+.
        assertTrue(entries(list("Club Members")), entries(list("Club Members")).matches("eve \\d+/F \\| ben \\d+/M"));
        command("Back");
        select("Nomads (2)");
        select("Search Club");
        form("Search Users");
        // Search Club carries the club's name into the Club: field.
        assertEquals("Nomads", text("Club:"));
        choose("Gender:", "Male");
        command("Search");
        dismiss();
        assertTrue(entries(list("Club Members")), entries(list("Club Members")).matches("ben \\d+/M"));
        command("Back");
        command("Back");
        select("Nomads (2)");
        select("Join Club");
        form("Join Club");
        command("Join Club");
        // anna's profile has no e-mail or phone here, so joining is refused.
        assertAlert("Enter your email and phone number in your profile before applying to join this club.");
    }

    @Test
    public void listsOfMoreThan127ClubsAndMembersLoadWhole() {
        // Holds the last club created, Court 130, once the loop ends.
        standin.ClubServer.Club club = null;
        for (int i = 1; i <= 130; i++) {
            club = new standin.ClubServer.Club();
            club.name = "Court " + i;
            club.admin = "courtadmin";
            club.group = "tennis";
            // Clubs are keyed by their lower-cased name in the server's map.
            server().clubs.put(club.name.toLowerCase(), club);
        }
        // 129 copies of anna plus ben give Court 130 exactly 130 members, three more than the
        // largest signed byte value.
        for (int i = 1; i < 130; i++) {
            club.members.add("anna");
        }
        club.members.add("ben");
        select("Global Clubs");
        assertEquals("Sports Downloaded. \n", dismiss());
        select("Tennis");
        assertEquals("Choose Group. \n", dismiss());
        assertEquals(130, list("Clubs").size());
        // The entry shows all 130 members, so the count is not cut at 127.
        select("Court 130 (130)");
        waitFor("Court 130");
        select("View All Members");
        form("Username/Password");
        type("Password:", "lions1");
        command("Save");
        assertEquals("Club Profile(s) Downloaded. \n", dismiss());
        javax.microedition.lcdui.List members = list("Club Members");
        assertEquals(130, members.size());
        // Index 129 is the last of the 130 entries, which must be ben, added last.
        select(entries(members).split(" \\| ")[129]);
        form("Member");
        assertTrue(texts(), texts().startsWith("Club:Court 130\nMember Name:ben\n"));
    }

    @Test
    public void searchClubsAndUsersFilterOnEachField() {
        select("Search Clubs");
        select("teamweb Search");
        assertEquals("Sports Downloaded. \n", dismiss());
        form("Search Clubs");
        // Upper-case LIONS still finds Leeds Lions, so the name match ignores case.
        type("Club:", "LIONS");
        command("Search");
        assertEquals("Search Completed. \n", dismiss());
        assertEquals("Leeds Lions (3)", entries(list("Clubs")));
        command("Back");
        // Clearing Club: lets sport and country alone decide the result.
        type("Club:", "");
        choose("Club Sport:", "Hockey");
        choose("Country:", "United Kingdom");
        command("Search");
        dismiss();
        assertEquals("Harrogate Hockey (1)", entries(list("Clubs")));
        command("Back");
        choose("Country:", "Ireland");
        command("Search");
        assertEquals("No Clubs found.", dismiss());
        command("Back");
        command("Back");

        select("User Search");
        form("Search Users");
        type("Min Age:", "40");
        type("Max Age:", "30");
        command("Search");
        // A minimum age above the maximum is refused before any request.
        assertAlert("Age 1 is greater than Age 2");
        type("Min Age:", "");
        type("Max Age:", "");
        choose("Gender:", "Female");
        type("Town:", "leeds");
        command("Search");
        form("Username/Password");
        type("Password:", "lions1");
        command("Save");
        assertEquals("Search Completed. \n", dismiss());
        // anna's entry ends in /blog after her age and gender.
        assertTrue(entries(list("Club Members")), entries(list("Club Members")).matches("anna \\d+/F/blog"));
    }

    @Test
    public void searchCountriesThenThatCountrysGroupsAndClubs() {
        select("Search Countries");
        form("Search");
        // A partial, lower-case name is enough to offer Ireland.
        type("Search:", "irel");
        command("Search");
        select("Ireland");
        assertEquals("Sports Downloaded. \n", dismiss());
        select("Football");
        dismiss();
        assertEquals("Dublin Rovers (1)", entries(list("Clubs")));
    }
}
