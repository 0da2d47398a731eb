// Part of the server stand-in (see StubServer): api/chat, the chat rooms — their list, each room's messages as the
// asking user sees them (newest first; a private one only to its two people), and sending a message to a room.
package stubserver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ChatApi {
    /** ChatMessageModel.DST_TYPE: how a message stands to the one who reads it */
    static final int FROM_ME = 1, TO_ME = 2, OTHER = 3;

    private static final class Message {
        final int id, roomId, userId, toUserId;
        final String text;
        final boolean isPrivate;
        final long time = System.currentTimeMillis();
        /** hidden by its author: gone from the room */
        boolean hidden;

        Message(int id, int roomId, int userId, int toUserId, String text, boolean isPrivate) {
            this.id = id;
            this.roomId = roomId;
            this.userId = userId;
            this.toUserId = toUserId;
            this.text = text;
            this.isPrivate = isPrivate;
        }
    }

    private ChatApi() {
    }

    static void register(StubServer server) {
        State state = server.state;
        String[] rooms = {"Общий", "Знакомства"};
        List<Message> messages = new CopyOnWriteArrayList<>();
        messages.add(new Message(1, 1, state.user("friend").id, 0, "Всем привет! Кто сегодня в чате?", false));

        server.handle("chat", "getRooms", call -> {
            if (call.user() == null) return Api.authRequired();
            JSONArray list = new JSONArray();
            for (int id = 1; id <= rooms.length; id++) {
                Set<Integer> people = new HashSet<>();
                for (Message m : messages) if (m.roomId == id) people.add(m.userId);
                list.put(new JSONObject().put("id", id).put("name", rooms[id - 1])
                        .put("users_count", people.size()).put("usersCountCoNaN", String.valueOf(people.size())));
            }
            String site = "https://" + server.host() + "/";
            return Api.ok().put("rooms", list).put("commRooms", new JSONArray())
                    .put("moderatorsUrl", site + "chat/moderators/").put("headsUrl", site + "services/heads/");
        });

        // a page ("O", "L") of room "Rid", newest first
        server.handle("chat", "getMessages", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            int roomId = call.intParam("Rid", 0);
            if (roomId < 1 || roomId > rooms.length) return Api.error(5001, "Комната не найдена");
            int offset = call.intParam("O", 0), limit = call.intParam("L", 30);
            JSONArray widgets = new JSONArray();
            Set<Integer> people = new HashSet<>();
            int count = 0;
            for (int i = messages.size() - 1; i >= 0; i--) {
                Message m = messages.get(i);
                if (m.roomId != roomId || m.hidden) continue;
                people.add(m.userId);
                if (m.isPrivate && m.userId != user.id && m.toUserId != user.id) continue;
                if (count >= offset && count < offset + limit) widgets.put(widget(server, m, user));
                count++;
            }
            return Api.ok().put("widgets", widgets).put("usersCnt", people.size());
        });

        // "msg" to room "Rid", to one person ("To_user_id") and then perhaps "Private"
        server.handle("chat", "sendMessage", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            int roomId = call.intParam("Rid", 0);
            if (roomId < 1 || roomId > rooms.length) return Api.error(5001, "Комната не найдена");
            String text = call.param("msg").trim();
            if (text.isEmpty()) return Api.error(5002, "Введите сообщение");
            int to = call.intParam("To_user_id", 0);
            Message m;
            synchronized (messages) {
                m = new Message(messages.size() + 1, roomId, user.id, state.userById(to) == null ? 0 : to, text,
                        "1".equals(call.param("Private")) && to > 0);
                messages.add(m);
            }
            // the others in the room (of a private message: its receiver) get it live (act 32, chat/getMessage)
            for (State.User other : state.users.values())
                if (other.id != user.id && (!m.isPrivate || other.id == m.toUserId))
                    state.push(other, state.event(32, "msg_id", m.id, "room_id", m.roomId));
            return Api.ok().put("message", widget(server, m, user));
        });

        // one message by its id (Msg_id), as the asking user sees it
        server.handle("chat", "getMessage", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            for (Message m : messages)
                if (m.id == call.intParam("Msg_id", 0) && !m.hidden && (!m.isPrivate || m.userId == user.id || m.toUserId == user.id))
                    return Api.ok().put("message", widget(server, m, user));
            return Api.error(5003, "Сообщение не найдено");
        });

        // the author hides a message (Msg_id): it leaves the room for everyone (act 33)
        server.handle("chat", "hideMessage", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            if (!FriendsApi.ck(call, user)) return Api.error(3, "Неверный CK");
            for (Message m : messages)
                if (m.id == call.intParam("Msg_id", 0) && m.userId == user.id && !m.hidden) {
                    m.hidden = true;
                    for (State.User other : state.users.values())
                        state.push(other, state.event(33, "id", m.id, "room_id", m.roomId));
                    return Api.ok();
                }
            return Api.error(5003, "Сообщение не найдено");
        });
    }

    /** a message as the reader sees it */
    private static JSONObject widget(StubServer server, Message m, State.User reader) throws JSONException {
        State.User author = server.state.userById(m.userId), to = server.state.userById(m.toUserId);
        String site = "https://" + server.host() + "/";
        return new JSONObject().put("nid", m.id).put("room_id", m.roomId).put("user_id", author.id).put("name", author.name)
                .put("message", m.text).put("date", new SimpleDateFormat("HH:mm").format(new Date(m.time)))
                .put("dst_type", author.id == reader.id ? FROM_ME : m.toUserId == reader.id ? TO_ME : OTHER)
                .put("dst", m.toUserId).put("dst_name", to == null ? "" : to.name).put("private", m.isPrivate ? 1 : 0)
                .put("avatar", new JSONObject().put("url", site + "i/avatar/" + author.id + ".png").put("width", 40).put("height", 40))
                .put("online_status", onlineStatus(server, author))
                .put("user_mysite_url", site + "mysite/?name=" + author.name);
    }

    static JSONObject onlineStatus(StubServer server, State.User user) throws JSONException {
        String site = "https://" + server.host() + "/i/";
        return new JSONObject().put("is_online", System.currentTimeMillis() / 1000 - user.lastSeen < 300 ? 1 : 0)
                .put("online_icon", site + "online.png").put("offline_icon", site + "offline.png");
    }
}
