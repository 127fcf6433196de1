// Stand-in for the app's backend server: its data and answers (see the class comment below).
package stubs.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import javax.imageio.ImageIO;

/**
 * Stands in for the data and the answers of the app's backend (the /v2022/android/*.cshtml pages):
 * people, friendships, burials, digs, comments and notices, kept in memory and seeded from seed.txt.
 * Every answer is computed from this state and the request; xcode is not checked.
 */
final class Backend {
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm");
    static final double DIG_RADIUS = 100, NEARBY_RADIUS = 5000;

    /** Paths whose answer is a JSON array: "[]" for an unknown token. */
    static final Set<String> ARRAYS = new HashSet<>(Arrays.asList("getinfo", "getinfoeng", "digherelist",
            "getmarknearby", "getcomment", "getmydiglist", "getmyburylist", "getwhodig", "getmyfriend",
            "getfriendlist", "getfriendburylist", "getbusilist", "getpublicburylist", "getmysearchlist",
            "friendsearch", "getfriendwhoaddme"));
    /** Paths answering a JSON object or a plain text: "Please sign in" for an unknown token. */
    static final Set<String> OTHERS = new HashSet<>(Arrays.asList("infocheck", "digdo", "geteventlist", "digre",
            "historydigdelete", "historyburydelete", "friendremove", "getburyevent", "getburyeventwhocandig",
            "feeladdpic", "myinfo", "friendinvite", "friendaccept"));

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    static final class Person {
        int id;
        String name, token;
        boolean store;
        final Set<Integer> friends = new TreeSet<>();
        final Set<Integer> invitedBy = new LinkedHashSet<>(); // pending invitations to this person
    }

    static final class Burial {
        int bnum, owner, freturn;
        double lat, lng, alt;
        String title, content, ftype, fwhoSent, fshow, npost, freturnSent;
        final List<Integer> fwho = new ArrayList<>();
        LocalDateTime date;
        byte[] photo;
        boolean appointmentNoticed;
        final List<Dig> digs = new ArrayList<>();
        final List<Comment> comments = new ArrayList<>();
    }

    static final class Dig {
        int who;
        LocalDateTime date;
        boolean hidden; // removed from the digger's history
    }

    static final class Comment {
        int who;
        LocalDateTime date;
        String text;
    }

    static final class Notice {
        int id, to, picid, bnum;
        String type, intent, titleEn, titleZh, context;
    }

    private final Path seed;
    private final Map<Integer, Person> people = new LinkedHashMap<>();
    private final Map<Integer, Burial> burials = new LinkedHashMap<>();
    private final List<Notice> notices = new ArrayList<>();
    private int nextPerson, nextBurial, nextNotice;

    Backend(Path seed) {
        this.seed = seed;
    }

    // ---------------------------------------------------------------- seed

    /** Drops all state and replays the seed file's lines as events (so they make their notices). */
    synchronized void reset() throws IOException {
        people.clear();
        burials.clear();
        notices.clear();
        nextPerson = 1;
        nextBurial = 1;
        nextNotice = 1;
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "person": {
                    Person p = new Person();
                    p.id = num(f[1]);
                    p.name = f[2];
                    p.token = f[3];
                    p.store = f.length > 4 && f[4].equals("store");
                    people.put(p.id, p);
                    nextPerson = Math.max(nextPerson, p.id + 1);
                    break;
                }
                case "friends":
                    makeFriends(people.get(num(f[1])), people.get(num(f[2])));
                    break;
                case "invite":
                    invite(people.get(num(f[1])), people.get(num(f[2])));
                    break;
                case "bury": { // bury|bnum|owner|lat|lng|ftype|fwho|npost|freturn|date|photo|title|content
                    Burial b = new Burial();
                    b.bnum = num(f[1]);
                    b.owner = num(f[2]);
                    b.lat = dbl(f[3]);
                    b.lng = dbl(f[4]);
                    b.ftype = f[5];
                    setFwho(b, f[6]);
                    b.npost = f[7];
                    b.freturnSent = f[8];
                    b.freturn = Math.max(0, num(f[8]));
                    b.date = LocalDateTime.parse(f[9], DATE);
                    b.photo = f[10].startsWith("#") ? png(Color.decode(f[10]), 600, 450) : null;
                    b.title = f[11];
                    b.content = f[12];
                    b.fshow = "y";
                    bury(b);
                    break;
                }
                case "dig":
                    dig(burials.get(num(f[1])), num(f[2]), LocalDateTime.parse(f[3], DATE));
                    break;
                case "comment":
                    comment(burials.get(num(f[1])), num(f[2]), LocalDateTime.parse(f[3], DATE), f[4]);
                    break;
                case "notice": // notice|to|type|intent|bnum|from|title en|title zh|context
                    notice(num(f[1]), f[2], f[3], num(f[4]), num(f[5]), f[6], f[7], f[8]);
                    break;
                default:
                    throw new IOException("seed: unknown line " + line);
            }
            appointments();
        }
    }

    // ---------------------------------------------------------------- events

    private void notice(int to, String type, String intent, int bnum, int picid, String en, String zh, String context) {
        if (!people.containsKey(to)) return;
        Notice n = new Notice();
        n.id = nextNotice++;
        n.to = to;
        n.type = type;
        n.intent = intent;
        n.bnum = bnum;
        n.picid = picid;
        n.titleEn = en;
        n.titleZh = zh;
        n.context = context;
        notices.add(n);
    }

    private void bury(Burial b) {
        burials.put(b.bnum, b);
        nextBurial = Math.max(nextBurial, b.bnum + 1);
        String who = name(b.owner);
        for (int id : new LinkedHashSet<>(b.fwho)) {
            if (id != b.owner) notice(id, "a", "", b.bnum, b.owner, who + " buried a message for you", who + " 埋藏了給你的訊息", b.title);
        }
    }

    /** Notice b once a burial's appointment day (date + freturn years) has come: to its addressees and its owner. */
    private void appointments() {
        LocalDateTime now = LocalDateTime.now();
        for (Burial b : burials.values()) {
            if (b.freturn <= 0 || b.appointmentNoticed || b.date.plusYears(b.freturn).isAfter(now)) continue;
            b.appointmentNoticed = true;
            Set<Integer> to = new LinkedHashSet<>(b.fwho);
            to.add(b.owner);
            for (int id : to) notice(id, "b", "", b.bnum, b.owner, "The appointment day has come", "約定的日子到了", b.title);
        }
    }

    private void dig(Burial b, int who, LocalDateTime date) {
        Dig d = new Dig();
        d.who = who;
        d.date = date;
        b.digs.add(d);
        notice(b.owner, "d", "", b.bnum, who, name(who) + " dug your burial", name(who) + " 挖到了你的埋藏", b.title);
    }

    private void comment(Burial b, int who, LocalDateTime date, String text) {
        Comment c = new Comment();
        c.who = who;
        c.date = date;
        c.text = text;
        b.comments.add(c);
        String n = name(who);
        if (who != b.owner) notice(b.owner, "c", "a", b.bnum, who, n + " commented on your burial", n + " 在你的埋藏留言", text);
        Set<Integer> diggers = new LinkedHashSet<>();
        for (Dig d : b.digs) diggers.add(d.who);
        diggers.remove(who);
        diggers.remove(b.owner);
        for (int id : diggers) notice(id, "c", "b", b.bnum, who, n + " commented on a burial you dug", n + " 在你挖到的埋藏留言", text);
    }

    private void invite(Person from, Person to) {
        to.invitedBy.add(from.id);
        notice(to.id, "f", "", 0, from.id, from.name + " invited you to be friends", from.name + " 邀請你成為好友", from.name);
    }

    private void makeFriends(Person a, Person b) {
        a.friends.add(b.id);
        b.friends.add(a.id);
        a.invitedBy.remove(b.id);
        b.invitedBy.remove(a.id);
    }

    // ---------------------------------------------------------------- answers

    synchronized Reply answer(String path, Map<String, String> q, byte[] file) throws IOException {
        switch (path) {
            case "stubreset":
                reset();
                return text("Reset OK");
            case "stubburial": { // a burial's fields as feelAddPic stored them (for tests)
                Burial x = burials.get(num(q.get("bnum")));
                if (x == null) return text("No such burial");
                return json(obj("owner", s(x.owner), "flat", s(x.lat), "flng", s(x.lng), "falt", s(x.alt), "title", x.title,
                        "content", x.content, "ftype", x.ftype, "fwho", x.fwhoSent, "fshow", x.fshow, "npost", x.npost,
                        "freturn", x.freturnSent, "photo", s(x.photo == null ? 0 : x.photo.length)));
            }
            case "whopic": {
                int id = Math.max(0, num(q.get("id")));
                return new Reply(200, "image/png", png(Color.getHSBColor((id * 0.13f) % 1f, 0.45f, 0.85f), 96, 96));
            }
            case "getfeelpic": {
                Burial b = burials.get(num(q.get("bnum")));
                if (b == null || b.photo == null) return new Reply(404, "text/plain", "No picture".getBytes());
                boolean jpeg = b.photo.length > 1 && (b.photo[0] & 0xff) == 0xff && (b.photo[1] & 0xff) == 0xd8;
                return new Reply(200, jpeg ? "image/jpeg" : "image/png", b.photo);
            }
            case "login": {
                String name = q.getOrDefault("name", "").trim();
                if (name.isEmpty()) return text("Please enter a name");
                Person me = people.values().stream().filter(p -> p.name.equals(name)).findFirst().orElse(null);
                if (me == null) {
                    me = new Person();
                    me.id = nextPerson++;
                    me.name = name;
                    me.token = "tok" + me.id + "-" + Long.toHexString(Double.doubleToLongBits(Math.random())).substring(0, 8);
                    people.put(me.id, me);
                }
                return json(obj("mytoken", me.token));
            }
            default:
        }
        appointments();
        String token = q.getOrDefault("mytoken", "");
        Person me = token.isEmpty() ? null : people.values().stream().filter(p -> p.token.equals(token)).findFirst().orElse(null);
        if (me == null || !(ARRAYS.contains(path) || OTHERS.contains(path))) {
            if (ARRAYS.contains(path)) return json("[]");
            if (OTHERS.contains(path)) return text("Please sign in");
            return new Reply(404, "text/plain", ("No such page: " + path).getBytes());
        }
        Burial b = burials.get(num(q.get("bnum")));
        Person f = people.get(num(q.get("fid")));
        double lat = dbl(q.get("mylat")), lng = dbl(q.get("mylng"));
        List<String> rows = new ArrayList<>();
        switch (path) {
            case "getinfo":
            case "getinfoeng":
                for (int i = notices.size() - 1; i >= 0; i--) {
                    Notice n = notices.get(i);
                    if (n.to == me.id) rows.add(obj("Binfoid", s(n.id), "Btype", n.type, "Bpicid", s(n.picid),
                            "Btitle", path.equals("getinfo") ? n.titleZh : n.titleEn, "Bcontext", n.context));
                }
                break;
            case "infocheck":
                for (Notice n : notices) {
                    if (n.to == me.id && n.id == num(q.get("infonum"))) return json(obj("Ibnum", s(n.bnum), "Itype", n.type, "Iintent", n.intent));
                }
                return text("No such notice");
            case "digherelist":
                for (Burial x : burials.values()) {
                    double d = distance(x, lat, lng);
                    if (mayDig(x, me) && d <= DIG_RADIUS) {
                        rows.add(obj("Bnum", s(x.bnum), "Btitle", x.title, "Bcontext", name(x.owner) + ", " + Math.round(d) + " m", "Bpicid", s(x.owner)));
                    }
                }
                break;
            case "digdo": {
                if (b == null || !visible(b, me)) return text("No such burial for you");
                if (b.owner == me.id) return text("This is your own burial");
                if (dug(b, me.id)) return text("You have already dug it");
                double d = distance(b, lat, lng);
                if (!(d <= DIG_RADIUS)) {
                    return text("Too far away" + (Double.isNaN(d) ? "" : ": " + Math.round(d) + " m") + ", dig within 100 m");
                }
                dig(b, me.id, LocalDateTime.now());
                return text("Dig OK");
            }
            case "getmarknearby":
                for (Burial x : burials.values()) {
                    if (mayDig(x, me) && distance(x, dbl(q.get("lat")), dbl(q.get("lng"))) <= NEARBY_RADIUS) {
                        rows.add(obj("Mlat", s(x.lat), "Mlng", s(x.lng), "Mtitle", x.title, "Mnum", s(x.bnum)));
                    }
                }
                break;
            case "geteventlist": {
                if (b == null || !visible(b, me)) return text("No such burial for you");
                boolean read = b.owner == me.id || dug(b, me.id);
                return json(obj("Bisread", read ? "y" : "n", "Bdate", b.date.format(DATE), "Btitle", b.title,
                        "Bcontext", read ? b.content : "", "Blat", s(b.lat), "Blng", s(b.lng), "Balt", s(b.alt),
                        "Bwhoid", s(b.owner), "Bwhoname", name(b.owner), "Bispic", b.photo != null ? "y" : "n"));
            }
            case "getcomment":
                if (b != null && visible(b, me)) {
                    for (Comment c : b.comments) {
                        rows.add(obj("Bwhoid", s(c.who), "Btitle", name(c.who) + "  " + c.date.format(DATE), "Bcontext", c.text));
                    }
                }
                break;
            case "digre": {
                if (b == null || !visible(b, me)) return text("No such burial for you");
                if (b.owner != me.id && !dug(b, me.id)) return text("Dig it out before you comment");
                String content = q.getOrDefault("content", "");
                if (content.trim().isEmpty()) return text("Empty comment");
                comment(b, me.id, LocalDateTime.now(), content);
                return text("Comment OK");
            }
            case "historydigdelete": {
                int n = 0;
                if (b != null) for (Dig d : b.digs) if (d.who == me.id && !d.hidden) { d.hidden = true; n++; }
                return text(n > 0 ? "Deleted" : "Not in your dig history");
            }
            case "historyburydelete":
                if (b == null || b.owner != me.id) return text("Not your burial");
                burials.remove(b.bnum);
                notices.removeIf(n -> n.bnum == b.bnum);
                return text("Deleted");
            case "friendremove":
                if (f == null || !me.friends.contains(f.id)) return text("Not your friend");
                me.friends.remove(f.id);
                f.friends.remove(me.id);
                return text("Removed");
            case "getmydiglist": { // latest dig first
                List<Dig> mine = new ArrayList<>();
                Map<Dig, Burial> of = new java.util.HashMap<>();
                for (Burial x : burials.values()) for (Dig d : x.digs) if (d.who == me.id && !d.hidden) { mine.add(d); of.put(d, x); }
                mine.sort((d1, d2) -> d2.date.compareTo(d1.date));
                for (Dig d : mine) rows.add(obj("Bnum", s(of.get(d).bnum), "Bname", name(of.get(d).owner), "Btitle", of.get(d).title));
                break;
            }
            case "getmyburylist":
                for (Burial x : reversed(burials.values())) {
                    if (x.owner == me.id) rows.add(obj("Bnum", s(x.bnum), "Btext1", x.title, "Btext2", x.date.format(DATE),
                            "Btext3", whoCanDig(x) + ", dug " + x.digs.size()));
                }
                break;
            case "getburyevent":
                if (b == null || b.owner != me.id) return text("Not your burial");
                return json(obj("Btitle", b.title, "Blat", s(b.lat), "Blng", s(b.lng), "Balt", s(b.alt), "Btype", b.ftype));
            case "getburyeventwhocandig":
                if (b == null || b.owner != me.id) return text("Not your burial");
                return json(obj("Bwhocandig", whoCanDig(b)));
            case "getwhodig":
                if (b != null && visible(b, me)) {
                    for (Dig d : b.digs) rows.add(obj("Fid", s(d.who), "Fpicid", s(d.who), "Fname", name(d.who), "Fstr", d.date.format(DATE)));
                }
                break;
            case "feeladdpic": {
                Burial x = new Burial();
                x.lat = dbl(q.get("flat"));
                x.lng = dbl(q.get("flng"));
                if (Double.isNaN(x.lat) || Double.isNaN(x.lng)) return text("No location");
                x.alt = Double.isNaN(dbl(q.get("falt"))) ? 0 : dbl(q.get("falt"));
                x.bnum = nextBurial;
                x.owner = me.id;
                x.title = q.getOrDefault("title", "");
                x.content = q.getOrDefault("content", "");
                x.ftype = q.getOrDefault("ftype", "");
                setFwho(x, q.getOrDefault("fwho", ""));
                x.fshow = q.getOrDefault("fshow", "");
                x.npost = q.getOrDefault("npost", "");
                x.freturnSent = q.getOrDefault("freturn", "");
                x.freturn = Math.max(0, num(x.freturnSent));
                x.date = LocalDateTime.now();
                x.photo = file != null && file.length > 0 ? file : null;
                bury(x);
                return text("Bury OK " + x.bnum);
            }
            case "getmyfriend":
                rows.add(obj("Fid", "0", "Fname", "-- Friends --"));
                for (int id : me.friends) rows.add(obj("Fid", s(id), "Fname", name(id)));
                break;
            case "getfriendlist":
                for (int id : me.friends) {
                    long n = burials.values().stream().filter(x -> x.owner == id && shownToFriend(x, me)).count();
                    rows.add(obj("Fid", s(id), "Fpicid", s(id), "Fname", name(id), "Fstr", n + (n == 1 ? " burial" : " burials")));
                }
                break;
            case "myinfo": {
                long dig = burials.values().stream().filter(x -> x.digs.stream().anyMatch(d -> d.who == me.id && !d.hidden)).count();
                long bury = burials.values().stream().filter(x -> x.owner == me.id).count();
                long list = burials.values().stream().filter(x -> searched(x, me)).count();
                return json(obj("infostr", "Hello, " + me.name, "infobadge", me.invitedBy.isEmpty() ? "" : s(me.invitedBy.size()),
                        "infoname", me.name, "mydig", s(dig), "mybury", s(bury), "mylist", s(list)));
            }
            case "getfriendburylist":
            case "getbusilist":
            case "getpublicburylist":
            case "getmysearchlist":
                for (Burial x : reversed(burials.values())) {
                    boolean in;
                    if (path.equals("getfriendburylist")) in = f != null && x.owner == f.id && shownToFriend(x, me);
                    else if (path.equals("getbusilist")) in = people.get(x.owner).store && visible(x, me);
                    else if (path.equals("getpublicburylist")) in = "y".equals(x.npost) && visible(x, me);
                    else in = searched(x, me);
                    if (in) rows.add(obj("Bnum", s(x.bnum), "Bwhoid", s(x.owner), "Bname", name(x.owner), "Btitle", x.title));
                }
                break;
            case "friendsearch": {
                String key = q.getOrDefault("keyword", "").trim().toLowerCase();
                if (key.isEmpty()) break;
                for (Person p : people.values()) {
                    if (p.id == me.id || !p.name.toLowerCase().contains(key)) continue;
                    String st = me.friends.contains(p.id) ? "Friend" : p.invitedBy.contains(me.id) ? "Invitation sent"
                            : me.invitedBy.contains(p.id) ? "Invited you" : "Tap to invite";
                    rows.add(obj("Fid", s(p.id), "Fpicid", s(p.id), "Fname", p.name, "Fstr", st));
                }
                break;
            }
            case "friendinvite":
                if (f == null) return text("No such person");
                if (f.id == me.id) return text("You cannot invite yourself");
                if (me.friends.contains(f.id)) return text("You are already friends");
                if (me.invitedBy.contains(f.id)) return friendAccept(me, f);
                if (f.invitedBy.contains(me.id)) return text("Invitation already sent");
                invite(me, f);
                return text("Invitation sent to " + f.name);
            case "getfriendwhoaddme":
                for (int id : me.invitedBy) rows.add(obj("Fid", s(id), "Fpicid", s(id), "Fname", name(id), "Fstr", "wants to be your friend"));
                break;
            case "friendaccept":
                if (f == null || !me.invitedBy.contains(f.id)) return text("No invitation from this person");
                return friendAccept(me, f);
            default:
                return new Reply(404, "text/plain", ("No such page: " + path).getBytes());
        }
        return json("[" + String.join(",", rows) + "]");
    }

    private Reply friendAccept(Person me, Person f) {
        makeFriends(me, f);
        notice(f.id, "f", "", 0, me.id, me.name + " accepted your invitation", me.name + " 接受了你的好友邀請", me.name);
        return text("You and " + f.name + " are now friends");
    }

    // ---------------------------------------------------------------- helpers

    private boolean visible(Burial b, Person me) {
        return b.owner == me.id || "all".equals(b.ftype) || b.fwho.contains(me.id);
    }

    /** On a friend's burial list: visible to me and not hidden (Bury2's "Hide it" sends fshow n). */
    private boolean shownToFriend(Burial b, Person me) {
        return visible(b, me) && !"n".equals(b.fshow);
    }

    /** Not mine, visible to me and not dug by me yet (the dig-here list and the nearby markers). */
    private boolean mayDig(Burial b, Person me) {
        return b.owner != me.id && visible(b, me) && !dug(b, me.id);
    }

    private static boolean dug(Burial b, int id) {
        return b.digs.stream().anyMatch(d -> d.who == id);
    }

    /** On my search list: addressed to me and not dug by me yet. */
    private static boolean searched(Burial b, Person me) {
        return b.owner != me.id && b.fwho.contains(me.id) && !dug(b, me.id);
    }

    private String whoCanDig(Burial b) {
        if ("all".equals(b.ftype)) return "All";
        List<String> names = new ArrayList<>();
        for (int id : b.fwho) names.add(name(id));
        return names.isEmpty() ? "-" : String.join(", ", names);
    }

    private String name(int id) {
        Person p = people.get(id);
        return p == null ? "?" : p.name;
    }

    private static void setFwho(Burial b, String sent) {
        b.fwhoSent = sent;
        for (String id : sent.split(",")) if (num(id) > 0) b.fwho.add(num(id));
    }

    private static <T> List<T> reversed(java.util.Collection<T> c) {
        List<T> l = new ArrayList<>(c);
        java.util.Collections.reverse(l);
        return l;
    }

    /** Great-circle distance in metres (haversine); NaN when the position is unknown. */
    static double distance(Burial b, double lat, double lng) {
        double p1 = Math.toRadians(b.lat), p2 = Math.toRadians(lat);
        double dp = p2 - p1, dl = Math.toRadians(lng - b.lng);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    static int num(String s) {
        try {
            return Integer.parseInt(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static double dbl(String s) {
        try {
            return Double.parseDouble(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    static String s(Object o) {
        return String.valueOf(o);
    }

    static Reply text(String s) {
        return new Reply(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    static Reply json(String s) {
        return new Reply(200, "application/json; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    /** A JSON object of string values from key, value pairs; non-ASCII is written as \\uXXXX. */
    static String obj(String... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (i > 0) sb.append(',');
            quote(sb, kv[i]);
            sb.append(':');
            quote(sb, kv[i + 1] == null ? "" : kv[i + 1]);
        }
        return sb.append('}').toString();
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        sb.append('"');
    }

    /** A solid-colour PNG. */
    static byte[] png(Color color, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
