// Part of the server stand-in (see StubServer): api/files/getUploadInfo — where the app posts a file it attaches
// (Uploads keeps it); the address carries the file's type, so that the upload's answer describes the attachment.
package stubserver;

final class FilesApi {
    private FilesApi() {
    }

    static void register(StubServer server) {
        server.handle("files", "getUploadInfo", call -> {
            if (call.user() == null) return Api.authRequired();
            return Api.ok().put("url", "https://" + server.host() + "/upload/?Type=" + call.intParam("Type", 5));
        });
    }
}
