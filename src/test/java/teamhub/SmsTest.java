/*
 * Drives the phone UI through Phone's static helpers to check the Invite To Club and SMS Profile
 * flows, and reads what was sent back from the SMS outbox text. Each test starts with a profile
 * named kim and first checks the alerts given when the club name or saved contacts are missing. It
 * then sends to a typed number, saves contacts through addContact and sends again to all of them
 * or to one. invite sends one invite and returns the code it carried, so codes can be compared
 * with ClubServer.inviteCode.
 */
package teamhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static teamhub.Phone.*;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Jobs 14 and 21: Invite To Club and SMS Profile, sent through the SMS network stand-in. */
public class SmsTest {

    /**
     * Saves one contact for Leeds Lions from the Clubs menu; the three Backs leave the Club
     * Contacts screens before the caller's next mainMenu call.
     */
    private static void addContact(String name, String mobile) {
        mainMenu("Clubs");
        select("Club Members");
        select("Club Contacts");
        select("New Contact");
        type("Club:", "Leeds Lions");
        type("Member Name:", name);
        type("Mobile:", mobile);
        command("Save");
        assertAlert("Contact Saved");
        command("Back");
        command("Back");
        command("Back");
    }

    private static String invite(String club) {
        mainMenu("Clubs");
        select("Invite To Club");
        form("Invite to Club");
        type("Club:", club);
        command("Invite");
        select("Enter Number");
        type("Number:", "07700900123");
        command("Send SMS");
        assertEquals("SMS sent.", dismiss());
        command("Back");
        command("Back");
        // The outbox holds every SMS sent so far in the test, so the loop keeps only the last
        // Code:"..." match, the invite just sent; last stays null if nothing matched.
        Matcher code = Pattern.compile("Code:\"(.*)\"").matcher(smsOutbox());
        String last = null;
        while (code.find()) {
            last = code.group(1);
        }
        return last;
    }

    @Test
    public void inviteToClubSendsTheInviteToANumberAllContactsAndOneContact() {
        startWithProfile("kim");
        mainMenu("Clubs");
        select("Invite To Club");
        form("Invite to Club");
        command("Invite");
        assertAlert("Enter a Club name");
        type("Club:", "Leeds Lions");
        command("Invite");
        // No contact has been saved yet at this point, so Send to All gives this alert instead of
        // the SMS sent dismissal.
        select("Send to All");
        assertAlert("No contacts have been saved.");
        select("Enter Number");
        form("Choose Contact");
        type("Number:", "07700900123");
        command("Send SMS");
        assertEquals("SMS sent.", dismiss());
        // The expected text embeds the code ClubServer computes from the club name, so the app's
        // SMS and the server must agree on it; (?s) lets .* run across the newline after the
        // number.
        String code = standin.ClubServer.inviteCode("Leeds Lions");
        assertTrue(smsOutbox(), smsOutbox().matches("(?s)To: 07700900123 .*\nI invite u 2 my Club Mobile Community "
            + "\"Leeds Lions\".\nCode:\"" + code + "\"\nDownload Club free here: \nhttp://www.teamapp.example/m.jad\n----\n"));
        command("Back");
        command("Back");

        addContact("lou", "07700900201");
        addContact("max", "07700900202");
        mainMenu("Clubs");
        select("Invite To Club");
        type("Club:", "Leeds Lions");
        command("Invite");
        // With two contacts saved, the SMS list offers the two fixed entries followed by one entry
        // per contact.
        assertEquals("Enter Number | Send to All | lou | max", entries(list("SMS")));
        select("Send to All");
        assertEquals("SMS sent.", dismiss());
        select("max");
        assertEquals("SMS sent.", dismiss());
        // Send to All sent one SMS to each contact, and picking max sent a second one to max, so
        // max's number must appear twice after lou's.
        assertTrue(smsOutbox(), smsOutbox().matches("(?s).*To: 07700900201 .*To: 07700900202 .*To: 07700900202 .*"));
    }

    @Test
    public void theInviteCodeIsTheClubsCodeWhateverTheCase() {
        startWithProfile("kim");
        // The club is typed in another case than the seeded name; the code must still equal the
        // one for Leeds Lions, since inviteCode lowercases the name before hashing.
        String lions = invite("leeds LIONS");
        String rugby = invite("Paris Rugby");
        assertEquals(standin.ClubServer.inviteCode("Leeds Lions"), lions);
        assertEquals(standin.ClubServer.inviteCode("Paris Rugby"), rugby);
        // inviteCode keeps the first five hex digits of an MD5, so each code is five lowercase hex
        // characters, and the two clubs must not share one.
        assertTrue(lions + " " + rugby, lions.matches("[0-9a-f]{5}") && !lions.equals(rugby));
    }

    @Test
    public void smsProfileSendsMyProfileToANumberAndAllContacts() {
        startWithProfile("kim");
        mainMenu("Communications");
        select("SMS Profile");
        select("Send to All");
        assertAlert("No contacts have been saved.");
        select("Enter Number");
        type("Number:", "0612345678");
        command("Send SMS");
        assertEquals("SMS sent.", dismiss());
        // endsWith checks only the last message in the outbox, the profile just sent; Mobile and
        // E-mail are expected empty for the profile startWithProfile made.
        assertTrue(smsOutbox(), smsOutbox().endsWith("Clubs Profile: \nUsername: kim\nA/S/L: 0/m/Leeds\nMobile: \n"
            + "E-mail: \nwww.teamapp.example\n----\n"));
        command("Back");
        command("Back");
        addContact("lou", "07700900201");
        mainMenu("Communications");
        select("SMS Profile");
        select("Send to All");
        assertEquals("SMS sent.", dismiss());
        // [^\n]* stops at the end of the To line, so the profile text must begin on the line right
        // after lou's number.
        assertTrue(smsOutbox(), smsOutbox().matches("(?s).*To: 07700900201 [^\n]*\nClubs Profile: \nUsername: kim\n.*"));
    }
}
