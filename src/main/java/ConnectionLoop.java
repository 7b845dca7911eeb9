/*
 * Runs the client side of a message protocol on two paths that share one lock. A timer thread
 * wakes on Timers deadlines to send periodic polls and presence updates and to act on timeouts.
 * handlePacket dispatches each incoming Packet by the integer in its item 5 and updates session,
 * contact, chat, search and key state. start builds the outbox queue, the RelayConnection and a
 * SessionRunner on its own thread, registers this object as the connection's listener and only
 * then starts the timer thread; stop sets a flag and wakes that thread so run returns. Outgoing
 * requests are Packets whose item 5 holds the request type, and many of them start a numbered
 * timer that the matching reply clears, so run reports a timeout only when no reply came in time.
 */
import java.util.Enumeration;
import java.util.Vector;

/**
 * Implements Runnable for the timer thread and MessageSink so it can be registered as the
 * connection's listener; start must run before any packet or timer work, because the outbox and
 * connection are created there.
 */
public final class ConnectionLoop implements Runnable, MessageSink
{
    /**
     * Receives every Throwable caught by run and every exception caught by handlePacket, so
     * neither the timer thread nor packet handling stops on an error.
     */
    EditorController errorHandler;

    /**
     * Item under inspection in the type 32 loop; that loop is the only place it is set or read,
     * one packet item at a time.
     */
    private MessageItem currentItem;

    /**
     * Created in start and handed to both the connection and the session runner; every send method
     * here only enqueues, so nothing can be queued before start has run.
     */
    public MessageQueue outbox;

    RelayConnection connection;

    private SessionRunner worker;

    SessionController session;

    /**
     * Static, so each new instance replaces the shared thread; run and handlePacket both lock on
     * it, and stop notifies on it to cut a wait short.
     */
    protected static Thread thread;

    /**
     * Checked at the top of each timer pass under the lock; once it is true, run returns and the
     * thread ends.
     */
    private boolean stopRequested = false;

    /**
     * Sent as item 11 of every presence update; a type 37 reply replaces it, and a new session
     * hash in a type 73 reply sets it back to 0.
     */
    private Integer presenceState = new Integer(0);

    /**
     * Sent as item 11 of each poll on timer 1; a type 1 reply replaces it, and a new session hash
     * in a type 73 reply sets it back to 0.
     */
    private Integer lastId = new Integer(0);

    /**
     * Session hash from the last type 73 reply that differed from it; sendSignOut empties it, so
     * the next type 73 hash is compared against an empty array.
     */
    byte[] lastHash = new byte[0];

    /**
     * Last value of item 92 from a type 24 packet, kept so that a type 24 without that item passes
     * the previous value to applyCallsOffered.
     */
    int callsOffered = 0;

    /**
     * Parsed from item 93 of a type 24 packet, without a leading plus; text that fails to parse
     * leaves the old value in place.
     */
    long accessBase;

    int accessCount;

    /**
     * Parsed from item 95 of a type 24 packet by the same rule as accessBase.
     */
    long dialBase;

    int dialCount;

    /**
     * True when the last type 73 hash matched lastHash; a reconnect then restarts timer 3 instead
     * of clearing it.
     */
    boolean sameSession = false;

    /**
     * Set only through sendSignalLevel; when timer 6 fires while it is true, run shows the profile
     * timeout and clears it.
     */
    boolean profileSavePending = false;

    /**
     * Starts true and becomes false after the first optional update is offered by a type 25 or
     * type 20 reply, after which classifyVersion no longer returns 1.
     */
    boolean mayOfferUpdate = true;

    /**
     * Chats already requested with type 61, used to keep requestChatDetails from requesting twice.
     */
    private Vector channelList = new Vector();

    /**
     * Cleared by sendPresenceUpdate and set again by a type 37 reply; while it is false, slot
     * changes from type 1 replies are stored but the contact list is not refreshed.
     */
    private boolean reportsEnabled = true;

    /**
     * Compared with the login in a type 46 reply; only a matching reply fills in contact details.
     */
    String lastRequest;

    /**
     * Set by a type 20 reply whose item 87 passes the byte test there; resetTimeout reads it.
     */
    boolean verified = false;

    /**
     * The four newAccount fields are passed to sendRegistration when a type 25 reply without an
     * update arrives while message text 190 is showing.
     */
    String newAccountPassword;

    String newAccountPhoneNumber;

    String newAccountName;

    String newAccountEmail;

    boolean sendPresenceFlag;

    /**
     * Only creates the timer thread and stores the collaborators; the thread does not run until
     * start, and the connection and outbox do not exist yet.
     */
    public ConnectionLoop(SessionController controller, EditorController editor) {
        thread = new Thread(this);
        session = controller;
        errorHandler = editor;
    }

    /**
     * The order of steps matters: the outbox exists before the connection and runner that receive
     * it, the runner shares that connection and outbox, and the listener and host are set before
     * run starts polling. A second call fails at thread.start with IllegalThreadStateException,
     * because the timer thread is created once in the constructor.
     */
    public final void start() {
        outbox = new MessageQueue();

        connection = new RelayConnection(errorHandler, outbox);

        worker = new SessionRunner(errorHandler, session);
        worker.connection = connection;
        worker.outbox = outbox;

        new Thread(worker).start();

        connection.setListener(this);

        connection.setHost(session.store.loadHost());

        // Timers are reset before the timer thread's first pass reads them.
        Timers.resetTimer(null);

        thread.start();
    }

    /**
     * Disconnects, then notifies under the thread's monitor, as Object.notifyAll requires, so a
     * waiting pass of run wakes, sees the flag and returns.
     */
    public final void stop() {
        stopRequested = true;

        connection.disconnect();

        synchronized(thread) {
            thread.notifyAll();
        }
    }

    /**
     * Each pass waits on the shared monitor, then checks numbered timers in a fixed order and acts
     * on those that are due. The inner loop ends only by returning on stopRequested; any Throwable
     * from a pass goes to errorHandler and the outer loop starts the next pass.
     */
    public final void run() {
        while (true) {
            try {
                while (true) {
                    synchronized(thread) {
                        if (stopRequested) return;

                        // wait(0) would block until notified, so a zero bound skips the wait;
                        // waiting releases the monitor, which lets handlePacket run in the
                        // meantime.
                        if (Timers.minRemaining != 0L) thread.wait(Timers.minRemaining);

                        // Reset to the largest value before the checks; unless it is lowered
                        // before the next pass, the next wait lasts until stop's notifyAll.
                        Timers.minRemaining = Long.MAX_VALUE;

                        // Timer 16 marks a reply as overdue only while connected; reset stops the
                        // spinner started here.
                        if (Timers.isDue(16) && connection.isConnected()) {
                            connection.replyOverdue = true;
                            session.setSpinning(true);
                        }

                        // Timer 0 drops the connection and resets the editor and session, then
                        // sets its own start time to 0, which every check in this class treats as
                        // not running.
                        if (Timers.isDue(0)) {
                            session.dropConnection();
                            session.editor.resetIfReady();
                            session.resetSession();
                            Timers.setStartTime(0, 0L);
                        }

                        // The session timers below are checked only while the session is active
                        // and the connection is up; the timers from 12 onward are checked either
                        // way.
                        if (session.isActive()) {
                            if (connection.isConnected()) {
                                // Timer 1 sends a type 2 poll carrying lastId as item 11 and
                                // restarts itself, so polls repeat for as long as the session
                                // stays connected.
                                if (Timers.isDue(1)) {
                                    Packet packet;
                                    (packet = new Packet(2)).add(new MessageItem(5, 0,
                                            new Integer(0)));
                                    packet.add(new MessageItem(11, 0, lastId));

                                    outbox.enqueue(packet);

                                    Timers.setStartTime(1, System.currentTimeMillis());
                                }

                                // Timer 14 sends a single type 54 request and clears itself.
                                if (Timers.isDue(14)) {
                                    Packet packet;
                                    (packet = new Packet(1)).add(new MessageItem(5, 0,
                                            new Integer(54)));

                                    outbox.enqueue(packet);

                                    Timers.setStartTime(14, 0L);
                                }

                                // Timer 4 acts once: it clears its own start time, turns the title
                                // bar state off, sends a presence update and asks for the profile
                                // if none has arrived yet.
                                if (Timers.isDue(4)) {
                                    Timers.setStartTime(4, 0L);

                                    session.setTitleBarActive(false);

                                    sendPresenceUpdate();

                                    if (!session.getProfile().active)
                                        sendProfileRequest();
                                }

                                // Timer 3 is not cleared here, because sendPresenceUpdate clears
                                // it and a type 37 reply restarts it with a 5000 ms or 180000 ms
                                // period.
                                if (Timers.isDue(3)) sendPresenceUpdate();

                                // Not cleared here: the timeout repeats each pass until a type 32
                                // profile or sendProfileRequest clears timer 7.
                                if (Timers.isDue(7) && !session.getProfile().active) {
                                    session.requestProfile();
                                }

                                // Timers 5, 8, 9 and 11 each show their own timeout message and
                                // clear themselves; replies of type 5, type 62 (when the chat has
                                // unread), type 46 and type 75 clear them first when they arrive
                                // in time.
                                if (Timers.isDue(5)) {
                                    session.editor.showRequestTimeout();

                                    Timers.setStartTime(5, 0L);
                                }

                                // Timer 6 always clears itself, but shows the profile timeout only
                                // when a save was pending; a type 32 reply clears timer 6 when the
                                // profile arrives in time.
                                if (Timers.isDue(6)) {
                                    if (profileSavePending) {
                                        profileSavePending = false;

                                        session.editor.showProfileTimeout();
                                    }

                                    Timers.setStartTime(6, 0L);
                                }

                                if (Timers.isDue(8)) {
                                    session.editor.showMembersTimeout();

                                    Timers.setStartTime(8, 0L);
                                }

                                if (Timers.isDue(9)) {
                                    session.editor.showLookupTimeout();

                                    Timers.setStartTime(9, 0L);
                                }

                                // Timer 10 is started by sendDescription; when it expires, the
                                // pending description of the current chat is dropped and the
                                // selection cleared.
                                if (Timers.isDue(10)) {
                                    session.getCurrentChat().setPendingDescription(null);
                                    session.editor.clearSelection();

                                    Timers.setStartTime(10, 0L);
                                }

                                if (Timers.isDue(11)) {
                                    session.editor.showLimitsTimeout();

                                    Timers.setStartTime(11, 0L);
                                }

                                // Timer 20 is not cleared here; it ends the program, and a type 74
                                // reply does the same earlier.
                                if (Timers.isDue(20)) {
                                    session.editor.exit();
                                }
                            }
                        }

                        // Timers 12 and 13 take the same steps: drop queued packets, disconnect
                        // and reset the session. A type 22 reply clears timer 12, and replies of
                        // type 25 and type 20 clear timer 13.
                        if (Timers.isDue(12)) {
                            outbox.clear();
                            connection.disconnect();
                            session.reset();
                            Timers.setStartTime(12, 0L);
                        }

                        if (Timers.isDue(13)) {
                            outbox.clear();
                            connection.disconnect();
                            session.reset();
                            Timers.setStartTime(13, 0L);
                        }

                        // Timer 15 clears itself and calls onChatLoaded with false once.
                        if (Timers.isDue(15)) {
                            Timers.setStartTime(15, 0L);

                            session.onChatLoaded(false);
                        }

                        // Timer 2 is started by sendSignOut and cleared by a type 74 reply.
                        if (Timers.isDue(2)) {
                            session.resetSession();

                            if (session.isConnected()) connection.disconnect();

                            Timers.setStartTime(2, 0L);
                        }

                        // Timer 17 gets a 1000 ms period from a type 73 reconnect; here it clears
                        // itself and asks the editor to reconnect.
                        if (Timers.isDue(17)) {
                            Timers.setStartTime(17, 0L);

                            session.editor.reconnect();
                        }

                        // Timer 18 clears itself, closes the connection and resets the editor's
                        // session once.
                        if (Timers.isDue(18)) {
                            Timers.setStartTime(18, 0L);

                            connection.close();

                            session.editor.resetSession();
                        }

                        // Timer 19 resets the session once; while it is running and not yet due, a
                        // type 73 reply is handled as a reconnect and clears it instead.
                        if (Timers.isDue(19)) {
                            Timers.setStartTime(19, 0L);

                            session.reset();
                        }
                    }
                }
            } catch(Throwable throwable) {
                errorHandler.handleError(throwable);
            }
        }
    }

    /**
     * Runs under the same lock as the timer pass and dispatches on the type in item 5; a packet
     * without item 5 matches no branch and is ignored. A required item that is missing raises a
     * NullPointerException through intValue, which the last catch passes to errorHandler, so the
     * rest of that packet is skipped while earlier changes stay.
     */
    public final void handlePacket(Packet packet) {
        try {
            synchronized(thread) {
                Integer type = packet.getInteger(5);

                // Before the session is active only the login related types are accepted.
                if (!session.isActive() && type != null
                        && type.intValue() != 20
                        && type.intValue() != 22
                        && type.intValue() != 25
                        && type.intValue() != 73
                        && type.intValue() != 74
                        && type.intValue() != 27)
                    return;

                // Type 73 raises the protocol level to 6 and, unless a shutdown is under way,
                // compares the session hash in item 61 with lastHash. A different hash resets
                // presenceState and lastId to 0, so the next presence update and poll start
                // afresh; without item 61, sameSession keeps its value.
                if (type != null && type.intValue() == 73) {
                    RelayConnection.setProtocolLevel(6);

                    if (connection.shutdownRequested)
                        sendSignOut();
                    else {
                        if (packet.getBytes(61) != null) {
                            if (Utils.sameBytes(lastHash,
                                    packet.getBytes(61))) {
                                sameSession = true;
                            } else {
                                lastHash = packet.getBytes(61);

                                sameSession = false;

                                presenceState = new Integer(0);
                                lastId = new Integer(0);
                            }
                        }

                        // A reply that arrives while timer 0 or timer 19 is running and not yet
                        // due is handled as a reconnect. Polling restarts, timer 3 restarts only
                        // when the hash shows the same session, and timer 17 calls
                        // editor.reconnect one second later.
                        if ((!Timers.isDue(0) && Timers.getStartTime(0) > 0L)
                                || (!Timers.isDue(19) && Timers.getStartTime(19) > 0L)) {
                            // The reconnect restarts polling from now and clears timers 0 and 19,
                            // so neither fires later.
                            Timers.setStartTime(0, 0L);

                            Timers.setStartTime(1, System.currentTimeMillis());

                            if (sameSession) {
                                Timers.setStartTime(3, System.currentTimeMillis());
                            } else Timers.setStartTime(3, 0L);

                            // Cleared so that a later type 73 reply outside the reconnect window
                            // sends a sign-out again.
                            connection.authenticated = false;
                            Timers.setPeriod(17, 1000L);
                            session.onSignedIn();
                            Timers.setStartTime(19, 0L);
                        } else if (Timers.getStartTime(0) == 0L) {
                            // With timer 0 never started, an unauthenticated reply gets a
                            // sign-out; sendSignOut sets authenticated, so only one is sent until
                            // a reconnect clears the flag.
                            if (!connection.authenticated) sendSignOut();
                        } else {
                            // Timer 0 started and already due follows the same rule; started and
                            // not yet due was taken by the reconnect branch.
                            if (Timers.isDue(0) && !connection.authenticated) {
                                sendSignOut();
                            }
                        }
                    }
                } else if (type != null && type.intValue() == 32)
                {
                    // Type 32 carries the own profile: known tags are copied into the identity,
                    // the listed integer tags are read but not stored, and unknown tags are
                    // skipped. For example, tags 9 and 55 with values "x" and 3 set the nickname
                    // to "x" and the size to 3.
                    Identity identity = session.getProfile();

                    int i = 0;
                    while (i < packet.items.size()) {
                        currentItem = (MessageItem)packet.items.elementAt(i);

                        switch(currentItem.tag) {
                        case 7:
                            currentItem.readInt();
                            break;
                        case 8:
                            identity.registerName = (String)currentItem.value;
                            break;
                        case 9:
                            identity.setNickname((String)currentItem.value);
                            break;
                        case 18:
                            // An empty phone number leaves the stored one unchanged.
                            if (((String)currentItem.value).length() > 0) {
                                identity.phoneNumber = (String)currentItem.value;
                            }
                            break;
                        case 34:
                            identity.memberNumber = currentItem.readInt();
                            break;
                        case 35:
                            currentItem.readInt();
                            break;
                        case 37:
                            identity.label = (String)currentItem.value;
                            break;
                        case 40:
                            identity.setLocation((String)currentItem.value);
                            break;
                        case 41:
                            identity.setHomepage((String)currentItem.value);
                            break;
                        case 42:
                            identity.setAbout((String)currentItem.value);
                            break;
                        case 46:
                            identity.setStatusText((String)currentItem.value);
                            break;
                        case 47:
                            currentItem.readInt();
                            break;
                        case 49:
                            identity.count = currentItem.readInt();
                            break;
                        case 50:
                            currentItem.readInt();
                            break;
                        case 51:
                            currentItem.readInt();
                            break;
                        case 54:
                            currentItem.readInt();
                            break;
                        case 55:
                            identity.size = currentItem.readInt();
                            break;
                        case 56:
                            currentItem.readInt();
                            break;
                        case 57:
                            currentItem.readInt();
                            break;
                        case 58:
                            currentItem.readInt();
                            break;
                        case 59:
                            currentItem.readInt();
                            break;
                        case 60:
                            currentItem.readInt();
                            break;
                        case 80:
                            currentItem.readInt();
                            break;
                        default:
                            break;
                        }
                        i++;
                    }

                    // Marking the profile active stops run from requesting it again on timers 4
                    // and 7.
                    identity.active = true;

                    session.showOwnStatus(identity);

                    Timers.setStartTime(7, 0L);

                    // Runs only while timer 6 is running and not yet due; the status is shown only
                    // if a profile save was pending. profileSavePending itself is cleared by
                    // sendSignalLevel(…, false) below or by timer 6.
                    if (Timers.getStartTime(6) != 0L && !Timers.isDue(6)) {
                        if (profileSavePending) {
                            session.editor.showStatus(session.getProfile().status);
                        }
                        Timers.setStartTime(6, 0L);
                    }

                    // Sends the local signal level when the profile reports a different size; this
                    // also clears profileSavePending.
                    if (identity.size != session.getSignalLevel())
                        sendSignalLevel(session.getSignalLevel(), false);
                } else if (type != null && type.intValue() == 3)
                {
                    // Type 3 copies the level in item 10 into the own profile and redraws the own
                    // status; a missing item 10 goes to errorHandler.
                    int level = packet.getInteger(10).intValue();
                    session.getProfile().level = level;
                    session.showOwnStatus(session.getProfile());
                } else if (type != null && type.intValue() == 1)
                {
                    // Type 1 answers a poll: item 11, when present, becomes lastId for the next
                    // poll, and item 12 holds packed contact slots.
                    ContactList contacts = session.getContacts();

                    Integer newLastId;
                    if ((newLastId = packet.getInteger(11)) != null) {
                        lastId = newLastId;
                    }

                    int packedSlots[];
                    if ((packedSlots = packet.getIntArray(12)) != null) {
                        for (int i = 0; i < packedSlots.length; i++) {
                            // Bits 8 to 23 give the contact id and the low 8 bits the slot; for
                            // example, 0x012A09 gives id 0x012A, which is 298, and slot 9.
                            int contactId = (packedSlots[i] & 0xffff00) >> 8;

                            // oldSlot is the slot stored before this update and newSlot the incoming one, so
                            // the checks below react only to changes. setSlot below stores the slot
                            // even when oldSlot is negative, so contacts get no alert on their first
                            // report.
                            int oldSlot = contacts.slotOf(contactId);

                            int newSlot = packedSlots[i] & 0xff;

                            if (oldSlot >= 0) {
                                String nickname = null;

                                // nickname stays null when the contact or its identity is missing.
                                try {
                                    nickname = session.getContacts()
                                            .findById(contactId)
                                            .identity
                                            .getNickname();
                                } catch(NullPointerException nullpointerexception) {}

                                // Newly reaching slot 99 shows a removal notice, but only while
                                // the store's paused flag is set.
                                if (oldSlot != 99
                                    && newSlot == 99
                                    && session.store.paused) {
                                    session.showContactRemoved(nickname);
                                }

                                // Entering slot 9 or 11 shows one contact notice and clears
                                // notifyPending, so another contact entering in the same packet
                                // shows nothing more.
                                if (oldSlot != 9
                                        && newSlot == 9
                                        && session.store.notifyPending
                                        || oldSlot != 11
                                        && newSlot == 11
                                        && session.store.notifyPending)
                                {
                                    session.store.notifyPending = false;

                                    session.editor.showContactNotice(nickname);
                                }

                                // Leaving slot 9 or slot 11 removes the notice.
                                if (oldSlot == 9 && newSlot != 9) {
                                    session.editor.clearContactNotice();
                                }

                                if (oldSlot == 11 && newSlot != 11) {
                                    session.editor.clearContactNotice();
                                }
                            }

                            contacts.setSlot(contactId, packedSlots[i] & 0xff);
                        }
                    }

                    // The list is refreshed once per packet, and only when at least one slot
                    // arrived and no presence update is waiting for its type 37 reply.
                    if (packedSlots != null && packedSlots.length > 0 && reportsEnabled) {
                        session.editor.refreshContacts();
                    }

                    // Restarting timer 1 here puts the next poll a full period after each reply.
                    Timers.setStartTime(1, System.currentTimeMillis());
                } else if (type != null && type.intValue() == 37)
                {
                    if (!session.isActive()) return;

                    // Type 37 answers a presence update; setting reportsEnabled again lets the
                    // next type 1 reply refresh the contact list, and item 11 becomes the next
                    // presenceState.
                    reportsEnabled = true;

                    Timers.setStartTime(3, System.currentTimeMillis());

                    Integer newPresenceState;
                    if ((newPresenceState = packet.getInteger(11)) != null) {
                        presenceState = newPresenceState;
                    }

                    ContactList contacts = session.getContacts();

                    // While contacts are not yet synced and item 104 is present, presence updates
                    // repeat every 5000 ms; otherwise the list counts as synced, the period
                    // becomes 180000 ms and the title bar is marked active.
                    if (!contacts.synced && packet.getInteger(104) != null)
                    {
                        Timers.setPeriod(3, 5000L);
                    } else
                    {
                        Timers.setPeriod(3, 180000L);
                        contacts.synced = true;

                        session.setTitleBarActive(true);
                    }

                    // Entries are read only when item 13 is present and item 103 is non-empty; an
                    // entry with id 0 is skipped.
                    if (packet.getInteger(13) != null
                            && packet.getPacket(103) != null
                            && packet.getPacket(103).items.size() > 0)
                    {
                        Enumeration enumeration = packet.getPacket(103).items.elements();

                        while (enumeration.hasMoreElements())
                        {
                            Packet entry = (Packet)((MessageItem)enumeration.nextElement()).value;

                            int id;
                            if ((id = entry.getInteger(6).intValue()) != 0)
                            {
                                int slot = entry.getInteger(10).intValue();
                                String login = entry.getString(8);
                                String phoneNumber = entry.getString(18);

                                // A slot 99 entry is not added: its login and phone number go into
                                // the store's cache and a removal notice is shown.
                                if (slot == 99) {
                                    String removedNickname = null;

                                    try {
                                        removedNickname = session.getContacts().findById(id).identity.getNickname();
                                    } catch (NullPointerException _ex) {}

                                    session.store.cache.put(login, phoneNumber);
                                    session.showContactRemoved(removedNickname);
                                    continue;
                                }

                                // An entry with slot 0, a phone number and no login is stored with
                                // slot 10; for example, slot 0, phone "123" and login "" give slot
                                // 10.
                                if (slot == 0 && phoneNumber.length() > 0 && login.length() == 0)
                                {
                                    slot = 10;
                                }

                                String nickname = entry.getString(9);

                                // Item 30 is read and its value is not used.
                                entry.getString(30);

                                // Every remaining entry goes to addEntry, with items 46, 40, 42
                                // and 41 as its last four arguments.
                                contacts.addEntry(login, nickname, phoneNumber, id, slot, entry.getString(46), entry.getString(40), entry.getString(42), entry.getString(41));
                            }
                        }

                        session.editor.refreshContacts();
                    }
                } else if (type != null && type.intValue() == 46)
                {
                    String login;
                    // Type 46 is used only when its login equals lastRequest and timer 9 has a
                    // start time; clearing timer 9 keeps run from showing the lookup timeout.
                    if ((login = packet.getString(8)) != null && lastRequest != null
                            && login.equals(lastRequest) && Timers.getStartTime(9) > 0L) {
                        Timers.setStartTime(9, 0L);

                        ListItem item;
                        // A login that is not in the contact list clears timer 9 without showing
                        // anything.
                        if ((item = session.getContacts().find(login)) != null)
                        {
                            item.identity.setNickname(packet.getString(9));
                            item.identity.setStatusText(packet.getString(46));
                            item.identity.label = packet.getString(37);
                            // Items 34 and 49 must be present; a missing one reaches errorHandler
                            // after the nickname, status text and label have already been set.
                            item.identity.memberNumber = packet.getInteger(34).intValue();
                            item.identity.count = packet.getInteger(49).intValue();

                            session.editor.showContactDetails(item);
                        }
                    }
                }
                else if (type != null && type.intValue() == 41)
                {
                    // Type 41 queues an ActionItem in store.pending, creating the Vector on first
                    // use, and asks the editor to show the request; without a login in item 8 the
                    // packet is ignored.
                    if (packet.getString(8) != null) {
                        ActionItem actionitem = new ActionItem();

                        actionitem.login = packet.getString(8);

                        // An absent or empty item 30 is replaced by UI resource string 158.
                        if (packet.getString(30) != null
                                && !packet.getString(30).equals("")) {
                            actionitem.text = packet.getString(30);
                        } else {
                            actionitem.text = UiResources.getString((short)158);
                        }

                        actionitem.statusText = packet.getString(46);
                        actionitem.name = packet.getString(9);

                        if (session.store.pending == null)
                            session.store.pending = new Vector();

                        session.store.pending.addElement(actionitem);

                        session.editor.showContactRequest();
                    }
                }
                else if (type != null && (type.intValue() == 7 || type.intValue() == 10))
                {
                    // Types 7 and 10 need no handling.
                }
                else if (type != null && type.intValue() == 5)
                {
                    // Type 5 needs both item 14 and item 15; they reach the editor only while
                    // timer 5 is running, and clearing the timer keeps run from showing the
                    // request timeout.
                    if (packet.getString(14) != null
                            && packet.getInteger(15) != null) {
                        if (Timers.getStartTime(5) == 0L) {
                            // No request is waiting: the values are read and dropped.
                            packet.getString(14);
                            packet.getInteger(15).intValue();
                        } else {
                            session.editor.showMemberNumber(packet.getString(14),
                                    packet.getInteger(15).intValue());

                            Timers.setStartTime(5, 0L);
                        }
                    }
                } else if (type != null && type.intValue() == 74)
                {
                    // Once timer 20 has started (an exit signing out), a type 74 only ends the program and
                    // changes no state.
                    if (Timers.getStartTime(20) > 0L) {
                        session.editor.exit();

                        return;
                    }

                    // Clearing timer 2, which sendSignOut started, keeps run from resetting the
                    // session a second time.
                    Timers.setStartTime(2, 0L);

                    RelayConnection.setProtocolLevel(8);
                    // Signed out: the next sign-in opens a link to the address it is given.
                    connection.disconnect();
                    if (session.isActive()) session.resetSession();

                    // Only the timer checks run here; every branch is empty.
                    if ((!Timers.isDue(0) && Timers.getStartTime(0) > 0L)
                            || (!Timers.isDue(2) && Timers.getStartTime(2) > 0L))
                    {
                    }
                    else if (Timers.isDue(0) || Timers.isDue(2)) {
                    }
                    else if (Timers.getStartTime(0) == 0L) {
                    }
                    else if (Timers.getStartTime(2) != 0L)
                    {
                    }
                } else if (type != null && type.intValue() == 27)
                {
                    // Type 27 is an error report with a code in item 98 and text in item 99; a
                    // missing item 98 reaches errorHandler as a NullPointerException.
                    Integer code = packet.getInteger(98);
                    String text = packet.getString(99);

                    // Code 17 before the session is active disconnects and signs in again with the
                    // stored name, password and phone number. On an active session it marks
                    // contacts synced, sets presence updates to 180000 ms and profile requests to
                    // 60000 ms, and shows message 178.
                    if (code.intValue() == 17) {
                        if (!session.isActive()) {
                            connection.disconnect();

                            session.signIn(session.getProfile().registerName, session.getProfile().password,
                                    session.getProfile().phoneNumber, false);
                        }
                        else if (session.isActive()) {
                            session.getContacts().synced = true;

                            Timers.setPeriod(3, 180000L);
                            Timers.setPeriod(7, 60000L);

                            session.setTitleBarActive(true);

                            session.editor.showMessage((short)178, (short)59);
                        }
                    }
                    else
                    {
                        // Any other code is reported as a ProtocolException of kind 5; code 53
                        // first sets the protocol level to 8.
                        if (code.intValue() == 53)
                            RelayConnection.setProtocolLevel(8);

                        errorHandler.handleError(new ProtocolException(5,
                                code.intValue(), text));
                    }
                } else if (type != null && type.intValue() == 68)
                {
                    // Type 68 answers sendCreateChat: item 29 echoes the request id sent there and
                    // finds the chat, and an unknown id gets a new Channel that is not added to
                    // the chat list here.
                    Integer requestId;

                    if ((requestId = packet.getInteger(29)) != null) {
                        Channel channel;
                        if ((channel = session.getChats()
                                .findByRequestId(requestId.intValue())) == null)
                        {
                            channel = new Channel();
                        }

                        Packet created;

                        // With details in item 108, the chat gets its id, its topic and its member
                        // count, a missing count giving 0, and its details are then requested.
                        if ((created = packet.getPacket(108)) != null
                                && created.items.size() > 0) {
                            channel.setId(created.getInteger(19).intValue());

                            channel.setTopic(created.getString(20));

                            Integer memberCount;

                            if ((memberCount = created.getInteger(21)) == null) {
                                channel.setMembers(0);
                            } else {
                                channel.setMembers(memberCount.intValue());
                            }

                            requestChatDetails(channel);

                            // Pending members go out first; pending descriptions are drained only
                            // when no members were sent, and each sendDescription restarts timer
                            // 10.
                            boolean membersSent;
                            String pendingMembers;
                            if ((pendingMembers = channel.getPendingMembers()) != null) {
                                session.loop.sendRecordMembers(channel, pendingMembers);
                                membersSent = true;
                            } else {
                                membersSent = false;
                            }

                            if (!membersSent)
                            {
                                while (channel.hasPendingDescription())
                                    sendDescription(channel,
                                            channel.takePendingDescription());
                            }
                        }
                    }
                } else if (type != null && type.intValue() == 62)
                {
                    // Type 62 answers requestChatDetails for the chat whose id is in item 19; a
                    // chat found in neither the list nor the pending list is ignored.
                    int recordId = packet.getInteger(19).intValue();

                    Channel channel;
                    // A chat still in the pending list is taken out of it and filled here; the
                    // placeholder search below decides where it ends up.
                    if ((channel = session.getChats().find(recordId)) == null
                            && (channel = session.getChats().findPending(recordId)) != null)
                    {
                        session.getChats().remove(channel);
                    }

                    if (channel != null) {
                        // Removing it from channelList lets a later requestChatDetails request it again.
                        channelList.removeElement(channel);

                        channel.setTopic(packet.getString(20));
                        channel.setPriority(packet.getInteger(7).intValue());
                        channel.setLevel(packet
                                .getInteger(23).intValue(), true);
                        channel.setLimit(packet.getInteger(24).intValue());

                        Integer memberCount;

                        // Item 116 sets the member count only when the chat has none yet, so a
                        // positive count already set is kept.
                        if ((memberCount = packet.getInteger(116)) != null
                                && channel.getMembers() <= 0)
                        {
                            channel.setMembers(memberCount.intValue());
                        }

                        // Item 25 is a space-separated list of names; the old members are cleared
                        // first, then each listed name is added as JOINED.
                        Tokenizer stringtokenizer = new Tokenizer(" ",
                                packet.getString(25));

                        channel.clearMembers();

                        while (stringtokenizer.hasMoreTokens()) {
                            channel.addMember(stringtokenizer.nextToken(),
                                    Channel.JOINED);
                        }

                        // Timer 8, started by sendRecordMembers, is cleared only when the chat
                        // reports unread; otherwise run still shows the members timeout.
                        if (channel.hasUnread())
                        {
                            Timers.setStartTime(8, 0L);
                        }

                        channel.setDescription(packet.getString(26));

                        // While a description request (timer 10) is running and not yet due, a
                        // matching pending description ends the wait. Otherwise the chat is
                        // requested again.
                        if (!Timers.isDue(10) && Timers.getStartTime(10) != 0L)
                        {
                            if (session.getCurrentChat().getPendingDescription() != null
                                    && session.getCurrentChat().getPendingDescription().equals(channel.getName())) {
                                Timers.setStartTime(10, 0L);
                                // Sent and confirmed: not sent again by a later 62.
                                session.getCurrentChat().setPendingDescription(null);
                                session.editor.clearSelection();
                            } else {
                                requestChatDetails(channel);
                            }
                        } else if (channel.getPendingDescription() != null)
                        {
                            // With no description request running, a pending description is sent
                            // and the chat is requested again, which restarts timer 10 for the
                            // next type 62.
                            sendDescription(
                                    channel, channel
                                            .getPendingDescription());

                            requestChatDetails(channel);
                        }

                        // The format shows the member count, or the fallback count when that count
                        // is 0.
                        channel.setFormat(
                                TextRenderer.format(
                                        channel.getMemberCount() == 0 ? channel
                                                .getFallbackMemberCount()
                                                : channel
                                                        .getMemberCount()),
                                true);

                        boolean replaced = false;

                        // The loop stops at the first matching placeholder, so at most one is
                        // replaced.
                        int j = 0;
                        while (j < session.getChats().items.size()) {
                            Channel placeholder;

                            // Only placeholders with id -1 or -2 that match the new chat are
                            // replaced. A replaced chat that is currently open is resubscribed,
                            // and it is used from then on.
                            if ((placeholder = session.getChats().get(j)).getId() != -1
                                    && placeholder.getId() != -2
                                    || !channel.matches(placeholder)) {
                                j++;
                                continue;
                            }

                            placeholder.replaceWith(channel);

                            replaced = true;

                            // When the replaced placeholder is the open chat, it is subscribed
                            // again through refreshChannel with flag true, and the placeholder
                            // object is what gets made visible and dispatched below.
                            if (placeholder == session.getCurrentChat()) {
                                refreshChannel(placeholder, true, -1);
                                channel = placeholder;
                            }

                            break;
                        }

                        // Without a matching placeholder, the chat is added to the chat list.
                        if (!replaced) {
                            // Keeps the list position while the chat list is on screen.
                            ListPosition position = null;

                            // State 19 shows the chat list, so the scroll position is saved
                            // around the insert.
                            if (session.editor.state[0] == 19) {
                                position = session.editor.getItemList().snapshot();
                            }

                            session.getChats().add(channel);

                            if (session.editor.state[0] == 19) {
                                session.editor.getItemList().restore(position);
                            }
                        }

                        // Every chat that reaches this point is made visible and passed to
                        // dispatchChat, whether it replaced a placeholder or was added.
                        channel.setVisible(true);

                        session.dispatchChat(channel);
                    }
                } else if (type != null && type.intValue() == 64)
                {
                    // Type 64 delivers messages for the chat in item 19, with the last sequence in
                    // item 11; nothing happens without item 13.
                    if (packet.getInteger(13) != null) {
                        int chatId = packet.getInteger(19).intValue();

                        int lastSequence = packet.getInteger(11).intValue();

                        Packet lines;

                        // An empty item 109 reports the chat as deleted; an absent item 109 does
                        // nothing.
                        if ((lines = packet.getPacket(109)) != null) {
                            if (lines.items.size() > 0)
                            {
                                Enumeration enumeration1 = lines.items.elements();

                                while (enumeration1.hasMoreElements()) {
                                    Packet entry = (Packet)((MessageItem)enumeration1.nextElement()).value;

                                    Message message = new Message();

                                    message.from = entry.getString(8);

                                    message.nickname = entry.getString(9);

                                    message.category = entry.getInteger(111).shortValue();

                                    // Category 5 without a body gets an empty body, category 7
                                    // gets "/me " before its body or on its own, and every other
                                    // category keeps item 27 as it is, null included.
                                    if (entry.getString(27) == null
                                            && message.category == 5)
                                        message.body = "";
                                    else if (message.category == 7) {
                                        if (entry.getString(27) != null)
                                            message.body = "/me " + entry.getString(27);
                                        else
                                            message.body = "/me ";
                                    } else {
                                        message.body = entry.getString(27);
                                    }

                                    message.number = entry.getInteger(7).intValue();

                                    message.state = entry.getInteger(112).shortValue();

                                    message.subject = entry.getString(25);

                                    Integer timestamp;

                                    // The timestamp is set only when item 28 is present.
                                    if ((timestamp = entry.getInteger(28)) != null)
                                    {
                                        message.timestamp = timestamp.shortValue();
                                    }

                                    // Every message but the last is added with false and the last
                                    // with true; for three entries the flags are false, false,
                                    // true.
                                    if (enumeration1.hasMoreElements()) {
                                        session.addMessage(message, chatId, lastSequence, false);
                                        continue;
                                    }
                                    session.addMessage(message, chatId, lastSequence, true);
                                }
                            } else session.onChatDeleted(chatId);
                        }
                    }
                }
                else if (type != null && type.intValue() == 25)
                {
                    // Type 25 disconnects, clears timer 13 and stores the relay host from the
                    // bytes in item 97, then checks the version in item 88 and takes the update
                    // link from item 89.
                    connection.disconnect();
                    Timers.setStartTime(13, 0L);
                    session.setRelayHost(Utils.toText(packet.getBytes(97)));

                    String updateUrl = packet.getString(89);

                    // 2 forces an update, 1 offers one (only once, since mayOfferUpdate is then
                    // false), and 0 continues with login or registration as the canvas state
                    // dictates.
                    byte versionCheck = classifyVersion(packet.getString(88));

                    if (versionCheck == 2) {
                        Timers.setStartTime(0, 0L);
                        session.showForcedUpdate(updateUrl);
                    } else if (versionCheck == 1) {
                        Timers.setStartTime(0, 0L);
                        session.showOptionalUpdate(updateUrl, true);
                        mayOfferUpdate = false;
                    } else {
                        // With no update, level 0 is set and, unless a shutdown is under way, the
                        // next step follows the editor's message text: 20 signs in with the stored
                        // profile, 190 registers with the newAccount fields, and any other does
                        // nothing more.
                        RelayConnection.setProtocolLevel(0);

                        if (!connection.shutdownRequested) {
                            if (session.editor.getMessageTextId() == 20) {
                                session.signIn(session.getProfile().registerName,
                                        session.getProfile().password,
                                        session.getProfile().phoneNumber, true);
                            }
                            else if (session.editor.getMessageTextId() == 190)
                            {
                                session.sendRegistration(newAccountName, newAccountPassword,
                                        newAccountPhoneNumber, newAccountEmail);
                            }
                        }
                    }
                }
                else if (type != null && type.intValue() == 20)
                {
                    // Type 20 clears timer 13 and classifies the version in item 88 the same way
                    // as type 25.
                    Timers.setStartTime(13, 0L);

                    String updateUrl = packet.getString(89);

                    byte versionCheck = classifyVersion(packet.getString(88));

                    byte abyte0[] = packet.getBytes(87);

                    boolean inRange = false;

                    // Item 87 must be exactly six bytes and its first three must pass the fixed
                    // test below; only then is verified set and timer 1's period changed to 50000
                    // ms.
                    if (abyte0 != null && abyte0.length == 6) {
                        if (abyte0[0] == -39
                                && abyte0[1] == -85
                                && abyte0[2] <= -113
                                && abyte0[2] >= -128) {
                            inRange = true;
                        }
                    }

                    if (inRange) {
                        verified = true;
                        Timers.setPeriod(1, 50000L);
                    }

                    // Unlike type 25, this branch drops the connection before an update screen is
                    // shown; with no update the level becomes 4.
                    if (versionCheck == 2) {
                        connection.disconnect();
                        Timers.setStartTime(0, 0L);
                        session.showForcedUpdate(updateUrl);
                    } else if (versionCheck == 1) {
                        connection.disconnect();
                        Timers.setStartTime(0, 0L);
                        session.showOptionalUpdate(updateUrl, true);
                        mayOfferUpdate = false;
                    } else {
                        RelayConnection.setProtocolLevel(4);
                    }
                } else if (type != null && type.intValue() == 22)
                {
                    // Type 22 clears timer 12, stores the connection's host when it differs from
                    // the stored one, and then settles the session key from the wrapped key in
                    // item 91.
                    Timers.setStartTime(12, 0L);

                    if (!session.store.loadHost().equals(connection.getHost())) {
                        session.setRelayHost(connection.getHost());
                    }

                    byte storedKey[] = session.getWrappedKey();

                    byte key[] = packet.getBytes(91);

                    boolean sameKey = true;

                    // The keys match only when both exist, have the same length and agree byte by
                    // byte; for example, a stored {1,2} and a received {1,3} do not match.
                    if (storedKey != null && key != null
                            && key.length == storedKey.length)
                    {
                        for (int i = 0; i < storedKey.length; i++)
                        {
                            if (key[i] != storedKey[i])
                            {
                                sameKey = false;

                                break;
                            }
                        }
                    } else sameKey = false;

                    if (sameKey)
                    {
                        // A matching key reuses the stored session key, when there is one, as key
                        // material without unwrapping.
                        if (session.getSessionKey() != null) {
                            connection.smallPublicKey.keyMaterial = new KeyMaterial(session.getSessionKey());
                        }
                    } else
                    {
                        // A new wrapped key is stored under slot 11 first; unwrapping is tried
                        // with the current public key and, if that gives null, once more with a
                        // new 1024-bit key built from the server modulus and exponent.
                        session.saveBytes((byte)11, key);

                        if ((key = SmallPublicKey.unwrap(packet.getBytes(91), connection)) == null) {
                            connection.smallPublicKey = new SmallPublicKey(
                                    1024, connection.serverKeyModulus, connection.serverKeyExponent);

                            key = SmallPublicKey.unwrap(packet.getBytes(91), connection);
                        }

                        // If both attempts fail, the connection is dropped and slot 11 is
                        // overwritten with an empty array, so the next type 22 cannot match it,
                        // and the level stays unchanged.
                        if (key == null) {
                            connection.disconnect();

                            session.saveBytes((byte)11, new byte[0]);

                            session.editor.showKeyError();
                        } else {
                            // The unwrapped key is saved under slot 12 and becomes the
                            // connection's key material.
                            session.saveBytes((byte)12, key);

                            connection.smallPublicKey.keyMaterial = new KeyMaterial(key);
                        }
                    }

                    // On a match key still holds the packet bytes, so level 2 is reached both
                    // for a known key and for a newly unwrapped one.
                    if (key != null) {
                        connection.thirdSeed = packet.getBytes(78);

                        RelayConnection.setProtocolLevel(2);
                    }
                } else if (type != null && type.intValue() == 50)
                {
                    // Type 50 carries search results: item 71 is the search id, item 106 the kind
                    // and item 105 the entries.
                    ChannelState search = session.getSearch();

                    int searchId = -1;

                    if (packet.getInteger(71) != null) {
                        searchId = packet.getInteger(71).intValue();
                    }

                    // Results are used only with item 13, a search id and a match in
                    // isCurrentSearch; otherwise a result of kind 1 or 2 is cancelled through
                    // sendSearchCancel, which then sends -1 when item 71 was absent.
                    if (packet.getInteger(13) != null
                            && searchId != -1 && session.isCurrentSearch(searchId, packet.getInteger(106).intValue()))
                    {
                        if (packet.getPacket(105) != null) {
                            // Entries are added only to the search already open with the same id;
                            // a search of kind 4 does not show them.
                            if (search.searchId == searchId && search.kind != 4) {
                                if (packet.getPacket(105).items.size() > 0) {
                                    Enumeration enumeration2 = packet.getPacket(105).items.elements();

                                    while (enumeration2.hasMoreElements())
                                    {
                                        Packet entry = (Packet)((MessageItem)enumeration2.nextElement()).value;

                                        HeaderInfo header = new HeaderInfo();

                                        header.address = entry.getString(8);

                                        header.name = entry.getString(9);

                                        header.label = entry.getString(37);

                                        search.addItem(header);
                                    }
                                }

                                // The open search takes the packet's kind; for kinds other than 1
                                // and 2, the results are shown once the search is confirmed as
                                // still current.
                                search.kind = packet.getInteger(106).intValue();

                                if (packet.getInteger(106).intValue() != 1
                                        && packet.getInteger(106).intValue() != 2)
                                {
                                    if (search != null
                                            && session.isCurrentSearch(search.searchId,
                                                    search.kind))
                                    {
                                        session.store.buffer = search;
                                        session.editor.showSearchResults();
                                    }
                                }
                            } else if (search.searchId != searchId
                                    && packet.getInteger(106).intValue() == 1
                                    || packet.getInteger(106).intValue() == 2)
                            {
                                // Reached for kind 2 in every case and for kind 1 only when the
                                // open search has another id; the open search takes this id and
                                // kind without adding entries.
                                search.searchId = searchId;
                                search.kind = packet.getInteger(106).intValue();
                            }
                        }
                    } else if (packet.getInteger(106).intValue() == 2
                            || packet.getInteger(106).intValue() == 1)
                    {
                        sendSearchCancel(searchId);
                    }
                } else if (type != null && type.intValue() == 24)
                {
                    // Type 24 updates the call and dialing numbers; each item is applied only when
                    // present.
                    if (packet.getInteger(92) != null) {
                        callsOffered = packet.getInteger(92).intValue();
                    }

                    if (packet.getString(93) != null) {
                        // For example, "+4412" gives accessBase 4412 and international dialing,
                        // while "4412" gives 4412 without it.
                        String accessBaseText = packet.getString(93);

                        // A leading "+" marks the number as international. If parsing fails, the
                        // old number and the old international flag are kept.
                        try {
                            if (accessBaseText.startsWith("+")) {
                                accessBase = Long.parseLong(accessBaseText.substring(1, accessBaseText.length()));

                                session.useInternationalDial = true;
                            } else {
                                accessBase = Long.parseLong(accessBaseText);

                                session.useInternationalDial = false;
                            }
                        } catch(Exception exception) {
                            exception.printStackTrace();
                        }
                    }

                    if (packet.getInteger(94) != null) {
                        accessCount = packet.getInteger(94).intValue();
                    }

                    if (packet.getString(95) != null) {
                        String dialBaseText = packet.getString(95);

                        // The dial number follows the same rule and sets useInternationalPrefix
                        // instead.
                        try {
                            if (dialBaseText.startsWith("+")) {
                                dialBase = Long.parseLong(dialBaseText.substring(1, dialBaseText.length()));

                                session.useInternationalPrefix = true;
                            } else {
                                dialBase = Long.parseLong(dialBaseText);

                                session.useInternationalPrefix = false;
                            }
                        } catch(Exception exception1) {
                            exception1.printStackTrace();
                        }
                    }

                    if (packet.getInteger(96) != null) {
                        dialCount = packet.getInteger(96).intValue();
                    }

                    // Applied even when item 92 was absent, in which case the previous callsOffered is
                    // reused.
                    session.applyCallsOffered(callsOffered);

                } else if (type != null && type.intValue() == 75)
                {
                    // The number is dialled only while timer 11 is running, so a reply after the
                    // timeout is ignored.
                    if (Timers.getStartTime(11) != 0L) {
                        // Timer 11 is cleared before dialing, so run does not show the limits
                        // timeout. A leading plus is stripped from both numbers, so "+123" becomes
                        // "123", and a null number is passed on as null.
                        Timers.setStartTime(11, 0L);

                        String number = packet.getString(18);

                        String accessNumber = packet.getString(114);

                        if (number != null && number.startsWith("+"))
                        {
                            number = number.substring(1, number.length());
                        }

                        if (accessNumber != null && accessNumber.startsWith("+")) {
                            accessNumber = accessNumber.substring(1, accessNumber.length());
                        }

                        session.dial(number, accessNumber);
                    }
                } else if (type != null && type.intValue() == 16)
                {
                    // Type 16 merges the event entries in item 102 into the events map by the id
                    // in item 72: unknown ids become new ImageItems and known ones are updated,
                    // and the editor refreshes once after the batch.
                    EntityMap events = session.getEvents();

                    if (packet.getInteger(13) != null
                            && packet.getPacket(102) != null
                            && packet.getPacket(102).items.size() > 0) {
                        ImageItem imageitem = null;

                        Enumeration enumeration3 = packet.getPacket(102).items.elements();

                        while (enumeration3.hasMoreElements()) {
                            Packet entry = (Packet)((MessageItem)enumeration3.nextElement()).value;

                            Integer time = entry.getInteger(74);

                            Integer id = entry.getInteger(72);

                            Integer number = entry.getInteger(7);

                            String login = entry.getString(8);

                            String nickname = entry.getString(9);

                            String text = entry.getString(73);

                            if ((imageitem = events.find(id)) == null) {
                                imageitem = new ImageItem(id, login, nickname, text, number, time);

                                events.add(imageitem);
                                continue;
                            }

                            // An update leaves the item's text from item 73 as it was, and a
                            // missing item 7 or 74 reaches errorHandler.
                            imageitem.login = login;
                            imageitem.nickname = nickname;
                            imageitem.update(number.intValue(), time.intValue());
                        }

                        session.editor.refreshImages();
                    }
                } else if (type != null && (type.intValue() == 59 || type.intValue() == 55))
                {
                    // Types 59 and 55 list chats in item 107; each chat id from item 19 is found
                    // or inserted, updated with topic, level and any member count, reset and
                    // dispatched.
                    Packet chats;

                    if (packet.getInteger(13) != null && (chats = packet.getPacket(107)) != null)
                    {
                        if (chats.items.size() > 0)
                        {
                            int withMembers = 0;

                            Enumeration enumeration4 = chats.items.elements();

                            Channel channel1 = null;

                            while (enumeration4.hasMoreElements())
                            {
                                Packet entry = (Packet)((MessageItem)enumeration4.nextElement()).value;

                                int chatId = entry.getInteger(19).intValue();

                                if ((channel1 = session.getChats().find(chatId)) == null) {
                                    channel1 = new Channel();

                                    channel1.setId(chatId);

                                    // A chat not yet in the list is created with this id and
                                    // inserted before its fields are set.
                                    session.getChats().insert(channel1);
                                }

                                channel1.setTopic(entry.getString(20));

                                channel1.setLevel(entry.getInteger(23).intValue(), true);

                                // A missing item 21 keeps the earlier member count.
                                if (entry.getInteger(21) != null) {
                                    channel1.setMembers(entry.getInteger(21).intValue());
                                }

                                // Refreshes only when at least one chat in the batch has
                                // members.
                                if (channel1.getMembers() > 0)
                                {
                                    withMembers++;
                                }

                                channel1.reset();

                                session.dispatchChat(channel1);

                                // Chats not yet loaded are requested; requestChatDetails ignores
                                // ones already requested.
                                if (!channel1.isLoaded()) {
                                    requestChatDetails(channel1);
                                }
                            }

                            if (withMembers > 0) {
                                session.editor.onChatsReceived();
                            }
                        }
                    }
                }
            }
        } catch(ProtocolException protocolException) {
            errorHandler.handleError(protocolException);
            return;
        } catch(Exception exception2) {
            errorHandler.handleError(exception2);
        }
    }

    /**
     * Sends type 35 and starts timer 2; a type 74 reply clears it, and otherwise run resets the
     * session when it fires. Setting authenticated keeps type 73 replies from sending it again,
     * and after lastHash is emptied a non-empty hash in the next type 73 counts as a new session.
     */
    protected final void sendSignOut() {
        Packet packet;
        (packet = new Packet(1)).add(new MessageItem(5, 0,
                new Integer(35)));
        outbox.enqueue(packet);

        Timers.setStartTime(2, System.currentTimeMillis());

        connection.authenticated = true;

        lastHash = new byte[0];
    }

    /**
     * Sends type 30 and clears timer 7, so run stops repeating its own profile request; a type 32
     * reply carries the profile.
     */
    protected final void sendProfileRequest() {
        Packet packet;
        (packet = new Packet(1)).add(new MessageItem(5, 0,
                new Integer(30)));

        outbox.enqueue(packet);

        Timers.setStartTime(7, 0L);
    }

    /**
     * profileSavePending records whether a profile save is waiting for timer 6 or a type 32 profile.
     */
    protected final void sendSignalLevel(int level, boolean savePending) {
        // Sends type 31 with the level as item 55, the tag a type 32 profile reports as size; the
        // type 32 branch calls this with false whenever the two differ.
        profileSavePending = savePending;

        Packet packet;
        (packet = new Packet(2)).add(new MessageItem(5, 0,
                new Integer(31)));

        packet.add(new MessageItem(55, 0, new Integer(level)));

        outbox.enqueue(packet);
    }

    /**
     * Clears timer 3 and reportsEnabled until the type 37 reply restarts and sets them again; the
     * packet is type 36 with presenceState as item 11.
     */
    private void sendPresenceUpdate() {
        Timers.setStartTime(3, 0L);
        reportsEnabled = false;

        Packet packet;
        (packet = new Packet(2)).add(new MessageItem(5, 0, new Integer(36)));

        packet.add(new MessageItem(11, 0, presenceState));

        outbox.enqueue(packet);
    }

    /**
     * Restarts timer 1, which moves the next poll a full period later, and restarts the editor's
     * idle timer at 5000.
     */
    public final void resetTimeout() {
        Timers.setStartTime(1, System.currentTimeMillis());

        if (verified) {
            Timers.setStartTime(1, System.currentTimeMillis());
        }

        session.editor.idleTimer.restart(5000);
    }

    /**
     * Sends type 53 with the search id as item 71.
     */
    protected final void sendSearchCancel(int searchId) {
        Packet packet;
        (packet = new Packet(2)).add(new MessageItem(5, 0,
                new Integer(53)));

        packet.add(new MessageItem(71, 0, new Integer(searchId)));

        outbox.enqueue(packet);
    }

    /**
     * Marks the chat subscribed and sends type 67 with the peer, the chat's request id that a type
     * 68 reply echoes in item 29, the first text, and item 115 set to 1.
     */
    protected final void sendCreateChat(String peer, Channel channel, String firstText, boolean flag) {
        channel.setSubscribed(true);

        Packet packet;
        (packet = new Packet(4, 1)).add(new MessageItem(5, 0,
                new Integer(67)));

        packet.add(new MessageItem(8, 3, peer));

        packet.add(new MessageItem(29, 0,
                new Integer(channel.getRequestId())));

        packet.add(new MessageItem(27, 3, firstText));

        packet.add(new MessageItem(115, 0,
                new Integer(1)));

        outbox.enqueue(packet);
    }

    /**
     * Sends type 66 with the chat id and body; the message state is set to 2 once the packet is
     * queued, not when it arrives.
     */
    protected final void deliver(Channel channel, Message message) {
        Packet packet;
        (packet = new Packet(3)).add(new MessageItem(5, 0,
                new Integer(66)));
        packet.add(new MessageItem(19, 0,
                new Integer(channel.getId())));

        packet.add(new MessageItem(27, 3, message.body));

        outbox.enqueue(packet);

        message.state = 2;
    }

    /**
     * Sends type 71 with the description as item 26.
     */
    protected final void sendDescription(Channel channel, String description) {
        Packet packet;
        (packet = new Packet(3)).add(new MessageItem(5, 0,
                new Integer(71)));
        packet.add(new MessageItem(19, 0,
                new Integer(channel.getId())));
        packet.add(new MessageItem(26, 3, description));

        outbox.enqueue(packet);

        // Starts timer 10; a type 62 reply for the chat clears it.
        Timers.setStartTime(10, System.currentTimeMillis());
    }

    /**
     * Sets the chat's subscribed state to flag, then sends type 63 with the chat id, its last
     * sequence as item 11, and item 115 as 1 or 0 to match flag.
     */
    protected final void refreshChannel(Channel channel, boolean flag, int num) {

        channel.setSubscribed(flag);

        Packet packet;
        (packet = new Packet(4, 1)).add(new MessageItem(5, 0,
                new Integer(63)));

        packet.add(new MessageItem(19, 0,
                new Integer(channel.getId())));

        packet.add(new MessageItem(11, 0,
                new Integer(channel.getLastSequence())));

        if (flag)
            packet.add(new MessageItem(115, 0,
                    new Integer(1)));
        else packet.add(new MessageItem(115, 0,
                new Integer(0)));

        outbox.enqueue(packet);
    }

    /**
     * Sends type 69 with the members as item 25 and starts timer 8; run shows the members timeout
     * unless a type 62 reporting unread clears it.
     */
    public final void sendRecordMembers(Channel channel, String members) {
        Packet packet;
        (packet = new Packet(3)).add(new MessageItem(5, 0,
                new Integer(69)));

        packet.add(new MessageItem(19, 0, new Integer(channel.getId())));

        packet.add(new MessageItem(25, 3, members));

        outbox.enqueue(packet);

        Timers.setStartTime(8, System.currentTimeMillis());
    }

    /**
     * Sends type 61 with the chat id; the type 62 reply fills in the chat.
     */
    public final void requestChatDetails(Channel channel) {

        // channelList keeps each chat from being requested twice; type 62 removes it again.
        if (!channelList.contains(channel)) {

            channelList.addElement(channel);

            Packet packet;
            (packet = new Packet(2)).add(new MessageItem(5, 0,
                    new Integer(61)));

            packet.add(new MessageItem(19, 0,
                    new Integer(channel.getId())));

            outbox.enqueue(packet);

        }
    }

    /**
     * Passes the host to the connection, so it needs start to have created the connection.
     */
    public final void setHost(String host) {

        connection.setHost(host);
    }

    private boolean compareVersions(Tokenizer tokens1, Tokenizer tokens2) {
        try {
            int i = Integer.parseInt(tokens1.nextToken());
            int j = Integer.parseInt(tokens2.nextToken());

            if (i < j)
                return false;

            if (i > j)
                return true;

            return compareVersions(tokens1, tokens2);
        } catch(NumberFormatException _ex) {
            return false;
        }
    }

    private byte classifyVersion(String s) {

        if (s != null && s.length() > 0) {

            if (s.charAt(0) == 'F'
                    && compareVersions(new Tokenizer(".",
                    s.substring(1)), new Tokenizer(
                    ".", "0.9.26.0")))
            {
                return 2;
            }

            if (s.charAt(0) != 'F' && mayOfferUpdate
                    && session.getSignInMode() == 0
                    && session.editor.getMessageTextId() == 20
                    && compareVersions(new Tokenizer(".", s),
                    new Tokenizer(".", "0.9.26.0")))
            {
                return 1;
            }

            return 0;
        }
        return 0;
    }

    /**
     * Stops the title-bar spinner; the timer 16 pass starts it again while connected.
     */
    public final void reset() {

        session.setSpinning(false);
    }
}
