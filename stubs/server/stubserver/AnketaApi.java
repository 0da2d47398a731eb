// Part of the server stand-in (see StubServer): api/anketa — a user's profile (anketa): the header, the common
// block and the sections, editing a section, the photo; against State.anketa, one Profile a user.
package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AnketaApi {
    /** the section types (AnketaEditFragment.SECTION.MAIN is 1) */
    static final int MAIN = 1, DATING = 2, BIOGRAPHY = 3;
    /** the widget types (ObjectConst.WIDGET_TYPE) */
    static final int SECTION_PARAMS = 3, BIOGRAPHY_LIST = 6, OBJECT_SELECTOR = 9, TEXT_INPUT = 10, RADIO = 11, CITY_SELECTOR = 13;
    /** the schools (searchBiographyObject, type 1) and work places (type 4) one can name */
    static final String[] SCHOOLS = {"Школа № 5", "Школа № 57", "Лицей № 2"}, WORKS = {"Завод № 1", "Почта России"};
    /** the dating section's choices, values from 1: whom one looks for (a switcher), and what for (a drop-down) */
    static final String[] LOOKING_FOR = {"Девушку", "Парня"}, PURPOSES = {"Дружба", "Общение", "Отношения"};
    /** the cities one can live in: id, name; all in one country */
    static final Object[][] CITIES = {{1, "Москва"}, {2, "Санкт-Петербург"}, {3, "Новосибирск"}, {4, "Мурманск"}};
    static final int COUNTRY = 1;
    static final String COUNTRY_NAME = "Россия", COUNTRY_SHORT = "ru";
    /** the object type of a biography item, for its access (acl/setACL) */
    static final int BIOGRAPHY_ITEM = 91;
    /** who may see a field or item: everyone, only me, friends (as DiaryApi's access) */
    static final int[] ACL_GROUPS = {0, 1, 2};

    /** a school or work place of a profile */
    public static final class Bio {
        public final int id;
        public final String title;
        /** who sees it: one of ACL_GROUPS */
        public int access;

        Bio(int id, String title) {
            this.id = id;
            this.title = title;
        }
    }

    /** one user's profile */
    public static final class Profile {
        public String realName = "", realSurname = "", status = "";
        public int photo, city;
        /** the dating section: indexes from 1 into LOOKING_FOR and PURPOSES, 0 for none */
        public int lookingFor, purpose;
        /** who sees the city: one of ACL_GROUPS */
        public int cityAccess;
        /** the sections whose lists are shown short (user/setShortMode) */
        public final java.util.Set<Integer> shortModes = java.util.concurrent.ConcurrentHashMap.newKeySet();
        /** ghost mode: whether the paid service is on the account, and whether it is switched on */
        public boolean ghostOrdered, ghost;
        /** whether the suggested city was taken or dismissed */
        public boolean allegedCityClosed;
        /** the thumbnail's area of the photo */
        public String area = "";
        public final java.util.List<Bio> biography = new java.util.concurrent.CopyOnWriteArrayList<>();

        public Bio addBio(String title) {
            Bio bio = new Bio(1000 * (biography.size() + 1) + title.length(), title);
            biography.add(bio);
            return bio;
        }

        Bio bio(int id) {
            for (Bio bio : biography)
                if (bio.id == id) return bio;
            return null;
        }
    }

    /** every user's profile, by user id */
    public static final class Anketa {
        private final Map<Integer, Profile> profiles = new LinkedHashMap<>();

        public synchronized Profile of(State.User user) {
            return profiles.computeIfAbsent(user.id, k -> new Profile());
        }
    }

    private AnketaApi() {
    }

    static void register(StubServer server) {
        State state = server.state;

        // the header: nick, real name, status, avatar
        server.handle("anketa", "getUser", call -> {
            State.User user = state.user(call.param("user_name"));
            if (user == null) return Api.error(1050, "Пользователь не найден");
            Profile p = state.anketa.of(user);
            String site = "https://" + server.host() + "/";
            return Api.ok().put("widget", new JSONObject().put("id", user.id).put("name", user.name)
                    .put("real_name", p.realName).put("real_surname", p.realSurname)
                    .put("status", new JSONObject().put("text", p.status))
                    .put("photo_id", p.photo)
                    .put("photo_widget", new JSONObject().put("url", avatar(server, user)).put("width", 80).put("height", 80))
                    .put("light_widget", BlackListApi.author(server, user))
                    .put("is_online", state.userBySid(call.sid()) == user)
                    .put("city_info_link", site + "services/city/"));
        });

        // the common block: registration, rating, views
        server.handle("anketa", "getCommon", call -> {
            State.User user = state.user(call.param("user_name"));
            if (user == null) return Api.error(1050, "Пользователь не найден");
            String site = "https://" + server.host() + "/";
            return Api.ok().put("regdate", "01.01.2024").put("rate", 10 * user.id).put("rate_position", user.id)
                    .put("rate_info_link", site + "rate/").put("rate_position_link", site + "rate/top/")
                    .put("phone_activated", user.phone != null ? 1 : 0).put("last_visit", "сейчас").put("online_time", "1 ч")
                    .put("forum_comments_cnt", 0).put("forum_comments_link", site + "forums/")
                    .put("all_views", "0");
        });

        // the sections; one's own can be edited
        server.handle("anketa", "getSections", call -> {
            State.User user = state.user(call.param("user_name"));
            if (user == null) return Api.error(1050, "Пользователь не найден");
            Profile p = state.anketa.of(user);
            boolean mine = user == call.user();
            JSONArray fields = new JSONArray()
                    .put(new JSONObject().put("label", "Ник").put("value", user.name));
            if (!p.realName.isEmpty()) fields.put(new JSONObject().put("label", "Имя").put("value", p.realName));
            if (!p.realSurname.isEmpty()) fields.put(new JSONObject().put("label", "Фамилия").put("value", p.realSurname));
            if (p.city > 0 && (mine || p.cityAccess == 0)) fields.put(new JSONObject().put("label", "Город").put("value", cityName(p.city)));
            JSONArray sections = new JSONArray().put(new JSONObject().put("type", MAIN).put("title", "Основное")
                    .put("needEdit", mine ? 1 : 0)
                    .put("widgets", new JSONArray().put(new JSONObject().put("androidWidgetType", SECTION_PARAMS).put("fields", fields))));
            if (mine || p.lookingFor > 0) {
                JSONArray dating = new JSONArray();
                if (p.lookingFor > 0) dating.put(new JSONObject().put("label", "Ищу").put("value", LOOKING_FOR[p.lookingFor - 1]));
                if (p.purpose > 0) dating.put(new JSONObject().put("label", "Цель").put("value", PURPOSES[p.purpose - 1]));
                sections.put(new JSONObject().put("type", DATING).put("title", "Знакомства").put("needEdit", mine ? 1 : 0)
                        .put("widgets", new JSONArray().put(new JSONObject().put("androidWidgetType", SECTION_PARAMS).put("fields", dating))));
            }
            if (mine || !p.biography.isEmpty()) {
                JSONArray items = new JSONArray();
                for (Bio bio : p.biography)
                    if (mine || bio.access == 0) items.put(new JSONObject().put("title", bio.title).put("activity_properties", new JSONArray())
                            .put("access_settings_widget", mine ? aclEditor(BIOGRAPHY_ITEM, bio.id, bio.access) : null));
                sections.put(new JSONObject().put("type", BIOGRAPHY).put("title", "Образование и работа")
                        .put("widgets", new JSONArray().put(new JSONObject().put("androidWidgetType", BIOGRAPHY_LIST)
                                .put("section", BIOGRAPHY).put("items", items)
                                .put("add_link", mine ? new JSONObject().put("text", "Добавить школу или работу").put("url", "https://" + server.host() + "/anketa/edit/?S=" + BIOGRAPHY) : null))));
            }
            return Api.ok().put("sections", sections);
        });

        // the form of one of one's sections
        server.handle("anketa", "getEditWidgets", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            if (call.intParam("S", 0) == BIOGRAPHY)
                return Api.ok().put("biography_widgets", new JSONArray().put(new JSONObject().put("androidWidgetType", OBJECT_SELECTOR)
                        .put("name", "school").put("label", "Школа").put("placeholder", "Название школы").put("type", 1).put("value", ""))
                        .put(new JSONObject().put("androidWidgetType", OBJECT_SELECTOR)
                        .put("name", "work").put("label", "Работа").put("placeholder", "Место работы").put("type", 4).put("value", "")));
            if (call.intParam("S", 0) == DATING) return Api.ok().put("widgets", datingForm(state.anketa.of(me), null));
            if (call.intParam("S", 0) != MAIN) return Api.error(1050, "Раздел не найден");
            return Api.ok().put("widgets", mainForm(state.anketa.of(me), null, null)).put("avatar_edit", 1)
                    .put("avatar_widget", new JSONObject().put("url", avatar(server, me)).put("width", 80).put("height", 80));
        });

        // the profile photo: one of one's uploaded files, or none (the default picture)
        server.handle("anketa", "photoEdit", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            if (!DiaryApi.ck(call, me)) return Api.error(3, "Неверный CK");
            Uploads.Upload upload = Uploads.get(call.intParam("Photo", 0));
            if (upload == null || upload.owner != me.id) return Api.error(1050, "Фото не найдено");
            state.anketa.of(me).photo = upload.id;
            return Api.ok().put("avatar_2x", avatar(server, me)).put("choose_area_2x", avatar(server, me)).put("rotate", 0);
        });
        // the cities (and with M=1 the countries) whose name begins with the query
        server.handle("services", "searchCity", call -> {
            String q = call.param("q").trim().toLowerCase();
            JSONArray cities = new JSONArray(), countries = new JSONArray();
            if (!q.isEmpty()) {
                for (Object[] city : CITIES)
                    if (((String) city[1]).toLowerCase().startsWith(q))
                        cities.put(new JSONObject().put("id", city[0]).put("name", city[1]).put("country_id", COUNTRY)
                                .put("country_name", COUNTRY_NAME).put("short_name", COUNTRY_SHORT));
                if (call.intParam("M", 0) == 1 && COUNTRY_NAME.toLowerCase().startsWith(q))
                    countries.put(new JSONObject().put("nid", COUNTRY).put("name", COUNTRY_NAME).put("short_name", COUNTRY_SHORT));
            }
            return Api.ok().put("cities", cities).put("countries", countries);
        });

        // the schools (T=1) or work places (T=4) whose name holds the query
        server.handle("services", "searchBiographyObject", call -> {
            String q = call.param("q").trim().toLowerCase();
            JSONArray objects = new JSONArray();
            String[] names = call.intParam("T", 0) == 1 ? SCHOOLS : call.intParam("T", 0) == 4 ? WORKS : new String[0];
            if (!q.isEmpty())
                for (int i = 0; i < names.length; i++)
                    if (names[i].toLowerCase().contains(q)) objects.put(new JSONObject().put("id", i + 1).put("title", names[i]));
            return Api.ok().put("objects", objects).put("total", objects.length()).put("empty_message", "Ничего не найдено");
        });

        // who may see one of one's biography items
        server.handle("acl", "setACL", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            if (!DiaryApi.ck(call, me)) return Api.error(3, "Неверный CK");
            Bio bio = call.intParam("Ot", 0) == BIOGRAPHY_ITEM ? state.anketa.of(me).bio(call.intParam("Oid", 0)) : null;
            if (bio == null) return Api.error(1050, "Объект не найден");
            int access = call.intParam("V", -1);
            if (access < 0 || access >= ACL_GROUPS.length) return Api.error(1062, "Неверный доступ");
            bio.access = access;
            return Api.ok().put("editor", aclEditor(BIOGRAPHY_ITEM, bio.id, access));
        });

        // the status line under the name, up to 200 characters
        server.handle("anketa", "statusEdit", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            if (!DiaryApi.ck(call, me)) return Api.error(3, "Неверный CK");
            String status = call.param("status").trim();
            if (status.length() > 200) return Api.error(1063, "Слишком длинный статус");
            state.anketa.of(me).status = status;
            return Api.ok();
        });

        // the suggested city: taken as one's city, or dismissed
        server.handle("anketa", "cityEdit", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            if (!DiaryApi.ck(call, me)) return Api.error(3, "Неверный CK");
            if (cityName(call.intParam("City", 0)) == null) return Api.error(1064, "Выберите город");
            Profile p = state.anketa.of(me);
            p.city = call.intParam("City", 0);
            p.allegedCityClosed = true;
            return Api.ok();
        });
        server.handle("anketa", "closeAllegedCity", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            if (!DiaryApi.ck(call, me)) return Api.error(3, "Неверный CK");
            state.anketa.of(me).allegedCityClosed = true;
            return Api.ok();
        });

        // a section's lists short or full
        server.handle("user", "setShortMode", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            if (!DiaryApi.ck(call, me)) return Api.error(3, "Неверный CK");
            int section = call.intParam("S", 0);
            if (section <= 0) return Api.error(1050, "Раздел не найден");
            if (call.intParam("Short", 0) == 1) state.anketa.of(me).shortModes.add(section);
            else state.anketa.of(me).shortModes.remove(section);
            return Api.ok();
        });

        // ghost (invisible) mode, for those who have the service
        server.handle("services", "switchGhost", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            if (!DiaryApi.ck(call, me)) return Api.error(3, "Неверный CK");
            Profile p = state.anketa.of(me);
            if (!p.ghostOrdered) return Api.error(1065, "Услуга не подключена");
            p.ghost = call.intParam("Activate", 0) == 1;
            return Api.ok();
        });

        // the thumbnail's area of the photo: left, top and size, three digits each, in thousandths
        server.handle("anketa", "photoAreaEdit", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            if (!DiaryApi.ck(call, me)) return Api.error(3, "Неверный CK");
            Profile p = state.anketa.of(me);
            if (p.photo == 0) return Api.error(1050, "Фото не найдено");
            if (!call.param("Area").matches("\\d{9}")) return Api.error(1061, "Неверная область");
            p.area = call.param("Area");
            return Api.ok().put("avatar_2x", avatar(server, me)).put("choose_area_2x", avatar(server, me));
        });
        server.handle("anketa", "photoDelete", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            if (!DiaryApi.ck(call, me)) return Api.error(3, "Неверный CK");
            state.anketa.of(me).photo = 0;
            return Api.ok().put("default_avatar_2x", avatar(server, me));
        });

        // saves a section; the name can't be left empty
        server.handle("anketa", "edit", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            if (!DiaryApi.ck(call, me)) return Api.error(3, "Неверный CK");
            if (call.intParam("S", 0) == BIOGRAPHY) {
                if (call.param("school").trim().isEmpty() && call.param("work").trim().isEmpty()) return Api.error(1060, "Укажите школу или работу");
                for (String name : new String[]{"school", "work"})
                    if (!call.param(name).trim().isEmpty()) state.anketa.of(me).addBio(call.param(name).trim());
                return Api.ok().put("notification_message", "Изменения сохранены");
            }
            if (call.intParam("S", 0) == DATING) {
                Profile typed = new Profile();
                typed.lookingFor = call.intParam("looking_for", 0);
                typed.purpose = Math.max(call.intParam("purpose", 0), 0); // the drop-down sends -1 for none
                if (typed.lookingFor < 1 || typed.lookingFor > LOOKING_FOR.length || typed.purpose > PURPOSES.length)
                    return Api.error(1060, "Проверьте поля формы").put("widgets", datingForm(typed, "Укажите, кого ищете"));
                state.anketa.of(me).lookingFor = typed.lookingFor;
                state.anketa.of(me).purpose = typed.purpose;
                return Api.ok().put("notification_message", "Изменения сохранены");
            }
            if (call.intParam("S", 0) != MAIN) return Api.error(1050, "Раздел не найден");
            Profile p = state.anketa.of(me);
            String name = call.param("real_name").trim(), surname = call.param("real_surname").trim();
            if (name.isEmpty()) {
                Profile typed = new Profile();
                typed.realSurname = surname;
                return Api.error(1060, "Проверьте поля формы").put("widgets", mainForm(typed, "real_name", "Укажите имя"));
            }
            p.realName = name;
            p.realSurname = surname;
            int city = call.intParam("city", p.city);
            if (city == 0 || cityName(city) != null) p.city = city;
            int cityAccess = call.intParam("city_access", p.cityAccess);
            if (cityAccess >= 0 && cityAccess < ACL_GROUPS.length) p.cityAccess = cityAccess;
            return Api.ok().put("notification_message", "Изменения сохранены");
        });
    }

    static String cityName(int id) {
        for (Object[] city : CITIES)
            if ((int) city[0] == id) return (String) city[1];
        return null;
    }

    /** who may see an object, as ACLEditorModel reads it */
    static JSONObject aclEditor(int type, int id, int access) throws JSONException {
        JSONArray groups = new JSONArray();
        for (int g : ACL_GROUPS) groups.put(aclGroup(g));
        return new JSONObject().put("obj_type", type).put("obj_id", id).put("virtual_groups", groups).put("current_group", aclGroup(access));
    }

    /** the groups who may see the city, as ACLSettingsModel reads them */
    private static JSONObject cityAccess(int access) throws JSONException {
        JSONArray list = new JSONArray();
        for (int g : ACL_GROUPS) list.put(aclGroup(g).put("text_caption", DiaryApi.ACCESS_TITLES[g]).put("value", g).put("checked", g == access ? 1 : 0));
        return new JSONObject().put("name", "city_access").put("list", list);
    }

    private static JSONObject aclGroup(int g) throws JSONException {
        return new JSONObject().put("type", g).put("caption", DiaryApi.ACCESS_TITLES[g]).put("icon", "access/" + DiaryApi.ACCESS_ICONS[g]);
    }

    /** the dating section's choices, as RadioGroupModel reads them: a switcher (mode 3) and a drop-down (mode 4), values
     *  from 1; error marks whom one looks for */
    private static JSONArray datingForm(Profile p, String error) throws JSONException {
        JSONArray widgets = new JSONArray();
        Object[][] choices = {{"looking_for", "Ищу", 3, LOOKING_FOR, p.lookingFor, error}, {"purpose", "Цель", 4, PURPOSES, p.purpose, null}};
        for (Object[] c : choices) {
            JSONArray items = new JSONArray();
            String[] titles = (String[]) c[3];
            for (int i = 0; i < titles.length; i++) items.put(new JSONObject().put("title", titles[i]).put("value", i + 1));
            widgets.put(new JSONObject().put("widget", new JSONObject().put("androidWidgetType", RADIO).put("name", c[0])
                    .put("label", new JSONObject().put("text", c[1])).put("mode", c[2]).put("items", items).put("current_value", c[4])
                    .put("error", c[5])));
        }
        return widgets;
    }

    /** the main section's fields, as p holds them; error marks the field named so */
    private static JSONArray mainForm(Profile p, String field, String error) throws JSONException {
        JSONArray widgets = new JSONArray();
        String[][] fields = {{"real_name", "Имя", p.realName}, {"real_surname", "Фамилия", p.realSurname}};
        for (String[] f : fields) {
            JSONObject input = new JSONObject().put("androidWidgetType", TEXT_INPUT).put("name", f[0]).put("label", f[1])
                    .put("value", f[2]).put("maxlength", 32);
            if (f[0].equals(field)) input.put("error", error);
            widgets.put(new JSONObject().put("widget", input));
        }
        widgets.put(new JSONObject().put("widget", new JSONObject().put("androidWidgetType", CITY_SELECTOR).put("label", "Город")
                .put("city", new JSONObject().put("name", "city").put("value", p.city).put("caption", p.city > 0 ? cityName(p.city) : ""))
                .put("country", new JSONObject().put("name", "country").put("value", COUNTRY).put("caption", COUNTRY_NAME))
                .put("region", new JSONObject().put("name", "region").put("value", 0))
                .put("access_settings", new JSONObject().put("caption", "Кто видит город").put("virtual_groups", cityAccess(p.cityAccess)))));
        return widgets;
    }

    static String avatar(StubServer server, State.User user) {
        Profile p = server.state.anketa.of(user);
        return "https://" + server.host() + (p.photo > 0 ? "/f/" + p.photo + "/avatar.png" : "/i/avatar/" + user.id + ".png");
    }
}
