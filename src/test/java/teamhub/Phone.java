package teamhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the packaged MIDlet in MicroEmulator's headless mode and drives its screens
 * through their own commands, as a person on the phone would.
 */
public final class Phone {

    public static final int TIMEOUT_MILLIS = 20000;

    private Phone() {
    }

    private static standin.ClubServer server;

    /** The club2web stand-in, started once for the test class, seeded from stubs/. */
    public static standin.ClubServer server() {
        if (server == null) {
            try {
                new java.io.File("target/mail-outbox.txt").delete();
                server = new standin.ClubServer("stubs/club2web-seed.txt", "target/mail-outbox.txt");
                server.start(0);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            System.setProperty("teamhub.serverPort", String.valueOf(server.port()));
        }
        return server;
    }

    /** Starts the phone as the README's start command does, with a fresh record store. */
    public static void start() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", System.getProperty("teamhub.serverPort", "8808"));
        System.setProperty("supports.video.capture", "true");
        System.setProperty("video.snapshot.encodings", "encoding=png");
        System.setProperty("teamhub.smsOutbox", "target/sms-outbox.txt");
        new java.io.File("target/sms-outbox.txt").delete();
        Headless.main(new String[] {"--impl", "standin.SmsNetwork", "target/teamhub.jar"});
        skipSplash();
    }

    /** Starts the phone and saves a first profile; ends on the main menu. */
    public static void startWithProfile(String username) {
        start();
        waitFor("Welcome");
        command("OK");
        waitFor("TeamHub Profile");
        type("Username:", username);
        type("Town:", "Leeds");
        choose("Country:", "United Kingdom");
        command("Save");
        assertAlert("Information Saved");
        waitFor("Communications");
    }

    /** The SMS outbox of the phone's SMS network stand-in. */
    public static String smsOutbox() {
        return read("target/sms-outbox.txt");
    }

    public static String read(String file) {
        try {
            return new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(file)), "UTF-8");
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /** Opens Clubs > Club Members > Download Members, refreshes my clubs and downloads a club's members. */
    public static void downloadMembers(String club) {
        mainMenu("Clubs");
        select("Club Members");
        select("Download Members");
        form("View Members");
        command("Refresh List");
        assertEquals("User's clubs Downloaded. \n", dismiss());
        form("View Members");
        choose("Select Club", club);
        command("OK");
        assertEquals("Club Profile(s) Downloaded. \n", dismiss());
    }

    /** Saves a mobile number and an e-mail address in About Me; ends on the Profile list. */
    public static void saveContactDetails(String mobile, String email) {
        mainMenu("Profile");
        select("About Me");
        form("About Me");
        type("My Mobile", mobile);
        type("My E-mail", email);
        command("Save");
        assertAlert("Information Saved");
    }

    /** Saves the password with Profile > Edit Password; ends on the Profile list. */
    public static void savePassword(String password) {
        select("Edit Password");
        form("Username/Password");
        type("Password:", password);
        command("Save");
        assertAlert("Username & Password saved");
        waitFor("Profile");
    }

    /** Starts the phone with a first profile and a saved password; ends on the main menu. */
    public static void startLoggedIn(String username, String password) {
        server();
        startWithProfile(username);
        mainMenu("Profile");
        savePassword(password);
        command("Back");
    }

    /** Exits the app from the main menu and starts it again from the emulator's launcher. */
    public static void restart() {
        mainMenu("Exit");
        waitFor("Launcher");
        command("Start");
        skipSplash();
    }

    private static void skipSplash() {
        waitUntil(d -> d instanceof Canvas && d.getTitle() == null, "the splash screen");
        key(Canvas.FIRE);
    }

    /** Waits until the screen shown passes the test and returns it. */
    public static Displayable waitUntil(java.util.function.Predicate<Displayable> test, String expected) {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (current() == null || !test.test(current())) {
            if (System.currentTimeMillis() > end) {
                fail("expected " + expected + ", showing " + describe(current()));
            }
            sleep(20);
        }
        return current();
    }

    public static DisplayAccess display() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null ? null : access.getDisplayAccess();
    }

    public static Displayable current() {
        DisplayAccess display = display();
        return display == null ? null : display.getCurrent();
    }

    /** Waits until the screen with this title is shown and returns it. */
    public static Displayable waitFor(String title) {
        return waitUntil(d -> title.equals(d.getTitle()), "screen '" + title + "'");
    }

    public static Form form(String title) {
        return (Form) waitFor(title);
    }

    public static List list(String title) {
        return (List) waitFor(title);
    }

    /** Waits for an alert and returns its text, leaving it shown. */
    public static String alertText() {
        return ((Alert) waitFor(Alert.class)).getString();
    }

    /** Waits until a screen of this kind is shown and returns it. */
    public static Displayable waitFor(Class kind) {
        return waitUntil(kind::isInstance, "a " + kind.getSimpleName());
    }

    /** Waits until the phone has handled every event queued so far, screen changes included. */
    public static void settle() {
        // twice: events that the first events queue are handled too
        for (int round = 0; round < 2 && display() != null; round++) {
            DisplayAccess display = display();
            java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
            display.getDisplay().callSerially(latch::countDown);
            // a MIDlet that ends handles no more events
            long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
            while (latch.getCount() > 0 && display() == display && System.currentTimeMillis() < end) {
                sleep(5);
            }
        }
    }

    public static void key(int gameAction) {
        display().keyPressed(((Canvas) current()).getKeyCode(gameAction));
        settle();
    }

    /** Waits for an alert, dismisses it with OK and returns its text. */
    public static String dismiss() {
        String text = alertText();
        command("OK");
        return text;
    }

    /** Checks the alert's text and dismisses it with OK. */
    public static void assertAlert(String text) {
        assertEquals(text, alertText());
        command("OK");
    }

    public static String describe(Displayable d) {
        if (d == null) {
            return "nothing";
        }
        String text = d instanceof Alert ? " saying '" + ((Alert) d).getString() + "'" : "";
        return d.getClass().getSimpleName() + " '" + d.getTitle() + "'" + text;
    }

    /** Fires the command with this label on the current screen or on one of its items. */
    public static void command(String label) {
        Displayable d = current();
        Command c = find(commands(d), label);
        if (c != null) {
            display().commandAction(c, d);
            settle();
            return;
        }
        if (d instanceof Form) {
            Form f = (Form) d;
            for (int i = 0; i < f.size(); i++) {
                c = find((Vector) field(Item.class, "commands", f.get(i)), label);
                if (c != null) {
                    itemCommand(f.get(i), c);
                    settle();
                    return;
                }
            }
        }
        fail("no command '" + label + "' on " + describe(d));
    }

    /** Fires an item's command, as the phone does when the item has focus. */
    public static void itemCommand(Item item, Command c) {
        ((ItemCommandListener) field(Item.class, "commandListener", item)).commandAction(c, item);
    }

    /** A field that MicroEmulator keeps to itself. */
    private static Object field(Class owner, String name, Object of) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(of);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Command find(Vector commands, String label) {
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                return c;
            }
        }
        return null;
    }

    private static Vector commands(Displayable d) {
        try {
            Method method = Displayable.class.getDeclaredMethod("getCommands");
            method.setAccessible(true);
            return (Vector) method.invoke(d);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Selects the list entry with this text and fires Select. */
    public static void select(String entry) {
        List list = mark(entry);
        display().commandAction(List.SELECT_COMMAND, list);
        settle();
    }

    /** Moves the list's selection to the entry with this text. */
    public static List mark(String entry) {
        List list = (List) waitFor(List.class);
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
                return list;
            }
        }
        throw new AssertionError("no entry '" + entry + "' in " + entries(list));
    }

    public static String entries(List list) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            sb.append(i == 0 ? "" : " | ").append(list.getString(i));
        }
        return sb.toString();
    }

    /** Opens an entry of the main menu by moving the red box with the arrow keys. */
    public static void mainMenu(String entry) {
        String[] order = {"Clubs", "Communications", "Profile", "Settings", "Help", "Exit"};
        Canvas menu = (Canvas) waitUntil(d -> d instanceof Canvas && d.getTitle() != null, "the main menu");
        int target = java.util.Arrays.asList(order).indexOf(entry);
        while (!order[target].equals(menu.getTitle())) {
            key(Canvas.RIGHT);
        }
        key(Canvas.FIRE);
    }

    public static Item item(String label) {
        Form f = (Form) current();
        for (int i = 0; i < f.size(); i++) {
            if (labelOf(f.get(i)) != null && label.trim().equals(labelOf(f.get(i)).trim())) {
                return f.get(i);
            }
        }
        throw new AssertionError("no item '" + label + "' on " + describe(f));
    }

    // MicroEmulator's DateField keeps its label to itself
    private static String labelOf(Item item) {
        return item instanceof DateField ? (String) field(DateField.class, "label", item) : item.getLabel();
    }

    public static void type(String label, String text) {
        if (current() instanceof TextBox) {
            ((TextBox) current()).setString(text);
        } else {
            ((TextField) item(label)).setString(text);
        }
    }

    public static void date(String label, java.util.Date date) {
        ((DateField) item(label)).setDate(date);
    }

    /** Chooses an entry of a choice group by its text. */
    public static void choose(String label, String entry) {
        ChoiceGroup group = (ChoiceGroup) item(label);
        for (int i = 0; i < group.size(); i++) {
            if (group.getString(i).equals(entry)) {
                group.setSelectedIndex(i, true);
                return;
            }
        }
        fail("no entry '" + entry + "' in " + label);
    }

    public static String chosen(String label) {
        ChoiceGroup group = (ChoiceGroup) item(label);
        return group.getString(group.getSelectedIndex());
    }

    /** The text of a string item or text field. */
    public static String text(String label) {
        Item item = item(label);
        return item instanceof StringItem ? ((StringItem) item).getText() : ((TextField) item).getString();
    }

    /** All the texts of the current form, one line each. */
    public static String texts() {
        Form f = (Form) current();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < f.size(); i++) {
            Item item = f.get(i);
            sb.append(item.getLabel() == null ? "" : item.getLabel());
            if (item instanceof StringItem) {
                sb.append(((StringItem) item).getText());
            } else if (item instanceof TextField) {
                sb.append(((TextField) item).getString());
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
