// Part of the server stand-in (see StubServer): api/files — where a file of a type ("Type") is uploaded (Uploads).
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
