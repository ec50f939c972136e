/*
 * Checks the TeamHub MIDlet's start-up, main menu, reset, help and exit screens by driving it
 * through Phone's helpers. The first test starts without a profile and passes the Welcome form.
 * The others begin with startWithProfile, after which the current screen is titled Communications.
 * Screens are found by title through waitFor and form, and their text through texts and alertText.
 */
package teamhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static teamhub.Phone.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Jobs 1, 3, 9 and 10: start, main menu, reset, help and exit. */
public class StartTest {

    @Test
    public void firstRunShowsWelcomeThenProfileAndPauseResumeKeepsTheScreen() throws Exception {
        start();
        Form form = form("Welcome");
        String welcome = texts();
        assertTrue(welcome, welcome.contains("Welcome to TeamHub."));
        assertTrue(welcome, welcome.contains("Phone time/date:"));
        assertTrue(welcome, welcome.contains("End User Licence Agreement available at http://www.teamapp.example"));
        command("OK");
        waitFor("TeamHub Profile");

        Form profile = (Form) current();
        // Pausing and resuming through MicroEmulator's MIDlet access must leave the same Profile
        // form showing rather than going back to Welcome, which the two asserts below check.
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        org.microemu.MIDletBridge.getMIDletAccess().startApp();
        assertEquals(profile, waitFor("TeamHub Profile"));
        assertTrue(form != profile);
    }

    @Test
    public void mainMenuArrowsMoveTheBoxAndSelectOpensEachEntry() {
        startWithProfile("anna");
        assertEquals("Communications", current().getTitle());
        // On the main menu canvas the title follows the highlighted entry, so from Communications
        // DOWN reaches Settings, then LEFT Profile, UP Clubs and LEFT Exit.
        key(Canvas.DOWN);
        waitFor("Settings");
        key(Canvas.LEFT);
        waitFor("Profile");
        key(Canvas.UP);
        waitFor("Clubs");
        key(Canvas.LEFT);
        waitFor("Exit");

        // Each pair is the menu entry to pick and the title of the screen it should open; Back
        // returns to the menu before the next pick.
        String[][] screens = {{"Clubs", "Clubs"}, {"Communications", "Communications"},
            {"Profile", "Profile"}, {"Settings", "Settings"}, {"Help", "Help"}};
        for (int i = 0; i < screens.length; i++) {
            mainMenu(screens[i][0]);
            waitFor(screens[i][1]);
            command("Back");
        }
    }

    @Test
    public void resetClearsEveryStoreAndShowsWelcomeAgain() {
        startWithProfile("anna");
        mainMenu("Settings");
        waitFor("Settings");
        select("Reset Application");
        assertEquals("Are you sure you want to reset? All saved data will be deleted.", alertText());
        // Cancel must keep the data and stay on Settings. OK then deletes it, and Welcome
        // appearing again after Exit and Start from the launcher shows that the reset lasted.
        command("Cancel");
        waitFor("Settings");
        select("Reset Application");
        alertText();
        command("OK");
        waitFor("Welcome");
        command("Exit");
        waitFor("Launcher");
        command("Start");
        waitFor("Welcome");
    }

    @Test
    public void helpShowsAboutFaqAndMenuOptionsAndExitCloses() {
        startWithProfile("anna");
        mainMenu("Help");
        waitFor("Help");
        select("About");
        form("About");
        assertTrue(texts(), texts().startsWith("TeamHub BETA version 1.0.0 \u00a9 2008 Fieldhouse Systems."));
        assertTrue(texts(), texts().contains("For support go to http://www.teamapp.example"));
        command("Back");
        select("FAQ");
        form("FAQ");
        assertTrue(texts(), texts().contains("You can get free upgrades at http://www.teamapp.example."));
        command("Back");
        select("Menu Options");
        form("Menu Options");
        assertTrue(texts(), texts().contains("Settings: Lets you reset the application."));
        command("Back");
        command("Back");
        // Exit on the main menu closes the MIDlet and hands control back to the emulator's
        // Launcher screen.
        mainMenu("Exit");
        waitFor("Launcher");
    }
}
