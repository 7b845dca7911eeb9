/*
 * Turns user actions into Packets queued on loop.outbox, keeps settings and session data in the
 * store, and passes server events such as addMessage and onChatDeleted back to the editor.
 * Requests record when they were sent by calling Timers.setStartTime with a slot number, and a
 * start time of 0 clears that slot. Chat creation is serialised by a lock and tracked through
 * channel id sentinels: -1 means the chat does not exist on the server yet, and -2 means a create
 * request is in flight. The constructor sets only editor, so store and loop must be assigned
 * before most methods run.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;

import org.bouncycastle.crypto.digests.SHA1Digest;

// This object handles most of the main commands of the app, and glues together most of the objects
public final class SessionController {
    public String presetPhoneNumber = "";
    // Number of the last lookup, stored without a leading "+"
    private String requestedNumber = "";
    // If disabled, the store worker is woken up after dialing
    private boolean sendEnabled = true;

    /**
     * Status value that both resetSession and reset put back to 14 whenever the session is
     * dropped.
     */
    public int statusToRestore = 14;
    /**
     * Network side: outbox queue, connection, counters and the send helpers. It is assigned from
     * outside, because the constructor leaves it unset.
     */
    public ConnectionLoop loop;

    // Id of the chat whose leave request (type 70) is still waiting for confirmation
    private int leavingChatId = -1;

    // Whether dialed numbers get the international "+" prefix
    boolean useInternationalDial = false;
    /**
     * useInternationalDial applies to buildTelUri and dial, while this flag applies only to
     * dialNumber.
     */
    boolean useInternationalPrefix = false;

    /**
     * Record-store wrapper that also holds the in-memory profile, contacts, chats and the worker
     * thread. It is assigned from outside the constructor.
     */
    public PersistentStore store;
    public EditorController editor;

    // Threading lock
    private Object lock = new Object();

    public SessionController(EditorController ed) {
        editor = ed;
    }

    // Stop the store worker and the connection loop
    public final void disconnect() {
        // The store worker is shut down before the connection loop is stopped.
        store.shutdown();
        loop.stop();
    }

    // Clear the outbox queue
    public final void clearOutbox() {
        loop.outbox.clear();
    }

    public final void setAlertMode(byte mode) {
        store.storeAlertMode(mode);
    }

    public final void saveSignIn(String userName, String password, String phoneNumber, byte signInMode) {
        store.storeAll(userName, password, phoneNumber, signInMode);
    }

    public final void setPhoneNumber(String phoneNumber) {
        store.storePhoneNumber(phoneNumber);
    }

    public final void setLanguage(String language) {
        store.storeLanguage(language);
    }

    public final void setSignInMode(byte mode) {
        store.storeSignInMode(mode);
    }

    public final void setSignal(int level, byte signal, boolean savePending) {
        // Either argument may be -1, which skips that half. For example, setSignal(-1, 3, false)
        // only persists the setting and sends nothing to the server.
        if (signal != -1) store.storeSignal(signal);
        if (level != -1) loop.sendSignalLevel(level, savePending);
    }

    public final void setReady(boolean canPlaceCall) {
        // The argument is ignored, the store always gets true
        store.storeEnabled(true);
    }

    public final void setUserName(String userName) {
        store.storeName(userName);
    }

    public final String getUserName() {
        return store.loadName();
    }

    public final byte getSignInMode() {
        return store.loadSignInMode();
    }

    public final byte getAlertMode() {
        return store.loadAlertMode();
    }

    public final byte getSignal() {
        return store.loadSignal();
    }

    // Get the signal setting as a level from 0 to 3
    public final int getSignalLevel() {
        // Stored values 1 to 4 map to levels 0 to 3. Any other value, including -1 for unset,
        // falls through to level 0, so a stored 3 gives level 2.
        int level = 0;
        byte signal = store.loadSignal();

        if (signal != -1) {
            if (signal == 1) level = 0;
            else if (signal == 2) level = 1;
            else if (signal == 3) level = 2;
            else if (signal == 4) level = 3;
        }

        return level;
    }

    public final boolean isSlotEnabled() {
        return store.loadEnabled();
    }

    public final String getPhoneNumber() {

        return store.loadPhoneNumber();
    }

    public final String getLanguage() {
        return store.loadLanguage();
    }

    public final void signIn(String userName, String password, String phoneNumber, boolean verified) {
        // An unverified sign-in empties lastHash, so the packet built below carries a zero-length
        // hash.
        if (!verified) {
            loop.lastHash = new byte[0];
        }

        editor.lastPassword = new String(password);
        store.profile.registerName = userName;
        store.profile.password = password;
        store.profile.phoneNumber = phoneNumber;

        // When signOut has started timer 2 and the protocol level is 7, the old connection is
        // closed first and the timer is cleared. A failure here goes to the loop's error handler
        // rather than aborting the sign-in.
        if (RelayConnection.getProtocolLevel() == 7 && Timers.getStartTime(2) > 0L) {
            try {
                loop.connection.disconnect();
                Timers.setStartTime(2, 0L);
            } catch (ConnectionException e) {
                loop.errorHandler.handleError(e);
            }
        }
        // Zeroing the access and dial bases makes buildTelUri and dialNumber produce nothing until
        // the server sends new values, because both methods require a non-zero base.
        loop.accessBase = 0L;
        loop.accessCount = 0;
        loop.dialBase = 0L;
        loop.dialCount = 0;
        loop.callsOffered = 0;
        loop.connection.setPhoneNumber(phoneNumber);
        Packet packet = new Packet(5);
        packet.add(new MessageItem(5, 0, new Integer(28)));
        packet.add(new MessageItem(61, 4, loop.lastHash));
        packet.add(new MessageItem(8, 3, userName));
        packet.add(new MessageItem(64, 3, password));
        packet.add(new MessageItem(65, 3, phoneNumber));
        // Timer 0 starts only when a connection is already up. The packet is queued in either
        // case.
        if (loop.connection.isConnected()) {
            Timers.setStartTime(0, System.currentTimeMillis());
        }
        loop.outbox.enqueue(packet);
    }

    public final void signOut() {
        // Timer 2, set here, is read by signIn to decide whether to drop the old connection before
        // signing in again.
        store.setSession();
        Timers.setStartTime(2, System.currentTimeMillis());

        // If the connection is up, ask the server to sign out (type 35)
        if (loop.connection.isConnected()) {
            loop.sendSignOut();
        }
    }

    public final void setReconnectMode(boolean value) {
        loop.connection.reconnectMode = value;
    }

    public final void onSignedIn() {
        store.sessionActive = true;
        editor.onSignedIn();
    }

    public final void resetSession() {
        // Unlike reset, this path also empties contacts, flushes the store and clears the pending
        // flags before telling the editor that the user has signed out.
        clearSession();

        statusToRestore = 14;
        store.resetProfile();
        store.sessionActive = false;

        editor.onSignedOut();
    }

    public final void clearSession() {
        // The emptied contact list is marked not dirty before flushAll runs.
        store.contacts.clearContent();
        store.contacts.dirty = false;

        store.flushAll();

        // Both flags are cleared together. sendAck and blockContact are the methods that set them.
        store.requestPending = false;
        store.awayPending = false;
    }

    public final boolean isActive() {
        return store.sessionActive;
    }

    public final void endActive() {
        store.sessionActive = false;
    }

    public final void reset() {
        // Unlike resetSession, this drops every queued packet and keeps the contact list, showing
        // the setup timeout screen instead of signing the user out.
        clearOutbox();

        editor.showSetupTimeout();

        statusToRestore = 14;

        store.resetProfile();
        store.sessionActive = false;
    }

    public final void close() {
        editor.onCheckConnection();
        // An empty host is stored and passed to the loop through setRelayHost, unless record 7
        // already holds an empty string.
        setRelayHost("");
        // The full reset runs only when a session is active, so closing while signed out leaves
        // contacts untouched.
        if (isActive()) resetSession();
    }

    public final ContactList getContacts() {
        return store.contacts;
    }

    public final EntityMap getEvents() {
        return store.events;
    }

    public final Transport getAnsweredRequests() {
        return store.answeredRequests;
    }

    public final void addContact(String login, String message) {
        // Phone and name items are sent as empty strings, which distinguishes this request from
        // addPhoneContact, where only the phone number and an optional name go out.
        Packet packet = new Packet(5);
        packet.add(new MessageItem(5, 0, new Integer(39)));
        packet.add(new MessageItem(8, 3, login));
        packet.add(new MessageItem(30, 3, message));
        packet.add(new MessageItem(9, 3, ""));
        packet.add(new MessageItem(18, 3, ""));
        loop.outbox.enqueue(packet);
    }

    public final void addPhoneContact(String phoneNumber, String name) {
        Packet packet = new Packet(3);
        packet.add(new MessageItem(5, 0, new Integer(39)));
        // The name item is left out entirely when name is null.
        if (name != null) packet.add(new MessageItem(9, 3, name));
        packet.add(new MessageItem(18, 3, phoneNumber));
        loop.outbox.enqueue(packet);
    }

    public final void sendAck(int seq) {
        Packet packet = new Packet(2);
        packet.add(new MessageItem(5, 0, new Integer(42)));
        packet.add(new MessageItem(6, 0, new Integer(seq)));
        loop.outbox.enqueue(packet);

        // Sets the flag that showContactRemoved and clearSession clear again.
        store.requestPending = true;
    }

    public final void allowContact(String login) {
        Packet packet = new Packet(3);
        packet.add(new MessageItem(5, 0, new Integer(43)));
        packet.add(new MessageItem(8, 3, login));
        // Allow
        packet.add(new MessageItem(31, 0, new Integer(1)));
        loop.outbox.enqueue(packet);
    }

    public final void denyContact(String login) {
        Packet packet = new Packet(3);
        packet.add(new MessageItem(5, 0, new Integer(43)));
        packet.add(new MessageItem(8, 3, login));
        // Deny
        packet.add(new MessageItem(31, 0, new Integer(0)));
        loop.outbox.enqueue(packet);
    }

    public final void blockContact(String login) {
        Packet packet = new Packet(3);
        packet.add(new MessageItem(5, 0, new Integer(43)));
        packet.add(new MessageItem(8, 3, login));
        // Value 2 on key 31 follows 1 for allow and 0 for deny, and it also raises awayPending.
        packet.add(new MessageItem(31, 0, new Integer(2)));
        loop.outbox.enqueue(packet);

        store.awayPending = true;
    }

    public final Identity getProfile() {
        return store.profile;
    }

    public final Identity requestProfile() {
        // The request is only queued. The returned profile is the current in-memory one and does
        // not yet contain the reply.
        loop.sendProfileRequest();
        return store.profile;
    }

    public final void showOwnStatus(Identity profile) {
        editor.showOwnStatus(profile);
    }

    public final void requestMemberNumber(boolean offline) {
        // Timer 5 marks this request, and cancelMemberNumberRequest sets it back to 0.
        Timers.setStartTime(5, System.currentTimeMillis());
        Packet packet = new Packet(1, 1);
        packet.add(new MessageItem(5, 0, new Integer(4)));
        loop.outbox.enqueue(packet);
    }

    public final void sendStatus(int status) {
        Packet packet = new Packet(2);
        packet.add(new MessageItem(5, 0, new Integer(2)));
        packet.add(new MessageItem(10, 0, new Integer(status)));
        loop.outbox.enqueue(packet);
    }

    public final boolean isLocked() {
        // Reports locked whenever the store's deferred state is not clear, so rollback, which
        // calls setDeferred, affects the result.
        return !store.isDeferredClear();
    }

    public final void flush() {
        store.markPending();
    }

    public final boolean hasPendingWrites() {
        return !store.isPendingEmpty();
    }

    public final void rollback() {
        store.setDeferred();
    }

    public final void requestCall(String phoneNumber, boolean includeCountryCode) {
        // Sends an inquiry to the server
        Timers.setStartTime(11, System.currentTimeMillis());
        Packet packet = new Packet(2);
        packet.add(new MessageItem(5, 0, new Integer(12)));
        packet.add(new MessageItem(18, 3, phoneNumber));
        loop.outbox.enqueue(packet);

        // A false value makes dial wake the store worker after the call link is opened.
        sendEnabled = includeCountryCode;

        // Remember the number without a leading "+"
        if (phoneNumber.startsWith("+")) requestedNumber = phoneNumber.substring(1, phoneNumber.length());
        else requestedNumber = phoneNumber;
    }

    /**
     * The URI is accessBase plus the contact id, valid only for ids 1 to accessCount. For example,
     * base 1000 with id 3 gives "tel:1003", or "tel:+1003" with the international flag. Any other
     * id, or a zero base, returns null.
     */
    public final String buildTelUri(int contactId) {
        String telURI = null;

        if (loop.accessBase != 0 && loop.accessCount >= contactId && contactId > 0) {
            if (useInternationalDial) telURI = "tel:+" + (loop.accessBase + contactId);
            else telURI = "tel:" + (loop.accessBase + contactId);
        }

        return telURI;
    }

    public final void dialNumber(int entryId) {
        String telURI = null;
        try {
            // Unlike buildTelUri, an entry id of 0 is accepted here. The range is 0 to dialCount,
            // and the link is opened straight away.
            if (entryId >= 0 && loop.dialBase != 0 && loop.dialCount >= entryId) {
                if (useInternationalPrefix) telURI = "tel:+" + (loop.dialBase + entryId);
                else telURI = "tel:" + (loop.dialBase + entryId);

                editor.openLink(telURI);
            }
        } catch (final Exception e) {
            // If opening the link throws, the URI text is shown to the user so the number can be
            // dialled by hand.
            editor.showMessage(telURI);
        }
    }

    // Returns true if sending did actually happen
    private boolean createChat(Channel ch, String firstText) {
        // The lock makes the check for -2 and the later setId(-2) atomic, so two callers cannot
        // both send a create request for one channel.
        synchronized (lock) {
            // Check if there's already an active sending
            if (ch.getId() == -2) return false;

            Enumeration e = ch.getKeys();
            Hashtable h = ch.getRoles();
            String dest = new String();
            // Takes the key whose role is the OWNER constant, compared by reference. If several
            // keys match, the last one enumerated wins.
            while (e.hasMoreElements()) {
                Object key = e.nextElement();
                Object value = h.get(key);

                if (value == Channel.OWNER) {
                    dest = (String) key;
                }
            }

            // No request is sent when the owner is the signed-in user, and false is returned so
            // callers keep the message queued.
            if (!dest.equals(store.profile.registerName)) {
                ch.addMember(dest, Channel.JOINED);
                // The first text is sent with the create request only when the channel has exactly
                // two members after adding dest. Otherwise an empty text is sent.
                if (ch.getMemberCount() == 2) {
                    loop.sendCreateChat(dest, ch, firstText, true);
                } else {
                    loop.sendCreateChat(dest, ch, "", true);
                }
                // Mark as sending
                ch.setId(-2);

                return true;
            } else {
                return false;
            }
        }
    }

    public final void sendChatMessage(Message msg) {
        Channel ch = store.currentChat;

        // The message is shown in the timeline and queued before any send is attempted, so it
        // stays visible even if it has to wait.
        ch.addToTimeline(msg);
        ch.queueMessage(msg);
        ch.appendText(TextRenderer.format(msg.number), true);

        // For a chat that already exists on the server, only the head of the queue is delivered,
        // which may be an older message than the one just added.
        if (ch.getId() != -1 && ch.getId() != -2) {
            // Check if there's something else to send
            msg = ch.nextPending();
            if (msg != null) {
                loop.deliver(ch, msg);
            }
        } else {
            // While a create request is in flight (id -2), the message stays queued. addMessage
            // drains the queue once the server answers with a category 1 message.
            if (ch.getId() != -2) {
                if (createChat(ch, msg.body)) {
                    // The create request carried a first text, so the head of the queue is dropped
                    // rather than sent a second time.
                    ch.nextPending();
                }
            }
        }
    }

    private void requestChatDetails(Channel ch) {
        loop.requestChatDetails(ch);
    }

    public final void changeDescription(Channel ch, String description) {
        // Descriptions are cut to at most 256 characters, so a 300-character text keeps only its
        // first 256.
        if (description.length() > 256) {
            description = description.substring(0, 256);
        }

        if (ch.getId() != -1 && ch.getId() != -2) {
            ch.setPendingDescription(description);
            loop.sendDescription(ch, description);
            loop.requestChatDetails(ch);
        } else {
            // For a chat not yet on the server, the description is only stored on the channel and
            // a chat with empty text is created.
            ch.setPendingDescription(description);
            createChat(ch, "");
        }
    }

    public final void dispatchChat(Channel ch) {
        editor.onChatUpdated(ch);
    }

    public final ChannelList getChats() {
        return store.chats;
    }

    public final Channel getCurrentChat() {
        return store.currentChat;
    }

    public final void setCurrentChat(Channel ch) {
        // Timer 15 is cleared first, so it runs only when a refresh request is actually sent
        // below.
        Timers.setStartTime(15, 0L);

        store.currentChat = ch;
        ch.setUnread(0);

        if (!store.chats.isEmpty()) {
            editor.clearMessageMark();
        }

        // Don't refresh locked or newly created channels
        if (!ch.isLocked() && ch.getId() != -1) {
            loop.refreshChannel(ch, true, -1);

            Timers.setStartTime(15, System.currentTimeMillis());
        }
    }

    public final void setCurrentFromEntry(ListItem item) {
        Timers.setStartTime(15, 0L);

        // Same flow as setCurrentChat, except the channel is looked up or created from a list
        // entry.
        store.currentChat = store.findOrCreateChat(item);
        getCurrentChat().setUnread(0);

        if (!store.chats.isEmpty()) {
            editor.clearMessageMark();
        }

        if (!getCurrentChat().isLocked() && getCurrentChat().getId() != -1) {
            loop.refreshChannel(getCurrentChat(), true, -1);

            Timers.setStartTime(15, System.currentTimeMillis());
        }
    }

    public final void dropCurrentChat() {
        // Only real server ids (0 and above) get the closing refresh with false. Unsent (-1) and
        // in-flight (-2) chats are simply dropped.
        if (getCurrentChat().getId() >= 0) {
            loop.refreshChannel(getCurrentChat(), false, -1);
        }
        store.currentChat = null;
    }

    public final void leaveCurrentChat() {
        if (store.currentChat.getId() != -1) {
            // The id is kept so that addMessage can recognise the category 4 message that confirms
            // this leave request.
            leavingChatId = store.currentChat.getId();

            Packet packet = new Packet(2);
            packet.add(new MessageItem(5, 0, new Integer(70)));
            packet.add(new MessageItem(19, 0, new Integer(store.currentChat.getId())));
            loop.outbox.enqueue(packet);
            editor.refreshView();
        } else {
            // A chat that never reached the server is left locally, with no request sent.
            store.currentChat.setSender(store.profile.registerName);
            editor.onChatLeft();
        }
    }

    public final void removeChat(Channel ch) {
        store.chats.remove(ch);
        store.currentChat = null;
        if (!store.chats.isEmpty()) {
            editor.clearMessageMark();
        }
    }

    public final String getLogin() {
        return store.profile.registerName;
    }

    public final String getPassword() {
        return store.profile.password;
    }

    protected final void onChatDeleted(int id) {
        // The editor is told only when the deleted chat is the one on screen. Other chats are not
        // removed here.
        Channel conversation = getChats().find(id);
        if (conversation != null) {
            if (conversation == store.currentChat) {
                editor.handleTimeout(true);
            }
        }
    }

    protected final void addMessage(Message msg, int chatId, int lastSequence, boolean lastInBatch) {
        Channel conversation = store.chats.find(chatId);
        boolean isReceipt = false;

        if (conversation != null) {
            // The last sequence is updated even for receipts, which are otherwise ignored.
            conversation.setLastSequence(lastSequence);

            // Receipts of type 1 or 2 in category 3 are not processed further
            isReceipt = (msg.state == 1 || msg.state == 2) && msg.category == 3;
            if (isReceipt == false) {
                conversation.addToTimeline(msg);

                if (msg.category == 5) {
                    requestChatDetails(conversation);
                } else if (msg.category == 1) {
                    requestChatDetails(conversation);

                    // Timer 8 is cleared when the chat has unread messages.
                    if (conversation.hasUnread()) {
                        Timers.setStartTime(8, 0L);
                    }

                    // The chat is now confirmed by the server, so every outgoing message queued
                    // while its creation was in flight is delivered.
                    while (conversation.hasMore()) {
                        loop.deliver(conversation, conversation.nextPending());
                    }
                } else if (msg.category == 4) {
                    // Confirmation of the leave request sent by leaveCurrentChat
                    if (lastInBatch && chatId == leavingChatId) {
                        leavingChatId = -1;
                        // Our own leave removes the chat, but only if it is still the current one.
                        // A leave by someone else refreshes the member details.
                        if (msg.from.equals(store.profile.registerName)) {
                            if (store.currentChat != null) {
                                if (conversation.getId() == store.currentChat.getId()) {
                                    editor.onChatLeft();
                                    removeChat(conversation);
                                }
                            }
                        } else {
                            requestChatDetails(conversation);
                        }
                    } else {
                        requestChatDetails(conversation);
                    }
                }
            }
        } else {
            // An unknown id is first looked for among pending chats. Only if none is found is a
            // new channel created, added and asked for its details.
            conversation = store.chats.findPending(chatId);
            if (conversation == null) {
                conversation = new Channel();
                conversation.setId(chatId);
                store.chats.add(conversation);

                requestChatDetails(conversation);
            }

            conversation.addToTimeline(msg);
            conversation.addMember(msg.from, Channel.JOINED);

            if (msg.category == 5) {
                conversation.setTopic(msg.subject);
            } else {
                conversation.setUnread(msg.timestamp);
            }

            if (msg.body != null) {
                // The body lists further members, separated by spaces
                Tokenizer t = new Tokenizer(" ", msg.body);
                while (t.hasMoreTokens()) {
                    conversation.addMember(t.nextToken(), Channel.JOINED);
                }
            } else {
                // Without a body, the sender's nickname from the contact list is appended, or an
                // empty string when the contact or its nickname is missing.
                if (getContacts().find(msg.from) != null) {
                    if (getContacts().find(msg.from).identity.nickname != null) {
                        conversation.appendText(getContacts().find(msg.from).identity.nickname, false);
                    } else {
                        conversation.appendText("", false);
                    }
                } else {
                    conversation.appendText("", false);
                }
            }

            conversation.setUnread(1);
            conversation.setLastSequence(lastSequence);
        }

        if (conversation != null) {
            // The formatted message number is appended only when the channel's length is not
            // already past it.
            if (conversation.getLength() <= msg.number) {
                conversation.appendText(TextRenderer.format(msg.number), true);
            }
        }

        // The open chat just gets an editor update. For other visible chats, any message that is
        // not a receipt or a category 4 message marks the chat unread and alerts the user.
        if (conversation == store.currentChat) {
            editor.handleTimeout(lastInBatch);
        } else if (conversation != null && msg.category != 4 && conversation.isVisible() && isReceipt == false) {
            conversation.setUnread(1);
            editor.alertUser();
        }
    }

    public final ChannelState getSearch() {
        return store.search;
    }

    public final void startSearch(String query) {
        ChannelState cs = getSearch();

        cs.query = query;
        // An id of -1 marks a search still waiting for its server id. isCurrentSearch accepts kind
        // 2 results while it is in this state.
        cs.searchId = -1;
        Packet packet = new Packet(2);
        packet.add(new MessageItem(5, 0, new Integer(49)));
        packet.add(new MessageItem(70, 3, query));
        loop.outbox.enqueue(packet);
    }

    public final void requestMoreResults(int searchId) {
        Packet packet = new Packet(2);
        packet.add(new MessageItem(5, 0, new Integer(52)));
        packet.add(new MessageItem(71, 0, new Integer(searchId)));
        loop.outbox.enqueue(packet);
    }

    public final void saveProfile(String[] list) {
        Packet packet = new Packet(2);
        loop.profileSavePending = true;
        packet.add(new MessageItem(5, 0, new Integer(31)));
        // list must hold at least five slots. Slots that are null are left out of the packet, so
        // only the fields that changed are sent.
        if (list[0] != null) packet.add(new MessageItem(9, 3, list[0]));
        if (list[1] != null) packet.add(new MessageItem(46, 3, list[1]));
        if (list[2] != null) packet.add(new MessageItem(40, 3, list[2]));
        if (list[3] != null) packet.add(new MessageItem(41, 3, list[3]));
        if (list[4] != null)
            packet.add(new MessageItem(42, 3, list[4]));
        loop.outbox.enqueue(packet);

        // Set the request response timer
        Timers.setStartTime(6, System.currentTimeMillis());
    }

    public final void removeContactRequest(String login) {
        Vector pending = store.pending;
        if (pending != null && pending.size() > 0) {
            // The index is stepped back after each removal so that the element shifted into
            // position i is checked too. For example, [a, b, a] with login a leaves [b].
            for (int i = 0; i < pending.size(); i++) {
                ActionItem item = (ActionItem) pending.elementAt(i);
                if (item.login.equals(login)) {
                    pending.removeElementAt(i);
                    i--;
                }
            }
            // An emptied list is replaced by null, so readers such as getFirstContactRequest must
            // check for null as well as for size.
            if (store.pending.size() == 0) {
                store.pending = null;
            }
        }
    }

    public final Queue getOptionsEntries() {
        return store.optionsEntries;
    }

    public final Queue getSubMenuEntries() {
        return store.subMenuEntries;
    }

    public final void setRelayHost(String host) {
        try {
            // Nothing to do if record 7 already holds this value
            if (host.equals(store.loadHostFor((byte) 7))) {
                return;
            }

            store.storeHost(host);
            loop.setHost(host);
        } catch (InvalidRecordIDException ire) {
            // The record doesn't exist yet
            store.storeHost(host);
            loop.setHost(host);
        } catch (RecordStoreException rse) {
            // Any other store failure is reported to the editor, and the loop's host is left
            // unchanged.
            editor.handleError(rse);
        }
    }

    protected final byte[] getWrappedKey() {
        return store.loadBlobA();
    }

    protected final byte[] getSessionKey() {
        return store.loadBlobB();
    }

    public final boolean isConnected() {
        return loop.connection.isConnected();
    }

    public final void addPickedMembers() {
        Channel ch = store.currentChat;
        ContactList contacts = getContacts();

        // Add every auto-joining contact to the current channel
        for (int i = contacts.items.size() - 1; i >= 0; i--) {
            ListItem member = contacts.get(i);
            if (member != null) {
                if (member.autoJoin && !ch.hasMember(member.label)) {
                    ch.addMember(member.label, Channel.PENDING);
                }
            }
        }

        // For a chat already known to the server, only the pending members are sent, and only when
        // the summary is not null. A chat that does not exist yet is created instead.
        if (ch.getId() != -1) {
            String summary = ch.getPendingMembers();
            if (summary != null) this.loop.sendRecordMembers(ch, summary);
        } else {
            createChat(ch, "");
        }
    }

    public final boolean containsEntry(String search, int searchType) {
        if (getContacts() == null) return false;

        ContactList list = store == null ? null : store.contacts;
        int size = list == null ? 0 : list.items.size();
        int i = size;
        while (--i >= 0) {
            ListItem item = getContacts().get(i);
            if (item != null) {
                // Type 0 matches on label but skips entries of type -12. Type 1 matches the
                // identity's phone number. Any other type always returns false.
                if (searchType == 0) {
                    if (item.label.equals(search) && item.type != -12) {
                        return true;
                    }
                } else if (searchType == 1) {
                    if (item.identity.phoneNumber.equals(search)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public final void closeSearch(int kind, int searchId) {
        // A cancel is sent to the server only for kinds 1, 2 and 3. Every kind then sets searchId
        // to -2, so no further result matches.
        if (kind == 3 || kind == 2 || kind == 1) loop.sendSearchCancel(searchId);

        getSearch().searchId = -2;
    }

    public final boolean isCurrentSearch(int searchId, int kind) {
        ChannelState cs = getSearch();

        // For example, with searchId -1, a result with id 17 and kind 2 is accepted, but kind 1 is
        // rejected. Once the stored id is 17, the kind no longer matters.
        if (cs.searchId != searchId && !(cs.searchId == -1 && kind == 2)) {
            return false;
        }

        return true;
    }

    public final void removeEntry(int id) {
        EntityMap events = getEvents();
        ImageItem entry = getEvents().find(new Integer(id));
        // The local copy is removed only if it is found, but the server request is always queued.
        if (entry != null) {
            events.items.removeElement(entry);
            events.dataSource.removeEntity(entry);
        }

        // Send a message to the server
        Packet packet = new Packet(2);
        packet.add(new MessageItem(5, 0, new Integer(18)));
        packet.add(new MessageItem(72, 0, new Integer(id)));
        loop.outbox.enqueue(packet);
    }

    public final void showContactRemoved(String nickname) {
        store.requestPending = false;

        editor.showContactRemoved(nickname);
    }

    public final void cancelMemberNumberRequest() {
        Timers.setStartTime(5, 0L);
    }

    public final void requestContactDetails(ListItem contact) {
        // The label is kept on the loop so that the reply can be matched, and timer 9 marks the
        // request time.
        loop.lastRequest = contact.label;
        Timers.setStartTime(9, System.currentTimeMillis());

        // Send the server notification
        Packet packet = new Packet(2);
        packet.add(new MessageItem(5, 0, new Integer(45)));
        packet.add(new MessageItem(6, 0, new Integer(contact.id)));
        loop.outbox.enqueue(packet);
    }

    public final ActionItem getFirstContactRequest() {
        ActionItem q = null;

        Vector pending = store.pending;
        if (pending != null && pending.size() > 0) {
            q = (ActionItem) pending.elementAt(0);
        }

        return q;
    }

    public final boolean isVerified() {
        return loop.verified;
    }

    public final void setTitleBarActive(boolean value) {
        editor.titleBar.setActive(value);
    }

    public final boolean isShutdownRequested() {
        return loop.connection.shutdownRequested;
    }

    public final void setShutdownRequested(boolean requested) {
        if (requested) {
            // A shutdown request first drops every queued packet so that nothing more is sent.
            loop.outbox.clear();
        }

        loop.connection.shutdownRequested = requested;
    }

    protected final void saveBytes(byte slot, byte[] data) {
        store.storeRecord(slot, data);
    }

    public final void dial(String number, String accessNumber) {
        // Only a reply for the number last passed to requestCall triggers a call. That number was
        // stored without its "+", so the comparison uses the stripped form.
        if (number.equals(this.requestedNumber)) {
            editor.hideWaitMessage();

            try {
                // A server-supplied access number is always dialled with "+". Otherwise accessBase
                // is used, with the prefix controlled by useInternationalDial.
                if (accessNumber != null) {
                    editor.openLink("tel:+" + accessNumber);
                } else if (useInternationalDial) {
                    editor.openLink("tel:+" + String.valueOf(loop.accessBase));
                } else {
                    editor.openLink("tel:" + String.valueOf(loop.accessBase));
                }
            } catch (ConnectionNotFoundException cnfe) {
                editor.showCallFailed();
            } catch (SecurityException se) {
                editor.showCallFailed();
            }

            if (!sendEnabled) {
                // Wake up the store worker
                synchronized (store.thread) {
                    store.pendingFlags |= 2;
                    store.thread.notify();
                }
            }
        }
    }

    public final void dropConnection() {
        try {
            loop.connection.disconnect();
        } catch (Exception ex) {
        }
    }

    public final void onChatLoaded(boolean loaded) {
        editor.onChatLoaded(loaded);
    }

    public final void scheduleRelayout(TimelineCanvas timeline) {
        // Only the most recent timeline is kept, because a later call overwrites pendingTimeline
        // before the worker reads it. Bit 8 marks the job.
        synchronized (store.thread) {
            store.pendingTimeline = timeline;
            store.pendingFlags |= 8;
            store.thread.notify();
        }
    }

    public final void schedulePrepareLines(ScrollTextView view) {
        // Same hand-off as scheduleRelayout, using pendingTextView and bit 16.
        synchronized (store.thread) {
            store.pendingTextView = view;
            store.pendingFlags |= 16;
            store.thread.notify();
        }
    }

    public final void reportError(Exception ex) {
        editor.handleError(ex);
    }

    public final int getCallsOffered() {
        return loop.callsOffered;
    }

    public final boolean isSameSession() {
        return loop.sameSession;
    }

    public final void clearLastHash() {
        loop.lastHash = new byte[0];
    }

    public final void clearUnread() {
        // Reset the unread counts
        Enumeration en = getChats().items.elements();
        while (en.hasMoreElements()) {
            Channel ch = (Channel) en.nextElement();
            ch.setUnread(0);
        }

        editor.clearMessageMark();
    }

    protected final void showForcedUpdate(String url) {
        editor.showForcedUpdate(url);
    }

    protected final void showOptionalUpdate(String url, boolean fatal) {
        editor.showOptionalUpdate(url, fatal);
    }

    public final void startSync(boolean sync) {
        if (sync) {
            Timers.setStartTime(0, System.currentTimeMillis());
        }
        // The protocol level is set to 4 whether or not timer 0 was started.
        RelayConnection.setProtocolLevel(4);
    }

    public final byte getSort() {
        return store.loadSort();
    }

    public final void setSort(byte sort) {
        store.storeSort(sort);
    }

    public final byte getVolume() {
        return store.loadVolume();
    }

    public final void setVolume(byte volume) {
        store.storeVolume(volume);
    }

    public final byte getDateFormat() {
        return store.loadDateFormat();
    }

    public final void setDateFormat(byte dateFormat) {
        store.storeDateFormat(dateFormat);
        // The static field is updated as well so that TextRenderer formats with the new setting at
        // once, without reloading it from the store.
        TextRenderer.dateFormat = dateFormat;
    }

    public final byte getMonthFormat() {
        return store.loadMonthFormat();
    }

    public final void setMonthFormat(byte monthFormat) {
        store.storeMonthFormat(monthFormat);
        TextRenderer.monthFormat = monthFormat;
    }

    public final void restoreDefault() {
        // The protocol level is set to 0, then sign-in is sent again with the stored profile
        // credentials and verified=true, so lastHash is kept.
        RelayConnection.setProtocolLevel(0);

        loop.session.signIn(loop.session.getProfile().registerName, loop.session.getProfile().password, loop.session.getProfile().phoneNumber, true);
    }

    public final void setRecording(boolean recording) {
        loop.sendPresenceFlag = true;
    }

    public final boolean hasAudio() {
        // A stored volume of 0 means no audio.
        return store.loadVolume() != 0;
    }

    public final void savePassword(String password) {
        byte[] text = password.getBytes();
        KeyStream keyStream = null;

        try {
            // Each byte is XORed with the key stream seeded from the stored user name. Running the
            // same stream over the result restores the text, which is how loadPassword reverses
            // it.
            keyStream = new KeyStream(store.loadName().getBytes());
            for (int i = 0; i < text.length; i++) {
                text[i] ^= (byte) keyStream.next();
            }

            saveBytes((byte) 1, text);
        } catch (ArithmeticException e) {
        }
    }

    public final String loadPassword() {
        KeyStream keyStream = null;
        byte[] text = store.loadBlob();

        try {
            // Decoding works only while the stored user name is the same one that was used when
            // the password was saved.
            keyStream = new KeyStream(store.loadName().getBytes());
        } catch (ArithmeticException e) {
        }

        // A missing blob or a failed key stream yields an empty password rather than an exception.
        if (text == null || keyStream == null) {
            return "";
        } else {
            for (int i = 0; i < text.length; i++) {
                text[i] ^= (byte) keyStream.next();
            }
        }

        return new String(text);
    }

    protected final void setSpinning(boolean spinning) {
        editor.titleBar.spinning = spinning;
        editor.titleBar.dirty = true;
    }

    public final byte[] computeKey() {
        // Return the stored key if it exists
        byte[] key = store.loadKey();
        if (key != null) {
            return key;
        }

        // Hash the user name and the phone number
        SHA1Digest digest = new SHA1Digest();
        byte[] name = store.loadName().getBytes();
        digest.update(name, 0, name.length);
        byte[] phoneNumber = store.loadPhoneNumber().getBytes();
        digest.update(phoneNumber, 0, phoneNumber.length);

        byte hash[] = new byte[20];
        digest.doFinal(hash, 0);

        // Keep the first 8 bytes of the hash
        key = new byte[8];
        System.arraycopy(hash, 0, key, 0, 8);

        store.storeKey(key);

        return key;
    }

    public final void applyCallsOffered(int callsOffered) {
        // Only a value of 1 has any effect. The title bar is reconfigured when the editor's first
        // state is 2.
        if (callsOffered == 1) {
            if (editor.state[0] == 2) {
                editor.titleBar.configure(70, 74, 76, 3);
            }
        }

        if (callsOffered == 1) {
            // The message is shown only when there is no session but credentials are stored. The
            // store is refreshed in either case.
            if (!store.hasSession() && store.hasCredentials()) {
                editor.showMessage((short) 184, (short) 78);
            }

            store.refresh();
        }
    }

    public final void sendRegistration(String userName, String password, String phoneNumber, String email) {
        store.profile.registerName = userName;

        // The new account details are kept on the loop so that the reply to this registration can
        // use them. Timer 19 marks when the request was sent.
        loop.newAccountName = userName;
        loop.newAccountPassword = password;
        loop.newAccountPhoneNumber = phoneNumber;
        loop.newAccountEmail = email;
        Timers.setStartTime(19, System.currentTimeMillis());
        Packet packet = new Packet(7);
        packet.add(new MessageItem(5, 0, new Integer(29)));
        // The registration packet carries the current lastHash, which signIn empties when sign-in
        // is unverified.
        packet.add(new MessageItem(61, 4, loop.lastHash));
        packet.add(new MessageItem(8, 3, userName));
        packet.add(new MessageItem(64, 3, password));
        packet.add(new MessageItem(66, 3, email));
        packet.add(new MessageItem(100, 0, new Integer(0)));
        packet.add(new MessageItem(65, 3, phoneNumber));
        loop.outbox.enqueue(packet);
    }

    public final void sendLogin(String name, String cars) {
        Packet packet = new Packet(3);
        packet.add(new MessageItem(5, 0, new Integer(40)));
        packet.add(new MessageItem(8, 3, name));
        // The second argument goes under key 30, the same key addContact uses for its message
        // text.
        packet.add(new MessageItem(30, 3, cars));
        loop.outbox.enqueue(packet);
    }
}
