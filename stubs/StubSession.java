// Stand-in for the service's server (test code, not part of the client): one client connection of
// the stub server. It sends the hello (20) or a redirect (25) and the key (22), then answers each
// packet from the server's state. Item numbers follow ConnectionLoop and SessionController.

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class StubSession implements Runnable {

    /** Error codes of type 27 (item 98) as the client's handleError treats them (code 5 detail). */
    static final int UNKNOWN_CHAT = 14, UNKNOWN_CONTACT = 44, NAME_TAKEN = 47, WRONG_PASSWORD = 50,
            UNKNOWN_NAME = 51;

    /** Item 24 of type 62: the most members a chat takes. */
    static final int MAX_MEMBERS = 50;

    private final StubServer server;
    private final Socket socket;
    private OutputStream out;

    /** The signed-in account, or null. */
    private StubAccount account;
    /** Whether the access numbers and waiting requests went out since the sign-in. */
    private boolean greeted;
    private final Set<String> told = new HashSet<>();
    /** A type 4 came before the sign-in: its 5 follows the 73, as the client drops it before. */
    private boolean asked;
    private int searches;

    StubSession(StubServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    public void run() {
        try {
            out = new BufferedOutputStream(socket.getOutputStream());
            InputStream in = new BufferedInputStream(socket.getInputStream());
            if (server.redirect != null) {
                Packet redirect = packet(25);
                redirect.add(new MessageItem(97, 4, server.redirect.getBytes(StandardCharsets.UTF_8)));
                redirect.add(new MessageItem(88, 3, server.version));
                redirect.add(new MessageItem(89, 3, server.url));
                send(redirect);
                return;
            }
            Packet hello = packet(20);
            hello.add(new MessageItem(88, 3, server.version));
            hello.add(new MessageItem(89, 3, server.url));
            send(hello);
            Packet key = packet(22);
            key.add(new MessageItem(91, 4, server.wrap(bytes(16))));
            key.add(new MessageItem(78, 4, bytes(8)));
            send(key);
            while (true) {
                Packet packet = Packet.read(in);
                synchronized (server) {
                    try {
                        handle(packet);
                    } catch (RuntimeException e) {
                        // a packet without the items its type needs: reported, the link stays
                        System.err.println("stub server: " + e);
                    }
                }
            }
        } catch (EOFException e) {
            // the client hung up
        } catch (IOException e) {
            if (!socket.isClosed()) System.err.println("stub server: " + e);
        } finally {
            synchronized (server) {
                signOff();
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            synchronized (server.open) {
                server.open.remove(socket);
            }
        }
    }

    private void handle(Packet p) {
        Integer type = p.getInteger(5);
        if (type == null) return;
        int t = type.intValue();
        // Before a sign-in only the account packets count; the rest is dropped.
        if (account == null && t != 28 && t != 29 && t != 35 && t != 4) return;
        switch (t) {
        case 4: if (account == null) asked = true; else send(whoAmI()); break;
        case 28: signIn(p); break;
        case 29: register(p); break;
        case 35: signOff(); send(packet(74)); break;
        case 0: poll(p); break;
        case 2: status(p); break;
        case 36: contactList(); break;
        case 30: send(profile()); break;
        case 31: updateProfile(p); break;
        case 45: details(p); break;
        case 49: search(p); break;
        case 39: request(p); break;
        case 43: answer(p); break;
        case 18: removeContact(p); break;
        case 12: callRequest(p); break;
        case 54: chatList(55, chatsOf(account.login)); break;
        case 61: chatDetails(p); break;
        case 63: chatLines(p); break;
        case 66: chatText(p); break;
        case 67: createChat(p); break;
        case 69: addMembers(p); break;
        case 70: leaveChat(p); break;
        case 71: chatTopic(p); break;
        default:
            // 53 cancels a search, which here ends at once; 40, 42 and 52 have no answer here.
            break;
        }
    }

    // --- accounts ---

    private void signIn(Packet p) {
        StubAccount a = server.accounts.get(p.getString(8));
        if (a == null) {
            error(UNKNOWN_NAME, "unknown name");
        } else if (!a.password.equals(p.getString(64))) {
            error(WRONG_PASSWORD, "wrong password");
        } else {
            begin(a, p.getBytes(61));
        }
    }

    private void register(Packet p) {
        String login = p.getString(8);
        if (login == null || p.getString(64) == null) return;
        StubAccount a = server.createAccount(login, p.getString(64), p.getString(66), p.getString(65));
        if (a == null) {
            error(NAME_TAKEN, "name taken");
        } else {
            begin(a, null);
        }
    }

    /** Signs the connection in; a seed equal to the account's last hash keeps that hash. */
    private void begin(StubAccount a, byte[] seed) {
        if (account != a) signOff();
        account = a;
        if (!a.sessions.contains(this)) a.sessions.add(this);
        if (a.hash == null || seed == null || !Arrays.equals(seed, a.hash)) a.hash = bytes(16);
        Packet ok = packet(73);
        ok.add(new MessageItem(61, 4, a.hash));
        send(ok);
        if (asked) send(whoAmI());
        asked = false;
    }

    /** 5, the answer to 4: the account's name (14) and its number (15), which its contacts dial. */
    private Packet whoAmI() {
        Packet p = packet(5);
        p.add(new MessageItem(14, 3, account.login));
        p.add(new MessageItem(15, 0, account.id));
        return p;
    }

    private void signOff() {
        if (account == null) return;
        account.sessions.remove(this);
        if (account.sessions.isEmpty()) server.setStatus(account, 0);
        account = null;
        greeted = false;
        told.clear();
    }

    private void status(Packet p) {
        server.setStatus(account, p.getInteger(10).intValue());
        Packet reply = packet(3);
        reply.add(new MessageItem(10, 0, account.status));
        send(reply);
    }

    private Packet profile() {
        Packet p = packet(32);
        p.add(new MessageItem(8, 3, account.login));
        p.add(new MessageItem(9, 3, account.text(9)));
        p.add(new MessageItem(18, 3, account.phone));
        p.add(new MessageItem(34, 0, account.id));
        p.add(new MessageItem(37, 3, account.text(40)));
        for (int tag : new int[] {40, 41, 42, 46}) p.add(new MessageItem(tag, 3, account.text(tag)));
        p.add(new MessageItem(49, 0, allowed(account)));
        p.add(new MessageItem(55, 0, account.level));
        return p;
    }

    private void updateProfile(Packet p) {
        if (p.getInteger(55) != null) account.level = p.getInteger(55).intValue();
        for (int tag : new int[] {9, 40, 41, 42, 46}) {
            if (p.getString(tag) != null) account.texts.put(tag, p.getString(tag));
        }
        send(profile());
    }

    // --- contacts and presence ---

    /** Item 10 of a contact entry: its status once it allowed the owner, else 0. */
    private int slot(StubAccount owner, StubAccount contact) {
        return Boolean.TRUE.equals(owner.contacts.get(contact.login)) ? contact.status : 0;
    }

    private static int allowed(StubAccount a) {
        int n = 0;
        for (Boolean b : a.contacts.values()) if (b) n++;
        return n;
    }

    private void poll(Packet p) {
        int last = p.getInteger(11) == null ? 0 : p.getInteger(11).intValue();
        List<Integer> changed = new ArrayList<>();
        for (String login : account.contacts.keySet()) {
            StubAccount c = server.accounts.get(login);
            if (c != null && c.statusSeq > last) changed.add(c.id << 8 | slot(account, c) & 0xff);
        }
        int[] ids = new int[changed.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = changed.get(i);
        Packet reply = packet(1);
        reply.add(new MessageItem(11, 0, server.presenceSeq));
        reply.add(new MessageItem(12, 6, ids));
        send(reply);
    }

    /** Type 37 to this connection; the first one after a sign-in brings 24 and waiting 41s. */
    private void contactList() {
        send(contactsOf(account));
        if (!greeted) {
            greeted = true;
            Packet numbers = packet(24);
            // Item 92 = 1: calls through the access numbers are offered (SessionController.getCallsOffered).
            numbers.add(new MessageItem(92, 0, 1));
            numbers.add(new MessageItem(93, 3, server.accessBase));
            numbers.add(new MessageItem(94, 0, server.accessCount));
            numbers.add(new MessageItem(95, 3, server.dialBase));
            numbers.add(new MessageItem(96, 0, server.dialCount));
            send(numbers);
            if (!account.calls.isEmpty()) send(events(account.calls.values()));
        }
        for (Map.Entry<String, String> r : account.requests.entrySet()) {
            if (told.add(r.getKey())) send(requestFrom(server.accounts.get(r.getKey()), r.getValue()));
        }
    }

    private Packet contactsOf(StubAccount a) {
        List<Packet> entries = new ArrayList<>();
        for (String login : a.contacts.keySet()) {
            StubAccount c = server.accounts.get(login);
            if (c == null) continue;
            entries.add(contactEntry(c.id, slot(a, c), c.login, c.phone, c.nickname(),
                    c.text(46), c.text(40), c.text(42), c.text(41)));
        }
        for (Map.Entry<Integer, String> phone : a.phones.entrySet()) {
            entries.add(contactEntry(phone.getKey(), 0, "", phone.getValue(),
                    a.phoneNames.getOrDefault(phone.getKey(), ""), "", "", "", ""));
        }
        Packet p = packet(37);
        p.add(new MessageItem(11, 0, server.presenceSeq));
        p.add(new MessageItem(13, 0, 1));
        p.add(new MessageItem(103, 5, list(entries)));
        return p;
    }

    private static Packet contactEntry(int id, int slot, String login, String phone, String nick,
            String mood, String location, String about, String homepage) {
        Packet e = new Packet(9);
        e.add(new MessageItem(6, 0, id));
        e.add(new MessageItem(10, 0, slot));
        e.add(new MessageItem(8, 3, login));
        e.add(new MessageItem(18, 3, phone));
        e.add(new MessageItem(9, 3, nick));
        e.add(new MessageItem(46, 3, mood));
        e.add(new MessageItem(40, 3, location));
        e.add(new MessageItem(42, 3, about));
        e.add(new MessageItem(41, 3, homepage));
        return e;
    }

    private void contactsChanged(StubAccount a) {
        for (StubSession s : new ArrayList<>(a.sessions)) s.send(s.contactsOf(a));
    }

    private static Packet requestFrom(StubAccount from, String text) {
        Packet p = packet(41);
        p.add(new MessageItem(8, 3, from.login));
        p.add(new MessageItem(30, 3, text == null ? "" : text));
        p.add(new MessageItem(46, 3, from.text(46)));
        p.add(new MessageItem(9, 3, from.nickname()));
        return p;
    }

    /** 39: a request to another account (item 8), or a contact by phone number (item 18). */
    private void request(Packet p) {
        String login = p.getString(8);
        if (login == null || login.length() == 0) {
            String phone = p.getString(18);
            if (phone != null && phone.length() > 0 && !account.phones.containsValue(phone)) {
                int id = server.newId();
                account.phones.put(id, phone);
                if (p.getString(9) != null) account.phoneNames.put(id, p.getString(9));
            }
            contactsChanged(account);
            return;
        }
        StubAccount target = server.accounts.get(login);
        if (target == null) {
            error(UNKNOWN_CONTACT, "no such account");
            return;
        }
        if (target == account) return;
        if (account.requests.containsKey(login) || login.equals(StubServer.ECHO)) {
            // The other side asked first, or it is the echo contact: both are allowed at once.
            account.requests.remove(login);
            allow(account, target);
        } else {
            if (!Boolean.TRUE.equals(account.contacts.get(login))) account.contacts.put(login, false);
            if (!target.blocked.contains(account.login) && !target.contacts.containsKey(account.login)) {
                target.requests.put(account.login, p.getString(30));
                for (StubSession s : target.sessions) {
                    if (s.told.add(account.login)) s.send(requestFrom(account, p.getString(30)));
                }
            } else if (Boolean.TRUE.equals(target.contacts.get(account.login))) {
                account.contacts.put(login, true);
            }
        }
        contactsChanged(account);
        contactsChanged(target);
    }

    /** Each of the two lists holds the other, allowed. */
    private static void allow(StubAccount a, StubAccount b) {
        a.contacts.put(b.login, true);
        b.contacts.put(a.login, true);
    }

    /** 43: item 31 is 1 allow, 0 deny, 2 block. */
    private void answer(Packet p) {
        String login = p.getString(8);
        int answer = p.getInteger(31).intValue();
        account.requests.remove(login);
        for (StubSession s : account.sessions) s.told.remove(login);
        StubAccount from = server.accounts.get(login);
        if (from == null) return;
        if (answer == 1) {
            account.blocked.remove(login);
            allow(account, from);
        } else {
            from.contacts.remove(account.login);
            account.contacts.remove(login);
            if (answer == 2) account.blocked.add(login);
        }
        contactsChanged(account);
        contactsChanged(from);
    }

    /** 18: item 72 is an events entry's id, else a contact id (an account's or a phone contact's). */
    private void removeContact(Packet p) {
        int id = p.getInteger(72).intValue();
        if (account.calls.values().removeIf(call -> call.id == id)) return;
        StubAccount c = server.byId(id);
        if (c != null) account.contacts.remove(c.login);
        account.phones.remove(id);
        account.phoneNames.remove(id);
        // The account's clients learn it as slot 99 (removed), which the contact list hides.
        Packet gone = packet(1);
        gone.add(new MessageItem(12, 6, new int[] {id << 8 | 99}));
        for (StubSession s : account.sessions) s.send(gone);
    }

    private void details(Packet p) {
        StubAccount c = server.byId(p.getInteger(6).intValue());
        if (c == null) return;
        Packet reply = packet(46);
        reply.add(new MessageItem(8, 3, c.login));
        reply.add(new MessageItem(9, 3, c.nickname()));
        reply.add(new MessageItem(46, 3, c.text(46)));
        // Rows 162-164 of the details: contacts (49), member number (34), city (37).
        reply.add(new MessageItem(37, 3, c.text(40)));
        reply.add(new MessageItem(34, 0, c.id));
        reply.add(new MessageItem(49, 0, allowed(c)));
        send(reply);
    }

    /** 49: a 50 that opens search k (item 106 = 2), then one with the matches (106 = 0, or 4 for none). */
    private void search(Packet p) {
        String query = p.getString(70) == null ? "" : p.getString(70).trim().toLowerCase();
        List<Packet> found = new ArrayList<>();
        for (StubAccount a : server.accounts.values()) {
            if (query.length() > 0 && (a.login.toLowerCase().contains(query)
                    || a.nickname().toLowerCase().contains(query)
                    || (a.email != null && a.email.toLowerCase().equals(query)))) {
                Packet e = new Packet(3);
                e.add(new MessageItem(8, 3, a.login));
                e.add(new MessageItem(9, 3, a.nickname()));
                e.add(new MessageItem(37, 3, a.text(40)));
                found.add(e);
            }
        }
        int k = ++searches;
        send(searchReply(k, 2, new ArrayList<Packet>()));
        send(searchReply(k, found.isEmpty() ? 4 : 0, found));
    }

    private static Packet searchReply(int k, int kind, List<Packet> entries) {
        Packet p = packet(50);
        p.add(new MessageItem(71, 0, k));
        p.add(new MessageItem(106, 0, kind));
        p.add(new MessageItem(13, 0, 1));
        p.add(new MessageItem(105, 5, list(entries)));
        return p;
    }

    /** 12: hands out an access number for the number asked for, one per number. */
    private void callRequest(Packet p) {
        String number = p.getString(18);
        Integer offset = account.dialled.get(number);
        if (offset == null) {
            offset = account.dialled.size() % server.accessCount + 1;
            account.dialled.put(number, offset);
        }
        String base = server.accessBase;
        boolean plus = base.startsWith("+");
        long access = Long.parseLong(plus ? base.substring(1) : base) + offset;
        Packet reply = packet(75);
        reply.add(new MessageItem(18, 3, number));
        reply.add(new MessageItem(114, 3, (plus ? "+" : "") + access));
        send(reply);
        // A call to another account's phone number is an events entry of that account.
        for (StubAccount callee : server.accounts.values()) {
            if (callee == account || callee.phone.length() == 0 || !callee.phone.equals(number)) continue;
            StubAccount.Call call = callee.calls.computeIfAbsent(account.login,
                    from -> new StubAccount.Call(server.newId(), from));
            call.count++;
            call.time = (int)(System.currentTimeMillis() / 1000L);
            for (StubSession s : callee.sessions) s.send(s.events(Arrays.asList(call)));
        }
    }

    /** 16: these entries of the account. */
    private Packet events(Collection<StubAccount.Call> calls) {
        List<Packet> entries = new ArrayList<>();
        for (StubAccount.Call call : calls) {
            StubAccount from = server.accounts.get(call.from);
            Packet e = new Packet(6);
            e.add(new MessageItem(72, 0, call.id));
            e.add(new MessageItem(8, 3, call.from));
            e.add(new MessageItem(9, 3, from.nickname()));
            e.add(new MessageItem(73, 3, from.phone));
            e.add(new MessageItem(7, 0, call.count));
            e.add(new MessageItem(74, 0, call.time));
            entries.add(e);
        }
        Packet p = packet(16);
        p.add(new MessageItem(13, 0, 1));
        p.add(new MessageItem(102, 5, list(entries)));
        return p;
    }

    // --- chats ---

    private List<StubChat> chatsOf(String login) {
        List<StubChat> mine = new ArrayList<>();
        for (StubChat c : server.chats.values()) if (c.members.contains(login)) mine.add(c);
        return mine;
    }

    private void chatList(int type, List<StubChat> chats) {
        List<Packet> entries = new ArrayList<>();
        for (StubChat c : chats) {
            Packet e = new Packet(4);
            e.add(new MessageItem(19, 0, c.id));
            e.add(new MessageItem(20, 3, c.topic));
            e.add(new MessageItem(23, 0, c.level()));
            e.add(new MessageItem(21, 0, c.members.size()));
            entries.add(e);
        }
        Packet p = packet(type);
        p.add(new MessageItem(13, 0, 1));
        p.add(new MessageItem(107, 5, list(entries)));
        send(p);
    }

    /** The chat of item 19 when the account is a member; otherwise an error 27 and null. */
    private StubChat chat(Packet p) {
        StubChat c = server.chats.get(p.getInteger(19));
        if (c != null && c.members.contains(account.login)) return c;
        error(UNKNOWN_CHAT, "no such chat");
        return null;
    }

    private Packet details(StubChat c) {
        Packet p = packet(62);
        p.add(new MessageItem(19, 0, c.id));
        p.add(new MessageItem(20, 3, c.topic));
        p.add(new MessageItem(7, 0, c.lastSeq()));
        p.add(new MessageItem(23, 0, c.level()));
        p.add(new MessageItem(24, 0, MAX_MEMBERS));
        p.add(new MessageItem(116, 0, c.members.size()));
        p.add(new MessageItem(25, 3, c.names()));
        p.add(new MessageItem(26, 3, c.topic));
        return p;
    }

    private void chatDetails(Packet p) {
        StubChat c = chat(p);
        if (c != null) send(details(c));
    }

    private Packet lines(StubChat c, List<StubChat.Line> lines, String to) {
        List<Packet> entries = new ArrayList<>();
        for (StubChat.Line line : lines) entries.add(line.entry(to));
        Packet p = packet(64);
        p.add(new MessageItem(13, 0, 1));
        p.add(new MessageItem(19, 0, c.id));
        p.add(new MessageItem(11, 0, c.lastSeq()));
        p.add(new MessageItem(109, 5, list(entries)));
        return p;
    }

    /** 63: item 115 = 1 asks for the lines after item 11; 0 needs no answer. */
    private void chatLines(Packet p) {
        StubChat c = chat(p);
        if (c == null || p.getInteger(115) == null || p.getInteger(115).intValue() != 1) return;
        int after = p.getInteger(11) == null ? 0 : Math.max(0, p.getInteger(11).intValue());
        send(lines(c, c.lines.subList(Math.min(after, c.lines.size()), c.lines.size()), ""));
    }

    /** Sends a new line as type 64 to every signed-in member (the leaver of kind 4 included). */
    private void broadcast(StubChat c, StubChat.Line line, Set<String> to) {
        for (String login : to) {
            StubAccount m = server.accounts.get(login);
            if (m == null) continue;
            for (StubSession s : new ArrayList<>(m.sessions)) {
                s.send(lines(c, Arrays.asList(line), login));
            }
        }
    }

    private void chatText(Packet p) {
        StubChat c = chat(p);
        if (c != null) say(c, p.getString(27));
    }

    /** A text line (kind 3); one typed as "/me ..." is an action (kind 7) without the prefix. */
    private void say(StubChat c, String body) {
        int kind = body != null && body.startsWith("/me ") ? 7 : 3;
        if (kind == 7) body = body.substring(4);
        broadcast(c, c.add(account, kind, body, null), c.members);
        StubAccount echo = server.accounts.get(StubServer.ECHO);
        if (c.members.contains(StubServer.ECHO) && account != echo) {
            broadcast(c, c.add(echo, kind, body, null), c.members);
        }
    }

    private void createChat(Packet p) {
        StubChat c = new StubChat(server.newId());
        c.members.add(account.login);
        server.chats.put(c.id, c);
        String peer = p.getString(8) == null ? "" : p.getString(8);
        boolean two = server.accounts.containsKey(peer) && !peer.equals(account.login);
        Packet made = new Packet(3);
        made.add(new MessageItem(19, 0, c.id));
        made.add(new MessageItem(20, 3, c.topic));
        made.add(new MessageItem(21, 0, two ? 2 : 1));
        Packet reply = packet(68);
        reply.add(new MessageItem(29, 0, p.getInteger(29) == null ? 0 : p.getInteger(29).intValue()));
        reply.add(new MessageItem(108, 5, made));
        // The creator learns the chat id before the first line of it arrives.
        send(reply);
        if (two) join(c, peer);
        // Item 27: the first text of a chat of two comes with its create request.
        if (p.getString(27) != null && p.getString(27).length() > 0) say(c, p.getString(27));
    }

    /** Adds the names that are accounts and not yet members; the new members get 59 and all 64. */
    private boolean join(StubChat c, String names) {
        StringBuilder added = new StringBuilder();
        for (String name : names.trim().split(" +")) {
            StubAccount m = server.accounts.get(name);
            if (m == null || c.members.contains(name) || c.members.size() >= MAX_MEMBERS) continue;
            c.members.add(name);
            added.append(added.length() > 0 ? " " : "").append(name);
            for (StubSession s : new ArrayList<>(m.sessions)) s.chatList(59, Arrays.asList(c));
        }
        if (added.length() == 0) return false;
        broadcast(c, c.add(account, 1, added.toString(), null), c.members);
        return true;
    }

    private void addMembers(Packet p) {
        StubChat c = chat(p);
        if (c == null) return;
        join(c, p.getString(25) == null ? "" : p.getString(25));
        send(details(c));
    }

    private void leaveChat(Packet p) {
        StubChat c = chat(p);
        if (c == null) return;
        broadcast(c, c.add(account, 4, null, null), new HashSet<>(c.members));
        c.members.remove(account.login);
        if (c.members.isEmpty()) server.chats.remove(c.id);
    }

    private void chatTopic(Packet p) {
        StubChat c = chat(p);
        if (c == null) return;
        c.topic = p.getString(26) == null ? "" : p.getString(26);
        broadcast(c, c.add(account, 5, c.topic, c.topic), c.members);
        send(details(c));
    }

    // --- framing ---

    static Packet packet(int type) {
        Packet p = new Packet(8);
        p.add(new MessageItem(5, 0, type));
        return p;
    }

    /** A list item value: one kind 5 item per entry (see MessageItem). */
    static Packet list(List<Packet> entries) {
        Packet list = new Packet(entries.size());
        for (Packet e : entries) list.add(new MessageItem(0, 5, e));
        return list;
    }

    private void error(int code, String text) {
        Packet p = packet(27);
        p.add(new MessageItem(98, 0, code));
        p.add(new MessageItem(99, 3, text));
        send(p);
    }

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        server.random.nextBytes(b);
        return b;
    }

    void send(Packet p) {
        synchronized (this) {
            try {
                Packet.write(out, p);
            } catch (IOException e) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
