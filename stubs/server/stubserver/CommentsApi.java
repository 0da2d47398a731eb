// Part of the server stand-in (see StubServer): api/comments — the comments on an object (a blog topic's are of type
// 54, a file's 42 …), kept in State.comments: an object's comments a page at a time (getContainer by the object's
// address, a file's files/view/<id>/ too, readLast by Ot/Oid), replies under their first comment's thread (Root_id) and comments by ids (IdS);
// writing, replying with attachments, editing one's own, hiding or showing one as the object's owner (add with
// Ec and Hc/Rc), the raw text for the editor, deleting by the comment's delete link and restoring
// (uobj/uobj/restore), the thread button's texts; reporting one as spam (complaints/spamComplain). The object's author and the comment's author may delete; who
// follows the object in the journal gets a record for each new comment of another user (journal/subscribe); the other
// users get each new comment and each deletion live (acts 40, 41).
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CommentsApi {
    /** comment types and the object types they are on (ObjectConst.COMMENT_TYPE_TO_OBJECT_TYPE) */
    static final Map<Integer, Integer> OBJECT_TYPES = Map.of(42, Uploads.FILE, 43, Uploads.MUSIC, 44, Uploads.PICTURE, 45, Uploads.VIDEO, 51, 8, DiaryApi.DIARY_COMMENT, DiaryApi.DIARY_TOPIC);
    static final int PAGE = 10;
    /** how long one's comment can be edited, in seconds (as the app offers it) */
    static final int EDIT_LIMIT = 600;
    private static final Pattern OBJECT_ID = Pattern.compile("(?:[?&](?:Id|id)=|/files/view/)(\\d+)");

    public static final class Comment {
        public final int id, type, objectId, author, replyTo, root;
        public String text;
        public final long created;
        public boolean hidden, deleted;
        public int hiddenBy;
        /** the attachments as the app names them: id_type */
        public final List<String> attaches = new ArrayList<>();
        /** who reported it as spam */
        public final Set<Integer> spamBy = new LinkedHashSet<>();

        Comment(int id, int type, int objectId, int author, int replyTo, int root, String text) {
            this.id = id;
            this.type = type;
            this.objectId = objectId;
            this.author = author;
            this.replyTo = replyTo;
            this.root = root;
            this.text = text;
            this.created = System.currentTimeMillis() / 1000;
        }
    }

    /** every comment, and who follows an object's comments ("objectType_id" → users) */
    public static final class Comments {
        private final List<Comment> all = new ArrayList<>();
        final Map<String, Set<Integer>> followers = new java.util.HashMap<>();

        public synchronized Comment add(State.User author, int type, int objectId, Comment reply, String text) {
            int root = reply == null ? 0 : reply.root > 0 ? reply.root : reply.id;
            Comment comment = new Comment(all.size() + 1, type, objectId, author.id, reply == null ? 0 : reply.id, root, text);
            all.add(comment);
            return comment;
        }

        public synchronized Comment get(int id) {
            return id > 0 && id <= all.size() ? all.get(id - 1) : null;
        }

        /** an object's comments in a thread (root 0: the first ones), oldest first, the deleted left out */
        public synchronized List<Comment> of(int type, int objectId, int root) {
            List<Comment> list = new ArrayList<>();
            for (Comment c : all)
                if (c.type == type && c.objectId == objectId && c.root == root && !c.deleted) list.add(c);
            return list;
        }

        /** how many comments an object has, replies too */
        public synchronized int count(int type, int objectId) {
            int count = 0;
            for (Comment c : all)
                if (c.type == type && c.objectId == objectId && !c.deleted) count++;
            return count;
        }

        public synchronized boolean follows(State.User user, int objectType, int objectId) {
            return user != null && followers.getOrDefault(objectType + "_" + objectId, Set.of()).contains(user.id);
        }

        synchronized void follow(State.User user, int objectType, int objectId, boolean follow) {
            Set<Integer> users = followers.computeIfAbsent(objectType + "_" + objectId, k -> new LinkedHashSet<>());
            if (follow) users.add(user.id);
            else users.remove(user.id);
        }
    }

    private CommentsApi() {
    }

    static void register(StubServer server) {
        State state = server.state;
        Comments comments = state.comments;
        comments.add(state.user("friend"), DiaryApi.DIARY_COMMENT, 1, null, "Отличная запись!");
        count(state, DiaryApi.DIARY_COMMENT, 1);

        // an object's comments by its address (url): a page (P) of the first ones, or the replies of a thread (Root_id)
        server.handle("comments", "getContainer", call -> {
            Matcher m = OBJECT_ID.matcher(call.param("url"));
            return list(server, call, call.intParam("Type", 0), m.find() ? Integer.parseInt(m.group(1)) : 0);
        });

        // the same by the object's type and id (Ot, Oid), as the feed's items ask
        server.handle("comments", "readLast", call -> {
            int objectType = call.intParam("Ot", 0);
            for (Map.Entry<Integer, Integer> e : OBJECT_TYPES.entrySet())
                if (e.getValue() == objectType) return list(server, call, e.getKey(), call.intParam("Oid", 0));
            return Api.error(1050, "Объект не найден");
        });

        // a new comment (comment, reply to Cr, atT), or with Ec: editing it (its author), hiding (Hc) or showing (Rc)
        // it (the object's author)
        server.handle("comments", "add", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            if (!DiaryApi.ck(call, me)) return Api.error(3, "Неверный CK");
            int type = call.intParam("Type", 0), objectId = call.intParam("Id", 0);
            State.User owner = owner(state, type, objectId);
            if (!OBJECT_TYPES.containsKey(type) || (type == DiaryApi.DIARY_COMMENT && owner == null))
                return Api.error(1050, "Объект не найден");
            Comment comment;
            synchronized (comments) {
                if (call.intParam("Ec", 0) > 0) {
                    comment = comments.get(call.intParam("Ec", 0));
                    if (comment == null || comment.deleted || comment.type != type || comment.objectId != objectId)
                        return Api.error(1053, "Комментарий не найден");
                    if (call.intParam("Hc", 0) > 0 || call.intParam("Rc", 0) > 0) {
                        if (owner == null || owner.id != me.id) return Api.error(1022, "Нет доступа");
                        comment.hidden = call.intParam("Hc", 0) > 0;
                        comment.hiddenBy = me.id;
                    } else {
                        if (comment.author != me.id) return Api.error(1022, "Нет доступа");
                        String text = call.param("comment").trim();
                        if (text.isEmpty() && call.values("atT").isEmpty()) return emptyText();
                        comment.text = text;
                        comment.attaches.clear();
                        comment.attaches.addAll(attaches(call));
                    }
                } else {
                    String text = call.param("comment").trim();
                    if (text.isEmpty() && call.values("atT").isEmpty()) return emptyText();
                    Comment reply = comments.get(call.intParam("Cr", 0));
                    if (reply != null && (reply.deleted || reply.type != type || reply.objectId != objectId)) reply = null;
                    comment = comments.add(me, type, objectId, reply, text);
                    comment.attaches.addAll(attaches(call));
                    count(state, type, objectId);
                    tellFollowers(server, comment, me);
                    // the other users get it live (act 40), an open list of the object's comments fetching it by id
                    for (State.User other : state.users.values())
                        if (other.id != me.id)
                            state.push(other, state.event(40, "id", comment.id, "commentType", type, "objectId", objectId,
                                    "rootCommentId", comment.root, "userId", me.id));
                }
            }
            JSONObject answer = Api.ok().put("widget", comment(server, comment, me)).put("cnt", comments.count(type, objectId));
            if (comment.root > 0)
                answer.put("level_cnt", comments.of(type, objectId, comment.root).size()).put("root_id", comment.root)
                        .put("expandText", expandText(comments.of(type, objectId, comment.root).size())).put("collapseText", COLLAPSE);
            return answer;
        });

        // a comment's text as its author wrote it, for the editor
        server.handle("comments", "getRawText", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            Comment comment = comments.get(call.intParam("Id", 0));
            if (comment == null || comment.deleted) return Api.error(1053, "Комментарий не найден");
            if (comment.author != me.id) return Api.error(1022, "Нет доступа");
            return Api.ok().put("text", comment.text);
        });

        // deletes a comment by its delete link (url), or by Dc on the object Id; the "deleted" placeholder can restore it
        server.handle("comments", "delete", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            if (!DiaryApi.ck(call, me)) return Api.error(3, "Неверный CK");
            Matcher m = Pattern.compile("[?&]Dc=(\\d+)").matcher(call.param("url"));
            Comment comment = comments.get(m.find() ? Integer.parseInt(m.group(1)) : call.intParam("Dc", 0));
            if (comment == null || comment.deleted) return Api.error(1053, "Комментарий не найден");
            if (!mayDelete(state, comment, me)) return Api.error(1022, "Нет доступа");
            synchronized (comments) {
                comment.deleted = true;
                count(state, comment.type, comment.objectId);
            }
            // the other users get it live (act 41): an open list drops it and shows the new count
            for (State.User other : state.users.values())
                if (other.id != me.id)
                    state.push(other, state.event(41, "id", comment.id, "commentType", comment.type, "objectId", comment.objectId,
                            "rootCommentId", comment.root, "cnt", comments.count(comment.type, comment.objectId)));
            return Api.ok().put("cnt", comments.count(comment.type, comment.objectId));
        });

        // a deleted comment (Ot: its type, Oid) comes back
        server.handle("uobj", "restore", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            if (!DiaryApi.ck(call, me)) return Api.error(3, "Неверный CK");
            Comment comment = comments.get(call.intParam("Oid", 0));
            if (comment == null || comment.type != call.intParam("Ot", 0) || !comment.deleted)
                return Api.error(1053, "Комментарий не найден");
            if (!mayDelete(state, comment, me)) return Api.error(1022, "Нет доступа");
            synchronized (comments) {
                comment.deleted = false;
                count(state, comment.type, comment.objectId);
            }
            return Api.ok().put("cnt", comments.count(comment.type, comment.objectId));
        });

        // a comment (Ot: its type, Oid) reported as spam by the signed-in user; one's own can't be
        server.handle("complaints", "spamComplain", call -> {
            State.User me = call.user();
            if (me == null) return Api.authRequired();
            if (!DiaryApi.ck(call, me)) return Api.error(3, "Неверный CK");
            Comment comment = comments.get(call.intParam("Oid", 0));
            if (comment == null || comment.deleted || comment.type != call.intParam("Ot", 0))
                return Api.error(1053, "Комментарий не найден");
            if (comment.author == me.id) return Api.error(1022, "Нет доступа");
            synchronized (comments) {
                comment.spamBy.add(me.id);
            }
            return Api.ok();
        });

        // the texts of a thread's button (Id: its first comment): a pattern for the count of replies, and the other
        server.handle("comments", "getSubCommentButtonTexts", call -> {
            Comment comment = comments.get(call.intParam("Id", 0));
            if (comment == null || comment.deleted) return Api.error(1053, "Комментарий не найден");
            return Api.ok().put("commentButtonText", "Ответы (%d)").put("collapseButtonText", COLLAPSE);
        });
    }

    public static final String COLLAPSE = "Скрыть ответы";

    static String expandText(int count) {
        return "Ответы (" + count + ")";
    }

    private static JSONObject emptyText() throws JSONException {
        return Api.error(1054, "Пустой комментарий").put("errors", new JSONObject().put("comment", "Введите текст комментария"));
    }

    /** an object's comments: IdS those ids, else a page (Pag: P or Cp, of PAGE; else L, or PAGE, from O) of a thread (Root_id; 0 the first ones) */
    private static JSONObject list(StubServer server, Api.Call call, int type, int objectId) throws JSONException {
        State state = server.state;
        State.User me = call.user();
        if (!OBJECT_TYPES.containsKey(type) || objectId <= 0) return Api.error(1050, "Объект не найден");
        if (type == DiaryApi.DIARY_COMMENT) {
            DiaryApi.Topic topic = state.diary.topic(objectId);
            if (topic == null) return Api.error(1050, "Объект не найден");
            if (!DiaryApi.canRead(state, topic, me)) return Api.error(11, "Нет доступа");
        }
        int root = call.intParam("Root_id", 0);
        List<Comment> all = state.comments.of(type, objectId, root);
        List<Comment> shown = new ArrayList<>();
        JSONObject answer = Api.ok();
        if (!call.values("IdS").isEmpty()) {
            for (Comment c : all)
                if (call.values("IdS").contains(String.valueOf(c.id))) shown.add(c);
        } else if (call.intParam("Pag", 0) > 0 || !call.param("P").isEmpty() || !call.param("Cp").isEmpty()) {
            int pages = Math.max(1, (all.size() + PAGE - 1) / PAGE);
            int page = Math.min(pages, Math.max(1, call.intParam("P", call.intParam("Cp", 1))));
            shown.addAll(all.subList((page - 1) * PAGE, Math.min(all.size(), page * PAGE)));
            if (pages > 1) answer.put("pagination", new JSONObject().put("current_page", page).put("last_page", pages));
        } else {
            int offset = Math.max(0, call.intParam("O", 0)), limit = call.intParam("L", 0) > 0 ? call.intParam("L", 0) : PAGE;
            shown.addAll(all.subList(Math.min(all.size(), offset), Math.min(all.size(), offset + limit)));
        }
        JSONArray list = new JSONArray();
        for (Comment c : shown) list.put(comment(server, c, me));
        int count = state.comments.count(type, objectId);
        answer.put("comments", new JSONObject().put("comments_list", list).put("commentsCnt", count)
                        .put("rootCommentsCnt", state.comments.of(type, objectId, 0).size()))
                .put("subscribed", state.comments.follows(me, OBJECT_TYPES.get(type), objectId) ? 1 : 0);
        if (root > 0)
            answer.put("level_cnt", all.size()).put("expandText", expandText(all.size())).put("collapseText", COLLAPSE);
        return answer;
    }

    /** a comment as CommentModel reads it, with the links of what the reader may do */
    static JSONObject comment(StubServer server, Comment comment, State.User me) throws JSONException {
        State state = server.state;
        State.User author = state.userById(comment.author);
        State.User owner = owner(state, comment.type, comment.objectId);
        String site = "https://" + server.host();
        String link = site + "/comments/view/?Type=" + comment.type + "&Id=" + comment.objectId + "&Cid=" + comment.id;
        JSONObject links = new JSONObject().put("comment_link", link).put("complain_link", site + "/complaints/?Ot=" + comment.type + "&Oid=" + comment.id);
        if (me != null && mayDelete(state, comment, me))
            links.put("delete_link", site + "/comments/delete/?Type=" + comment.type + "&Dc=" + comment.id);
        if (me != null && owner != null && owner.id == me.id && comment.author != me.id)
            links.put(comment.hidden ? "show_link" : "hide_link", link);
        JSONObject json = new JSONObject()
                .put("comment_id", comment.id)
                .put("comment_type", comment.type)
                .put("user", new JSONObject().put("id", author.id).put("name", author.name)
                        .put("siteLink", site + "/mysite/index/" + author.name + "/"))
                .put("text", comment.text)
                .put("date", new SimpleDateFormat("dd.MM.yyyy в HH:mm", Locale.forLanguageTag("ru")).format(new Date(comment.created * 1000)))
                .put("ctime_unix", comment.created)
                .put("isMy", me != null && comment.author == me.id ? 1 : 0)
                .put("hidden", comment.hidden ? 1 : 0)
                .put("hidden_by_user_name", comment.hidden ? state.userById(comment.hiddenBy).name : "")
                .put("voting_sum", state.votes.count(comment.type, comment.id, 1) - state.votes.count(comment.type, comment.id, -1))
                .put("vote", me == null ? 0 : state.votes.of(me, comment.type, comment.id))
                .put("url", link)
                .put("links", links);
        Comment reply = state.comments.get(comment.replyTo);
        if (reply != null) {
            json.put("reply_comment_id", reply.id).put("reply_user_name", state.userById(reply.author).name)
                    .put("reply_comment_text", reply.deleted ? "" : reply.text);
        }
        if (!comment.attaches.isEmpty()) {
            JSONArray list = new JSONArray();
            for (String attach : comment.attaches) {
                int id = Integer.parseInt(attach.split("_")[0]);
                if (Uploads.get(id) != null) list.put(Uploads.attach(server, id));
            }
            json.put("attaches_widgets", new JSONObject().put("list", list));
        }
        if (comment.root == 0) {
            int replies = state.comments.of(comment.type, comment.objectId, comment.id).size();
            if (replies > 0)
                json.put("sub_comments", new JSONObject().put("expand_text", expandText(replies)).put("collapse_text", COLLAPSE)
                        .put("list", new JSONArray()));
        }
        return json;
    }

    /** the attachments sent (atT: id_type each) that are uploads */
    private static List<String> attaches(Api.Call call) {
        List<String> list = new ArrayList<>();
        for (String attach : call.values("atT"))
            if (attach.matches("\\d+_\\d+") && Uploads.get(Integer.parseInt(attach.split("_")[0])) != null) list.add(attach);
        return list;
    }

    /** the author of the object commented on: a blog topic's owner; null for the others */
    static State.User owner(State state, int type, int objectId) {
        if (type != DiaryApi.DIARY_COMMENT) return null;
        DiaryApi.Topic topic = state.diary.topic(objectId);
        return topic == null ? null : state.userById(topic.owner);
    }

    private static boolean mayDelete(State state, Comment comment, State.User me) {
        State.User owner = owner(state, comment.type, comment.objectId);
        return comment.author == me.id || (owner != null && owner.id == me.id);
    }

    /** a blog topic counts its comments */
    private static void count(State state, int type, int objectId) {
        DiaryApi.Topic topic = type == DiaryApi.DIARY_COMMENT ? state.diary.topic(objectId) : null;
        if (topic != null) topic.comments = state.comments.count(type, objectId);
    }

    /** who follows the object, but the writer, gets a journal record of the comment */
    private static void tellFollowers(StubServer server, Comment comment, State.User writer) throws JSONException {
        int objectType = OBJECT_TYPES.get(comment.type);
        for (int id : new ArrayList<>(server.state.comments.followers.getOrDefault(objectType + "_" + comment.objectId, Set.of()))) {
            State.User user = server.state.userById(id);
            if (user == null || user.id == writer.id) continue;
            JournalApi.add(server.state, user, new JSONObject().put("event_id", 3).put("color_type", 1)
                    .put("message", writer.name + " прокомментировал запись, за которой вы следите")
                    .put("text", comment.text).put("comment_user_name", writer.name).put("comments_cnt", 1)
                    .put("link", "https://" + server.host() + "/comments/view/?Type=" + comment.type + "&Id=" + comment.objectId));
        }
    }
}
