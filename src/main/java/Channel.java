import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A chat: its server id (-1 before the server has created it, -2 while the create request is
 * out), its members and their roles, its messages (the timeline) and the messages and description
 * still to be sent.
 */
public final class Channel extends DataSource {

    /**
     * Roles are compared by identity in getPendingMembers, so store these constants, never a new
     * Integer of the same value.
     */
    public static final Integer OWNER = new Integer(0);

    public static final Integer JOINED = new Integer(1);

    /** Added here, not yet sent to the server. */
    public static final Integer PENDING = new Integer(2);

    /**
     * -1 until the server's id arrives, -2 while the create request is out.
     */
    private int id = -1;

    /**
     * Ties the server's reply to this placeholder; see ChannelList.findByRequestId.
     */
    private int requestId;

    private String title;

    private String topic;

    private String description;

    private String pendingDescription;

    private String format;

    private String sender;

    private int kind;

    private int priority;

    private int limit;

    private int members;

    private int unread;

    private int lastSequence;

    private boolean subscribed;

    private boolean visible;

    private boolean loaded;

    private boolean locked;

    /**
     * True from prepare until finishUpdate; any other prepare waits until then.
     */
    private boolean updating;

    private final StringBuffer text = new StringBuffer();

    /** Member login to role. */
    private final Hashtable roles = new Hashtable();

    /**
     * messages and outgoing are read and changed under this object's lock.
     */
    private final Vector messages = new Vector();

    private final Vector outgoing = new Vector();

    private TimelineCanvas timeline;

    /** Set by the timeline after a layout pass. */
    public int renderer;

    public int layoutMode;

    public Channel() {
    }

    public Channel(int requestId) {
        this.requestId = requestId;
    }

    public final int getId() {
        return id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final int getRequestId() {
        return requestId;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setTopic(String topic) {
        this.topic = topic;
    }

    /** The description, or the title when there is none. */
    public final String getName() {
        // An empty description counts as none, so the title is shown.
        return description != null && description.length() > 0 ? description : title;
    }

    /** The description the server gave (item 26). */
    public final void setDescription(String description) {
        this.description = description;
        // Any description from the server, even null, marks the details loaded.
        loaded = true;
    }

    public final String getDescription() {
        return description;
    }

    /** A description to send; sent once the chat exists. */
    public final void setPendingDescription(String text) {
        pendingDescription = text;
    }

    public final String getPendingDescription() {
        return pendingDescription;
    }

    public final boolean hasPendingDescription() {
        return pendingDescription != null;
    }

    /**
     * Returns the text once; a second call gets null until a new one is set.
     */
    public final String takePendingDescription() {
        String next = pendingDescription;
        pendingDescription = null;
        return next;
    }

    public final void setFormat(String format, boolean visible) {
        this.format = format;
    }

    public final void setLevel(int kind, boolean visible) {
        this.kind = kind;
    }

    /** The number of members: a chat of two is one to one (its first text rides on the create request). */
    public final int getMemberCount() {
        return roles.size();
    }

    /** The member count of a chat the server gave none: one to one. */
    public final int getFallbackMemberCount() {
        return 1;
    }

    public final void setPriority(int priority) {
        this.priority = priority;
    }

    public final void setLimit(int limit) {
        this.limit = limit;
    }

    /** The member count the server reports. */
    public final void setMembers(int members) {
        this.members = members;
    }

    public final int getMembers() {
        return members;
    }

    public final void addMember(String login, Integer role) {
        roles.put(login, role);
    }

    public final boolean hasMember(String login) {
        return roles.containsKey(login);
    }

    public final int count() {
        return roles.size();
    }

    public final Enumeration getKeys() {
        return roles.keys();
    }

    public final Hashtable getRoles() {
        return roles;
    }

    /** Drops the member list before a new one is read. */
    public final void clearMembers() {
        roles.clear();
    }

    /** The pending members, space-separated, or null when there are none. */
    public final String getPendingMembers() {
        StringBuffer names = new StringBuffer();
        Enumeration e = roles.keys();
        while (e.hasMoreElements()) {
            Object login = e.nextElement();
            if (roles.get(login) == PENDING) {
                // A space goes only between names: "a" and "b" give "a b".
                names.append(names.length() > 0 ? " " : "").append(login);
                // Each pending member becomes JOINED here, so a second call returns null until
                // members are added as PENDING again.
                roles.put(login, JOINED);
            }
        }
        return names.length() > 0 ? names.toString() : null;
    }

    /** True when this placeholder and the server's chat have the same members. */
    public final boolean matches(Channel other) {
        Enumeration e = roles.keys();
        while (e.hasMoreElements()) {
            // Only this chat's members are checked, so the server's chat may have more.
            if (!other.roles.containsKey(e.nextElement())) {
                return false;
            }
        }
        // A placeholder with no members never matches.
        return roles.size() > 0;
    }

    /** Takes the server's chat into this placeholder. */
    public final void replaceWith(Channel other) {
        // requestId, title, the messages and the outgoing queue stay as they were.
        id = other.id;
        topic = other.topic;
        description = other.description;
        format = other.format;
        kind = other.kind;
        priority = other.priority;
        limit = other.limit;
        members = other.members;
        loaded = other.loaded;
        Enumeration e = other.roles.keys();
        while (e.hasMoreElements()) {
            Object login = e.nextElement();
            // Members are merged: ones only this placeholder had are kept, shared ones take the
            // server's role.
            roles.put(login, other.roles.get(login));
        }
    }

    public final void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Marks the details as not loaded, so they are requested again. */
    public final void reset() {
        loaded = false;
    }

    public final boolean isLoaded() {
        return loaded;
    }

    public final boolean isLocked() {
        return locked;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setSender(String login) {
        sender = login;
        // The sender joins the members as owner, replacing any earlier role.
        addMember(login, OWNER);
    }

    public final void setUnread(int unread) {
        this.unread = unread;
    }

    public final boolean hasUnread() {
        return unread > 0;
    }

    public final void setLastSequence(int lastSequence) {
        this.lastSequence = lastSequence;
    }

    public final int getLastSequence() {
        return lastSequence;
    }

    public final void appendText(String part, boolean newLine) {
        // A newline goes only between parts: "a", then "b" with newLine, gives "a\nb".
        if (newLine && text.length() > 0) {
            text.append('\n');
        }
        text.append(part);
    }

    /** Adds a message to the timeline and tells the timeline shown for this chat. */
    public final void addToTimeline(Message message) {
        TimelineCanvas shown;
        synchronized (this) {
            messages.addElement(message);
            // The timeline is told outside the lock, at the index of the last row.
            shown = timeline;
        }
        if (shown != null) {
            shown.insertRow(message, messages.size() - 1);
        }
    }

    /** Queues a message to send. */
    public final synchronized void queueMessage(Message message) {
        outgoing.addElement(message);
    }

    public final synchronized Message nextPending() {
        if (outgoing.isEmpty()) {
            return null;
        }
        // First in, first out: messages leave in the order they were queued.
        Message next = (Message)outgoing.elementAt(0);
        outgoing.removeElementAt(0);
        return next;
    }

    public final synchronized boolean hasMore() {
        return !outgoing.isEmpty();
    }

    public final synchronized int pendingCount() {
        return outgoing.size();
    }

    public final synchronized int getLength() {
        return messages.size();
    }

    public final synchronized int size() {
        return messages.size();
    }

    public final synchronized Message getMessage(int index) {
        // An index out of range gives null, not an exception.
        return index >= 0 && index < messages.size() ? (Message)messages.elementAt(index) : null;
    }

    /** The number of row colours: one per member. */
    public final int getMaxIndex() {
        return roles.size();
    }

    /** Marks the one selected message; null selects none. */
    public final synchronized void setSelection(Message message) {
        for (int i = 0; i < messages.size(); i++) {
            Message row = (Message)messages.elementAt(i);
            // No row equals null, so null clears every mark.
            row.selected = row == message;
        }
    }

    /** Makes the timeline measure every row again. */
    public final void refresh() {
        renderer = -1;
    }

    public final void setTimeline(TimelineCanvas timeline) {
        this.timeline = timeline;
    }

    /** Holds the timeline still while a layout pass reads it. */
    public final synchronized void prepare() {
        while (updating) {
            try {
                // Every prepare needs a matching finishUpdate, or the next prepare waits forever;
                // a thread calling prepare twice blocks itself, and an interrupt only restarts the
                // wait.
                wait();
            } catch (InterruptedException e) {
            }
        }
        updating = true;
    }

    public final synchronized void finishUpdate() {
        updating = false;
        // Wakes every waiting prepare; only one of them gets past the loop.
        notifyAll();
    }
}
