// Stand-in for the service's server (test code, not part of the client): one chat of the stub
// server (one-to-one or group), its members and its messages, kept in memory.

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class StubChat {

    /** One line of the chat. kind is item 111: 1 members added, 3 text, 4 left, 5 topic. */
    static final class Line {
        final int seq;
        final String from;
        final String nickname;
        final int kind;
        final String body;
        final String extra;
        final int time;

        Line(int seq, String from, String nickname, int kind, String body, String extra) {
            this.seq = seq;
            this.from = from;
            this.nickname = nickname;
            this.kind = kind;
            this.body = body;
            this.extra = extra;
            this.time = (int)(System.currentTimeMillis() / 1000L);
        }

        /**
         * A list entry of type 64. Item 112 is 2 on the copy that goes live to the sender, who
         * shows the line already; lines read back (type 63) all have 0.
         */
        Packet entry(String to) {
            Packet p = new Packet(8);
            p.add(new MessageItem(8, 3, from));
            p.add(new MessageItem(9, 3, nickname));
            // The sender's live copy is a receipt (kind 3, item 112 = 2), an action's too.
            p.add(new MessageItem(111, 0, kind == 7 && from.equals(to) ? 3 : kind));
            if (body != null) p.add(new MessageItem(27, 3, body));
            p.add(new MessageItem(7, 0, seq));
            p.add(new MessageItem(112, 0, from.equals(to) ? 2 : 0));
            if (extra != null) p.add(new MessageItem(25, 3, extra));
            p.add(new MessageItem(28, 0, time));
            return p;
        }
    }

    final int id;
    String topic = "";
    final Set<String> members = new LinkedHashSet<>();
    final List<Line> lines = new ArrayList<>();

    StubChat(int id) {
        this.id = id;
    }

    Line add(StubAccount from, int kind, String body, String extra) {
        Line line = new Line(lines.size() + 1, from.login, from.nickname(), kind, body, extra);
        lines.add(line);
        return line;
    }

    int lastSeq() {
        return lines.size();
    }

    /** Item 23: 1 for two members, 2 for a group. */
    int level() {
        return members.size() > 2 ? 2 : 1;
    }

    String names() {
        return String.join(" ", members);
    }
}
