// Part of the server stand-in (see StubServer): api/files — the upload address that /upload/ takes files at, a file's
// page and a user's picture, video and track lists, all from the files in Uploads; saving, deleting, hiding files; each user's
// folders; api/complaints, about files and users; and services/adultConfirm, which opens files for adults.
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FilesApi {
    /** files/getFiles' Mode of a picture list and of a video list */
    static final int MODE_PICTURES = -1, MODE_VIDEOS = -3;
    private static final Pattern FILE_ID = Pattern.compile("(?:[?&]id=|/files/view/)(\\d+)");
    /** the comment type of a file's type, as the app numbers them */
    private static final java.util.Map<Integer, Integer> COMMENT_TYPE = java.util.Map.of(Uploads.FILE, 42, Uploads.MUSIC, 43,
            Uploads.PICTURE, 44, Uploads.VIDEO, 45);

    /** the reasons a complaint names, by their ids */
    static final String[] REASONS = {"", "Спам", "Оскорбления", "Порнография", "Нарушение авторских прав"};

    /** a user's complaint about an object (a file, a user): its reason and what the user wrote */
    public static final class Complaint {
        public final int from, objectType, objectId, reason;
        public final String text;

        Complaint(int from, int objectType, int objectId, int reason, String text) {
            this.from = from;
            this.objectType = objectType;
            this.objectId = objectId;
            this.reason = reason;
            this.text = text;
        }
    }

    /** the folder types of the file types, as the app numbers them (FilesConst) */
    static final java.util.Map<Integer, Integer> DIR_TYPE = java.util.Map.of(Uploads.FILE, 1, Uploads.MUSIC, 2, Uploads.PICTURE, 3, Uploads.VIDEO, 24);

    /** a folder of a user's files of one type; parent 0 for one at the top */
    public static final class Dir {
        public final int id, owner, type, parent;
        public final String name;

        Dir(int id, int owner, int type, int parent, String name) {
            this.id = id;
            this.owner = owner;
            this.type = type;
            this.parent = parent;
            this.name = name;
        }
    }

    /** every user's folders; each user gets one of each type, named for the type, on first use */
    static final List<Dir> dirs = new ArrayList<>();

    /** a user's folders of a folder type, made on first use */
    static synchronized List<Dir> dirs(int owner, int type) {
        List<Dir> list = new ArrayList<>();
        for (Dir dir : dirs) if (dir.owner == owner && dir.type == type) list.add(dir);
        if (list.isEmpty()) {
            String name = type == 1 ? "Документы" : type == 2 ? "Музыка" : type == 3 ? "Фото" : "Видео";
            Dir dir = new Dir(dirs.size() + 1, owner, type, 0, name);
            dirs.add(dir);
            list.add(dir);
        }
        return list;
    }

    /** the users who confirmed they are adults (services/adultConfirm) */
    public static final java.util.Set<Integer> adults = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** the complaints received, oldest first */
    public static final List<Complaint> complaints = new java.util.concurrent.CopyOnWriteArrayList<>();

    private FilesApi() {
    }

    static void register(StubServer server) {
        // the reasons of a complaint about an object of a type (Ot)
        server.handle("complaints", "getReasonList", call -> {
            JSONArray reasons = new JSONArray();
            for (int i = 1; i < REASONS.length; i++) reasons.put(new JSONObject().put("id", i).put("label", REASONS[i]));
            return Api.ok().put("reasons", reasons);
        });

        // a complaint about a user (Ot 11, Oid), with a reason (R) and a comment (c)
        server.handle("complaints", "complain", call ->
                complain(call, call.intParam("Ot", 0), call.intParam("Oid", 0), call.intParam("R", 0), call.param("c")));

        // a complaint about a file (Type, Id), with a reason (Reason) and a comment (descrR)
        server.handle("complaints", "fileComplain", call ->
                complain(call, call.intParam("Type", 0), call.intParam("Id", 0), call.intParam("Reason", 0), call.param("descrR")));

        // where a signed-in user's file of a type goes: this server's upload address, with a query string of its own
        server.handle("files", "getUploadInfo", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            return Api.ok().put("url", "https://" + server.host() + "/upload/?Type=" + call.intParam("Type", Uploads.FILE) + "&user=" + user.id);
        });

        // the page of a file (url …?id=<file id>): the file, its player, and the slider of its owner's files of its type
        server.handle("files", "getFilePage", call -> {
            Matcher m = FILE_ID.matcher(call.param("url"));
            Uploads.Upload file = m.find() ? Uploads.get(Integer.parseInt(m.group(1))) : null;
            if (file == null || file.type != call.intParam("Type", 0)) return Api.error(404, "Файл не найден");
            State.User me = call.user();
            boolean mine = me != null && me.id == file.owner;
            // a file for adults asks first who has not confirmed the age: the gate (adult_check_UI) instead of the page
            if (file.adult && (me == null || !adults.contains(me.id))) return Api.ok().put("adult_check_UI", new JSONObject());
            List<Uploads.Upload> list = files(file.owner, file.type);
            JSONObject widget = new JSONObject().put("nid", file.id).put("type", file.type).put("filename", file.file.fileName)
                    .put("commentType", COMMENT_TYPE.get(file.type))
                    .put("sliderW", new JSONObject().put("params", new JSONObject().put("User", file.owner))
                            .put("index", list.indexOf(file)).put("count", list.size()));
            if (file.type == Uploads.VIDEO) widget.put("player", video(server, file));
            // what the page's action bar offers: saving someone else's file to one's own files
            widget.put("actionBar", new JSONObject().put("links", new JSONObject().put("save_link", mine ? "" : "https://" + server.host() + "/files/save/?id=" + file.id))
                    .put("object", new JSONObject().put("id", file.id).put("type", file.type).put("url", "https://" + server.host() + "/files/view/" + file.id + "/")))
                    .put("actionBarInfo", new JSONObject().put("info", new JSONObject()));
            if (file.type == Uploads.PICTURE) widget.put("preview", new JSONObject().put("showLink", Uploads.url(server, file)).put("hidden", file.hidden));
            return Api.ok().put("widget", widget);
        });

        // the signed-in user's folders that can take a file of a type (Type): its collections
        server.handle("files", "getCollections", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            Integer dirType = DIR_TYPE.get(call.intParam("Type", 0));
            if (dirType == null) return Api.error(2, "Такой файл не сохранить");
            JSONArray collections = new JSONArray();
            for (Dir dir : dirs(user.id, dirType)) collections.put(new JSONObject().put("id", dir.id).put("name", dir.name).put("dir_type", dir.type));
            return Api.ok().put("collections", collections);
        });

        // a copy of someone's file (File_id, of Type) among the signed-in user's files, in a folder (Dir) or the first of
        // its type; a file copied before is not copied again: the answer names the copy (exists)
        server.handle("files", "copy2me", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            Uploads.Upload file = Uploads.get(call.intParam("File_id", 0));
            if (file == null) return Api.error(404, "Файл не найден");
            synchronized (Uploads.class) {
                for (Uploads.Upload copy : Uploads.files)
                    if (!copy.deleted && copy.owner == user.id && copy.source == file.id)
                        return Api.error(7, "Файл уже сохранён").put("exists", 1).put("fileId", copy.id).put("url", view(server, copy));
                Uploads.Upload copy = new Uploads.Upload(Uploads.files.size() + 1, file.type, user.id, file.file);
                copy.source = file.id;
                copy.dir = call.intParam("Dir", dirs(user.id, DIR_TYPE.get(file.type)).get(0).id);
                Uploads.files.add(copy);
                return Api.ok().put("fileId", copy.id).put("url", view(server, copy));
            }
        });

        // the signed-in user's own file (File_id): deleted, hidden or shown again
        server.handle("files", "delete", call -> own(call, file -> file.deleted = true));
        server.handle("files", "hideFile", call -> own(call, file -> file.hidden = true));
        server.handle("files", "revealFile", call -> own(call, file -> file.hidden = false));

        // a file fetched from another site by its link (url) for an object being written (Ot): kept among the user's
        // files, and handed to the user's devices once fetched (act 34, with its attachment as "preview")
        server.handle("attach", "add", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            String url = call.param("url");
            if (!url.matches("https?://[^/\\s]+/.*")) return Api.error(4, "Неверная ссылка");
            String name = url.replaceAll("[?#].*", "").replaceAll(".*/", "");
            int id = add(user, call.intParam("Type", Uploads.FILE), name.isEmpty() ? "file" : name);
            // the site fetches the file while it answers: the file's event follows a moment after the answer
            CompletableFuture.delayedExecutor(1, TimeUnit.SECONDS).execute(() -> {
                try {
                    server.state.push(user, server.state.event(34, "code", 0, "preview", Uploads.attach(server, id)));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            });
            return Api.ok();
        });

        // the picker of the signed-in user's files of a type (Ft): at the top the folders of that type and the files in
        // none, in a folder (Dir) its files; filesCnt counts both
        server.handle("files", "select", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            int type = call.intParam("Ft", Uploads.FILE), dir = call.intParam("Dir", 0);
            JSONArray dirs = new JSONArray(), files = new JSONArray();
            if (dir == 0 && DIR_TYPE.containsKey(type))
                for (Dir d : dirs(user.id, DIR_TYPE.get(type)))
                    dirs.put(new JSONObject().put("nid", d.id).put("name", d.name).put("type", d.type).put("count", files(user.id, type, d.id).size()));
            for (Uploads.Upload file : files(user.id, type, dir)) files.put(Uploads.attach(server, file.id));
            return Api.ok().put("select_widget", new JSONObject().put("listingW", new JSONObject().put("dirs", dirs).put("files", files)))
                    .put("filesCnt", dirs.length() + files.length());
        });

        // the signed-in user confirms being an adult: files for adults open from then on
        server.handle("services", "adultConfirm", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            adults.add(user.id);
            return Api.ok();
        });

        // a user's pictures (Mode -1), videos (Mode -3) or tracks (Mode 6, as the player's playlist pages through them),
        // a page of them from offset O, L at most
        server.handle("files", "getFiles", call -> {
            int mode = call.intParam("Mode", 0);
            if (mode != MODE_VIDEOS && mode != MODE_PICTURES && mode != Uploads.MUSIC) return Api.error(2, "Список этого вида не ведётся");
            State.User me = call.user();
            List<Uploads.Upload> list = files(call.intParam("User", 0), mode == MODE_VIDEOS ? Uploads.VIDEO : mode == MODE_PICTURES ? Uploads.PICTURE : Uploads.MUSIC);
            int offset = Math.max(call.intParam("O", 0), 0), limit = call.intParam("L", 10);
            JSONArray widgets = new JSONArray();
            for (int i = offset; i < list.size() && i < offset + limit; i++)
                widgets.put(mode == MODE_VIDEOS ? video(server, list.get(i)) : mode == MODE_PICTURES ? picture(server, list.get(i), me)
                        : Uploads.attach(server, list.get(i).id).put("downloadLink", Uploads.url(server, list.get(i))));
            return Api.ok().put("widgets", widgets).put("count", list.size());
        });
    }

    /** a change to a file of the signed-in user's own, else the error */
    private static JSONObject own(Api.Call call, java.util.function.Consumer<Uploads.Upload> change) throws JSONException {
        State.User user = call.user();
        if (user == null) return Api.authRequired();
        Uploads.Upload file = Uploads.get(call.intParam("File_id", 0));
        if (file == null) return Api.error(404, "Файл не найден");
        if (file.owner != user.id) return Api.error(3, "Это не ваш файл");
        change.accept(file);
        return Api.ok();
    }

    /** a file's page */
    static String view(StubServer server, Uploads.Upload file) {
        return "https://" + server.host() + "/files/view/" + file.id + "/";
    }

    /** a complaint with a reason of the list, else the error the form shows */
    private static JSONObject complain(Api.Call call, int objectType, int objectId, int reason, String text) throws JSONException {
        State.User user = call.user();
        if (user == null) return Api.authRequired();
        if (reason <= 0 || reason >= REASONS.length) return Api.error(5, "Укажите причину жалобы");
        complaints.add(new Complaint(user.id, objectType, objectId, reason, text));
        return Api.ok();
    }

    /** a user's files of a type in a folder (0: in none) */
    private static List<Uploads.Upload> files(int owner, int type, int dir) {
        List<Uploads.Upload> list = files(owner, type);
        list.removeIf(file -> file.dir != dir);
        return list;
    }

    private static List<Uploads.Upload> files(int owner, int type) {
        List<Uploads.Upload> list = new ArrayList<>();
        synchronized (Uploads.class) {
            for (Uploads.Upload file : Uploads.files)
                if (file.owner == owner && file.type == type) list.add(file);
        }
        return list;
    }

    /** a picture as the app's PictureModel reads it: served where the file is, in one size */
    static JSONObject picture(StubServer server, Uploads.Upload file, State.User me) throws JSONException {
        String link = Uploads.url(server, file);
        return new JSONObject().put("type", Uploads.PICTURE).put("nid", file.id).put("filename", file.file.fileName)
                .put("link", link).put("fullLink", link).put("thumbLink", link).put("width", 150).put("height", 150)
                .put("my", me != null && me.id == file.owner ? 1 : 0).put("URL", "https://" + server.host() + "/files/view/" + file.id + "/");
    }

    /** a video as the app's VideoModel reads it */
    private static JSONObject video(StubServer server, Uploads.Upload file) throws JSONException {
        return play(server, file, new JSONObject().put("type", Uploads.VIDEO).put("nid", file.id).put("filename", file.file.fileName));
    }

    /** what plays a video: its size and one resolution, streamed from where the file is served */
    static JSONObject play(StubServer server, Uploads.Upload file, JSONObject json) throws JSONException {
        return json.put("size", new JSONObject().put("width", 640).put("height", 360))
                .put("videoRes", new JSONArray().put(new JSONObject().put("name", "360p").put("link", Uploads.url(server, file))));
    }

    /** a file of a user's, kept as if uploaded; gives its id */
    public static int add(State.User owner, int type, String name) {
        synchronized (Uploads.class) {
            Uploads.files.add(new Uploads.Upload(Uploads.files.size() + 1, type, owner.id,
                    new Multipart.FilePart(name, name.getBytes(java.nio.charset.StandardCharsets.UTF_8))));
            return Uploads.files.size();
        }
    }

    /** a user's files, as tests read them: id, name, the file it was copied from, hidden */
    public static List<FileInfo> files(State.User owner) {
        List<FileInfo> list = new ArrayList<>();
        synchronized (Uploads.class) {
            for (Uploads.Upload file : Uploads.files)
                if (!file.deleted && file.owner == owner.id) list.add(new FileInfo(file.id, file.file.fileName, file.source, file.dir, file.hidden));
        }
        return list;
    }

    public static final class FileInfo {
        public final int id, source, dir;
        public final String name;
        public final boolean hidden;

        FileInfo(int id, String name, int source, int dir, boolean hidden) {
            this.id = id;
            this.name = name;
            this.source = source;
            this.dir = dir;
            this.hidden = hidden;
        }
    }

    /** a user's file moves to a folder of the user's */
    public static void move(int id, Dir dir) {
        Uploads.get(id).dir = dir.id;
    }

    /** a user's folders of a file type */
    public static List<Dir> folders(State.User owner, int fileType) {
        return dirs(owner.id, DIR_TYPE.get(fileType));
    }

    /** a file for adults only */
    public static void adultOnly(int id) {
        Uploads.get(id).adult = true;
    }

    /** a file deleted by its owner */
    public static void remove(int id) {
        Uploads.get(id).deleted = true;
    }

    /** a mail message carries a file (by its id) */
    public static void attach(MailApi.Message message, int id) {
        Uploads.Upload file = Uploads.get(id);
        message.attaches.add(new MailApi.Attach(id, file.type, file.file.fileName));
    }
}
