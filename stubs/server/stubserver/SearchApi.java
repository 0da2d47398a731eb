// Part of the server stand-in (see StubServer): the files search over the shared zone (State.zone) — a search token for
// each session (files/getSearchToken; a search with another token is outdated), the found files page by page with
// the folders they lie in as clusters (files/search), and the suggestions for a typed word (search/getSuggestions).
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

final class SearchApi {
    /** ApiConst.API_CODE.FILES.ERR_SEARCH_OUTDATED */
    static final int ERR_SEARCH_OUTDATED = 9019;
    /** the token each session searches with */
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();

    private SearchApi() {
    }

    static void register(StubServer server) {
        SharedZoneApi.Zone zone = server.state.zone;

        server.handle("files", "getSearchToken", call -> {
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(call.sid(), token);
            return Api.ok().put("token", token);
        });

        // the zone's files whose names hold the word (word), a page from O (the user's page size, 20 at most)
        server.handle("files", "search", call -> {
            if (!call.param("stt").equals(tokens.get(call.sid())))
                return Api.error(ERR_SEARCH_OUTDATED, "Поиск устарел, повторите его");
            String word = call.param("word").trim().toLowerCase(Locale.ROOT);
            if (word.isEmpty()) return Api.error(2, "Введите, что искать");
            List<SharedZoneApi.ZoneFile> found = new ArrayList<>();
            synchronized (zone) {
                for (SharedZoneApi.ZoneFile file : zone.files)
                    if (file.name.toLowerCase(Locale.ROOT).contains(word)) found.add(file);
            }
            int offset = Math.max(call.intParam("O", 0), 0);
            JSONArray files = new JSONArray();
            Set<Integer> dirs = new LinkedHashSet<>();
            for (int i = offset; i < found.size() && i < offset + 20; i++) {
                files.put(SharedZoneApi.file(server, found.get(i)));
                dirs.add(found.get(i).dir);
            }
            JSONArray clusters = new JSONArray();
            for (int id : dirs)
                clusters.put(new JSONObject().put("nid", id).put("name", zone.dir(id).name).put("URL", SharedZoneApi.url(server, id)));
            return Api.ok().put("count", found.size()).put("files", files).put("clusters", clusters);
        });

        // the names of the zone's files and folders that begin with the typed text (q)
        server.handle("search", "getSuggestions", call -> {
            String q = call.param("q").trim().toLowerCase(Locale.ROOT);
            Set<String> names = new LinkedHashSet<>();
            synchronized (zone) {
                for (SharedZoneApi.ZoneFile file : zone.files) names.add(file.name);
                for (SharedZoneApi.Dir dir : zone.dirs) names.add(dir.name);
            }
            JSONArray suggestions = new JSONArray();
            for (String name : names)
                if (!q.isEmpty() && name.toLowerCase(Locale.ROOT).startsWith(q)) suggestions.put(name);
            return Api.ok().put("suggestions", suggestions);
        });
    }
}
