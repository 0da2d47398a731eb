// Part of the server stand-in (see StubServer): api/lenta, the feed — the blog topics (State.diary) of the authors a
// reader follows (here: their friends, State.friends), newest first, each as {type: event, widget}; reading the feed's
// first page clears its top counter user.counters[CommonApi.LENTA].
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LentaApi {
    /** JournalConst.EVENT.DIARY; ObjectConst.TYPE.USER */
    static final int EVENT_DIARY = 11, USER = 11;

    private LentaApi() {
    }

    static void register(StubServer server) {
        State state = server.state;
        State.User tester = state.user("tester");
        state.diary.add(state.user("friend"), "Выходные на даче", "Наконец-то выбрались за город: шашлыки, речка и никакого интернета.");
        tester.counters.merge(CommonApi.LENTA, 1, Integer::sum);

        // a page ("O", "L") of the reader's feed, or of one author's topics ("Author_id", "Author_type")
        server.handle("lenta", "getItems", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            int authorId = call.intParam("Author_id", 0), authorType = call.intParam("Author_type", 0);
            int offset = call.intParam("O", 0), limit = call.intParam("L", 20);
            List<Integer> authors = authorId == 0 ? state.friends.of(user) : new ArrayList<>();
            if (authorId > 0 && authorType == USER) authors.add(authorId);
            List<DiaryApi.Topic> topics = new ArrayList<>();
            for (int id : authors)
                if (state.userById(id) != null) topics.addAll(state.diary.of(state.userById(id)));
            topics.sort(Comparator.comparingLong((DiaryApi.Topic t) -> t.created).thenComparingInt(t -> t.id).reversed());
            JSONArray items = new JSONArray();
            for (int i = offset; i < Math.min(topics.size(), offset + limit); i++)
                items.put(new JSONObject().put("type", EVENT_DIARY).put("widget", widget(server, topics.get(i))));
            if (offset == 0 && authorId == 0) user.counters.put(CommonApi.LENTA, 0);
            return Api.ok().put("items", items).put("count", topics.size());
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
}
