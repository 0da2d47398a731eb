// Part of the server stand-in (see StubServer): api/files, as far as the web view's jobs ask it — the upload address
// that /upload/ takes files at (Uploads).
package stubserver;

final class FilesApi {
    private FilesApi() {
    }

    static void register(StubServer server) {
        // where a signed-in user's file of a type goes: this server's upload address, with a query string of its own
        server.handle("files", "getUploadInfo", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            return Api.ok().put("url", "https://" + server.host() + "/upload/?Type=" + call.intParam("Type", 5) + "&user=" + user.id);
        });
    }
}
