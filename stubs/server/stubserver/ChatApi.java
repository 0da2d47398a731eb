// Part of the server stand-in (see StubServer): api/chat, the chat rooms — their list and the community rooms, each
// room's messages as the asking user sees them (newest first; a private one only to its two people), the journal of
// messages to the user, sending (with attachments from Uploads), the reply card of a message, invitations,
// moderation (hiding, calling a moderator, bans), who is in the chats, the quiz leaderboard and the zags (chat
// marriages) with their journal; a message posted or taken from a room reaches the others live (acts 32, 33).
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatApi {
    /** ChatMessageModel.DST_TYPE: how a message stands to the one who reads it */
    static final int FROM_ME = 1, TO_ME = 2, OTHER = 3;
    /** a user counts as in a room for this long after reading or writing there, in ms */
    static final long PRESENCE = 10 * 60 * 1000L;
    /** what a moderator picks from in the ban form: reasons (value, title) and times in hours (0 warns) */
    static final Object[][] BAN_REASONS = {{1, "Флуд"}, {2, "Оскорбления"}, {3, "Реклама"}};
    static final Object[][] BAN_TIMES = {{0, "Предупреждение"}, {1, "1 час"}, {24, "24 часа"}};

    public static final class Room {
        public final int id;
        public final String name;
        /** a community's room, and then its owner; adult rooms are listed on their own tab */
        final boolean comm, adult, viktorina, zags;
        final int ownerId;

        Room(int id, String name, boolean comm, boolean adult, boolean viktorina, boolean zags, int ownerId) {
            this.id = id;
            this.name = name;
            this.comm = comm;
            this.adult = adult;
            this.viktorina = viktorina;
            this.zags = zags;
            this.ownerId = ownerId;
        }
    }

    public static final class Message {
        public final int id, roomId, userId, toUserId;
        public final String text;
        public final boolean isPrivate;
        /** the ids of the uploaded files (Uploads) it carries */
        public final List<Integer> files = new ArrayList<>();
        /** the users who hid it from themselves */
        public final Set<Integer> hiddenFor = new HashSet<>();
        /** hidden by its author: gone from the room for everyone */
        boolean hidden;
        final long time = System.currentTimeMillis();

        Message(int id, int roomId, int userId, int toUserId, String text, boolean isPrivate) {
            this.id = id;
            this.roomId = roomId;
            this.userId = userId;
            this.toUserId = toUserId;
            this.text = text;
            this.isPrivate = isPrivate;
        }
    }

    public static final class Ban {
        public final int roomId, userId, msgId, hours, reason, moderId;
        public final String comment;

        Ban(int roomId, int userId, int msgId, int hours, int reason, String comment, int moderId) {
            this.roomId = roomId;
            this.userId = userId;
            this.msgId = msgId;
            this.hours = hours;
            this.reason = reason;
            this.comment = comment;
            this.moderId = moderId;
        }
    }

    /** a zags record: "he" asked "she"; married once she accepted */
    public static final class Zags {
        public final int he, she;
        public boolean married;
        final long time = System.currentTimeMillis() / 1000;

        public Zags(int he, int she) {
            this.he = he;
            this.she = she;
        }

        boolean has(int user) {
            return he == user || she == user;
        }
    }

    /** what api/chat keeps */
    public static final class Chat {
        public final List<Room> rooms = new ArrayList<>();
        public final List<Message> messages = new CopyOnWriteArrayList<>();
        /** the chat moderators' user ids */
        public final Set<Integer> moderators = new HashSet<>();
        public final List<Ban> bans = new CopyOnWriteArrayList<>();
        /** the messages a moderator was called to */
        public final List<Integer> complaints = new CopyOnWriteArrayList<>();
        /** invitations as "room id: from → to" */
        public final List<String> invites = new CopyOnWriteArrayList<>();
        public final List<Zags> zags = new CopyOnWriteArrayList<>();
        /** quiz points of room users: user id → points */
        public final Map<Integer, Integer> quizPoints = new LinkedHashMap<>();
        /** where each user last read or wrote: user id → {room id, time} */
        final Map<Integer, long[]> seen = new LinkedHashMap<>();

        public Room room(int id) {
            for (Room room : rooms)
                if (room.id == id) return room;
            return null;
        }

        public Message message(int id) {
            for (Message m : messages)
                if (m.id == id) return m;
            return null;
        }

        /** a message to the room, to one person (0: none) and then perhaps private */
        public synchronized Message post(int roomId, State.User from, int toUserId, String text, boolean isPrivate) {
            Message m = new Message(messages.size() + 1, roomId, from.id, toUserId, text, isPrivate && toUserId > 0);
            messages.add(m);
            seen(from, roomId);
            return m;
        }

        synchronized void seen(State.User user, int roomId) {
            seen.put(user.id, new long[]{roomId, System.currentTimeMillis()});
        }

        /** the users in a room (0: in any room): who read or wrote there lately */
        synchronized List<Integer> people(int roomId) {
            long now = System.currentTimeMillis();
            Set<Integer> ids = new java.util.LinkedHashSet<>();
            for (Map.Entry<Integer, long[]> e : seen.entrySet())
                if ((roomId == 0 || e.getValue()[0] == roomId) && now - e.getValue()[1] < PRESENCE) ids.add(e.getKey());
            for (Message m : messages)
                if ((roomId == 0 || m.roomId == roomId) && now - m.time < PRESENCE && !seen.containsKey(m.userId)) ids.add(m.userId);
            return new ArrayList<>(ids);
        }

        /** the room a user is in now, or null */
        synchronized Room roomOf(int userId) {
            for (Room room : rooms)
                if (people(room.id).contains(userId)) return room;
            return null;
        }

        public Ban ban(int roomId, int userId) {
            for (Ban ban : bans)
                if (ban.roomId == roomId && ban.userId == userId && ban.hours > 0) return ban;
            return null;
        }

        public Zags zagsOf(int userId) {
            for (Zags z : zags)
                if (z.has(userId)) return z;
            return null;
        }
    }

    private ChatApi() {
    }

    static void register(StubServer server) {
        State state = server.state;
        Chat chat = state.chat;
        State.User tester = state.user("tester"), friend = state.user("friend");
        chat.rooms.add(new Room(1, "Общий", false, false, false, false, 0));
        chat.rooms.add(new Room(2, "Знакомства", false, false, false, true, 0));
        chat.rooms.add(new Room(3, "Викторина", false, false, true, false, 0));
        chat.rooms.add(new Room(4, "Киноклуб", true, false, false, false, friend.id));
        chat.rooms.add(new Room(5, "Полночь", true, true, false, false, friend.id));
        chat.moderators.add(tester.id);
        chat.quizPoints.put(friend.id, 12);
        chat.post(1, friend, 0, "Всем привет! Кто сегодня в чате?", false);

        server.handle("chat", "getRooms", call -> {
            if (call.user() == null) return Api.authRequired();
            JSONArray list = new JSONArray(), comm = new JSONArray();
            for (Room room : chat.rooms) {
                if (!room.comm) list.put(room(chat, room));
                else if (!room.adult) comm.put(room(chat, room));
            }
            String site = "https://" + server.host() + "/";
            return Api.ok().put("rooms", list).put("commRooms", comm)
                    .put("moderatorsUrl", site + "chat/moderators/").put("headsUrl", site + "services/heads/");
        });

        // the community rooms, the adult ones ("Adult") or the others
        server.handle("chat", "allCommRooms", call -> {
            if (call.user() == null) return Api.authRequired();
            boolean adult = "1".equals(call.param("Adult")) || "true".equals(call.param("Adult"));
            JSONArray list = new JSONArray();
            for (Room room : chat.rooms)
                if (room.comm && room.adult == adult) list.put(room(chat, room));
            return Api.ok().put("rooms", list);
        });

        // a page ("O", "L") of room "Rid", newest first
        server.handle("chat", "getMessages", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            Room room = chat.room(call.intParam("Rid", 0));
            if (room == null) return Api.error(5001, "Комната не найдена");
            if (room.comm && state.blacklist.has(user.id, room.ownerId))
                return Api.error(5006, "Вы не можете писать в эту комнату, пока её владелец "
                        + state.userById(room.ownerId).name + " внесён в ваш чёрный список.");
            chat.seen(user, room.id);
            JSONArray widgets = new JSONArray();
            int offset = call.intParam("O", 0), limit = call.intParam("L", 30), count = 0;
            for (int i = chat.messages.size() - 1; i >= 0; i--) {
                Message m = chat.messages.get(i);
                if (m.roomId != room.id || !visible(m, user)) continue;
                if (count >= offset && count < offset + limit) widgets.put(widget(server, m, user, false));
                count++;
            }
            return Api.ok().put("widgets", widgets).put("usersCnt", chat.people(room.id).size());
        });

        // the messages to the user in every room, newest first
        server.handle("chat", "journal", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            JSONArray widgets = new JSONArray();
            int offset = call.intParam("O", 0), limit = call.intParam("L", 30), count = 0;
            for (int i = chat.messages.size() - 1; i >= 0; i--) {
                Message m = chat.messages.get(i);
                if (m.toUserId != user.id || m.hidden) continue;
                if (count >= offset && count < offset + limit) widgets.put(widget(server, m, user, true));
                count++;
            }
            return Api.ok().put("widgets", widgets);
        });

        // "msg" to room "Rid", to one person ("To_user_id") and then perhaps "Private", with files "atT" (id_type)
        server.handle("chat", "sendMessage", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            if (!FriendsApi.ck(call, user)) return Api.error(3, "Ссылка устарела, обновите страницу");
            Room room = chat.room(call.intParam("Rid", 0));
            if (room == null) return Api.error(5001, "Комната не найдена");
            if (chat.ban(room.id, user.id) != null) return Api.error(5004, "Модератор запретил вам писать в эту комнату");
            List<Integer> files = new ArrayList<>();
            for (String att : call.values("atT")) {
                int id = Integer.parseInt(att.split("_")[0]);
                if (Uploads.file(id) == null) return Api.error(5005, "Файл не найден");
                files.add(id);
            }
            String text = call.param("msg").trim();
            if (text.isEmpty() && files.isEmpty()) return Api.error(5002, "Введите сообщение");
            int to = call.intParam("To_user_id", 0);
            Message m = chat.post(room.id, user, state.userById(to) == null ? 0 : to, text,
                    "1".equals(call.param("Private")) || "true".equals(call.param("Private")));
            m.files.addAll(files);
            // the others in the room (of a private message: its receiver) get it live (act 32, chat/getMessage)
            for (State.User other : state.users.values())
                if (other.id != user.id && (!m.isPrivate || other.id == m.toUserId))
                    state.push(other, state.event(32, "msg_id", m.id, "room_id", m.roomId));
            return Api.ok().put("message", widget(server, m, user, false));
        });

        // one message by its id (Msg_id), as the asking user sees it
        server.handle("chat", "getMessage", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            Message m = chat.message(call.intParam("Msg_id", 0));
            if (m == null || !visible(m, user)) return Api.error(5003, "Сообщение не найдено");
            return Api.ok().put("message", widget(server, m, user, false));
        });

        // the reply card of message "Msg_id": the message, its author with his messages in the room, his karma, the
        // blacklist state, and for a moderator the ban form
        server.handle("chat", "answer", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            Message m = chat.message(call.intParam("Msg_id", 0));
            if (m == null || !visible(m, user)) return Api.error(5003, "Сообщение не найдено");
            if (m.userId == user.id) return Api.error(5007, "Нельзя ответить самому себе");
            State.User author = state.userById(m.userId);
            if (state.blacklist.has(author.id, user.id)) return Api.error(5021, author.name + " внёс вас в свой чёрный список");
            String site = "https://" + server.host() + "/";
            JSONArray his = new JSONArray();
            for (Message other : chat.messages)
                if (other.userId == author.id && other.roomId == m.roomId && other.id != m.id && visible(other, user))
                    his.put(widget(server, other, user, false));
            boolean blocked = state.blacklist.has(user.id, author.id);
            JSONObject answer = Api.ok()
                    .put("messageWidget", widget(server, m, user, false))
                    .put("userWidget", new JSONObject().put("id", author.id).put("name", author.name)
                            .put("is_online", FriendsApi.online(author, System.currentTimeMillis() / 1000) ? 1 : 0)
                            .put("last_time", FriendsApi.lastVisit(author, System.currentTimeMillis() / 1000))
                            .put("online_status", onlineStatus(server, author))
                            .put("light_widget", BlackListApi.author(server, author)))
                    .put("messagesWidget", new JSONObject().put("messages", his))
                    .put("karma", new JSONObject().put("karma", 1.5).put("url", site + "mysite/karma/?name=" + author.name))
                    .put(blocked ? "from_blacklist" : "to_blacklist", 1);
            if (blocked) answer.put("msgBox", new JSONObject().put("severity", 2).put("text", "Пользователь в вашем чёрном списке"));
            if (chat.moderators.contains(user.id)) answer.put("banWidget", banForm(m));
            return answer;
        });

        // invitations of friends ("frIends", repeated) to room "Rid"
        server.handle("chat", "invite", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            if (!FriendsApi.ck(call, user)) return Api.error(3, "Ссылка устарела, обновите страницу");
            Room room = chat.room(call.intParam("Rid", 0));
            if (room == null) return Api.error(5001, "Комната не найдена");
            List<State.User> invited = new ArrayList<>();
            for (String name : call.values("frIends")) {
                State.User other = state.user(name);
                if (other == null || !state.friends.of(user).contains(other.id))
                    return Api.error(5008, "Пригласить можно только друзей");
                invited.add(other);
            }
            if (invited.isEmpty()) return Api.error(5009, "Выберите друзей");
            for (State.User other : invited) chat.invites.add(room.id + ": " + user.name + " → " + other.name);
            return Api.ok();
        });

        // hides message "Msg_id" from the one who asks; its author's hiding takes it from the room for everyone (act 33)
        server.handle("chat", "hideMessage", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            if (!FriendsApi.ck(call, user)) return Api.error(3, "Ссылка устарела, обновите страницу");
            Message m = chat.message(call.intParam("Msg_id", 0));
            if (m == null || !visible(m, user)) return Api.error(5003, "Сообщение не найдено");
            if (m.userId != user.id) {
                m.hiddenFor.add(user.id);
                return Api.ok();
            }
            m.hidden = true;
            for (State.User other : state.users.values())
                state.push(other, state.event(33, "id", m.id, "room_id", m.roomId));
            return Api.ok();
        });

        // calls a moderator to message "Call_moder"
        server.handle("chat", "callModer", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            if (!FriendsApi.ck(call, user)) return Api.error(3, "Ссылка устарела, обновите страницу");
            Message m = chat.message(call.intParam("Call_moder", 0));
            if (m == null || !visible(m, user)) return Api.error(5003, "Сообщение не найдено");
            if (chat.complaints.contains(m.id)) return Api.error(5010, "Модератор уже вызван к этому сообщению");
            chat.complaints.add(m.id);
            return Api.ok();
        });

        // a moderator bans user "Ban" in room "Rid" for message "Banned_msg": "Time" hours (0 warns), "Ban_reason"
        server.handle("chat", "banUser", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            if (!FriendsApi.ck(call, user)) return Api.error(3, "Ссылка устарела, обновите страницу");
            if (!chat.moderators.contains(user.id)) return Api.error(5011, "Вы не модератор");
            Message m = chat.message(call.intParam("Banned_msg", 0));
            int banned = call.intParam("Ban", 0), reason = call.intParam("Ban_reason", 0), hours = call.intParam("Time", -1);
            if (m == null || m.userId != banned || m.roomId != call.intParam("Rid", 0)) return Api.error(5003, "Сообщение не найдено");
            if (!has(BAN_REASONS, reason)) return Api.error(5012, "Укажите причину");
            if (!has(BAN_TIMES, hours)) return Api.error(5013, "Укажите срок");
            chat.bans.add(new Ban(m.roomId, banned, m.id, hours, reason, call.param("ban_comment"), user.id));
            return Api.ok();
        });

        // who is in the chats ("Friend": only friends), paged by "P"
        server.handle("chat", "getUsersInChats", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            List<Integer> all = chat.people(0), friends = new ArrayList<>();
            for (int id : all) if (state.friends.of(user).contains(id)) friends.add(id);
            boolean onlyFriends = "1".equals(call.param("Friend")) || "true".equals(call.param("Friend"));
            return people(server, call, onlyFriends ? friends : all, null)
                    .put("usersCnt", all.size()).put("friendsCnt", friends.size());
        });

        // who is in room "Rid"; "Gender_filter" 0 men, 1 women (the stand-in's users are all men)
        server.handle("chat", "getUsersInChat", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            Room room = chat.room(call.intParam("Rid", 0));
            if (room == null) return Api.error(5001, "Комната не найдена");
            List<Integer> ids = call.intParam("Gender_filter", 0) == 1 ? new ArrayList<>() : chat.people(room.id);
            return people(server, call, ids, null).put("usersCnt", ids.size());
        });

        // the quiz leaders of room "Rid", most points first
        server.handle("chat", "viktorinaRating", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            Room room = chat.room(call.intParam("Rid", 0));
            if (room == null || !room.viktorina) return Api.error(5014, "В этой комнате нет викторины");
            List<Integer> ids = new ArrayList<>(chat.quizPoints.keySet());
            ids.sort((a, b) -> chat.quizPoints.get(b) - chat.quizPoints.get(a));
            return people(server, call, ids, ids);
        });

        // the zags records, newest first, "query" a partner's nick
        server.handle("chat", "zagsJournal", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            String query = call.param("query").toLowerCase(Locale.ROOT);
            JSONArray records = new JSONArray();
            for (int i = chat.zags.size() - 1; i >= 0; i--) {
                Zags z = chat.zags.get(i);
                if (query.isEmpty() || state.userById(z.he).name.toLowerCase(Locale.ROOT).contains(query)
                        || state.userById(z.she).name.toLowerCase(Locale.ROOT).contains(query))
                    records.put(record(server, z, user));
            }
            return Api.ok().put("records", records);
        });

        // an application to marry "partner"
        server.handle("chat", "zagsReg", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            if (!FriendsApi.ck(call, user)) return Api.error(3, "Ссылка устарела, обновите страницу");
            State.User partner = state.user(call.param("partner").trim());
            if (partner == null) return Api.error(5015, "Пользователь не найден");
            if (partner.id == user.id) return Api.error(5016, "Нельзя подать заявку с самим собой");
            if (chat.zagsOf(user.id) != null) return Api.error(5017, "У вас уже есть запись в ЗАГСе");
            if (chat.zagsOf(partner.id) != null) return Api.error(5018, partner.name + " уже есть в ЗАГСе");
            Zags z = new Zags(user.id, partner.id);
            chat.zags.add(z);
            return Api.ok().put("record", record(server, z, user));
        });

        // the user accepts the application made to him
        server.handle("chat", "zagsAccept", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            if (!FriendsApi.ck(call, user)) return Api.error(3, "Ссылка устарела, обновите страницу");
            Zags z = chat.zagsOf(user.id);
            if (z == null || z.married || z.she != user.id) return Api.error(5019, "Заявок вам нет");
            z.married = true;
            return Api.ok();
        });

        // the user withdraws or declines his application, or divorces
        server.handle("chat", "zagsUnreg", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            if (!FriendsApi.ck(call, user)) return Api.error(3, "Ссылка устарела, обновите страницу");
            Zags z = chat.zagsOf(user.id);
            if (z == null) return Api.error(5020, "У вас нет записи в ЗАГСе");
            chat.zags.remove(z);
            return Api.ok();
        });
    }

    private static boolean visible(Message m, State.User reader) {
        return !m.hidden && (!m.isPrivate || m.userId == reader.id || m.toUserId == reader.id);
    }

    private static boolean has(Object[][] choices, int value) {
        for (Object[] choice : choices)
            if ((int) choice[0] == value) return true;
        return false;
    }

    private static JSONObject room(Chat chat, Room room) throws JSONException {
        int people = chat.people(room.id).size();
        return new JSONObject().put("id", room.id).put("name", room.name).put("users_count", people)
                .put("usersCountCoNaN", String.valueOf(people)).put("zags", room.zags ? 1 : 0)
                .put("viktorina", room.viktorina ? 1 : 0);
    }

    /** a message as the reader sees it; in the journal with its room's name */
    private static JSONObject widget(StubServer server, Message m, State.User reader, boolean journal) throws JSONException {
        State state = server.state;
        State.User author = state.userById(m.userId), to = state.userById(m.toUserId);
        String site = "https://" + server.host() + "/";
        JSONObject widget = new JSONObject().put("nid", m.id).put("room_id", m.roomId).put("user_id", author.id).put("name", author.name)
                .put("message", m.text).put("date", new SimpleDateFormat("HH:mm").format(new Date(m.time)))
                .put("dst_type", author.id == reader.id ? FROM_ME : m.toUserId == reader.id ? TO_ME : OTHER)
                .put("dst", m.toUserId).put("dst_name", to == null ? "" : to.name).put("private", m.isPrivate ? 1 : 0)
                .put("hidden", m.hiddenFor.contains(reader.id) ? 1 : 0)
                .put("avatar", new JSONObject().put("url", site + "i/avatar/" + author.id + ".png").put("width", 40).put("height", 40))
                .put("online_status", onlineStatus(server, author))
                .put("user_mysite_url", site + "mysite/?name=" + author.name);
        if (author.id != reader.id) {
            widget.put("private_answer_url", site + "chat/answer/?Msg_id=" + m.id + "&Private=1")
                    .put("callModerLink", site + "chat/callModer/?Msg_id=" + m.id)
                    .put("add_to_bl_url", site + "blacklist/add/?user=" + author.name)
                    .put("in_my_blacklist", state.blacklist.has(reader.id, author.id) ? 1 : 0);
        }
        if (journal) widget.put("roomName", state.chat.room(m.roomId).name);
        if (!m.files.isEmpty()) {
            JSONArray files = new JSONArray();
            for (int id : m.files) files.put(Uploads.attach(server, id));
            widget.put("attaches", new JSONObject().put("files", files));
        }
        return widget;
    }

    /** the ban form that a moderator gets with the reply card */
    private static JSONObject banForm(Message m) throws JSONException {
        return new JSONObject().put("userId", m.userId).put("roomId", m.roomId).put("msgId", m.id)
                .put("banReasons", radioGroup("Ban_reason", "Причина", BAN_REASONS))
                .put("banTime", radioGroup("Time", "Срок", BAN_TIMES));
    }

    private static JSONObject radioGroup(String name, String label, Object[][] choices) throws JSONException {
        JSONArray items = new JSONArray();
        for (Object[] choice : choices)
            items.put(new JSONObject().put("name", name).put("value", choice[0]).put("title", choice[1]));
        return new JSONObject().put("name", name).put("label", new JSONObject().put("text", label)).put("items", items);
    }

    /** a page ("P") of users as people rows, each with the room he is in; places gives the quiz places */
    private static JSONObject people(StubServer server, Api.Call call, List<Integer> ids, List<Integer> places) throws JSONException {
        State state = server.state;
        String query = call.param("query").toLowerCase(Locale.ROOT);
        List<Integer> found = new ArrayList<>();
        for (int id : ids)
            if (state.userById(id).name.toLowerCase(Locale.ROOT).contains(query)) found.add(id);
        int page = Math.max(1, call.intParam("P", 1)), pages = Math.max(1, (found.size() + 19) / 20);
        long now = System.currentTimeMillis() / 1000;
        JSONArray users = new JSONArray();
        for (int i = (page - 1) * 20; i < found.size() && i < page * 20; i++) {
            State.User user = state.userById(found.get(i));
            JSONObject row = FriendsApi.row(server, user, now);
            Room room = state.chat.roomOf(user.id);
            if (room != null) row.put("chat", room.name);
            if (places != null)
                row.put("chatState", new JSONObject().put("viktorina", new JSONObject()
                        .put("number", places.indexOf(user.id) + 1).put("points", state.chat.quizPoints.get(user.id))));
            users.put(row);
        }
        return Api.ok().put("users", users)
                .put("pagination", new JSONObject().put("current_page", page).put("last_page", pages));
    }

    /** a zags record as the reader sees it: his pending application, or one made to him */
    private static JSONObject record(StubServer server, Zags z, State.User reader) throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        return new JSONObject().put("ctime", z.time)
                .put("reg_date", new SimpleDateFormat("dd.MM.yyyy").format(new Date(z.time * 1000)))
                .put("he", FriendsApi.row(server, server.state.userById(z.he), now))
                .put("she", FriendsApi.row(server, server.state.userById(z.she), now))
                .put("married", z.married ? 1 : 0)
                .put("you_sug", !z.married && z.has(reader.id) ? 1 : 0)
                .put("sug_to_you", !z.married && z.she == reader.id ? 1 : 0);
    }

    static JSONObject onlineStatus(StubServer server, State.User user) throws JSONException {
        String site = "https://" + server.host() + "/i/";
        return new JSONObject().put("is_online", System.currentTimeMillis() / 1000 - user.lastSeen < 300 ? 1 : 0)
                .put("online_icon", site + "online.png").put("offline_icon", site + "offline.png");
    }
}
