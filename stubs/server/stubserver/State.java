// Part of the server stand-in (see StubServer): the state it keeps in memory.
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class State {
    public static class User {
        public final int id;
        public final String name;
        public String password;
        public String pushKey;
        /** the account's e-mail and phone (either may be null); a contact given to reg/new waits in pendingContact */
        public String email, phone, pendingContact;
        /** made by a sign-in through a provider, with no contact of its own yet */
        public boolean autoreg;
        /** wrong passwords in a row: from three on a sign-in asks for a security check (SessionApi) */
        public int failedLogins;
        /** when the user last asked anything, and when the account was made, in epoch seconds */
        public long lastSeen;
        public final long created = System.currentTimeMillis() / 1000;
        public final Map<Integer, Integer> counters = new LinkedHashMap<>();
        /** what the user changed in the site's settings: "4" name, "5" avatar, "6" panel (see changeSettings) */
        public final JSONObject settings = new JSONObject();

        User(int id, String name, String password) {
            this.id = id;
            this.name = name;
            this.password = password;
        }

        public JSONObject attributes() throws JSONException {
            return new JSONObject()
                    .put("nid", id)
                    .put("name", settings.optString("4", name))
                    .put("CK", String.valueOf(name.hashCode() & Integer.MAX_VALUE)) // a number: the app parses it
                    .put("karma", 0)
                    .put("male", 1)
                    .put("channel_id", channel())
                    .put("isAutoreg", autoreg ? 1 : 0)
                    .put("confirm_phone", phone != null ? 1 : 0)
                    .putOpt("avatar", settings.opt("5"))
                    .putOpt("panel_location", settings.opt("6"));
        }

        /** the long-poll channel of the user's events */
        public String channel() {
            return "ch" + id;
        }
    }

    /** host:port of the server, for the links that events carry */
    public String host = "";
    public final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> sessions = new ConcurrentHashMap<>();
    /** every event of each user, oldest first: the long-poll channel hands them over, and the site pushes them too */
    private final Map<Integer, List<JSONObject>> sent = new ConcurrentHashMap<>();
    /** the tag of the last event when each session signed in: a device gets the events since */
    private final Map<String, Long> signedInAt = new ConcurrentHashMap<>();
    /** the tag of the last event; the app skips an event whose tag it has seen */
    private final AtomicLong lastTag = new AtomicLong(System.currentTimeMillis());
    /** section/method of every API request, in order */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** what the app reported through common/onAction, onAppOpen and copyURL */
    public final List<String> reports = new CopyOnWriteArrayList<>();
    /** friendships and friend offers (FriendsApi) */
    public final FriendsApi.Friends friends = new FriendsApi.Friends();
    /** each user's journal records, newest first (JournalApi) */
    public final Map<Integer, List<JSONObject>> journals = new ConcurrentHashMap<>();
    /** the users' blogs (DiaryApi) */
    public final DiaryApi.Diary diary = new DiaryApi.Diary();
    /** polls of blog topics (PollsApi) */
    public final PollsApi.Polls polls = new PollsApi.Polls();
    /** likes and dislikes of objects (VotingApi) */
    public final VotingApi.Votes votes = new VotingApi.Votes();
    /** api/mail's dialogs and messages (MailApi) */
    public final MailApi.Mail mail = new MailApi.Mail(this);
    /** api/chat's rooms, messages, bans and zags (ChatApi) */
    public final ChatApi.Chat chat = new ChatApi.Chat();
    /** the users' blacklists (BlackListApi) */
    public final BlackListApi.BlackList blacklist = new BlackListApi.BlackList();
    /** what the site sent to e-mails and phones (passwords, codes), each as "contact: text" */
    public final List<String> delivered = new CopyOnWriteArrayList<>();

    State() {
        User tester = addUser("tester", "secret1");
        tester.email = "tester@example.com";
        tester.phone = "+79001234567";
        addUser("friend", "secret2");
    }

    public synchronized User addUser(String name, String password) {
        User user = new User(users.size() + 1, name, password);
        users.put(name.toLowerCase(), user);
        return user;
    }

    public User user(String name) {
        return name == null ? null : users.get(name.toLowerCase());
    }

    /** the account of a nick, e-mail or phone */
    public User userByLogin(String login) {
        User user = user(login);
        if (user != null || login == null) return user;
        for (User u : users.values())
            if (login.equalsIgnoreCase(u.email) || login.equals(u.phone)) return u;
        return null;
    }

    /** the last text sent to a contact, or null */
    public String lastSent(String contact) {
        String text = null;
        for (String line : delivered)
            if (line.startsWith(contact + ": ")) text = line.substring(contact.length() + 2);
        return text;
    }

    public User userById(int id) {
        for (User user : users.values())
            if (user.id == id) return user;
        return null;
    }

    public String signIn(User user) {
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, user.id);
        signedInAt.put(sid, lastTag.get());
        return sid;
    }

    /** the session stays, as a guest's */
    public void signOut(String sid) {
        if (sid != null && sessions.containsKey(sid)) sessions.put(sid, 0);
    }

    /** a session of a user or of a guest */
    public boolean hasSession(String sid) {
        return sid != null && sessions.containsKey(sid);
    }

    /** ends a user's sessions, as a sign-out on every device does */
    public void signOutEverywhere(User user) {
        sessions.values().removeIf(id -> id == user.id);
    }

    public User userBySid(String sid) {
        Integer id = sid == null ? null : sessions.get(sid);
        return id == null ? null : userById(id);
    }

    /** a new event: its act, a new tag, and the fields given as name, value, name, value … */
    public JSONObject event(int act, Object... fields) {
        Object[] all = new Object[fields.length + 4];
        all[0] = "act";
        all[1] = act;
        all[2] = "_e_tag";
        all[3] = lastTag.incrementAndGet();
        System.arraycopy(fields, 0, all, 4, fields.length);
        return json(all);
    }

    /** an object of the fields given as name, value, name, value … */
    public static JSONObject json(Object... fields) {
        try {
            JSONObject json = new JSONObject();
            for (int i = 0; i + 1 < fields.length; i += 2) json.put((String) fields[i], fields[i + 1]);
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** sends an event to a user: a poll of the user's long-poll channel that waits gets it at once */
    public void push(User user, JSONObject event) {
        List<JSONObject> list = sent(user);
        synchronized (list) {
            list.add(event);
            list.notifyAll();
        }
    }

    void forgetEvents() {
        sent.clear();
    }

    /** the events sent to a user so far, oldest first */
    public List<JSONObject> sent(User user) {
        return sent.computeIfAbsent(user.id, k -> new CopyOnWriteArrayList<>());
    }

    /** a top counter (CommonApi.JOURNAL, LENTA, MAIL) of a user changed: act 21 tells its new count */
    public void counterChanged(User user, int type) {
        push(user, event(21, "type", type, "cnt", CommonApi.count(user, type)));
    }

    /**
     * The user changed settings on the site ("4" name, "5" avatar as [id, url], "6" panel location): act 28 hands the
     * new values over, act 48 has the app ask for the user again (session/check).
     */
    public void changeSettings(User user, JSONObject newSettings) throws JSONException {
        for (java.util.Iterator<String> keys = newSettings.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = newSettings.get(key);
            user.settings.put(key, value instanceof JSONArray ? ((JSONArray) value).optString(1) : value);
        }
        push(user, event(28, "newSettings", newSettings));
        push(user, event(48));
    }

    /** the site's sticker sets changed: act 22 has every app drop its stickers cache */
    public void stickersChanged() {
        for (User user : users.values()) push(user, event(22));
    }

    public User userByChannel(String channel) {
        for (User user : users.values())
            if (user.channel().equals(channel)) return user;
        return null;
    }

    /**
     * A poll of a user's channel: the events after the tag that the poll says it has seen (its If-None-Match), or,
     * from a device that says nothing yet, those since its session (sid) signed in; each as {"text": event}. Waits
     * up to timeout ms for one. An answer lost on the way comes again, since the next poll names the tag before it.
     */
    JSONArray poll(User user, String seen, String sid, long timeout) throws JSONException, InterruptedException {
        JSONArray list = new JSONArray();
        if (user == null) return list;
        long after = seen != null && seen.matches("\\d+") ? Long.parseLong(seen)
                : sid != null && signedInAt.containsKey(sid) ? signedInAt.get(sid) : lastTag.get();
        List<JSONObject> events = sent(user);
        synchronized (events) {
            long end = System.currentTimeMillis() + timeout;
            while (true) {
                for (JSONObject event : events)
                    if (event.getLong("_e_tag") > after) list.put(new JSONObject().put("text", event));
                if (list.length() > 0 || System.currentTimeMillis() >= end) return list;
                events.wait(Math.max(1, end - System.currentTimeMillis()));
            }
        }
    }

    /** the hosts the site names as the ones to use now, the best first (a mirror while the primary is blocked) */
    public final List<String> domains = new CopyOnWriteArrayList<>();

    /** the domain list: the named hosts, or this server when none is named */
    List<String> domains(String host) {
        return domains.isEmpty() ? Collections.singletonList(host) : new ArrayList<>(domains);
    }

    String accountsText() {
        StringBuilder sb = new StringBuilder();
        for (User user : users.values()) sb.append(user.name).append('/').append(user.password).append(' ');
        return sb.toString().trim();
    }

    /** comments on objects, and who follows an object's comments (CommentsApi) */
    public final CommentsApi.Comments comments = new CommentsApi.Comments();
    /** emoji reactions to objects (ReactionsApi) */
    public final ReactionsApi.Reactions reactions = new ReactionsApi.Reactions();
    /** the site's sticker sets (StickersApi) */
    public final StickersApi.Stickers stickers = new StickersApi.Stickers();
    /** the phone books that the users' devices synced, and the answers to the friendships they offer (SyncApi) */
    public final SyncApi.Sync sync = new SyncApi.Sync();
    /** the feeds' authors, their settings and the topics removed from feeds (LentaApi) */
    public final LentaApi.Feeds lenta = new LentaApi.Feeds();
    /** the shared zone's folders and files (SharedZoneApi) */
    public final SharedZoneApi.Zone zone = new SharedZoneApi.Zone();

    /** coins, ads turned off and Play's paid purchases (ServicesApi) */
    public final ServicesApi.Services services = new ServicesApi.Services();
    /** every user's profile (AnketaApi) */
    public final AnketaApi.Anketa anketa = new AnketaApi.Anketa();
    /** the remarks moderators gave (RemarksApi) */
    public final RemarksApi.Remarks remarks = new RemarksApi.Remarks();
}
