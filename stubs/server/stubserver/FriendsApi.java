// Part of the server stand-in (see StubServer): api/friends — the friend list, offers (requests), their
// acceptance, rejection and revocation, and unfriending, against the friendships kept in State.friends.
package stubserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FriendsApi {
    /** sorts as the app numbers them (FriendsFragment.SORT): by last visit, online first */
    static final int SORT_LAST_TIME = 1, SORT_ONLINE = 3;
    static final int PAGE = 30;

    /** friendships (both ways) and the offers not yet answered */
    public static final class Friends {
        private final Map<Integer, Set<Integer>> friends = new TreeMap<>();
        private final List<Offer> offers = new ArrayList<>();
        /** the users who hid their friend recommendations */
        public final Set<Integer> recommendationsHidden = java.util.concurrent.ConcurrentHashMap.newKeySet();
        private int lastOfferId;

        public synchronized boolean areFriends(State.User a, State.User b) {
            return friends.getOrDefault(a.id, Set.of()).contains(b.id);
        }

        public synchronized List<Integer> of(State.User user) {
            return new ArrayList<>(friends.getOrDefault(user.id, Set.of()));
        }

        /** the offer from one user to another, or null */
        public synchronized Offer offer(State.User from, State.User to) {
            for (Offer offer : offers)
                if (offer.from == from.id && offer.to == to.id) return offer;
            return null;
        }

        synchronized Offer offer(int id) {
            for (Offer offer : offers)
                if (offer.id == id) return offer;
            return null;
        }

        synchronized List<Offer> offers() {
            List<Offer> all = new ArrayList<>(offers);
            java.util.Collections.reverse(all);
            return all;
        }

        public synchronized Offer addOffer(State.User from, State.User to, String message) {
            Offer offer = new Offer(++lastOfferId, from.id, to.id, message);
            offers.add(offer);
            return offer;
        }

        synchronized boolean removeOffer(Offer offer) {
            return offer != null && offers.remove(offer);
        }

        public synchronized void befriend(State.User a, State.User b) {
            friends.computeIfAbsent(a.id, k -> new HashSet<>()).add(b.id);
            friends.computeIfAbsent(b.id, k -> new HashSet<>()).add(a.id);
        }

        synchronized boolean unfriend(State.User a, State.User b) {
            boolean was = friends.getOrDefault(a.id, new HashSet<>()).remove(b.id);
            friends.getOrDefault(b.id, new HashSet<>()).remove(a.id);
            return was;
        }
    }

    public static final class Offer {
        public final int id, from, to;
        public final String message;

        Offer(int id, int from, int to, String message) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.message = message;
        }
    }

    private FriendsApi() {
    }

    static void register(StubServer server) {
        State state = server.state;
        Friends friends = state.friends;
        friends.befriend(state.user("tester"), state.user("friend"));

        // the signed-in user's friends: Sort 1 by last visit, 3 those online; query filters by nick;
        // a page P of PAGE, or O and L
        server.handle("friends", "list", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            long now = System.currentTimeMillis() / 1000;
            int sort = call.intParam("Sort", SORT_LAST_TIME);
            String query = call.param("query").toLowerCase();
            List<State.User> all = new ArrayList<>();
            int online = 0;
            for (int id : friends.of(me)) {
                State.User user = state.userById(id);
                if (online(user, now)) online++;
                if (!query.isEmpty() && !user.name.toLowerCase().contains(query)) continue;
                if (sort == SORT_ONLINE && !online(user, now)) continue;
                all.add(user);
            }
            all.sort((a, b) -> Long.compare(b.lastSeen, a.lastSeen));
            int page = call.intParam("P", 0);
            int offset = page > 0 ? (page - 1) * PAGE : call.intParam("O", 0);
            int limit = page > 0 ? PAGE : call.intParam("L", PAGE);
            JSONArray list = new JSONArray();
            for (int i = offset; i < Math.min(all.size(), offset + limit); i++)
                list.put(row(server, all.get(i), now));
            JSONObject answer = Api.ok()
                    .put("friends", list)
                    .put("count", all.size())
                    .put("sorts", new JSONArray()
                            .put(new JSONObject().put("title", "Все").put("count", friends.of(me).size()).put("S", SORT_LAST_TIME))
                            .put(new JSONObject().put("title", "Онлайн").put("count", online).put("S", SORT_ONLINE)));
            int pages = (all.size() + PAGE - 1) / PAGE;
            if (page > 0 && pages > 1)
                answer.put("pagination", new JSONObject().put("current_page", page).put("last_page", pages));
            return answer;
        });

        // the offers made to me (to accept) and by me (to revoke), newest first, each row with its button
        server.handle("friends", "pendings", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            long now = System.currentTimeMillis() / 1000;
            JSONArray list = new JSONArray();
            for (Offer offer : friends.offers()) {
                boolean toMe = offer.to == me.id;
                if (!toMe && offer.from != me.id) continue;
                State.User user = state.userById(toMe ? offer.from : offer.to);
                // the links the row may show next: once accepted, deletion; once revoked, a new offer
                JSONObject button = new JSONObject().put("androidWidgetType", 15).put("user_name", user.name)
                        .put("delete_link", link("Удалить из друзей"));
                if (toMe) button.put("in_pendings", 1).put("add_link", link("Принять"));
                else button.put("pending_exists", 1).put("revoke_link", link("Отменить заявку")).put("add_link", link("Добавить в друзья"));
                list.put(row(server, user, now).put("pending_id", offer.id).put("along_buttons", new JSONArray().put(button)));
            }
            return Api.ok().put("pendings", list).put("count", list.length());
        });

        // the reader hides the friend recommendations
        server.handle("users", "hideRecommendations", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            if (!ck(call, me)) return Api.error(3, "Ссылка устарела, обновите страницу");
            friends.recommendationsHidden.add(me.id);
            return Api.ok();
        });

        // an offer to a user; when that user has already offered, the two become friends
        server.handle("friends", "offer", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            if (!ck(call, me)) return Api.error(3, "Ссылка устарела, обновите страницу");
            State.User user = state.user(call.param("user"));
            if (user == null) return Api.error(1010, "Пользователь не найден");
            if (user == me) return Api.error(1011, "Нельзя дружить с самим собой");
            if (friends.areFriends(me, user)) return Api.error(1012, "Вы уже друзья");
            Offer theirs = friends.offer(user, me);
            if (theirs != null) {
                friends.removeOffer(theirs);
                friends.befriend(me, user);
                return Api.ok().put("offer_accepted", 1).put("friendId", user.id);
            }
            if (friends.offer(me, user) == null) friends.addOffer(me, user, call.param("message"));
            return Api.ok().put("friendId", user.id);
        });

        server.handle("friends", "revokeOffer", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            if (!ck(call, me)) return Api.error(3, "Ссылка устарела, обновите страницу");
            State.User user = state.user(call.param("user"));
            if (user == null || !friends.removeOffer(friends.offer(me, user)))
                return Api.error(1013, "Заявка не найдена");
            return Api.ok().put("friendId", user.id);
        });

        // Fr: the id of an offer made to me
        server.handle("friends", "reject", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            Offer offer = friends.offer(call.intParam("Fr", 0));
            if (offer == null || offer.to != me.id || !friends.removeOffer(offer))
                return Api.error(1013, "Заявка не найдена");
            return Api.ok().put("friendId", offer.from);
        });

        server.handle("friends", "delete", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            if (!ck(call, me)) return Api.error(3, "Ссылка устарела, обновите страницу");
            State.User user = state.user(call.param("user"));
            if (user == null || !friends.unfriend(me, user)) return Api.error(1014, "Этого пользователя нет в друзьях");
            return Api.ok().put("friendId", user.id);
        });
    }

    /** a friend as the list's row (UserListItemModel) */
    static JSONObject row(StubServer server, State.User user, long now) throws JSONException {
        JSONObject row = new JSONObject()
                .put("id", user.id)
                .put("name", user.name)
                .put("mysiteURL", "https://" + server.host() + "/mysite/index/" + user.name + "/")
                .put("sort_value", user.lastSeen)
                .put("is_online", online(user, now) ? 1 : 0)
                .put("online_status", ChatApi.onlineStatus(server, user));
        if (user.lastSeen > 0) row.put("lastVisit", ago(now - user.lastSeen));
        return row;
    }

    /** a button's link (LinkModel) with its label */
    static JSONObject link(String text) throws JSONException {
        return new JSONObject().put("url", "").put("label", new JSONObject().put("text", text));
    }

    static boolean online(State.User user, long now) {
        return now - user.lastSeen < 300;
    }

    /** when the user was last on the site; one who never was counts from when the account was made */
    static String lastVisit(State.User user, long now) {
        return ago(now - Math.max(user.lastSeen, user.created));
    }

    static String ago(long seconds) {
        if (seconds < 3600) return Math.max(1, seconds / 60) + " мин. назад";
        if (seconds < 86400) return seconds / 3600 + " ч. назад";
        return seconds / 86400 + " дн. назад";
    }

    /** whether the request carries the user's CK, as the app's write calls do */
    static boolean ck(Api.Call call, State.User user) throws JSONException {
        return call.param("CK").equals(user.attributes().getString("CK"));
    }
}
