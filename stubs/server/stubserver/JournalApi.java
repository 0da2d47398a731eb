// Part of the server stand-in (see StubServer): api/journal, the event journal — each user's records, newest first,
// new until journal/clearNew, their count in the top counter user.counters[CommonApi.JOURNAL] (unless the user's
// journal settings count none); the objects a user shut (muted) add no more records; the settings are kept among the
// user's site settings (user.settings: "journal_pro", "journal_notify"); following an object's comments (subscribe).
package stubserver;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JournalApi {
    /** JournalConst.FLAG.VIEWED: a record the user has seen */
    static final int VIEWED = 4;

    private JournalApi() {
    }

    static void register(StubServer server) {
        Map<Integer, List<JSONObject>> journals = server.state.journals;
        State.User tester = server.state.user("tester");
        try {
            // friend commented on tester's diary topic (event DIARY_COMMENT, colour ANSWER)
            add(server.state, tester, new JSONObject().put("event_id", 3).put("color_type", 1)
                    .put("message", "friend ответил на вашу запись «Первая запись»")
                    .put("text", "Отличная запись!").put("comments_cnt", 1)
                    .put("comment_user_name", "friend").put("cool_date", "сегодня в 12:00")
                    .put("link", "https://" + server.host() + "/diary/topic/?Id=1"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }

        // the records of a "filter" and "mode" (0: any), a page of "L" from offset "O"
        server.handle("journal", "getRecords", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            int filter = call.intParam("filter", 0), mode = call.intParam("mode", 0);
            int offset = call.intParam("O", 0), limit = call.intParam("L", 20);
            JSONArray records = new JSONArray();
            int count = 0;
            for (JSONObject record : journal(journals, user))
                if ((filter == 0 || record.optInt("filter") == filter) && (mode == 0 || record.optInt("mode") == mode)) {
                    if (count >= offset && count < offset + limit) records.put(record);
                    count++;
                }
            return Api.ok().put("records", records).put("count", count);
        });

        // records by their ids (RiDs), for a record that came live (act 50)
        server.handle("journal", "getRecordsWidgetsByIds", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            JSONArray records = new JSONArray();
            for (String id : call.param("RiDs").split(","))
                for (JSONObject record : journal(journals, user))
                    if (String.valueOf(record.getInt("id")).equals(id.trim())) records.put(record);
            return Api.ok().put("records", records);
        });

        // the settings form: pro mode and what the top panel's counter counts ("Top_notify": 1 every record, 0 none)
        server.handle("journal", "getSettings", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            return Api.ok().put("pro_mode", user.settings.optInt("journal_pro"))
                    .put("selects", new JSONArray().put(new JSONObject()
                            .put("param_name", "Top_notify").put("label", "Счётчик в верхней панели")
                            .put("cur_value", user.settings.optInt("journal_notify", 1))
                            .put("items", new JSONArray()
                                    .put(new JSONObject().put("value", 1).put("title", "Все записи"))
                                    .put(new JSONObject().put("value", 0).put("title", "Не считать")))));
        });

        server.handle("journal", "changeSettings", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            if (!FriendsApi.ck(call, user)) return Api.error(3, "Ссылка устарела, обновите страницу");
            int notify = call.intParam("Top_notify", -1);
            if (notify != 0 && notify != 1) return Api.error(1040, "Выберите, что считать в верхней панели");
            user.settings.put("journal_notify", notify);
            return Api.ok();
        });

        // pro mode on ("Pro" 1) or off: answers the mode now
        server.handle("settings", "journal", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            if (!FriendsApi.ck(call, user)) return Api.error(3, "Ссылка устарела, обновите страницу");
            user.settings.put("journal_pro", call.intParam("Pro", 0) > 0 ? 1 : 0);
            return Api.ok().put("mode", user.settings.getInt("journal_pro") > 0 ? "pro" : "lite");
        });

        // a record's object ("Rid": the record) shut: its records go, and it adds no more
        server.handle("journal", "shut", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            if (!FriendsApi.ck(call, user)) return Api.error(3, "Ссылка устарела, обновите страницу");
            String link = null;
            for (JSONObject record : journal(journals, user))
                if (record.getInt("id") == call.intParam("Rid", 0)) link = record.optString("link");
            if (link == null) return Api.error(1041, "Запись не найдена");
            shut(user).put(link);
            for (JSONObject record : journal(journals, user))
                if (link.equals(record.optString("link"))) journal(journals, user).remove(record);
            return Api.ok();
        });

        server.handle("journal", "deleteAll", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            if (!FriendsApi.ck(call, user)) return Api.error(3, "Ссылка устарела, обновите страницу");
            journal(journals, user).clear();
            user.counters.put(CommonApi.JOURNAL, 0);
            return Api.ok();
        });

        // the records shown are no longer new
        server.handle("journal", "clearNew", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            for (JSONObject record : journal(journals, user))
                record.put("flags", record.optInt("flags") | VIEWED);
            user.counters.put(CommonApi.JOURNAL, 0);
            return Api.ok();
        });

        // follows (Follow 1) or stops following an object's (Ot, Oid) new comments: a record for each (CommentsApi)
        server.handle("journal", "subscribe", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            if (!DiaryApi.ck(call, user)) return Api.error(3, "Неверный CK");
            if (!CommentsApi.OBJECT_TYPES.containsValue(call.intParam("Ot", 0)) || call.intParam("Oid", 0) <= 0)
                return Api.error(1050, "Объект не найден");
            server.state.comments.follow(user, call.intParam("Ot", 0), call.intParam("Oid", 0), call.intParam("Follow", 0) > 0);
            return Api.ok();
        });
    }

    /** adds a new record on top of a user's journal and counts it; the user's devices get it live (act 50) */
    public static synchronized void add(State state, State.User user, JSONObject record) throws JSONException {
        Map<Integer, List<JSONObject>> journals = state.journals;
        List<JSONObject> journal = journal(journals, user);
        for (int i = 0; i < shut(user).length(); i++)
            if (shut(user).getString(i).equals(record.optString("link"))) return;
        int id = 1;
        for (List<JSONObject> other : journals.values())
            for (JSONObject r : other) id = Math.max(id, r.getInt("id") + 1);
        // a record of an object can shut it (the site's link to change its mode)
        if (record.has("link")) record.put("change_mode_link", record.getString("link"));
        journal.add(0, record.put("id", id).put("flags", 0));
        boolean counted = user.settings.optInt("journal_notify", 1) != 0;
        if (counted) user.counters.merge(CommonApi.JOURNAL, 1, Integer::sum);
        state.push(user, state.event(50, "nid", id));
        if (counted) state.counterChanged(user, CommonApi.JOURNAL);
    }

    /** the links of the objects a user shut, among the user's site settings */
    private static JSONArray shut(State.User user) throws JSONException {
        if (!user.settings.has("journal_shut")) user.settings.put("journal_shut", new JSONArray());
        return user.settings.getJSONArray("journal_shut");
    }

    private static List<JSONObject> journal(Map<Integer, List<JSONObject>> journals, State.User user) {
        return journals.computeIfAbsent(user.id, k -> new CopyOnWriteArrayList<>());
    }
}
