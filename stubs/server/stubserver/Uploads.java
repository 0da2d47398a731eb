// Part of the server stand-in (see StubServer): files posted to the upload address that files/getUploadInfo names.
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

final class Uploads {
    static final List<Multipart.FilePart> files = new ArrayList<>();

    private Uploads() {
    }

    /** an uploaded file by its id, or null */
    static synchronized Multipart.FilePart file(int id) {
        return id >= 1 && id <= files.size() ? files.get(id - 1) : null;
    }

    /** keeps the posted file (field myFile) and answers with its id, name and size */
    static synchronized JSONObject store(Api.Call call) throws JSONException {
        for (Map.Entry<String, Object> entry : call.params.entrySet()) {
            if (entry.getValue() instanceof Multipart.FilePart) {
                Multipart.FilePart file = (Multipart.FilePart) entry.getValue();
                files.add(file);
                return new JSONObject().put("code", 0).put("id", files.size())
                        .put("name", file.fileName).put("size", file.bytes.length);
            }
        }
        return Api.error(12, "Файл не передан");
    }
}
