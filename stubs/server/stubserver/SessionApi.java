// Part of the server stand-in (see StubServer): api/session and api/reg, against the accounts in State, and the
// pages of the sign-in providers (/oauth/<provider>/) and of a contact's confirmation (/reg/confirm/).
package stubserver;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONObject;

final class SessionApi {
    /** the sign-in providers, as the app names their links (OAuthConst) and their titles */
    static final String[][] PROVIDERS = {
            {"vk", "vk_login_URL", "ВКонтакте"},
            {"ok", "ok_login_URL", "Одноклассники"},
            {"mail_ru", "mail_ru_login_URL", "Мой мир"},
            {"yandex", "yandex_login_URL", "Яндекс"},
    };

    private SessionApi() {
    }

    static void register(StubServer server) {
        State state = server.state;
        // phones waiting for the confirming call of reg/new; accounts of the providers ("vk:ivan" → nid);
        // the answer each security check waits for (user id → digits or captcha text); restore codes (nid → code)
        Set<String> pendingPhones = ConcurrentHashMap.newKeySet();
        Map<String, Integer> providerAccounts = new ConcurrentHashMap<>();
        Map<Integer, String> checks = new ConcurrentHashMap<>();
        Map<Integer, String> restoreCodes = new ConcurrentHashMap<>();

        // after three wrong passwords in a row a sign-in needs a check: an account with a phone gets a call and
        // is asked for the last digits of the calling number (auth_errror 7), any other a picture's text (8)
        server.handle("session", "login", call -> {
            String login = call.param("login");
            String password = call.param("password");
            if (login.isEmpty() || password.isEmpty())
                return Api.error(1002, "Введите логин и пароль");
            State.User user = state.userByLogin(login);
            if (user != null && user.failedLogins >= 3) {
                String answer = user.phone != null ? call.param("last_digits") : call.param("captcha_code");
                String expected = checks.get(user.id);
                if (expected == null || !expected.equals(answer)) {
                    String error = expected == null || answer.isEmpty() ? null : "Неверный ответ, попробуйте ещё раз";
                    expected = String.valueOf(1000 + (int) (Math.random() * 9000));
                    checks.put(user.id, expected);
                    JSONObject challenge = Api.error(1006, "Подтвердите, что это вы");
                    if (user.phone != null) {
                        state.delivered.add(user.phone + ": Звонок с +7495000" + expected);
                        return challenge.put("auth_errror", 7).put("lastDigitsForm", new JSONObject()
                                .put("phone", user.phone).put("tickets_link", "https://" + server.host() + "/support/")
                                .put("error", error == null ? JSONObject.NULL : error));
                    }
                    String url = "https://" + server.host() + "/captcha/" + user.id + "-" + expected.hashCode() + ".png";
                    state.delivered.add(url + ": " + expected);
                    return challenge.put("auth_errror", 8).put("globalCaptchaForm", new JSONObject()
                            .put("captcha_url", url).put("error", error == null ? JSONObject.NULL : error));
                }
                checks.remove(user.id);
            }
            if (user == null || !user.password.equals(password)) {
                if (user != null) user.failedLogins++;
                return Api.error(1003, "Неверный логин или пароль");
            }
            user.failedLogins = 0;
            String sid = state.signIn(user);
            call.setCookie("sid=" + sid + "; Path=/");
            return Api.ok().put("sid", sid).put("attributes", user.attributes());
        });

        // a guest's session answers without attributes; a session the server does not know is 1004
        server.handle("session", "check", call -> {
            State.User user = call.user();
            if (user == null)
                return state.hasSession(call.sid()) ? Api.ok() : Api.error(1004, "Сессия не найдена");
            return Api.ok().put("attributes", user.attributes());
        });

        // Type 1: every session of the user ends, not only this one
        server.handle("session", "logout", call -> {
            State.User user = call.user();
            // the user's devices hear of it (act 30): the one of this session signs out
            if (user != null) state.push(user, state.event(30, "data", State.json("current", 1, "sid", call.sid())));
            if (user != null && call.param("Type").equals("1")) state.signOutEverywhere(user);
            state.signOut(call.sid());
            return Api.ok();
        });

        server.handle("session", "addGCMKey", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            user.pushKey = call.param("Key");
            return Api.ok();
        });

        // registration: a contact with @ is an e-mail, digits a phone. An e-mail gets its password by mail; a
        // phone by SMS when the app reads SMS (Retrieve), else after a call to the number that call_details give
        // (then reg/confirm). A signed-in account made by a provider is saved: the contact waits for its
        // confirmation page (/reg/confirm/), whose code goes to the contact.
        server.handle("reg", "new", call -> {
            String contact = call.param("contact").trim();
            if (contact.isEmpty())
                return Api.error(1002, "Введите телефон или e-mail");
            if (state.userByLogin(contact) != null)
                return Api.error(3002, "Этот контакт уже зарегистрирован. Войдите с ним или восстановите пароль.");
            boolean email = contact.contains("@");
            if (!email && !contact.replace("+", "").matches("\\d{5,15}"))
                return Api.error(24, "Неверный номер телефона");
            State.User me = call.user();
            if (me != null && me.autoreg) {
                me.pendingContact = contact;
                state.delivered.add(contact + ": Код подтверждения: " + (100000 + Math.floorMod((contact + me.id).hashCode(), 900000)));
                return Api.ok().put("reg_type", email ? 2 : 1);
            }
            if (email || call.param("Retrieve").equals("1")) {
                State.User user = state.addUser(contact, newPassword());
                if (email) user.email = contact;
                else user.phone = contact;
                state.delivered.add(contact + ": Регистрация на сайте. Ваш ник: " + user.name + ", Parol: " + user.password);
                return Api.ok().put("reg_type", email ? 2 : 1);
            }
            pendingPhones.add(contact);
            return Api.ok().put("reg_type", 1).put("call_details", new JSONObject()
                    .put("phone", "+74950001122").put("phone_tel", "tel:+74950001122").put("ttl_conan", "5 минут"));
        });

        server.handle("reg", "confirm", call -> {
            String contact = call.param("contact").trim();
            if (!pendingPhones.remove(contact) || state.userByLogin(contact) != null)
                return Api.error(1002, "Сначала позвоните на номер из инструкции");
            State.User user = state.addUser(contact, newPassword());
            user.phone = contact;
            return Api.ok().put("password", user.password);
        });

        // restoring: the contact's account and how its code goes, then (with type and Submit) the code is sent
        server.handle("reg", "restore_request", call -> {
            String contact = call.param("contact").trim();
            State.User user = state.userByLogin(contact);
            if (user == null || (user.email == null && user.phone == null))
                return Api.error(3, "Пользователь не найден");
            String type = user.email != null && (contact.contains("@") || user.phone == null) ? "email" : "phone";
            String to = type.equals("email") ? user.email : user.phone;
            if (call.param("Submit").equals("1")) {
                String code = String.valueOf(100000 + (int) (Math.random() * 900000));
                restoreCodes.put(user.id, code);
                state.delivered.add(to + ": Код восстановления: " + code);
            }
            return Api.ok().put("type", type).put("name", user.name).put("contact", to);
        });

        server.handle("reg", "restore_confirm", call -> {
            State.User user = state.userByLogin(call.param("contact").trim());
            if (user == null || !call.param("code").equals(restoreCodes.get(user.id)))
                return Api.error(4, "Неверный код");
            restoreCodes.remove(user.id);
            user.password = newPassword();
            return Api.ok().put("name", user.name).put("password", user.password);
        });

        // a provider's page asks who signs in; allowing signs in the account tied to that provider login (a new
        // one, not yet saved with a contact, the first time) and goes on to the site
        server.page("/oauth/", call -> {
            String[] parts = call.exchange.getRequestURI().getPath().split("/");
            String[] provider = null;
            for (String[] p : PROVIDERS)
                if (parts.length > 2 && p[0].equals(parts[2])) provider = p;
            if (provider == null) return "<html><body>Нет такого входа</body></html>";
            String login = call.param("login").trim();
            if (parts.length < 4 || !parts[3].equals("allow") || login.isEmpty())
                return "<html><body><h1>" + provider[2] + "</h1><form action=\"/oauth/" + provider[0] + "/allow/\">"
                        + "<input name=\"login\"><button>Разрешить вход</button></form></body></html>";
            Integer nid = providerAccounts.get(provider[0] + ":" + login);
            State.User user = nid == null ? null : state.userById(nid);
            if (user == null) {
                String name = state.user(login) == null ? login : login + (state.users.size() + 1);
                user = state.addUser(name, newPassword());
                user.autoreg = true;
                providerAccounts.put(provider[0] + ":" + login, user.id);
            }
            call.setCookie("sid=" + state.signIn(user) + "; Path=/");
            call.redirect("https://" + server.host() + "/index/main/");
            return "";
        });

        // the confirmation of a contact given to reg/new by a signed-in account: the code sent there binds it
        server.page("/reg/confirm/", call -> {
            State.User user = call.user();
            String contact = call.param("contact");
            if (user == null || !contact.equals(user.pendingContact))
                return "<html><body>Ссылка устарела</body></html>";
            if (!call.param("code").equals(String.valueOf(100000 + Math.floorMod((contact + user.id).hashCode(), 900000))))
                return "<html><body><form><input name=\"contact\" type=\"hidden\" value=\"" + contact + "\">"
                        + "Код из сообщения: <input name=\"code\"><button>Подтвердить</button></form></body></html>";
            if (contact.contains("@")) user.email = contact;
            else user.phone = contact;
            user.pendingContact = null;
            user.autoreg = false;
            return "<html><body>Аккаунт сохранён</body></html>";
        });
    }

    private static String newPassword() {
        return Long.toHexString(Double.doubleToLongBits(Math.random())).substring(0, 8);
    }
}
