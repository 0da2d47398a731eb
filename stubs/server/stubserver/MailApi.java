// Part of the server stand-in (see StubServer): api/mail — the dialogs between two users and the group talks, their
// folders, messages (favourite, in the garbage, erased, read), attachments and voice messages, the talks' settings and
// members, the typing signal, and the unread mail counter (user.counters[CommonApi.MAIL]), kept in memory; each change
// queues the live event (the act GCMService reads) for the users it concerns. Also the recipient list the mail picker
// asks (user_groups/mailList) and the user lookup of a new contact (mysite/getUser).
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MailApi {
    /** the folders (List), as the app numbers them, that hold dialogs: inbox, archive, spam, garbage */
    static final int INBOX = 0, SPAM = 2, ARCHIVE = 3, GARBAGE = 4;
    private static final Object[][] SECTIONS = {{INBOX, "Почта"}, {ARCHIVE, "Архив"}, {SPAM, "Спам"}, {GARBAGE, "Корзина"}};
    /** the live events, numbered as GCMService reads them (act) */
    static final int NEW_MESSAGE = 1, CONTACT_SWAP = 4, CONTACT_ERASE = 5, CONTACT_ARCHIVE = 6, CONTACT_SPAM = 7,
            CLEAR_GARBAGE = 8, MESSAGE_FAV = 9, MESSAGE_SWAP = 10, MESSAGE_ERASE = 11, NEW_SELF_MESSAGE = 18,
            TYPING = 24, TALK_LEAVE = 38, TALK_CHANGE = 49, TALK_CLEAR = 51;
    /** attachment types as the app numbers them: a file, a picture; a voice message rides apart */
    static final int FILE = 5, PICTURE = 7, EXTERNAL_VIDEO = 82;
    /** how many members the talk settings show before the "all members" line */
    static final int TALK_SETTINGS_MEMBERS = 5;

    /** what api/mail keeps: the dialogs of two users and the talks */
    public static final class Mail {
        public final Map<Integer, Dialog> dialogs = new LinkedHashMap<>();
        private int lastMessageId, lastTalkId, lastAttachId;
        private final State state;
        /** the server whose links the live events carry (set as MailApi registers) */
        private StubServer server;

        Mail(State state) {
            this.state = state;
        }

        /** the dialog of two users, made on first use */
        public synchronized Dialog dialog(State.User a, State.User b) {
            for (Dialog dialog : dialogs.values())
                if (!dialog.talk && dialog.has(a) && dialog.has(b)) return dialog;
            Dialog dialog = new Dialog(dialogs.size() + 1, List.of(a, b));
            dialogs.put(dialog.id, dialog);
            return dialog;
        }

        /** a group talk of its creator and members, named by its subject */
        public synchronized Dialog talk(State.User creator, List<State.User> members, String name) {
            List<State.User> all = new ArrayList<>();
            all.add(creator);
            for (State.User member : members)
                if (!all.contains(member)) all.add(member);
            Dialog talk = new Dialog(dialogs.size() + 1, all);
            talk.talk = true;
            talk.talkId = ++lastTalkId;
            talk.name = name;
            talk.creator = creator.id;
            for (State.User member : all) talk.invited(member, creator);
            dialogs.put(talk.id, talk);
            return talk;
        }

        /** a message from one side to the others, not yet announced: their unread counts and mail counters go up */
        public synchronized Message store(Dialog dialog, State.User from, String text, int replyId) {
            Message message = new Message(++lastMessageId, from.id, text, replyId);
            dialog.messages.add(message);
            for (State.User to : dialog.members)
                if (to.id != from.id && !dialog.left.contains(to.id)) {
                    message.unread.add(to.id);
                    to.counters.merge(CommonApi.MAIL, 1, Integer::sum);
                    // a new message brings the dialog back to the receiver's inbox from the garbage
                    if (dialog.list(to) == GARBAGE) dialog.lists.put(to.id, INBOX);
                }
            return message;
        }

        /** a message from one side to the others, as send, which the members' devices then hear of */
        public synchronized Message send(Dialog dialog, State.User from, String text, int replyId) {
            Message message = store(dialog, from, text, replyId);
            try {
                announce(server, dialog, message, from);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return message;
        }

        /** an attachment of a message: a file (5) or picture (7) by its name */
        public synchronized Attach attach(Message message, int type, String name) {
            Attach attach = new Attach(++lastAttachId, type, name);
            message.attaches.add(attach);
            return attach;
        }

        /** the message was changed on the site */
        public synchronized void edit(Message message, String text) {
            message.text = text;
        }

        /** the message was erased on the site: the members' devices drop it (act 11) */
        public synchronized void erase(Dialog dialog, Message message) {
            dialog.messages.remove(message);
            for (State.User user : dialog.members)
                state.push(user, state.event(MESSAGE_ERASE, "data", State.json("nid", message.id, "contact", State.json("nid", dialog.id))));
        }

        /** the user read the messages to him in the dialog: the mail counter goes down by as many */
        public synchronized void read(Dialog dialog, State.User user) {
            int read = 0;
            for (Message message : dialog.messages)
                if (message.unread.remove(user.id)) read++;
            user.counters.put(CommonApi.MAIL, Math.max(0, CommonApi.count(user, CommonApi.MAIL) - read));
            if (read == 0) return;
            // read here: the user's other devices drop it (read_by_me), the other side sees its messages read
            state.push(user, state.event(2, "data", State.json("nid", dialog.id), "read_by_me", 1));
            for (State.User member : dialog.members)
                if (member.id != user.id) state.push(member, state.event(2, "data", State.json("nid", dialog.id)));
            state.counterChanged(user, CommonApi.MAIL);
        }

    }

    public static final class Dialog {
        public final int id;
        /** the two sides of a dialog, or a talk's members in the order they joined */
        public final List<State.User> members;
        public boolean talk;
        public int talkId, creator;
        /** a talk's name (its subject) */
        public String name = "";
        /** a talk's avatar: an uploaded file's id, 0 for the standard picture */
        public int avatar;
        /** who added each member but the creator to a talk, and when (epoch seconds) */
        final Map<Integer, long[]> invitedBy = new LinkedHashMap<>();
        /** who left the talk or was removed from it; who turned its notifications off */
        public final Set<Integer> left = new HashSet<>(), muted = new HashSet<>();
        /** each side's folder */
        final Map<Integer, Integer> lists = new LinkedHashMap<>();
        /** when each side last typed, in epoch seconds */
        public final Map<Integer, Long> typing = new LinkedHashMap<>();
        public final List<Message> messages = new ArrayList<>();

        void invited(State.User member, State.User by) {
            if (member.id != creator) invitedBy.put(member.id, new long[]{by.id, System.currentTimeMillis() / 1000});
        }

        Dialog(int id, List<State.User> members) {
            this.id = id;
            this.members = new ArrayList<>(members);
        }

        public boolean has(State.User user) {
            for (State.User member : members)
                if (member.id == user.id) return true;
            return false;
        }

        State.User other(State.User user) {
            for (State.User member : members)
                if (member.id != user.id) return member;
            return user;
        }

        public int list(State.User user) {
            return lists.getOrDefault(user.id, INBOX);
        }

        /** the messages the user still has: not erased by him */
        List<Message> visible(State.User user) {
            List<Message> visible = new ArrayList<>();
            for (Message message : messages)
                if (!message.erased.contains(user.id)) visible.add(message);
            return visible;
        }

        /** the messages shown in the folder: in the garbage only those the user put there, unless the whole dialog is */
        List<Message> shown(State.User user, int list) {
            List<Message> shown = new ArrayList<>();
            for (Message message : visible(user))
                if ((list == GARBAGE && list(user) != GARBAGE) == message.garbage.contains(user.id)) shown.add(message);
            return shown;
        }

        /** the messages to the user that the user has not read */
        public int newCount(State.User user) {
            int count = 0;
            for (Message message : visible(user))
                if (message.unread.contains(user.id)) count++;
            return count;
        }

        long mtime() {
            return messages.isEmpty() ? 0 : messages.get(messages.size() - 1).time;
        }
    }

    public static final class Message {
        public final int id, from, reply;
        public String text;
        final long time = System.currentTimeMillis() / 1000;
        /** who has not read it yet; who marked it favourite, put it in the garbage, erased it */
        public final Set<Integer> unread = new HashSet<>(), favorite = new HashSet<>(), garbage = new HashSet<>(),
                erased = new HashSet<>();
        public final List<Attach> attaches = new ArrayList<>();
        /** a voice message's take, or null */
        public Voice voice;

        Message(int id, int from, String text, int reply) {
            this.id = id;
            this.from = from;
            this.text = text;
            this.reply = reply;
        }
    }

    public static final class Attach {
        public final int id, type;
        public final String name;

        Attach(int id, int type, String name) {
            this.id = id;
            this.type = type;
            this.name = name;
        }
    }

    /** a recorded voice message: its uploaded bytes' size and loudness, and who has played it */
    public static final class Voice {
        public final int id, size;
        /** the loudness of each of up to 32 equal parts of the take, a character a part: 0-9 then a-v (0 to 31) */
        public final String waveform;
        public final Set<Integer> listened = new HashSet<>();

        public Voice(int id, byte[] bytes) {
            this.id = id;
            this.size = bytes.length;
            int parts = Math.min(32, bytes.length), step = bytes.length / parts;
            StringBuilder wave = new StringBuilder();
            for (int part = 0; part < parts; part++) {
                long sum = 0;
                for (int i = part * step; i < (part + 1) * step; i++) sum += Math.abs(bytes[i]);
                wave.append(Character.forDigit((int) (sum * 31 / (128L * step)), 32));
            }
            this.waveform = wave.toString();
        }
    }

    private MailApi() {
    }

    static void register(StubServer server) {
        State state = server.state;
        Mail mail = state.mail;
        mail.server = server;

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
                    if (dialog.has(user) && inFolder(dialog, user, list)
                            && name(dialog, user).toLowerCase(Locale.ROOT).contains(q))
                        found.add(dialog);
                found.sort((a, b) -> Long.compare(b.mtime(), a.mtime()));
                JSONArray contacts = new JSONArray();
                int offset = call.intParam("O", 0), limit = call.intParam("L", 30);
                for (int i = offset; i < found.size() && i < offset + limit; i++)
                    contacts.put(contact(server, found.get(i), user, list));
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

        // a dialog by its id (Contact), or with a user by name (text_addr) or id (User_id)
        server.handle("mail", "findContact", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            Dialog dialog = find(call, mail, user);
            if (dialog == null) return Api.error(3, "Контакт не найден");
            synchronized (mail) {
                return Api.ok().put("contact", contact(server, dialog, user, dialog.list(user)));
            }
        });

        server.handle("mail", "getContactsByIds", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            JSONArray contacts = new JSONArray();
            synchronized (mail) {
                for (Dialog dialog : dialogs(call, mail, user, "CoNtacts"))
                    contacts.put(contact(server, dialog, user, dialog.list(user)));
            }
            return Api.ok().put("contacts", contacts);
        });

        // a dialog's messages in the folder (List), newest first, O and L counted from the newest; a dialog not made
        // yet (Contact 0) has none
        server.handle("mail", "getMessages", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            if (call.intParam("Contact", 0) <= 0) return Api.ok().put("messages", new JSONArray());
            synchronized (mail) {
                Dialog dialog = mail.dialogs.get(call.intParam("Contact", 0));
                if (dialog == null || !dialog.has(user)) return Api.error(3, "Контакт не найден");
                int list = call.intParam("List", dialog.list(user));
                List<Message> shown = dialog.shown(user, list);
                JSONArray messages = new JSONArray();
                int offset = call.intParam("O", 0), limit = call.intParam("L", 30);
                for (int i = shown.size() - 1 - offset, n = 0; i >= 0 && n < limit; i--, n++)
                    messages.put(message(server, dialog, shown.get(i), user, list, true));
                return Api.ok().put("messages", messages).put("contact", contact(server, dialog, user, list));
            }
        });

        // messages by id (MeSsages) as the live events make the app ask for them, with their dialog (Contact, when
        // given, else the one they are in) and, when asked (Uid), a user
        server.handle("mail", "getMessagesByIds", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            synchronized (mail) {
                JSONObject preview = new JSONObject();
                Dialog found = null;
                for (String id : call.param("MeSsages").split(","))
                    for (Dialog dialog : mail.dialogs.values())
                        if (dialog.has(user) && (call.intParam("Contact", 0) <= 0 || dialog.id == call.intParam("Contact", 0)))
                            for (Message message : dialog.visible(user))
                                if (String.valueOf(message.id).equals(id.trim())) {
                                    preview.put(id.trim(), message(server, dialog, message, user, dialog.list(user), true));
                                    found = dialog;
                                }
                JSONObject answer = Api.ok().put("messages_preview", preview);
                if (found != null) answer.put("contact", contact(server, found, user, found.list(user)));
                State.User asked = state.userById(call.intParam("Uid", 0));
                if (asked != null) answer.put("user", new JSONObject().put("id", asked.id).put("name", asked.name).put("gender", 0));
                return answer;
            }
        });

        // the messages to the user in these dialogs (CoNtacts) are read
        server.handle("mail", "markContactsAsRead", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            if (!FriendsApi.ck(call, user)) return Api.error(3, "Неверный CK");
            synchronized (mail) {
                for (Dialog dialog : dialogs(call, mail, user, "CoNtacts")) mail.read(dialog, user);
            }
            return Api.ok();
        });

        server.handle("mail", "resetMailEventsCnt", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            user.counters.put(CommonApi.MAIL, 0);
            return Api.ok();
        });

        // a message to the dialog (Contact), to a user by name (text_addr, or the one name of reCeivers, as a share sends
        // it), or the first one of a new talk with its members (reCeivers, at least two) and subject (Subject);
        // attachments (atT) as "id_type" of uploaded files or shared objects; the answer has the message and the dialog
        server.handle("mail", "sendMessage", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            if (!FriendsApi.ck(call, user)) return Api.error(3, "Неверный CK");
            String text = call.param("texT").trim();
            List<String[]> attachParts = new ArrayList<>();
            for (String attach : call.param("atT").split(","))
                if (attach.matches("\\d+_\\d+")) attachParts.add(attach.split("_"));
            if (text.isEmpty() && attachParts.isEmpty()) return Api.error(3, "Введите текст сообщения");
            Dialog dialog;
            if (call.values("reCeivers").size() > 1 || call.params.containsKey("Subject")) {
                List<State.User> members = new ArrayList<>();
                for (String name : call.param("reCeivers").split(",")) {
                    State.User member = state.user(name.trim());
                    if (member == null) return Api.error(3, "Пользователь " + name.trim() + " не найден");
                    if (member.id != user.id && !members.contains(member)) members.add(member);
                }
                if (members.size() < 2) return Api.error(3, "В разговоре должно быть не меньше двух собеседников");
                String subject = call.param("Subject").trim();
                if (subject.isEmpty()) {
                    StringBuilder names = new StringBuilder(user.name);
                    for (State.User member : members) names.append(", ").append(member.name);
                    subject = names.toString();
                }
                dialog = mail.talk(user, members, subject);
            } else {
                dialog = find(call, mail, user);
                if (dialog == null) return Api.error(3, "Контакт не найден");
            }
            synchronized (mail) {
                if (dialog.left.contains(user.id)) return cantWrite(server, dialog, user);
                Message message = mail.store(dialog, user, text, call.intParam("Reply", 0));
                for (String[] attach : attachParts) {
                    int id = Integer.parseInt(attach[0]);
                    Multipart.FilePart file = Uploads.file(id);
                    message.attaches.add(new Attach(id, Integer.parseInt(attach[1]), file == null ? "file" + id : java.net.URLDecoder.decode(file.fileName, java.nio.charset.StandardCharsets.UTF_8)));
                }
                announce(server, dialog, message, user);
                return Api.ok().put("message", message(server, dialog, message, user, dialog.list(user), true))
                        .put("contact", contact(server, dialog, user, dialog.list(user)));
            }
        });

        // the user types in the dialog (Contact): the other side gets the typing event
        server.handle("mail", "typing", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            synchronized (mail) {
                Dialog dialog = mail.dialogs.get(call.intParam("Contact", 0));
                if (dialog == null || !dialog.has(user)) return Api.error(3, "Контакт не найден");
                dialog.typing.put(user.id, System.currentTimeMillis() / 1000);
                for (State.User member : dialog.members)
                    if (member.id != user.id && !dialog.left.contains(member.id))
                        push(state, member, event(mail, TYPING).put("contact_id", dialog.id)
                                .put("talk_id", dialog.talkId).put("user", user.name));
            }
            return Api.ok();
        });

        // one message (MeSsages) marked favourite or not (Fav), to the garbage or back (Garbage), or erased for the user
        server.handle("mail", "favMessages", call -> messageAction(server, call, MESSAGE_FAV));
        server.handle("mail", "swapMessages", call -> messageAction(server, call, MESSAGE_SWAP));
        server.handle("mail", "eraseMessages", call -> messageAction(server, call, MESSAGE_ERASE));

        // whole dialogs (CoNtacts) to the archive or back (Archive), to spam or back (Spam), to the garbage or back
        // (Garbage), erased; and the garbage emptied
        server.handle("mail", "archiveContacts", call -> contactAction(server, call, CONTACT_ARCHIVE));
        server.handle("mail", "spamContacts", call -> contactAction(server, call, CONTACT_SPAM));
        server.handle("mail", "swapContacts", call -> contactAction(server, call, CONTACT_SWAP));
        server.handle("mail", "eraseContacts", call -> contactAction(server, call, CONTACT_ERASE));
        server.handle("mail", "clearGarbage", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            if (!FriendsApi.ck(call, user)) return Api.error(3, "Неверный CK");
            synchronized (mail) {
                for (Dialog dialog : mail.dialogs.values())
                    if (dialog.has(user))
                        for (Message message : dialog.messages)
                            if (dialog.list(user) == GARBAGE || message.garbage.contains(user.id)) message.erased.add(user.id);
                for (Dialog dialog : mail.dialogs.values())
                    if (dialog.has(user) && dialog.list(user) == GARBAGE) dialog.lists.put(user.id, INBOX);
                push(state, user, event(mail, CLEAR_GARBAGE));
            }
            return Api.ok();
        });

        // a talk's line under its name in the toolbar
        server.handle("mail", "getTalkSubtitle", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            synchronized (mail) {
                Dialog talk = talk(call, mail, user);
                if (talk == null) return Api.error(3, "Разговор не найден");
                int count = talk.members.size() - talk.left.size();
                return Api.ok().put("subtitle", count + " " + plural(count, "участник", "участника", "участников"));
            }
        });

        // a talk's members a page at a time (O, L); with Info the talk's settings and its first members
        server.handle("mail", "getTalkMembers", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            synchronized (mail) {
                Dialog talk = talk(call, mail, user);
                if (talk == null) return Api.error(3, "Разговор не найден");
                if (call.intParam("Info", 0) == 1) return talkInfo(server, talk, user);
                JSONArray members = new JSONArray();
                int offset = call.intParam("O", 0), limit = call.intParam("L", 30);
                for (int i = offset; i < talk.members.size() && i < offset + limit; i++)
                    members.put(member(server, talk, talk.members.get(i), user));
                return Api.ok().put("members", members).put("count", talk.members.size());
            }
        });

        // more members (reCeivers) to a talk; with Info the answer is the members as the settings show them
        server.handle("mail", "addTalkMembers", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            synchronized (mail) {
                Dialog talk = talk(call, mail, user);
                if (talk == null || talk.left.contains(user.id)) return Api.error(3, "Вы не участвуете в разговоре");
                for (String name : call.param("reCeivers").split(",")) {
                    State.User member = state.user(name.trim());
                    if (member == null) return Api.error(3, "Пользователь " + name.trim() + " не найден");
                    if (!talk.has(member)) talk.members.add(member);
                    if (talk.left.remove(member.id) || !talk.invitedBy.containsKey(member.id)) talk.invited(member, user);
                }
                return call.intParam("Info", 0) == 1 ? talkInfo(server, talk, user) : Api.ok();
            }
        });

        // the creator removes a member (Member) from the talk
        server.handle("mail", "deleteTalkMember", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            if (!FriendsApi.ck(call, user)) return Api.error(3, "Неверный CK");
            synchronized (mail) {
                Dialog talk = talk(call, mail, user);
                if (talk == null) return Api.error(3, "Разговор не найден");
                if (talk.creator != user.id) return Api.error(3, "Удалять собеседников может только создатель разговора");
                State.User member = state.userById(call.intParam("Member", 0));
                if (member == null || !talk.has(member) || member.id == user.id) return Api.error(3, "Собеседник не найден");
                talk.left.add(member.id);
                push(state, member, event(mail, TALK_LEAVE).put("data", new JSONObject().put("contact_id", talk.id)
                        .put("can_write_error", "Вас удалили из разговора")));
                return Api.ok();
            }
        });

        // the creator renames the talk (Name); each member's app asks getInfoByTalkId then
        server.handle("mail", "talkNameEdit", call -> talkEdit(server, call, talk -> {
            String name = call.param("Name").trim();
            if (name.isEmpty()) return Api.error(3, "Введите название разговора");
            talk.name = name;
            return null;
        }));

        // the creator sets an uploaded picture (File_id) as the talk's avatar, or drops it
        server.handle("mail", "talkAvatarEdit", call -> talkEdit(server, call, talk -> {
            if (Uploads.file(call.intParam("File_id", 0)) == null) return Api.error(3, "Файл не найден");
            talk.avatar = call.intParam("File_id", 0);
            return null;
        }));
        server.handle("mail", "talkAvatarDelete", call -> talkEdit(server, call, talk -> {
            talk.avatar = 0;
            return null;
        }));

        // the talk's name and avatar by its talk id (Talk), as the talk-change event makes the app ask
        server.handle("mail", "getInfoByTalkId", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            synchronized (mail) {
                for (Dialog talk : mail.dialogs.values())
                    if (talk.talk && talk.talkId == call.intParam("Talk", 0) && talk.has(user))
                        return Api.ok().put("contactId", talk.id).put("name", talk.name)
                                .put("avatar", new JSONObject().put("previewURL", avatarUrl(server, talk, user)));
            }
            return Api.error(3, "Разговор не найден");
        });

        // the talk's notifications on or off (Notify) for the user, by its talk id (Talk)
        server.handle("mail", "talkNotifications", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            if (!FriendsApi.ck(call, user)) return Api.error(3, "Неверный CK");
            synchronized (mail) {
                for (Dialog talk : mail.dialogs.values())
                    if (talk.talk && talk.talkId == call.intParam("Talk", 0) && talk.has(user)) {
                        if (call.intParam("Notify", 1) == 1) talk.muted.remove(user.id);
                        else talk.muted.add(user.id);
                        return Api.ok();
                    }
            }
            return Api.error(3, "Разговор не найден");
        });

        // the talk's messages so far are gone for the user
        server.handle("mail", "clearTalk", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            if (!FriendsApi.ck(call, user)) return Api.error(3, "Неверный CK");
            synchronized (mail) {
                Dialog talk = talk(call, mail, user);
                if (talk == null) return Api.error(3, "Разговор не найден");
                for (Message message : talk.messages) message.erased.add(user.id);
                push(state, user, event(mail, TALK_CLEAR).put("contactId", talk.id));
                return Api.ok();
            }
        });

        // the user leaves the talk: he keeps it but can't write there any more
        server.handle("mail", "leaveTalk", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            if (!FriendsApi.ck(call, user)) return Api.error(3, "Неверный CK");
            synchronized (mail) {
                Dialog talk = talk(call, mail, user);
                if (talk == null) return Api.error(3, "Разговор не найден");
                talk.left.add(user.id);
                return Api.ok().put("can_write_error", "Вы покинули разговор");
            }
        });

        // the files sent in a dialog, of one type (T), a page at a time
        server.handle("mail", "getContactAttaches", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            synchronized (mail) {
                Dialog dialog = mail.dialogs.get(call.intParam("Contact", 0));
                if (dialog == null || !dialog.has(user)) return Api.error(3, "Контакт не найден");
                List<JSONObject> found = new ArrayList<>();
                for (Message message : dialog.visible(user))
                    for (Attach attach : message.attaches)
                        if (attach.type == call.intParam("T", FILE)) found.add(attach(server, attach));
                JSONArray attaches = new JSONArray();
                int offset = call.intParam("O", 0), limit = call.intParam("L", 30);
                for (int i = offset; i < found.size() && i < offset + limit; i++) attaches.put(found.get(i));
                return Api.ok().put("attaches", attaches).put("count", found.size());
            }
        });

        // a recorded voice message (the file myFile) to the dialog (Id): it is a message of its own
        server.handle("mail", "uploadVoice", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            if (!FriendsApi.ck(call, user)) return Api.error(3, "Неверный CK");
            if (!(call.params.get("myFile") instanceof Multipart.FilePart)) return Api.error(12, "Файл не передан");
            Multipart.FilePart file = (Multipart.FilePart) call.params.get("myFile");
            if (file.bytes.length == 0) return Api.error(3, "Запись пуста");
            synchronized (mail) {
                Dialog dialog = mail.dialogs.get(call.intParam("Id", 0));
                if (dialog == null || !dialog.has(user)) return Api.error(3, "Контакт не найден");
                if (dialog.left.contains(user.id)) return cantWrite(server, dialog, user);
                Message message = mail.store(dialog, user, "", 0);
                message.voice = new Voice(message.id, file.bytes);
                announce(server, dialog, message, user);
                return Api.ok().put("voice", voice(server, message, user));
            }
        });

        // the user played a voice message sent to him
        server.handle("mail", "setListened", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            if (!FriendsApi.ck(call, user)) return Api.error(3, "Неверный CK");
            synchronized (mail) {
                for (Dialog dialog : mail.dialogs.values())
                    if (dialog.has(user))
                        for (Message message : dialog.messages)
                            if (message.voice != null && message.voice.id == call.intParam("Voice", 0)) {
                                message.voice.listened.add(user.id);
                                return Api.ok();
                            }
            }
            return Api.error(3, "Сообщение не найдено");
        });

        // whom the user can write to: his friends and those he has dialogs with, or anyone found by name (sq)
        server.handle("user_groups", "mailList", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            String sq = call.param("sq").trim().toLowerCase(Locale.ROOT);
            Set<State.User> found = new LinkedHashSet<>();
            synchronized (mail) {
                for (State.User other : state.users.values()) {
                    if (other.id == user.id) continue;
                    boolean known = state.friends.areFriends(user, other);
                    for (Dialog dialog : mail.dialogs.values())
                        if (!dialog.talk && dialog.has(user) && dialog.has(other) && !dialog.messages.isEmpty()) known = true;
                    if (sq.isEmpty() ? known : other.name.toLowerCase(Locale.ROOT).contains(sq)) found.add(other);
                }
            }
            List<State.User> users = new ArrayList<>(found);
            JSONArray page = new JSONArray();
            int offset = call.intParam("O", 0), limit = call.intParam("L", 30);
            for (int i = offset; i < users.size() && i < offset + limit; i++)
                page.put(new JSONObject().put("id", users.get(i).id).put("name", users.get(i).name)
                        .put("avatar", new JSONObject().put("previewURL", "https://" + server.host() + "/i/avatar/" + users.get(i).id + ".png")));
            return Api.ok().put("users", page).put("count", users.size());
        });

        // a user by nick (user), as the new contact's form looks it up
        server.handle("mysite", "getUser", call -> {
            if (call.user() == null) return Api.authRequired();
            State.User found = state.user(call.param("user").trim());
            if (found == null) return Api.error(3, "Пользователь не найден");
            return Api.ok().put("user_id", found.id).put("name", found.name)
                    .put("avatar", "https://" + server.host() + "/i/avatar/" + found.id + ".png");
        });
    }

    private interface TalkChange {
        /** changes the talk; an error answer, or null when done */
        JSONObject apply(Dialog talk) throws JSONException;
    }

    /** a change of the talk (Contact) that only its creator may make; the members get the talk-change event */
    private static JSONObject talkEdit(StubServer server, Api.Call call, TalkChange change) throws JSONException {
        State.User user = call.user();
        if (user == null) return Api.authRequired();
        if (!FriendsApi.ck(call, user)) return Api.error(3, "Неверный CK");
        Mail mail = server.state.mail;
        synchronized (mail) {
            Dialog talk = talk(call, mail, user);
            if (talk == null) return Api.error(3, "Разговор не найден");
            if (talk.creator != user.id) return Api.error(3, "Изменять разговор может только его создатель");
            JSONObject error = change.apply(talk);
            if (error != null) return error;
            for (State.User member : talk.members)
                if (!talk.left.contains(member.id)) push(server.state, member, event(mail, TALK_CHANGE).put("talkId", talk.talkId));
            return Api.ok().put("avatar", new JSONObject().put("previewURL", avatarUrl(server, talk, user)));
        }
    }

    private static JSONObject messageAction(StubServer server, Api.Call call, int act) throws JSONException {
        State.User user = call.user();
        if (user == null) return Api.authRequired();
        if (!FriendsApi.ck(call, user)) return Api.error(3, "Неверный CK");
        Mail mail = server.state.mail;
        synchronized (mail) {
            int done = 0;
            for (String id : call.param("MeSsages").split(","))
                for (Dialog dialog : mail.dialogs.values())
                    if (dialog.has(user))
                        for (Message message : dialog.visible(user))
                            if (String.valueOf(message.id).equals(id.trim())) {
                                JSONObject data = message(server, dialog, message, user, dialog.list(user), true);
                                if (act == MESSAGE_FAV) {
                                    boolean fav = call.intParam("Fav", 1) == 1;
                                    if (fav) message.favorite.add(user.id);
                                    else message.favorite.remove(user.id);
                                    data.put("favorite", fav).put("fav", fav ? 1 : 0);
                                } else if (act == MESSAGE_SWAP) {
                                    boolean garbage = call.intParam("Garbage", 1) == 1;
                                    if (garbage) message.garbage.add(user.id);
                                    else message.garbage.remove(user.id);
                                    data.put("garbage", garbage ? 1 : 0);
                                } else {
                                    message.erased.add(user.id);
                                }
                                push(server.state, user, event(mail, act).put("data", data));
                                done++;
                            }
            return done == 0 ? Api.error(3, "Сообщение не найдено") : Api.ok();
        }
    }

    private static JSONObject contactAction(StubServer server, Api.Call call, int act) throws JSONException {
        State.User user = call.user();
        if (user == null) return Api.authRequired();
        if (!FriendsApi.ck(call, user)) return Api.error(3, "Неверный CK");
        Mail mail = server.state.mail;
        synchronized (mail) {
            List<Dialog> dialogs = dialogs(call, mail, user, "CoNtacts");
            if (dialogs.isEmpty()) return Api.error(3, "Контакт не найден");
            for (Dialog dialog : dialogs) {
                JSONObject data = contact(server, dialog, user, dialog.list(user));
                if (act == CONTACT_ARCHIVE) {
                    boolean archive = call.intParam("Archive", 1) == 1;
                    dialog.lists.put(user.id, archive ? ARCHIVE : INBOX);
                    data.put("archive", archive ? 1 : 0);
                } else if (act == CONTACT_SPAM) {
                    if (dialog.talk) return Api.error(3, "Разговор нельзя отправить в спам");
                    boolean spam = call.intParam("Spam", 1) == 1;
                    dialog.lists.put(user.id, spam ? SPAM : INBOX);
                    data.put("spam", spam ? 1 : 0);
                } else if (act == CONTACT_SWAP) {
                    boolean garbage = call.intParam("Garbage", 1) == 1;
                    dialog.lists.put(user.id, garbage ? GARBAGE : INBOX);
                    data.put("garbage", garbage ? 1 : 0);
                } else {
                    for (Message message : dialog.messages) message.erased.add(user.id);
                    dialog.lists.put(user.id, INBOX);
                    data = new JSONObject().put("nid", dialog.id);
                }
                push(server.state, user, event(mail, act).put("data", data));
            }
            return Api.ok();
        }
    }

    /**
     * The new message reaches the other members (act 1, with what its notification shows; then their mail counter, act
     * 21) and the sender's other devices (act 18).
     */
    private static void announce(StubServer server, Dialog dialog, Message message, State.User from) throws JSONException {
        for (State.User member : dialog.members) {
            if (dialog.left.contains(member.id)) continue;
            JSONObject data = message(server, dialog, message, member, dialog.list(member), true);
            data.getJSONObject("contact").put("spam", dialog.list(member) == SPAM ? 1 : 0);
            if (member.id == from.id) {
                push(server.state, member, event(server.state.mail, NEW_SELF_MESSAGE).put("data", data));
            } else {
                int unreadDialogs = 0;
                for (Dialog d : server.state.mail.dialogs.values())
                    if (d.has(member) && d.newCount(member) > 0) unreadDialogs++;
                push(server.state, member, event(server.state.mail, NEW_MESSAGE).put("data", data.put("new_cnt", unreadDialogs))
                        .put("notification", State.json("id", String.valueOf(message.id), "title", from.name,
                                "message", message.text, "ticker", "Новое сообщение от " + from.name,
                                "url", "https://" + server.host() + "/mail/message_list/?Contact=" + dialog.id)));
                server.state.counterChanged(member, CommonApi.MAIL);
            }
        }
    }

    /** a user who left the talk, or was removed from it, can't write there */
    private static JSONObject cantWrite(StubServer server, Dialog talk, State.User user) throws JSONException {
        return Api.error(3, "Вы не участвуете в разговоре").put("cwe", 6);
    }

    private static JSONObject event(Mail mail, int act) {
        return mail.state.event(act);
    }

    private static void push(State state, State.User user, JSONObject event) {
        state.push(user, event);
    }

    private static boolean inFolder(Dialog dialog, State.User user, int list) {
        if (dialog.visible(user).isEmpty()) return false;
        if (list == GARBAGE) return dialog.list(user) == GARBAGE || !dialog.shown(user, GARBAGE).isEmpty();
        return dialog.list(user) == list;
    }

    private static Dialog find(Api.Call call, Mail mail, State.User user) {
        int id = call.intParam("Contact", 0);
        if (id > 0) synchronized (mail) {
            Dialog dialog = mail.dialogs.get(id);
            return dialog != null && dialog.has(user) ? dialog : null;
        }
        State.User other = call.intParam("User_id", 0) > 0 ? call.server.state.userById(call.intParam("User_id", 0))
                : call.server.state.user(call.param(call.param("text_addr").isEmpty() ? "reCeivers" : "text_addr").trim());
        return other == null || other.id == user.id ? null : mail.dialog(user, other);
    }

    /** the talk of the request (Contact) that the user is in */
    private static Dialog talk(Api.Call call, Mail mail, State.User user) {
        Dialog dialog = mail.dialogs.get(call.intParam("Contact", 0));
        return dialog != null && dialog.talk && dialog.has(user) ? dialog : null;
    }

    /** the user's dialogs named in a list of ids (key) */
    private static List<Dialog> dialogs(Api.Call call, Mail mail, State.User user, String key) {
        List<Dialog> found = new ArrayList<>();
        for (String id : call.param(key).split(",")) {
            Dialog dialog = id.trim().matches("\\d+") ? mail.dialogs.get(Integer.parseInt(id.trim())) : null;
            if (dialog != null && dialog.has(user)) found.add(dialog);
        }
        return found;
    }

    private static String name(Dialog dialog, State.User user) {
        return dialog.talk ? dialog.name : dialog.other(user).name;
    }

    private static String avatarUrl(StubServer server, Dialog talk, State.User user) {
        String site = "https://" + server.host() + "/i/";
        if (!talk.talk) return site + "avatar/" + talk.other(user).id + ".png";
        return talk.avatar > 0 ? site + "files/" + talk.avatar + ".png" : site + "talk.png";
    }

    /** the dialog as the user sees it in a folder: the other side or the talk, counts, the last message, actions */
    private static JSONObject contact(StubServer server, Dialog dialog, State.User user, int list) throws JSONException {
        State.User other = dialog.other(user);
        long now = System.currentTimeMillis() / 1000;
        int in = 0;
        for (Message message : dialog.visible(user))
            if (message.from != user.id) in++;
        JSONObject contact = new JSONObject()
                .put("nid", dialog.id)
                .put("name", name(dialog, user))
                .put("list", dialog.list(user))
                .put("new_cnt", dialog.newCount(user))
                .put("in_cnt", in)
                .put("mtime", dialog.mtime())
                .put("actions", contactActions(server, dialog, user));
        if (dialog.talk) {
            contact.put("talk", true).put("talk_id", dialog.talkId).put("avatar", avatarUrl(server, dialog, user));
            if (dialog.left.contains(user.id)) contact.put("cwe", 6).put("cwe_reason", "Вы не участвуете в разговоре");
        } else {
            contact.put("user_id", other.id).put("online", now - other.lastSeen < 300).put("last_time", other.lastSeen);
        }
        List<Message> shown = dialog.shown(user, list);
        if (!shown.isEmpty())
            contact.put("last_message", message(server, dialog, shown.get(shown.size() - 1), user, list, false));
        return contact;
    }

    /** what the user can do with the whole dialog in its folder */
    private static JSONArray contactActions(StubServer server, Dialog dialog, State.User user) throws JSONException {
        JSONArray actions = new JSONArray();
        switch (dialog.list(user)) {
            case GARBAGE:
                action(server, actions, user, "Восстановить", "swapContacts", "Garbage=0", "ic_ok", true);
                action(server, actions, user, "Стереть", "eraseContacts", "", "ic_close", true);
                action(server, actions, user, "Очистить корзину", "clearGarbage", "", "ic_remove_new", true);
                return actions;
            case ARCHIVE:
                action(server, actions, user, "Из архива", "archiveContacts", "Archive=0", "ic_folder_small", true);
                break;
            case SPAM:
                action(server, actions, user, "Не спам", "spamContacts", "Spam=0", "ic_ok", true);
                break;
            default:
                action(server, actions, user, "В архив", "archiveContacts", "Archive=1", "ic_folder_small", true);
                if (!dialog.talk) action(server, actions, user, "В спам", "spamContacts", "Spam=1", "ic_warning_light", true);
        }
        action(server, actions, user, "Удалить", "swapContacts", "Garbage=1", "ic_remove", true);
        return actions;
    }

    /** what the user can do with one message where it is shown */
    private static JSONArray messageActions(StubServer server, Message message, State.User user, int list) throws JSONException {
        JSONArray actions = new JSONArray();
        if (message.garbage.contains(user.id) || list == GARBAGE) {
            if (message.garbage.contains(user.id)) action(server, actions, user, "Восстановить", "swapMessages", "Garbage=0", "ic_ok", false);
            action(server, actions, user, "Стереть", "eraseMessages", "", "ic_close", false);
        } else {
            boolean fav = message.favorite.contains(user.id);
            action(server, actions, user, fav ? "Убрать из избранного" : "В избранное", "favMessages", fav ? "Fav=0" : "Fav=1", "ic_fav", false);
            action(server, actions, user, "Удалить", "swapMessages", "Garbage=1", "ic_remove", false);
        }
        return actions;
    }

    /** an action as the app's menus read it: its name and icon, and the call (url, method and fields) that does it */
    private static void action(StubServer server, JSONArray actions, State.User user, String name, String method, String post,
                               String icon, boolean remove) throws JSONException {
        actions.put(new JSONObject().put("name", name).put("icon", icon).put("url", "https://" + server.host() + "/api/mail/")
                .put("post", "method=" + method + (post.isEmpty() ? "" : "&" + post) + "&CK=" + user.attributes().getString("CK"))
                .put("remove", remove ? 1 : 0));
    }

    private static JSONObject message(StubServer server, Dialog dialog, Message message, State.User user, int list, boolean full)
            throws JSONException {
        boolean unread = message.from == user.id ? !message.unread.isEmpty() : message.unread.contains(user.id);
        JSONObject json = new JSONObject()
                .put("nid", message.id)
                .put("text", message.voice != null && message.text.isEmpty() ? "Голосовое сообщение" : message.text)
                .put("date", date(message.time))
                .put("received", message.from != user.id)
                .put("unread", unread)
                .put("favorite", message.favorite.contains(user.id));
        if (full) {
            json.put("contact", new JSONObject().put("nid", dialog.id).put("name", name(dialog, user)).put("talk", dialog.talk)
                    .put("talk_id", dialog.talkId));
            for (Message replied : dialog.messages)
                if (replied.id == message.reply) json.put("reply", message(server, dialog, replied, user, list, false));
            if (dialog.talk && message.from != user.id) {
                State.User from = server.state.userById(message.from);
                json.put("talker", new JSONObject().put("id", from.id).put("name", from.name)
                        .put("siteLink", "https://" + server.host() + "/mysite/index/" + from.name + "/")
                        .put("onlineStatus", ChatApi.onlineStatus(server, from)));
            }
            if (!message.attaches.isEmpty()) {
                JSONArray attaches = new JSONArray();
                for (Attach attach : message.attaches) attaches.put(attach(server, attach));
                json.put("attaches", new JSONObject().put("list", attaches));
            }
            if (message.voice != null) json.put("voice", voice(server, message, user));
            json.put("actions", messageActions(server, message, user, list));
        }
        return json;
    }

    /** an attachment as the app reads a file's widget */
    private static JSONObject attach(StubServer server, Attach attach) throws JSONException {
        String site = "https://" + server.host() + "/";
        int dot = attach.name.lastIndexOf('.');
        JSONObject json = new JSONObject().put("nid", attach.id).put("type", attach.type)
                .put("filename", dot > 0 ? attach.name.substring(0, dot) : attach.name)
                .put("fileext", dot > 0 ? attach.name.substring(dot + 1) : "")
                .put("URL", site + "files/view/" + attach.id + "/");
        if (attach.type == PICTURE)
            json.put("link", site + "i/files/" + attach.id + ".png").put("thumbLink", site + "i/files/" + attach.id + ".png")
                    .put("fullLink", site + "i/files/" + attach.id + ".png")
                    .put("width", 150).put("height", 150);
        if (attach.type == Uploads.VIDEO && Uploads.get(attach.id) != null) FilesApi.play(server, Uploads.get(attach.id), json);
        if (attach.type == EXTERNAL_VIDEO) json.put("url", attach.name);
        if (attach.type == Uploads.MUSIC && Uploads.get(attach.id) != null) json.put("downloadLink", Uploads.url(server, Uploads.get(attach.id)));
        return json;
    }

    /** a voice message as VoiceModel reads it */
    private static JSONObject voice(StubServer server, Message message, State.User user) throws JSONException {
        String url = "https://" + server.host() + "/voice/" + message.voice.id + ".mp3";
        return new JSONObject().put("id", message.voice.id).put("duration", 1).put("duration_str", "0:01")
                .put("received", message.from != user.id)
                .put("unlistened", message.from != user.id && !message.voice.listened.contains(user.id))
                .put("url_mp3", url).put("download_url", url).put("sizeMP3", message.voice.size).put("waveform", message.voice.waveform)
                .put("date", date(message.time));
    }

    /** a talk's settings as the user sees them: the creator may rename it and change its avatar */
    private static JSONObject talkInfo(StubServer server, Dialog talk, State.User user) throws JSONException {
        JSONArray members = new JSONArray();
        for (int i = 0; i < talk.members.size() && i < TALK_SETTINGS_MEMBERS; i++)
            members.put(member(server, talk, talk.members.get(i), user));
        int attaches = 0;
        for (Message message : talk.visible(user)) attaches += message.attaches.size();
        return Api.ok()
                .put("title", talk.name)
                .put("avatar", new JSONObject().put("url", avatarUrl(server, talk, user)).put("width", 80).put("height", 80))
                .put("no_avatar", talk.avatar == 0)
                .put("creator", talk.creator == user.id)
                .put("notify", !talk.muted.contains(user.id))
                .put("attaches_cnt", attaches)
                .put("members", members)
                .put("allMembersText", "Все участники (" + talk.members.size() + ")");
    }

    /** a talk member as the members' rows show him; the creator may remove the others */
    private static JSONObject member(StubServer server, Dialog talk, State.User member, State.User viewer) throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        boolean left = talk.left.contains(member.id);
        JSONObject json = new JSONObject()
                .put("nid", member.id)
                .put("name", member.name)
                .put("avatar", new JSONObject().put("url", "https://" + server.host() + "/i/avatar/" + member.id + ".png")
                        .put("width", 40).put("height", 40))
                .put("url", "https://" + server.host() + "/mysite/index/" + member.name + "/")
                .put("online_status", ChatApi.onlineStatus(server, member))
                .put("grant", member.id == talk.creator ? "(создатель)" : "")
                .put("last_visit", FriendsApi.online(member, now) ? "" : FriendsApi.lastVisit(member, now))
                .put("inactive", left)
                .put("inactive_text", left ? "Не участвует в разговоре" : "")
                .put("can_delete", viewer.id == talk.creator && member.id != viewer.id && !left)
                .put("delete_id", member.id);
        long[] invited = talk.invitedBy.get(member.id);
        State.User by = invited == null ? null : server.state.userById((int) invited[0]);
        if (by != null) json.put("mail_invite_info", "Пригласил <a href=\"https://" + server.host() + "/mysite/index/" + by.name + "/\">"
                + by.name + "</a> " + date(invited[1]));
        return json;
    }

    private static String plural(int n, String one, String few, String many) {
        int mod10 = n % 10, mod100 = n % 100;
        if (mod10 == 1 && mod100 != 11) return one;
        if (mod10 >= 2 && mod10 <= 4 && (mod100 < 12 || mod100 > 14)) return few;
        return many;
    }

    private static String date(long time) {
        long now = System.currentTimeMillis() / 1000;
        return new SimpleDateFormat(now - time < 86400 ? "HH:mm" : "dd.MM.yy HH:mm", Locale.ROOT).format(new Date(time * 1000));
    }
}
