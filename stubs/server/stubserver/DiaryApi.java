// Part of the server stand-in (see StubServer): api/diary — a user's blog (its topics, newest first, a page at a
// time) and a topic's page, against the topics kept in State.diary. Communities' blogs are not kept.
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DiaryApi {
    /** object types as the app numbers them (ObjectConst.TYPE): a blog topic, and a comment on one */
    static final int DIARY_TOPIC = 9, DIARY_COMMENT = 54;
    static final int PAGE = 10;
    private static final Pattern TOPIC_ID = Pattern.compile("[?&]Id=(\\d+)");

    /** the blogs: topics of every user, and each user's description */
    public static final class Diary {
        private final List<Topic> topics = new ArrayList<>();
        private final Map<Integer, String> descriptions = new TreeMap<>();

        public synchronized Topic add(State.User owner, String header, String subject) {
            Topic topic = new Topic(topics.size() + 1, owner.id, header, subject, System.currentTimeMillis() / 1000);
            topics.add(topic);
            return topic;
        }

        /** a user's topics, newest first */
        public synchronized List<Topic> of(State.User owner) {
            List<Topic> list = new ArrayList<>();
            for (Topic topic : topics)
                if (topic.owner == owner.id) list.add(0, topic);
            return list;
        }

        public synchronized Topic topic(int id) {
            return id > 0 && id <= topics.size() ? topics.get(id - 1) : null;
        }

        synchronized String description(State.User owner) {
            return descriptions.getOrDefault(owner.id, "");
        }
    }

    public static final class Topic {
        public final int id, owner;
        public final String header, subject;
        public final long created;
        public int views, comments;

        Topic(int id, int owner, String header, String subject, long created) {
            this.id = id;
            this.owner = owner;
            this.header = header;
            this.subject = subject;
            this.created = created;
        }
    }

    private DiaryApi() {
    }

    static void register(StubServer server) {
        State state = server.state;
        Diary diary = state.diary;
        diary.add(state.user("tester"), "Первая запись", "Привет! Это мой первый пост в дневнике.");

        // a blog's topics: name (the signed-in user's when absent), P the page; List 4 (postponed) is empty here
        server.handle("diary", "getTopics", call -> {
            State.User me = call.user();
            if (!call.param("address").isEmpty() || call.intParam("Comm", 0) > 0)
                return Api.error(1020, "Сообщество не найдено");
            State.User owner = call.param("name").isEmpty() ? me : state.user(call.param("name"));
            if (owner == null)
                return call.param("name").isEmpty() ? Api.authRequired() : Api.error(1010, "Пользователь не найден");
            List<Topic> all = call.intParam("List", 0) == 4 ? new ArrayList<>() : diary.of(owner);
            String query = call.param("query").toLowerCase();
            if (!query.isEmpty())
                all.removeIf(t -> !(t.header + " " + t.subject).toLowerCase().contains(query));
            int page = Math.max(1, call.intParam("P", 1));
            JSONArray topics = new JSONArray();
            for (int i = (page - 1) * PAGE; i < Math.min(all.size(), page * PAGE); i++)
                topics.put(topic(server, state, all.get(i), me));
            String description = diary.description(owner);
            JSONObject answer = Api.ok()
                    .put("shortMode", new JSONObject().put("short", 0).put("section", DIARY_TOPIC))
                    .put("topics", topics)
                    .put("description", description)
                    .put("rawDescription", description)
                    .put("canEditDiary", owner == me ? 1 : 0)
                    .put("tagsUrl", "https://" + server.host() + "/diary/tags/?user_name=" + owner.name)
                    .put("postponedCnt", 0)
                    .put("location", new JSONObject().put("path", path(server, owner)));
            if (owner == me)
                answer.put("microblog", new JSONObject()
                        .put("channels", new JSONArray())
                        .put("tags", new JSONArray())
                        .put("attaches", new JSONObject()));
            int pages = (all.size() + PAGE - 1) / PAGE;
            if (pages > 1)
                answer.put("pagination", new JSONObject().put("current_page", page).put("last_page", pages));
            return answer;
        });

        // a topic's page by its address (…/diary/topic/?Id=N); each read counts a view
        server.handle("diary", "getTopicPage", call -> {
            Matcher m = TOPIC_ID.matcher(call.param("url"));
            Topic topic = m.find() ? diary.topic(Integer.parseInt(m.group(1))) : null;
            if (topic == null) return Api.error(1021, "Запись не найдена");
            synchronized (diary) {
                topic.views++;
            }
            State.User owner = state.userById(topic.owner);
            JSONObject page = topic(server, state, topic, call.user())
                    .put("deferredCommentsType", DIARY_COMMENT);
            JSONArray path = path(server, owner).put(new JSONObject().put("text", topic.header).put("url", url(server, topic)));
            return Api.ok().put("topic", page).put("location", new JSONObject().put("path", path));
        });
    }

    /** a topic as the list's item (DiaryListItemModel) and the page's (DiaryPageModel) read it */
    private static JSONObject topic(StubServer server, State state, Topic topic, State.User me) throws JSONException {
        State.User owner = state.userById(topic.owner);
        // an action the viewer may take has no reason against it
        String reason = owner == me ? "" : "Нет доступа";
        return new JSONObject()
                .put("nid", topic.id)
                .put("type", DIARY_TOPIC)
                .put("header", topic.header)
                .put("subject", topic.subject)
                .put("readUrl", url(server, topic))
                .put("urlForShare", url(server, topic))
                .put("userWidget", new JSONObject().put("id", owner.id).put("name", owner.name)
                        .put("siteLink", "https://" + server.host() + "/mysite/index/" + owner.name + "/"))
                .put("time", new SimpleDateFormat("dd.MM.yyyy в HH:mm", Locale.forLanguageTag("ru")).format(new Date(topic.created * 1000)))
                .put("views", topic.views)
                .put("comments", topic.comments)
                .put("is_owner", owner == me ? 1 : 0)
                .put("accessChecked", 1)
                .put("access", new JSONObject().put("read", "").put("edit", reason).put("fix", reason).put("delete", reason)
                        .put("ban", reason).put("add_comment", me == null ? "Войдите, чтобы комментировать" : ""));
    }

    private static String url(StubServer server, Topic topic) {
        return "https://" + server.host() + "/diary/topic/?Id=" + topic.id;
    }

    /** where a blog is: its owner's page, then the blog */
    private static JSONArray path(StubServer server, State.User owner) throws JSONException {
        return new JSONArray()
                .put(new JSONObject().put("text", owner.name).put("url", "https://" + server.host() + "/mysite/index/" + owner.name + "/"))
                .put(new JSONObject().put("text", "Дневник").put("url", "https://" + server.host() + "/diary/index/?user_name=" + owner.name));
    }
}
