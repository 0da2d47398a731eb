// Part of the server stand-in (see StubServer): files posted to the upload address that files/getUploadInfo names.
package stubserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

final class Uploads {
    static final List<Multipart.FilePart> files = new ArrayList<>();

    private Uploads() {
    }

    /** keeps the posted file (field myFile) and answers with its id, name and size, and (data) the attachment it
     *  makes, of the type the address names (files/getUploadInfo), as the app's AttachModel reads it */
    static synchronized JSONObject store(Api.Call call) throws JSONException {
        for (Map.Entry<String, Object> entry : call.params.entrySet()) {
            if (entry.getValue() instanceof Multipart.FilePart) {
                Multipart.FilePart file = (Multipart.FilePart) entry.getValue();
                files.add(file);
                // the app sends the file's name URL-encoded
                String name = URLDecoder.decode(file.fileName, StandardCharsets.UTF_8);
                int dot = name.lastIndexOf('.');
                JSONObject attach = new JSONObject().put("nid", files.size()).put("type", call.intParam("Type", 5))
                        .put("filename", dot > 0 ? name.substring(0, dot) : name)
                        .put("fileext", dot > 0 ? name.substring(dot + 1) : "")
                        .put("weight", file.bytes.length + " Б")
                        .put("URL", "https://" + call.server.host() + "/upload/" + files.size());
                // the app's hash of the attachment it is uploading, so that the answer takes its place
                if (call.intParam("hash", 0) != 0) attach.put("hash", call.intParam("hash", 0));
                return new JSONObject().put("code", 0).put("id", files.size())
                        .put("name", file.fileName).put("size", file.bytes.length).put("data", attach);
            }
        }
        return Api.error(12, "Файл не передан");
    }
}
