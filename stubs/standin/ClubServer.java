/*
 * Answers each request under /servlets/ by checking that its last 16 bytes are the MD5 of the rest
 * (status 400 otherwise), reading the rest with DataInputStream, and replying with a Response
 * whose bytes are followed by their own MD5. Paths ending in club2webDataManager go to
 * uploadProfile, and all others go to account. account reads an action byte and credentials,
 * answers actions 14, 9, 20, 21, 19, 23 and 25 without checking them, adds an account for an
 * unknown alphanumeric name on 1 or 2, and otherwise needs the stored password. Requests are
 * handled while holding this object's lock, so the in-memory maps, keyed by lowercased names,
 * change one request at a time.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the club2web server (www.sync-server.example) that ClubSyncTask posts to.
 * A small HTTP server on 127.0.0.1 that the phone reaches as its HTTP proxy. It checks and
 * writes the 16-byte MD5 trailer, reads each request as ClubSyncTask writes it and answers
 * with items laid out as ClubSyncTask reads them. Its state lives in memory, seeded at
 * start from a data file (stubs/club2web-seed.txt); e-mails go to an outbox file.
 *
 * Start: java -cp target/teamhub-stubs.jar standin.ClubServer [port] [seed file] [mail outbox]
 */
public final class ClubServer {

    static final int DAY = 86400;

    static final class Account {
        String name;
        String password;
        int dob;
        int gender;
        String town = "";
        String country = "";
        String mobile = "";
        String email = "";
        boolean hidden;
        String description = "";
        float weight;
        float height;
        byte[][] photos = new byte[3][];
    }

    public static final class Club {
        public String name;
        public String admin;
        public String adminEmail = "";
        public String country = "";
        public String group = "";
        public String description = "";
        public String mobile = "";
        public String phone = "";
        public String website = "";
        public int gender = 2;
        public int age1;
        public int age2;
        public String town = "";
        public boolean countryOnly;
        public List<String> members = new ArrayList<>();
    }

    static final class Message {
        String from;
        String to;
        String club;
        int time;
        String text;
        boolean read;
    }

    static final class Blog {
        String user;
        String title;
        String text;
        int time;
        String image = "";
    }

    /** An event, fixture or training schedule: its fields in the order of its item. */
    static final class Dated {
        String kind;
        String club;
        int start;
        int end;
        String[] fields;
    }

    final Map<String, String> groups = new LinkedHashMap<>();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    public final Map<String, Club> clubs = new LinkedHashMap<>();
    final Map<String, byte[]> images = new LinkedHashMap<>();
    final List<Message> messages = new ArrayList<>();
    final List<Blog> blogs = new ArrayList<>();
    final List<Dated> dated = new ArrayList<>();
    final String mailOutbox;
    private HttpServer server;

    public ClubServer(String seedFile, String mailOutbox) throws IOException {
        this.mailOutbox = mailOutbox;
        for (String line : Files.readAllLines(Paths.get(seedFile), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                seed(line.split("\\|", -1));
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8808;
        ClubServer stub = new ClubServer(args.length > 1 ? args[1] : "stubs/club2web-seed.txt",
            args.length > 2 ? args[2] : "stubs/mail-outbox.txt");
        stub.start(port);
        System.out.println("club2web stand-in on 127.0.0.1:" + stub.port());
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/servlets/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // seed data, one record a line; days are relative to today, times are HH:MM

    private void seed(String[] f) {
        switch (f[0]) {
            case "group":
                groups.put(f[1], f[2]);
                break;
            case "user": {
                Account a = new Account();
                a.name = f[1];
                a.password = f[2];
                a.dob = (int) (parseDate(f[3]) / 1000);
                a.gender = Integer.parseInt(f[4]);
                a.town = f[5];
                a.country = f[6];
                a.mobile = f[7];
                a.email = f[8];
                a.hidden = Boolean.parseBoolean(f[9]);
                a.description = f[10];
                a.weight = Float.parseFloat(f[11]);
                a.height = Float.parseFloat(f[12]);
                accounts.put(a.name.toLowerCase(), a);
                break;
            }
            case "club": {
                Club c = new Club();
                c.name = f[1];
                c.admin = f[2];
                c.adminEmail = f[3];
                c.country = f[4];
                c.group = f[5];
                c.description = f[6];
                c.mobile = f[7];
                c.phone = f[8];
                c.website = f[9];
                c.gender = Integer.parseInt(f[10]);
                c.age1 = Integer.parseInt(f[11]);
                c.age2 = Integer.parseInt(f[12]);
                c.town = f[13];
                c.countryOnly = Boolean.parseBoolean(f[14]);
                c.members.addAll(Arrays.asList(f[15].split(",")));
                clubs.put(c.name.toLowerCase(), c);
                break;
            }
            case "message": {
                Message m = new Message();
                m.from = f[1];
                m.to = f[2];
                m.club = f[3];
                m.time = today() + Integer.parseInt(f[4]) * DAY + time(f[5]);
                m.text = f[6];
                messages.add(m);
                break;
            }
            case "blog": {
                Blog b = new Blog();
                b.user = f[1];
                b.time = today() + Integer.parseInt(f[2]) * DAY + time(f[3]);
                b.title = f[4];
                b.text = f[5];
                blogs.add(b);
                break;
            }
            default: {
                // event|club|startDay|endDay|..., fixture|club|day|day|..., training|club|startDay|endDay|...
                Dated d = new Dated();
                d.kind = f[0];
                d.club = f[1];
                d.start = today() + Integer.parseInt(f[2]) * DAY;
                d.end = today() + Integer.parseInt(f[3]) * DAY;
                d.fields = Arrays.copyOfRange(f, 4, f.length);
                dated.add(d);
            }
        }
    }

    static long parseDate(String ymd) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        String[] p = ymd.split("-");
        cal.set(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]));
        return cal.getTimeInMillis();
    }

    static int today() {
        return startOfDay((int) (System.currentTimeMillis() / 1000));
    }

    static int startOfDay(int seconds) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(seconds * 1000L);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return (int) (cal.getTimeInMillis() / 1000);
    }

    static int time(String hhmm) {
        String[] p = hhmm.split(":");
        return Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60;
    }

    static int age(int dob) {
        Calendar birth = Calendar.getInstance();
        birth.setTimeInMillis(dob * 1000L);
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (now.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) {
            age--;
        }
        return age;
    }

    // HTTP and the MD5 trailer

    private void handle(HttpExchange exchange) throws IOException {
        byte[] request = readAll(exchange.getRequestBody());
        byte[] answer;
        int status = 200;
        if (request.length < 16 || !Arrays.equals(md5(Arrays.copyOf(request, request.length - 16)),
                Arrays.copyOfRange(request, request.length - 16, request.length))) {
            status = 400;
            answer = "Digest check failed".getBytes(StandardCharsets.UTF_8);
        } else {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(request, 0, request.length - 16));
            Response response;
            synchronized (this) {
                response = exchange.getRequestURI().getPath().endsWith("club2webDataManager")
                    ? uploadProfile(in) : account(in);
            }
            byte[] data = response.toBytes();
            answer = Arrays.copyOf(data, data.length + 16);
            System.arraycopy(md5(data), 0, answer, data.length, 16);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) != -1;) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The answer: a message, then items of id, length and bytes. */
    static final class Response {
        final String message;
        final List<byte[]> items = new ArrayList<>();
        final List<Integer> ids = new ArrayList<>();
        boolean hasItems;

        Response(String message, boolean hasItems) {
            this.message = message;
            this.hasItems = hasItems;
        }

        Response item(int id, Item item) {
            return item(id, item.bytes());
        }

        Response item(int id, byte[] bytes) {
            ids.add(id);
            items.add(bytes);
            return this;
        }

        byte[] toBytes() throws IOException {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeUTF(message);
            out.writeBoolean(hasItems);
            out.writeByte(items.size());
            for (int i = 0; i < items.size(); i++) {
                out.writeByte(ids.get(i));
                out.writeInt(items.get(i).length);
                out.write(items.get(i));
            }
            return buffer.toByteArray();
        }
    }

    /** An item's bytes, written field by field. */
    static final class Item {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(buffer);

        Item(int count) throws IOException {
            out.writeInt(count);
        }

        Item utf(String... values) throws IOException {
            for (String v : values) {
                out.writeUTF(v == null ? "" : v);
            }
            return this;
        }

        Item num(int... values) throws IOException {
            for (int v : values) {
                out.writeInt(v);
            }
            return this;
        }

        Item b(int value) throws IOException {
            out.writeByte(value);
            return this;
        }

        Item flag(boolean value) throws IOException {
            out.writeBoolean(value);
            return this;
        }

        Item real(float value) throws IOException {
            out.writeFloat(value);
            return this;
        }

        byte[] bytes() {
            return buffer.toByteArray();
        }
    }

    static Response refuse(String message) {
        return new Response(message, false);
    }

    // Upload Profile: the envelope of ClubSyncTask.buildEnvelope

    private Response uploadProfile(DataInputStream in) throws IOException {
        in.readUTF();
        for (int i = in.readByte(); i > 0; i--) {
            in.readUTF();
        }
        for (int i = in.readByte(); i > 0; i--) {
            in.readUTF();
        }
        String username = in.readUTF();
        String password = in.readUTF();
        in.readUTF();
        in.readByte();
        boolean hasProfile = in.readByte() == 1;
        Account account = accounts.get(username.toLowerCase());
        if (account == null) {
            return refuse("Unknown username " + username + ". Register or join a Club first.");
        }
        if (!account.password.equals(password)) {
            return refuse("Wrong password for " + username + ".");
        }
        if (!hasProfile) {
            return refuse("No profile to upload. Save your profile first.");
        }
        in.readByte();
        in.readInt();
        readProfile(in, account);
        return new Response("Profile uploaded.", false);
    }

    /** The profile that ClubSyncTask.buildUserInfo writes. */
    private static void readProfile(DataInputStream in, Account a) throws IOException {
        in.readInt(); // when the phone saved it
        a.dob = in.readInt();
        a.gender = in.readByte();
        in.readByte();
        a.town = in.readUTF();
        a.country = in.readUTF();
        a.mobile = in.readUTF();
        a.email = in.readUTF();
        a.hidden = in.readBoolean();
        a.description = in.readUTF();
    }

    // account actions: the request of ClubSyncTask.buildRequest

    private Response account(DataInputStream in) throws IOException {
        in.readUTF();
        in.readUTF();
        in.readUTF();
        in.readByte();
        byte action = in.readByte();
        in.readInt();
        String username = in.readUTF();
        String password = in.readUTF();
        Account user = accounts.get(username.toLowerCase());
        switch (action) {
            case 14:
                return sports();
            case 9:
                return clubsByCountry(in.readUTF(), in.readUTF());
            case 20:
                return image(in.readUTF(), in.readByte());
            case 21:
                return member(in.readUTF());
            case 19:
                return blog(in.readUTF());
            case 23:
                return searchClubs(new Search(in));
            case 25:
                return editClub(in);
            case 1:
            case 2:
                if (user == null) {
                    if (!username.matches("[A-Za-z0-9]+")) {
                        return refuse("Usernames can only contain alpha-numeric characters.");
                    }
                    user = new Account();
                    user.name = username;
                    user.password = password;
                    accounts.put(username.toLowerCase(), user);
                }
                break;
            default:
                break;
        }
        if (user == null) {
            return refuse("Unknown username " + username + ". Register or join a Club first.");
        }
        if (!user.password.equals(password)) {
            return refuse("Wrong password for " + username + ".");
        }
        switch (action) {
            case 1:
                return registerClub(user, in);
            case 2:
                return joinClub(user, in);
            case 4:
            case 5:
                return members(in.readUTF());
            case 6:
                return leaveMessage(user, in.readUTF(), in.readUTF(), in.readUTF());
            case 12: {
                String text = in.readUTF();
                return leaveMessage(user, "", text, in.readUTF());
            }
            case 7:
            case 8:
            case 13:
            case 15:
                return messages(user, action);
            case 11:
                return uploadPhoto(user, in);
            case 16:
            case 17:
                return email(user, action, in);
            case 18:
                return addBlog(user, in);
            case 22:
                return myClubs(user);
            case 24:
                return searchMembers(in.readUTF(), new Search(in));
            case 26:
            case 27:
            case 28:
                return dated(action, in.readUTF(), in.readInt(), in.readInt());
            default:
                return refuse("Unknown request " + action + ".");
        }
    }

    private Club club(String name) {
        return clubs.get(name.trim().toLowerCase());
    }

    private Response sports() throws IOException {
        Item item = new Item(groups.size());
        for (Map.Entry<String, String> g : groups.entrySet()) {
            item.utf(g.getKey(), g.getValue());
        }
        return new Response("Sports", true).item(55, item);
    }

    /** Clubs of a sport group: "all" the top 100 by members, "" those with no country, else one country. */
    private Response clubsByCountry(String code, String group) throws IOException {
        List<Club> found = new ArrayList<>();
        for (Club c : clubs.values()) {
            if (c.group.equals(group) && (code.equals("all") || c.country.equals(code))) {
                found.add(c);
            }
        }
        if (code.equals("all")) {
            found.sort(Comparator.comparingInt((Club c) -> -c.members.size()));
            found = found.subList(0, Math.min(100, found.size()));
        }
        return clubList(found, 53);
    }

    private Response clubList(List<Club> found, int id) throws IOException {
        if (found.isEmpty()) {
            return refuse("No Clubs found.");
        }
        Item item = new Item(found.size());
        for (Club c : found) {
            item.utf(c.name).num(c.members.size()).utf(c.country, c.description, c.adminEmail, c.mobile, c.phone,
                c.website).b(c.gender).num(c.age1, c.age2).utf(c.town).b(c.countryOnly ? 1 : 0);
        }
        return new Response("Clubs", true).item(id, item);
    }

    /** The search fields that ClubSyncTask writes for a club search (23), and after a username for a member search (24). */
    static final class Search {
        final String club;
        final String group;
        final int age1;
        final int age2;
        final int gender;
        final String town;
        final String country;
        final boolean exact;

        Search(DataInputStream in) throws IOException {
            club = in.readUTF();
            group = in.readUTF();
            age1 = in.readInt();
            age2 = in.readInt();
            gender = in.readByte();
            town = in.readUTF().toLowerCase();
            country = in.readUTF();
            exact = in.readBoolean();
        }

        boolean named(Club c) {
            return (exact ? c.name.equalsIgnoreCase(club) : c.name.toLowerCase().contains(club.toLowerCase()))
                && (group.isEmpty() || c.group.equals(group));
        }

        /** gender 2 is any, the town searched for is part of theirs, "" is any country. */
        boolean fits(int theirGender, String theirTown, String theirCountry) {
            return (gender == 2 || theirGender == 2 || theirGender == gender) && theirTown.toLowerCase().contains(town)
                && (country.isEmpty() || theirCountry.equals(country));
        }
    }

    private Response searchClubs(Search search) throws IOException {
        List<Club> found = new ArrayList<>();
        for (Club c : clubs.values()) {
            // a club's age range must overlap the range searched for
            boolean ages = (c.age1 == 0 && c.age2 == 0) || ((search.age2 == 0 || c.age1 <= search.age2)
                && (c.age2 == 0 || c.age2 >= search.age1));
            if (search.named(c) && ages && search.fits(c.gender, c.town, c.country)) {
                found.add(c);
            }
        }
        return clubList(found, 59);
    }

    private Response searchMembers(String username, Search search) throws IOException {
        List<Account> found = new ArrayList<>();
        List<String> foundClubs = new ArrayList<>();
        for (Account a : accounts.values()) {
            String inClub = null;
            for (Club c : clubs.values()) {
                if (inClub == null && c.members.contains(a.name) && search.named(c)) {
                    inClub = c.name;
                }
            }
            int age = age(a.dob);
            if (inClub != null && a.name.toLowerCase().contains(username.toLowerCase())
                    && (search.age1 == 0 || age >= search.age1) && (search.age2 == 0 || age <= search.age2)
                    && search.fits(a.gender, a.town, a.country)) {
                found.add(a);
                foundClubs.add(inClub);
            }
        }
        return memberList(found, foundClubs, 60);
    }

    private Response members(String clubName) throws IOException {
        Club club = club(clubName);
        if (club == null) {
            return refuse("No Club called " + clubName + ".");
        }
        List<Account> found = new ArrayList<>();
        List<String> foundClubs = new ArrayList<>();
        for (String name : club.members) {
            found.add(accounts.get(name.toLowerCase()));
            foundClubs.add(club.name);
        }
        return memberList(found, foundClubs, 51);
    }

    private Response member(String username) throws IOException {
        Account a = accounts.get(username.toLowerCase());
        if (a == null) {
            return refuse("No member called " + username + ".");
        }
        String clubName = "";
        for (Club c : clubs.values()) {
            if (clubName.isEmpty() && c.members.contains(a.name)) {
                clubName = c.name;
            }
        }
        return memberList(Arrays.asList(a), Arrays.asList(clubName), 51);
    }

    private Response memberList(List<Account> found, List<String> foundClubs, int id) throws IOException {
        if (found.isEmpty()) {
            return refuse("No members found.");
        }
        Item item = new Item(found.size());
        for (int i = 0; i < found.size(); i++) {
            Account a = found.get(i);
            boolean hasBlog = false;
            for (Blog b : blogs) {
                hasBlog |= b.user.equals(a.name);
            }
            item.utf(a.name, foundClubs.get(i)).num(age(a.dob)).b(a.gender).utf(a.town).real(a.weight)
                .real(a.height).flag(a.photos[0] != null || a.photos[1] != null).flag(hasBlog)
                .utf(photoName(a, 0), photoName(a, 1), photoName(a, 2), a.country, a.email).flag(a.hidden)
                .utf(a.mobile, a.description).num(0);
        }
        return new Response("Members", true).item(id, item);
    }

    static String photoName(Account a, int type) {
        return a.photos[type] == null ? "" : a.name + "-photo" + (type + 1) + ".png";
    }

    private Response image(String name, int type) throws IOException {
        byte[] png = images.get(name);
        if (png == null) {
            return refuse("No image called " + name + ".");
        }
        return new Response("Image", true).item(type == 3 ? 57 : 54, png);
    }

    /** The encoded picture the phone sent (png, jpg or jpeg), stored as PNG under a name. */
    private String storeImage(String name, String fileType, byte[] bytes) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image == null) {
            throw new IOException("picture of type '" + fileType + "' could not be read");
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        images.put(name, png.toByteArray());
        return name;
    }

    private static byte[] readPicture(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return bytes;
    }

    private Response uploadPhoto(Account user, DataInputStream in) throws IOException {
        int type = in.readByte();
        String fileType = in.readUTF();
        byte[] bytes = readPicture(in);
        user.photos[type] = bytes;
        storeImage(photoName(user, type), fileType, bytes);
        return new Response("Photo " + (type + 1) + " uploaded.", false);
    }

    private Response registerClub(Account user, DataInputStream in) throws IOException {
        Club c = new Club();
        c.name = in.readUTF().trim();
        c.admin = in.readUTF();
        c.adminEmail = in.readUTF();
        c.country = in.readUTF();
        in.readBoolean();
        in.readBoolean();
        c.description = in.readUTF();
        c.countryOnly = in.readBoolean();
        c.group = in.readUTF();
        c.age1 = in.readInt();
        c.age2 = in.readInt();
        c.gender = in.readByte();
        c.town = in.readUTF();
        readProfile(in, user);
        if (club(c.name) != null) {
            return refuse("A Club called " + c.name + " already exists.");
        }
        Account admin = accounts.get(c.admin.toLowerCase());
        if (admin != null && !admin.password.equals(user.password)) {
            return refuse("The Admin Username " + c.admin + " is taken.");
        }
        if (admin == null) {
            admin = new Account();
            admin.name = c.admin;
            admin.password = user.password;
            admin.email = c.adminEmail;
            accounts.put(admin.name.toLowerCase(), admin);
        }
        c.members.add(user.name);
        clubs.put(c.name.toLowerCase(), c);
        return new Response("Club " + c.name + " created. Invite members with Invite To Club.", false);
    }

    /** The code of an invite, as the app's invite SMS gives it. */
    public static String inviteCode(String club) {
        StringBuilder hex = new StringBuilder();
        for (byte b : md5((club.toLowerCase() + "INVITE_CODE_SALT").getBytes(StandardCharsets.ISO_8859_1))) {
            hex.append(String.format("%02x", b));
        }
        return hex.substring(0, 5);
    }

    private Response joinClub(Account user, DataInputStream in) throws IOException {
        String name = in.readUTF();
        String code = in.readUTF();
        readProfile(in, user);
        Club c = club(name);
        if (c == null) {
            return refuse("No Club called " + name + ".");
        }
        if (!code.isEmpty() && !code.equalsIgnoreCase(inviteCode(c.name))) {
            return refuse("Wrong Club Code for " + c.name + ".");
        }
        int age = age(user.dob);
        if ((c.age1 != 0 && age < c.age1) || (c.age2 != 0 && age > c.age2)) {
            return refuse(c.name + " is for members aged " + c.age1 + " to " + c.age2 + ".");
        }
        if (c.gender != 2 && c.gender != user.gender) {
            return refuse(c.name + " is for " + (c.gender == 1 ? "female" : "male") + " members.");
        }
        if (!c.town.isEmpty() && !c.town.equalsIgnoreCase(user.town)) {
            return refuse(c.name + " is for members from " + c.town + ".");
        }
        if (c.countryOnly && !c.country.equals(user.country)) {
            return refuse(c.name + " is for members from its country.");
        }
        if (!c.members.contains(user.name)) {
            c.members.add(user.name);
        }
        return new Response("You have joined " + c.name + ".", true);
    }

    private Response editClub(DataInputStream in) throws IOException {
        Club c = club(in.readUTF());
        String admin = in.readUTF();
        String adminPassword = in.readUTF();
        String adminEmail = in.readUTF();
        Account account = accounts.get(admin.toLowerCase());
        if (c == null || !c.admin.equalsIgnoreCase(admin) || account == null
                || !account.password.equals(adminPassword)) {
            return refuse("Wrong Club name, Admin Username or password.");
        }
        if (c.members.size() > 1) {
            return refuse("Only Clubs with one user can be edited.");
        }
        if (!adminEmail.isEmpty()) {
            c.adminEmail = adminEmail;
        }
        c.countryOnly = in.readBoolean();
        c.age1 = in.readInt();
        c.age2 = in.readInt();
        c.gender = in.readByte();
        c.town = in.readUTF();
        c.description = in.readUTF();
        return new Response("Club " + c.name + " edited.", false);
    }

    private Response myClubs(Account user) throws IOException {
        List<String> names = new ArrayList<>();
        for (Club c : clubs.values()) {
            if (c.members.contains(user.name)) {
                names.add(c.name);
            }
        }
        if (names.isEmpty()) {
            return refuse("You have not joined any Clubs.");
        }
        Item item = new Item(names.size());
        for (String n : names) {
            item.utf(n);
        }
        return new Response("My Clubs", true).item(58, item);
    }

    private Response leaveMessage(Account user, String to, String text, String clubName) {
        Club c = club(clubName);
        Account recipient = accounts.get(to.toLowerCase());
        if (c == null) {
            return refuse("No Club called " + clubName + ".");
        }
        if (!to.isEmpty() && recipient == null) {
            return refuse("No member called " + to + ".");
        }
        Message m = new Message();
        m.from = user.name;
        m.to = recipient == null ? "" : recipient.name;
        m.club = c.name;
        m.time = (int) (System.currentTimeMillis() / 1000);
        m.text = text;
        messages.add(m);
        return new Response(to.isEmpty() ? "Message left on the " + c.name + " noticeboard."
            : "Message left for " + m.to + ".", false);
    }

    /** 7 new (then read), 8 last 20 received, 13 last 20 sent, 15 the noticeboards of my clubs. */
    private Response messages(Account user, int action) throws IOException {
        List<Message> found = new ArrayList<>();
        for (Message m : messages) {
            boolean toMe = m.to.equals(user.name);
            if ((action == 7 && toMe && !m.read) || (action == 8 && toMe) || (action == 13 && m.from.equals(user.name))
                    || (action == 15 && m.to.isEmpty() && club(m.club).members.contains(user.name))) {
                found.add(0, m);
            }
        }
        found.sort(Comparator.comparingInt((Message m) -> -m.time));
        if (action != 7) {
            found = found.subList(0, Math.min(20, found.size()));
        }
        if (found.isEmpty()) {
            return refuse(action == 7 ? "No new messages." : "No messages.");
        }
        Item item = new Item(found.size());
        for (Message m : found) {
            item.utf(action == 13 ? (m.to.isEmpty() ? "Noticeboard" : m.to) : m.from, m.club).num(m.time).utf(m.text);
            if (action == 7) {
                m.read = true;
            }
        }
        return new Response("Messages", true).item(52, item);
    }

    private Response email(Account user, int action, DataInputStream in) throws IOException {
        String from = in.readUTF();
        List<String> to = new ArrayList<>();
        if (action == 16) {
            String member = in.readUTF();
            String address = in.readUTF();
            Account recipient = accounts.get(member.toLowerCase());
            if (!member.isEmpty() && (recipient == null || recipient.email.isEmpty())) {
                return refuse("No e-mail address for " + member + ".");
            }
            to.add(member.isEmpty() ? address : recipient.email);
        }
        String subject = in.readUTF();
        String text = in.readUTF();
        Club c = club(in.readUTF());
        String fileType = in.readUTF();
        byte[] picture = readPicture(in);
        if (c == null) {
            return refuse("No such Club.");
        }
        if (action == 17) {
            for (String name : c.members) {
                String address = accounts.get(name.toLowerCase()).email;
                if (!address.isEmpty()) {
                    to.add(address);
                }
            }
        }
        try (PrintWriter out = new PrintWriter(new FileWriter(mailOutbox, true))) {
            out.println("From: " + from + " (" + user.name + ", " + c.name + ")");
            out.println("To: " + String.join(", ", to));
            out.println("Subject: " + subject);
            out.println("Attachment: " + (fileType.isEmpty() ? "none" : fileType + ", " + picture.length + " bytes"));
            out.println();
            out.println(text);
            out.println("----");
        }
        return new Response("E-mail sent to " + to.size() + (to.size() == 1 ? " address." : " addresses."), false);
    }

    private Response addBlog(Account user, DataInputStream in) throws IOException {
        Blog b = new Blog();
        b.user = user.name;
        b.title = in.readUTF();
        b.text = in.readUTF();
        String fileType = in.readUTF();
        byte[] picture = readPicture(in);
        b.time = (int) (System.currentTimeMillis() / 1000);
        if (!fileType.isEmpty()) {
            b.image = storeImage(user.name + "-blog" + (blogs.size() + 1) + ".png", fileType, picture);
        }
        blogs.add(b);
        return new Response("Blog entry added.", false);
    }

    private Response blog(String username) throws IOException {
        List<Blog> found = new ArrayList<>();
        for (Blog b : blogs) {
            if (b.user.equalsIgnoreCase(username)) {
                found.add(0, b);
            }
        }
        if (found.isEmpty()) {
            return refuse("No blog entries for " + username + ".");
        }
        Item item = new Item(found.size());
        for (Blog b : found) {
            item.utf(b.title, b.text).num(b.time).utf(b.image);
        }
        return new Response("Blog", true).item(56, item);
    }

    /** 26 events, 27 training schedules, 28 fixtures of a club that fall between two dates. */
    private Response dated(int action, String clubName, int date1, int date2) throws IOException {
        String kind = action == 26 ? "event" : action == 27 ? "training" : "fixture";
        List<Dated> found = new ArrayList<>();
        for (Dated d : dated) {
            if (d.kind.equals(kind) && d.club.equalsIgnoreCase(clubName) && d.end >= startOfDay(date1)
                    && d.start <= startOfDay(date2)) {
                found.add(d);
            }
        }
        found.sort(Comparator.comparingInt((Dated d) -> d.start));
        if (found.isEmpty()) {
            return refuse("No " + (action == 27 ? "training schedules" : kind + "s") + " for " + clubName + " then.");
        }
        Item item = new Item(found.size());
        for (Dated d : found) {
            String[] f = d.fields;
            if (action == 26) {
                // name, description, start, end, start time, end time, location, rsvp, notes
                item.utf(f[0], f[1]).num(d.start, d.end, time(f[2]), time(f[3])).utf(f[4])
                    .flag(Boolean.parseBoolean(f[5])).utf(f[6]);
            } else if (action == 28) {
                // name, competition, round, date, time, location, rsvp, team & results
                item.utf(f[0], f[1], f[2]).num(d.start, time(f[3])).utf(f[4]).flag(Boolean.parseBoolean(f[5]))
                    .utf(f[6]);
            } else {
                // name, description, location, start, end, rsvp, notes, then days: "1 18:00-19:30 Pitch;..."
                item.utf(f[0], f[1], f[2]).num(d.start, d.end).flag(Boolean.parseBoolean(f[3])).utf(f[4]);
                String[] days = f[5].split(";");
                item.b(days.length);
                for (String day : days) {
                    String[] p = day.split(" ", 3);
                    String[] times = p[1].split("-");
                    item.b(Integer.parseInt(p[0])).num(time(times[0]), time(times[1])).utf(p[2]);
                }
            }
        }
        return new Response(kind, true).item(action == 26 ? 61 : action == 27 ? 63 : 62, item);
    }
}
