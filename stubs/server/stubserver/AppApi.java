// Part of the server stand-in (see StubServer): api/index/redirect, the check of a link to another site (denied
// hosts, the address to show), and api/app, the site's games: a user's app notice (appPage) until the user closes it
// (delete).
package stubserver;

import java.net.URI;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class AppApi {
    /** hosts no link may lead to, for good and for now */
    static final Set<String> DENIED = Set.of("malware.example"), DENIED_FOR_NOW = Set.of("busy.example");
    /** the users who closed the app notice */
    public static final Set<Integer> closed = ConcurrentHashMap.newKeySet();

    private AppApi() {
    }

    static void register(StubServer server) {
        // a link to another site (url): the site's own links open in the app; the host is what the user is shown
        server.handle("index", "redirect", call -> {
            String url = call.param("url");
            String host;
            try {
                host = URI.create(url).getHost();
            } catch (IllegalArgumentException e) {
                host = null;
            }
            if (host == null) return Api.error(2, "Неверная ссылка");
            return Api.ok().put("redirect_url", url).put("url_for_show", host)
                    .put("denied", DENIED.contains(host) || DENIED_FOR_NOW.contains(host) ? 1 : 0)
                    .put("temp_deny", DENIED_FOR_NOW.contains(host) ? 1 : 0);
        });

        // the game's notice for a user (its widget as AppInlineModel reads it), until the user closes it
        server.handle("app", "appPage", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            if (closed.contains(user.id)) return Api.ok();
            String site = "https://" + server.host() + "/";
            return Api.ok().put("widget", new org.json.JSONObject().put("appName", "Морской бой")
                    .put("appLink", site + "app/play/?id=1").put("appLogo", "app/sea_battle.png")
                    .put("closeLink", site + "app/delete/"));
        });

        server.handle("app", "delete", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            closed.add(user.id);
            return Api.ok();
        });
    }
}
