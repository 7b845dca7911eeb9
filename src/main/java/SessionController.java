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

    public int statusToRestore = 14;
    public ConnectionLoop loop;

    // Id of the record whose leave request (type 70) is still waiting for confirmation
    private int leavingChatId = -1;

    // Whether dialed numbers get the international "+" prefix
    boolean useInternationalDial = false;
    boolean useInternationalPrefix = false;

    public PersistentStore store;
    public EditorController editor;

    // Threading lock
    private Object lock = new Object();

    public SessionController(EditorController ed) {
        editor = ed;
    }

    // Stop the store worker and the connection loop
    public final void disconnect() {
        store.shutdown();
        loop.stop();
    }

    // Clear the outbox queue
    public final void clearOutbox() {
        loop.outbox.clear();
    }

    public final void setAlertMode(byte command) {
        store.storeFlag(command);
    }

    public final void saveSignIn(String nickname, String serviceName, String serviceDomain, byte requestType) {
        store.storeAll(nickname, serviceName, serviceDomain, requestType);
    }

    public final void setPhoneNumber(String message) {
        store.storePhoneNumber(message);
    }

    public final void setLanguage(String message) {
        store.storeLanguage(message);
    }

    public final void setSignInMode(byte flag) {
        store.storeMode(flag);
    }

    public final void setSignal(int quality, byte status, boolean hold) {
        if (status != -1) store.storeLevel(status);
        if (quality != -1) loop.sendSignalLevel(quality, hold);
    }

    public final void setReady(boolean canPlaceCall) {
        // The argument is ignored, the store always gets true
        store.storeEnabled(true);
    }

    public final void setUserName(String name) {
        store.storeName(name);
    }

    public final String getUserName() {
        return store.loadName();
    }

    public final byte getSignInMode() {
        return store.loadMode();
    }

    public final byte getAlertMode() {
        return store.loadFlag();
    }

    public final byte getSignal() {
        return store.loadSignal();
    }

    // Get the quality setting as a level from 0 to 3
    public final int getSignalLevel() {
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

    public final void signIn(String url, String name, String address, boolean verified) {
        if (!verified) {
            loop.lastHash = new byte[0];
        }

        editor.message = new String(name);
        store.profile.registerName = url;
        store.profile.password = name;
        store.profile.phoneNumber = address;

        if (RelayConnection.getProtocolLevel() == 7 && Timers.getStartTime(2) > 0L) {
            try {
                loop.connection.disconnect();
                Timers.setStartTime(2, 0L);
            } catch (ConnectionException e) {
                loop.errorHandler.handleError(e);
            }
        }
        loop.accessBase = 0L;
        loop.accessCount = 0;
        loop.dialBase = 0L;
        loop.dialCount = 0;
        loop.callsOffered = 0;
        loop.connection.setPhoneNumber(address);
        Packet packet = new Packet(5);
        packet.add(new MessageItem(5, 0, new Integer(28)));
        packet.add(new MessageItem(61, 4, loop.lastHash));
        packet.add(new MessageItem(8, 3, url));
        packet.add(new MessageItem(64, 3, name));
        packet.add(new MessageItem(65, 3, address));
        if (loop.connection.isConnected()) {
            Timers.setStartTime(0, System.currentTimeMillis());
        }
        loop.outbox.enqueue(packet);
    }

    public final void signOut() {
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
        editor.connect();
    }

    public final void resetSession() {
        clearSession();

        statusToRestore = 14;
        store.resetProfile();
        store.sessionActive = false;

        editor.onBack();
    }

    public final void clearSession() {
        store.contacts.clearContent();
        store.contacts.dirty = false;

        store.flushAll();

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
        clearOutbox();

        editor.startSession();

        statusToRestore = 14;

        store.resetProfile();
        store.sessionActive = false;
    }

    public final void close() {
        editor.onCheckConnection();
        setRelayHost("");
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

    public final void addContact(String address, String displayName) {
        Packet packet = new Packet(5);
        packet.add(new MessageItem(5, 0, new Integer(39)));
        packet.add(new MessageItem(8, 3, address));
        packet.add(new MessageItem(30, 3, displayName));
        packet.add(new MessageItem(9, 3, ""));
        packet.add(new MessageItem(18, 3, ""));
        loop.outbox.enqueue(packet);
    }

    public final void addPhoneContact(String gatewayName, String token) {
        Packet packet = new Packet(3);
        packet.add(new MessageItem(5, 0, new Integer(39)));
        if (token != null) packet.add(new MessageItem(9, 3, token));
        packet.add(new MessageItem(18, 3, gatewayName));
        loop.outbox.enqueue(packet);
    }

    public final void sendAck(int seq) {
        Packet packet = new Packet(2);
        packet.add(new MessageItem(5, 0, new Integer(42)));
        packet.add(new MessageItem(6, 0, new Integer(seq)));
        loop.outbox.enqueue(packet);

        store.requestPending = true;
    }

    public final void allowContact(String address) {
        Packet packet = new Packet(3);
        packet.add(new MessageItem(5, 0, new Integer(43)));
        packet.add(new MessageItem(8, 3, address));
        // Allow
        packet.add(new MessageItem(31, 0, new Integer(1)));
        loop.outbox.enqueue(packet);
    }

    public final void denyContact(String address) {
        Packet packet = new Packet(3);
        packet.add(new MessageItem(5, 0, new Integer(43)));
        packet.add(new MessageItem(8, 3, address));
        // Deny
        packet.add(new MessageItem(31, 0, new Integer(0)));
        loop.outbox.enqueue(packet);
    }

    public final void blockContact(String address) {
        Packet packet = new Packet(3);
        packet.add(new MessageItem(5, 0, new Integer(43)));
        packet.add(new MessageItem(8, 3, address));
        packet.add(new MessageItem(31, 0, new Integer(2)));
        loop.outbox.enqueue(packet);

        store.awayPending = true;
    }

    public final Identity getProfile() {
        return store.profile;
    }

    public final Identity requestProfile() {
        loop.sendProfileRequest();
        return store.profile;
    }

    public final void showOwnStatus(Identity profile) {
        editor.applyInput(profile);
    }

    public final void requestMemberNumber(boolean offline) {
        Timers.setStartTime(5, System.currentTimeMillis());
        Packet packet = new Packet(1, 1);
        packet.add(new MessageItem(5, 0, new Integer(4)));
        loop.outbox.enqueue(packet);
    }

    public final void sendStatus(int intervalSeconds) {
        Packet packet = new Packet(2);
        packet.add(new MessageItem(5, 0, new Integer(2)));
        packet.add(new MessageItem(10, 0, new Integer(intervalSeconds)));
        loop.outbox.enqueue(packet);
    }

    public final boolean isLocked() {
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

        sendEnabled = includeCountryCode;

        // Remember the number without a leading "+"
        if (phoneNumber.startsWith("+")) requestedNumber = phoneNumber.substring(1, phoneNumber.length());
        else requestedNumber = phoneNumber;
    }

    public final String buildTelUri(int type) {
        String telURI = null;

        if (loop.accessBase != 0 && loop.accessCount >= type && type > 0) {
            if (useInternationalDial) telURI = "tel:+" + (loop.accessBase + type);
            else telURI = "tel:" + (loop.accessBase + type);
        }

        return telURI;
    }

    public final void dialNumber(int threadSafe) {
        String telURI = null;
        try {
            if (threadSafe >= 0 && loop.dialBase != 0 && loop.dialCount >= threadSafe) {
                if (useInternationalPrefix) telURI = "tel:+" + (loop.dialBase + threadSafe);
                else telURI = "tel:" + (loop.dialBase + threadSafe);

                editor.openLink(telURI);
            }
        } catch (final Exception e) {
            editor.showMessage(telURI);
        }
    }

    // Returns true if sending did actually happen
    private boolean createChat(Channel ch, String signature) {
        synchronized (lock) {
            // Check if there's already an active sending
            if (ch.getId() == -2) return false;

            Enumeration e = ch.getKeys();
            Hashtable h = ch.getRoles();
            String dest = new String();
            while (e.hasMoreElements()) {
                Object key = e.nextElement();
                Object value = h.get(key);

                if (value == Channel.OWNER) {
                    dest = (String) key;
                }
            }

            if (!dest.equals(store.profile.registerName)) {
                ch.addMember(dest, Channel.JOINED);
                if (ch.getMemberCount() == 2) {
                    loop.sendCreateChat(dest, ch, signature, true);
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

        ch.addToTimeline(msg);
        ch.queueMessage(msg);
        ch.appendText(TextRenderer.format(msg.number), true);

        if (ch.getId() != -1 && ch.getId() != -2) {
            // Check if there's something else to send
            msg = ch.nextPending();
            if (msg != null) {
                loop.deliver(ch, msg);
            }
        } else {
            if (ch.getId() != -2) {
                if (createChat(ch, msg.body)) {
                    ch.nextPending();
                }
            }
        }
    }

    private void requestChatDetails(Channel ch) {
        loop.requestChatDetails(ch);
    }

    public final void changeDescription(Channel ch, String info) {
        if (info.length() > 256) {
            info = info.substring(0, 256);
        }

        if (ch.getId() != -1 && ch.getId() != -2) {
            ch.setPendingDescription(info);
            loop.sendDescription(ch, info);
            loop.requestChatDetails(ch);
        } else {
            ch.setPendingDescription(info);
            createChat(ch, "");
        }
    }

    public final void dispatchChat(Channel ch) {
        editor.onSelectionChanged(ch);
    }

    public final ChannelList getChats() {
        return store.chats;
    }

    public final Channel getCurrentChat() {
        return store.currentChat;
    }

    public final void setCurrentChat(Channel ch) {
        Timers.setStartTime(15, 0L);

        store.currentChat = ch;
        ch.setUnread(0);

        if (!store.chats.isEmpty()) {
            editor.hideInput();
        }

        // Don't refresh locked or newly created channels
        if (!ch.isLocked() && ch.getId() != -1) {
            loop.refreshChannel(ch, true, -1);

            Timers.setStartTime(15, System.currentTimeMillis());
        }
    }

    public final void setCurrentFromEntry(ListItem item) {
        Timers.setStartTime(15, 0L);

        store.currentChat = store.findOrCreateChat(item);
        getCurrentChat().setUnread(0);

        if (!store.chats.isEmpty()) {
            editor.hideInput();
        }

        if (!getCurrentChat().isLocked() && getCurrentChat().getId() != -1) {
            loop.refreshChannel(getCurrentChat(), true, -1);

            Timers.setStartTime(15, System.currentTimeMillis());
        }
    }

    public final void dropCurrentChat() {
        if (getCurrentChat().getId() >= 0) {
            loop.refreshChannel(getCurrentChat(), false, -1);
        }
        store.currentChat = null;
    }

    public final void leaveCurrentChat() {
        if (store.currentChat.getId() != -1) {
            leavingChatId = store.currentChat.getId();

            Packet packet2 = new Packet(2);
            packet2.add(new MessageItem(5, 0, new Integer(70)));
            packet2.add(new MessageItem(19, 0, new Integer(store.currentChat.getId())));
            loop.outbox.enqueue(packet2);
            editor.refreshView();
        } else {
            store.currentChat.setSender(store.profile.registerName);
            editor.startSetup();
        }
    }

    public final void removeChat(Channel ch) {
        store.chats.remove(ch);
        store.currentChat = null;
        if (!store.chats.isEmpty()) {
            editor.hideInput();
        }
    }

    public final String getLogin() {
        return store.profile.registerName;
    }

    public final String getPassword() {
        return store.profile.password;
    }

    protected final void onChatDeleted(int id) {
        Channel conversation = getChats().find(id);
        if (conversation != null) {
            if (conversation == store.currentChat) {
                editor.handleTimeout(true);
            }
        }
    }

    protected final void addMessage(Message msg, int id, int lastId, boolean newRecord) {
        Channel conversation = store.chats.find(id);
        boolean countsAsRead = false;

        if (conversation != null) {
            conversation.setLastId(lastId);

            // Receipts of type 1 or 2 in category 3 are not processed further
            countsAsRead = (msg.state == 1 || msg.state == 2) && msg.category == 3;
            if (countsAsRead == false) {
                conversation.addToTimeline(msg);

                if (msg.category == 5) {
                    requestChatDetails(conversation);
                } else if (msg.category == 1) {
                    requestChatDetails(conversation);

                    if (conversation.hasUnread()) {
                        Timers.setStartTime(8, 0L);
                    }

                    while (conversation.hasMore()) {
                        loop.deliver(conversation, conversation.nextPending());
                    }
                } else if (msg.category == 4) {
                    // Confirmation of the leave request sent by leaveCurrentChat
                    if (newRecord && id == leavingChatId) {
                        leavingChatId = -1;
                        if (msg.from.equals(store.profile.registerName)) {
                            if (store.currentChat != null) {
                                if (conversation.getId() == store.currentChat.getId()) {
                                    editor.startSetup();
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
            conversation = store.chats.findPending(id);
            if (conversation == null) {
                conversation = new Channel();
                conversation.setId(id);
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
            conversation.setLastId(lastId);
        }

        if (conversation != null) {
            if (conversation.getLength() <= msg.number) {
                conversation.appendText(TextRenderer.format(msg.number), true);
            }
        }

        if (conversation == store.currentChat) {
            editor.handleTimeout(newRecord);
        } else if (conversation != null && msg.category != 4 && conversation.isVisible() && countsAsRead == false) {
            conversation.setUnread(1);
            editor.alertUser();
        }
    }

    public final ChannelState getSearch() {
        return store.search;
    }

    public final void startSearch(String label) {
        ChannelState cs = getSearch();

        cs.query = label;
        cs.searchId = -1;
        Packet packet = new Packet(2);
        packet.add(new MessageItem(5, 0, new Integer(49)));
        packet.add(new MessageItem(70, 3, label));
        loop.outbox.enqueue(packet);
    }

    public final void setNotifyLevel(int level) {
        Packet packet = new Packet(2);
        packet.add(new MessageItem(5, 0, new Integer(52)));
        packet.add(new MessageItem(71, 0, new Integer(level)));
        loop.outbox.enqueue(packet);
    }

    public final void saveProfile(String[] list) {
        Packet packet = new Packet(2);
        loop.profileSavePending = true;
        packet.add(new MessageItem(5, 0, new Integer(31)));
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

    public final void removeContactRequest(String domain) {
        Vector pending = store.pending;
        if (pending != null && pending.size() > 0) {
            for (int i = 0; i < pending.size(); i++) {
                ActionItem item = (ActionItem) pending.elementAt(i);
                if (item.login.equals(domain)) {
                    pending.removeElementAt(i);
                    i--;
                }
            }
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

    public final void setRelayHost(String pin) {
        try {
            // Nothing to do if record 7 already holds this value
            if (pin.equals(store.loadHostFor((byte) 7))) {
                return;
            }

            store.storeHost(pin);
            loop.setHost(pin);
        } catch (InvalidRecordIDException ire) {
            // The record doesn't exist yet
            store.storeHost(pin);
            loop.setHost(pin);
        } catch (RecordStoreException rse) {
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

    public final void closeSearch(int type, int mode) {
        if (type == 3 || type == 2 || type == 1) loop.sendSearchCancel(mode);

        getSearch().searchId = -2;
    }

    public final boolean isCurrentSearch(int status, int type) {
        ChannelState cs = getSearch();

        if (cs.searchId != status && !(cs.searchId == -1 && type == 2)) {
            return false;
        }

        return true;
    }

    public final void removeEntry(int id) {
        EntityMap cl = getEvents();
        ImageItem entry = getEvents().find(new Integer(id));
        if (entry != null) {
            cl.items.removeElement(entry);
            cl.dataSource.removeEntity(entry);
        }

        // Send a message to the server
        Packet packet = new Packet(2);
        packet.add(new MessageItem(5, 0, new Integer(18)));
        packet.add(new MessageItem(72, 0, new Integer(id)));
        loop.outbox.enqueue(packet);
    }

    public final void showContactRemoved(String userAddress) {
        store.requestPending = false;

        editor.showConfirm(userAddress);
    }

    public final void cancelMemberNumberRequest() {
        Timers.setStartTime(5, 0L);
    }

    public final void requestContactDetails(ListItem account) {
        loop.lastRequest = account.label;
        Timers.setStartTime(9, System.currentTimeMillis());

        // Send the server notification
        Packet packet = new Packet(2);
        packet.add(new MessageItem(5, 0, new Integer(45)));
        packet.add(new MessageItem(6, 0, new Integer(account.id)));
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
        editor.inputField.setActive(value);
    }

    public final boolean isShutdownRequested() {
        return loop.connection.shutdownRequested;
    }

    public final void setShutdownRequested(boolean busy) {
        if (busy) {
            loop.outbox.clear();
        }

        loop.connection.shutdownRequested = busy;
    }

    protected final void saveBytes(byte flag, byte[] info) {
        store.storeRecord(flag, info);
    }

    public final void dial(String countryCode, String number) {
        if (countryCode.equals(this.requestedNumber)) {
            editor.refreshNotice();

            try {
                if (number != null) {
                    editor.openLink("tel:+" + number);
                } else if (useInternationalDial) {
                    editor.openLink("tel:+" + String.valueOf(loop.accessBase));
                } else {
                    editor.openLink("tel:" + String.valueOf(loop.accessBase));
                }
            } catch (ConnectionNotFoundException cnfe) {
                editor.showHelpScreen();
            } catch (SecurityException se) {
                editor.showHelpScreen();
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

    public final void setHidden(boolean on) {
        editor.finishEdit(on);
    }

    public final void scheduleRelayout(TimelineCanvas ref) {
        synchronized (store.thread) {
            store.pendingTimeline = ref;
            store.pendingFlags |= 8;
            store.thread.notify();
        }
    }

    public final void schedulePrepareLines(ScrollTextView list) {
        synchronized (store.thread) {
            store.pendingTextView = list;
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

        editor.hideInput();
    }

    protected final void showForcedUpdate(String err) {
        editor.showEditor(err);
    }

    protected final void showOptionalUpdate(String err, boolean fatal) {
        editor.showEditorWithFlag(err, fatal);
    }

    public final void startSync(boolean sync) {
        if (sync) {
            Timers.setStartTime(0, System.currentTimeMillis());
        }
        RelayConnection.setProtocolLevel(4);
    }

    public final byte getSort() {
        return store.loadSort();
    }

    public final void setSort(byte mode) {
        store.storeSort(mode);
    }

    public final byte getVolume() {
        return store.loadVolume();
    }

    public final void setVolume(byte ringerMode) {
        store.storeVolume(ringerMode);
    }

    public final byte getDateFormat() {
        return store.loadDateFormat();
    }

    public final void setDateFormat(byte fontSize) {
        store.storeDateFormat(fontSize);
        TextRenderer.dateFormat = fontSize;
    }

    public final byte getMonthFormat() {
        return store.loadMonthFormat();
    }

    public final void setMonthFormat(byte theme) {
        store.storeMonthFormat(theme);
        TextRenderer.monthFormat = theme;
    }

    public final void restoreDefault() {
        RelayConnection.setProtocolLevel(0);

        loop.session.signIn(loop.session.getProfile().registerName, loop.session.getProfile().password, loop.session.getProfile().phoneNumber, true);
    }

    public final void setRecording(boolean recording) {
        loop.sendPresenceFlag = true;
    }

    public final boolean hasAudio() {
        return store.loadVolume() != 0;
    }

    public final void savePassword(String message) {
        byte[] text = message.getBytes();
        KeyStream rand = null;

        try {
            rand = new KeyStream(store.loadName().getBytes());
            for (int i = 0; i < text.length; i++) {
                text[i] ^= (byte) rand.next();
            }

            saveBytes((byte) 1, text);
        } catch (ArithmeticException e) {
        }
    }

    public final String loadPassword() {
        KeyStream rand = null;
        byte[] text = store.loadBlob();

        try {
            rand = new KeyStream(store.loadName().getBytes());
        } catch (ArithmeticException e) {
        }

        if (text == null || rand == null) {
            return "";
        } else {
            for (int i = 0; i < text.length; i++) {
                text[i] ^= (byte) rand.next();
            }
        }

        return new String(text);
    }

    protected final void setSpinning(boolean spinning) {
        editor.inputField.spinning = spinning;
        editor.inputField.dirty = true;
    }

    public final byte[] computeKey() {
        // Return the stored key if it exists
        byte[] key = store.loadKey();
        if (key != null) {
            return key;
        }

        // Hash the user name and the phone number
        SHA1Digest h = new SHA1Digest();
        byte[] name = store.loadName().getBytes();
        h.update(name, 0, name.length);
        byte[] server = store.loadPhoneNumber().getBytes();
        h.update(server, 0, server.length);

        byte fh[] = new byte[20];
        h.doFinal(fh, 0);

        // Keep the first 8 bytes of the hash
        key = new byte[8];
        System.arraycopy(fh, 0, key, 0, 8);

        store.storeKey(key);

        return key;
    }

    public final void applyCallsOffered(int state) {
        if (state == 1) {
            if (editor.state[0] == 2) {
                editor.inputField.configure(70, 74, 76, 3);
            }
        }

        if (state == 1) {
            if (!store.hasSession() && store.hasCredentials()) {
                editor.sendCommand((short) 184, (short) 78);
            }

            store.refresh();
        }
    }

    public final void sendRegistration(String domainName, String uiLanguage, String token, String vendorUrl) {
        store.profile.registerName = domainName;

        loop.newAccountName = domainName;
        loop.newAccountPassword = uiLanguage;
        loop.newAccountPhoneNumber = token;
        loop.newAccountEmail = vendorUrl;
        Timers.setStartTime(19, System.currentTimeMillis());
        Packet packet = new Packet(7);
        packet.add(new MessageItem(5, 0, new Integer(29)));
        packet.add(new MessageItem(61, 4, loop.lastHash));
        packet.add(new MessageItem(8, 3, domainName));
        packet.add(new MessageItem(64, 3, uiLanguage));
        packet.add(new MessageItem(66, 3, vendorUrl));
        packet.add(new MessageItem(100, 0, new Integer(0)));
        packet.add(new MessageItem(65, 3, token));
        loop.outbox.enqueue(packet);
    }

    public final void sendLogin(String name, String cars) {
        Packet packet = new Packet(3);
        packet.add(new MessageItem(5, 0, new Integer(40)));
        packet.add(new MessageItem(8, 3, name));
        packet.add(new MessageItem(30, 3, cars));
        loop.outbox.enqueue(packet);
    }
}
