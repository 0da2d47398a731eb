// Part of the server stand-in (see StubServer): api/blacklist — each user's blacklist: blocking a user for one of his
// chat or mail messages (the message's text first, then the block with a time and a comment), unblocking, the list
// and a block's details.
package stubserver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BlackListApi {
    /** the object types a block is made for (BanFragment): mail, chat, talk */
    static final int MAIL = 19, CHAT = 20, TALK = 80;

    public static final class Entry {
        public final int owner, user, objectType, objectId, hours;
        public final String violation, comment;
        public final boolean complain;
        final long time = System.currentTimeMillis();

        public Entry(int owner, int user, int objectType, int objectId, String violation, String comment, int hours, boolean complain) {
            this.owner = owner;
            this.user = user;
            this.objectType = objectType;
            this.objectId = objectId;
            this.violation = violation;
            this.comment = comment;
            this.hours = hours;
            this.complain = complain;
        }
    }

    /** all the blocks: who blocked whom */
    public static final class BlackList {
        public final List<Entry> entries = new CopyOnWriteArrayList<>();

        public Entry entry(int owner, int user) {
            for (Entry entry : entries)
                if (entry.owner == owner && entry.user == user) return entry;
            return null;
        }

        /** whether owner has user in his blacklist */
        public boolean has(int owner, int user) {
            return entry(owner, user) != null;
        }
    }

    private BlackListApi() {
    }

    static void register(StubServer server) {
        State state = server.state;
        BlackList blacklist = state.blacklist;

        // the text of the message ("Ot", "Oid") that user "user" is blocked for
        server.handle("blacklist", "objectMessage", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            if (!FriendsApi.ck(call, me)) return Api.error(3, "Ссылка устарела, обновите страницу");
            State.User user = state.user(call.param("user"));
            JSONObject refused = refusal(blacklist, me, user);
            if (refused != null) return refused;
            String text = violation(state, user, call.intParam("Ot", 0), call.intParam("Oid", 0));
            if (text == null) return Api.error(6003, "Сообщение не найдено");
            return Api.ok().put("message", text);
        });

        // blocks "user" for the message ("Ot", "Oid") for "Ban_time" hours (0: for ever), with "user_comment"
        server.handle("blacklist", "add", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            if (!FriendsApi.ck(call, me)) return Api.error(3, "Ссылка устарела, обновите страницу");
            State.User user = state.user(call.param("user"));
            JSONObject refused = refusal(blacklist, me, user);
            if (refused != null) return refused;
            int type = call.intParam("Ot", 0), id = call.intParam("Oid", 0);
            String text = violation(state, user, type, id);
            if (text == null) return Api.error(6003, "Сообщение не найдено");
            blacklist.entries.add(new Entry(me.id, user.id, type, id, text, call.param("user_comment").trim(),
                    Math.max(0, call.intParam("Ban_time", 0)), "1".equals(call.param("Complain")) || "true".equals(call.param("Complain"))));
            return Api.ok();
        });

        server.handle("blacklist", "delete", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            if (!FriendsApi.ck(call, me)) return Api.error(3, "Ссылка устарела, обновите страницу");
            State.User user = state.user(call.param("user"));
            Entry entry = user == null ? null : blacklist.entry(me.id, user.id);
            if (entry == null) return Api.error(6004, "Этого пользователя нет в вашем чёрном списке");
            blacklist.entries.remove(entry);
            return Api.ok();
        });

        // a page ("O", "L") of the user's blacklist, the latest block first
        server.handle("blacklist", "list", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            JSONArray users = new JSONArray();
            int offset = call.intParam("O", 0), limit = call.intParam("L", 30), count = 0;
            for (int i = blacklist.entries.size() - 1; i >= 0; i--) {
                Entry entry = blacklist.entries.get(i);
                if (entry.owner != me.id) continue;
                if (count >= offset && count < offset + limit)
                    users.put(new JSONObject().put("nid", i + 1).put("user", author(server, state.userById(entry.user)))
                            .put("time", date(entry.time)));
                count++;
            }
            return Api.ok().put("users", users).put("count", count);
        });

        // why and until when "user" is blocked: by me, or ("Stranger") the block he set on me
        server.handle("blacklist", "details", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            State.User user = state.user(call.param("user"));
            boolean stranger = "1".equals(call.param("Stranger")) || "true".equals(call.param("Stranger"));
            Entry entry = user == null ? null : stranger ? blacklist.entry(user.id, me.id) : blacklist.entry(me.id, user.id);
            if (entry == null) return Api.error(6004, "Этого пользователя нет в вашем чёрном списке");
            return Api.ok().put("widget", author(server, state.userById(entry.user)))
                    .put("time", date(entry.time))
                    .put("section", entry.objectType == CHAT ? "Чат" : entry.objectType == TALK ? "Беседы" : "Почта")
                    .put("comment", entry.violation)
                    .put("user_comment", entry.comment)
                    .put("ban_time", entry.hours == 0 ? "Навсегда" : "до " + date(entry.time + entry.hours * 3_600_000L))
                    .put("deleteLink", new JSONObject().put("text", "Удалить из чёрного списка")
                            .put("url", "https://" + server.host() + "/blacklist/delete/?user=" + user.name));
        });
    }

    /** why me can't block user, or null */
    private static JSONObject refusal(BlackList blacklist, State.User me, State.User user) {
        if (user == null) return Api.error(6000, "Пользователь не найден");
        if (user.id == me.id) return Api.error(6001, "Нельзя внести в чёрный список самого себя");
        if (blacklist.has(me.id, user.id)) return Api.error(6002, user.name + " уже в вашем чёрном списке");
        return null;
    }

    /** the text of user's message of a type and id, or null when he wrote none such */
    private static String violation(State state, State.User user, int type, int id) {
        if (type == CHAT) {
            ChatApi.Message m = state.chat.message(id);
            return m != null && m.userId == user.id ? m.text : null;
        }
        if (type == MAIL || type == TALK)
            for (MailApi.Dialog dialog : state.mail.dialogs.values())
                for (MailApi.Message m : dialog.messages)
                    if (m.id == id && m.from == user.id) return m.text;
        return null;
    }

    /** a user as AuthorUserModel reads him */
    static JSONObject author(StubServer server, State.User user) throws JSONException {
        return new JSONObject().put("id", user.id).put("name", user.name)
                .put("siteLink", "https://" + server.host() + "/mysite/index/" + user.name + "/")
                .put("onlineStatus", ChatApi.onlineStatus(server, user));
    }

    private static String date(long time) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(time));
    }
}
