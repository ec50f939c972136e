/*
 * Four independent tests drive the Communications menu as anna. Three start logged in, while the
 * e-mail test builds its profile step by step. Assertions compare alert texts returned by dismiss,
 * list entries joined with " | ", and form texts written as label and value lines. Dates shown in
 * lists and forms follow the clock, so regexes match them with \d\d \w+ or .*, and the e-mail test
 * reads target/mail-outbox.txt to check what was sent.
 */
package teamhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static teamhub.Phone.*;

import java.util.Date;

import org.junit.Test;

/** Jobs 20, 22, 23 and 24: Training, Fixtures and Club Events; E-Mail; Mobile Blog; Club Messages. */
public class CommsTest {

    /**
     * Milliseconds in one day, used to place form dates relative to now.
     */
    private static final long DAY = 86400000L;

    /**
     * Logs anna in and opens Communications, the starting point of three tests.
     */
    private static void anna() {
        startLoggedIn("anna", "lions1");
        mainMenu("Communications");
        waitFor("Communications");
    }

    /** Downloads my clubs into the club choice of the form shown. */
    private static void refreshClubs() {
        command("Refresh List");
        assertEquals("User's clubs Downloaded. \n", dismiss());
        // The choice then showing Leeds Lions confirms that the download filled Select Club with
        // anna's one club.
        assertEquals("Leeds Lions", chosen("Select Club"));
    }

    @Test
    public void trainingFixturesAndEventsBetweenTwoCheckedDates() {
        anna();
        select("Training");
        form("Training Dates");
        command("Get Training");
        // With no clubs downloaded yet, the dates are not checked; this alert comes first.
        assertAlert("No Clubs Saved. Click Refresh to download a list of your Clubs.");
        refreshClubs();
        // A start two days ahead with an end of today puts the first date after the second.
        date("Start: ", new Date(System.currentTimeMillis() + 2 * DAY));
        date("End: ", new Date());
        command("Get Training");
        assertAlert("First date is after second date.");
        // A start of now plus 2 days and an end of now plus 100 days are 98 days apart, over the
        // 90-day limit, which is checked only once the order is right.
        date("End: ", new Date(System.currentTimeMillis() + 100 * DAY));
        command("Get Training");
        assertAlert("Dates must be less than 90 days apart");
        date("Start: ", new Date());
        // A 60-day span from today passes both checks.
        date("End: ", new Date(System.currentTimeMillis() + 60 * DAY));
        command("Get Training");
        assertEquals("Training Schedules Downloaded. \n", dismiss());
        // entries passes the whole list text, so this select expects a single training entry.
        select(entries(list("Training Days")));
        form("Training Scedules");
        assertTrue(texts(), texts().startsWith("Name:Pre-season\nDescription:Fitness and ball work\nLocation:Soldiers Field\n"));
        // Each day is followed by indented time and place lines, and a blank line separates the
        // days from RSVP.
        assertTrue(texts(), texts().endsWith("Training Days:\nTuesday\n  18:00 - 19:30, Soldiers Field\nThursday\n"
            + "  18:00 - 19:30, Astro pitch\nSaturday\n  10:00 - 11:00, Gym\n\nRSVP:Yes\nNotes:Bring water\n"));
        command("Back");
        command("Back");

        select("Fixtures");
        form("Fixture Dates");
        command("Get Fixtures");
        dismiss();
        // With the default dates, two fixtures are listed, each prefixed by a two-digit day and a
        // month word.
        assertTrue(entries(list("Fixtures")), entries(list("Fixtures")).matches("\\d\\d \\w+ Lions v Rovers \\| \\d\\d \\w+ Nomads v Lions"));
        select(entries(list("Fixtures")).split(" \\| ")[0]);
        form("Fixture");
        assertTrue(texts(), texts().matches("Name:Lions v Rovers\nCompetition:Sunday League\nRound:Round 5\nDate:.*\n"
            + "Time:10:30\nLocation:Soldiers Field\nRSVP:Yes\nTeam & Results:Anna, Ben, Carla\n"));
        command("Back");
        command("Back");
        select("Fixtures");
        // A 30-day window starting 100 days ahead returns only the later fixture.
        date("Start: ", new Date(System.currentTimeMillis() + 100 * DAY));
        date("End: ", new Date(System.currentTimeMillis() + 130 * DAY));
        command("Get Fixtures");
        dismiss();
        assertTrue(entries(list("Fixtures")), entries(list("Fixtures")).matches("\\d\\d \\w+ Lions v City"));
        command("Back");

        select("Club Events");
        form("Event Dates");
        command("Get Events");
        assertEquals("Events Downloaded. \n", dismiss());
        assertTrue(entries(list("Events")), entries(list("Events")).matches("\\d\\d \\w+ Annual Dinner \\| \\d\\d \\w+ Summer Tour"));
        // Index 1 opens the second event, Summer Tour.
        select(entries(list("Events")).split(" \\| ")[1]);
        form("Event");
        assertTrue(texts(), texts().matches("Name:Summer Tour\nStart Date:.*\nEnd Date:.*\nStart Time:08:00\nEnd Time:18:00\n"
            + "Location:Cork\nDescription:Four days of matches in Cork\nRSVP:No\nNotes:Bring your passport\n"));
    }

    @Test
    public void eMailToAMemberAnAddressAndAllTheClubWithAPicture() {
        // The server is started before startWithProfile here, whereas anna() uses startLoggedIn.
        server();
        startWithProfile("anna");
        // Saving contact details and a password gives anna the sender address seen in the outbox
        // From: line.
        saveContactDetails("07700900001", "anna@example.org");
        savePassword("lions1");
        command("Back");
        mainMenu("Communications");
        select("E-Mail");
        select("Enter Member Name");
        form("Send E-Mail");
        refreshClubs();
        type("Member Name:", "carla");
        command("Next");
        // A member name alone is not enough; Next also requires a subject.
        assertAlert("Enter a subject.");
        type("Subject:", "Lift on Sunday");
        command("Attach Picture");
        form("Camera");
        command("Capture");
        form("Your Photo");
        command("Attach");
        form("Send E-Mail");
        // The form gains an attachment line once the photo is attached.
        assertTrue(texts(), texts().endsWith("** Image Attached.\n"));
        command("Next");
        waitFor("Message");
        type("", "Pick you up at nine.");
        command("Send");
        assertEquals("E-mail sent to 1 address.", dismiss());
        String mail = read("target/mail-outbox.txt");
        // (?s) lets .* cross newlines, so any earlier outbox text is skipped and only this mail's
        // block, including the png size in bytes, must match.
        assertTrue(mail, mail.matches("(?s).*From: anna@example.org \\(anna, Leeds Lions\\)\nTo: carla@example.org\n"
            + "Subject: Lift on Sunday\nAttachment: png, \\d+ bytes\n\nPick you up at nine.\n----\n"));
        form("Send E-Mail");
        command("Back");
        command("Back");
        select("E-Mail");
        select("Enter E-mail");
        type("E-Mail Address:", "coach@example.net");
        type("Subject:", "Kit");
        command("Next");
        type("", "Socks needed.");
        command("Send");
        assertEquals("E-mail sent to 1 address.", dismiss());
        form("Send E-Mail");
        command("Back");
        // All My Club mails every Leeds Lions member, which makes three addresses including anna's
        // own.
        select("All My Club");
        type("Subject:", "Dinner");
        command("Next");
        type("", "See you there.");
        command("Send");
        assertEquals("E-mail sent to 3 addresses.", dismiss());
        mail = read("target/mail-outbox.txt");
        // The Kit mail carries no attachment, and the club mail lists its recipients
        // comma-separated on one To: line.
        assertTrue(mail, mail.matches("(?s).*To: coach@example.net\nSubject: Kit\nAttachment: none\n.*"
            + "To: anna@example.org, ben@example.org, carla@example.org\nSubject: Dinner\n.*"));
    }

    @Test
    public void mobileBlogAddsAnEntryWithAPictureAndShowsMyBlog() {
        anna();
        select("Mobile Blog");
        select("Add To Mobile Blog");
        form("Mobile Blog");
        command("Upload");
        // Upload with empty fields is refused before anything is sent.
        assertAlert("Enter some text.");
        type("Title:", "Derby day");
        type("Blog:", "Won 2-1 at home");
        command("Attach Picture");
        command("Capture");
        form("Your Photo");
        command("Attach");
        form("Mobile Blog");
        command("Upload");
        assertEquals("Blog entry added.", dismiss());
        select("View My Mobile Blog");
        assertEquals("Blog Downloaded. \n", dismiss());
        String[] entries = entries(list("Mobile Blog")).split(" \\| ");
        // Two entries, with the new Derby day entry listed before the older Clean sheet entry.
        assertTrue(entries[0], entries.length == 2 && entries[0].startsWith("Derby day ") && entries[1].startsWith("Clean sheet "));
        select(entries[0]);
        form("Blog");
        assertTrue(texts(), texts().matches("Member Name:anna\nTitle:Derby day\nDate:.*\nText:Won 2-1 at home\nImage Available:yes\n"));
        command("Get Photo 1");
        assertEquals("Image Downloaded. \n", dismiss());
        form("Blog");
        assertTrue(((javax.microedition.lcdui.Form) current()).get(0) instanceof javax.microedition.lcdui.ImageItem);
    }

    /**
     * Each get command first shows a confirmation alert naming the user, which OK accepts before
     * the download.
     */
    private static void getMessages(String entry) {
        select(entry);
        assertEquals("Username: anna. Contact Clubs?", alertText());
        command("OK");
    }

    @Test
    public void clubMessagesLeaveReadAndReply() {
        anna();
        select("Club Messages");
        getMessages("Get New Messages");
        assertEquals("Messages Downloaded. \n", dismiss());
        String[] received = entries(list("Messages")).split(" \\| ");
        // Two new messages, ben's first.
        assertTrue(received[0], received.length == 2 && received[0].startsWith("ben ") && received[1].startsWith("carla "));
        select(received[0]);
        form("Message");
        assertTrue(texts(), texts().matches("From:ben\nFrom Club:Leeds Lions\nDate:.*\nMessage:Training moved to the astro pitch\n"));
        command("Reply");
        form("Leave Message");
        refreshClubs();
        // Reply carries the sender into To:, and refreshing clubs does not clear it.
        assertEquals("ben", text("To:"));
        type("Message:", "See you there");
        command("Send");
        assertEquals("Message left for ben.", dismiss());
        select(received[0]);
        command("View Profile");
        dismiss();
        form("Member");
        assertTrue(texts(), texts().startsWith("Club:Leeds Lions\nMember Name:ben\n"));
        command("Back");
        command("Back");
        getMessages("Get New Messages");
        // Messages already fetched no longer count as new, and an empty list shows a single No
        // Messages entry.
        assertEquals("No new messages.", dismiss());
        assertEquals("No Messages", entries(list("Messages")));
        command("Back");
        getMessages("Get Last 20 Received");
        dismiss();
        // The received history still holds both messages that were read earlier.
        assertEquals(2, list("Messages").size());
        command("Back");

        select("Leave Messages");
        select("To Club Noticeboard");
        form("Leave Message");
        // The Leave Message form still holds the earlier reply text, so the test clears it to
        // provoke the empty-message alert.
        assertEquals("See you there", text("Message:"));
        type("Message:", "");
        command("Send To All");
        assertAlert("Enter a message.");
        type("Message:", "Who has the nets?");
        command("Send To All");
        // Send To All posts to the noticeboard of anna's club rather than to a member.
        assertEquals("Message left on the Leeds Lions noticeboard.", dismiss());
        waitFor("Leave Message");
        command("Back");
        select("Last Message Sent");
        form("Last Message");
        // After a noticeboard post the To: line is empty; \? escapes the question mark in the
        // regex.
        assertTrue(texts(), texts().matches("To:\nDate:.*\nMessage:Who has the nets\\?\n"));
        command("Back");
        getMessages("View Noticeboard");
        dismiss();
        // anna's new post is listed before ben's older one.
        assertTrue(entries(list("Messages")), entries(list("Messages")).matches("anna .* \\| ben .*"));
        command("Back");
        getMessages("Get Last 20 Sent");
        dismiss();
        // The sent history lists the noticeboard post first, then the reply to ben.
        assertTrue(entries(list("Messages")), entries(list("Messages")).matches("Noticeboard .* \\| ben .*"));
    }
}
