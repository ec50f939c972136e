/*
 * Walks the phone UI in one test, from the profile photo flow to a member's page. It checks that a
 * photo captured and uploaded as anna comes back when her member entry is opened. Each step is a
 * Phone helper call named after a screen, list entry or command, and dismiss returns the alert
 * text that the assertions compare.
 */
package teamhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static teamhub.Phone.*;

import javax.microedition.lcdui.ImageItem;

import org.junit.Test;

/** Job 8: My Profile Photo through the camera stand-in, then Get Photo, View Blog and Send Message from the member's profile. */
public class CameraTest {

    @Test
    public void profilePhotoIsCapturedUploadedAndComesBackWithGetPhoto() {
        startLoggedIn("anna", "lions1");
        mainMenu("Profile");
        select("My Profile Photo 1");
        form("Camera");
        assertTrue(((javax.microedition.lcdui.Form) current()).get(0) instanceof ImageItem);
        command("Capture");
        form("Your Photo");
        ImageItem photo = (ImageItem) ((javax.microedition.lcdui.Form) current()).get(0);
        // The captured image must measure 160 by 120 pixels, compared as a single string.
        assertEquals("160x120", photo.getImage().getWidth() + "x" + photo.getImage().getHeight());
        command("Upload");
        assertEquals("Photo 1 uploaded.", dismiss());
        waitFor("Profile");
        command("Back");

        downloadMembers("Leeds Lions");
        // The list text is split on " | " and its first entry is opened, which the next check
        // expects to be anna.
        select(entries(list("Club Members")).split(" \\| ")[0]);
        form("Member");
        assertTrue(texts(), texts().contains("Member Name:anna\n") && texts().endsWith("Photo Available:yes\n"));
        command("Get Photo 2");
        // Photo slot 2 was never uploaded, so only slot 1 downloads.
        assertAlert("No image exists");
        command("Get Photo 1");
        assertEquals("Photo downloaded. \n", dismiss());
        form("Member");
        ImageItem downloaded = (ImageItem) ((javax.microedition.lcdui.Form) current()).get(0);
        assertEquals(160, downloaded.getImage().getWidth());
        command("View Blog");
        assertEquals("Blog Downloaded. \n", dismiss());
        assertTrue(entries(list("Mobile Blog")), entries(list("Mobile Blog")).startsWith("Clean sheet "));
        command("Back");
        select(entries(list("Club Members")).split(" \\| ")[0]);
        command("Send Message");
        form("Leave Message");
        // Send Message from a member's entry fills To: with that member's name.
        assertEquals("anna", text("To:"));
    }
}
