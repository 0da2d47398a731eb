// Part of the server stand-in (see StubServer): api/diary — a user's blog against the topics kept in State.diary:
// its topics (pinned ones first, then newest first, a page at a time; the postponed ones in List 4), a topic's page,
// writing, previewing, editing, deleting, pinning and publishing a topic, who may read or comment it, the channels
// and the user's tags a topic is put under, the blog's description, reposting an object to the blog (shareObject),
// and blog moderation (banning topics, banning a user from one's blog). Also user_groups/accessList: the users an
// access list or a mail share picks from. Communities' blogs are not kept.
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DiaryApi {
    /** object types as the app numbers them (ObjectConst.TYPE): a blog topic, and a comment on one */
    public static final int DIARY_TOPIC = 9, DIARY_COMMENT = 54;
    static final int PAGE = 10;
    private static final Pattern TOPIC_ID = Pattern.compile("[?&]Id=(\\d+)");
    /** access types as the app numbers them (Access.TYPE): everyone, the owner, friends, friends of friends, by password, a list */
    static final String[] ACCESS_TITLES = {"Все", "Только я", "Друзья", "Друзья и друзья друзей", "По паролю", "Избранные"};
    static final String[] ACCESS_ICONS = {"ac_all_darkblue", "ac_user_red", "ac_friends_green", "ac_fof_green", "ac_password_gold", "ac_group_darkgreen"};
    /** the channel categories: id, name */
    private static final Object[][] CATEGORIES = {{1, "Путешествия"}, {2, "Музыка"}};
    /** the channels a topic can be put in: id, category, name, adult */
    private static final Object[][] CHANNELS = {{1, 1, "Горы", false}, {2, 1, "Моря и реки", false}, {3, 2, "Рок", false}};

    /** the blogs: topics of every user, each user's description, tags and the users banned from the blog */
    public static final class Diary {
        private final List<Topic> topics = new ArrayList<>();
        private final Map<Integer, String> descriptions = new TreeMap<>();
        private final List<Tag> tags = new ArrayList<>();
        private final Map<Integer, Set<Integer>> banned = new TreeMap<>();

        public synchronized Topic add(State.User owner, String header, String subject) {
            Topic topic = new Topic(topics.size() + 1, owner.id, header, subject, System.currentTimeMillis() / 1000);
            topics.add(topic);
            return topic;
        }

        /** a user's published topics, newest first */
        public synchronized List<Topic> of(State.User owner) {
            List<Topic> list = new ArrayList<>();
            for (Topic topic : topics)
                if (topic.owner == owner.id && !topic.deleted && !topic.postponed) list.add(0, topic);
            return list;
        }

        /** a user's postponed topics (drafts and deferred ones), newest first */
        public synchronized List<Topic> postponed(State.User owner) {
            List<Topic> list = new ArrayList<>();
            for (Topic topic : topics)
                if (topic.owner == owner.id && !topic.deleted && topic.postponed) list.add(0, topic);
            return list;
        }

        public synchronized Topic topic(int id) {
            Topic topic = id > 0 && id <= topics.size() ? topics.get(id - 1) : null;
            return topic == null || topic.deleted ? null : topic;
        }

        public synchronized String description(State.User owner) {
            return descriptions.getOrDefault(owner.id, "");
        }

        synchronized void describe(State.User owner, String description) {
            descriptions.put(owner.id, description);
        }

        /** a user's tags, made on first use of a name */
        public synchronized List<Tag> tags(State.User owner) {
            List<Tag> list = new ArrayList<>();
            for (Tag tag : tags)
                if (tag.owner == owner.id) list.add(tag);
            return list;
        }

        synchronized Tag tag(State.User owner, String name) {
            for (Tag tag : tags(owner))
                if (tag.name.equalsIgnoreCase(name)) return tag;
            Tag tag = new Tag(tags.size() + 1, owner.id, name);
            tags.add(tag);
            return tag;
        }

        public synchronized boolean isBanned(State.User owner, State.User user) {
            return user != null && banned.getOrDefault(owner.id, Set.of()).contains(user.id);
        }

        synchronized void ban(State.User owner, State.User user) {
            banned.computeIfAbsent(owner.id, k -> new LinkedHashSet<>()).add(user.id);
        }
    }

    public static final class Topic {
        public final int id, owner;
        public String header, subject;
        public long created;
        public int views, comments;
        public boolean adult, fixed, postponed, deleted;
        /** the channel (0: none), the poll (0: none), and the repost of another object (type, id; 0: none) */
        public int channel, poll, shareType, shareId;
        /** who may read (Access.TYPE), its password or list, and who may comment */
        public int readAccess, commentAccess;
        public String password = "";
        public final List<String> readers = new ArrayList<>();
        public final List<Integer> tags = new ArrayList<>();
        /** the attachments as the app names them: id_type */
        public final List<String> attaches = new ArrayList<>();
        /** a moderator's block: its reason, or null */
        public String blocked;
        /** the users who reposted the topic */
        public final Set<Integer> sharedBy = new LinkedHashSet<>();

        Topic(int id, int owner, String header, String subject, long created) {
            this.id = id;
            this.owner = owner;
            this.header = header;
            this.subject = subject;
            this.created = created;
        }
    }

    public static final class Tag {
        public final int id, owner;
        public final String name;

        Tag(int id, int owner, String name) {
            this.id = id;
            this.owner = owner;
            this.name = name;
        }
    }

    private DiaryApi() {
    }

    static void register(StubServer server) {
        State state = server.state;
        Diary diary = state.diary;
        diary.add(state.user("tester"), "Первая запись", "Привет! Это мой первый пост в дневнике.");

        // a blog's topics: name (the signed-in user's when absent), P the page; List 4: the postponed ones (the owner's)
        server.handle("diary", "getTopics", call -> {
            State.User me = call.user();
            if (!call.param("address").isEmpty() || call.intParam("Comm", 0) > 0)
                return Api.error(1020, "Сообщество не найдено");
            State.User owner = call.param("name").isEmpty() ? me : state.user(call.param("name"));
            if (owner == null)
                return call.param("name").isEmpty() ? Api.authRequired() : Api.error(1010, "Пользователь не найден");
            List<Topic> all;
            synchronized (diary) {
                all = call.intParam("List", 0) == 4 ? (owner == me ? diary.postponed(owner) : new ArrayList<>()) : diary.of(owner);
                all.removeIf(t -> !canRead(state, t, me));
                all.sort((a, b) -> Boolean.compare(b.fixed, a.fixed));
            }
            String query = call.param("query").toLowerCase();
            if (!query.isEmpty())
                all.removeIf(t -> !(t.header + " " + t.subject).toLowerCase().contains(query));
            int page = Math.max(1, call.intParam("P", 1));
            JSONArray topics = new JSONArray();
            for (int i = (page - 1) * PAGE; i < Math.min(all.size(), page * PAGE); i++)
                topics.put(topic(server, state, all.get(i), me));
            String description = diary.description(owner);
            JSONObject answer = Api.ok()
                    .put("shortMode", new JSONObject().put("short", me != null && state.anketa.of(me).shortModes.contains(DIARY_TOPIC) ? 1 : 0).put("section", DIARY_TOPIC))
                    .put("topics", topics)
                    .put("description", description)
                    .put("rawDescription", description)
                    .put("canEditDiary", owner == me ? 1 : 0)
                    .put("tagsUrl", "https://" + server.host() + "/diary/tags/?user_name=" + owner.name)
                    .put("postponedCnt", owner == me ? diary.postponed(owner).size() : 0)
                    .put("location", new JSONObject().put("path", path(server, owner)));
            if (owner == me)
                answer.put("microblog", createInfo(state, me));
            int pages = (all.size() + PAGE - 1) / PAGE;
            if (pages > 1)
                answer.put("pagination", new JSONObject().put("current_page", page).put("last_page", pages));
            return answer;
        });

        // the topics of a list by their ids (IdS), as the list refreshes them; the ones gone are left out
        server.handle("diary", "getTopicsByIds", call -> {
            State.User me = call.user();
            JSONArray topics = new JSONArray();
            for (String id : call.values("IdS")) {
                Topic topic = id.matches("\\d+") ? diary.topic(Integer.parseInt(id)) : null;
                if (topic != null && canRead(state, topic, me)) topics.put(topic(server, state, topic, me));
            }
            return Api.ok().put("topics", topics);
        });

        // a topic's page by its address (…/diary/topic/?Id=N); each read counts a view
        server.handle("diary", "getTopicPage", call -> {
            Matcher m = TOPIC_ID.matcher(call.param("url"));
            Topic topic = m.find() ? diary.topic(Integer.parseInt(m.group(1))) : null;
            if (topic == null || !canRead(state, topic, call.user())) return Api.error(1021, "Запись не найдена");
            synchronized (diary) {
                topic.views++;
            }
            State.User owner = state.userById(topic.owner);
            JSONArray path = path(server, owner).put(new JSONObject().put("text", topic.header).put("url", url(server, topic)));
            return Api.ok().put("topic", page(server, state, topic, call.user())).put("location", new JSONObject().put("path", path));
        });

        // what the editor offers: the channels the user has written in, the user's tags, no stored attachments
        server.handle("diary", "getUserCreateInfo", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            JSONObject info = createInfo(state, me);
            return Api.ok().put("channels", info.get("channels")).put("tags", info.get("tags")).put("attaches", info.get("attaches"));
        });

        // a new topic in the signed-in user's blog (name: the owner; only one's own blog is written here)
        server.handle("diary", "create", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            JSONObject refused = refuse(call, state, me, null);
            if (refused != null) return refused;
            Topic topic;
            synchronized (diary) {
                topic = diary.add(me, call.param("headeR").trim(), "");
                fill(call, state, me, topic, "_0_" + DIARY_TOPIC, "_0_12", true);
                topic.created = System.currentTimeMillis() / 1000;
            }
            return Api.ok().put("topicURL", url(server, topic));
        });

        // the topic as the editor fills its form
        server.handle("diary", "getTopicForEdit", call -> {
            State.User me = call.user();
            Topic topic = diary.topic(call.intParam("Id", 0));
            if (topic == null) return Api.error(1021, "Запись не найдена");
            if (me == null || topic.owner != me.id) return Api.error(1022, "Нет доступа");
            return forEdit(state, topic, me);
        });

        // the topic (Id) gets the editor's fields
        server.handle("diary", "edit", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            Topic topic = diary.topic(call.intParam("Id", 0));
            if (topic == null) return Api.error(1021, "Запись не найдена");
            if (topic.owner != me.id) return Api.error(1022, "Нет доступа");
            JSONObject refused = refuse(call, state, me, topic);
            if (refused != null) return refused;
            synchronized (diary) {
                fill(call, state, me, topic, "_" + topic.id + "_" + DIARY_TOPIC, "_" + topic.id + "_12", true);
            }
            return Api.ok().put("topicURL", url(server, topic));
        });

        // the page the editor's fields would make, not saved
        server.handle("diary", "topicPreview", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            Topic saved = diary.topic(call.intParam("Id", 0));
            if (saved != null && saved.owner != me.id) return Api.error(1022, "Нет доступа");
            JSONObject refused = refuse(call, state, me, saved);
            if (refused != null) return refused;
            String postfix = saved == null ? "_0_" : "_" + saved.id + "_";
            Topic preview = new Topic(saved == null ? 0 : saved.id, me.id, call.param("headeR").trim(), "", System.currentTimeMillis() / 1000);
            fill(call, state, me, preview, postfix + DIARY_TOPIC, postfix + "12", false);
            return Api.ok().put("widget", page(server, state, preview, me));
        });

        server.handle("diary", "delete", call -> {
            State.User me = call.user();
            Topic topic = ownTopic(call, diary, me);
            if (topic == null) return denied(call, diary, me);
            synchronized (diary) {
                topic.deleted = true;
            }
            return Api.ok();
        });

        // pins the topic at the top of its blog, or unpins a pinned one
        server.handle("diary", "fix", call -> {
            State.User me = call.user();
            Topic topic = ownTopic(call, diary, me);
            if (topic == null) return denied(call, diary, me);
            synchronized (diary) {
                topic.fixed = !topic.fixed;
            }
            return Api.ok().put("fixed", topic.fixed ? 1 : 0);
        });

        // a postponed topic goes live now, at the top of the blog
        server.handle("diary", "publish", call -> {
            State.User me = call.user();
            Topic topic = ownTopic(call, diary, me);
            if (topic == null) return denied(call, diary, me);
            if (!topic.postponed) return Api.error(1023, "Запись уже опубликована");
            synchronized (diary) {
                topic.postponed = false;
                topic.created = System.currentTimeMillis() / 1000;
            }
            return Api.ok().put("topic", page(server, state, topic, me));
        });

        // who may read the topic: M_<id>_<type> (with pass_… or usErs_…); the answer names the new icon
        server.handle("diary", "editAccess", call -> {
            State.User me = call.user();
            Topic topic = ownTopic(call, diary, me);
            if (topic == null) return denied(call, diary, me);
            String postfix = "_" + topic.id + "_" + DIARY_TOPIC;
            if (call.param("M" + postfix).isEmpty()) return Api.error(1024, "Выберите, кому видна запись");
            JSONObject refused = refuseAccess(call, postfix);
            if (refused != null) return refused;
            synchronized (diary) {
                readAccess(call, topic, postfix);
            }
            return Api.ok().put("newIcon", "access/" + ACCESS_ICONS[topic.readAccess]);
        });

        // the blog's description (of the signed-in user's own blog), and its preview
        server.handle("diary", "editDescr", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            if (!ownBlog(call, me)) return Api.error(1022, "Нет доступа");
            String description = call.param("description").trim();
            if (description.length() > 250) return Api.error(1025, "Описание длиннее 250 символов");
            diary.describe(me, description);
            return Api.ok().put("description", description);
        });

        server.handle("diary", "descrPreview", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            if (!ownBlog(call, me)) return Api.error(1022, "Нет доступа");
            return Api.ok().put("preview", call.param("descr").trim());
        });

        // channels: the categories, a category's channels, channels by name
        server.handle("diary", "getChannelsCategories", call -> {
            JSONArray categories = new JSONArray();
            for (Object[] category : CATEGORIES)
                categories.put(new JSONObject().put("id", category[0]).put("name", category[1]).put("icon", ""));
            return Api.ok().put("categories", categories);
        });

        server.handle("diary", "getCategoryChannels", call -> {
            JSONArray channels = new JSONArray();
            for (Object[] channel : CHANNELS)
                if ((int) channel[1] == call.intParam("Category", 0)) channels.put(channel((int) channel[0]));
            return Api.ok().put("channels", channels);
        });

        server.handle("diary", "searchChannels", call -> {
            String query = call.param("query").trim().toLowerCase(Locale.ROOT);
            JSONArray channels = new JSONArray();
            if (!query.isEmpty())
                for (Object[] channel : CHANNELS)
                    if (((String) channel[2]).toLowerCase(Locale.ROOT).contains(query)) channels.put(channel((int) channel[0]));
            return Api.ok().put("channels", channels);
        });

        // an object (Ot, Oid) as the share dialog shows it; only blog topics are kept here
        server.handle("diary", "getObjectShare", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            Topic topic = call.intParam("Ot", 0) == DIARY_TOPIC ? diary.topic(call.intParam("Oid", 0)) : null;
            if (topic == null || !canRead(state, topic, me)) return Api.error(1021, "Запись не найдена");
            JSONObject answer = Api.ok().put("widget", shareWidget(state, topic));
            if (topic.owner == me.id)
                answer.put("is_diary_share_error", 1).put("error", "Свою запись нельзя поделиться в своём дневнике");
            return answer;
        });

        // reposts an object (Ot, Oid) to the signed-in user's blog with a comment (subject), access and the adult flag
        server.handle("diary", "shareObject", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            if (!ck(call, me)) return Api.error(3, "Неверный CK");
            Topic shared = call.intParam("Ot", 0) == DIARY_TOPIC ? diary.topic(call.intParam("Oid", 0)) : null;
            if (shared == null || !canRead(state, shared, me)) return Api.error(1021, "Запись не найдена");
            if (shared.owner == me.id) return Api.error(1026, "Свою запись нельзя поделиться в своём дневнике");
            JSONObject refused = refuseAccess(call, "_0_" + DIARY_TOPIC);
            if (refused != null) return refused;
            Topic topic;
            synchronized (diary) {
                topic = diary.add(me, "", call.param("subject").trim());
                topic.shareType = DIARY_TOPIC;
                topic.shareId = shared.id;
                topic.adult = "1".equals(call.param("Adult"));
                readAccess(call, topic, "_0_" + DIARY_TOPIC);
                topic.commentAccess = call.intParam("M_0_12", 0);
                shared.sharedBy.add(me.id);
            }
            return Api.ok().put("redirectUrl", url(server, topic));
        });

        // blog moderation: the form that bans topics (IdS), the ban, the form that bans an object's author from one's
        // blog, and that ban; the topics' owners moderate them here
        server.handle("diary", "topicBanForm", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            JSONArray topics = new JSONArray();
            for (String id : call.values("IdS")) {
                Topic topic = id.matches("\\d+") ? diary.topic(Integer.parseInt(id)) : null;
                if (topic == null) return Api.error(1021, "Запись не найдена");
                if (topic.owner != me.id) return Api.error(1022, "Нет доступа");
                topics.put(topic(server, state, topic, me));
            }
            if (topics.length() == 0) return Api.error(1021, "Запись не найдена");
            return Api.ok().put("header", "Блокировка записей").put("topics", topics).put("widgets", banWidgets());
        });

        server.handle("diary", "banTopic", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            if (!ck(call, me)) return Api.error(3, "Неверный CK");
            String reason = call.param("reason").trim();
            if (reason.isEmpty()) return Api.error(1027, "Укажите причину");
            List<Topic> topics = new ArrayList<>();
            for (String id : call.values("IdS")) {
                Topic topic = id.matches("\\d+") ? diary.topic(Integer.parseInt(id)) : null;
                if (topic == null || topic.owner != me.id) return Api.error(1022, "Нет доступа");
                topics.add(topic);
            }
            synchronized (diary) {
                for (Topic topic : topics) topic.blocked = reason;
            }
            return Api.ok();
        });

        server.handle("diary", "userBanForm", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            State.User author = author(state, call);
            if (author == null) return Api.error(1021, "Запись не найдена");
            if (author == me) return Api.error(1028, "Нельзя заблокировать себя");
            return Api.ok().put("widgets", banWidgets());
        });

        server.handle("diary", "banUser", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            if (!ck(call, me)) return Api.error(3, "Неверный CK");
            State.User author = author(state, call);
            if (author == null) return Api.error(1021, "Запись не найдена");
            if (author == me) return Api.error(1028, "Нельзя заблокировать себя");
            if (call.param("reason").trim().isEmpty()) return Api.error(1027, "Укажите причину");
            diary.ban(me, author);
            return Api.ok().put("message", "Пользователь " + author.name + " больше не может читать и комментировать ваш дневник");
        });

        // the users an access list or a share by mail picks from: the friends, or the users whose names hold sq
        server.handle("user_groups", "accessList", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            String query = call.param("sq").trim().toLowerCase(Locale.ROOT);
            List<State.User> found = new ArrayList<>();
            for (State.User user : state.users.values())
                if (user != me && (query.isEmpty() ? state.friends.areFriends(me, user) : user.name.toLowerCase(Locale.ROOT).contains(query)))
                    found.add(user);
            int offset = Math.max(0, call.intParam("O", 0)), limit = Math.max(1, call.intParam("L", 20));
            JSONArray users = new JSONArray();
            for (int i = offset; i < Math.min(found.size(), offset + limit); i++)
                users.put(new JSONObject().put("nid", found.get(i).id).put("id", found.get(i).id).put("name", found.get(i).name));
            return Api.ok().put("users", users).put("count", found.size());
        });
    }

    /** the editor's fields put in a topic: header, text, attachments, poll, adult flag, tags, channel, schedule, access;
     *  a topic being saved (not previewed) also makes the new tags and takes the poll */
    private static void fill(Api.Call call, State state, State.User me, Topic topic, String readPostfix, String commentPostfix, boolean save) {
        topic.header = call.param("headeR").trim();
        topic.subject = call.param("subjeCt").trim();
        topic.attaches.clear();
        topic.attaches.addAll(call.values("atT"));
        topic.poll = call.intParam("Poll", 0);
        if (topic.poll > 0 && save) state.polls.attach(topic.poll, DIARY_TOPIC, topic.id);
        topic.adult = "1".equals(call.param("Adult"));
        topic.tags.clear();
        for (String id : call.values("tiD"))
            if (id.matches("\\d+")) topic.tags.add(Integer.parseInt(id));
        for (String name : call.param("new_tags").split(","))
            if (!name.trim().isEmpty() && save) {
                Tag tag = state.diary.tag(me, name.trim());
                if (!topic.tags.contains(tag.id)) topic.tags.add(tag.id);
            }
        if (call.intParam("Channel", 0) > 0) topic.channel = call.intParam("Channel", 0);
        if ("1".equals(call.param("ch_rst_btn"))) topic.channel = 0;
        // the schedule: shown (postpone_settings_hidden 0) puts the topic off until ctime_*
        if ("0".equals(call.param("postpone_settings_hidden"))) {
            Calendar when = Calendar.getInstance();
            when.set(call.intParam("ctime_year", 0), call.intParam("ctime_month", 1) - 1, call.intParam("ctime_day", 1),
                    call.intParam("ctime_hour", 0), call.intParam("ctime_minute", 0), 0);
            topic.postponed = true;
            topic.created = when.getTimeInMillis() / 1000;
        }
        readAccess(call, topic, readPostfix);
        topic.commentAccess = call.intParam("M" + commentPostfix, topic.commentAccess);
    }

    private static void readAccess(Api.Call call, Topic topic, String postfix) {
        topic.readAccess = Math.max(0, Math.min(5, call.intParam("M" + postfix, topic.readAccess)));
        topic.password = topic.readAccess == 4 ? call.param("pass" + postfix) : "";
        topic.readers.clear();
        if (topic.readAccess == 5) topic.readers.addAll(call.values("usErs" + postfix));
    }

    /** why the editor's fields are refused, or null: a topic needs text, an attachment, a poll or a repost; a topic by
     *  password needs the password; a list of readers needs readers; the channel must be one of the channels */
    private static JSONObject refuse(Api.Call call, State state, State.User me, Topic topic) {
        if (!ck(call, me)) return Api.error(3, "Неверный CK");
        boolean repost = topic != null && topic.shareId > 0;
        if (call.param("subjeCt").trim().isEmpty() && call.values("atT").isEmpty() && call.intParam("Poll", 0) == 0 && !repost)
            return Api.error(1029, "Напишите текст записи");
        if (call.intParam("Channel", 0) > 0 && channelRow(call.intParam("Channel", 0)) == null)
            return Api.error(1030, "Канал не найден");
        int poll = call.intParam("Poll", 0);
        if (poll > 0 && !state.polls.ownedBy(poll, me)) return Api.error(1031, "Опрос не найден");
        return refuseAccess(call, "_" + (topic == null ? 0 : topic.id) + "_" + DIARY_TOPIC);
    }

    private static JSONObject refuseAccess(Api.Call call, String postfix) {
        int type = call.intParam("M" + postfix, 0);
        if (type == 4 && call.param("pass" + postfix).trim().isEmpty()) return Api.error(1032, "Введите пароль");
        if (type == 5 && call.values("usErs" + postfix).isEmpty()) return Api.error(1033, "Выберите, кому видна запись");
        return null;
    }

    /** whether a viewer may read a topic: by its access, its block and the owner's bans */
    static boolean canRead(State state, Topic topic, State.User me) {
        State.User owner = state.userById(topic.owner);
        if (me != null && me.id == topic.owner) return true;
        if (state.diary.isBanned(owner, me)) return false;
        switch (topic.readAccess) {
            case 0: return true;
            case 2: case 3: return me != null && state.friends.areFriends(owner, me);
            case 5: return me != null && topic.readers.contains(me.name);
            default: return false;
        }
    }

    /** the topic of Id when the signed-in user owns it and sent the CK (Ck or CK), else null */
    private static Topic ownTopic(Api.Call call, Diary diary, State.User me) {
        Topic topic = diary.topic(call.intParam("Id", 0));
        return me != null && topic != null && topic.owner == me.id && ck(call, me) ? topic : null;
    }

    private static JSONObject denied(Api.Call call, Diary diary, State.User me) {
        if (me == null) return Api.authRequired();
        if (diary.topic(call.intParam("Id", 0)) == null) return Api.error(1021, "Запись не найдена");
        return ck(call, me) ? Api.error(1022, "Нет доступа") : Api.error(3, "Неверный CK");
    }

    private static boolean ownBlog(Api.Call call, State.User me) {
        return (call.param("name").isEmpty() || call.param("name").equalsIgnoreCase(me.name))
                && call.param("address").isEmpty() && call.intParam("Comm", 0) == 0;
    }

    /** the author of an object (Ot, Oid): a blog topic's owner */
    private static State.User author(State state, Api.Call call) {
        Topic topic = call.intParam("Ot", 0) == DIARY_TOPIC ? state.diary.topic(call.intParam("Oid", 0)) : null;
        return topic == null ? null : state.userById(topic.owner);
    }

    /** CK as the write calls send it (fix, delete and editAccess spell it Ck) */
    static boolean ck(Api.Call call, State.User user) {
        try {
            String ck = user.attributes().getString("CK");
            return ck.equals(call.param("CK")) || ck.equals(call.param("Ck"));
        } catch (JSONException e) {
            return false;
        }
    }

    /** the ban forms' widgets (TextInputModel, RadioGroupModel): the reason and how long */
    private static JSONArray banWidgets() throws JSONException {
        JSONArray periods = new JSONArray();
        String[] titles = {"На неделю", "На месяц", "Навсегда"};
        for (int i = 0; i < titles.length; i++)
            periods.put(new JSONObject().put("name", "period").put("title", titles[i]).put("value", i + 1).put("is_checked", i == 0 ? 1 : 0));
        return new JSONArray()
                .put(new JSONObject().put("androidWidgetType", 10).put("name", "reason").put("label", "Причина").put("value", "").put("maxlength", 250))
                .put(new JSONObject().put("androidWidgetType", 11).put("name", "period").put("label", new JSONObject().put("text", "Срок"))
                        .put("items", periods).put("current_value", 1));
    }

    /** what the editor offers a user (microblog of getTopics, getUserCreateInfo): channels written in, tags */
    private static JSONObject createInfo(State state, State.User me) throws JSONException {
        return new JSONObject()
                .put("channels", usedChannels(state, me))
                .put("tags", tagGroups(state, me, null))
                .put("attaches", new JSONObject());
    }

    private static JSONArray usedChannels(State state, State.User me) throws JSONException {
        Set<Integer> ids = new LinkedHashSet<>();
        for (Topic topic : state.diary.of(me))
            if (topic.channel > 0) ids.add(topic.channel);
        JSONArray channels = new JSONArray();
        for (int id : ids) channels.put(channel(id));
        return channels;
    }

    /** the user's tags as one group, those of a topic checked */
    private static JSONArray tagGroups(State state, State.User me, Topic topic) throws JSONException {
        JSONArray group = new JSONArray();
        for (Tag tag : state.diary.tags(me)) {
            int uses = 0;
            for (Topic t : state.diary.of(me))
                if (t.tags.contains(tag.id)) uses++;
            group.put(new JSONObject().put("user_tid", tag.id).put("name", tag.name).put("lc_name", tag.name.toLowerCase(Locale.ROOT))
                    .put("checked", topic != null && topic.tags.contains(tag.id) ? 1 : 0).put("count_accessible_objects", uses));
        }
        return group.length() == 0 ? new JSONArray() : new JSONArray().put(group);
    }

    private static Object[] channelRow(int id) {
        for (Object[] channel : CHANNELS)
            if ((int) channel[0] == id) return channel;
        return null;
    }

    /** a channel as ChannelForAddModel reads it */
    private static JSONObject channel(int id) throws JSONException {
        Object[] channel = channelRow(id);
        String category = "";
        for (Object[] c : CATEGORIES)
            if (c[0].equals(channel[1])) category = (String) c[1];
        return new JSONObject().put("id", id).put("name", channel[2]).put("category_name", category).put("icon", "")
                .put("karmaCost", 0).put("adult", (boolean) channel[3] ? 1 : 0);
    }

    private static JSONObject access(int type, String password, List<String> readers, boolean editable) throws JSONException {
        JSONArray list = new JSONArray();
        for (String name : readers) list.put(new JSONObject().put("name", name));
        return new JSONObject().put("id", type).put("icon", "access/" + ACCESS_ICONS[type]).put("title", ACCESS_TITLES[type])
                .put("editable", editable ? 1 : 0).put("password", password).put("list", list);
    }

    /** the topic as the editor reads it (DiaryTopicForEditModel) */
    private static JSONObject forEdit(State state, Topic topic, State.User me) throws JSONException {
        JSONObject json = Api.ok()
                .put("nid", topic.id)
                .put("type", DIARY_TOPIC)
                .put("header", topic.header)
                .put("subject", topic.subject)
                .put("adult", topic.adult ? 1 : 0)
                .put("accessSettings", access(topic.readAccess, topic.password, topic.readers, true))
                .put("commentAccessSettings", access(topic.commentAccess, "", List.of(), true))
                .put("channels", usedChannels(state, me))
                .put("tags", tagGroups(state, me, topic))
                .put("from_comm", 0)
                .put("postponed", topic.postponed ? 1 : 0)
                .put("attaches", new JSONObject());
        if (topic.channel > 0) json.put("channel", channel(topic.channel));
        JSONObject poll = state.polls.forEdit(topic.poll);
        if (poll != null) json.put("poll", poll);
        if (topic.postponed) {
            // the month as the editor keeps it, counted from 0
            Calendar when = Calendar.getInstance();
            when.setTimeInMillis(topic.created * 1000);
            json.put("ctime_year", when.get(Calendar.YEAR)).put("ctime_month", when.get(Calendar.MONTH))
                    .put("ctime_day", when.get(Calendar.DAY_OF_MONTH)).put("ctime_hour", when.get(Calendar.HOUR_OF_DAY))
                    .put("ctime_minute", when.get(Calendar.MINUTE));
        }
        return json;
    }

    /** a topic as the list's item (DiaryListItemModel) reads it */
    private static JSONObject topic(StubServer server, State state, Topic topic, State.User me) throws JSONException {
        JSONObject json = common(server, state, topic, me)
                .put("views", topic.views)
                .put("comments", topic.comments)
                .put("likes", state.votes.count(DIARY_TOPIC, topic.id, 1))
                .put("dislikes", state.votes.count(DIARY_TOPIC, topic.id, -1))
                .put("liked", me != null && state.votes.of(me, DIARY_TOPIC, topic.id) > 0 ? 1 : 0)
                .put("disliked", me != null && state.votes.of(me, DIARY_TOPIC, topic.id) < 0 ? 1 : 0)
                .put("shares", topic.sharedBy.size())
                .put("links", new JSONObject().put("share_link", "https://" + server.host() + "/diary/share/?Ot=" + DIARY_TOPIC + "&Oid=" + topic.id)
                        .put("was_shared", me != null && topic.sharedBy.contains(me.id) ? 1 : 0))
                .put("is_owner", me != null && topic.owner == me.id ? 1 : 0)
                .put("accessChecked", 1);
        if (topic.channel > 0)
            json.put("channel_name", new JSONObject().put("text", channelRow(topic.channel)[2])
                    .put("url", "https://" + server.host() + "/diary/channel/?Id=" + topic.channel));
        if (topic.blocked != null)
            json.put("blockedInfo", new JSONObject().put("moder", state.userById(topic.owner).name).put("reason", topic.blocked).put("comment", ""));
        return json;
    }

    /** a topic as its page (DiaryPageModel) reads it: the list's fields, its tags, and the action bar's counts */
    private static JSONObject page(StubServer server, State state, Topic topic, State.User me) throws JSONException {
        JSONArray tags = new JSONArray();
        for (Tag tag : state.diary.tags(state.userById(topic.owner)))
            if (topic.tags.contains(tag.id))
                tags.put(new JSONObject().put("text", tag.name).put("url", "https://" + server.host() + "/diary/tags/?Id=" + tag.id));
        int vote = me == null ? 0 : state.votes.of(me, DIARY_TOPIC, topic.id);
        JSONObject json = common(server, state, topic, me)
                .put("deferredCommentsType", DIARY_COMMENT)
                .put("tagsWidget", new JSONObject().put("tags", tags))
                .put("actionBar", new JSONObject()
                        .put("links", new JSONObject().put("share_link", "https://" + server.host() + "/diary/share/?Ot=" + DIARY_TOPIC + "&Oid=" + topic.id))
                        .put("object", new JSONObject().put("id", topic.id).put("type", DIARY_TOPIC).put("url", url(server, topic)))
                        .put("widgets", new JSONObject().put("like", new JSONObject().put("voted", vote > 0 ? 1 : 0))
                                .put("dislike", new JSONObject().put("voted", vote < 0 ? 1 : 0))))
                .put("actionBarInfo", new JSONObject().put("info", new JSONObject()
                        .put("view", new JSONObject().put("cnt", topic.views))
                        .put("share", new JSONObject().put("cnt", topic.sharedBy.size()))
                        .put("voteup", new JSONObject().put("cnt", state.votes.count(DIARY_TOPIC, topic.id, 1)))
                        .put("votedown", new JSONObject().put("cnt", state.votes.count(DIARY_TOPIC, topic.id, -1)))));
        if (topic.channel > 0)
            json.put("channelWidget", new JSONObject().put("text", channelRow(topic.channel)[2])
                    .put("url", "https://" + server.host() + "/diary/channel/?Id=" + topic.channel));
        return json;
    }

    /** what the list's item and the page share */
    private static JSONObject common(StubServer server, State state, Topic topic, State.User me) throws JSONException {
        State.User owner = state.userById(topic.owner);
        boolean mine = me != null && me.id == topic.owner;
        // an action the viewer may take has no reason against it
        String reason = mine ? "" : "Нет доступа";
        JSONObject json = new JSONObject()
                .put("nid", topic.id)
                .put("type", DIARY_TOPIC)
                .put("header", topic.header)
                .put("subject", topic.subject)
                .put("readUrl", url(server, topic))
                .put("urlForShare", url(server, topic))
                .put("userWidget", new JSONObject().put("id", owner.id).put("name", owner.name)
                        .put("siteLink", "https://" + server.host() + "/mysite/index/" + owner.name + "/"))
                .put("time", new SimpleDateFormat("dd.MM.yyyy в HH:mm", Locale.forLanguageTag("ru")).format(new Date(topic.created * 1000)))
                .put("adult", topic.adult ? 1 : 0)
                .put("is_fixed", topic.fixed ? 1 : 0)
                .put("postponed", topic.postponed ? 1 : 0)
                .put("access_settings", access(topic.readAccess, topic.password, topic.readers, mine))
                .put("access", new JSONObject().put("read", "").put("edit", reason).put("fix", reason).put("delete", reason)
                        .put("ban", reason).put("add_comment", me == null ? "Войдите, чтобы комментировать" : ""));
        JSONObject poll = state.polls.widget(server, topic.poll, me);
        if (poll != null) json.put("pollWidget", poll);
        Topic shared = topic.shareId > 0 ? state.diary.topic(topic.shareId) : null;
        if (topic.shareId > 0)
            json.put("share_object_widget", new JSONObject().put("object_type", topic.shareType)
                    .put("title", shared == null ? "" : shared.header)
                    .put("object_URL", shared == null ? "" : url(server, shared))
                    .put("not_found", shared == null ? 1 : 0)
                    .put("object_widget", shared == null ? new JSONObject() : shareWidget(state, shared)));
        return json;
    }

    /** a topic as a repost shows it (DiaryShareModel) */
    private static JSONObject shareWidget(State state, Topic topic) throws JSONException {
        return new JSONObject()
                .put("nid", topic.id)
                .put("author", state.userById(topic.owner).name)
                .put("time", new SimpleDateFormat("dd.MM.yyyy в HH:mm", Locale.forLanguageTag("ru")).format(new Date(topic.created * 1000)))
                .put("header", topic.header)
                .put("subject", topic.subject);
    }

    public static String url(StubServer server, Topic topic) {
        return "https://" + server.host() + "/diary/topic/?Id=" + topic.id;
    }

    /** where a blog is: its owner's page, then the blog */
    private static JSONArray path(StubServer server, State.User owner) throws JSONException {
        return new JSONArray()
                .put(new JSONObject().put("text", owner.name).put("url", "https://" + server.host() + "/mysite/index/" + owner.name + "/"))
                .put(new JSONObject().put("text", "Дневник").put("url", "https://" + server.host() + "/diary/index/?user_name=" + owner.name));
    }
}
