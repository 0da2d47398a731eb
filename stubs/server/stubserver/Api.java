// Part of the server stand-in (see StubServer): what a handler gets and gives.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public final class Api {
    private Api() {
    }

    public interface Handler {
        JSONObject handle(Call call) throws JSONException;
    }

    /** one request: its form fields, its session, and a cookie to set in the answer */
    public static final class Call {
        public final StubServer server;
        public final HttpExchange exchange;
        public final Map<String, Object> params;
        private final Map<String, List<String>> lists;
        String cookie;

        Call(StubServer server, HttpExchange exchange, Map<String, Object> params, Map<String, List<String>> lists) {
            this.server = server;
            this.exchange = exchange;
            this.params = params;
            this.lists = lists;
        }

        /** every value of a field that the app sends once for each item of a list (ApiParams.put of a list) */
        public List<String> list(String key) {
            return lists.getOrDefault(key, Collections.emptyList());
        }

        public String param(String key) {
            Object value = params.get(key);
            return value instanceof String ? (String) value : "";
        }

        /** a whole-number field, or otherwise when it is missing or no number */
        public int intParam(String key, int otherwise) {
            try {
                return Integer.parseInt(param(key).trim());
            } catch (NumberFormatException e) {
                return otherwise;
            }
        }

        /** the session id: the sid cookie, else a posted sid */
        public String sid() {
            String sid = StubServer.sidCookie(exchange);
            return sid != null ? sid : param("sid");
        }

        /** the signed-in user of this request, or null */
        public State.User user() {
            return server.state.userBySid(sid());
        }

        public void setCookie(String cookie) {
            this.cookie = cookie;
        }
    }

    public static JSONObject ok() {
        return new JSONObject();
    }

    public static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("code", code).put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 1001: the method needs a signed-in user */
    public static JSONObject authRequired() {
        return error(1001, "Требуется авторизация");
    }
}
