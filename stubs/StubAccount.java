// Stand-in for the service's server (test code, not part of the client): one account of the stub
// server, kept in memory for the server's run.

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class StubAccount {

    final int id;
    final String login;
    String password;
    final String email;
    /** Item 65 of the registration; sent back as item 18 of the profile. */
    final String phone;

    /** Profile texts by item tag: 9 nickname, 46 mood, 40 location, 41 homepage, 42 about. */
    final Map<Integer, String> texts = new HashMap<>();

    /** Item 10 as the client last set it (type 2); 0 while no session is signed in. */
    int status;
    /** Item 55 as the client last set it (type 31). */
    int level;
    /** Presence sequence number of the last status change (see type 0 -> 1). */
    int statusSeq;

    /** Contacts by login: true once that account has allowed this one (type 43). */
    final Map<String, Boolean> contacts = new LinkedHashMap<>();
    /** Contacts added by phone number (type 39 with item 18), by id. */
    final Map<Integer, String> phones = new LinkedHashMap<>();
    /** The name sent with a phone contact (item 9 of its type 39), by the same id. */
    final Map<Integer, String> phoneNames = new HashMap<>();
    /** Contact requests not yet answered: requester login -> text. */
    final Map<String, String> requests = new LinkedHashMap<>();
    final Set<String> blocked = new HashSet<>();
    /** Access-number offsets handed out for call requests (type 12): number -> offset. */
    final Map<String, Integer> dialled = new HashMap<>();
    /**
     * The events entries (type 16): calls other accounts asked for to this account's phone number,
     * one entry a caller, by the caller's login.
     */
    final Map<String, Call> calls = new LinkedHashMap<>();

    /**
     * An events entry: item 72 its id (from the server's ids, so never a contact's), 8 the caller,
     * 7 how often it called, 74 when last (seconds).
     */
    static final class Call {
        final int id;
        final String from;
        int count;
        int time;

        Call(int id, String from) {
            this.id = id;
            this.from = from;
        }
    }

    /** Signed-in connections. */
    final List<StubSession> sessions = new ArrayList<>();
    /** Item 61 of the last type 73: a sign-in that sends it back keeps the session. */
    byte[] hash;

    StubAccount(int id, String login, String password, String email, String phone) {
        this.id = id;
        this.login = login;
        this.password = password;
        this.email = email;
        this.phone = phone == null ? "" : phone;
    }

    String text(int tag) {
        String text = texts.get(tag);
        return text == null ? "" : text;
    }

    String nickname() {
        String nick = texts.get(9);
        return nick == null || nick.length() == 0 ? login : nick;
    }
}
