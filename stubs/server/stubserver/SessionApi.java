// Part of the server stand-in (see StubServer): api/session and api/reg, against the accounts in State.
package stubserver;

import org.json.JSONObject;

final class SessionApi {
    private SessionApi() {
    }

    static void register(StubServer server) {
        State state = server.state;

        server.handle("session", "login", call -> {
            String login = call.param("login");
            String password = call.param("password");
            if (login.isEmpty() || password.isEmpty())
                return Api.error(1002, "Введите логин и пароль");
            State.User user = state.user(login);
            if (user == null || !user.password.equals(password))
                return Api.error(1003, "Неверный логин или пароль");
            String sid = state.signIn(user);
            call.setCookie("sid=" + sid + "; Path=/");
            return Api.ok().put("sid", sid).put("attributes", user.attributes());
        });

        server.handle("session", "check", call -> {
            State.User user = call.user();
            if (user == null)
                return Api.error(1004, "Сессия не найдена");
            return Api.ok().put("attributes", user.attributes());
        });

        server.handle("session", "logout", call -> {
            // the user's devices hear of it (act 30): the one of this session signs out
            if (call.user() != null) state.push(call.user(), state.event(30, "data", State.json("current", 1, "sid", call.sid())));
            state.signOut(call.sid());
            call.setCookie("sid=; Path=/; Max-Age=0");
            return Api.ok();
        });

        server.handle("session", "addGCMKey", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            user.pushKey = call.param("Key");
            return Api.ok();
        });

        // registration: a contact with @ is an e-mail, digits a phone; the password goes to the contact
        // (here: the server's console), or, for a phone, back in reg/confirm
        server.handle("reg", "new", call -> {
            String contact = call.param("contact").trim();
            if (contact.isEmpty())
                return Api.error(1002, "Введите телефон или e-mail");
            if (state.user(contact) != null)
                return Api.error(3002, "Этот контакт уже зарегистрирован");
            if (contact.contains("@")) {
                State.User user = state.addUser(contact, Long.toHexString(Double.doubleToLongBits(Math.random())).substring(0, 8));
                System.out.println("stub server: password for " + contact + ": " + user.password);
                return Api.ok().put("reg_type", 2);
            }
            if (!contact.replace("+", "").matches("\\d{5,15}"))
                return Api.error(24, "Неверный номер телефона");
            return Api.ok().put("reg_type", 1).put("call_details", new JSONObject()
                    .put("phone", contact).put("phone_tel", "tel:" + contact).put("ttl_conan", "5 минут"));
        });

        server.handle("reg", "confirm", call -> {
            String contact = call.param("contact").trim();
            if (contact.isEmpty() || state.user(contact) != null)
                return Api.error(3002, "Этот контакт уже зарегистрирован");
            State.User user = state.addUser(contact, String.valueOf(100000 + Math.floorMod(contact.hashCode(), 900000)));
            return Api.ok().put("password", user.password);
        });
    }
}
