// Part of the server stand-in (see StubServer): what every start and screen asks — api/common, api/sidebar,
// api/services/getUserHeadsConfig and api/index — answered from the state and from what was posted.
package stubserver;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CommonApi {
    /** top counter types, as the app numbers them: journal, lenta, mail */
    static final int JOURNAL = 1, LENTA = 2, MAIL = 3;
    /** the site's sections: path, title, icon, and the counter each shows */
    private static final String[][] SECTIONS = {
            {"mail/contact_list", "Почта", "mail", "3"},
            {"journal/index", "Журнал", "journal", "1"},
            {"lenta/read", "Лента", "lenta", "2"},
            {"friends/index", "Друзья", "friends", ""},
            {"diary/index", "Дневник", "diary", ""},
            {"chat/index", "Чат", "chat", ""},
    };

    private static final Map<String, Integer> linkIds = new LinkedHashMap<>();

    private CommonApi() {
    }

    static void register(StubServer server) {
        State state = server.state;

        server.handle("common", "getCommonLinksInfo", call -> {
            String site = "https://" + server.host() + "/";
            return Api.ok()
                    .put("iconUrl", site + "i/")
                    .put("mysiteUrl", site + "mysite/")
                    .put("mysiteNameStub", "%NAME%")
                    .put("phoneConfirmUrl", site + "reg/confirm/?contact=%CONTACT%&CK=%CK%")
                    .put("emailConfirmUrl", site + "reg/confirm/?contact=%CONTACT%&CK=%CK%")
                    .put("contactStub", "%CONTACT%")
                    .put("ckStub", "%CK%")
                    .put("apiSuffix", "api/")
                    .put("neoapiSuffix", "neoapi/")
                    .put("ajaxSuffix", "ajax/")
                    .put("xhrSuffix", "xhr/")
                    .put("lp", server.host())
                    .put("siteDomain", server.host())
                    .put("phoneUrl", site + "phone/");
        });

        // the login screen's words: for a guest (authback) and for an account made by a provider (actback)
        server.handle("common", "getRegText", call -> Api.ok()
                .put("text", "Войдите или зарегистрируйтесь, чтобы продолжить: это займёт минуту."));
        server.handle("common", "getActText", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            return Api.ok().put("text", "Сохраните аккаунт " + user.name + ": укажите e-mail или телефон, чтобы входить с любого устройства.");
        });

        // the country of the asking address (this machine's: Russia), where registration by phone works
        server.handle("common", "country", call -> Api.ok().put("country", country(call)));
        server.handle("common", "canSmsReg", call -> Api.ok().put("can", country(call).equals("RU") ? 1 : 0));

        server.handle("common", "getOAuthLinks", call -> {
            JSONObject urls = new JSONObject();
            for (String[] provider : SessionApi.PROVIDERS)
                urls.put(provider[1], "https://" + server.host() + "/oauth/" + provider[0] + "/");
            return Api.ok().put("urls", urls);
        });

        server.handle("common", "onAppOpen", call -> report(state, "onAppOpen"));
        server.handle("common", "onAction", call -> report(state, "onAction " + call.param("Type")));
        // a tapped notification: the app tells which one (Nid) before it opens the notification's page
        server.handle("common", "androidNotificationGo", call -> {
            if (call.intParam("Nid", 0) == 0) return Api.error(12, "Нет уведомления");
            return report(state, "androidNotificationGo " + call.param("Nid"));
        });

        server.handle("common", "copyURL", call -> {
            String url = call.param("url");
            if (url.isEmpty()) {
                if (call.param("Link_id").isEmpty()) return Api.error(12, "Нет ссылки");
                url = "https://" + server.host() + "/link/" + call.param("Link_id") + "/";
            }
            report(state, "copyURL " + url);
            return Api.ok().put("url", url);
        });

        // one id a screen: the same application, activity and parameters always get the same id
        server.handle("common", "getCurrentLinkId", call -> {
            String key = call.param("an") + "|" + call.param("aa") + "|" + call.param("params");
            synchronized (linkIds) {
                Integer id = linkIds.computeIfAbsent(key, k -> linkIds.size() + 1);
                return Api.ok().put("linkId", String.valueOf(id));
            }
        });

        // https://<host>/<section>/<action>/?Key=value → {name: Section, action, Key: value}
        server.handle("common", "getAndroidTransferInfo", call -> {
            URI uri = URI.create(call.param("url"));
            String path = uri.getPath() == null ? "" : uri.getPath().replaceAll("^/+|/+$", "");
            if (path.isEmpty()) path = "index/main";
            String[] parts = path.split("/");
            if (parts.length < 2 || !isSection(parts[0]))
                return Api.error(20, "Эта страница открывается на сайте");
            JSONObject info = Api.ok()
                    .put("name", Character.toUpperCase(parts[0].charAt(0)) + parts[0].substring(1))
                    .put("action", parts[1]);
            if (uri.getRawQuery() != null)
                for (String pair : uri.getQuery().split("&")) {
                    String[] kv = pair.split("=", 2);
                    String value = kv.length > 1 ? kv[1] : "";
                    info.put(kv[0], value.matches("-?\\d{1,9}") ? (Object) Integer.parseInt(value) : value);
                }
            return info;
        });

        server.handle("common", "getTopCounts", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            return Api.ok()
                    .put(String.valueOf(JOURNAL), count(user, JOURNAL))
                    .put(String.valueOf(LENTA), count(user, LENTA))
                    .put(String.valueOf(MAIL), count(user, MAIL))
                    .put("color", "#3b5a7a")
                    .put("focus_color", "#2a4560")
                    .put("avatarUrl", "https://" + server.host() + "/i/avatar/" + user.id + ".png");
        });

        server.handle("sidebar", "get", call -> Api.ok().put("items", sections(server, call.user(), true)));

        server.handle("index", "page", call -> {
            State.User user = call.user();
            JSONArray tiles = sections(server, user, false);
            if (user == null)
                tiles.put(new JSONObject().put("title", "Вход").put("url", "https://" + server.host() + "/reg/authorization/").put("icon", "login"));
            return Api.ok().put("tiles", tiles);
        });

        // ads: a unit id for each of the app's ad places (AdsHub.TYPE 1-4); the app's ad views load no ad here
        server.handle("ama1k3r", "getYandexIdForApp", call -> {
            JSONObject ids = new JSONObject();
            for (int type = 1; type <= 4; type++) ids.put(String.valueOf(type), "stub-unit-" + type);
            return Api.ok().put("ids", ids);
        });

        // online: asked anything within the last five minutes
        server.handle("users", "isOnline", call -> {
            JSONObject users = new JSONObject();
            long now = System.currentTimeMillis() / 1000;
            for (String id : call.param("Uids").split(",")) {
                State.User user = id.isEmpty() ? null : state.userById(Integer.parseInt(id.trim()));
                if (user != null)
                    users.put(String.valueOf(user.id), new JSONObject()
                            .put("online", now - user.lastSeen < 300 ? 1 : 0).put("last_time", user.lastSeen));
            }
            return Api.ok().put("users", users);
        });

        server.handle("uobj", "view", call -> report(state, "view " + call.param("Objects")));

        // the notifications shown while the app was not running, counted by act (Type<act>=count)
        server.handle("common", "androidNotificationShow", call -> {
            StringBuilder shown = new StringBuilder("notifications shown");
            for (String key : new java.util.TreeSet<>(call.params.keySet()))
                if (key.startsWith("Type")) shown.append(' ').append(key).append('=').append(call.param(key));
            return report(state, shown.toString());
        });

        // the heads (avatar frames) on sale: one type a counter section (the app takes type 1 as the male heads, 2 as
        // the female), each head named by its picture in the app's assets (head/color/<img>_2x.png)
        server.handle("services", "getUserHeadsConfig", call -> {
            JSONArray types = new JSONArray();
            for (int i = 0; i < SECTIONS.length; i++)
                types.put(new JSONObject().put("id", i + 1).put("name", SECTIONS[i][1])
                        .put("icons", new JSONArray().put(new JSONObject().put("id", i + 1)
                                .put("img", SECTIONS[i][2]))));
            return Api.ok().put("Cost", 10).put("Types", types);
        });
    }

    /** the sections a user sees (a guest: those without a counter), as the side menu's links or the home page's tiles */
    private static JSONArray sections(StubServer server, State.User user, boolean menu) throws JSONException {
        JSONArray items = new JSONArray();
        for (String[] section : SECTIONS)
            if (user != null || section[3].isEmpty()) {
                String url = "https://" + server.host() + "/" + section[0] + "/";
                int count = section[3].isEmpty() || user == null ? 0 : count(user, Integer.parseInt(section[3]));
                items.put(menu
                        ? new JSONObject().put("title", section[1]).put("URL", url).put("icon", section[2]).put("counter", count)
                        : new JSONObject().put("title", section[1]).put("url", url).put("icon", section[2]));
            }
        return items;
    }

    private static boolean isSection(String name) {
        for (String[] section : SECTIONS)
            if (section[0].startsWith(name + "/")) return true;
        return name.equals("index") || name.equals("reg") || name.equals("logoutApp") || name.equals("sharedZone") || name.equals("services");
    }

    private static String country(Api.Call call) {
        return call.exchange.getRemoteAddress().getAddress().isLoopbackAddress() ? "RU" : "ZZ";
    }

    static int count(State.User user, int type) {
        Integer count = user.counters.get(type);
        return count == null ? 0 : count;
    }

    private static JSONObject report(State state, String what) throws JSONException {
        state.reports.add(what);
        return Api.ok();
    }
}
