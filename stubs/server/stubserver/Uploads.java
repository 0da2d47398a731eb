// Part of the server stand-in (see StubServer): files posted to the upload address that files/getUploadInfo names.
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

final class Uploads {
    static final List<Multipart.FilePart> files = new ArrayList<>();
    /** the type each file was uploaded as (the upload address's "Type") */
    static final List<Integer> types = new ArrayList<>();

    private Uploads() {
    }

    /** keeps the posted file (field myFile) and answers with its id, name and size, and as an attachment ("data")
     *  that carries back the upload's "hash", by which the app swaps its draft for it */
    static synchronized JSONObject store(Api.Call call) throws JSONException {
        for (Map.Entry<String, Object> entry : call.params.entrySet()) {
            if (entry.getValue() instanceof Multipart.FilePart) {
                Multipart.FilePart file = (Multipart.FilePart) entry.getValue();
                files.add(file);
                types.add(call.intParam("Type", 5));
                return new JSONObject().put("code", 0).put("id", files.size())
                        .put("name", file.fileName).put("size", file.bytes.length)
                        .put("data", attach(call.server, files.size()).put("hash", call.intParam("hash", 0)));
            }
        }
        return Api.error(12, "Файл не передан");
    }

    static synchronized Multipart.FilePart file(int id) {
        return id >= 1 && id <= files.size() ? files.get(id - 1) : null;
    }

    /** an uploaded file as an attachment widget (AttachModel) */
    static synchronized JSONObject attach(StubServer server, int id) throws JSONException {
        Multipart.FilePart file = files.get(id - 1);
        String name = java.net.URLDecoder.decode(file.fileName, java.nio.charset.StandardCharsets.UTF_8);
        int dot = name.lastIndexOf('.');
        return new JSONObject().put("nid", id).put("type", types.get(id - 1))
                .put("filename", dot > 0 ? name.substring(0, dot) : name).put("fileext", dot > 0 ? name.substring(dot + 1) : "")
                .put("weight", file.bytes.length < 1024 ? file.bytes.length + " б" : file.bytes.length / 1024 + " Кб")
                .put("URL", "https://" + server.host() + "/files/view/?id=" + id);
    }
}
