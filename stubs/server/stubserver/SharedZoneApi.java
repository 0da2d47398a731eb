// Part of the server stand-in (see StubServer): api/shared_zone, the shared zone — public folders (State.zone) that
// hold the files users put there: a folder's sub-folders and files, the folders a file may go into, the zone's
// rules, the check of one of my files (Uploads) and its adding to a folder.
package stubserver;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SharedZoneApi {
    /** the zone's rules (shared_zone/getRules) */
    static final String RULES = "В зону обмена можно класть только свои файлы. Запрещены файлы, нарушающие авторские права.";

    private SharedZoneApi() {
    }

    /** a folder of the zone; the root (0) takes no files */
    public static final class Dir {
        public final int id, parent;
        public final String name;

        Dir(int id, int parent, String name) {
            this.id = id;
            this.parent = parent;
            this.name = name;
        }
    }

    /** a file in a folder of the zone: one of the uploads */
    public static final class ZoneFile {
        public final int id, dir, owner, type, upload;
        public final String name, ext;

        ZoneFile(int id, int dir, int owner, int type, int upload, String name, String ext) {
            this.id = id;
            this.dir = dir;
            this.owner = owner;
            this.type = type;
            this.upload = upload;
            this.name = name;
            this.ext = ext;
        }
    }

    /** the zone's folders and files */
    public static final class Zone {
        public final List<Dir> dirs = new ArrayList<>();
        public final List<ZoneFile> files = new ArrayList<>();

        synchronized Dir dir(int id) {
            for (Dir dir : dirs)
                if (dir.id == id) return dir;
            return null;
        }

        synchronized List<Dir> dirsIn(int parent) {
            List<Dir> list = new ArrayList<>();
            for (Dir dir : dirs)
                if (dir.parent == parent) list.add(dir);
            return list;
        }

        synchronized List<ZoneFile> filesIn(int dir) {
            List<ZoneFile> list = new ArrayList<>();
            for (ZoneFile file : files)
                if (file.dir == dir) list.add(file);
            return list;
        }

        /** the zone's file of an upload, or null */
        public synchronized ZoneFile ofUpload(int upload) {
            for (ZoneFile file : files)
                if (file.upload == upload) return file;
            return null;
        }

        public synchronized ZoneFile add(int dir, int owner, int type, int upload, String name, String ext) {
            ZoneFile file = new ZoneFile(files.size() + 1, dir, owner, type, upload, name, ext);
            files.add(file);
            return file;
        }
    }

    static void register(StubServer server) {
        State state = server.state;
        Zone zone = state.zone;
        int friend = state.user("friend").id;
        zone.dirs.add(new Dir(1, 0, "Музыка"));
        zone.dirs.add(new Dir(2, 0, "Книги"));
        zone.dirs.add(new Dir(3, 1, "Классика"));
        String[][] seeds = {{"3", "Лунная соната", "mp3"}, {"1", "Учебник гитары", "pdf"}, {"2", "Мастер и Маргарита", "pdf"}};
        for (String[] seed : seeds) // friend's uploaded files, put into the zone
            synchronized (Uploads.class) {
                String name = seed[1] + "." + seed[2];
                Uploads.files.add(new Uploads.Upload(Uploads.files.size() + 1, Uploads.FILE, friend,
                        new Multipart.FilePart(name, name.getBytes(java.nio.charset.StandardCharsets.UTF_8))));
                zone.add(Integer.parseInt(seed[0]), friend, Uploads.FILE, Uploads.files.size(), seed[1], seed[2]);
            }

        // a folder (Dir; the root is 0): a page of its files (O, L), and the path to it
        server.handle("shared_zone", "list", call -> {
            if (call.user() == null) return Api.authRequired();
            int id = call.intParam("Dir", 0);
            if (id != 0 && zone.dir(id) == null) return Api.error(404, "Папка не найдена");
            List<ZoneFile> files = zone.filesIn(id);
            int offset = Math.max(call.intParam("O", 0), 0), limit = call.intParam("L", 30);
            JSONArray list = new JSONArray();
            for (int i = offset; i < files.size() && i < offset + limit; i++) list.put(file(server, files.get(i)));
            return Api.ok().put("files", list).put("count", files.size())
                    .put("location", location(server, zone, id));
        });

        // the sub-folders of a folder
        server.handle("shared_zone", "dirList", call -> {
            if (call.user() == null) return Api.authRequired();
            return Api.ok().put("dirs", dirs(zone, call.intParam("Dir", 0)));
        });

        // the folders a file may go into, under a folder (all but the root take files)
        server.handle("shared_zone", "listForAdd", call -> {
            if (call.user() == null) return Api.authRequired();
            int id = call.intParam("Dir", 0);
            return Api.ok().put("dirs", dirs(zone, id)).put("files", new JSONArray()).put("count", 0)
                    .put("location", location(server, zone, id));
        });

        server.handle("shared_zone", "getRules", call -> Api.ok().put("rules", RULES));

        // whether one of my files (File_type, File_id) may go into the zone: mine, of its type, not there yet
        server.handle("shared_zone", "checkFileForAdd", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            Uploads.Upload upload = Uploads.get(call.intParam("File_id", 0));
            JSONObject refused = refused(zone, user, upload, call.intParam("File_type", 0));
            if (refused != null) return refused;
            return Api.ok().put("title", "Выберите папку для файла").put("file_widget", Uploads.attach(server, upload.id));
        });

        // puts one of my files into a folder (Dir), which the page that asked then reloads
        server.handle("shared_zone", "addFile", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            Uploads.Upload upload = Uploads.get(call.intParam("File_id", 0));
            JSONObject refused = refused(zone, user, upload, call.intParam("File_type", 0));
            if (refused != null) return refused;
            int dir = call.intParam("Dir", 0);
            if (zone.dir(dir) == null) return Api.error(3, "Выберите папку: в корень зоны обмена файлы не кладут");
            JSONObject attach = Uploads.attach(server, upload.id);
            zone.add(dir, user.id, upload.type, upload.id, attach.getString("filename"), attach.getString("fileext"));
            return Api.ok().put("need_finish", false);
        });
    }

    /** why a file may not go into the zone, or null when it may */
    private static JSONObject refused(Zone zone, State.User user, Uploads.Upload upload, int type) {
        if (upload == null || upload.type != type) return Api.error(404, "Файл не найден");
        if (upload.owner != user.id) return Api.error(2, "В зону обмена можно добавить только свой файл");
        if (zone.ofUpload(upload.id) != null) return Api.error(4, "Файл уже в зоне обмена");
        return null;
    }

    private static JSONArray dirs(Zone zone, int parent) throws JSONException {
        JSONArray list = new JSONArray();
        for (Dir dir : zone.dirsIn(parent))
            list.put(new JSONObject().put("nid", dir.id).put("name", dir.name).put("count", zone.filesIn(dir.id).size()));
        return list;
    }

    /** the path from the root to a folder */
    private static JSONArray location(StubServer server, Zone zone, int id) throws JSONException {
        List<JSONObject> path = new ArrayList<>();
        for (Dir dir = zone.dir(id); dir != null; dir = zone.dir(dir.parent))
            path.add(0, new JSONObject().put("id", dir.id).put("name", dir.name).put("URL", url(server, dir.id)));
        path.add(0, new JSONObject().put("id", 0).put("name", "Зона обмена").put("URL", url(server, 0)));
        return new JSONArray(path);
    }

    static String url(StubServer server, int dir) {
        return "https://" + server.host() + "/sharedZone/list/?list_id=" + dir;
    }

    /** a zone's file as the app's FileListModel reads it */
    static JSONObject file(StubServer server, ZoneFile file) throws JSONException {
        return new JSONObject().put("nid", file.id).put("type", file.type).put("filename", file.name)
                .put("fileext", file.ext).put("icon", "bin")
                .put("URL", "https://" + server.host() + "/files/view/?id=" + file.upload);
    }
}
