// Part of the server stand-in (see StubServer): api/voting — a user's like or dislike of an object (a blog topic,
// a forum post, a comment, a file: Ot, Oid), and taking it back; against State.votes. A blog topic must exist and
// be readable; the other objects are kept by other areas, so their votes are taken as they come.
package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public final class VotingApi {
    /** every object's votes: +1 a like, -1 a dislike, by voter */
    public static final class Votes {
        private final Map<String, Map<Integer, Integer>> votes = new LinkedHashMap<>();

        /** the user's vote on the object: 1, -1, or 0 for none */
        public synchronized int of(State.User user, int type, int id) {
            return votes.getOrDefault(type + "_" + id, Map.of()).getOrDefault(user.id, 0);
        }

        /** how many voted so (1: likes, -1: dislikes) */
        public synchronized int count(int type, int id, int vote) {
            int count = 0;
            for (int v : votes.getOrDefault(type + "_" + id, Map.of()).values())
                if (v == vote) count++;
            return count;
        }

        synchronized void vote(State.User user, int type, int id, int vote) {
            Map<Integer, Integer> object = votes.computeIfAbsent(type + "_" + id, k -> new LinkedHashMap<>());
            if (vote == 0) object.remove(user.id);
            else object.put(user.id, vote);
        }
    }

    private VotingApi() {
    }

    static void register(StubServer server) {
        server.handle("voting", "like", call -> vote(server, call, 1));
        server.handle("voting", "dislike", call -> vote(server, call, -1));
        server.handle("voting", "delete", call -> vote(server, call, 0));
    }

    /** a like or dislike replaces the user's other vote; one's own topic takes none */
    private static JSONObject vote(StubServer server, Api.Call call, int vote) throws JSONException {
        State.User me = call.user();
        if (me == null) return Api.authRequired();
        if (!DiaryApi.ck(call, me)) return Api.error(3, "Неверный CK");
        int type = call.intParam("Ot", 0), id = call.intParam("Oid", 0);
        if (type <= 0 || id <= 0) return Api.error(1050, "Объект не найден");
        if (type == DiaryApi.DIARY_TOPIC) {
            DiaryApi.Topic topic = server.state.diary.topic(id);
            if (topic == null || !DiaryApi.canRead(server.state, topic, me)) return Api.error(1050, "Объект не найден");
            if (topic.owner == me.id && vote != 0) return Api.error(1051, "Нельзя голосовать за свою запись");
        }
        if (vote == 0 && server.state.votes.of(me, type, id) == 0) return Api.error(1052, "Вы не голосовали");
        server.state.votes.vote(me, type, id, vote);
        return Api.ok()
                .put("likes", server.state.votes.count(type, id, 1))
                .put("dislikes", server.state.votes.count(type, id, -1));
    }
}
