/*
 * Part of the stand-in server: messaging. contacts.php, chat.php and broadcast.php
 * (messaging.example and api.example, app_api/v1.2/msg_api/) and the background sync's sync.php
 * (portal.example, mobile_api/v1.2/msg_api/). It keeps each user's contacts, the messages
 * between users, each user's broadcast lists with their members and messages, and sends every
 * user the alerts and infos of stubs/data/notices.txt. Every name and text goes out encrypted
 * with the receiving user's key.
 */
package stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagingApi {
    static final String PATH = "/app_api/v1.2/msg_api/";

    /** A message from one user to another. */
    static class Message {
        int id;
        Users.User from;
        Users.User to;
        String text;
        String sentAt;
        String readAt = "";
        /** The message of the recipient's that this one answers, or 0. */
        int replyTo;
    }

    /** A broadcast list of its owner's: members by username, with the time each was added. */
    static class BroadcastList {
        Users.User owner;
        String name;
        Map<String, String> members = new LinkedHashMap<>();
    }

    static class ListMessage {
        int id;
        BroadcastList list;
        String text;
        String sentAt;
    }

    /** An alert or info of notices.txt. */
    static class Notice {
        String kind;
        String id;
        String sentAt;
        String from;
        String text;
    }

    static final List<Message> MESSAGES = new ArrayList<>();
    /** Each user's contacts (by user id): username to alias. */
    static final Map<String, Map<String, String>> CONTACTS = new HashMap<>();
    static final List<BroadcastList> LISTS = new ArrayList<>();
    static final List<ListMessage> LIST_MESSAGES = new ArrayList<>();
    static final List<Notice> NOTICES = new ArrayList<>();
    /** The infos each user's sync has had (by user id). */
    static final Map<String, Set<String>> INFOS_SENT = new HashMap<>();
    static int lastMessageId;
    static int lastListMessageId;

    static void register() throws Exception {
        for (String line : StubServer.data("notices.txt")) {
            String[] fields = line.split("\\|", 5);
            if (line.startsWith("#") || fields.length < 5)
                continue;
            Notice notice = new Notice();
            notice.kind = fields[0];
            notice.id = fields[1];
            notice.sentAt = fields[2];
            notice.from = fields[3];
            notice.text = fields[4];
            NOTICES.add(notice);
        }
        for (String host : new String[]{"messaging.example", "api.example"}) {
            StubServer.on(host + PATH + "contacts.php", MessagingApi::contacts);
            StubServer.on(host + PATH + "broadcast.php", MessagingApi::broadcast);
        }
        StubServer.on("messaging.example" + PATH + "chat.php", MessagingApi::chat);
        StubServer.on("portal.example/mobile_api/v1.2/msg_api/sync.php", MessagingApi::sync);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    static String enc(Users.User user, String text) {
        return Crypto.encrypt(text, user.key);
    }

    /** The text the user encrypted, or null. */
    static String dec(Users.User user, String text) {
        return text.isEmpty() ? null : Crypto.decrypt(text, user.key);
    }

    static StubServer.Reply done(boolean ok, String message) throws Exception {
        return StubServer.Reply.json(new JSONObject().put("1D3C", String.valueOf(ok)).put("D57C", message));
    }

    static Map<String, String> contactsOf(Users.User user) {
        return CONTACTS.computeIfAbsent(user.id, id -> new LinkedHashMap<>());
    }

    static synchronized StubServer.Reply contacts(StubServer.Call call) throws Exception {
        Users.User user = Users.of(call);
        if (user == null)
            return StubServer.Reply.json(new JSONObject().put("1D3F", "false").put("1D3C", "false").put("D57C", "Unknown user"));
        Map<String, String> contacts = contactsOf(user);
        String username = dec(user, call.get("second_Value"));
        String alias = dec(user, call.get("third_Value"));
        switch (call.get("first_Value")) {
            case "get":
                JSONArray list = new JSONArray();
                for (Map.Entry<String, String> contact : contacts.entrySet())
                    list.put(new JSONObject().put("first", enc(user, contact.getKey())).put("second", enc(user, contact.getValue())).put("third", "1"));
                return StubServer.Reply.json(new JSONObject().put("1D3F", "true").put("7D8E", list));
            case "fetch":
                // the typed text comes plain, and so do the usernames that contain it
                JSONArray names = new JSONArray();
                String typed = call.get("second_Value").toLowerCase(Locale.ROOT);
                for (Users.User other : Users.BY_ID.values())
                    if (other != user && other.username.toLowerCase(Locale.ROOT).contains(typed))
                        names.put(other.username);
                return StubServer.Reply.json(new JSONObject().put("7D8C", names));
            case "check":
                return done(username != null && Users.byUsername(username) != null, "");
            case "add":
                if (username == null || alias == null || alias.trim().isEmpty())
                    return done(false, "Enter a username and an alias");
                if (Users.byUsername(username) == null)
                    return done(false, "No user is named " + username);
                if (username.equals(user.username))
                    return done(false, "You cannot add yourself");
                if (contacts.containsKey(username))
                    return done(false, username + " is already a contact");
                contacts.put(username, alias);
                return done(true, "Saved");
            case "edit":
                if (username == null || !contacts.containsKey(username) || alias == null)
                    return done(false, "This user is not in your contacts");
                contacts.put(username, alias);
                return done(true, "Saved");
            case "delete":
                if (username == null || contacts.remove(username) == null)
                    return done(false, "This user is not in your contacts");
                return done(true, "Deleted");
            default:
                return done(false, "Unknown request");
        }
    }

    static void send(Users.User from, Users.User to, String text) {
        Message message = new Message();
        message.id = ++lastMessageId;
        message.from = from;
        message.to = to;
        message.text = text;
        message.sentAt = now();
        // it answers the newest message its recipient sent its sender
        for (Message earlier : MESSAGES)
            if (earlier.from == to && earlier.to == from)
                message.replyTo = earlier.id;
        MESSAGES.add(message);
    }

    /** A message as its user sees it: "S" sent or "R" received, with the other user's name. */
    static Object[] fields(Message message, Users.User viewer) {
        Users.User other = message.from == viewer ? message.to : message.from;
        return new Object[]{message.id, enc(viewer, other.username), enc(viewer, message.text), message.from == viewer ? "S" : "R",
                enc(viewer, message.from.username), message.sentAt, "", message.readAt};
    }

    static synchronized StubServer.Reply chat(StubServer.Call call) throws Exception {
        Users.User user = Users.of(call);
        if (user == null)
            return StubServer.Reply.json(new JSONObject().put("success", "false").put("message", "Unknown user"));
        String text = dec(user, call.get("second_Value"));
        String first = dec(user, call.get("first_Value"));
        if (call.get("fifth_Value").equals("multi")) {
            // the recipients' stored usernames, in the form "[u1, u2]"
            int sent = 0;
            if (first != null && text != null && first.length() > 2)
                for (String name : first.substring(1, first.length() - 1).split(", ")) {
                    Users.User to = Users.byUsername(String.valueOf(dec(user, name)));
                    if (to != null) {
                        send(user, to, text);
                        sent++;
                    }
                }
            return StubServer.Reply.json(new JSONObject().put("message", sent == 0 ? "Failed to send" : "Sent to " + sent + " contact(s)"));
        }
        // the other user of the chat; none for the notifications feed
        Users.User partner = first == null ? null : Users.byUsername(first);
        switch (call.get("fifth_Value")) {
            case "wizard":
                if (partner == null)
                    return StubServer.Reply.json(new JSONObject().put("success", "false"));
                int after = Integer.parseInt(call.get("second_Value"));
                JSONArray rows = new JSONArray();
                String[] keys = {"msg_id", "sender", "msg", "flag", "created_by", "sent_at", "exp_dt", "read_dt_tm"};
                for (Message message : MESSAGES)
                    if (message.id > after && (message.from == user && message.to == partner || message.from == partner && message.to == user)) {
                        JSONObject row = new JSONObject();
                        Object[] fields = fields(message, user);
                        for (int i = 0; i < keys.length; i++)
                            row.put(keys[i], fields[i]);
                        rows.put(row);
                    }
                return StubServer.Reply.json(new JSONObject().put("success", "true").put("data", rows));
            case "shambho":
                if (partner == null || text == null)
                    return StubServer.Reply.json(new JSONObject().put("message", "Not sent: no such user"));
                send(user, partner, text);
                return StubServer.Reply.json(new JSONObject().put("message", "Sent"));
            default:
                // the chat was opened: the partner's messages to this user are read now
                if (partner != null)
                    for (Message message : MESSAGES)
                        if (message.from == partner && message.to == user && message.readAt.isEmpty())
                            message.readAt = now();
                return StubServer.Reply.json(new JSONObject().put("success", String.valueOf(partner != null)));
        }
    }

    static BroadcastList listOf(Users.User owner, String name) {
        for (BroadcastList list : LISTS)
            if (list.owner == owner && list.name.equals(name))
                return list;
        return null;
    }

    static synchronized StubServer.Reply broadcast(StubServer.Call call) throws Exception {
        Users.User user = Users.of(call);
        if (user == null)
            return StubServer.Reply.json(new JSONObject().put("1D3F", "false").put("1D3C", "false").put("D57C", "Unknown user"));
        String second = dec(user, call.get("second_Value"));
        String third = dec(user, call.get("third_Value"));
        BroadcastList list;
        switch (call.get("first_Value")) {
            case "get":
                JSONArray names = new JSONArray();
                JSONObject members = new JSONObject();
                for (BroadcastList each : LISTS)
                    if (each.owner == user) {
                        JSONArray memberList = new JSONArray();
                        for (Map.Entry<String, String> member : each.members.entrySet())
                            memberList.put(new JSONObject().put("11", enc(user, member.getKey())).put("22", member.getValue()));
                        names.put(enc(user, each.name));
                        members.put(enc(user, each.name), memberList);
                    }
                return StubServer.Reply.json(new JSONObject().put("1D3F", "true").put("7D8E", names).put("4EDF", members));
            case "add":
                if (second == null || second.trim().isEmpty())
                    return done(false, "Enter a list name");
                if (listOf(user, second) != null)
                    return done(false, "You have a list named " + second);
                list = new BroadcastList();
                list.owner = user;
                list.name = second;
                LISTS.add(list);
                return done(true, "Saved");
            case "edit":
                list = listOf(user, String.valueOf(second));
                if (list == null || third == null)
                    return done(false, "No such list");
                if (listOf(user, third) != null)
                    return done(false, "You have a list named " + third);
                list.name = third;
                return done(true, "Saved");
            case "enforce":
            case "refacter":
                list = listOf(user, String.valueOf(third));
                if (list == null)
                    return done(false, "No such list");
                boolean add = call.get("first_Value").equals("enforce");
                int changed = 0;
                for (String member : call.get("second_Value").split("\\s*,\\s*")) {
                    String name = dec(user, member);
                    if (name == null || Users.byUsername(name) == null)
                        continue;
                    if (add ? list.members.putIfAbsent(name, now()) == null : list.members.remove(name) != null)
                        changed++;
                }
                if (changed == 0)
                    return done(false, "No member was " + (add ? "added" : "removed"));
                return done(true, changed + " member(s) " + (add ? "added" : "removed"));
            case "push":
                list = listOf(user, String.valueOf(third));
                if (list == null || second == null)
                    return done(false, "No such list");
                if (list.members.isEmpty())
                    return done(false, "The list has no members");
                ListMessage sent = new ListMessage();
                sent.id = ++lastListMessageId;
                sent.list = list;
                sent.text = second;
                sent.sentAt = now();
                LIST_MESSAGES.add(sent);
                // each member gets it as a message from the list's owner
                for (String member : list.members.keySet())
                    send(user, Users.byUsername(member), second);
                return done(true, "Sent to " + list.members.size() + " member(s)");
            case "xZdF9032":
                list = listOf(user, String.valueOf(third));
                if (list == null)
                    return done(false, "No such list");
                int after = Integer.parseInt(call.get("second_Value"));
                JSONArray rows = new JSONArray();
                for (ListMessage message : LIST_MESSAGES)
                    if (message.list == list && message.id > after)
                        rows.put(new JSONObject().put("bcl_msg_id", message.id).put("bcl_name", enc(user, list.name))
                                .put("sender", enc(user, user.username)).put("msg", enc(user, message.text)).put("sent_at", enc(user, message.sentAt)));
                return StubServer.Reply.json(new JSONObject().put("1D3C", "true").put("7D8C", rows));
            case "delete":
                list = listOf(user, String.valueOf(second));
                if (list == null)
                    return done(false, "No such list");
                LISTS.remove(list);
                BroadcastList deleted = list;
                LIST_MESSAGES.removeIf(message -> message.list == deleted);
                return done(true, "Deleted");
            default:
                return done(false, "Unknown request");
        }
    }

    static Set<String> ids(String joined) {
        return new HashSet<>(Arrays.asList(joined.split(",")));
    }

    /**
     * What the user's device lacks, from what it reports: the messages whose ids it does not list,
     * the read times of those it lists, the replies to its messages, the alerts whose ids it does
     * not list, and the infos it has not had.
     */
    static synchronized StubServer.Reply sync(StubServer.Call call) throws Exception {
        Users.User user = Users.of(call);
        if (user == null)
            return StubServer.Reply.json(new JSONObject().put("message", "Unknown user"));
        Set<String> known = ids(call.get("third_Value"));
        int total = 0;
        JSONArray fresh = new JSONArray();
        JSONArray readTimes = new JSONArray();
        JSONArray replies = new JSONArray();
        for (Message message : MESSAGES) {
            if (message.from != user && message.to != user)
                continue;
            total++;
            if (!known.contains(String.valueOf(message.id)))
                fresh.put(new JSONArray(fields(message, user)));
            else if (!message.readAt.isEmpty())
                readTimes.put(new JSONArray().put(message.id).put(message.readAt).put(""));
            if (message.to == user && message.replyTo != 0)
                replies.put(new JSONArray().put(message.replyTo).put(message.readAt.isEmpty() ? "unread" : "read")
                        .put(enc(user, message.from.username)).put(message.id).put(enc(user, message.text)).put(message.sentAt));
        }
        Set<String> knownAlerts = ids(call.get("fifth_Value"));
        Set<String> infosSent = INFOS_SENT.computeIfAbsent(user.id, id -> new HashSet<>());
        int alerts = 0;
        JSONArray newAlerts = new JSONArray();
        JSONArray newInfos = new JSONArray();
        for (Notice notice : NOTICES)
            if (notice.kind.equals("alert")) {
                alerts++;
                if (!knownAlerts.contains(notice.id))
                    newAlerts.put(new JSONArray().put(notice.id).put("R").put(enc(user, notice.text)).put(enc(user, notice.from))
                            .put(notice.sentAt).put("1").put("alert"));
            } else if (infosSent.add(notice.id)) {
                newInfos.put(new JSONArray().put(enc(user, notice.id)).put(enc(user, notice.from)).put("info")
                        .put(enc(user, notice.text)).put(notice.sentAt));
            }
        return StubServer.Reply.json(new JSONObject().put("NTWIZFA", total).put("NTWIZFB", fresh).put("NTWIZFG", readTimes)
                .put("NTWIZFH", replies).put("NTWIZFD", alerts).put("NTWIZFF", newAlerts)
                .put("NTWIZFI", newInfos.length()).put("NTWIZFJ", newInfos));
    }
}
