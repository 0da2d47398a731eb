// Part of the server stand-in (see StubServer): api/polls — polls attached to an object (a blog topic): creating and
// editing one, its form for the editor, deleting it, wiping its votes, and voting; against State.polls.
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PollsApi {
    /** the polls: each with its question, answers and who voted for which */
    public static final class Polls {
        private final List<Poll> polls = new ArrayList<>();

        public synchronized Poll add(State.User owner) {
            Poll poll = new Poll(polls.size() + 1, owner.id);
            polls.add(poll);
            return poll;
        }

        public synchronized Poll poll(int id) {
            Poll poll = id > 0 && id <= polls.size() ? polls.get(id - 1) : null;
            return poll == null || poll.deleted ? null : poll;
        }

        synchronized boolean ownedBy(int id, State.User user) {
            Poll poll = poll(id);
            return poll != null && poll.owner == user.id;
        }

        /** a poll made before its topic joins the topic when the topic is saved */
        synchronized void attach(int id, int objectType, int objectId) {
            Poll poll = poll(id);
            if (poll != null) {
                poll.objectType = objectType;
                poll.objectId = objectId;
            }
        }

        /** the poll as PollView shows it to a user: the results once the user voted, else the answers to pick from */
        synchronized JSONObject widget(StubServer server, int id, State.User me) throws JSONException {
            Poll poll = poll(id);
            if (poll == null) return null;
            int total = 0, most = 0;
            for (int count : poll.counts()) {
                total += count;
                most = Math.max(most, count);
            }
            JSONArray variants = new JSONArray();
            int[] counts = poll.counts();
            for (int i = 0; i < poll.variants.size(); i++)
                variants.put(new JSONObject().put("id", poll.variantId(i)).put("text", poll.variants.get(i))
                        .put("counter", counts[i]).put("percentage", total == 0 ? 0 : counts[i] * 100 / total)
                        .put("leader", counts[i] > 0 && counts[i] == most ? 1 : 0));
            long end = poll.created + poll.duration;
            JSONObject json = new JSONObject()
                    .put("id", poll.id)
                    .put("description", poll.description)
                    .put("status", System.currentTimeMillis() / 1000 < end ? 1 : 0)
                    .put("poll_type", poll.multi ? 1 : 0)
                    .put("beginPoll", date(poll.created))
                    .put("endPoll", poll.duration >= INFINITE ? "" : date(end))
                    .put("renderType", me != null && poll.votes.containsKey(me.id) ? 1 : 0)
                    .put("variantsModels", variants);
            if (me != null && me.id == poll.owner)
                json.put("editPollLink", "https://" + server.host() + "/polls/edit/?Poll=" + poll.id);
            return json;
        }

        /** the poll as the editor fills its form (PollForEditModel) */
        synchronized JSONObject forEdit(int id) throws JSONException {
            Poll poll = poll(id);
            if (poll == null) return null;
            return new JSONObject().put("id", poll.id).put("description", poll.description)
                    .put("variants", new JSONArray(poll.variants)).put("karma_restricts", poll.karmaRestricts ? 1 : 0)
                    .put("objectId", poll.objectId).put("objectType", poll.objectType);
        }
    }

    public static final class Poll {
        public final int id, owner;
        public int objectType, objectId;
        public String description = "";
        public final List<String> variants = new ArrayList<>();
        public boolean multi, karmaRestricts, deleted;
        public long created = System.currentTimeMillis() / 1000, duration = INFINITE;
        /** each voter's answers, by their index */
        public final Map<Integer, List<Integer>> votes = new LinkedHashMap<>();

        Poll(int id, int owner) {
            this.id = id;
            this.owner = owner;
        }

        int variantId(int index) {
            return id * 100 + index + 1;
        }

        public int[] counts() {
            int[] counts = new int[variants.size()];
            for (List<Integer> answers : votes.values())
                for (int i : answers)
                    if (i < counts.length) counts[i]++;
            return counts;
        }
    }

    /** PollCreateView's "infinite" duration: 60 months of 28 days */
    static final int INFINITE = 60 * 24 * 60 * 60 * 28;

    private PollsApi() {
    }

    static void register(StubServer server) {
        Polls polls = server.state.polls;

        // a new poll (object_type, object_id: 0 for a topic not yet written), or poll_id's new question and answers
        // (edit 1); it needs a question and two answers
        server.handle("polls", "create", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            if (!DiaryApi.ck(call, me)) return Api.error(3, "Неверный CK");
            String description = call.param("description").trim();
            List<String> variants = new ArrayList<>();
            for (String variant : call.values("vaRiants"))
                if (!variant.trim().isEmpty()) variants.add(variant.trim());
            if (description.isEmpty()) return Api.error(1040, "Введите вопрос опроса");
            if (variants.size() < 2) return Api.error(1041, "Нужно хотя бы два варианта ответа");
            Poll poll;
            synchronized (polls) {
                if ("1".equals(call.param("edit"))) {
                    poll = polls.poll(call.intParam("poll_id", 0));
                    if (poll == null) return Api.error(1042, "Опрос не найден");
                    if (poll.owner != me.id) return Api.error(1022, "Нет доступа");
                    // a changed answer loses its votes
                    for (List<Integer> answers : poll.votes.values())
                        answers.removeIf(i -> i >= variants.size() || !variants.get(i).equals(poll.variants.get(i)));
                    poll.votes.values().removeIf(List::isEmpty);
                } else {
                    poll = polls.add(me);
                    poll.objectType = call.intParam("object_type", DiaryApi.DIARY_TOPIC);
                    poll.objectId = call.intParam("object_id", 0);
                    poll.multi = "1".equals(call.param("multi"));
                    poll.duration = call.intParam("polltime", INFINITE) > 0 ? call.intParam("polltime", INFINITE) : INFINITE;
                }
                poll.description = description;
                poll.variants.clear();
                poll.variants.addAll(variants);
                poll.karmaRestricts = "1".equals(call.param("rate"));
            }
            // a poll made for a topic already written joins it at once
            DiaryApi.Topic topic = poll.objectType == DiaryApi.DIARY_TOPIC ? server.state.diary.topic(poll.objectId) : null;
            if (topic != null && topic.owner == me.id)
                synchronized (server.state.diary) {
                    topic.poll = poll.id;
                }
            return Api.ok().put("pollId", poll.id).put("widget", polls.widget(server, poll.id, me));
        });

        server.handle("polls", "getPollForEdit", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            Poll poll = polls.poll(call.intParam("Poll", 0));
            if (poll == null) return Api.error(1042, "Опрос не найден");
            if (poll.owner != me.id) return Api.error(1022, "Нет доступа");
            return Api.ok().put("poll", polls.forEdit(poll.id));
        });

        // the poll leaves its topic
        server.handle("polls", "delete", call -> {
            Poll poll = own(call, polls);
            if (poll == null) return refused(call, polls);
            synchronized (polls) {
                poll.deleted = true;
            }
            DiaryApi.Topic topic = poll.objectType == DiaryApi.DIARY_TOPIC ? server.state.diary.topic(poll.objectId) : null;
            if (topic != null && topic.poll == poll.id)
                synchronized (server.state.diary) {
                    topic.poll = 0;
                }
            return Api.ok();
        });

        // the poll's votes are cleared
        server.handle("polls", "wipe", call -> {
            Poll poll = own(call, polls);
            if (poll == null) return refused(call, polls);
            synchronized (polls) {
                poll.votes.clear();
            }
            return Api.ok();
        });

        // the signed-in user's answers (voTe: the answers' ids; one unless the poll takes several), once
        server.handle("polls", "vote", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            if (!DiaryApi.ck(call, me)) return Api.error(3, "Неверный CK");
            Poll poll = polls.poll(call.intParam("id", 0));
            if (poll == null) return Api.error(1042, "Опрос не найден");
            synchronized (polls) {
                if (poll.votes.containsKey(me.id)) return Api.error(1043, "Вы уже проголосовали");
                if (System.currentTimeMillis() / 1000 >= poll.created + poll.duration) return Api.error(1044, "Опрос закрыт");
                List<Integer> answers = new ArrayList<>();
                for (String id : call.values("voTe")) {
                    int index = id.matches("\\d+") ? Integer.parseInt(id) - poll.id * 100 - 1 : -1;
                    if (index < 0 || index >= poll.variants.size()) return Api.error(1045, "Выберите вариант ответа");
                    if (!answers.contains(index)) answers.add(index);
                }
                if (answers.isEmpty()) return Api.error(1045, "Выберите вариант ответа");
                if (answers.size() > 1 && !poll.multi) return Api.error(1045, "Выберите один вариант ответа");
                poll.votes.put(me.id, answers);
            }
            return Api.ok().put("widget", polls.widget(server, poll.id, me));
        });
    }

    private static Poll own(Api.Call call, Polls polls) {
        State.User me = call.user();
        Poll poll = polls.poll(call.intParam("Pid", 0));
        return me != null && poll != null && poll.owner == me.id && DiaryApi.ck(call, me) ? poll : null;
    }

    private static JSONObject refused(Api.Call call, Polls polls) {
        State.User me = call.user();
        if (me == null) return Api.authRequired();
        if (polls.poll(call.intParam("Pid", 0)) == null) return Api.error(1042, "Опрос не найден");
        return DiaryApi.ck(call, me) ? Api.error(1022, "Нет доступа") : Api.error(3, "Неверный CK");
    }

    private static String date(long time) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(new Date(time * 1000));
    }
}
