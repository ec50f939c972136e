package teamhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static teamhub.Phone.*;

import org.junit.Before;
import org.junit.Test;

/** Jobs 11, 12 and 13: the Clubs Directory, Search Clubs and Search Countries. */
public class DirectoryTest {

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
        assertEquals("Leeds Lions (3) | Nomads (2) | Dublin Rovers (1)", entries(list("Clubs")));
        command("Refresh List");
        dismiss();
        select("Leeds Lions (3)");
        waitFor("Leeds Lions");
        select("View Club Details");
        form("Club Info");
        assertTrue(texts(), texts().contains("Members: 3\nClub Country: United Kingdom\nDescription: Sunday league football in Leeds"));
        assertTrue(texts(), texts().contains("Website: www.leedslions.example"));
        command("Back");
        command("Back");
        command("Back");
        command("Back");
        select("Global Clubs");
        select("Football");
        dismiss();
        assertEquals("Nomads (2)", entries(list("Clubs")));
        command("Back");
        command("Back");
        select("Ireland");
        select("Rugby");
        assertEquals("No Clubs found.", dismiss());
        assertEquals("No Clubs", entries(list("Clubs")));
    }
}
