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
                    .put("channel_id", channel());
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
    /** polls of blog topics (PollsApi) */
    public final PollsApi.Polls polls = new PollsApi.Polls();
    /** likes and dislikes of objects (VotingApi) */
    public final VotingApi.Votes votes = new VotingApi.Votes();
    /** api/mail's dialogs and messages (MailApi) */
    public final MailApi.Mail mail = new MailApi.Mail();

    State() {
        addUser("tester", "secret1");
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

    public void signOut(String sid) {
        if (sid != null) sessions.remove(sid);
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

    /** the domain list: this server first */
    List<String> domains(String host) {
        return Collections.singletonList(host);
    }

    String accountsText() {
        StringBuilder sb = new StringBuilder();
        for (User user : users.values()) sb.append(user.name).append('/').append(user.password).append(' ');
        return sb.toString().trim();
    }
}
