/*
 * Checks the profile screens of a phone started with a fresh record store: the first-run form and
 * its validation, About Me, the country search and Edit Password. Saved values are read back after
 * restart(), which exits from the main menu and relaunches from the emulator's launcher, so they
 * must come from what the app stored rather than from open screens. Bad input is saved and each
 * alert dismissed in turn, which also fixes the order the checks run in.
 */
package teamhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static teamhub.Phone.*;

import java.util.Date;

import org.junit.Test;

/** Jobs 2, 4, 5 and 6: the first profile, About Me, the country search and Edit Password. */
public class ProfileTest {

    @Test
    public void firstProfileIsCheckedThenSavedAndSurvivesARestart() {
        start();
        waitFor("Welcome");
        command("OK");
        waitFor("TeamHub Profile");
        command("Save");
        assertAlert("Please enter all values");
        type("Username:", "bob smith");
        type("Town:", "Leeds");
        command("Save");
        // The space in the username fails the alphanumeric check, which runs before the country
        // check.
        assertAlert("Usernames can only contain alpha-numeric characters.");
        type("Username:", "bob");
        command("Save");
        assertAlert("Choose a country.");
        // item() trims both labels, so the trailing space is not needed to match; the DateField's
        // label is read by reflection.
        date("Date of birth: ", new Date(631152000000L));
        choose("Gender:", "Female");
        choose("Country:", "Ireland");
        command("Save");
        assertAlert("Information Saved");
        waitFor("Communications");

        restart();
        waitFor("Communications");
        mainMenu("Profile");
        waitFor("Profile");
        select("About Me");
        form("About Me");
        assertEquals("bob", text("Username:"));
        // The same town appears under the label Town/City on About Me.
        assertEquals("Leeds", text("Town/City:"));
        assertEquals("Female", chosen("Gender:"));
        assertEquals("Ireland", chosen("Country:"));
        // The exact millisecond value set before the restart must come back.
        assertEquals(new Date(631152000000L), ((javax.microedition.lcdui.DateField) item("Date of birth: ")).getDate());
    }

    @Test
    public void aboutMeSavesEveryFieldAndChecksThem() {
        startWithProfile("carol");
        mainMenu("Profile");
        waitFor("Profile");
        select("About Me");
        form("About Me");
        type("Username:", "carol!");
        command("Save");
        assertAlert("Usernames can only contain alpha-numeric characters.");
        type("Username:", "carol2");
        // Selecting the Choose Country entry counts as no country.
        choose("Country:", "Choose Country");
        command("Save");
        assertAlert("Choose a country.");
        choose("Country:", "France");
        type("My Description", "Left back");
        type("Town/City:", "Lyon");
        type("My Mobile", "0612345678");
        type("My E-mail", "carol@example.org");
        ((javax.microedition.lcdui.ChoiceGroup) item("")).setSelectedIndex(0, false);
        command("Save");
        assertAlert("Information Saved");
        waitFor("Profile");
        command("Back");

        restart();
        mainMenu("Profile");
        waitFor("Profile");
        select("About Me");
        form("About Me");
        // texts() adds a line of label plus text per item, and choice groups and date fields add
        // only their label: once the listed labels are removed, the date and gender lines are
        // empty, Country: stays, and the unlabelled group gives an empty line.
        assertEquals("carol2\n\n\nLeft back\nLyon\nCountry:\n\nMy Mobile0612345678\nMy E-mailcarol@example.org\n",
            texts().replace("Username:", "").replace("Date of birth: ", "").replace("Gender:", "")
                .replace("My Description", "").replace("Town/City:", ""));
        assertEquals("France", chosen("Country:"));
        assertTrue(!((javax.microedition.lcdui.ChoiceGroup) item("")).isSelected(0));
    }

    @Test
    public void countrySearchFiltersOnEveryWordAndSetsTheChoice() {
        start();
        waitFor("Welcome");
        command("OK");
        waitFor("TeamHub Profile");
        command("Search");
        waitFor("Search");
        command("Search");
        assertAlert("Please enter a country");
        type("Search:", "zzz");
        command("Search");
        // A miss gives the single entry No items found, and selecting it stays on Results.
        assertEquals("No items found", entries(list("Results")));
        select("No items found");
        assertEquals("No items found", entries(list("Results")));
        command("Back");
        waitFor("Search");
        // Every word must match, in any case and order, so only one country is left.
        type("Search:", "GUINEA new");
        command("Search");
        assertEquals("Papua New Guinea", entries(list("Results")));
        command("Back");
        type("Search:", "united");
        command("Search");
        assertEquals("United Arab Emirates | United Kingdom | United States", entries(list("Results")));
        select("United Kingdom");
        waitFor("TeamHub Profile");
        // Choosing a result closes the search and sets the form's Country choice.
        assertEquals("United Kingdom", chosen("Country:"));
    }

    @Test
    public void editPasswordSavesUsernameAndPassword() {
        startWithProfile("dave");
        mainMenu("Profile");
        waitFor("Profile");
        select("Edit Password");
        form("Username/Password");
        // The form starts with the profile's username.
        assertEquals("dave", text("Username:"));
        command("Save");
        // A blank password alone triggers the both-fields message.
        assertAlert("Please enter both username and password");
        type("Username:", "dave2");
        type("Password:", "secret");
        command("Save");
        assertAlert("Username & Password saved");
        waitFor("Profile");
        select("Edit Password");
        form("Username/Password");
        assertEquals("dave2", text("Username:"));
    }
}
