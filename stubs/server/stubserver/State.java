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
        /** when the user last asked anything, in epoch seconds */
        public long lastSeen;
        public final Map<Integer, Integer> counters = new LinkedHashMap<>();

        User(int id, String name, String password) {
            this.id = id;
            this.name = name;
            this.password = password;
        }

        public JSONObject attributes() throws JSONException {
            return new JSONObject()
                    .put("nid", id)
                    .put("name", name)
                    .put("CK", String.valueOf(name.hashCode() & Integer.MAX_VALUE)) // a number: the app parses it
                    .put("karma", 0)
                    .put("male", 1)
                    .put("channel_id", channel())
                    .put("isAutoreg", autoreg ? 1 : 0);
        }

        /** the long-poll channel of the user's events */
        public String channel() {
            return "ch" + id;
        }
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> sessions = new ConcurrentHashMap<>();
    private final Map<Integer, List<JSONObject>> events = new ConcurrentHashMap<>();
    /** section/method of every API request, in order */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** what the app reported through common/onAction, onAppOpen and copyURL */
    public final List<String> reports = new CopyOnWriteArrayList<>();
    /** friendships and friend offers (FriendsApi) */
    public final FriendsApi.Friends friends = new FriendsApi.Friends();
    /** the users' blogs (DiaryApi) */
    public final DiaryApi.Diary diary = new DiaryApi.Diary();
    /** api/mail's dialogs and messages (MailApi) */
    public final MailApi.Mail mail = new MailApi.Mail();
    /** what the site sent to e-mails and phones (passwords, codes), each as "contact: text" */
    public final List<String> sent = new CopyOnWriteArrayList<>();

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
        for (String line : sent)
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

    /** queues an event for a user's long-poll channel */
    public void push(User user, JSONObject event) {
        List<JSONObject> queue = events.computeIfAbsent(user.id, k -> new ArrayList<>());
        synchronized (queue) {
            queue.add(event);
            queue.notifyAll();
        }
    }

    public User userByChannel(String channel) {
        for (User user : users.values())
            if (user.channel().equals(channel)) return user;
        return null;
    }

    /** waits up to timeout ms for a user's events and hands them over, each as {"text": event} */
    JSONArray poll(User user, long timeout) throws JSONException, InterruptedException {
        JSONArray list = new JSONArray();
        if (user != null) {
            List<JSONObject> queue = events.computeIfAbsent(user.id, k -> new ArrayList<>());
            synchronized (queue) {
                long end = System.currentTimeMillis() + timeout;
                while (queue.isEmpty() && System.currentTimeMillis() < end)
                    queue.wait(Math.max(1, end - System.currentTimeMillis()));
                for (JSONObject event : queue) list.put(new JSONObject().put("text", event));
                queue.clear();
            }
        }
        return list;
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
}
