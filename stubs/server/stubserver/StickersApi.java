// Part of the server stand-in (see StubServer): common/getStickers — the site's sticker sets, kept in State.stickers,
// for the textarea's emoji and sticker keyboard: each set with its stickers (the name typed as ":name", the picture's
// path). A change of the sets has every app drop its cache (State.stickersChanged).
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public final class StickersApi {
    /** the sticker sets: each set's id and its stickers' names, in order */
    public static final class Stickers {
        public final Map<Integer, List<String>> sets = new LinkedHashMap<>();

        public synchronized void add(int set, String... names) {
            sets.computeIfAbsent(set, k -> new ArrayList<>()).addAll(List.of(names));
        }
    }

    private StickersApi() {
    }

    static void register(StubServer server) {
        Stickers stickers = server.state.stickers;
        stickers.add(1, "cat_hello", "cat_love", "cat_sad");
        stickers.add(2, "dog_yes", "dog_no");

        // the sets as the app keeps them: a JSON array in mainBody, as the site's page hands it
        server.handle("common", "getStickers", call -> {
            JSONArray sets = new JSONArray();
            synchronized (stickers) {
                for (Map.Entry<Integer, List<String>> set : stickers.sets.entrySet()) {
                    JSONArray list = new JSONArray();
                    for (String name : set.getValue())
                        list.put(new JSONObject().put("name", name).put("path", path(server, name)));
                    sets.put(new JSONObject().put("id", set.getKey()).put("stickers", list));
                }
            }
            return Api.ok().put("mainBody", sets.toString());
        });
    }

    /** where a sticker's small picture is (the app drops "/t/" for the big one) */
    static String path(StubServer server, String name) {
        return "https://" + server.host() + "/i/stickers/t/" + name + ".png";
    }
}
