// Part of the server stand-in (see StubServer): files posted to the upload address that files/getUploadInfo names,
// each with its type and its owner (from that address), served back at /f/<id>/<name>.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

final class Uploads {
    /** the site's file types, as the app numbers them */
    static final int FILE = 5, MUSIC = 6, PICTURE = 7, VIDEO = 25;

    static final class Upload {
        final int id, type, owner;
        final Multipart.FilePart file;
        /** the owner's folder (FilesApi.Dir) it lies in, 0 for none; the file it was copied from, 0 for none */
        int dir, source;
        /** hidden by its owner (its preview); deleted by its owner; for adults only; posted to the upload address */
        boolean hidden, deleted, adult, posted;

        Upload(int id, int type, int owner, Multipart.FilePart file) {
            this.id = id;
            this.type = type;
            this.owner = owner;
            this.file = file;
        }
    }

    static final List<Upload> files = new ArrayList<>();

    static {
        // tester's two videos (user 1)
        for (String name : new String[]{"clip.mp4", "trip.mp4"})
            files.add(new Upload(files.size() + 1, VIDEO, 1, new Multipart.FilePart(name, name.getBytes(StandardCharsets.UTF_8))));
    }

    private Uploads() {
    }

    /** an uploaded file by its id, or null */
    static synchronized Multipart.FilePart file(int id) {
        return id >= 1 && id <= files.size() ? files.get(id - 1).file : null;
    }

    /** keeps the posted file (field myFile) and answers with its id, name and size, and as an attachment ("data")
     *  that carries back the upload's "hash", by which the app swaps its draft for it */
    static synchronized JSONObject store(Api.Call call) throws JSONException {
        for (Map.Entry<String, Object> entry : call.params.entrySet()) {
            if (entry.getValue() instanceof Multipart.FilePart) {
                Multipart.FilePart file = (Multipart.FilePart) entry.getValue();
                Upload upload = new Upload(files.size() + 1, call.intParam("Type", FILE), call.intParam("user", 0), file);
                upload.posted = true;
                files.add(upload);
                return new JSONObject().put("code", 0).put("id", files.size())
                        .put("name", file.fileName).put("size", file.bytes.length)
                        .put("data", attach(call.server, files.size()).put("hash", call.intParam("hash", 0)));
            }
        }
        return Api.error(12, "Файл не передан");
    }

    /** the file of an id, or null (also once deleted) */
    static synchronized Upload get(int id) {
        return id >= 1 && id <= files.size() && !files.get(id - 1).deleted ? files.get(id - 1) : null;
    }

    /** an uploaded file as an attachment widget (AttachModel) */
    static synchronized JSONObject attach(StubServer server, int id) throws JSONException {
        Upload upload = files.get(id - 1);
        String name = java.net.URLDecoder.decode(upload.file.fileName, StandardCharsets.UTF_8);
        int dot = name.lastIndexOf('.');
        return new JSONObject().put("nid", id).put("type", upload.type)
                .put("filename", dot > 0 ? name.substring(0, dot) : name).put("fileext", dot > 0 ? name.substring(dot + 1) : "")
                .put("weight", upload.file.bytes.length < 1024 ? upload.file.bytes.length + " б" : upload.file.bytes.length / 1024 + " Кб")
                .put("URL", "https://" + server.host() + "/files/view/?id=" + id);
    }

    /** the stand-in's picture where it has none of its own: a plain grey square */
    static final byte[] PLACEHOLDER = placeholder();

    private static byte[] placeholder() {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 64; y++) image.setRGB(x, y, 0x8FA3B8);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "png", png);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return png.toByteArray();
    }

    private static final java.util.regex.Pattern FILE_PICTURE = java.util.regex.Pattern.compile("^/i/files/(\\d+)\\.");

    /** a picture link of the site (/i/files/<id>.png, an avatar, an icon): the file's bytes where it came from an
     *  upload, else the placeholder */
    static synchronized byte[] picture(String path) {
        java.util.regex.Matcher m = FILE_PICTURE.matcher(path);
        Upload upload = m.find() ? get(Integer.parseInt(m.group(1))) : null;
        return upload != null && upload.posted ? upload.file.bytes : PLACEHOLDER;
    }

    /** where the file is served */
    static String url(StubServer server, Upload upload) {
        return "https://" + server.host() + "/f/" + upload.id + "/" + upload.file.fileName;
    }
}
