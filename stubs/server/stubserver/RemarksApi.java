// Part of the server stand-in (see StubServer): api/remarks — the remarks (bans) that moderators give users in a
// service (the chat, the forum) or a community: a user's list by tabs (active or all) and sub-tabs (by service), a
// community's ban list, one remark, its deletion and its new term; against State.remarks.
package stubserver;

import java.text.SimpleDateFormat;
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

        // one remark, for its user and its moderator
        server.handle("remarks", "getRemark", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            Remark r = state.remarks.get(call.intParam("Remark", 0));
            State.User user = state.user(call.param("user"));
            if (r == null || user == null || r.user != user.id || (me.id != r.user && me.id != r.moder))
                return Api.error(1050, "Замечание не найдено");
            return info(server, r, me);
        });

        // the moderator takes his remark back
        server.handle("remarks", "removeRemark", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            if (!DiaryApi.ck(call, me)) return Api.error(3, "Неверный CK");
            Remark r = state.remarks.get(call.intParam("Remark", 0));
            if (r == null || r.moder != me.id) return Api.error(1050, "Замечание не найдено");
            state.remarks.all.remove(r);
            return Api.ok();
        });

        // the moderator sets another term (Time, in hours: one of TERMS)
        server.handle("remarks", "changeTime", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            if (!DiaryApi.ck(call, me)) return Api.error(3, "Неверный CK");
            Remark r = state.remarks.get(call.intParam("Remark", 0));
            if (r == null || r.moder != me.id) return Api.error(1050, "Замечание не найдено");
            int hours = call.intParam("Time", 0);
            boolean known = false;
            for (int t : TERMS) known |= t == hours;
            if (!known) return Api.error(1051, "Неверный срок");
            r.hours = hours;
            return info(server, r, me);
        });
    }

    /** one remark, as RemarkInfoModel reads it; its moderator gets the links that delete it or change its term */
    static JSONObject info(StubServer server, Remark r, State.User me) throws JSONException {
        State.User user = server.state.userById(r.user);
        String base = "https://" + server.host() + "/remarks/";
        JSONObject info = Api.ok().put("remarkId", r.id).put("active", r.active()).put("reason", r.reason).put("comment", r.comment)
                .put("data", "").put("remarkType", "Бан в сервисе «" + SERVICES[r.service] + "»").put("remarkCTime", date(r.created))
                .put("remarkTime", term(r.hours)).put("deleteTimeLeft", "")
                .put("user", BlackListApi.author(server, user)).put("moder", BlackListApi.author(server, server.state.userById(r.moder)));
        JSONArray links = new JSONArray();
        if (me.id == r.moder) {
            info.put("deleteLink", new JSONObject().put("url", base + "removeRemark/?user=" + user.name + "&Remark=" + r.id).put("text", "Снять бан"));
            for (int hours : TERMS)
                if (hours != r.hours)
                    links.put(new JSONObject().put("url", base + "changeTime/?user=" + user.name + "&Remark=" + r.id + "&Time=" + hours).put("text", term(hours)));
        }
        return info.put("editTimeLinks", links);
    }

    static String date(long time) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(time));
    }

    static String term(int hours) {
        return hours % 24 == 0 ? hours / 24 + " дн." : hours + " ч";
    }
}
