// Part of the server stand-in (see StubServer): api/mail — the dialogs between two users, their folders, messages,
// read marks and the unread mail counter (user.counters[CommonApi.MAIL]), kept in memory.
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MailApi {
    /** the folders (List), as the app numbers them, that hold dialogs: inbox, archive, spam, garbage */
    static final int INBOX = 0, SPAM = 2, ARCHIVE = 3, GARBAGE = 4;
    private static final Object[][] SECTIONS = {{INBOX, "Почта"}, {ARCHIVE, "Архив"}, {SPAM, "Спам"}, {GARBAGE, "Корзина"}};

    /** what api/mail keeps: the dialogs, each between two users */
    public static final class Mail {
        public final Map<Integer, Dialog> dialogs = new LinkedHashMap<>();
        private int lastMessageId;

        /** the dialog of two users, made on first use */
        public synchronized Dialog dialog(State.User a, State.User b) {
            for (Dialog dialog : dialogs.values())
                if (dialog.has(a) && dialog.has(b)) return dialog;
            Dialog dialog = new Dialog(dialogs.size() + 1, a, b);
            dialogs.put(dialog.id, dialog);
            return dialog;
        }

        /** a message from one side to the other: the other's unread count and mail counter go up */
        public synchronized Message send(Dialog dialog, State.User from, String text, int replyId) {
            Message message = new Message(++lastMessageId, from.id, text, replyId);
            dialog.messages.add(message);
            State.User to = dialog.other(from);
            to.counters.merge(CommonApi.MAIL, 1, Integer::sum);
            // a new message brings the dialog back to the receiver's inbox from the garbage
            if (dialog.list(to) == GARBAGE) dialog.lists.put(to.id, INBOX);
            return message;
        }

        /** the user read the messages to him in the dialog: the mail counter goes down by as many */
        public synchronized void read(Dialog dialog, State.User user) {
            int read = 0;
            for (Message message : dialog.messages)
                if (message.from != user.id && message.unread) {
                    message.unread = false;
                    read++;
                }
            user.counters.put(CommonApi.MAIL, Math.max(0, CommonApi.count(user, CommonApi.MAIL) - read));
        }
    }

    public static final class Dialog {
        public final int id;
        final State.User first, second;
        /** each side's folder */
        final Map<Integer, Integer> lists = new LinkedHashMap<>();
        public final List<Message> messages = new ArrayList<>();

        Dialog(int id, State.User first, State.User second) {
            this.id = id;
            this.first = first;
            this.second = second;
        }

        boolean has(State.User user) {
            return first.id == user.id || second.id == user.id;
        }

        State.User other(State.User user) {
            return first.id == user.id ? second : first;
        }

        int list(State.User user) {
            return lists.getOrDefault(user.id, INBOX);
        }

        /** the messages to the user that the user has not read */
        public int newCount(State.User user) {
            int count = 0;
            for (Message message : messages)
                if (message.from != user.id && message.unread) count++;
            return count;
        }

        long mtime() {
            return messages.isEmpty() ? 0 : messages.get(messages.size() - 1).time;
        }
    }

    public static final class Message {
        public final int id, from, reply;
        public final String text;
        final long time = System.currentTimeMillis() / 1000;
        /** not read by the receiver yet */
        public boolean unread = true;
        /** the objects sent with it, as the app names them: id_type (a shared blog topic: id_9) */
        public final List<String> attaches = new ArrayList<>();

        Message(int id, int from, String text, int reply) {
            this.id = id;
            this.from = from;
            this.text = text;
            this.reply = reply;
        }
    }

    private MailApi() {
    }

    static void register(StubServer server) {
        State state = server.state;
        Mail mail = state.mail;

        // a little to see at first: friend wrote to tester, who has not read it yet
        State.User tester = state.user("tester"), friend = state.user("friend");
        Dialog first = mail.dialog(tester, friend);
        mail.send(first, tester, "Привет! Давно не виделись.", 0);
        mail.read(first, friend);
        mail.send(first, friend, "Привет! Приходи в субботу на шашлыки.", 0);

        server.handle("mail", "getContacts", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            int list = call.intParam("List", INBOX);
            String q = call.param("q").toLowerCase(Locale.ROOT);
            List<Dialog> found = new ArrayList<>();
            synchronized (mail) {
                for (Dialog dialog : mail.dialogs.values())
                    if (dialog.has(user) && dialog.list(user) == list && !dialog.messages.isEmpty()
                            && dialog.other(user).name.toLowerCase(Locale.ROOT).contains(q))
                        found.add(dialog);
                found.sort((a, b) -> Long.compare(b.mtime(), a.mtime()));
                JSONArray contacts = new JSONArray();
                int offset = call.intParam("O", 0), limit = call.intParam("L", 30);
                for (int i = offset; i < found.size() && i < offset + limit; i++)
                    contacts.put(contact(found.get(i), user));
                return Api.ok().put("contacts", contacts).put("count", found.size());
            }
        });

        // each folder with the number of its dialogs that hold unread messages
        server.handle("mail", "getSectionsCounters", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            JSONArray sections = new JSONArray();
            synchronized (mail) {
                for (Object[] section : SECTIONS) {
                    int count = 0;
                    for (Dialog dialog : mail.dialogs.values())
                        if (dialog.has(user) && dialog.list(user) == (int) section[0] && dialog.newCount(user) > 0) count++;
                    sections.put(new JSONObject().put("list", section[0]).put("title", section[1]).put("cnt", count));
                }
            }
            return Api.ok().put("sections", sections);
        });

        // a dialog by its id (Contact), or with a user by name (text_addr)
        server.handle("mail", "findContact", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            Dialog dialog = find(call, mail, user);
            if (dialog == null) return Api.error(3, "Контакт не найден");
            synchronized (mail) {
                return Api.ok().put("contact", contact(dialog, user));
            }
        });

        server.handle("mail", "getContactsByIds", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            JSONArray contacts = new JSONArray();
            synchronized (mail) {
                Dialog dialog = mail.dialogs.get(call.intParam("CoNtacts", 0));
                if (dialog != null && dialog.has(user)) contacts.put(contact(dialog, user));
            }
            return Api.ok().put("contacts", contacts);
        });

        // a dialog's messages, newest first, O and L counted from the newest
        server.handle("mail", "getMessages", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            synchronized (mail) {
                Dialog dialog = mail.dialogs.get(call.intParam("Contact", 0));
                if (dialog == null || !dialog.has(user)) return Api.error(3, "Контакт не найден");
                JSONArray messages = new JSONArray();
                int offset = call.intParam("O", 0), limit = call.intParam("L", 30);
                for (int i = dialog.messages.size() - 1 - offset, n = 0; i >= 0 && n < limit; i--, n++)
                    messages.put(message(dialog, dialog.messages.get(i), user, true));
                return Api.ok().put("messages", messages).put("contact", contact(dialog, user));
            }
        });

        // the messages to the user in these dialogs (CoNtacts) are read
        server.handle("mail", "markContactsAsRead", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            if (!FriendsApi.ck(call, user)) return Api.error(3, "Неверный CK");
            synchronized (mail) {
                for (String id : call.param("CoNtacts").split(",")) {
                    Dialog dialog = id.trim().matches("\\d+") ? mail.dialogs.get(Integer.parseInt(id.trim())) : null;
                    if (dialog != null && dialog.has(user)) mail.read(dialog, user);
                }
            }
            return Api.ok();
        });

        server.handle("mail", "resetMailEventsCnt", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            user.counters.put(CommonApi.MAIL, 0);
            return Api.ok();
        });

        // a message to the dialog (Contact) or to a user by name (text_addr, or the one name of reCeivers, as a share sends
        // it), with the objects of atT; the answer has the message and the dialog
        server.handle("mail", "sendMessage", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            if (!FriendsApi.ck(call, user)) return Api.error(3, "Неверный CK");
            if (call.list("reCeivers").size() > 1) return Api.error(3, "Разговоры здесь не создаются");
            String text = call.param("texT").trim();
            if (text.isEmpty() && call.list("atT").isEmpty()) return Api.error(3, "Введите текст сообщения");
            Dialog dialog = find(call, mail, user);
            if (dialog == null) return Api.error(3, "Контакт не найден");
            synchronized (mail) {
                int reply = call.intParam("Reply", 0);
                Message message = mail.send(dialog, user, text, reply);
                message.attaches.addAll(call.list("atT"));
                return Api.ok().put("message", message(dialog, message, user, true)).put("contact", contact(dialog, user));
            }
        });
    }

    private static Dialog find(Api.Call call, Mail mail, State.User user) {
        int id = call.intParam("Contact", 0);
        if (id > 0) synchronized (mail) {
            Dialog dialog = mail.dialogs.get(id);
            return dialog != null && dialog.has(user) ? dialog : null;
        }
        State.User other = call.server.state.user(call.param(call.param("text_addr").isEmpty() ? "reCeivers" : "text_addr").trim());
        return other == null || other.id == user.id ? null : mail.dialog(user, other);
    }

    /** the dialog as the user sees it: the other side, the user's folder and counts, the last message */
    private static JSONObject contact(Dialog dialog, State.User user) throws JSONException {
        State.User other = dialog.other(user);
        long now = System.currentTimeMillis() / 1000;
        int in = 0;
        for (Message message : dialog.messages)
            if (message.from == other.id) in++;
        JSONObject contact = new JSONObject()
                .put("nid", dialog.id)
                .put("name", other.name)
                .put("user_id", other.id)
                .put("list", dialog.list(user))
                .put("new_cnt", dialog.newCount(user))
                .put("in_cnt", in)
                .put("online", now - other.lastSeen < 300)
                .put("last_time", other.lastSeen)
                .put("mtime", dialog.mtime());
        if (!dialog.messages.isEmpty())
            contact.put("last_message", message(dialog, dialog.messages.get(dialog.messages.size() - 1), user, false));
        return contact;
    }

    private static JSONObject message(Dialog dialog, Message message, State.User user, boolean full) throws JSONException {
        JSONObject json = new JSONObject()
                .put("nid", message.id)
                .put("text", message.text)
                .put("date", date(message.time))
                .put("received", message.from != user.id)
                .put("unread", message.unread);
        if (full) {
            json.put("contact", new JSONObject().put("nid", dialog.id).put("name", dialog.other(user).name));
            for (Message replied : dialog.messages)
                if (replied.id == message.reply) json.put("reply", message(dialog, replied, user, false));
        }
        return json;
    }

    private static String date(long time) {
        long now = System.currentTimeMillis() / 1000;
        return new SimpleDateFormat(now - time < 86400 ? "HH:mm" : "dd.MM.yy HH:mm", Locale.ROOT).format(new Date(time * 1000));
    }
}
