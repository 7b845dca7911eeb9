/*
 * Wraps each setting in accessors over one RecordStorage slot and serves as the Runnable for a
 * worker thread that applies queued UI work. Most getters treat InvalidRecordIDException as a
 * missing slot and return the default without reporting, while writers report each
 * RecordStoreException to controller and return normally. The worker and its callers share
 * pendingFlags and stopped through the monitor of thread itself: refresh sets a bit and notifies,
 * run handles bits 2, 8 and 16 in that order and clears each, and shutdown sets stopped and
 * notifies. It also owns the chat list and numbers new chats from a counter.
 */
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps settings in single-value record slots of records, keyed by byte id, and runs a background
 * worker for pendingFlags. The slots are 0 name, 1 password, 2 phone number, 3 sign-in mode, 4
 * pending, 5 language, 6 session, 7 host, 9 signal, 10 enabled, 11 and 12 blobs A and B, 13 alert
 * mode, 14 sort, 15 first run, 18 retry, 19 deferred, 20 volume, 21 key, 22 date format and 23 month
 * format. A getter returns its default when the slot is missing. On any other store error it reports through
 * controller and returns the same default, unless noted otherwise.
 */
public final class PersistentStore implements Runnable {

    /**
     * The constructor does not set records, profile, cache, contacts, events, currentChat or thread.
     * They must be assigned before any method that uses them.
     */
    public RecordStorage records;
    public Identity profile;
    public Cache cache;
    public ContactList contacts;

    public ChannelList chats;
    public EntityMap events;
    public ChannelState search;
    /**
     * Read by the worker in the bit 8 check; a null value is caught there.
     */
    Channel currentChat;

    /**
     * Next channel id; findOrCreateChat post-increments it once per chat it creates, so ids start
     * at 0.
     */
    private int nextId;
    /**
     * Receives every store error and the worker's UI callbacks; set only by the constructor.
     */
    private SessionController controller;

    /**
     * Bit set of queued worker jobs: 2 status refresh, 8 timeline relayout, 16 text view
     * preparation. Every change in this class happens inside synchronized (thread).
     */
    int pendingFlags;
    /**
     * The worker reads these when bits 8 and 16 are handled. It drops pendingTimeline after use.
     */
    TimelineCanvas pendingTimeline;

    /**
     * Not cleared after use, so a later bit 16 prepares the same view again unless it is replaced.
     */
    ScrollTextView pendingTextView;

    /**
     * Its monitor is the lock and the wait set for pendingFlags and stopped.
     */
    public Thread thread;

    public boolean sessionActive;
    boolean paused;
    boolean flushOnStop;
    boolean shutdownRequested;
    /**
     * Set only by shutdown; once true, run returns the next time it finds no pending bits.
     */
    private boolean stopped;

    ChannelState buffer;

    Vector pending;

    Queue optionsEntries;
    Queue subMenuEntries;

    Transport answeredRequests = new Transport();

    boolean requestPending;
    boolean awayPending;
    boolean notifyPending;

    /**
     * Creates the chat list, both ChannelState objects and both Queues; every flag starts false
     * and no worker thread exists yet.
     */
    public PersistentStore(SessionController controller) {
        chats = new ChannelList();
        search = new ChannelState();
        buffer = new ChannelState();
        optionsEntries = new Queue();
        subMenuEntries = new Queue();

        pending = null;
        nextId = 0;
        sessionActive = false;
        paused = false;
        shutdownRequested = false;
        flushOnStop = false;
        pendingFlags = 0;
        pendingTimeline = null;
        pendingTextView = null;
        thread = null;
        stopped = false;

        this.controller = controller;
    }

    /**
     * thread must be non-null here. The notify wakes run() out of wait() on the same monitor.
     * run() checks stopped before and after a wait, so it exits once all pending bits are cleared.
     * With flushOnStop, the retry slot is set first.
     */
    public final void shutdown() {
        // The retry slot is written on the caller's thread before the worker is woken.
        if (flushOnStop)
            setRetry();
        stopped = true;
        // notify is only legal while holding the monitor it targets, hence the synchronized block.
        synchronized (thread) {
            thread.notify();
        }
    }

    protected final void storeName(String text) {
        try {
            records.putString((byte) 0, text);
        } catch (RecordStoreException e) {
            controller.reportError(e);
        }
    }

    protected final String loadName() {
        String result = "";
        try {
            result = records.getString((byte) 0);
        } catch (InvalidRecordIDException e) {
            result = "";
        } catch (RecordStoreException e) {
            controller.reportError(e);
        }
        return result;
    }

    protected final byte loadSignInMode() {
        // Default 2 when the slot is missing or unreadable.
        byte result = 2;
        try {
            result = records.getByte((byte) 3);
        } catch (InvalidRecordIDException e) {
            result = 2;
        } catch (RecordStoreException e) {
            controller.reportError(e);
        }
        return result;
    }

    protected final byte loadAlertMode() {
        // Default 0 when the slot is missing or unreadable.
        byte result = 0;
        try {
            result = records.getByte((byte) 13);
        } catch (InvalidRecordIDException e) {
            result = 0;
        } catch (RecordStoreException e) {
            controller.reportError(e);
        }
        return result;
    }

    protected final void storeAlertMode(byte value) {
        try {
            records.putByte((byte) 13, value);
        } catch (RecordStoreException e) {
            controller.reportError(e);
        }
    }

    protected final byte loadSignal() {
        // Default 4 when the slot is missing or unreadable.
        byte result = 4;
        try {
            result = records.getByte((byte) 9);
        } catch (InvalidRecordIDException e) {
            result = 4;
        } catch (RecordStoreException e) {
            controller.reportError(e);
        }
        return result;
    }

    protected final void storeAll(String name, String password,
                                  String phoneNumber, byte mode) {
        try {
            // A null name or phone number leaves that slot unchanged, while mode is always
            // written. If one write throws, the later ones are skipped and the error is reported.
            if (name != null)
                records.putString((byte) 0, name);
            // password is not written to a slot; it is passed to the controller.
            if (password != null)
                controller.savePassword(password);
            if (phoneNumber != null)
                records.putString((byte) 2, phoneNumber);
            records.putByte((byte) 3, mode);
        } catch (RecordStoreException e) {
            controller.reportError(e);
        }
    }

    protected final void storePhoneNumber(String text) {
        try {
            records.putString((byte) 2, text);
        } catch (RecordStoreException e) {
            controller.reportError(e);
        }
    }

    protected final void storeLanguage(String text) {
        try {
            records.putString((byte) 5, text);
        } catch (RecordStoreException e) {
            controller.reportError(e);
        }
    }

    /**
     * Reads slot 7 like loadHost. Unlike loadHost, every error, including a missing record,
     * reaches the caller.
     */
    protected final String loadHostFor(byte id) throws RecordStoreException {
        return records.getString((byte) 7);
    }

    protected final void storeSignInMode(byte value) {
        try {
            records.putByte((byte) 3, value);
        } catch (RecordStoreException e) {
            controller.reportError(e);
        }
    }

    protected final void storeSignal(byte value) {
        try {
            records.putByte((byte) 9, value);
        } catch (RecordStoreException e) {
            controller.reportError(e);
        }
    }

    protected final void storeEnabled(boolean flag) {
        try {
            // Stored as 1 or 0; loadEnabled reads any positive byte as true.
            byte value = flag ? (byte) 1 : (byte) 0;
            records.putByte((byte) 10, value);
        } catch (RecordStoreException e) {
            controller.reportError(e);
        }
    }

    protected final boolean loadEnabled() {
        boolean result = false;
        try {
            // Only a positive byte counts as enabled; zero, negative or missing gives false.
            result = records.getByte((byte) 10) > 0;
        } catch (InvalidRecordIDException e) {
            result = false;
        } catch (RecordStoreException e) {
            controller.reportError(e);
        }
        return result;
    }

    protected final boolean isPendingEmpty() {

        boolean result = true;
        try {
            // Any positive byte means something is pending; zero, negative or missing means empty.
            if (records.getByte((byte) 4) > 0)
                result = false;
            else
                result = true;
        } catch (InvalidRecordIDException e) {
            result = true;
        } catch (RecordStoreException e) {
            controller.reportError(e);
        }
        return result;
    }

    protected final void markPending() {
        try {
            records.putByte((byte) 4, (byte) 1);
        } catch (RecordStoreException e) {
            controller.reportError(e);
        }
    }

    protected final boolean isRetryClear() {
        boolean result = true;
        try {
            // Same rule as isPendingEmpty: only a positive byte means the retry flag is set.
            if (records.getByte((byte) 18) > 0)
                result = false;
            else
                result = true;
        } catch (InvalidRecordIDException e) {
            result = true;
        } catch (RecordStoreException e) {
            controller.reportError(e);
        }
        return result;
    }

    protected final void setRetry() {
        try {
            records.putByte((byte) 18, (byte) 1);
        } catch (RecordStoreException e) {
            controller.reportError(e);
        }
    }

    protected final boolean isDeferredClear() {
        boolean result = true;
        try {
            if (records.getByte((byte) 19) > 0)
                result = false;
            else
                result = true;
        } catch (InvalidRecordIDException e) {
            result = true;
        } catch (RecordStoreException e) {
            controller.reportError(e);
            // Unlike isPendingEmpty and isRetryClear, a store error here answers not clear.
            result = false;
        }
        return result;
    }

    protected final void setDeferred() {
        try {
            records.putByte((byte) 19, (byte) 1);
        } catch (RecordStoreException e) {
            controller.reportError(e);
        }
    }

    protected final boolean hasSession() {
        boolean result = false;
        try {
            // A positive byte means a session is stored; a missing slot means none.
            if (records.getByte((byte) 6) > 0)
                result = true;
            else
                result = false;
        } catch (InvalidRecordIDException e) {
            result = false;
        } catch (RecordStoreException e) {
            controller.reportError(e);
        }
        return result;
    }

    protected final void setSession() {
        try {
            records.putByte((byte) 6, (byte) 1);
        } catch (RecordStoreException e) {
            controller.reportError(e);
        }
    }

    /**
     * Synchronized on this, so concurrent callers cannot both create a channel. It reuses the
     * first chat with at most 2 members that holds the account, otherwise it creates and registers
     * a new one.
     */
    synchronized Channel findOrCreateChat(ListItem entry) {
        // Linear scan of chats; only chats with two or fewer members are tested for the entry's
        // label.
        for (int i = 0; i < chats.items.size(); i++) {
            if (chats.get(i).getMemberCount() <= 2) {
                boolean match = chats.get(i).hasMember(entry.label);
                if (match)
                    return chats.get(i);
            }
        }

        // Ids come from nextId, so new chats are numbered 0, 1, 2 and on within this object.
        Channel channel = new Channel(nextId++);
        channel.addMember(entry.label, Channel.OWNER);
        channel.setTitle(entry.identity.getDisplayName());
        channel.setTopic(entry.identity.moodText);
        // profile must be set. The peer is added before self.
        channel.addMember(profile.registerName, Channel.JOINED);
        chats.add(channel);
        return channel;
    }

    protected final void resetProfile() {
        // Edits the shared profile object in place; holders of the same Identity see the cleared
        // values, and nothing is written to the store.
        profile.nickname = "";
        profile.registerName = "";
        profile.city = "";
        profile.province = "";
        profile.gender = 0;
        profile.country = "";
        profile.homePhone = "";
        profile.officePhone = "";
        profile.mobilePhone = "";
        profile.moodText = "";
        profile.birthday = 0;
        profile.language = 0;
        profile.authorized = false;
        profile.status = 14;
    }

    public final void storeHost(String data) {
        try {
            records.putString((byte) 7, data);
        } catch (RecordStoreException e) {
            controller.reportError(e);
        }
    }

    public final String loadHost() {
        // A missing slot gives an empty string; compare loadHostFor, which lets errors through.
        String result = "";
        try {
            result = records.getString((byte) 7);
        } catch (InvalidRecordIDException e) {
            result = "";
        } catch (RecordStoreException e) {
            controller.reportError(e);
        }
        return result;
    }

    protected final byte[] loadBlobA() {
        // null means no blob is stored; a store error also yields null after reporting.
        byte[] result = null;
        try {
            result = records.getBytes((byte) 11);
        } catch (InvalidRecordIDException e) {
            result = null;
        } catch (RecordStoreException e) {
            controller.reportError(e);
        }
        return result;
    }

    protected final byte[] loadBlobB() {
        byte[] result = null;
        try {
            result = records.getBytes((byte) 12);
        } catch (InvalidRecordIDException e) {
            result = null;
        } catch (RecordStoreException e) {
            controller.reportError(e);
        }
        return result;
    }

    protected final String loadPhoneNumber() {
        String result = "";
        try {
            result = records.getString((byte) 2);
        } catch (InvalidRecordIDException e) {
            result = "";
        } catch (RecordStoreException e) {
            controller.reportError(e);
        }
        return result;
    }

    protected final String loadLanguage() {
        String result = "";
        try {
            result = records.getString((byte) 5);
        } catch (InvalidRecordIDException e) {
            result = "";
        } catch (RecordStoreException e) {
            controller.reportError(e);
        }
        return result;
    }

    protected final byte[] loadBlob() {
        // Reads slot 1 as raw bytes; hasCredentials treats a non-null result as a stored password.
        byte[] result = null;
        try {
            result = records.getBytes((byte) 1);
        } catch (InvalidRecordIDException e) {
            result = null;
        } catch (RecordStoreException e) {
            controller.reportError(e);
        }
        return result;
    }

    /**
     * Flushes in a fixed order: contacts, then chats, then events.
     */
    public final void flushAll() {
        contacts.flush();
        chats.flush();
        events.flush();
    }

    public final void run() {
        // The loop never ends on its own; the only exit is the return after stopped is seen.
        while (true) {
            try {
                synchronized (thread) {
                    try {
                        // Waits only when nothing is queued, so bits set while a job ran are
                        // handled on the next pass without sleeping. Testing stopped first means a
                        // notify sent before this wait is not lost.
                        if (pendingFlags == 0) {
                            if (!stopped)
                                thread.wait();
                            if (stopped)
                                throw new InterruptedException();
                        }
                    } catch (InterruptedException e) {
                        // Turns the stop into a return from run, which ends the thread.
                        return;
                    }
                }

                // Bit 2 waits 2000 ms before refreshing. A refresh call during the sleep ORs in a
                // bit that is already set, and the XOR below clears it, so such calls merge into
                // this one refresh.
                if ((pendingFlags & 2) == 2) {
                    try {
                        Thread.sleep(2000L);
                    } catch (InterruptedException e) {
                        // An interrupt only cuts the delay short; the refresh still happens.
                        e.printStackTrace();
                    }
                    synchronized (thread) {
                        // XOR clears the bit because it is known to be set; holding the monitor
                        // keeps it from interleaving with the OR in refresh.
                        pendingFlags ^= 2;
                    }
                    controller.editor.refreshStatus();
                }

                if ((pendingFlags & 8) == 8) {
                    boolean needRebuild = false;
                    // relayout's result chooses between a full rebuild and the chat-loaded check.
                    if (pendingTimeline != null)
                        needRebuild = pendingTimeline.relayout();
                    pendingTimeline = null;
                    synchronized (thread) {
                        pendingFlags ^= 8;
                    }
                    // Otherwise onChatLoaded(true) fires when timer 15 is due, was never started
                    // (start time 0), or the current chat has pending entries.
                    if (needRebuild) {
                        controller.editor.rebuildTimeline();
                    } else {
                        try {
                            // Any NullPointerException in this check, such as an unset currentChat,
                            // just skips hiding.
                            if (Timers.isDue(15)
                                    || Timers.getStartTime(15) == 0L
                                    || currentChat.pendingCount() > 0)
                                controller.onChatLoaded(true);
                        } catch (NullPointerException e) {
                        }
                    }
                }

                if ((pendingFlags & 16) == 16) {
                    if (pendingTextView != null)
                        pendingTextView.prepareLines();
                    synchronized (thread) {
                        pendingFlags ^= 16;
                    }
                    // refreshText runs whether or not a view was set.
                    controller.editor.refreshText();
                }
            } catch (Exception e) {
                // A job that throws before its XOR leaves its bit set, so the next pass runs it
                // again without waiting; the error is reported and the loop continues.
                controller.reportError(e);
            }
        }
    }

    protected final void storeRecord(byte id, byte[] data) {
        try {
            // Writes any slot by id, so a caller can overwrite the named slots too.
            records.putBytes(id, data);
        } catch (RecordStoreException e) {
            controller.reportError(e);
        }
    }

    protected final byte loadSort() {
        byte result = 0;
        try {
            result = records.getByte((byte) 14);
        } catch (InvalidRecordIDException e) {
            result = 0;
        } catch (RecordStoreException e) {
            controller.reportError(e);
        }
        return result;
    }

    protected final void storeSort(byte value) {
        try {
            records.putByte((byte) 14, value);
        } catch (RecordStoreException e) {
            controller.reportError(e);
        }
    }

    protected final byte loadVolume() {
        byte result = 0;
        try {
            result = records.getByte((byte) 20);
        } catch (InvalidRecordIDException e) {
            result = 0;
        } catch (RecordStoreException e) {
            controller.reportError(e);
        }
        return result;
    }

    protected final void storeVolume(byte value) {
        try {
            records.putByte((byte) 20, value);
        } catch (RecordStoreException e) {
            controller.reportError(e);
        }
    }

    protected final byte loadDateFormat() {
        byte result = 0;
        try {
            result = records.getByte((byte) 22);
        } catch (InvalidRecordIDException e) {
            result = 0;
        } catch (RecordStoreException e) {
            controller.reportError(e);
        }
        return result;
    }

    protected final void storeDateFormat(byte value) {
        try {
            records.putByte((byte) 22, value);
        } catch (RecordStoreException e) {
            controller.reportError(e);
        }
    }

    protected final byte loadMonthFormat() {
        byte result = 0;
        try {
            result = records.getByte((byte) 23);
        } catch (InvalidRecordIDException e) {
            result = 0;
        } catch (RecordStoreException e) {
            controller.reportError(e);
        }
        return result;
    }

    protected final void storeMonthFormat(byte value) {
        try {
            records.putByte((byte) 23, value);
        } catch (RecordStoreException e) {
            controller.reportError(e);
        }
    }

    protected final boolean tryMarkFirstRun() {
        boolean firstRun = false;
        try {
            // Any nonzero byte means the app already ran; zero or missing counts as the first run
            // and writes 1 so later calls return false.
            if (records.getByte((byte) 15) != 0) {
                firstRun = false;
            } else {
                firstRun = true;
                try {
                    records.putByte((byte) 15, (byte) 1);
                } catch (RecordStoreException e) {
                    controller.reportError(e);
                }
            }
        } catch (InvalidRecordIDException e) {
            firstRun = true;
            try {
                records.putByte((byte) 15, (byte) 1);
            } catch (RecordStoreException e1) {
                controller.reportError(e1);
            }
        } catch (RecordStoreException e) {
            controller.reportError(e);
            // A read error other than a missing slot still returns true but writes nothing, so the
            // next call may report a first run again.
            firstRun = true;
        }
        return firstRun;
    }

    protected final byte[] loadKey() {
        byte[] result = null;
        try {
            result = records.getBytes((byte) 21);
        } catch (InvalidRecordIDException e) {
            result = null;
        } catch (RecordStoreException e) {
            controller.reportError(e);
        }
        return result;
    }

    protected final void storeKey(byte[] data) {
        try {
            records.putBytes((byte) 21, data);
        } catch (RecordStoreException e) {
            controller.reportError(e);
        }
    }

    /**
     * True when a user name and a password are stored.
     */
    protected final boolean hasCredentials() {
        // Both checks read the store: the name must be non-empty and slot 1 must hold bytes, even
        // an empty array.
        return loadName().length() > 0 && loadBlob() != null;
    }

    /**
     * Asks the worker for a status refresh (bit 2).
     */
    protected final void refresh() {
        // Setting the bit and notifying under one lock means run either sees the bit before
        // deciding to wait or is already waiting when notified.
        synchronized (thread) {
            pendingFlags |= 2;
            thread.notify();
        }
    }
}
