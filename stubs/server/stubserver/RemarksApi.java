// Part of the server stand-in (see StubServer): api/remarks — the remarks (bans) that moderators give users in a
// service (the chat, the forum) or a community: a user's list by tabs (active or all) and sub-tabs (by service), a
// community's ban list, one remark, its deletion and its new term; against State.remarks.
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RemarksApi {
    /** the services a remark is given in, by number */
    static final String[] SERVICES = {"", "Чат", "Форум"};
    /** the terms a moderator can set, in hours */
    static final int[] TERMS = {1, 24, 168};

    public static final class Remark {
        public final int id, user, moder, service;
        /** the community it was given in, or 0 */
        public final int comm;
        public final String reason, comment;
        public int hours;
        final long created = System.currentTimeMillis();

        Remark(int id, int user, int moder, int service, int comm, String reason, String comment, int hours) {
            this.id = id;
            this.user = user;
            this.moder = moder;
            this.service = service;
            this.comm = comm;
            this.reason = reason;
            this.comment = comment;
            this.hours = hours;
        }

        /** whether its term has not run out */
        public boolean active() {
            return created + hours * 3600_000L > System.currentTimeMillis();
        }
    }

    public static final class Remarks {
        public final List<Remark> all = new CopyOnWriteArrayList<>();

        public synchronized Remark add(State.User user, State.User moder, int service, int comm, String reason, String comment, int hours) {
            Remark remark = new Remark(all.size() + 1, user.id, moder.id, service, comm, reason, comment, hours);
            all.add(remark);
            return remark;
        }

        public Remark get(int id) {
            for (Remark remark : all)
                if (remark.id == id) return remark;
            return null;
        }
    }

    private RemarksApi() {
    }

    static void register(StubServer server) {
        State state = server.state;

        // a user's remarks: tab List 1 the active ones, 2 all; sub-tab Filter a service (0: every service)
        server.handle("remarks", "getListPage", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            State.User user = state.user(call.param("user"));
            if (user == null) return Api.error(1010, "Пользователь не найден");
            int list = call.intParam("List", 1), filter = call.intParam("Filter", 0);
            String page = "https://" + server.host() + "/remarks/list/?name=" + user.name;
            JSONArray remarks = new JSONArray();
            int active = 0, total = 0;
            for (Remark r : state.remarks.all) {
                if (r.user != user.id) continue;
                total++;
                if (r.active()) active++;
                if ((list == 1 && !r.active()) || (filter > 0 && r.service != filter)) continue;
                remarks.put(new JSONObject().put("id", r.id).put("time", date(r.created)).put("service", SERVICES[r.service])
                        .put("ban_time", term(r.hours)).put("details_link", "https://" + server.host() + "/remarks/view/?user=" + user.name + "&Remark=" + r.id));
            }
            JSONArray subTabs = new JSONArray();
            for (int s = 0; s < SERVICES.length; s++)
                subTabs.put(new JSONObject().put("text", s == 0 ? "Все сервисы" : SERVICES[s]).put("List", list).put("Filter", s));
            return Api.ok().put("remarks", remarks)
                    .put("tabs", new JSONArray()
                            .put(new JSONObject().put("text", "Активные").put("List", 1).put("cnt", active).put("URL", list == 1 ? "" : page + "&List=1"))
                            .put(new JSONObject().put("text", "Все").put("List", 2).put("cnt", total).put("URL", list == 2 ? "" : page + "&List=2")))
                    .put("subTabs", subTabs);
        });

        // a community's ban list (Comm, Service): the remarks in force there
        server.handle("remarks", "banlist", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            int comm = call.intParam("Comm", 0), service = call.intParam("Service", 0);
            JSONArray items = new JSONArray();
            for (Remark r : state.remarks.all) {
                if (r.comm != comm || (service > 0 && r.service != service) || !r.active()) continue;
                State.User user = state.userById(r.user);
                items.put(new JSONObject().put("id", r.id).put("cool_date", date(r.created)).put("user_name", user.name)
                        .put("moder_name", state.userById(r.moder).name).put("ban_time", term(r.hours))
                        .put("remark_link", "https://" + server.host() + "/remarks/view/?user=" + user.name + "&Remark=" + r.id));
            }
            return Api.ok().put("items", items);
        });
    }

    static String date(long time) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(time));
    }

    static String term(int hours) {
        return hours % 24 == 0 ? hours / 24 + " дн." : hours + " ч";
    }
}
