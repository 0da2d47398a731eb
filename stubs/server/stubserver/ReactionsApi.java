// Part of the server stand-in (see StubServer): api/uobj's reactions — a user's emoji reaction to an object (a comment,
// a mail message, a topic: Ot, Oid), one a user, kept in State.reactions: the reactions offered (available), adding
// (replacing one's other) and taking back, the counts of an object (list), who reacted, with one emotion or any
// (usersList), and the object's author seeing the new ones (view).
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReactionsApi {
    /** the reactions offered: id, symbol, hex */
    private static final Object[][] EMOTIONS = {
            {1, "👍", "1f44d"}, {2, "❤", "2764"}, {3, "😂", "1f602"}, {4, "😮", "1f62e"}, {5, "😢", "1f622"}, {6, "😡", "1f621"}};
    static final int PAGE = 30;

    /** every object's reactions ("type_id" → user → emotion, in the order given) and those its author has seen */
    public static final class Reactions {
        private final Map<String, Map<Integer, Integer>> reactions = new LinkedHashMap<>();
        private final Map<String, Set<Integer>> seen = new LinkedHashMap<>();

        /** the user's emotion on the object, or 0 */
        public synchronized int of(State.User user, int type, long id) {
            return reactions.getOrDefault(type + "_" + id, Map.of()).getOrDefault(user.id, 0);
        }

        /** who reacted to the object, user → emotion */
        public synchronized Map<Integer, Integer> on(int type, long id) {
            return new LinkedHashMap<>(reactions.getOrDefault(type + "_" + id, Map.of()));
        }

        public synchronized void react(State.User user, int type, long id, int emotion) {
            Map<Integer, Integer> object = reactions.computeIfAbsent(type + "_" + id, k -> new LinkedHashMap<>());
            object.remove(user.id);
            if (emotion > 0) object.put(user.id, emotion);
            else seen.getOrDefault(type + "_" + id, new LinkedHashSet<>()).remove(user.id);
        }

        synchronized void view(int type, long id) {
            seen.put(type + "_" + id, new LinkedHashSet<>(reactions.getOrDefault(type + "_" + id, Map.of()).keySet()));
        }

        synchronized boolean isNew(int type, long id, int user) {
            return !seen.getOrDefault(type + "_" + id, Set.of()).contains(user);
        }
    }

    private ReactionsApi() {
    }

    static void register(StubServer server) {
        State state = server.state;
        Reactions reactions = state.reactions;

        // the reactions an object type (Ot) takes: all of them
        server.handle("reaction", "available", call -> {
            JSONArray list = new JSONArray();
            for (Object[] e : EMOTIONS) list.put(emoji(e));
            return Api.ok().put("reactions", list);
        });

        // the signed-in user's reaction (Emotion) to an object, replacing the user's other one
        server.handle("reaction", "add", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            if (!DiaryApi.ck(call, me)) return Api.error(3, "Неверный CK");
            int type = call.intParam("Ot", 0), emotion = call.intParam("Emotion", 0);
            long id = call.intParam("Oid", 0);
            if (type <= 0 || id <= 0) return Api.error(1050, "Объект не найден");
            if (emotion(emotion) == null) return Api.error(1060, "Нет такой реакции");
            reactions.react(me, type, id, emotion);
            return Api.ok().put("reactions", counts(state, type, id, me));
        });

        // takes the user's reaction back
        server.handle("reaction", "delete", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            if (!DiaryApi.ck(call, me)) return Api.error(3, "Неверный CK");
            int type = call.intParam("Ot", 0);
            long id = call.intParam("Oid", 0);
            if (reactions.of(me, type, id) == 0) return Api.error(1061, "Вы не реагировали");
            reactions.react(me, type, id, 0);
            return Api.ok().put("reactions", counts(state, type, id, me));
        });

        // an object's reactions with their counts
        server.handle("reaction", "list", call ->
                Api.ok().put("reactions", counts(state, call.intParam("Ot", 0), call.intParam("Oid", 0), call.user())));

        // the object's author has seen its reactions: they are no longer new
        server.handle("reaction", "view", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            if (!DiaryApi.ck(call, me)) return Api.error(3, "Неверный CK");
            reactions.view(call.intParam("Ot", 0), call.intParam("Oid", 0));
            return Api.ok();
        });

        // who reacted to an object (with Emotion: that one; 0 or none: any), a page (P) at a time, and the tabs
        server.handle("reaction", "usersList", call -> {
            int type = call.intParam("Ot", 0), emotion = call.intParam("Emotion", 0);
            long id = call.intParam("Oid", 0);
            List<Map.Entry<Integer, Integer>> all = new ArrayList<>();
            for (Map.Entry<Integer, Integer> e : reactions.on(type, id).entrySet())
                if (emotion == 0 || e.getValue() == emotion) all.add(e);
            int pages = Math.max(1, (all.size() + PAGE - 1) / PAGE);
            int page = Math.min(pages, Math.max(1, call.intParam("P", 1)));
            JSONArray users = new JSONArray();
            for (Map.Entry<Integer, Integer> e : all.subList((page - 1) * PAGE, Math.min(all.size(), page * PAGE))) {
                State.User user = state.userById(e.getKey());
                users.put(new JSONObject().put("id", user.id).put("name", user.name)
                        .put("mysiteURL", "https://" + server.host() + "/mysite/index/" + user.name + "/")
                        .put("main_button", emoji(emotion(e.getValue()))));
            }
            JSONObject answer = Api.ok().put("users", users).put("count", all.size())
                    .put("reactions", counts(state, type, id, call.user()));
            if (pages > 1) answer.put("pagination", new JSONObject().put("current_page", page).put("last_page", pages));
            return answer;
        });
    }

    private static Object[] emotion(int id) {
        for (Object[] e : EMOTIONS)
            if ((int) e[0] == id) return e;
        return null;
    }

    /** an emotion as EmojiModel reads it */
    private static JSONObject emoji(Object[] e) throws JSONException {
        return new JSONObject().put("nid", e[0]).put("symbol", e[1]).put("hex", e[2]).put("width", 24).put("height", 24)
                .put("src", "emoji/" + e[2] + ".png").put("src_2x", "emoji/" + e[2] + "@2x.png");
    }

    /** an object's reactions as ReactionModel reads them, in the order of the emotions */
    static JSONArray counts(State state, int type, long id, State.User me) throws JSONException {
        Map<Integer, Integer> on = state.reactions.on(type, id);
        JSONArray list = new JSONArray();
        for (Object[] e : EMOTIONS) {
            int count = 0, fresh = 0;
            for (Map.Entry<Integer, Integer> r : on.entrySet())
                if (r.getValue() == (int) e[0]) {
                    count++;
                    if (state.reactions.isNew(type, id, r.getKey())) fresh++;
                }
            if (count > 0)
                list.put(new JSONObject().put("emotion", e[0]).put("count", count).put("new", fresh)
                        .put("my_choice", me != null && on.getOrDefault(me.id, 0) == (int) e[0] ? 1 : 0)
                        .put("emoji", emoji(e)).put("avatars", new JSONArray()));
        }
        return list;
    }
}
