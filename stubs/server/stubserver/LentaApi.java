// Part of the server stand-in (see StubServer): api/lenta, the feed — the blog topics (State.diary) of the authors a
// reader follows (their friends, State.friends, and the authors added, less those deleted or blocked: State.lenta),
// newest first, each as {type: event, widget}, less the topics the reader removed from it and those of authors whose
// settings show none; reading the feed's first page clears its top counter user.counters[CommonApi.LENTA].
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LentaApi {
    /** JournalConst.EVENT.DIARY; ObjectConst.TYPE.USER; the subscriptions' author type of a user (LentaSubscribesFragment) */
    static final int EVENT_DIARY = 11, USER = 11, AUTHOR_USER = 1;

    /** each reader's authors added, deleted and blocked, the settings of each author (reader:author), topics removed */
    public static final class Feeds {
        public final Map<Integer, Set<Integer>> added = new ConcurrentHashMap<>(), deleted = new ConcurrentHashMap<>(),
                blocked = new ConcurrentHashMap<>(), removed = new ConcurrentHashMap<>();
        public final Map<String, Integer> shown = new ConcurrentHashMap<>();

        static Set<Integer> of(Map<Integer, Set<Integer>> map, State.User user) {
            return map.computeIfAbsent(user.id, k -> ConcurrentHashMap.newKeySet());
        }

        /** the users whose topics go to a reader's feed */
        public List<Integer> authors(State state, State.User reader) {
            Set<Integer> authors = new TreeSet<>(state.friends.of(reader));
            authors.addAll(of(added, reader));
            authors.removeAll(of(deleted, reader));
            authors.removeAll(of(blocked, reader));
            return new ArrayList<>(authors);
        }
    }

    private LentaApi() {
    }

    static void register(StubServer server) {
        State state = server.state;
        State.User tester = state.user("tester");
        Feeds feeds = state.lenta;
        state.diary.add(state.user("friend"), "Выходные на даче", "Наконец-то выбрались за город: шашлыки, речка и никакого интернета.");
        tester.counters.merge(CommonApi.LENTA, 1, Integer::sum);

        // a page ("O", "L") of the reader's feed, or of one author's topics ("Author_id", "Author_type")
        server.handle("lenta", "getItems", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            int authorId = call.intParam("Author_id", 0), authorType = call.intParam("Author_type", 0);
            int offset = call.intParam("O", 0), limit = call.intParam("L", 20);
            List<Integer> authors = authorId == 0 ? feeds.authors(state, user) : new ArrayList<>();
            if (authorId > 0 && authorType == USER) authors.add(authorId);
            List<DiaryApi.Topic> topics = new ArrayList<>();
            for (int id : authors)
                if (state.userById(id) != null && feeds.shown.getOrDefault(user.id + ":" + id, 1) == 1)
                    for (DiaryApi.Topic topic : state.diary.of(state.userById(id)))
                        if (!Feeds.of(feeds.removed, user).contains(topic.id)) topics.add(topic);
            topics.sort(Comparator.comparingLong((DiaryApi.Topic t) -> t.created).thenComparingInt(t -> t.id).reversed());
            JSONArray items = new JSONArray();
            for (int i = offset; i < Math.min(topics.size(), offset + limit); i++)
                items.put(new JSONObject().put("type", EVENT_DIARY).put("widget", widget(server, topics.get(i))));
            if (offset == 0 && authorId == 0) user.counters.put(CommonApi.LENTA, 0);
            return Api.ok().put("items", items).put("count", topics.size());
        });

        // the authors of the reader's feed
        server.handle("lenta", "getAuthors", call -> authors(server, call, feeds.authors(state, call.user())));

        server.handle("lenta", "getBlockedAuthors", call -> authors(server, call, new ArrayList<>(Feeds.of(feeds.blocked, call.user()))));

        // an author ("At" its type, "Ai" its id) added to, deleted from or blocked in the reader's feed, or unblocked
        server.handle("lenta", "authorAdd", call -> author(server, call, (me, id) -> {
            Feeds.of(feeds.deleted, me).remove(id);
            Feeds.of(feeds.added, me).add(id);
        }));
        server.handle("lenta", "authorDelete", call -> author(server, call, (me, id) -> {
            Feeds.of(feeds.added, me).remove(id);
            Feeds.of(feeds.deleted, me).add(id);
        }));
        server.handle("lenta", "authorBlock", call -> author(server, call, (me, id) -> Feeds.of(feeds.blocked, me).add(id)));
        server.handle("lenta", "authorBlockDelete", call -> {
            JSONObject answer = author(server, call, (me, id) -> Feeds.of(feeds.blocked, me).remove(id));
            return answer.getInt("code") == 0 ? answer.put("message", "Автор разблокирован") : answer;
        });

        // a topic ("Oid") removed from the reader's feed
        server.handle("lenta", "objectDelete", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            if (!FriendsApi.ck(call, me)) return Api.error(3, "Ссылка устарела, обновите страницу");
            DiaryApi.Topic topic = state.diary.topic(call.intParam("Oid", 0));
            if (topic == null || !feeds.authors(state, me).contains(topic.owner)) return Api.error(1032, "Записи нет в вашей ленте");
            Feeds.of(feeds.removed, me).add(topic.id);
            return Api.ok();
        });

        // what the feed takes from one author ("Author_id"): one choice, its topics shown (1) or not (0)
        server.handle("lenta", "getSettingsForm", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            if (state.userById(call.intParam("Author_id", 0)) == null) return Api.error(1030, "Автор не найден");
            int shown = feeds.shown.getOrDefault(me.id + ":" + call.intParam("Author_id", 0), 1);
            return Api.ok().put("selects", new JSONArray().put(new JSONObject()
                    .put("param_name", "Topics").put("label", "Записи в ленте").put("cur_value", shown)
                    .put("items", new JSONArray()
                            .put(new JSONObject().put("value", 1).put("title", "Показывать"))
                            .put(new JSONObject().put("value", 0).put("title", "Не показывать")))));
        });

        server.handle("lenta", "updateSettings", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            if (!FriendsApi.ck(call, me)) return Api.error(3, "Ссылка устарела, обновите страницу");
            int author = call.intParam("Author_id", 0), topics = call.intParam("Topics", -1);
            if (state.userById(author) == null) return Api.error(1030, "Автор не найден");
            if (topics != 0 && topics != 1) return Api.error(1031, "Выберите, показывать ли записи");
            feeds.shown.put(me.id + ":" + author, topics);
            return Api.ok();
        });

        // the most viewed topic of the reader's feed, for the "popular in your feed" notification (push act 46)
        server.handle("lenta", "getObjectForNotification", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            DiaryApi.Topic popular = null;
            for (int id : state.friends.of(user))
                if (state.userById(id) != null)
                    for (DiaryApi.Topic topic : state.diary.of(state.userById(id)))
                        if (popular == null || topic.views > popular.views) popular = topic;
            JSONArray objects = new JSONArray();
            if (popular != null)
                objects.put(new JSONObject().put("header", popular.header).put("body", popular.subject).put("image", ""));
            return Api.ok().put("objects", objects)
                    .put("url", popular == null ? "" : "https://" + server.host() + "/diary/topic/?Id=" + popular.id);
        });
    }

    /** a blog topic as the feed's item (DiaryListItemModel) reads it */
    private static JSONObject widget(StubServer server, DiaryApi.Topic topic) throws JSONException {
        State.User owner = server.state.userById(topic.owner);
        String url = "https://" + server.host() + "/diary/topic/?Id=" + topic.id;
        return new JSONObject().put("nid", topic.id).put("type", DiaryApi.DIARY_TOPIC)
                .put("header", topic.header).put("subject", topic.subject)
                .put("readUrl", url).put("urlForShare", url)
                .put("userWidget", new JSONObject().put("id", owner.id).put("name", owner.name)
                        .put("siteLink", "https://" + server.host() + "/mysite/index/" + owner.name + "/")
                        .put("onlineStatus", ChatApi.onlineStatus(server, owner)))
                .put("time", new SimpleDateFormat("dd.MM.yyyy в HH:mm", Locale.forLanguageTag("ru")).format(new Date(topic.created * 1000)))
                .put("views", topic.views).put("comments", topic.comments);
    }

    /** a list of authors as the subscriptions' rows (UserLentaSubscriptionModel) */
    private static JSONObject authors(StubServer server, Api.Call call, List<Integer> ids) throws JSONException {
        if (call.user() == null) return Api.authRequired();
        int offset = call.intParam("O", 0), limit = call.intParam("L", 30);
        long now = System.currentTimeMillis() / 1000;
        JSONArray authors = new JSONArray();
        for (int i = offset; i < Math.min(ids.size(), offset + limit); i++) {
            State.User user = server.state.userById(ids.get(i));
            authors.put(new JSONObject().put("author_type", AUTHOR_USER).put("author_id", user.id).put("name", user.name)
                    .put("url", "https://" + server.host() + "/mysite/index/" + user.name + "/")
                    .put("sure_delete_message", "Убрать " + user.name + " из ленты?")
                    .put("online_status", ChatApi.onlineStatus(server, user))
                    .put("last_visit", FriendsApi.online(user, now) ? "" : FriendsApi.lastVisit(user, now)));
        }
        return Api.ok().put("authors", authors).put("count", ids.size());
    }

    interface Change {
        void apply(State.User me, int author);
    }

    /** a change of the reader's authors: "At" a user's, "Ai" the user's id, with the reader's CK */
    private static JSONObject author(StubServer server, Api.Call call, Change change) throws JSONException {
        State.User me = call.user();
        if (me == null) return Api.authRequired();
        if (!FriendsApi.ck(call, me)) return Api.error(3, "Ссылка устарела, обновите страницу");
        State.User author = server.state.userById(call.intParam("Ai", 0));
        if (call.intParam("At", 0) != AUTHOR_USER || author == null || author == me) return Api.error(1030, "Автор не найден");
        change.apply(me, author.id);
        return Api.ok();
    }
}
