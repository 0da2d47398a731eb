// Part of the server stand-in (see StubServer): api/sync, the contact sync — the phone books that users' devices
// synced (each contact's number and name), the site users found in them by their phone, and each side's answer to the
// friendship that the sync offers (friends/syncOffer, friends/changeSyncOfferStatus: 1 waiting, 2 accepted,
// 3 declined); when both have accepted, the two are friends (State.friends).
package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

public final class SyncApi {
    /** SyncContactModel.STATUS; GCMService's act of a contact's new status */
    static final int WAIT = 1, ACCEPTED = 2, DECLINED = 3, ACT_STATUS = 47;

    public static final class Sync {
        private final Map<Integer, Map<String, String>> books = new ConcurrentHashMap<>();
        private final Map<String, Integer> answers = new ConcurrentHashMap<>();
        private final Map<String, String> messages = new ConcurrentHashMap<>();

        /** what a user's device synced: the phone book, number → name, as the device's contacts hold it */
        public void phoneBook(State.User user, Map<String, String> contacts) {
            books.put(user.id, new LinkedHashMap<>(contacts));
        }

        /** a user's answer about one found in the phone book */
        public int answer(State.User from, State.User to) {
            return answers.getOrDefault(from.id + ":" + to.id, WAIT);
        }

        void answer(State.User from, State.User to, int status, String message) {
            answers.put(from.id + ":" + to.id, status);
            if (message != null) messages.put(from.id + ":" + to.id, message);
        }

        /** the site users whose phone is in a user's phone book (user → the book's name for them) */
        Map<State.User, String> found(State state, State.User user) {
            Map<State.User, String> found = new LinkedHashMap<>();
            books.getOrDefault(user.id, Map.of()).forEach((phone, name) -> {
                for (State.User other : state.users.values())
                    if (other != user && phone.equals(other.phone)) found.put(other, name);
            });
            return found;
        }
    }

    private SyncApi() {
    }

    static void register(StubServer server) {
        State state = server.state;
        Sync sync = state.sync;

        // a page ("O", "L") of the site users found in the reader's phone book, each with both answers
        server.handle("sync", "syncContacts", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            int offset = call.intParam("O", 0), limit = call.intParam("L", 20), i = 0;
            JSONArray contacts = new JSONArray();
            for (Map.Entry<State.User, String> contact : sync.found(state, me).entrySet()) {
                State.User user = contact.getKey();
                if (i++ < offset || contacts.length() >= limit) continue;
                contacts.put(new JSONObject().put("nid", user.id).put("name", contact.getValue())
                        .put("inner_address", user.phone).put("friend_name", user.name).put("friend_id", user.id)
                        .put("my_status", sync.answer(me, user)).put("friend_status", sync.answer(user, me))
                        .put("friend_message", sync.messages.getOrDefault(user.id + ":" + me.id, "")));
            }
            return Api.ok().put("contacts", contacts);
        });

        // an offer with a message to a contact found ("Contact"): the reader's answer is "accepted"
        server.handle("friends", "syncOffer", call -> answer(server, call, ACCEPTED, call.param("message")));

        // the reader's answer ("Status") about a contact found ("Contact")
        server.handle("friends", "changeSyncOfferStatus", call -> answer(server, call, call.intParam("Status", 0), null));
    }

    private static JSONObject answer(StubServer server, Api.Call call, int status, String message) throws org.json.JSONException {
        State state = server.state;
        State.User me = call.user();
        if (me == null) return Api.authRequired();
        if (!FriendsApi.ck(call, me)) return Api.error(3, "Ссылка устарела, обновите страницу");
        State.User user = state.userById(call.intParam("Contact", 0));
        if (user == null || !state.sync.found(state, me).containsKey(user))
            return Api.error(1020, "Синхронизация не найдена");
        if (status != ACCEPTED && status != DECLINED) return Api.error(1021, "Неверный ответ");
        state.sync.answer(me, user, status, message);
        if (status == ACCEPTED && state.sync.answer(user, me) == ACCEPTED) state.friends.befriend(me, user);
        // the other side's list shows the new answer, if the reader is in its phone book too
        if (state.sync.found(state, user).containsKey(me))
            state.push(user, state.event(ACT_STATUS, "nid", me.id, "status", status, "name", me.name, "friend_id", me.id));
        return Api.ok();
    }
}
