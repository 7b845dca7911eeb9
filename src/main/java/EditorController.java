/*
 * Runs a menu-driven phone UI on one shared canvas. The screen stack is the five-slot state array:
 * pushState and popState change it, and each change first saves or drops the leaving screen's
 * input in savedStates, which buildScreen reads back when it fills the canvas for state[0].
 * startUp must run first. It wires the command handler, starts the repaint thread, the store
 * thread and the connection loop, and creates every widget. Key presses, command handlers and
 * element handlers then push or pop screens and show dialogs in the single messagePopup.
 * handleError turns failures into dialogs and session resets. Slot 21 of savedStates carries a
 * one-shot text result from one handler into the next screen built.
 */
import java.util.Hashtable;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import java.util.Enumeration;
import java.util.Random;

/**
 * Drives the editor screens. buildScreen refills the shared navigator from the state code in
 * state[0]. The same widget fields are reconfigured on every build instead of being created
 * for each screen.
 */
public final class EditorController {
    /**
     * Stack of screen ids; state[0] is the current screen.
     */
    public byte[] state = {0, 0, 0, 0, 0};
    /**
     * Session controller built in startUp. Nearly every method here dereferences it, so none of
     * them may run before startUp has assigned it.
     */
    protected SessionController controller;
    /**
     * Taken from the MIDlet by the one-argument constructor. keyPressed passes
     * display.getCurrent() to commandSet.commandAction, and the text fields receive it in their
     * init and configure calls.
     */
    protected Display display;
    /**
     * Static, so one canvas serves every instance. It holds the current screen's items, the three
     * popups and the background and scroll bar slots, and every key and screen path goes through
     * it.
     */
    protected static MenuCanvas navigator;
    /**
     * Source of the app properties read in startUp and target of the platformRequest and
     * notifyDestroyed calls.
     */
    private MIDlet midlet;
    /**
     * The single dialog panel behind messagePopup. Each setImageItem, setTextItem or setItem call
     * replaces the previous dialog, and later code branches on its textId, style, ownerState and
     * commands to tell which dialog is up.
     */
    protected MenuPanel messagePanel;
    protected AnchorSlot messagePopup;
    /**
     * Scroll bar slot handed to the navigator by screens 1, 2, 3, 5 and 25. Screen 20 sets the
     * navigator's scroll bar to null.
     */
    private AnchorSlot scrollBarSlot;
    /**
     * Attached to itemList in startUp with a left margin of 3, so every model itemList shows uses
     * this bar.
     */
    private ScrollBar listScrollBar;
    /**
     * Shared by textView on screens 3, 5, 15, 18 and 25 and by chatView on screen 11. Screen 17
     * detaches textView from it by setting the field to null.
     */
    private ScrollBar textScrollBar;
    /**
     * Public repaint thread bound to the navigator. resetIdleTimer restarts it on each key event
     * and exit terminates it.
     */
    public RepaintThread idleTimer;
    /**
     * Top row of most screens. configure, setLabel and the flag calls change what it shows.
     * showOwnStatus and showStatus set its icon, alertUser sets flag 29 and onChatsReceived sets
     * flag 54.
     */
    public OptionRow titleBar;
    /**
     * Static image bar, shown by screen 20 with image 37 and spacing 4 and by screen 22 with image
     * 0 and spacing 1.
     */
    protected static KeyBar startImage;
    private ScrollTextView textView;
    /**
     * Reused buttons. firstButton appears on screens 1, 6 and 22, lastButton on 6 and 22, and
     * searchButton on 6. The add-contact and welcome handlers tell them apart by identity or by
     * focus.
     */
    private MenuItemView firstButton;
    private MenuItemView lastButton;
    private MenuItemView searchButton;
    /**
     * Compared by identity in onAddContactCommand and onAddContactEvent, where it leads to screen
     * 21.
     */
    private MenuItemView emailForm;
    /**
     * The most reused field. It is the user name on screen 1, the list filter on 2, a number on 4
     * and 7, the message text on 11, the nickname on 16 and the search text on 17. Each build
     * calls an init or configure method on it before setting its text.
     */
    protected MultiTapTextField firstField;
    /**
     * Second reused field. It is the password on 1, a name on 7 and 26, the chat topic on 11, the
     * mood text on 16, the repeated password on 27 and the phone number on 28.
     */
    private MultiTapTextField secondField;
    /**
     * Phone-number field of screen 1 and city field of screen 16.
     */
    private MultiTapTextField thirdField;
    /**
     * Homepage and about fields exist only on screen 16, where each is capped at 71 characters.
     */
    private MultiTapTextField homepageField;
    private MultiTapTextField aboutField;
    /**
     * Selectors of settings screen 10. Their getSelected values fill saveState's ten-slot array,
     * and onSettingsCommand stores their selected bytes or strings in the controller.
     */
    private OptionItem signInModeSelector;
    private OptionItem languageSelector;
    private OptionItem signalSelector;
    private OptionItem alertSelector;
    private OptionItem sortSelector;
    private OptionItem volumeSelector;
    private OptionItem dateFormatSelector;
    private OptionItem monthFormatSelector;
    /**
     * Shared list whose model is swapped for each screen: contacts on 2, 12 and 13, events on 19,
     * search results on 17 and name suggestions on 23.
     */
    protected ScrollList itemList;
    /**
     * Renders contacts. Screen 12 sets its position to 1, and screens 2 and 13 set it to 0.
     */
    private ItemCursor contactCursor;
    /**
     * Renders search results on screen 17.
     */
    private ItemCursor resultCursor;
    /**
     * Static command handler created in startUp. It owns the commands array, the current menu
     * command list and the primary and secondary panels from which menu entries are built.
     */
    private static CommandMenuController commandSet;
    /**
     * Popup holding optionsMenu. It is filled from controller.getOptionsEntries() for the language
     * list, the contact-request choices and the signal list.
     */
    protected AnchorSlot optionsPopup;
    protected ClippedContainer optionsMenu;
    /**
     * Cursor for optionsMenu. Plain menus use mode 0, and choice lists that mark the current value
     * use mode 1.
     */
    protected ItemCursor optionsCursor;
    /**
     * Popup holding subMenu, used by the status, contact, account and call menus.
     */
    protected AnchorSlot subMenuPopup;
    /**
     * Background slot whose KeyBar startUp creates with image 30 and anchor flags 40. Screen 15
     * reconfigures it with flags 24, and screen 22 puts image 30 and flags 40 back.
     */
    private AnchorSlot backgroundSlot;
    protected ClippedContainer subMenu;
    /**
     * Separate cursors, so the contact and account menus, the status menu and the call menu each
     * keep their own position.
     */
    private ItemCursor subMenuCursor;
    private ItemCursor statusMenuCursor;
    private ItemCursor callMenuCursor;
    /**
     * Detail panel for screen 14, filled from a search header, from detailsContact or from an
     * ActionItem.
     */
    protected InfoPanel detailText;
    /**
     * Per-screen input keyed by Integer screen id. Values are Object[] for most screens, a Widget
     * for screen 6 and a String for screen 23. Key 21 holds a one-shot result that is removed when
     * read.
     */
    private Hashtable savedStates;
    /**
     * Start-screen mode read by screen 20 and onStartCommand. 0 lets the user pick a language, 1
     * shows a dialog with commands[4] and [5], and 2 shows the language list whose choice applies
     * a signal.
     */
    private byte mode;
    /**
     * Picks the text of screen 15. onIntroCommand moves it from 1 to 2 to 3.
     */
    protected byte subState;
    /**
     * When set, the next build of screen 2 reselects activeItem once. onContactsCommand sets it
     * for the whole dispatch and clears it at the end.
     */
    private boolean restoreSelection;
    private long lastUpdateTime;
    private boolean alertEnabled;
    /**
     * Preset language, phone number and user name, read from app properties at the end of startUp.
     * Screen 20 applies them each time it is built.
     */
    private String presetLanguage;
    private String presetPhoneNumber;
    private String presetUserName;
    /**
     * True when the app property checked at the end of startUp is present. After a language is set
     * it makes screen 15 open instead of screen 5.
     */
    protected boolean isEditing;
    private boolean suspended;
    /**
     * Password held for one build of screen 1. That build uses it only when neither saved state
     * nor the profile has a password, then sets it to null.
     */
    public String lastPassword;
    private boolean statusChanged;
    private String pendingMessage;
    private boolean messagePending;
    private String pendingNumber;
    private boolean awaitingReply;
    private boolean reconnecting;

    /**
     * Field initializers, including the three filters and the five-slot stack, run before this
     * body. No widget, popup or controller exists until startUp.
     */
    public EditorController(MIDlet midlet) {
        savedStates = new Hashtable();
        mode = 0;
        subState = 0;
        activeItem = null;
        currentSelection = null;
        storedEntry = null;
        pendingItem = null;
        lastUpdateTime = 0L;
        alertEnabled = false;
        presetLanguage = null;
        presetPhoneNumber = null;
        presetUserName = null;
        isEditing = false;
        suspended = false;
        detailsContact = null;
        lastPassword = null;
        statusChanged = false;
        pendingMessage = null;
        messagePending = false;
        awaitingReply = false;
        reconnecting = false;
        this.midlet = midlet;
        // Display.getDisplay returns the display of this MIDlet. show() later makes the navigator
        // current on it.
        display = Display.getDisplay(midlet);
    }

    public final Display getDisplay() {
        return display;
    }

    public final void startUp() {
        // The command handler is created and registered before the navigator gets it as
        // listener. navigator is static and is used here without a null check, so it must
        // already be set when startUp runs.
        Widget.setHandler(commandSet = new CommandMenuController(this));
        navigator.setController(this);
        navigator.setCommandListener(commandSet);
        // The background KeyBar starts with image 30 and anchor flags 40. Screen 22 restores
        // exactly these values after screen 15 changes them.
        navigator.setBackground(backgroundSlot = new AnchorSlot(new KeyBar((short) 30), (byte) 0, 40, 0, 0, true));
        // The repaint thread is started before any session object is created. resetIdleTimer
        // restarts it on every key event.
        idleTimer = new RepaintThread(navigator);
        idleTimer.start();
        // startTime bounds the startup wait below, so the method does not return until about 3000
        // ms have passed since this point.
        long startTime = System.currentTimeMillis();
        controller = new SessionController(this);
        // The store is assigned to controller.store before its parts are filled, so the parts
        // below are set on the same object the controller holds.
        controller.store = new PersistentStore(controller);
        PersistentStore store = controller.store;
        try {
            // For a RecordStoreException other than RecordStoreFullException, handleError reaches
            // no branch that acts, so startup continues past this block.
            store.records = new RecordStorage("settings");
        } catch (RecordStoreException e) {
            handleError(e);
        }
        store.profile = new Identity();
        store.cache = new Cache();
        store.contacts = new ContactList();
        store.events = new EntityMap();
        // The events map is given the store's answeredRequests and chats objects by reference, so
        // changes made through either side are seen by both.
        store.events.requests = store.answeredRequests;
        store.events.channels = store.chats;
        // The store runs as a Runnable on its own thread, started before the connection loop.
        store.thread = new Thread(store);
        store.thread.start();
        controller.loop = new ConnectionLoop(controller, this);
        controller.loop.start();
        String language;
        // An empty stored language falls back to the device's microedition.locale property. This
        // runs after store.records is opened so that the stored value is available.
        if ((language = controller.getLanguage()).length() > 0) {
            new UiResources().load(language);
        } else {
            new UiResources().load(System.getProperty("microedition.locale"));
        }
        // Every reusable widget is created once here, and buildScreen only reconfigures them. None
        // of them may be used before this point.
        textView = new ScrollTextView();
        chatView = new TimelineCanvas();
        messagePanel = new MenuPanel();
        messagePopup = new AnchorSlot(messagePanel, (byte) 0, 3, 0, 0, false);
        scrollBarSlot = new AnchorSlot(new ScrollBar(), (byte) 0, 24, 0, 0, true);
        listScrollBar = new ScrollBar();
        listScrollBar.setMargins(3, 0, 0, 0);
        textScrollBar = new ScrollBar();
        titleBar = new OptionRow();
        firstButton = new MenuItemView();
        lastButton = new MenuItemView();
        searchButton = new MenuItemView();
        emailForm = new MenuItemView();
        firstField = new MultiTapTextField();
        secondField = new MultiTapTextField();
        thirdField = new MultiTapTextField();
        homepageField = new MultiTapTextField();
        aboutField = new MultiTapTextField();
        signInModeSelector = new OptionItem();
        languageSelector = new OptionItem();
        signalSelector = new OptionItem();
        alertSelector = new OptionItem();
        sortSelector = new OptionItem();
        volumeSelector = new OptionItem();
        dateFormatSelector = new OptionItem();
        monthFormatSelector = new OptionItem();
        itemList = new ScrollList();
        // Four separate ChatRenderer instances back the status, options, submenu and call menus.
        contactCursor = new SelectableItemPainter();
        statusMenuCursor = new ChatRenderer();
        eventCursor = new OptionsPanel();
        resultCursor = new GroupRenderer();
        optionsMenu = new ClippedContainer();
        optionsCursor = new ChatRenderer();
        subMenu = new ClippedContainer();
        subMenuCursor = new ChatRenderer();
        callMenuCursor = new ChatRenderer();
        // itemList starts on the contact list with listScrollBar attached. Later screens swap its
        // model.
        itemList.setModel(controller.getContacts(), contactCursor);
        itemList.scrollbar = listScrollBar;
        optionsCursor.setMode(0);
        // optionsPopup and subMenuPopup wrap the two ClippedContainers and are registered with the
        // navigator below, once for the whole run.
        optionsPopup = new AnchorSlot(optionsMenu, (byte) 1, 36, 0, 0, false);
        subMenuPopup = new AnchorSlot(subMenu, (byte) 2, 40, 0, 0, false);
        detailText = new InfoPanel();
        startImage = new KeyBar((short) -1);
        // Commands are created after UiResources has been loaded. loadLanguage calls
        // createCommands again when the language changes.
        commandSet.createCommands();
        navigator.addPopup(optionsPopup);
        navigator.addPopup(subMenuPopup);
        navigator.addPopup(messagePopup);
        // alertMuted is true for alert mode 1, the same rule onSettingsCommand applies when
        // settings are saved.
        alertMuted = controller.getAlertMode() == 1;
        long remaining;
        // Example: if setup took 1200 ms, remaining is 1800 and the thread sleeps 1800 ms. If
        // setup took 3500 ms, remaining is -500 and there is no sleep.
        if ((remaining = 3000L - (System.currentTimeMillis() - startTime)) > 0L) {
            try {
                Thread.sleep(remaining);
            } catch (Exception e) {}
        }
        // The footer is turned on only after the wait.
        navigator.setFooterShown(true);
        // These properties are read last. Screen 20 applies the three presets, and isEditing
        // chooses between screens 15 and 5 there and in onStartCommand.
        presetLanguage = midlet.getAppProperty("Locale");
        presetPhoneNumber = midlet.getAppProperty("MSISDN");
        presetUserName = midlet.getAppProperty("Skype-Name");
        isEditing = midlet.getAppProperty("SE") != null;
    }

    /**
     * Makes the navigator current, forces a full redraw and builds the softkey commands for the
     * screen on top.
     */
    public final void show() {
        display.setCurrent(navigator);
        navigator.invalidate();
        commandSet.buildMenuCommands();
    }

    public final void start() {
        // Login mode 2 with a stored user name, password and phone number starts a login at once
        // on screen 2. Any other unregistered state opens screen 22, and a registered user opens
        // screen 20.
        if (!controller.store.isPendingEmpty() && controller.getSignInMode() == 2) {
            // All three stored values must be non-empty. If any is missing, screen 22 opens even
            // though the sign-in mode is 2.
            if (controller.loadPassword().length() > 0 && controller.getUserName().length() > 0 && controller.getPhoneNumber().length() > 0) {
                controller.setReconnectMode(false);
                // The wait dialog carries commands[2]. While it is visible, handleFormCommand and
                // onContactsCommand treat commands[2] as cancelling the sign-in.
                messagePanel.setItem((short) 20, (short) 38, 0, false, commandSet.commands[2], null, null, 2, -1, true);
                navigator.showPopup(messagePopup);
                // registerName is copied into the profile so that screen 1 prefills it if the user
                // lands there after this sign-in.
                controller.getProfile().registerName = controller.getUserName();
                showOwnStatus(controller.getProfile());
                // Screen 2 is pushed before signIn is called.
                pushState((byte) 2, true);
                controller.signIn(controller.getUserName(), controller.loadPassword(), controller.getPhoneNumber(), false);
                return;
            }
            pushState((byte) 22, true);
            return;
        }
        if (controller.store.isPendingEmpty()) {
            // A locked controller sets mode 1, which makes screen 20 show its dialog with
            // commands[4] and [5] instead of the language list.
            if (controller.isLocked()) {
                mode = 1;
            }
            pushState((byte) 20, true);
            return;
        }
        pushState((byte) 22, true);
    }

    /**
     * Only the session controller is closed. The stack, the widgets and the repaint thread are
     * left as they are.
     */
    public final void pause() {
        controller.close();
    }

    public final void exit() {
        // A runtime exception from close skips notifyDestroyed.
        controller.close();
        // idleTimer is null if startUp never ran, so it is checked before terminate.
        if (idleTimer != null) {
            idleTimer.terminate();
        }
        midlet.notifyDestroyed();
    }

    /**
     * Resumes a running call instead of exiting when one is active.
     */
    private void checkExit() {
        // Both conditions must hold to resume. Before resuming, optionsPopup and messagePopup are
        // hidden so that the call panel is shown fresh on top.
        if (controller.isConnected() && controller.isActive()) {
            navigator.hidePopup(optionsPopup);
            navigator.hidePopup(messagePopup);
            // The dialog uses text id 180, which onSignedOut closes once the sign-out completes.
            messagePanel.setImageItem((short) 180, (short) 0, 1, null, null, null, 0, -1);
            navigator.showPopup(messagePopup);
            // Timer 20 is stamped with the current time just before the sign-out is requested.
            Timers.setStartTime(20, System.currentTimeMillis());
            // The method returns here, so exit is not called while a call is active.
            controller.signOut();
            return;
        }
        exit();
    }

    /**
     * Depends on commandSet, which is assigned only in startUp, so calling this earlier fails.
     */
    public static void refreshCommands() {
        commandSet.buildMenuCommands();
    }

    /**
     * Pops the top screen. Both menus are hidden first. save keeps the leaving screen's input in
     * savedStates, and false drops it. Example: stack {11, 19, 2, 0, 0} becomes {19, 2, 0, 0, 0}
     * and screen 19 is built. Popping with nothing below leaves screen 0, which buildScreen shows
     * as an empty canvas.
     */
    private synchronized void popState(boolean save) {
        navigator.hidePopup(optionsPopup, false);
        navigator.hidePopup(subMenuPopup, false);
        if (save) {
            saveState();
        } else {
            discardState(state[0]);
        }
        // Entries shift up one slot, and the bottom slot is refilled with 0.
        for (int i = 0; i < state.length - 1; i++) {
            state[i] = state[i + 1];
        }
        state[state.length - 1] = 0;
        buildScreen();
    }

    /**
     * Returns state[1], the screen directly beneath the top, or 0 when the stack has only one
     * slot.
     */
    protected final byte getPrevState(int steps) {
        if (1 < state.length) {
            return state[1];
        }
        return 0;
    }

    /**
     * delete is true only for slot 21, so that result is consumed by the first screen that reads
     * it. Other slots stay until discardState removes them or a later save overwrites them.
     */
    private Object takeSavedState(int screenId, boolean delete) {
        if (delete) {
            return savedStates.remove(new Integer(screenId));
        }
        return savedStates.get(new Integer(screenId));
    }

    /**
     * Stores the input of the current screen so it can be restored later.
     */
    private synchronized void saveState() {
        // Only the screens with a case here store anything. Screens without a case, such as 2, 3,
        // 11 or 19, keep whatever entry they already had. Case 6 stores the focused Widget itself
        // and case 23 a bare String, so readers must cast to match.
        switch (state[0]) {
            case 1:
                // Screen 1 layout: [0] user name, [1] password, [2] phone number, [3] focused
                // widget.
                savedStates.put(new Integer(state[0]), new Object[]{firstField.getText(), secondField.getText(), thirdField.getText(), navigator.getSelectedItem()});
                return;
            case 4:
                savedStates.put(new Integer(state[0]), new Object[]{firstField.getText()});
                return;
            case 6:
                savedStates.put(new Integer(state[0]), navigator.getSelectedItem());
                break;
            case 7:
                savedStates.put(new Integer(state[0]), new Object[]{firstField.getText()});
                return;
            case 10:
                // Ten slots: the six selectors in setup order, then firstField's text and the
                // focused widget, then the date and month formats. buildScreen reads [0] to [5],
                // [8] and [9].
                savedStates.put(new Integer(state[0]),
                        new Object[]{signInModeSelector.getSelected(), signalSelector.getSelected(), languageSelector.getSelected(), alertSelector.getSelected(),
                        sortSelector.getSelected(), volumeSelector.getSelected(), firstField.getText(), navigator.getSelectedItem(),
                        dateFormatSelector.getSelected(), monthFormatSelector.getSelected()});
                return;
            case 16:
                // Screen 16 stores the five field texts in display order and the focused widget
                // last, at [5].
                savedStates.put(new Integer(state[0]),
                        new Object[]{firstField.getText(), secondField.getText(), thirdField.getText(), homepageField.getText(), aboutField.getText(), navigator.getSelectedItem()});
                return;
            case 17:
                savedStates.put(new Integer(state[0]), new Object[]{firstField.getText()});
                return;
            // Screen 21 stores nothing, so any slot 21 entry can only be a result placed by
            // another handler, such as onDialCommand.
            case 21:
                return;
            case 22:
                savedStates.put(new Integer(state[0]), new Object[]{navigator.getSelectedItem()});
                return;
            case 23:
                savedStates.put(new Integer(state[0]), firstField.getText());
                return;
            case 26:
                // Screens 26, 27 and 28 share one layout: [0] first field, [1] second field, [2]
                // focused widget. onAddressCommand, onSubmitCommand and onSignedIn read slots 26
                // and 27 by these indexes.
                savedStates.put(new Integer(state[0]), new Object[]{firstField.getText(), secondField.getText(), navigator.getSelectedItem()});
                return;
            case 27:
                savedStates.put(new Integer(state[0]), new Object[]{firstField.getText(), secondField.getText(), navigator.getSelectedItem()});
                return;
            case 28:
                savedStates.put(new Integer(state[0]), new Object[]{firstField.getText(), secondField.getText(), navigator.getSelectedItem()});
                return;
            default:
                break;
        }
    }

    /**
     * Removes the entry for screenId. Nothing happens when there is none.
     */
    private synchronized void discardState(int screenId) {
        savedStates.remove(new Integer(screenId));
    }

    /**
     * Pushing the screen already on top rebuilds it in place without growing the stack. Otherwise
     * the leaving screen is saved or discarded, the entries shift down and the new id goes on top.
     * Example: {2, 1, 22, 0, 0} plus 11 gives {11, 2, 1, 22, 0}, and a sixth level drops the
     * bottom entry.
     */
    protected final synchronized void pushState(byte newState, boolean save) {
        // optionsPopup and subMenuPopup are always hidden before any screen change.
        navigator.hidePopup(optionsPopup, false);
        navigator.hidePopup(subMenuPopup, false);
        if (state[0] == newState) {
            // Only screen 1 saves or discards its input on a same-screen rebuild. Other screens
            // keep their stored entry unchanged, and buildScreen reads it again.
            if (newState == 1) {
                if (save) {
                    saveState();
                } else {
                    discardState(state[0]);
                }
            }
            buildScreen();
            return;
        }
        if (save) {
            saveState();
        } else {
            discardState(state[0]);
        }
        // The last slot is overwritten, so the stack remembers at most five screens.
        for (int i = state.length - 1; i > 0; i--) {
            state[i] = state[i - 1];
        }
        state[0] = newState;
        buildScreen();
    }

    private ContactListener contactHandler;
    /**
     * Created in startUp and shown on screen 11.
     */
    private TimelineCanvas chatView;
    /**
     * Renders the event list of screen 19.
     */
    private ItemCursor eventCursor;
    /**
     * Contact remembered from the list. Screen 2 reselects it once when restoreSelection is set,
     * and refreshContacts keeps it current.
     */
    private ListItem activeItem;
    /**
     * Last item picked on the event list or from a request. Screen 14 shows an ActionItem's data
     * when it is one, and screen 19 selects it again.
     */
    private DataSource currentSelection;
    /**
     * Search result kept across a results refresh and used by screen 24 as its address.
     * onSearchCommand sets it to null at the start of every command.
     */
    protected HeaderInfo storedEntry;
   /**
    * Request declined in declineRequest and waiting for the answer to the block prompt in
    * onBlockPromptCommand.
    */
   private ActionItem pendingItem;
    /**
     * Contact shown by screen 14 when the screen below is 2 or 13.
     */
    protected ListItem detailsContact;
    private boolean expanded;
    private String draftBody;
    private boolean hasRecord;
    private boolean isModal;

    /** Rebuilds the navigator's contents for the screen state on top of the stack. */
    private void buildScreen() {
        // Every build starts from an empty navigator, so each case adds all of its items again.
        navigator.clear();

        // This reflects the command list as it stood before this rebuild, because
        // commandSet.buildMenuCommands() only runs after the switch.
        hasRecord = (commandSet.menuCommands
                .contains(commandSet.commands[11]));

        // saved holds the screen's own slot. prefill holds a slot-21 result taken with delete, so
        // it applies to one build only.
        Object[] saved;
        Object[] prefill;

        switch (this.state[0]) {

        case 1:
            navigator.setBackground(this.backgroundSlot);
            navigator.setScrollBar(this.scrollBarSlot);
            this.titleBar.clearContent();
            // Only screen 1 clears titleBar's content before configuring it, and only screen 1
            // calls setActive(true) on it.
            this.titleBar.configure(5, -1, -1, 2);
            this.titleBar.setActive(true);
            // The saved array for this state holds [0] user name, [1] password, [2] phone number
            // and [3] the focused widget.
            saved = (Object[]) takeSavedState(this.state[0], false);
            this.firstField.initWithTitleId((short) 6, TextField.ANY, true, display, commandSet,
                    commandSet.commands[1], commandSet.commands[2], -1);
            this.firstField.setMargins(3, 3, 2, 0);
            // User name priority: saved text, then the profile's registerName (set by start or by
            // an earlier sign-in), then the stored user name.
            if (saved != null) {
                this.firstField.setText((String) saved[0]);
            } else if (this.controller.getProfile().registerName.length() != 0) {
                this.firstField.setText(this.controller.getProfile().registerName);
            } else {
                this.firstField.setText(controller.getUserName());
            }
            this.secondField.initWithTitleId((short) 7, TextField.PASSWORD, true, display,
                    commandSet, commandSet.commands[1], commandSet.commands[2], -1);

            this.secondField.setMargins(3, 3, 2, 0);
            // Password priority: saved text, then the profile password, then the one-shot
            // lastPassword, then the stored password. Example: with no saved state, an empty
            // profile password and lastPassword set, the field shows lastPassword, which then
            // becomes null.
            if (saved != null) {
                this.secondField.setText((String) saved[1]);
            } else if (this.controller.getProfile().password.length() != 0) {
                this.secondField.setText(this.controller.getProfile().password);
            } else if (this.lastPassword != null) {
                this.secondField.setText(this.lastPassword);
                this.lastPassword = null;
            } else {
                this.secondField.setText(this.controller.loadPassword());
            }
            this.thirdField.initWithHint((short) 14, TextField.PHONENUMBER, (short) 128, true,
                    display, commandSet, commandSet.commands[1],
                    commandSet.commands[2]);
            this.thirdField.setMargins(3, 3, 2, 0);
            // Slot 21 holds a field result. When it is present, its [0] overrides both the saved
            // state and the profile for the phone number.
            prefill = (Object[]) takeSavedState(21, true);
            String phoneNumber;
            if (prefill != null) {
                phoneNumber = (String) prefill[0];
            } else if (saved != null) {
                phoneNumber = (String) saved[2];
            } else if (this.controller.getProfile().phoneNumber.length() != 0) {
                phoneNumber = this.controller.getProfile().phoneNumber;
            } else {
                // The last fallback is the stored phone number, or presetPhoneNumber when none is
                // stored.
                String storedNumber = controller.getPhoneNumber();
                // controller.presetPhoneNumber is the controller's own field. Screen 20 fills it
                // from this object's presetPhoneNumber.
                phoneNumber = storedNumber.length() == 0 ? controller.presetPhoneNumber : storedNumber;
            }
            this.thirdField.setText(phoneNumber);
            // The sign-in button is configured with text 5 and kind 1. onSignInEvent turns its
            // activation into the submit command.
            this.firstButton.configure((short) -1, (short) 5, (short) -1,
                    (byte) 1);

            this.firstButton.setMargins(3, 0, 5, 0);
            navigator.addItem(this.titleBar);
            navigator.addItem(this.firstField);
            navigator.addItem(this.secondField);
            navigator.addItem(this.thirdField);
            navigator.addItem(this.firstButton);
            if (saved != null) {
                // saved[3] came from navigator.getSelectedItem, so it is one of the widgets added
                // just above.
                navigator.selectItem((Widget) saved[3]);
            }
            isModal = false;
            break;

        case 2:
            navigator.setScrollBar(this.scrollBarSlot);

            // The contact list is marked clean before its listener and filters are applied.
            this.controller.getContacts().dirty = false;
            this.controller.getContacts().addListener(this.contactHandler);
            // Same filter pair as refreshContacts and onContactsEvent use: typeFilter with 99,
            // then with -12.
            this.controller.getContacts().addHandler(this.typeFilter, 99, true,
                    true);
            this.controller.getContacts().addHandler(this.typeFilter, -12,
                    true, false);

            this.firstField.initWithImage(UiResources.getImage((short) 26), TextField.ANY,
                    false, display, commandSet, null, null);

            // The filter field is configured but not added here. keyPressed and keyReleased add it
            // on the first printable key, and onContactsEvent removes it when it is emptied.
            this.firstField.setStyle((byte) 1);
            this.firstField.setMargins(0, 0, 0, 0);
            this.firstField.deactivate();
            this.firstField.update();

            // The second argument is 74 only when getCallsOffered() is exactly 1, otherwise -1. The third
            // argument is 77 when hasPrimary is set and 76 when it is not.
            this.titleBar.configure(70, this.controller.getCallsOffered() == 1 ? 74
                    : -1, this.titleBar.hasPrimary ? 77 : 76, 3);

            this.contactCursor.setPosition(0);
            this.itemList.setMargins(3, 0, 0, 0);
            // emptyTextId is -1 for the unfiltered list. keyPressed sets it to 72 when the filter
            // field appears.
            this.itemList.emptyTextId = -1;
            this.itemList.setModel(this.controller.getContacts(),
                    this.contactCursor);
            // The remembered item is reselected only once. restoreSelection is cleared after use, so later
            // rebuilds of this state do not force it again.
            if (activeItem != null && restoreSelection) {
                // activeItem was set before screen 2 was left, either by a slide in keyPressed or
                // by a contact command.
                this.itemList.setSelectedItem(activeItem);
                restoreSelection = false;
            }
            navigator.addItem(this.titleBar);
            navigator.addItem(this.itemList);
            // showContactRequest runs after both items are in the navigator.
            showContactRequest();
            break;

        case 3:
            navigator.setBackground(this.backgroundSlot);
            navigator.setScrollBar(this.scrollBarSlot);

            this.titleBar.configure(3, -1, -1, 2);

            // Text id 4. topIcon is image 0, and iconSpace equal to that image's height reserves
            // room for it above the text.
            this.textView.configure((short) 4, UiResources.bodyFont, 0);
            this.textView.setSpacing(1);
            this.textView.setMargins(3, 0, 0, 0);
            this.textView.scrollBar = this.textScrollBar;
            this.textView.setFillPercent((short) 100);
            this.textView.topIcon = UiResources.getImage((short) 0);
            this.textView.iconSpace = this.textView.topIcon
                    .getHeight();
            this.textView.finish();
            navigator.addItem(this.titleBar);
            navigator.addItem(this.textView);
            break;

        case 4:
            this.titleBar.configure(15, -1, 75, 1);
            // Number field for screen 4 with commands[1] and [2] and hint 228.
            this.firstField.initFull((short) 16, TextField.PHONENUMBER, (short) 128, true, true,
                    display, commandSet, commandSet.commands[1],
                    commandSet.commands[2], (short) 228);

            this.firstField.setStyle((byte) 0);
            this.firstField.setMargins(3, 3, 3, 3);
            saved = (Object[]) takeSavedState(this.state[0], false);
            // Slot 21 wins over the saved number. It is removed here, so it fills the field once.
            prefill = (Object[]) takeSavedState(21, true);
            if (prefill != null) {
                this.firstField.setText((String) prefill[0]);
            } else if (saved != null) {
                this.firstField.setText((String) saved[0]);
            }
            navigator.addItem(this.titleBar);
            navigator.addItem(this.firstField);
            break;

        case 5:
            navigator.setBackground(this.backgroundSlot);
            this.titleBar.configure(21, -1, -1, 2);

            this.textView
                    .configure((short) 22, UiResources.bodyFont, 0);
            this.textView.setSpacing(4);
            this.textView.setFillPercent((short) 100);
            this.textView.setMargins(5, 0, 0, 0);
            this.textView.scrollBar = this.textScrollBar;
            this.textView.finish();
            navigator.setScrollBar(this.scrollBarSlot);
            navigator.addItem(this.titleBar);
            navigator.addItem(this.textView);
            break;

        case 6:
            // Three buttons, added in the order first, search, last. onAddContactCommand maps them
            // to screens 24, 17 and 7.
            this.titleBar.configure(31, -1, -1, 2);
            this.firstButton.configure((short) 56, (short) 31, (short) 200,
                    (byte) 0);

            this.firstButton.setMargins(0, 0, 0, 0);
            this.lastButton.configure((short) 16, (short) 146, (short) 147,
                    (byte) 0);

            this.lastButton.setMargins(0, 0, 0, 0);

            this.searchButton.configure((short) 26, (short) 210, (short) 90,
                    (byte) 0);

            this.searchButton.setMargins(0, 0, 0, 0);
            navigator.addItem(this.titleBar);
            navigator.addItem(this.firstButton);
            navigator.addItem(this.searchButton);
            navigator.addItem(this.lastButton);
            // Slot 6 stores the focused Widget itself, not an array. It is null when nothing has
            // been saved.
            Object savedFocus = takeSavedState(this.state[0], false);
            navigator.selectItem((Widget) savedFocus);
            break;

        case 7:
            this.titleBar.configure(31, -1, -1, 2);

            navigator.addItem(this.titleBar);
            saved = (Object[]) takeSavedState(this.state[0], false);
            // firstField is configured with a limit of 60, so a longer slot-21 text is cut below.
            this.firstField.configure((short) 33, null, TextField.PHONENUMBER, (short) 128, false,
                    60, true, display, commandSet, commandSet.commands[1],
                    commandSet.commands[2], (short) -1);
            this.firstField.setMargins(3, 0, 3, 0);
            prefill = (Object[]) takeSavedState(21, true);
            if (prefill != null) {
                // Example: a 75-character prefill keeps its first 60 characters, and a
                // 40-character one is used whole.
                if (((String) prefill[0]).length() > 60) {
                    this.firstField.setText(((String) prefill[0]).substring(0,
                            60));
                } else {
                    this.firstField.setText((String) prefill[0]);
                }
            } else if (saved != null) {
                this.firstField.setText((String) saved[0]);
            }
            this.secondField.initWithTitleId((short) 211, TextField.ANY, true, display,
                    commandSet, commandSet.commands[1], commandSet.commands[2], -1);

            this.secondField.setMargins(3, 0, 3, 0);
            // secondField takes only prefill[1] from slot 21. Saved state supplies no second-field text in
            // this state.
            if (prefill != null) {
                this.secondField.setText((String) prefill[1]);
            }
            // secondField is placed above firstField on this screen.
            navigator.addItem(this.titleBar);
            navigator.addItem(this.secondField);
            navigator.addItem(this.firstField);
            break;

        case 10:
            navigator.setBackground(this.backgroundSlot);
            this.titleBar.configure(45, -1, -1, 2);

            // The saved array slots used are [0] sign-in mode, [1] signal, [2] language,
            // [3] alerts, [4] sort, [5] volume, [8] date and [9] month.
            saved = (Object[]) takeSavedState(this.state[0], false);

            // Each selector gets its option labels and values. A saved value, when present,
            // overrides the value stored in the controller.
            this.signInModeSelector.setOptions((short) 19,
                    UiResources.signInModeOptions, UiResources.signInModeValues, 0, 0);

            this.signInModeSelector.setMargins(3, 3, 2, 0);
            if (saved != null) {
                this.signInModeSelector.select(saved[0]);
            } else {
                this.signInModeSelector.select(this.controller.getSignInMode());
            }
            this.signalSelector.setOptions((short) 142,
                    UiResources.signalOptions, UiResources.signalValues, 0, 1);

            if (saved != null) {
                this.signalSelector.select(saved[1]);
            } else {
                this.signalSelector.select(this.controller.getSignal());
            }

            this.signalSelector.setMargins(3, 3, 2, 0);
            this.languageSelector.setOptions((short) 46,
                    UiResources.languageNames, UiResources.languageCodes, 0, 1);

            this.languageSelector.setMargins(3, 3, 2, 0);
            if (saved != null) {
                this.languageSelector.select(saved[2]);
            } else {
                this.languageSelector.select(UiResources.current());
            }
            this.alertSelector.setOptions((short) 167,
                    UiResources.alertOptions, UiResources.alertValues, 0, 0);

            this.alertSelector.setMargins(3, 3, 2, 0);
            if (saved != null) {
                this.alertSelector.select(saved[3]);
            } else {
                this.alertSelector.select(this.controller.getAlertMode());
            }
            this.sortSelector.setOptions((short) 176,
                    UiResources.sortOptions, UiResources.sortValues, 0, 0);

            this.sortSelector.setMargins(3, 3, 2, 0);
            if (saved != null) {
                this.sortSelector.select(saved[4]);
            } else {
                this.sortSelector.select(this.controller.getSort());
            }
            this.volumeSelector.setOptions((short) 192,
                    UiResources.volumeOptions, UiResources.volumeValues, 0, 0);

            this.volumeSelector.setMargins(3, 3, 2, 0);
            if (saved != null) {
                this.volumeSelector.select(saved[5]);
            } else {
                this.volumeSelector.select(this.controller.getVolume());
            }
            // Each date label is the current time formatted with that code, so every option
            // previews its own format.
            long time = System.currentTimeMillis();
            String[] labels = new String[UiResources.dayCodes.length];
            for (int i = 0; i < UiResources.dayCodes.length; i++) {
                labels[i] = TextRenderer.formatDay(time, UiResources.dayCodes[i]);
            }
            this.dateFormatSelector.setOptions((short) 206, labels, UiResources.dayCodes, 0, 0);

            this.dateFormatSelector.setMargins(3, 3, 2, 0);

            if (saved != null) {
                this.dateFormatSelector.select(saved[8]);
            } else {
                this.dateFormatSelector.select(this.controller.getDateFormat());
            }
            // The clock is read again for the month labels.
            time = System.currentTimeMillis();
            labels = new String[UiResources.monthCodes.length];
            for (int i = 0; i < UiResources.monthCodes.length; i++) {
                labels[i] = TextRenderer.formatMonth(time, UiResources.monthCodes[i]);
            }
            this.monthFormatSelector.setOptions((short) 207, labels, UiResources.monthCodes, 0, 0);
            this.monthFormatSelector.setMargins(3, 3, 2, 0);
            if (saved != null) {
                this.monthFormatSelector.select(saved[9]);
            } else {
                this.monthFormatSelector.select(this.controller.getMonthFormat());
            }

            // Display order differs from setup order and from the saved-slot order. volumeSelector is
            // shown only when getCallsOffered() is 1.
            navigator.addItem(this.titleBar);
            navigator.addItem(this.signInModeSelector);
            navigator.addItem(this.alertSelector);
            if (this.controller.getCallsOffered() == 1) {
                navigator.addItem(this.volumeSelector);
            }
            navigator.addItem(this.signalSelector);
            navigator.addItem(this.dateFormatSelector);
            navigator.addItem(this.monthFormatSelector);
            navigator.addItem(this.languageSelector);
            navigator.addItem(this.sortSelector);
            break;

        case 11:
            // The title gets no text id. Its label comes from the chat description or the member
            // list below.
            this.titleBar.configure(-1, -1, -1, 1);

            // chatView is bound to the current chat and marked busy before it is added.
            this.chatView.attach(
                    this.controller.getCurrentChat(),
                    this.textScrollBar);
            this.chatView.setMargins(3, 0, 0, 1);
            this.chatView.enable();
            this.chatView.setBusy(true);
            // Wait dialog 134 carries commands[11]. onChatCommand answers commands[11] by
            // cancelling chatView's pass while it is busy.
            this.messagePanel.setImageItem((short) 134, (short) 0, 1,
                    commandSet.commands[11], null, null, 11, -1);
            navigator.showPopup(this.messagePopup);
            // A null or empty chat description shows the member list instead of a label.
            if (this.controller.getCurrentChat().getDescription() == null
                    || this.controller.getCurrentChat().getDescription()
                            .equals("")) {
                showMemberList();
            } else {
                this.titleBar.setLabel(this.controller
                        .getCurrentChat().getDescription());
            }
            // firstField is the message input, and onTextBoxCommand sends it on commands[25].
            // secondField is the topic input, renamed on commands[8]. Neither is added to the
            // navigator here.
            this.firstField.initWithTitleId((short) 202, TextField.ANY, true, display,
                    commandSet, commandSet.commands[25], commandSet.commands[11], -1);
            this.secondField.initWithTitleId((short) 76, TextField.ANY, true, display, commandSet,
                    commandSet.commands[8], commandSet.commands[2], -1);
            navigator.addItem(this.titleBar);
            navigator.addItem(this.chatView);
            // The controller handler switches to chatView only after chatView is in the navigator.
            this.controller.scheduleRelayout(this.chatView);
            break;

        case 12:
            this.titleBar.configure(61, -1, -1, 2);

            navigator.addItem(this.titleBar);
            // The contact list is cleared before the participant filters are added.
            this.controller.getContacts().clear();
            this.contactCursor.setPosition(1);
            // typeFilter is added with -12, 0, 10, 11, 9 and -11, then memberFilter for the
            // current chat. Only the first call passes true as the last argument.
            this.controller.getContacts().addHandler(this.typeFilter, -12,
                    true, true);
            this.controller.getContacts().addHandler(this.typeFilter, 0, true,
                    false);
            this.controller.getContacts().addHandler(this.typeFilter, 10, true,
                    false);
            this.controller.getContacts().addHandler(this.typeFilter, 11, true,
                    false);
            this.controller.getContacts().addHandler(this.typeFilter, 9, true,
                    false);
            this.controller.getContacts().addHandler(this.typeFilter, -11,
                    true, false);
            this.controller.getContacts().addRecordHandler(this.memberFilter,
                    this.controller.getCurrentChat(), true, false);
            this.itemList.setModel(this.controller.getContacts(),
                    this.contactCursor);
            this.itemList.setMargins(3, 0, 0, 0);

            navigator.addItem(this.itemList);
            break;

        case 13:
            this.titleBar.configure(62, -1, -1, 2);

            navigator.addItem(this.titleBar);
            this.contactCursor.setPosition(0);
            // Unlike state 12, nothing is cleared here. One entry is added for the current chat
            // and the own login (getLogin).
            this.controller.getContacts().addEntry(
                    this.controller.getCurrentChat(),
                    this.controller.getLogin());
            this.controller.getContacts().addRecordHandler(this.memberFilter,
                    this.controller.getCurrentChat(), false, true);
            this.itemList.setModel(this.controller.getContacts(),
                    this.contactCursor);
            navigator.addItem(this.itemList);
            break;

        case 14:
            this.titleBar.configure(-1, -1, -1, 2);

            navigator.hidePopup(this.optionsPopup);
            // layoutMode 1 is the default. Only the ActionItem branch switches it to 2.
            this.detailText.layoutMode = 1;
            // The detail source depends on the previous state: 17 uses the list's selected header,
            // while 2 and 13 use detailsContact. An ActionItem selection is excluded from those
            // three branches and handled last.
            if (getPrevState(1) == 17
                    && (HeaderInfo) this.itemList.getSelectedItem() != null
                    && !(currentSelection instanceof ActionItem)) {
                HeaderInfo header = (HeaderInfo) this.itemList.getSelectedItem();
                if (header != null) {
                    this.titleBar.setLabel(header.address);
                    this.detailText.title = header.address;
                    this.detailText.label = "";
                    this.detailText.countText = "-";
                    this.detailText.setMemberNumber("-");
                    this.detailText.statusTextId = UiResources.statusTextId((short) 0);
                    // An empty header label shows the city as "-".
                    if (!header.label.equals("")) {
                        this.detailText.city = header.label;
                    } else {
                        this.detailText.city = "-";
                    }
                } else {
                    this.titleBar.labelId = -1;
                    this.titleBar.label = null;
                    this.titleBar.dirty = true;
                }
            } else if (getPrevState(1) == 2
                    && this.detailsContact != null && !(currentSelection instanceof ActionItem)) {
                this.titleBar.setLabel(this.detailsContact.identity
                        .getDisplayName());
                this.detailText.title = this.detailsContact.label;
                this.detailText.label = this.detailsContact.identity.moodText;
                // A count of 0 and a member number of 0 or less are both shown as "-".
                if (this.detailsContact.identity.count == 0) {
                    this.detailText.countText = "-";
                } else {
                    this.detailText.countText = String.valueOf(this.detailsContact.identity.count);
                }
                if (this.detailsContact.identity.memberNumber > 0) {
                    this.detailText.setMemberNumber(String.valueOf(this.detailsContact.identity.memberNumber));
                } else {
                    this.detailText.setMemberNumber("-");
                }
                if (!this.detailsContact.identity.label.equals("")) {
                    this.detailText.city = this.detailsContact.identity.label;
                } else {
                    this.detailText.city = "-";
                }
                // The status text is looked up from the contact's type.
                this.detailText.statusTextId = UiResources.statusTextId((short) this.detailsContact.type);
            } else if (getPrevState(1) == 13
                    && this.detailsContact != null && !(currentSelection instanceof ActionItem)) {
                this.titleBar.setLabel(this.detailsContact.identity
                        .getDisplayName());
                this.detailText.title = this.detailsContact.label;
                this.detailText.label = this.detailsContact.identity.moodText;
                this.detailText.countText = "-";
                if (this.detailsContact.identity.memberNumber > 0) {
                    this.detailText.setMemberNumber(String.valueOf(this.detailsContact.identity.memberNumber));
                } else {
                    this.detailText.setMemberNumber("-");
                }
                if (!this.detailsContact.identity.label.equals("")) {
                    this.detailText.city = this.detailsContact.identity.label;
                } else {
                    this.detailText.city = "-";
                }
                this.detailText.statusTextId = UiResources.statusTextId((short) this.detailsContact.type);
            } else if (currentSelection instanceof ActionItem) {
                ActionItem item = (ActionItem) this.currentSelection;
                this.titleBar.setLabel(item.login);
                this.detailText.label = item.text;
                this.detailText.statusText = item.statusText;
                this.detailText.layoutMode = 2;
            }
            navigator.addItem(this.titleBar);
            navigator.addItem(this.detailText);
            break;

        // Screen 15 reuses the background KeyBar with image 37 and anchor flags 24. Screen 22
        // later puts back image 30 and flags 40.
        case 15:
            ((KeyBar) this.backgroundSlot.component).configure((short) 37, -146, 45040,
                    UiResources.messageBackground);

            this.backgroundSlot.anchorFlags = 24;
            navigator.setBackground(this.backgroundSlot);
            int textId = -1;
            // subState 0 to 3 map to string ids 233, 234, 237 and 238. Any other mode leaves -1.
            switch (this.subState) {
            case 0:
                textId = 233;
                break;
            case 1:
                textId = 234;
                break;
            case 2:
                textId = 237;
                break;
            case 3:
                textId = 238;
                break;
            }
            // For a subState outside 0 to 3, textId stays -1 and is passed on as it is.
            this.textView.configure((short) textId,
                    UiResources.listFont, -1);
            this.textView.setSpacing(4);
            this.textView.setFillPercent((short) 100);
            this.textView.setMargins(5, 0, 120, 0);
            this.textView.scrollBar = this.textScrollBar;
            this.textView.finish();
            navigator.addItem(this.textView);
            break;

        case 16:
            this.titleBar.configure(108, -1, -1, 2);

            navigator.addItem(this.titleBar);
            // Field priority on this screen: a slot-21 result, but only for the field that had
            // focus, then saved text, then the profile value.
            Identity profile = this.controller.getProfile();
            saved = (Object[]) takeSavedState(this.state[0], false);
            prefill = (Object[]) takeSavedState(21, true);
            Widget focus = null;
            // saved[5] is the widget that had focus, and [0] to [4] are the five field texts in
            // order.
            if (saved != null) {
                focus = (Widget) saved[5];
            }

            this.firstField.initWithTitleId((short) 69, TextField.ANY, true, display,
                    commandSet, commandSet.commands[1], commandSet.commands[2], -1);
            this.firstField.setMargins(3, 0, 0, 0);
            if (saved != null) {
                this.firstField.setText((String) saved[0]);
            } else {
                this.firstField.setText(profile.nickname);
            }
            this.secondField.initWithTitleId((short) 122, TextField.ANY, true, display,
                    commandSet, commandSet.commands[1], commandSet.commands[2], -1);
            this.secondField.setMargins(3, 0, 0, 0);
            if (saved != null) {
                this.secondField.setText((String) saved[1]);
            } else {
                this.secondField.setText(profile.moodText);
            }
            this.thirdField.initWithHint((short) 123, TextField.ANY, (short) 128, true,
                    display, commandSet, commandSet.commands[1],
                    commandSet.commands[2]);

            this.thirdField.setMargins(3, 0, 0, 0);
            // City, homepage and about text are each limited to 71 characters.
            this.thirdField.setMaxLength(71);
            // Example: if the city field had focus and slot 21 holds a new text, the city shows
            // that text while the other fields come from saved.
            if (this.thirdField == focus && prefill != null) {
                this.thirdField.setText((String) prefill[0]);
            } else if (saved != null) {
                this.thirdField.setText((String) saved[2]);
            } else {
                this.thirdField.setText(profile.city);
            }
            this.homepageField.initWithHint((short) 124, TextField.ANY, (short) 128, true,
                    display, commandSet, commandSet.commands[1],
                    commandSet.commands[2]);

            this.homepageField.setMargins(3, 0, 0, 0);
            this.homepageField.setMaxLength(71);
            if (this.homepageField == focus && prefill != null) {
                this.homepageField.setText((String) prefill[0]);
            } else if (saved != null) {
                this.homepageField.setText((String) saved[3]);
            } else {
                this.homepageField.setText(profile.homepage);
            }
            this.aboutField.initWithHint((short) 125, TextField.ANY, (short) 128, true,
                    display, commandSet, commandSet.commands[1],
                    commandSet.commands[2]);

            this.aboutField.setMargins(3, 0, 0, 0);
            this.aboutField.setMaxLength(71);
            if (this.aboutField == focus && prefill != null) {
                this.aboutField.setText((String) prefill[0]);
            } else if (saved != null) {
                this.aboutField.setText((String) saved[4]);
            } else {
                this.aboutField.setText(profile.about);
            }
            navigator.addItem(this.firstField);
            navigator.addItem(this.secondField);
            navigator.addItem(this.thirdField);
            navigator.addItem(this.homepageField);
            navigator.addItem(this.aboutField);
            if (saved != null) {
                navigator.selectItem(focus);
            }
            break;

        case 17:
            this.titleBar.configure(90, -1, -1, 2);
            navigator.addItem(this.titleBar);

            // The search state picks the layout. An empty result shows an input field. A non-empty
            // result of kind 5 shows only the title. Any other non-empty result shows a query line
            // and the result list.
            ChannelState search = controller.getSearch();
            // With no search results, a text input is shown instead, and the break leaves the
            // switch. buildMenuCommands() and invalidate() still run.
            if (search.getCount() == 0) {
                // With no results the list is still bound to the search model, although only
                // firstField is added.
                this.itemList.setModel(search, this.resultCursor);

                // Search field with commands[1], [2] and hint 79. onSearchCommand's commands[47]
                // starts the search from its text.
                this.firstField.initWithTitleId((short) 91, TextField.ANY, true, display,
                        commandSet, commandSet.commands[1], commandSet.commands[2],
                        79);

                this.firstField.setMargins(3, 0, 3, 0);
                saved = (Object[]) takeSavedState(this.state[0], false);
                if (saved != null) {
                    this.firstField.setText((String) saved[0]);
                }
                navigator.addItem(this.firstField);
                break;
            }
            // A non-empty list of type 5 adds nothing beyond titleBar.
            if (search.kind != 5 && search.getCount() > 0) {
                Font font = UiResources.smallFont;
                // textView is reset field by field instead of through configure, because its text
                // is formatted from the query with string 117 and not looked up by id.
                this.textView.text = UiResources.format((short) 117,
                        search.query, null, null);
                this.textView.font = font;
                this.textView.lineHeight = UiResources.getFontHeight(font);
                this.textView.laidOut = false;
                this.textView.scrollBar = null;
                this.textView.firstLine = 0;
                this.textView.lineCount = 0;
                this.textView.showProgress = false;
                this.textView.scrollY = 0;
                this.textView.progress = 0;
                this.textView.selectedLine = -1;
                this.textView.highlightLine = -1;
                this.textView.topIcon = null;
                this.textView.iconSpace = 0;
                this.textView.setSpacing(4);
                this.textView.setMargins(5, 0, 5, 5);
                this.itemList.emptyTextId = -1;
                this.itemList.setModel(search, this.resultCursor);
                // onSearchEvent sets storedEntry before it asks for more results, so the same row
                // is selected again when the results arrive.
                if (this.storedEntry != null) {
                    this.itemList.setSelectedItem(this.storedEntry);
                }

                navigator.addItem(this.textView);
                navigator.addItem(this.itemList);
            }
            break;

        case 18:
            navigator.setBackground(this.backgroundSlot);
            this.titleBar.configure(107, -1, -1, 2);
            this.textView.configure((short) 118, UiResources.bodyFont, 0);
            // showProgress with progress 100. schedulePrepareLines then lays the lines out through
            // the controller.
            this.textView.showProgress = true;
            this.textView.progress = 100;
            this.textView.setSpacing(4);
            this.textView.setMargins(3, 0, 0, 0);
            this.textView.scrollBar = this.textScrollBar;
            this.textView.setFillPercent((short) 100);
            this.textView.finish();
            // Wait dialog 134 is shown with no commands.
            this.messagePanel.setImageItem((short) 134, (short) 0, 1, null,
                    null, null, 11, -1);
            navigator.showPopup(this.messagePopup);
            this.controller.schedulePrepareLines(this.textView);
            navigator.addItem(this.titleBar);
            navigator.addItem(this.textView);
            break;

        case 19:
            this.titleBar.configure(129, 75, -1, 1);
            // Events use eventCursor. currentSelection, if set, is selected again.
            this.itemList.setModel(this.controller.getEvents(),
                    this.eventCursor);
            this.itemList.emptyTextId = -1;
            if (this.currentSelection != null) {
                this.itemList.setSelectedItem(this.currentSelection);
            }
            navigator.addItem(this.titleBar);
            navigator.addItem(this.itemList);
            // Flag 54 is cleared on entry. onChatsReceived sets it only while this screen is not
            // on top.
            this.titleBar.setFlagOff((short) 54);
            break;

        case 20:
            // The start screen has no scroll bar and shows only startImage plus any popup.
            navigator.setScrollBar(null);
            startImage.setImageId((short) 37);
            startImage.setSpacing(4);
            startImage.setFillPercent((short) 100);
            navigator.addItem(startImage);
            // Preset values are applied each time this state is built, and they are not cleared
            // here. presetPhoneNumber is set before setPhoneNumber.
            if (presetPhoneNumber != null) {
                // The controller's presetPhoneNumber is set before setPhoneNumber, so screen 1's
                // last fallback finds it.
                this.controller.presetPhoneNumber = presetPhoneNumber;
                this.controller.setPhoneNumber(presetPhoneNumber);
            }
            if (presetUserName != null) {
                this.controller.setUserName(presetUserName);
            }
            // With mode 0 and no session, a preset language moves to state 15 when isEditing is
            // set, otherwise to state 5. With no preset language, the start screen is shown
            // instead. Each path breaks so the remaining start modes are skipped.
            if (mode == 0 && !this.controller.store.hasSession()) {
                if (presetLanguage != null) {
                    this.controller.setLanguage(presetLanguage);
                    loadLanguage(presetLanguage);
                    if (isEditing) {
                        // pushState inside buildScreen builds the new screen first. After the
                        // break, this outer call only repeats buildMenuCommands and invalidate.
                        // Screen 20 has no saveState case, so no stored input is written.
                        pushState((byte) 15, true);
                        break;
                    }
                    pushState((byte) 5, true);
                    break;
                }
                showStartScreen(false);
                break;
            }
            if (mode == 1) {
                // Mode 1 dialog. onStartCommand answers commands[5] with flush and screen 22, and
                // commands[4] with mode 2 and a rebuild of screen 20.
                this.messagePanel.setImageItem((short) 136, (short) 58, 0,
                        commandSet.commands[4], commandSet.commands[5], null, 20, -1);
                navigator.showPopup(this.messagePopup);
                break;
            }
            if (mode == 2) {
                Queue model = this.controller.getOptionsEntries();
                model.clearItems();
                // One entry is created per menu label, so commandSet.primaryPanels must have at
                // least as many entries as languageNames.
                for (int index = 0; index < UiResources.languageNames.length; index++) {
                    // Each entry has id 62 and its index, which onStartCommand reads as
                    // panel.index to pick from languageCodes or languageSignals.
                    model.addItem(commandSet.primaryPanels[index].createItem(62,
                            UiResources.languageNames[index], index, false, true));
                }
                this.optionsCursor.setPosition(0);
                this.optionsMenu.buildInto(model, this.optionsCursor, 0);
                navigator.showPopup(this.optionsPopup);
            }
            break;

        // Screen 22 restores the background KeyBar to image 30 and flags 40, then sets no
        // navigator background.
        case 22:
            ((KeyBar) this.backgroundSlot.component).setImageId((short) 30);
            this.backgroundSlot.anchorFlags = 40;
            navigator.setBackground(null);
            this.titleBar.configure(-1, -1, -1, 2);
            saved = (Object[]) takeSavedState(this.state[0], false);
            startImage.setImageId((short) 0);
            startImage.setSpacing(1);
            startImage.setFillPercent((short) 100);
            // firstButton and lastButton lead to screens 1 and 25 through onWelcomeCommand.
            this.firstButton.configure((short) 3, (short) 5, (short) 193, (byte) 0);
            this.firstButton.setMargins(0, 0, 0, 0);
            this.lastButton.configure((short) 56, (short) 186, (short) 194, (byte) 0);
            this.lastButton.setMargins(0, 0, 0, 0);
            navigator.addItem(this.titleBar);
            navigator.addItem(startImage);
            navigator.addItem(this.firstButton);
            navigator.addItem(this.lastButton);
            // saved[0] is the focused widget stored by saveState.
            if (saved != null) {
                navigator.selectItem((Widget) saved[0]);
            }
            break;

        case 23:
            this.titleBar.configure(197, -1, -1, 2);
            // Reads [1] of slot 26, screen 26's second field, with no null check, so screen 26
            // must have been saved before this screen is built.
            saved = (Object[]) takeSavedState(26, false);
            ChannelState entries = new ChannelState();
            // Three suggestions from one base. uniqueName sleeps between calls, so each draws from
            // a different clock seed. Example: base "user" might give "user417", "user92" and
            // "user805".
            entries.addItem(new HeaderInfo(uniqueName((String) saved[1])));
            entries.addItem(new HeaderInfo(uniqueName((String) saved[1])));
            entries.addItem(new HeaderInfo(uniqueName((String) saved[1])));
            // A new GroupRenderer is created for each build of this screen.
            this.itemList.setModel(entries, new GroupRenderer());
            this.itemList.emptyTextId = -1;
            navigator.addItem(this.titleBar);
            navigator.addItem(this.itemList);
            break;

        case 24:
            this.titleBar.configure(31, -1, -1, 2);
            this.firstField.initWithTitleId((short) 32, TextField.ANY, true, display,
                    commandSet, commandSet.commands[1], commandSet.commands[2], -1);
            this.firstField.setMargins(3, 0, 3, 0);
            // storedEntry wins over pendingItem. With neither, the text stays as
            // initWithTitleId left it.
            if (this.storedEntry != null) {
                // storedEntry.address comes from a search result chosen with commands[45].
                // pendingItem.login comes from a declined request.
                this.firstField.setText(this.storedEntry.address);
            } else if (this.pendingItem != null) {
                this.firstField.setText(this.pendingItem.login);
            }
            this.secondField.initWithTitleId((short) 201, TextField.ANY, true, display,
                    commandSet, commandSet.commands[1], commandSet.commands[2], -1);
            // secondField starts with string 158 as its text.
            this.secondField.setText(UiResources.getString((short) 158));
            this.secondField.setMargins(3, 0, 3, 0);
            navigator.addItem(this.titleBar);
            navigator.addItem(this.firstField);
            navigator.addItem(this.secondField);
            break;

        case 25:
            navigator.setBackground(this.backgroundSlot);
            this.titleBar.configure(214, -1, -1, 2);
            // Same layout as screen 5, with title 214.
            this.textView.configure((short) 22, UiResources.bodyFont, 0);
            this.textView.setSpacing(4);
            this.textView.setFillPercent((short) 100);
            this.textView.setMargins(5, 0, 0, 0);
            this.textView.scrollBar = this.textScrollBar;
            this.textView.finish();
            navigator.setScrollBar(this.scrollBarSlot);
            navigator.addItem(this.titleBar);
            navigator.addItem(this.textView);
            break;

        case 26:
            this.titleBar.configure(215, -1, -1, 2);
            saved = (Object[]) takeSavedState(this.state[0], false);
            this.firstField.initWithTitleId((short) 69, TextField.ANY, true, display,
                    commandSet, commandSet.commands[1], commandSet.commands[2], -1);
            this.firstField.setMargins(3, 3, 2, 0);
            if (saved != null) {
                this.firstField.setText((String) saved[0]);
            }
            this.secondField.initWithTitleId((short) 6, TextField.ANY, true, display,
                    commandSet, commandSet.commands[1], commandSet.commands[2], -1);
            this.secondField.setMargins(3, 3, 2, 0);
            navigator.addItem(this.titleBar);
            navigator.addItem(this.firstField);
            navigator.addItem(this.secondField);
            // Focus is restored before the second field's text is set from saved[1].
            if (saved != null) {
                navigator.selectItem((Widget) saved[2]);
            }
            if (saved != null) {
                this.secondField.setText((String) saved[1]);
            }
            break;

        case 27:
            this.titleBar.configure(216, -1, -1, 2);
            saved = (Object[]) takeSavedState(this.state[0], false);
            // Both password fields allow 256 characters, the upper limit onSubmitCommand checks.
            this.firstField.configure((short) 7, null, TextField.PASSWORD, (short) -1, false,
                    256, true, display, commandSet, commandSet.commands[1],
                    commandSet.commands[2], (short) -1);
            this.firstField.setMargins(3, 3, 2, 0);
            if (saved != null) {
                this.firstField.setText((String) saved[0]);
            }
            this.secondField.configure((short) 187, null, TextField.PASSWORD, (short) -1, false,
                    256, true, display, commandSet, commandSet.commands[1],
                    commandSet.commands[2], (short) -1);
            this.secondField.setMargins(3, 3, 2, 0);
            if (saved != null) {
                this.secondField.setText((String) saved[1]);
            }
            navigator.addItem(this.titleBar);
            navigator.addItem(this.firstField);
            navigator.addItem(this.secondField);
            if (saved != null) {
                navigator.selectItem((Widget) saved[2]);
            }
            break;

        case 28:
            this.titleBar.configure(217, -1, -1, 2);
            saved = (Object[]) takeSavedState(this.state[0], false);
            this.firstField.initWithTitleId((short) 188, TextField.ANY, true, display,
                    commandSet, commandSet.commands[1], commandSet.commands[2], -1);
            this.firstField.setMargins(3, 3, 2, 0);
            if (saved != null) {
                this.firstField.setText((String) saved[0]);
            }
            // secondField becomes a phone-number field here.
            this.secondField.initWithHint((short) 14, TextField.PHONENUMBER, (short) 128, true,
                    display, commandSet, commandSet.commands[1],
                    commandSet.commands[2]);
            this.secondField.setMargins(3, 3, 2, 0);
            // The phone number field (secondField) is capped at 20 characters, and a slot-21 result
            // overrides the saved text.
            this.secondField.setMaxLength(20);
            prefill = (Object[]) takeSavedState(21, true);
            if (prefill != null) {
                this.secondField.setText((String) prefill[0]);
            } else if (saved != null) {
                this.secondField.setText((String) saved[1]);
            }
            navigator.addItem(this.titleBar);
            navigator.addItem(this.firstField);
            navigator.addItem(this.secondField);
            if (saved != null) {
                navigator.selectItem((Widget) saved[2]);
            }
            break;

        default:
            break;
        }

        // These run for every screen id, including ids with no case, which leave only the cleared
        // canvas.
        commandSet.buildMenuCommands();
        navigator.invalidate();
    }


	/**
	 * Routes a key press in stages: soft keys, then key 256, then keys for an open popup, then
	 * navigation keys, then per-screen handling, and finally the selected widget. Each stage
	 * returns once it consumes the key.
	 */
	public final void keyPressed(int keyCode) {
		// Every press restarts the idle timer, even a press that is ignored.
		this.resetIdleTimer();
		Command leftCommand = MenuCanvas.getLeftCommand();
		// -10 and -11 trigger the commands the canvas currently shows on the left and right soft
		// keys. When no command is there, the key falls through.
		if (keyCode == -10 && leftCommand != null) {
			
			commandSet.commandAction(leftCommand, this.display.getCurrent());
			return;
		}
		Command rightCommand = MenuCanvas.getRightCommand();
		if (keyCode == -11 && rightCommand != null) {
			
			commandSet.commandAction(rightCommand, this.display.getCurrent());
			return;
		}
		// Key 256 is ignored in state 20. Otherwise busy2 is always cleared afterwards, so when it
		// is set it swallows exactly one press. subMenuPopup is closed before optionsPopup
		// beneath it.
		if (keyCode == 256) {
			
			if (this.state[0] == 20) {
				return;
			}
			if (!this.messagePopup.visible && !this.busy2) {
				
				if (this.optionsPopup.visible) {
					if (this.subMenuPopup.visible) {
						navigator.hidePopup(this.subMenuPopup);
					} else {
						navigator.hidePopup(this.optionsPopup);
					}
				} else {
					
					// With no dialog and no menu open, a panel with id 39 is sent as commands[3]
					// to the current screen's handler. onDialCommand, onAddressCommand and
					// onChatCommand act on id 39, while onStartCommand returns on it.
					commandSet.dispatchByState(commandSet.commands[3], new CommandPanel().createItem(39, (short)26, true), this.state[0]);
				}
			}
			this.busy2 = false;
			return;
		}
		
		AnchorSlot slot;
		// While a popup is shown, every key stays with the popup's component. Only -20 on a
		// visible optionsPopup or subMenuPopup reaches commandSet, and navigation keys never move
		// the list.
		if ((slot = navigator.getCurrentPopup()) != null) {
			
			// Navigation keys scroll the popup's component and repaint only when it moved.
			switch (keyCode) {
			case -20: {
				
				if (this.subMenuPopup.visible || this.optionsPopup.visible) {
					
					commandSet.commandAction(commandSet.commands[3], this.display.getCurrent());
					return;
				}
				break;
			}
			case -2: {
				
				if (slot.component.scroll(Canvas.LEFT, true)) {
					
					navigator.requestRepaint();
				}
				return;
			}
			case -1: {
				
				if (slot.component.scroll(Canvas.UP, true)) {
					
					navigator.requestRepaint();
				}
				return;
			}
			case -4: {
				
				if (slot.component.scroll(Canvas.RIGHT, true)) {
					
					navigator.requestRepaint();
				}
				return;
			}
			case -6: {
				
				if (slot.component.scroll(Canvas.DOWN, true)) {
					
					navigator.requestRepaint();
				}
				return;
			}
			}
			
			// Any other key, including -20 when only messagePopup is up, goes to the popup's
			// component.
			slot.component.onKey(keyCode);
			return;
		}
		// Read before the switch, so the -2 and -4 cases and the final fallback use the same
		// widget.
		Widget selected = navigator.getSelectedItem();
		
		switch (keyCode) {
		case -1: {
			
			// In state 2 the first up or down move over a non-empty list sets selectionMoved. Nothing
			// here clears it.
			if (this.state[0] == 2 && !this.selectionMoved && this.itemList.getItemCount() > 0) {
				
				this.selectionMoved = true;
			}
			
			// The menu commands are rebuilt after each vertical move.
			navigator.scroll(Canvas.UP, true);
			commandSet.buildMenuCommands();
			return;
		}
		case -2: {
			
			// The widget gets first refusal. If it declines, -2 falls through and retries with
			// Canvas.RIGHT, as -4 does.
			if (selected != null && selected.scroll(Canvas.LEFT, true)) {
				
				navigator.markSelectedDirty();
				return;
			}
			// falls through to the -4 handling
		}
		// If the selected widget declines -4, or -2 after its fall-through, the per-screen switch
		// below can still use the key. That switch slides on screens 2, 4 and 19.
		case -4: {
			
			if (selected != null && selected.scroll(Canvas.RIGHT, true)) {
				
				navigator.markSelectedDirty();
				return;
			}
			break;
		}
		case -6: {
			
			if (this.state[0] == 2 && !this.selectionMoved && this.itemList.getItemCount() > 0) {
				
				this.selectionMoved = true;
			}
			
			navigator.scroll(Canvas.DOWN, true);
			commandSet.buildMenuCommands();
			return;
		}
		}
		
		boolean handled;
		switch (this.state[0]) {
		case 4: {
			
			// On screen 4, -4 slides right into screen 2.
			handled = keyCode == -4 ? this.slideToState(Canvas.RIGHT, (byte) 2) : false;
			break;
		}
		case 11: {
			
			// On screen 11, keys go to the message field only under typeInMessage's conditions.
			handled = this.typeInMessage(keyCode);
			break;
		}
		case 2: {
			
			// Both branches remember the selected item before sliding. -2 slides to state 4 only
			// when getCallsOffered() is 1.
			if (keyCode == -4) {
				
				this.activeItem = (ListItem)this.itemList.getSelectedItem();
				this.restoreSelection = true;
				handled = this.slideToState(Canvas.RIGHT, (byte) 19);
				break;
			}
			if (keyCode == -2) {
				if (this.controller.getCallsOffered() == 1) {
					
					this.activeItem = (ListItem)this.itemList.getSelectedItem();
					this.restoreSelection = true;
					handled = this.slideToState(Canvas.LEFT, (byte) 4);
					break;
				}
				handled = false;
				break;
			}
			// Example: 'a' (97) adds the filter field if it is absent, sets empty text 72, shows
			// the field and forwards the key. Code 8 skips the adding and only forwards.
			if (keyCode >= 32 || keyCode == 8) {
				
				if (keyCode != 8) {
					
					if (!navigator.containsItem(this.firstField)) {
						
						navigator.addItem(this.firstField);
						this.itemList.emptyTextId = 72;
						navigator.invalidate();
					}
					
					this.firstField.show(8);
				}
				
				this.firstField.onKey(keyCode);
				commandSet.buildMenuCommands();
				handled = true;
				break;
			}
			handled = false;
			break;
		}
		case 16: {
			
			Widget item = navigator.getSelectedItem();
			// On screen 16 only text fields get keys here. Other widgets are left to the final
			// fallback.
			handled = navigator.getSelectedItem() instanceof MultiTapTextField ? item.onKey(keyCode) : false;
			break;
		}
		case 19: {
			
			if (keyCode == -2) {
				
				// The selected row is remembered, so screen 19 selects it again when the user
				// returns.
				this.currentSelection = this.itemList.getSelectedItem();
				handled = this.slideToState(Canvas.LEFT, (byte) 2);
				break;
			}
			// Code 8 on a non-empty list asks for removal: text 98 for a Channel and 172 for an
			// ImageItem, both with commands[5] and [4]. onEventListCommand removes the item on
			// commands[4].
			if (keyCode == 8 && this.itemList.getItemCount() > 0) {
				
				if (this.itemList.getSelectedItem() instanceof Channel) {
					
					this.messagePanel.setImageItem((short)98, (short)17, 0, commandSet.commands[5], commandSet.commands[4], null, 19, -1);
				} else if (this.itemList.getSelectedItem() instanceof ImageItem) {
					
					this.messagePanel.setImageItem((short)172, (short)57, 0, commandSet.commands[5], commandSet.commands[4], null, 19, -1);
				}
				
				navigator.showPopup(this.messagePopup);
				handled = true;
				break;
			}
			handled = false;
			break;
		}
		default:
			handled = false;
			break;
		}
		if (handled) {
			return;
		}
		
		// Fallback: the selected widget gets the key, and if it uses it, the menu and the widget
		// are refreshed.
		if (selected != null && selected.onKey(keyCode)) {
			
			commandSet.buildMenuCommands();
			navigator.markSelectedDirty();
			return;
		}
	}

	/**
	 * Mirrors keyPressed for releases. Without a popup, arrow releases end scrolling, screen 2
	 * forwards typing to the filter field through onCommand, and other keys go to the selected
	 * widget's onCommand. With a popup, only up and down releases reach its component.
	 */
	public final void keyReleased(int keyCode) {
		this.resetIdleTimer();
		
		if (navigator.getCurrentPopup() == null) {
			
			switch (keyCode) {
			case -1: {
				
				navigator.scroll(Canvas.UP, false);
				return;
			}
			case -2: {
				
				navigator.scroll(Canvas.LEFT, false);
				return;
			}
			case -4: {
				
				navigator.scroll(Canvas.RIGHT, false);
				return;
			}
			case -6: {
				
				navigator.scroll(Canvas.DOWN, false);
				return;
			}
			}
			
			switch (this.state[0]) {
			case 2: {
				
				if (keyCode >= 32 || keyCode == 8) {
					
					if (keyCode != 8) {
						
						if (!navigator.containsItem(this.firstField)) {
							
							navigator.addItem(this.firstField);
							this.itemList.emptyTextId = 72;
							navigator.invalidate();
						}
						
						this.firstField.show(8);
					}
					
					// The filter field is added exactly as in keyPressed, so whichever event
					// arrives first shows it.
					this.firstField.onCommand(keyCode);
					commandSet.buildMenuCommands();
					return;
				}
				break;
			}
			}
			
			if (navigator.getSelectedItem() != null && navigator.getSelectedItem().onCommand(keyCode)) {
				
				navigator.markSelectedDirty();
			}
		} else {
			
			AnchorSlot slot;
			if (navigator.getCurrentPopup() != null && (slot = navigator.getCurrentPopup()).component != null) {
				
				switch (keyCode) {
				case -1: {
					
					if (slot.component.scroll(Canvas.UP, false)) {
						
						navigator.requestRepaint();
					}
					return;
				}
				case -6: {
					
					if (slot.component.scroll(Canvas.DOWN, false)) {
						
						navigator.requestRepaint();
					}
					return;
				}
				}
			}
		}
		
		// Reached by every path that did not return, including keys a popup ignores.
		commandSet.buildMenuCommands();
	}
	/**
	 * Filters for the contact list: typeFilter by type codes, nameFilter by the filter text and
	 * memberFilter by chat membership. The no-arg constructor recreates all three.
	 */
	private InputHandler memberFilter = new ItemMatcher();
	private InputHandler typeFilter = new DefaultStrategy();
	private InputHandler nameFilter = new AltStrategy();
	/**
	 * Set by the first vertical move on screen 2. refreshContacts then keeps activeItem selected
	 * instead of jumping to the first row, and onSignedIn resets it.
	 */
	private boolean selectionMoved;
	private boolean busy2;

	// Runs a slide transition into the given state unless a slide is already running.
	private boolean slideToState(final int direction, final byte newState) {
		if (!navigator.isSliding()) {
			// prepareSlide runs before pushState rebuilds the canvas and prepareSlideBack after
			// it. Returning true marks the key as handled.
			navigator.prepareSlide(direction);
			this.pushState(newState, true);
			navigator.prepareSlideBack(direction);
			navigator.startSlide(direction);
			return true;
		}
		// While a slide is running the key is not handled and goes on to the selected widget.
		return false;
	}

    /**
     * Set when the exit command is chosen. handleError then ignores protocol code 2.
     */
    private boolean exitRequested;
    /**
     * URL from an update offer. commands[38] opens it, and onSignedIn and commands[32] clear it.
     */
    private String updateUrl;
    /**
     * Set when the reconnect notice appears. commands[32] shows the notice again, and onSignedIn
     * clears the flag.
     */
    private boolean reconnectNoticeShown;

    // Shows the dialog that matches the failure and brings the session back to a usable state.
	public final void handleError(Throwable error) {
        // Everything runs inside one try, so a failure while reporting is printed and swallowed
        // instead of reaching the caller.
        try {
            // RecordStoreFullException is tested here, before the plain RecordStoreException check
            // further down, so a full store gets this cleanup.
            if (error instanceof OutOfMemoryError || error instanceof RecordStoreFullException) {
                // Memory is collected before and after the session is torn down.
                System.gc();
                this.controller.clearSession();
                Timers.resetTimer(null);
                this.controller.loop.outbox.drained = true;
                this.controller.disconnect();
                this.controller.dropConnection();
                System.gc();
                // Text id 119 is 0x77, which onMessageCommand turns into exit when commands[1] is
                // chosen.
                this.messagePanel.setImageItem((short)119, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                navigator.showPopup(this.messagePopup);
                return;
            }

            if (error instanceof ProtocolException) {
                int code = ((ProtocolException)error).code;
                int detail = ((ProtocolException)error).detail;
                // Code 1 shows dialog 36 and returns to screen 1, except on screen 28, where the
                // form stays.
                if (code == 1) {
                    Timers.resetTimer(null);
                    this.messagePanel.setImageItem((short)36, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                    navigator.showPopup(this.messagePopup);
                    if (this.state[0] == 28) {
                        return;
                    }

                    this.pushState((byte)1, true);
                } else if (code == 2) {
                    if (this.exitRequested) {
                        return;
                    }

                    // When the controller is active, the user is informed, reconnect mode is set,
                    // and timer 17 is stamped. When it is not, a quiet reset happens only if timer
                    // 2 or timer 13 has started. Otherwise nothing is done.
                    if (this.controller.isActive()) {
                        this.reconnectNoticeShown = true;
                        this.messagePanel.setImageItem((short)198, (short)0, 1, commandSet.commands[33], null, null, 0, -1);
                        navigator.showPopup(this.messagePopup);
                        this.controller.setReconnectMode(true);
                        Timers.setStartTime(17, System.currentTimeMillis());
                    } else if (Timers.getStartTime(2) != 0L) {
                        this.controller.resetSession();
                        Timers.resetTimer(null);
                        this.controller.clearLastHash();
                    } else {
                        if (Timers.getStartTime(13) == 0L) {
                            return;
                        }

                        this.titleBar.setFlagOff((short)-1);
                        this.controller.resetSession();
                        Timers.resetTimer(null);
                        this.controller.clearLastHash();
                    }
                } else if (code == 7) {
                    // Code 7 shows dialog 37, then ends the active session, signs out, resets the
                    // session and clears the last hash.
                    this.messagePanel.setImageItem((short)37, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                    navigator.showPopup(this.messagePopup);
                    this.controller.endActive();
                    this.controller.signOut();
                    this.controller.resetSession();
                    Timers.resetTimer(null);
                    this.controller.clearLastHash();
                } else if (code == 4) {
                    // Code 4 ends the active session and shows dialog 38. The screen does not
                    // change.
                    this.controller.endActive();
                    this.messagePanel.setImageItem((short)38, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                    navigator.showPopup(this.messagePopup);
                    Timers.resetTimer(null);
                } else if (code == 5) {
                    // Code 5 branches on detail. The details listed first need no reaction, and
                    // the others show a dialog, adjust timers or change screens. Nothing follows
                    // this switch, so break and return end the method the same way.
                    switch(detail) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 6:
                        case 7:
                        case 8:
                        case 10:
                        case 12:
                        case 13:
                        case 15:
                        case 16:
                        case 17:
                        case 39:
                        case 40:
                        case 41:
                        case 43:
                        case 49:
                        case 52:
                        case 54:
                        case 56:
                            break;
                        case 5:
                            Timers.resetTimer(null);
                            this.messagePanel.setImageItem((short)75, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                            navigator.showPopup(this.messagePopup);
                            this.pushState((byte)1, true);
                            break;
                        case 9:
                            // Dialog 121 appears only on screen 4 with timer 11 running, and timer
                            // 11 is then cleared. In every other case dialog 226 is shown.
                            if (this.state[0] == 4 && Timers.getStartTime(11) != 0L) {
                                this.messagePanel.setImageItem((short)121, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                                navigator.showPopup(this.messagePopup);
                                Timers.setStartTime(11, 0L);
                                break;
                            }

                            this.messagePanel.setImageItem((short)226, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                            navigator.showPopup(this.messagePopup);
                            break;
                        case 11:
                            this.messagePanel.setImageItem((short)99, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                            navigator.showPopup(this.messagePopup);
                            break;
                        case 14:
                            this.messagePanel.setImageItem((short)230, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                            navigator.showPopup(this.messagePopup);
                            Timers.setStartTime(10, 0L);
                            // The current chat is removed before the selection is dropped and
                            // the state changes, because removal reads the current chat.
                            this.controller.removeChat(this.controller.getCurrentChat());
                            this.currentSelection = null;
                            this.pushState((byte)19, true);
                            break;
                        case 18:
                            // Detail 18 only stamps timer 7.
                            Timers.setStartTime(7, System.currentTimeMillis());
                            break;
                        case 19:
                            // Detail 19 clears timer 5 and shows the request timeout dialog.
                            Timers.setStartTime(5, 0L);
                            this.showRequestTimeout();
                            break;
                        case 24:
                            // Detail 24 returns to screen 1 from screens 1 and 2, shows the dialog
                            // without moving on screen 28, and does nothing elsewhere.
                            if (this.state[0] == 1 || this.state[0] == 2) {
                                Timers.resetTimer(null);
                                this.messagePanel.setImageItem((short)121, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                                navigator.showPopup(this.messagePopup);
                                this.pushState((byte)1, true);
                                break;
                            }

                            if (this.state[0] == 28) {
                                Timers.resetTimer(null);
                                this.messagePanel.setImageItem((short)121, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                                navigator.showPopup(this.messagePopup);
                                break;
                            }

                            return;
                        case 25:
                            this.messagePanel.setImageItem((short)105, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                            navigator.showPopup(this.messagePopup);
                            break;
                        case 26:
                            Timers.resetTimer(null);
                            // The message popup is hidden and shown again, so the new dialog
                            // replaces whatever was up.
                            this.controller.resetSession();
                            navigator.hidePopup(this.messagePopup);
                            this.messagePanel.setImageItem((short)179, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                            navigator.showPopup(this.messagePopup);
                            break;
                        case 28:
                            Timers.resetTimer(null);
                            this.messagePanel.setImageItem((short)96, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                            navigator.showPopup(this.messagePopup);
                            this.pushState((byte)1, true);
                            break;
                        case 29:
                            Timers.resetTimer(null);
                            this.messagePanel.setImageItem((short)232, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                            navigator.showPopup(this.messagePopup);
                            this.pushState((byte)1, true);
                            break;
                        case 42:
                            Timers.resetTimer(null);
                            this.messagePanel.setImageItem((short)115, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                            navigator.showPopup(this.messagePopup);
                            this.pushState((byte)1, true);
                            break;
                        case 44:
                            this.messagePanel.setImageItem((short)81, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                            navigator.showPopup(this.messagePopup);
                            // Detail 44 returns to screen 6 or 7 only when that screen is directly
                            // below. Elsewhere the dialog stays over the current screen.
                            if (this.getPrevState(1) == 6) {
                                this.pushState((byte)6, true);
                                break;
                            }

                            if (this.getPrevState(1) == 7) {
                                this.pushState((byte)7, true);
                                break;
                            }

                            return;
                        case 45:
                            Timers.setStartTime(19, 0L);
                            this.messagePanel.setImageItem((short)82, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                            navigator.showPopup(this.messagePopup);
                            break;
                        case 46:
                            this.messagePanel.setImageItem((short)83, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                            navigator.showPopup(this.messagePopup);
                            break;
                        case 47:
                            Timers.setStartTime(19, 0L);
                            this.messagePanel.setImageItem((short)195, (short)1, 0, commandSet.commands[1], null, null, 28, -1);
                            navigator.showPopup(this.messagePopup);
                            break;
                        case 50:
                            Timers.resetTimer(null);
                            // In state 2 the name is cleared and the state returns to 1. There is
                            // no break here, so the shutdown check below still decides whether a
                            // dialog is shown or the method returns.
                            if (this.state[0] == 2) {
                                this.controller.savePassword("");
                                this.controller.getProfile().password = "";
                                this.lastPassword = null;
                                this.controller.setSignInMode((byte)1);
                                this.pushState((byte)1, true);
                            }

                            if (!this.controller.isShutdownRequested()) {
                                this.messagePanel.setImageItem((short)84, (short)1, 0, commandSet.commands[1], null, null, 1, -1);
                                navigator.showPopup(this.messagePopup);
                                break;
                            }

                            return;
                        case 51:
                            Timers.resetTimer(null);
                            this.messagePanel.setImageItem((short)85, (short)1, 0, commandSet.commands[1], null, null, 1, -1);
                            navigator.showPopup(this.messagePopup);
                            this.pushState((byte)1, true);
                            break;
                        case 53:
                            Timers.resetTimer(null);
                            // Both subMenuPopup and optionsPopup are closed before the message is
                            // shown, so neither stays over it.
                            navigator.hidePopup(this.subMenuPopup);
                            navigator.hidePopup(this.optionsPopup);
                            this.controller.clearLastHash();
                            this.messagePanel.setImageItem((short)94, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                            navigator.showPopup(this.messagePopup);
                            this.controller.savePassword("");
                            this.controller.setSignInMode((byte)1);
                            this.controller.resetSession();
                            break;
                        case 57:
                            // Detail 57 acts only on screen 4: it shows dialog 173 and sets timer
                            // 11's period to 0.
                            if (this.state[0] == 4) {
                                this.messagePanel.setImageItem((short)173, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                                navigator.showPopup(this.messagePopup);
                                Timers.setPeriod(11, 0L);
                                break;
                            }

                            return;
                        case 59:
                            Timers.setPeriod(11, 0L);
                            this.messagePanel.setImageItem((short)166, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                            navigator.showPopup(this.messagePopup);
                            break;
                        case 65:
                            Timers.setStartTime(10, 0L);
                            // Detail 65 clears timer 10 and the chat selection. clearSelection
                            // also hides messagePopup.
                            this.clearSelection();
                            break;
                        case 68:
                            Timers.resetTimer(null);
                            // Details 68 and 69 differ only in whether the connection is dropped
                            // first.
                            this.controller.dropConnection();
                            this.messagePanel.setImageItem((short)71, (short)1, 0, commandSet.commands[1], null, null, 1, -1);
                            navigator.showPopup(this.messagePopup);
                            this.pushState((byte)1, true);
                            break;
                        case 69:
                            Timers.resetTimer(null);
                            this.messagePanel.setImageItem((short)71, (short)1, 0, commandSet.commands[1], null, null, 1, -1);
                            navigator.showPopup(this.messagePopup);
                            this.pushState((byte)1, true);
                            break;
                        case 75:
                            // Detail 75 shows the same dialog 226 as detail 9 and clears timer 11.
                            this.messagePanel.setImageItem((short)226, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                            navigator.showPopup(this.messagePopup);
                            Timers.setStartTime(11, 0L);
                            break;
                        default:
                            // Unknown details format string 39 with empty arguments and offer
                            // commands[37], which onMessageCommand turns into checkExit.
                            String text = UiResources.format((short)39, "", "", null);
                            this.messagePanel.setTextItem(text, (short)1, 0, commandSet.commands[37], null, null, 0, -1);
                            navigator.showPopup(this.messagePopup);
                            Timers.resetTimer(null);
                            break;
                    }
                } else {
                    if (code != 0) {
                        // Code 8 shows dialog 231 and resets the session. Any other non-zero code
                        // is ignored.
                        if (code == 8) {
                            this.messagePanel.setImageItem((short)231, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                            navigator.showPopup(this.messagePopup);
                            this.controller.resetSession();
                        }
                        return;
                    }

                    // For code 0 the session is stopped and the state returns to 1 before the
                    // store's sessionActive flag is set.
                    this.controller.disconnect();
                    this.messagePanel.setImageItem((short)80, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                    navigator.showPopup(this.messagePopup);
                    Timers.resetTimer(null);
                    this.pushState((byte)1, true);
                    this.controller.store.sessionActive = true;
                }
            } else if (!(error instanceof RecordStoreException)) {
                // Reached for anything that is not out-of-memory, a full store or a
                // ProtocolException, with a plain RecordStoreException skipped by the test above.
                // Exceptions show text 73 with commands[37], which leads to checkExit. An Error is
                // printed and the application exits.
                if (error instanceof Exception) {
                    this.messagePanel.setTextItem(UiResources.format((short)73, "", null, null), (short)1, 0, commandSet.commands[37], null, null, 0, -1);
                    navigator.showPopup(this.messagePopup);
                    return;
                }

                error.printStackTrace();
                this.exit();
            }
        } catch (Throwable failure) {
            failure.printStackTrace();
        }

    }

    /**
     * When the canvas is visible, retries a sign-in with the profile's user name, password and
     * phone number. Otherwise only timer 17 is stamped.
     */
    public final void reconnect()
    {
        if (!navigator.isShown()) {
            Timers.setStartTime(17, System.currentTimeMillis());
        } else {
            // Timer 17 gets a period of 10000 before the sign-in request is sent.
            Timers.setPeriod(17, 10000L);
            // statusToRestore takes the own presence (profile.level) before the request is sent
            // with the same profile's user name, password and phone number.
            this.controller.statusToRestore = this.controller.getProfile().level;
            this.controller.signIn(this.controller.getProfile().registerName, this.controller.getProfile().password, this.controller.getProfile().phoneNumber, true);
        }
    }

    /**
     * Returns to screen 1 and then shows dialog 71 on top of it.
     */
    public final void reset()
    {
        this.pushState((byte)1, true);
        this.messagePanel.setImageItem((short)71, (short)1, 0, commandSet.commands[1], null, null, 0, -1);

        navigator.showPopup(messagePopup);
    }

    /**
     * Goes back to registration screen 26 and shows dialog 191.
     */
    public final void showSetupTimeout()
    {
        this.pushState((byte)26, true);
        this.messagePanel.setImageItem((short)191, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
        navigator.showPopup(messagePopup);
    }

    public final void onSignedIn()
    {
        // A completed sign-in discards any pending update offer.
        this.updateUrl = null;
        // This applies only when timer 19 has started and the current state is 28. The new
        // account's sign-in is saved (user name from saved state 26, password from 27, phone
        // number from secondField), and timer 17 is cleared afterwards.
        if (Timers.getStartTime(19) > 0L &&
            state[0] == 28)
        {
            // Slots 26 and 27 must both exist here, because their [1] and [0] are read without
            // checks.
            Object[] accountData = (Object[])takeSavedState(26, false);
            Object[] passwordData = (Object[])takeSavedState(27, false);
            controller.saveSignIn((String)accountData[1],
                                    (String)passwordData[0],
                                    secondField.getText(), (byte)2);

            Timers.setStartTime(17, 0L);
        }

        this.selectionMoved = false;
        boolean closePopup = true;

        // In state 1 the state moves to 2 and the popup is hidden at the end. In state 28 the new
        // popup must stay visible, so closePopup is turned off. Any other state keeps its state.
        if (state[0] == 1) {
            pushState((byte)2, true);
        } else if (state[0] == 28) {
            // On screen 28 a fixed contact name is added with an empty message.
            controller.addContact("echo123", "");
            closePopup = false;

            // Screen 28's input is discarded as screen 2 is pushed, and dialog 224 then replaces
            // the wait popup. Acknowledging 224 (0xe0) leads through onMessageCommand to dialog
            // 205, whose commands[46] opens screen 17.
            pushState((byte)2, false);
            navigator.hidePopup(messagePopup);
            messagePanel.setImageItem((short)224, (short)50, 0,
                                        commandSet.commands[1],
                                        null, null, 0, -1);
            navigator.showPopup(messagePopup);
        }

        // All sign-in, registration and profile inputs are dropped, so the next visit to those
        // screens starts from controller values.
        discardState(1);
        discardState(4);
        discardState(26);
        discardState(27);
        discardState(28);
        discardState(16);

        // Timers 4 and 14 start at the sign-in time.
        Timers.setStartTime(4, System.currentTimeMillis());

        Timers.setStartTime(14, System.currentTimeMillis());
        // The status sent depends on statusToRestore. The value 14 maps to 2, and any other value is used
        // as it stands. In that case the session and input flags are cleared first, unless it is
        // the same session (isSameSession).
        if (controller.statusToRestore == 14) {
            controller.sendStatus(2);
        } else {
            if (!controller.isSameSession()) {
                controller.clearSession();
                titleBar.setFlagOff((short)-1);
            }
            controller.sendStatus(controller.statusToRestore);
        }

        // This runs after sendStatus so the profile is applied with the status already chosen.
        showOwnStatus(controller.getProfile());

        if (closePopup) {
            navigator.hidePopup(messagePopup);
        }

        // Cleared so that commands[32] no longer shows the reconnect notice again.
        reconnectNoticeShown = false;
    }

    public final void onSignedOut()
    {
        // Screens 1 and 28 stay. Any other screen returns to sign-in and saves its input.
        if (state[0] != 1 &&
            state[0] != 28)
        {
            pushState((byte)1, true);
        }

        // Only the popup with text id 180 is closed on sign-out. Any other popup stays up.
        if (messagePanel.textId == 180) {
             navigator.hidePopup(messagePopup);
        }
    }

    /**
     * On screen 4, a number not yet among type-1 entries brings up dialog 103 with commands[4] and
     * [5]. onDialCommand's commands[4] copies the number into slot 21 and opens screen 7 with it.
     * The check trims the number, but the dialog shows it untrimmed.
     */
    public final void checkInput()
    {
        if (state[0] == 4 &&
            firstField.getText() != null &&
            !controller.containsEntry(firstField.getText().trim(), 1))
        {
            String text = UiResources.format((short)103, firstField.getText(),
                                                null, null);
            messagePanel.setTextItem(text, (short)69, 0, commandSet.commands[4],
                                        commandSet.commands[5], null, 4, -1);
            navigator.showPopup(messagePopup);
        }
    }

    /**
     * Acts only on screen 2: reapplies the type filters and any name filter, commits, then
     * reselects. itemList.locked is set for the duration, and onContactsEvent skips the type
     * filters while it is set.
     */
    public final void refreshContacts()
    {
        if (state[0] == 2) {
            DataSource selectedItem = itemList.getSelectedItem();

            if (selectedItem instanceof ListItem) {
                itemList.locked = true;
                activeItem = (ListItem)selectedItem;
            }

            if (controller.getContacts() != null) {
                ContactList contactSet = controller.getContacts();

                contactSet.addHandler(typeFilter, 99, true, true);
                contactSet.addHandler(typeFilter, -12, true, false);
                if (navigator.containsItem(firstField) && firstField.getLength() > 0) {
                    contactSet.addHandler(nameFilter, firstField.getText(), false, false);
                }
                contactSet.commit();
            }

            // Example: if the user had moved down before an update, the contact they had selected
            // stays selected. Otherwise the selection snaps to the first contact, which becomes
            // activeItem when it is a ListItem.
            if (selectionMoved) {
                itemList.setSelectedItem(activeItem);
            } else {
                itemList.setSelectedItem(controller.getContacts().getItem(0));
                selectedItem = controller.getContacts().getItem(0);

                if (selectedItem instanceof ListItem) {
                    activeItem = (ListItem)selectedItem;
                }
            }

            itemList.locked = false;
            navigator.markItemDirty(itemList);
            commandSet.buildMenuCommands();
        }
    }

    /**
     * Shows the first pending request only while no popup is open. In onContactsCommand,
     * commands[21] opens its details on screen 14 and commands[22] opens the accept, decline and
     * ignore choices.
     */
    public final void showContactRequest()
    {
        ActionItem entry = controller.getFirstContactRequest();
        if (entry != null && navigator.getCurrentPopup() == null) {
            String text = UiResources.format((short)87, entry.login, null, null);
            messagePanel.setTextItem(text, (short)15, 0, commandSet.commands[21],
                                        commandSet.commands[22], null, 2, -1);
            navigator.showPopup(messagePopup);
        }
    }

    private long lastAlertTime;
    private boolean silent;
    private boolean editable;
    private String pendingLink;

    /**
     * Resets the stack and recreates the three filters. midlet, display and controller stay unset.
     */
    public EditorController() {
        state = new byte[] {
            0, 0, 0, 0, 0
        };
        typeFilter = new DefaultStrategy();
        nameFilter = new AltStrategy();
        memberFilter = new ItemMatcher();
    }

    /**
     * detailsContact is set before screen 14 is pushed. Screen 14 reads it when the screen below
     * is 2 or 13.
     */
    public final void showContactDetails(ListItem contact) {
        detailsContact = contact;
        navigator.hidePopup(messagePopup);
        pushState((byte)14, true);
    }
    
    public final void showMainMenu() {
        messagePanel.setImageItem((short)177, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
        navigator.showPopup(messagePopup);
    }

    /**
     * The title hint and icon come from the identity. iconId is stored first because the image is
     * looked up by that id.
     */
    public final void showOwnStatus(Identity identity) {
        titleBar.hint = identity.getStatusText();
        titleBar.dirty = true;
        titleBar.iconId = identity.status;
        titleBar.icon = UiResources.getImage((short)titleBar.iconId);
        titleBar.dirty = true;
        commandSet.buildMenuCommands();
    }

    /**
     * The member number replaces the dialog only while messagePopup is still open, so a dismissed
     * request shows nothing.
     */
    public final void showMemberNumber(String login, int memberNumber) {
        if(optionsPopup.visible) {
            navigator.hidePopup(optionsPopup);
            navigator.hidePopup(subMenuPopup);
            commandSet.buildMenuCommands();
        }
        if(messagePopup.visible) {
            messagePanel.setTextItem(UiResources.format((short)78, TextRenderer.compose(memberNumber, login), null, null), (short)61, 0, commandSet.commands[1], null, null, 0, -1);
            navigator.showPopup(messagePopup);
        }
    }

    /**
     * Open menus are closed and the commands rebuilt before dialog 77 is shown.
     */
    public final void showRequestTimeout() {
        if(optionsPopup.visible) {
            navigator.hidePopup(optionsPopup);
            navigator.hidePopup(subMenuPopup);
            commandSet.buildMenuCommands();
        }
        messagePanel.setImageItem((short)77, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
        navigator.showPopup(messagePopup);
    }
    
    public final void showServiceUnavailable() {
        messagePanel.setTextItem(UiResources.getString((short)105), (short)1, 0, commandSet.commands[1], null, null, 0, -1);
        navigator.showPopup(messagePopup);
    }

    public final void onProfileSaved(boolean saved) {
        // In state 16 saved set shows the dialog and pops the state, skipping the plain hide
        // below.
        if(saved) {
            if(state[0] == 16) {
                messagePanel.setItem((short)126, (short)50, 0, true, commandSet.commands[1], null, null, 0, -1, false);
                navigator.showPopup(messagePopup);
                popState(true);
                return;
            }
        }
    	// A failed save shows text 105. A successful save on any screen other than 16 only hides
    	// the popup.
    	if(!saved)
    		showServiceUnavailable();
        else
    		navigator.hidePopup(messagePopup);
    }

    /**
     * Closes messagePopup only while its panel's style is 1. Other dialogs stay up.
     */
    public final void hideWaitMessage() {
        if(messagePopup.visible && (messagePanel.style == 1))
            navigator.hidePopup(messagePopup);
    }

    /**
     * 0x9f is text id 159.
     */
    public final void showCallFailed() {
        messagePanel.setImageItem((short)0x9f, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
        navigator.showPopup(messagePopup);
    }

    /**
     * A null text shows nothing. Otherwise the text is formatted into string 0x8d (141).
     */
    public final void showMessage(String text) {
        if(text != null) {
            messagePanel.setTextItem(UiResources.format((short)0x8d, text, null, null), (short)1, 0, commandSet.commands[1], null, null, 0, -1);
            navigator.showPopup(messagePopup);
        }
    }

    /**
     * Text id 0x66 (102) is the one clearContactNotice looks for.
     */
    public final void showContactNotice(String nickname) {
    	if(nickname == null)
            nickname = "";
        messagePanel.setTextItem(UiResources.format((short)0x66, nickname, null, null), (short)0x43, 0, commandSet.commands[1], null, null, 2, -1);
        navigator.showPopup(messagePopup);
    }

    /**
     * 0x65 is text id 101.
     */
    public final void showAbout() {
    	messagePanel.setItem((short)0x65, (short)0x42, 0, true, commandSet.commands[1], null, null, 2, -1, false);
        navigator.showPopup(messagePopup);
    }

    /**
     * True only on screen 1 with all three fields non-empty. openLink uses it to decide whether to
     * ask for confirmation first.
     */
    protected final boolean isSignInFilled() {
        if(state[0] == 1) {
        	return firstField.getLength() > 0 && secondField.getLength() > 0 && thirdField.getLength() > 0;
        }
        return false;
    }

    public final void onChatUpdated(Channel channel) {
        // Pending entries raise an alert only for a channel that is not the current chat.
        if(channel.hasUnread()) {
            if(controller.getCurrentChat() != channel)
                alertUser();           
        }
        // On screen 11 the current chat's unread count is reset and its title refreshed. On screen
        // 19 only the list and the menu are redrawn.
        if(state[0] == 11) {
        	Channel current = controller.getCurrentChat();
            if(current == channel) {
                current.setUnread(0);
                // A null or empty label falls back to showMemberList.
                if((current.getDescription() != null) && !current.getDescription().equals(""))
                	titleBar.setLabel(current.getDescription());
                else
                    showMemberList();
                navigator.markItemDirty(chatView);
            }
        }
        else if(state[0] == 19 )
        {
            navigator.markItemDirty(itemList);
            commandSet.buildMenuCommands();
        }
    }

    /**
     * Sets flag 29, which clearMessageMark clears. Unless alerts are muted or the own status is 5,
     * it also vibrates for 1000 ms and plays a tone. Example: alerts at 0 ms and 4000 ms vibrate
     * once, and one at 11000 ms vibrates again.
     */
    public final void alertUser() {
        titleBar.setFlagOn((short)29);
        // Vibrate and beep at most once every ten seconds
        if(!alertMuted && (System.currentTimeMillis() - lastAlertTime) >= 10000L)
        {
            Identity profile = controller.getProfile();
            if(profile.status != 5)
            {
            	display.vibrate(1000);
                try {
                    // playTone plays note 80 for 500 ms at volume 100. Its failures are ignored,
                    // so the alert time is still recorded.
                    Manager.playTone(80, 500, 100);
                }
                catch(MediaException ignored) { }
                catch(IllegalArgumentException ignored) { }
                lastAlertTime = System.currentTimeMillis();
            }
        }
        if(state[0] == 19)
        {
            navigator.markItemDirty(itemList);
            commandSet.buildMenuCommands();
        }
    }

    /**
     * Clears the message field and opens the event list. screen 11 has no saveState case, so
     * pushing with save stores nothing for it.
     */
    public final void onChatLeft() {
        firstField.clearText();
        pushState((byte)19, true);
    }

    /**
     * The boolean parameter shadows the mode field. Only on screen 11: true clears timer 15 and
     * closes the popup once chatView is idle, and false stamps timer 15, which onChatLoaded checks
     * before hiding the popup.
     */
    public final void handleTimeout(boolean mode) {
        if(state[0] == 11) {
            if(mode) {
                Timers.setStartTime(15, 0L);
                if(!chatView.isBusy()) {
                    navigator.hidePopup(messagePopup);
                    navigator.markItemDirty(chatView);
                }
            } else {
                Timers.setStartTime(15, System.currentTimeMillis());
            }
        }
    }

    public final void clearMessageMark() {
    	titleBar.setFlagOff((short)29);
    }

    public final void showSearchResults() {
        if(state[0] == 17) {
            ChannelState search = controller.getSearch();
            navigator.hidePopup(messagePopup);
            // An empty search of kind 4 or 5 shows a notice; setting kind to -1 keeps the
            // same search from matching this branch on the next call.
            if((search.getCount() == 0) && ((search.kind == 5) || (search.kind == 4))) {
            	messagePanel.setImageItem((short)116, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
            	navigator.showPopup(messagePopup);
            	search.kind = -1;
            } else {
                // Pushing screen 17 while it is on top rebuilds it in place with the new results.
                pushState((byte)17, false);
            }
        }
    }

    public final void showContactRemoved(String nickname) {
    		// A null nickname becomes "" so the confirmation is still shown.
    		if(nickname == null)
    			nickname = "";
    		messagePanel.setTextItem(UiResources.format((short)155, nickname, null, null), (short)50, 0, commandSet.commands[1], null, null, 0, -1);
    		navigator.showPopup(messagePopup);
    }

    public final void showEditor() {
        messagePanel.setImageItem((short)156, (short)59, 0, commandSet.commands[1], null, null, 0, -1);
        navigator.showPopup(messagePopup);
    }
    
    /**
     * Clears the current chat's selection and closes messagePopup.
     */
    public final void clearSelection() {
    	controller.getCurrentChat().setSelection(null);
    	navigator.hidePopup(messagePopup);
    }

    private void loadLanguage(String language) {
        // Loading the same language again is skipped, which also avoids rebuilding the commands.
        if(language.equals(UiResources.current()))
            return;
        new UiResources().load(language);
        commandSet.createCommands();
        commandSet.buildMenuCommands();
    }

    /**
     * Called at the start of keyPressed and keyReleased.
     */
    protected final void resetIdleTimer() {
    	idleTimer.restart(30000);
    }

    protected final int getCallsOffered() {
        return controller.getCallsOffered();
    }

    /**
     * Answers the dialog shown in messagePanel. A null command is ignored. With ownerState 0, the
     * command together with the panel's textId picks the action.
     */
    protected final void onMessageCommand(Command command, CommandPanel panel) {
        if(command == null)
            return;
        // A nonzero ownerState hands every command to dispatchByState, so none of the branches below
        // run.
        if(messagePanel.ownerState != 0) {
        	commandSet.dispatchByState(command, panel, messagePanel.ownerState);
            return;
        }
        if(command == commandSet.commands[1]) {
            // 0x77 is 119, the out-of-memory dialog from handleError. Acknowledging it exits.
            if(messagePanel.textId == 0x77) {
                exit();
                return;
            }
            // 0xe0 is 224, the dialog onSignedIn shows after screen 28. Acknowledging it opens
            // dialog 0xcd (205), whose commands[46] pushes screen 17.
            if(messagePanel.textId == 0xe0) {
                messagePanel.setImageItem((short)0xcd, (short)17, 0, commandSet.commands[46], commandSet.commands[5], null, 0, -1);
                navigator.showPopup(messagePopup);
                return;
            }
            // Any other acknowledgement closes the dialog, and on screen 2 the next pending
            // request is offered.
            navigator.hidePopup(messagePopup);
            if(state[0] == 2) {
                showContactRequest();
                return;
            }
        } else if(command == commandSet.commands[2]) {
        	// commands[2] clears the timer whose id the panel carries, then closes the dialog.
        	Timers.setStartTime(messagePanel.timerId, 0L);
        	navigator.hidePopup(messagePopup);
        	return;
        } else if(command == commandSet.commands[31]) {
        	// exitRequested is set before checkExit, so handleError ignores protocol code 2 from
        	// then on.
        	exitRequested = true;
        	checkExit();
        	return;
        } else if(command == commandSet.commands[32]) {
        	navigator.hidePopup(messagePopup);
        	// Declining an update offer clears updateUrl. Unless shutdown is requested, a wait
        	// popup (sprite 20) appears and editable chooses restoreDefault or startSync(true).
        	// With shutdown requested, startSync(false) runs only when editable is false.
        	if(updateUrl != null)
        	{
        		navigator.hidePopup(messagePopup);
        		updateUrl = null;
        		if(!controller.isShutdownRequested())
        		{
        			messagePanel.setSpriteItem((short)20, (short)38, 0, commandSet.commands[2], null, null, 1, -1, true);
        			navigator.showPopup(messagePopup);
        			if(editable)
        				controller.restoreDefault();
        			else
        				controller.startSync(true);
        		} else
        		if(!editable)
        			controller.startSync(false);
        	}
        	// If a reconnect notice was shown, it comes back once the other dialog is dismissed.
        	if(reconnectNoticeShown)
        	{
        		messagePanel.setImageItem((short)0xc6, (short)0, 1, commandSet.commands[33], null, null, 0, -1);
        		navigator.showPopup(messagePopup);
        		return;
        	}
        } else if(command == commandSet.commands[33])
        {
        	// commands[33] from the reconnect notice shows dialog 0x87 (135) with the exit pair
        	// commands[31] and [32], the same dialog confirmExit shows.
        	messagePanel.setImageItem((short)0x87, (short)63, 0, commandSet.commands[31], commandSet.commands[32], null, 0, -1);
        	navigator.showPopup(messagePopup);
        	return;
        } else if(command == commandSet.commands[35]) {
        	// nothing to do for this command
        	return;
        } else  if(command == commandSet.commands[38]) {
        	// The request target is updateUrl; a ConnectionNotFoundException is ignored so that
        	// checkExit still runs.
        	try {
        		// The update URL is handed to the platform, then checkExit runs.
        		midlet.platformRequest(updateUrl);
        	}
        	catch(ConnectionNotFoundException ignored) { }
        	checkExit();
        	return;
        } else if(command == commandSet.commands[37]) {
        	checkExit();
        	return;
        } else if(command == commandSet.commands[39]) {
        	navigator.hidePopup(messagePopup);
        	// pendingLink comes from openLink. If opening fails its text is shown instead, and in
        	// every case the finally block clears it.
        	if(pendingLink != null)
        		try {
        			openLink(pendingLink);
        		}
        		catch(Exception ignored) {
        			showMessage(pendingLink);
        		}
        		finally {
        			pendingLink = null;
        		}
        	return;
        }
        else
        if(command == commandSet.commands[46])
        {
        	navigator.hidePopup(messagePopup);
            pushState((byte)17, false);
            return;
        }
        else
        if(command == commandSet.commands[5])
        {
        	navigator.hidePopup(messagePopup);
        }
    }

    /**
     * Kind 5 from messagePanel closes it. Kind 0 acts as choosing commands[1] or commands[39] when
     * that is the panel's only command.
     */
    protected final void onMessageEvent(Element item) {
        if(item.kind == 5) {
            if((item.source == messagePanel) && messagePopup.visible)
                navigator.hidePopup(messagePopup);
        }
        else
        if(item.kind == 0) {
            if((messagePanel.primaryCommand == commandSet.commands[1]) &&
                    (messagePanel.secondaryCommand == null) && (messagePanel.tertiaryCommand == null))
                onMessageCommand(commandSet.commands[1], null);
            if((messagePanel.primaryCommand == commandSet.commands[39]) &&
                    (messagePanel.secondaryCommand == null) && (messagePanel.tertiaryCommand == null))
                onMessageCommand(commandSet.commands[39], null);
        }
    }

    /**
     * Sign-in form commands. Submit is commands[3] on panel 0x31 (49), commands[20], or
     * commands[26] with no panel. && binds tighter than ||, so the panel id check applies only to
     * commands[3] and the null check only to commands[26].
     */
    protected final void handleFormCommand(final Command command, final CommandPanel commandpanel) {
        if((command == commandSet.commands[3]) && (commandpanel.id == 0x31) || (command == commandSet.commands[20]) || (command == commandSet.commands[26]) && (commandpanel == null)) {
            navigator.hidePopup(optionsPopup);
            controller.setShutdownRequested(false);
            if(!controller.isVerified()) {
                String userName = firstField.getText();
                String password = secondField.getText();
                String phoneNumber = thirdField.getText();
                // Validate the fields in order and stop at the first failure
                boolean valid = true;
                // A null user name skips the name checks and goes on to the password checks.
                if(userName != null) {
                    if(userName.length() < 1) {
                    	messagePanel.setImageItem((short)27, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                    	valid = false;
                    } else if(userName.length() > 150) {
                    	messagePanel.setImageItem((short)0x5f, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                    	valid = false;
                    } else {
                    	char c = userName.charAt(0);
                    	// A first character fails only when it is neither an uppercase nor a
                    	// lowercase ASCII letter. Example: "user_1" passes, while "1user" and "us
                    	// er" fail with text 0x61 (97).
                    	if(c < 'A' || c > 'Z') if(c < 'a' || c > 'z') {
                    		messagePanel.setImageItem((short)0x61, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                    		valid = false;
                    	}
                    	for(int i = 1; valid && i < userName.length(); i++) {
                    		c = userName.charAt(i);
                    		if((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == ',' || c == '-' || c == '.' || c == '_')
                    			continue;
                    		messagePanel.setImageItem((short)0x61, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                    		valid = false;
                    		break;
                    	}
                    }
                }
                if(valid && password != null) {
                    // Passwords must have 4 to 256 characters. Text 28 is formatted with "4".
                    if(password.length() < 4) {
                    	messagePanel.setTextItem(UiResources.format((short)28, "4", null, null), (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                    	valid = false;
                    } else if(password.length() > 256) {
                    	messagePanel.setImageItem((short)0x60, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                    	valid = false;
                    }
                }
                // A null phone number passes, and an empty one fails with text 0x2f (47).
                if(valid && phoneNumber != null && phoneNumber.length() < 1) {
                	messagePanel.setImageItem((short)0x2f, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                	valid = false;
                }
                if(valid) {
                    // setRecording(true), the wait sprite and setReconnectMode(false) all happen
                    // before the credentials are saved and the sign-in starts.
                    controller.setRecording(true);
                    messagePanel.setSpriteItem((short)20, (short)38, 0, commandSet.commands[2], null, null, 1, -1, true);
                    navigator.showPopup(messagePopup);
                    controller.setReconnectMode(false);
                    // With sign-in mode 1 the password is not saved (null) and mode 1 is stored;
                    // otherwise all three fields are saved with mode 2.
                    if(controller.getSignInMode() == 1) {
                        controller.saveSignIn(firstField.getText(), null, thirdField.getText(), (byte)1);
                    } else {
                        controller.saveSignIn(firstField.getText(), secondField.getText(), thirdField.getText(), (byte)2);
                    }
                // Runs after either save, but only when every check passed.
                controller.signIn(firstField.getText(), secondField.getText(), thirdField.getText(), false);
                } else {
                    navigator.showPopup(messagePopup);
                }
            } else  {
                // A verified controller refuses with dialog 0x50 (80).
                messagePanel.setImageItem((short)0x50, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                navigator.showPopup(messagePopup);
            }
        } else if(command == commandSet.commands[2]) {
            // Without a dialog up, commands[2] returns to screen 22.
            if(messagePopup.visible) {
            	cancelSignIn();
            } else {
                pushState((byte)22, true);
            }
        } else if(command == commandSet.commands[1]) {
            if(messagePopup.visible) {
                navigator.hidePopup(messagePopup);
            }
        } else if(command == commandSet.commands[3] && commandpanel.id == 0x01) {
            // Panels 1, 8 and 0x49 (73) open screens 3, 10 and 0x1a (26).
            pushState((byte)3, true);
        } else if(command == commandSet.commands[3] && commandpanel.id == 0x08) {
            pushState((byte)10, true);
        } else if(command == commandSet.commands[3] && commandpanel.id == 0x49) {
            pushState((byte)0x1a, true);
        }
    }

    /**
     * Any MenuItemView activation while the options menu is closed is sent as commands[3] with
     * panel 0x31 (49) for screen 1, which handleFormCommand treats as submit.
     */
    protected final void onSignInEvent(Element item)
    {
        if(!optionsPopup.visible && ((item.source instanceof MenuItemView)))
        {
            commandSet.dispatchByState(commandSet.commands[3], new CommandPanel().createItem(0x31, (short)5, true), 1);
        }
    }

    private ListItem lastEntry;
    protected DataSource dataSource;

    /**
     * Handles a command; for menu selections the panel carries the chosen item id.
     */
    protected final void onContactsCommand(Command command, CommandPanel panel) {
        DataSource selected;
        // activeItem follows the list unless the command answers the block prompt (commands[9] or
        // [10]).
        if (command != commandSet.commands[9] && command != commandSet.commands[10]
                && (selected = itemList.getSelectedItem()) instanceof ListItem) {
            this.activeItem = (ListItem) selected;
        }
        // restoreSelection stays set for the rest of the dispatch; only a successful removeEntry clears it
        // before switching screens.
        this.restoreSelection = true;
        if (command == commandSet.commands[3] && panel != null && panel.id == 2) {
            showStatusMenu();
        } else if (command == commandSet.commands[3] && panel != null && panel.id == 65) {
            showContactMenu();
        } else if (command == commandSet.commands[3] && panel != null && panel.id == 66) {
            showAccountMenu();
        } else if (command == commandSet.commands[6]) {
            // commands[6] deletes in the filter field. The menu is rebuilt only once the field is
            // empty.
            if (navigator.containsItem(firstField)) {
                firstField.backspace();
                if (firstField.getText().length() == 0) {
                    commandSet.buildMenuCommands();
                }
            }
        } else if (command == commandSet.commands[3] && panel.id == 7) {
            signOut();
        } else if (command == commandSet.commands[3] && (panel.id == 53 || panel.id == 55 || panel.id == 56 || panel.id == 61 || panel.id == 70)) {
            navigator.hidePopup(this.optionsPopup);
            navigator.hidePopup(subMenuPopup);
            // The presence is sent only when it differs from the current one.
            if (controller.getProfile().level != panel.index) {
                controller.sendStatus(panel.index);
            }
        } else if (command != commandSet.commands[28] && (command != commandSet.commands[3] || panel.id != 3)) {
            if (command == commandSet.commands[3] && panel.id == 57) {
                ListItem item = (ListItem) optionsMenu.source;
                if (item == null) {
                    item = (ListItem) itemList.getSelectedItem();
                }
                navigator.hidePopup(this.optionsPopup);
                navigator.hidePopup(subMenuPopup);
                // The call starts only while the list widget has focus.
                if (navigator.getSelectedItem() instanceof ScrollList) {
                    String telUri = null;
                    try {
                        if (item != null) {
                            // Type 10 items are called at their own number; other types are called
                            // through the access number built from their id.
                            if (item.type == 10) {
                                // Type 10 calls identity.phoneNumber through requestCall and shows
                                // wait dialog 134 with commands[2].
                                controller.requestCall(item.identity.phoneNumber, true);
                                messagePanel.setImageItem((short)134, (short)0, 1, commandSet.commands[2], null, null, 2, -1);
                                navigator.showPopup(messagePopup);
                            } else if ((telUri = controller.buildTelUri(item.id)) != null) {
                                openLink(telUri);
                            } else {
                                // With no access number, dialog 120 is shown instead.
                                messagePanel.setImageItem((short)120, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                                navigator.showPopup(messagePopup);
                            }
                        }
                    }
                    catch (Exception e) {
                        // telUri is still null here when the failure came before or inside
                        // buildTelUri.
                        showMessage(telUri);
                    }
                }
            } else if (command == commandSet.commands[3] && (panel.id == 58 || panel.id == 59 || panel.id == 60)) {
                ListItem item = (ListItem) optionsMenu.source;
                if (item == null) {
                    item = (ListItem) itemList.getSelectedItem();
                }
                navigator.hidePopup(this.optionsPopup);
                navigator.hidePopup(subMenuPopup);
                if (item != null) {
                    String phoneNumber = null;
                    // Item ids 58, 59 and 60 pick the home, office and mobile phone; a null
                    // number starts nothing, but the form is already hidden.
                    if (panel.id == 58) {
                        phoneNumber = item.identity.homePhone;
                    }
                    if (panel.id == 59) {
                        phoneNumber = item.identity.officePhone;
                    }
                    if (panel.id == 60) {
                        phoneNumber = item.identity.mobilePhone;
                    }
                    if (phoneNumber != null) {
                        controller.requestCall(phoneNumber, false);
                        messagePanel.setImageItem((short)134, (short)0, 1, commandSet.commands[2], null, null, 2, -1);
                        navigator.showPopup(messagePopup);
                    }
                }
            } else if (command == commandSet.commands[3] && panel.id == 28) {
                // Panel 28 opens screen 6.
                pushState((byte)6, true);
            } else if (command == commandSet.commands[3] && panel.id == 30 && navigator.getSelectedItem() instanceof ScrollList) {
                if (optionsMenu.source != null) {
                    String prompt = UiResources.format((short)41, ((ListItem) optionsMenu.source).identity.getDisplayName(), null, null);
                    messagePanel.setTextItem(prompt, (short)57, 0, commandSet.commands[5], commandSet.commands[4], null, 2, -1);
                    navigator.showPopup(messagePopup);
                }
                navigator.hidePopup(this.optionsPopup);
                navigator.hidePopup(subMenuPopup);
            } else if (command == commandSet.commands[3] && panel.id == 8) {
                pushState((byte)10, true);
            } else if (command == commandSet.commands[4]) {
                if (navigator.getSelectedItem() instanceof ScrollList && dataSource != null) {
                    try {
                        navigator.hidePopup(messagePopup);
                        controller.removeEntry(((ListItem) dataSource).id);
                        // restoreSelection is cleared before switching so the new screen does not inherit the
                        // in-progress flag.
                        restoreSelection = false;
                        pushState((byte)2, true);
                    }
                    catch (Exception e) {
                        // Any failure while removing the entry, including a dataSource that is not
                        // a ListItem, ends in dialog 42.
                        messagePanel.setImageItem((short)42, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                        navigator.showPopup(messagePopup);
                    }
                }
            } else if (command == commandSet.commands[5]) {
                if (navigator.getSelectedItem() instanceof ScrollList) {
                    navigator.hidePopup(messagePopup);
                }
            } else if (command != commandSet.commands[44] && (command != commandSet.commands[3] || panel.id != 12)) {
                if (command == commandSet.commands[3] && panel.id == 15) {
                    if (itemList != null && optionsMenu.source != null) {
                        String prompt = UiResources.format((short)100, ((ListItem) optionsMenu.source).identity.getDisplayName(), null, null);
                        // Block prompt with commands[9] and [10]. The commands[9] branch below
                        // blocks lastEntry.
                        messagePanel.setTextItem(prompt, (short)17, 0, commandSet.commands[9], commandSet.commands[10], null, 2, -1);
                        navigator.showPopup(messagePopup);
                    }
                    navigator.hidePopup(this.optionsPopup);
                    navigator.hidePopup(subMenuPopup);
                } else if (command == commandSet.commands[3] && panel.id == 36) {
                    if (itemList != null && this.lastEntry != null) {
                        // Entries with details pass identity.registerName; entries without pass
                        // their label.
                        if (lastEntry.hasDetails()) {
                            controller.denyContact(lastEntry.identity.registerName);
                        } else {
                            controller.denyContact(lastEntry.label);
                        }
                    }
                    navigator.hidePopup(this.optionsPopup);
                    navigator.hidePopup(subMenuPopup);
                } else if (command == commandSet.commands[3] && panel.id == 17) {
                    navigator.hidePopup(this.optionsPopup);
                    navigator.hidePopup(subMenuPopup);
                    messagePanel.setImageItem((short)60, (short)0, 1, commandSet.commands[2], null, null, 2, -1);
                    navigator.showPopup(messagePopup);
                    // requestMemberNumber runs after dialog 60 is shown; acknowledging that dialog while
                    // no form is shown calls cancelMemberNumberRequest.
                    controller.requestMemberNumber(false);
                } else if (command == commandSet.commands[3] && panel.id == 1) {
                    pushState((byte)3, true);
                } else if (command == commandSet.commands[1]) {
                    navigator.hidePopup(messagePopup);
                } else if (command == commandSet.commands[3] && panel.id == 26) {
                    // Panel 26 requests details for the menu's contact and keeps it as
                    // currentSelection.
                    ListItem item = (ListItem) optionsMenu.source;
                    currentSelection = item;
                    navigator.hidePopup(subMenuPopup);
                    navigator.hidePopup(this.optionsPopup);
                    controller.requestContactDetails(item);
                    messagePanel.setImageItem((short)134, (short)0, 1, commandSet.commands[2], null, null, 0, 9);
                    navigator.showPopup(messagePopup);
                } else if (command == commandSet.commands[3] && panel.id == 27) {
                    // Panel 27 opens the profile form, screen 16.
                    pushState((byte)16, true);
                } else if (command == commandSet.commands[21]) {
                    navigator.hidePopup(messagePopup);
                    // commands[21] from the request notice opens the first request on screen 14.
                    showRequestDetails(controller.getFirstContactRequest());
                } else if (command != commandSet.commands[14] && (command != commandSet.commands[3] || panel.id != 40)) {
                    if (command == commandSet.commands[3] && panel.id == 18) {
                        declineRequest(controller.getFirstContactRequest());
                    } else if (command == commandSet.commands[3] && panel.id == 75) {
                        ignoreRequest(controller.getFirstContactRequest());
                    } else if (command == commandSet.commands[9]) {
                        navigator.hidePopup(messagePopup);
                        if (lastEntry.hasDetails()) {
                            controller.blockContact(lastEntry.identity.registerName);
                        } else {
                            controller.blockContact(lastEntry.label);
                        }
                    } else if (command == commandSet.commands[10]) {
                        navigator.hidePopup(messagePopup);
                    } else if (command == commandSet.commands[3] && panel.id == 31) {
                        pushState((byte)17, true);
                    } else if (command == commandSet.commands[3] && panel.id == 52) {
                        controller.denyContact(((ListItem) optionsMenu.source).label);
                        navigator.hidePopup(this.optionsPopup);
                    } else if (command == commandSet.commands[22]) {
                        // Build the form's menu once, then show it
                        if (!this.optionsPopup.visible) {
                            controller.getOptionsEntries().clearItems();
                            optionsCursor.setPosition(0);
                            optionsMenu.buildInto(controller.getOptionsEntries(), optionsCursor, 0);
                            // Entries 40, 18 and 75 come back to this method as acceptRequest,
                            // declineRequest and ignoreRequest.
                            controller.getOptionsEntries().addItem(commandSet.primaryPanels[0].createItem(40, (short)23, true));
                            controller.getOptionsEntries().addItem(commandSet.primaryPanels[1].createItem(18, (short)212, true));
                            controller.getOptionsEntries().addItem(commandSet.primaryPanels[2].createItem(75, (short)213, true));
                            this.optionsPopup.visible = true;
                            navigator.showPopup(this.optionsPopup);
                        }
                        commandSet.buildMenuCommands();
                    } else if (command == commandSet.commands[2] && this.messagePopup.visible
                            && messagePanel.style == 1 && messagePanel.textId == 134) {
                        // Cancelling during wait dialog 134 clears timer 11.
                        Timers.setStartTime(11, 0L);
                        navigator.hidePopup(messagePopup);
                    } else if (command == commandSet.commands[2] && messagePanel.style == 1
                            && !this.optionsPopup.visible && messagePanel.textId == 60) {
                        // Cancelling during dialog 60 with no options open stops the member number
                        // request.
                        navigator.hidePopup(messagePopup);
                        controller.cancelMemberNumberRequest();
                    } else if (command == commandSet.commands[2] && messagePanel.style == 0
                            && this.optionsPopup.visible && messagePanel.primaryCommand == commandSet.commands[22]) {
                        navigator.hidePopup(this.optionsPopup);
                        commandSet.buildMenuCommands();
                    } else if (command == commandSet.commands[2] && this.messagePopup.visible
                            && messagePanel.textId == 20) {
                        // Cancelling during sign-in wait text 20 leaves the sign-in.
                        cancelSignIn();
                    } else if (command == commandSet.commands[3] && panel.id == 16 && dataSource != null) {
                        // A contact request is sent with an empty message (addContact), and the
                        // notice names its label.
                        controller.addContact(((ListItem) dataSource).label, "");
                        messagePanel.setTextItemFull(UiResources.format((short)144, ((ListItem) dataSource).label, null, null),
                                (short)15, 0, true, commandSet.commands[1], null, null, 0, -1);
                        navigator.showPopup(messagePopup);
                    }
                } else {
                    acceptRequest(controller.getFirstContactRequest());
                }
            } else if (optionsMenu.source != null || itemList.getSelectedItem() != null) {
                controller.setCurrentFromEntry(optionsMenu.source != null ? (ListItem) optionsMenu.source : (ListItem) itemList.getSelectedItem());
                currentSelection = controller.getCurrentChat();
                pushState((byte)11, true);
            }
        } else if (controller.isActive()) {
            ListItem item = (ListItem) optionsMenu.source;
            if (item == null) {
                item = (ListItem) itemList.getSelectedItem();
            }
            if (item != null && item.identity.isComplete()) {
                showCallingUnavailable();
            } else if (item != null && navigator.getSelectedItem() instanceof ScrollList) {
                String telUri = null;
                try {
                    if (item.type == 10) {
                        controller.requestCall(item.identity.phoneNumber, true);
                        messagePanel.setImageItem((short)134, (short)0, 1, commandSet.commands[2], null, null, 2, -1);
                        navigator.showPopup(messagePopup);
                    } else if ((telUri = controller.buildTelUri(item.id)) != null) {
                        openLink(telUri);
                    } else {
                        messagePanel.setImageItem((short)120, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
                        navigator.showPopup(messagePopup);
                    }
                }
                catch (Exception e) {
                    showMessage(telUri);
                }
            }
        } else {
            // Without an active controller the call is refused with dialog 120.
            messagePanel.setImageItem((short)120, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
            navigator.showPopup(messagePopup);
        }
        restoreSelection = false;

    }




   private void acceptRequest(ActionItem item) {
      // optionsPopup is hidden before messagePopup is shown, so only one of the two popups is up.
      navigator.hidePopup(optionsPopup);
      if (item != null) {
         // The contact is allowed, the notice is built, the pending request is removed and the
         // item is recorded as answered, all before the popup shows.
         controller.allowContact(item.login);

         messagePanel.setTextItemFull(UiResources.format((short) 88, item.login, null, null), (short) 50, 0, true,
         commandSet.commands[1], null, null, 2, -1);

         controller.removeContactRequest(item.login);

         controller.getAnsweredRequests().addEntry(item);
         navigator.showPopup(messagePopup);

         // close the selection screen if it is still open
         if (state[0] == 14) {
            // On the details screen, its input is discarded and the screen below returns.
            popState(false);
         }
      }

   }

   private void declineRequest(ActionItem item) {
      navigator.hidePopup(optionsPopup);

      if (item != null) {
         controller.denyContact(item.login);
         // The item is kept in pendingItem. Unlike acceptRequest, this denies the contact and keeps
         // the request (no removeContactRequest).
         pendingItem = item;
         // Notice 89 carries commands[9] and [10]. onBlockPromptCommand answers them using
         // pendingItem.
         messagePanel.setTextItem(UiResources.format((short) 89, item.login, null, null), (short) 32, 0,
          commandSet.commands[9], commandSet.commands[10], null, 8, -1);
         controller.getAnsweredRequests().addEntry(item);
         navigator.showPopup(messagePopup);

         if (state[0] == 14) {
            popState(false);
         }
      }
   }

   /**
    * Removes the item from the answered list and from the pending requests. No allow, deny or
    * block call is made.
    */
   private void ignoreRequest(ActionItem item) {
      navigator.hidePopup(optionsPopup);
      navigator.hidePopup(messagePopup);
      if (item != null) {
         controller.getAnsweredRequests().removeEntry(item);
         controller.removeContactRequest(item.login);
      }

   }

   private void signOut() {
      // The timer is cleared first, and lastPassword is set to null only after the call is resumed and
      // the flag and empty text are sent.
      Timers.resetTimer(null);
      navigator.hidePopup(optionsPopup);
      // Text id 180 lets onSignedOut close this popup later.
      messagePanel.setImageItem((short) 180, (short) 0, 1, null, null, null,0, -1);
      navigator.showPopup(messagePopup);
      titleBar.setFlagOff((short) -1);
      controller.signOut();
      // The sign-in mode falls back to 1 and the stored password is emptied, so start no longer
      // signs in on its own.
      controller.setSignInMode((byte) 1);
      controller.savePassword("");
      lastPassword = null;
   }

   private void showStatusMenu() {
      controller.getSubMenuEntries().clearItems();
      int presence = controller.getProfile().level;
      // Each of the four options is marked selected when the own presence matches its code: 2, 3,
      // 5 or 6.
      controller.getSubMenuEntries().addItem(
            commandSet.secondaryPanels[0].createItem(53,
                  (short) 53, 2, presence == 2, true));
      controller.getSubMenuEntries().addItem(
         commandSet.secondaryPanels[1].createItem(70,
            (short) 54, 3,
            presence == 3, true));

      controller.getSubMenuEntries().addItem(
            commandSet.secondaryPanels[2].createItem(
                  61, (short) 56, 5, presence == 5, true));
      controller.getSubMenuEntries().addItem(
            commandSet.secondaryPanels[3].createItem(
                  56, (short) 57, 6, presence == 6, true));

      // The submenu is built from the shared queue with statusMenuCursor and layout 1.
      subMenu.buildInto(controller.getSubMenuEntries(), statusMenuCursor, 1);

      statusMenuCursor.setPosition(0);

      navigator.showPopup(subMenuPopup);

      // preselect the entry that is marked as selected
      for (int i = 0; i < subMenu.getItemCount(); i++) {
         // Example: presence 5 marks the third entry, so focus goes to item 2. With no match,
         // nothing is focused.
         if (commandSet.secondaryPanels[i].selected) {
            subMenu.focusItem(i);
            return;
         }
      }
   }

   private void showContactMenu() {

      // lastEntry keeps this contact so the later block and deny commands act on it.
      ListItem listItem = (ListItem) optionsMenu.source;
      lastEntry = (ListItem) optionsMenu.source;
      controller.getSubMenuEntries().clearItems();
      subMenu.buildInto(controller.getSubMenuEntries(), subMenuCursor, 1);
      // Types 9 and 11 get the panel 4 entry (36) at the top; every other non-negative type gets
      // panel 4's entry 15 at the end, so panel 4 is never listed twice.
      if (listItem != null && listItem.type >= 0 && (listItem.type == 9 ||
         listItem.type == 11)) {
         controller.getSubMenuEntries().addItem(
            commandSet.secondaryPanels[4].createItem(36,
               (short) 110, true));
      }

      // Entry 28 (screen 6 in onContactsCommand) is listed for every contact. Entry 26 (details)
      // needs a non-negative type that is not read-only, and entry 30 (removal prompt) any
      // non-negative type.
      controller.getSubMenuEntries().addItem(
            commandSet.secondaryPanels[1].createItem(
                  28, (short) 31, true));

      if (listItem != null && listItem.type >= 0 && !listItem.isReadOnly()) {
         controller.getSubMenuEntries().addItem(
               commandSet.secondaryPanels[0].createItem(
                     26, (short) 68, true));
      }

      if (listItem != null && listItem.type >= 0) {
         controller.getSubMenuEntries().addItem(
               commandSet.secondaryPanels[3].createItem(
                     30, (short) 34, true));

         if (listItem.type != 9 && listItem.type != 11) {
            controller.getSubMenuEntries().addItem(
               commandSet.secondaryPanels[4].createItem(15,
                     (short) 50, true));
         }

      }

      subMenuCursor.setPosition(0);
      navigator.showPopup(subMenuPopup);
   }

   /**
    * Entry 27 opens the profile form on screen 16, and entry 17 requests the member number.
    */
   private void showAccountMenu() {
      controller.getSubMenuEntries().clearItems();
      subMenu.buildInto(controller.getSubMenuEntries(), subMenuCursor, 1);
      // The two branches differ only in the last argument, which follows the profile's active flag.
      if (controller.getProfile().active) {
         controller.getSubMenuEntries().addItem(
               commandSet.secondaryPanels[0].createItem(27,
                     (short) 108, true));
      } else {
         controller.getSubMenuEntries().addItem(
               commandSet.secondaryPanels[0].createItem(27,
                     (short) 108, false));
      }
      controller.getSubMenuEntries().addItem(
            commandSet.secondaryPanels[1].createItem(17,
                  (short) 59, true));
      subMenuCursor.setPosition(0);
      navigator.showPopup(subMenuPopup);
   }

   private void showRequestDetails(ActionItem item) {
      if (item != null && item.login != null) {
         // The request is removed from the pending list before its details open.
         controller.removeContactRequest(item.login);
         currentSelection = item;
         // 0x0E is 14, the value acceptRequest and declineRequest look for in state[0]; currentSelection is
         // set first so it is in place when that screen is pushed.
         pushState((byte) 0x0E, false);
      }

   }

   /**
    * Only for a complete identity: entry 57 with the label, then one entry for each non-empty
    * home, office or mobile number (ids 58, 59 and 60).
    */
   private void showCallMenu() {
      ListItem item = (ListItem) itemList.getSelectedItem();
      if (item != null && item.identity.isComplete()) {
         controller.getSubMenuEntries().clearItems();
         controller.getSubMenuEntries().addItem(
               commandSet.secondaryPanels[0].createLabeledItem(57,
                     item.label, 49, true));
         if (item.identity.homePhone != null && item.identity.homePhone.length() > 0) {
            controller.getSubMenuEntries().addItem(
                  commandSet.secondaryPanels[1].createLabeledItem(58,
                        item.identity.homePhone, 47, true));
         }
         if (item.identity.officePhone != null && item.identity.officePhone.length() > 0) {
            controller.getSubMenuEntries().addItem(
                  commandSet.secondaryPanels[2].createLabeledItem(59,
                        item.identity.officePhone, 46, true));
         }
         if (item.identity.mobilePhone != null && item.identity.mobilePhone.length() > 0) {
            controller.getSubMenuEntries().addItem(
                  commandSet.secondaryPanels[3].createLabeledItem(60,
                        item.identity.mobilePhone, 48, true));
         }

         subMenu.buildInto(controller.getSubMenuEntries(), callMenuCursor, 1);

         callMenuCursor.setPosition(0);
         navigator.showPopup(subMenuPopup);
      }
   }

   /**
    * Element events on screen 2, chosen by kind and source.
    */
   protected final void onContactsEvent(Element item) {

      ContactList contacts;

      // Kind 4 from the filter field narrows the list to the text. The type filters are skipped
      // while refreshContacts holds the lock.
      if (item.kind == 4 && item.source == firstField) {
         if (firstField.getLength() > 0) {
            contacts = this.controller.getContacts();
            if (!itemList.locked) {
               contacts.addHandler(typeFilter, 99, true, true);
               contacts.addHandler(typeFilter, -12, true, false);
            }
            contacts.addHandler(nameFilter, firstField.getText(), false, false);
            itemList.resetScroll();
            navigator.markItemDirty(itemList);
         }
      } else if (item.kind == 8 && item.source == firstField) {
         // Kind 8 reapplies the type filters. An empty field is removed, which restores the full
         // list.
         contacts = this.controller.getContacts();
         contacts.addHandler(typeFilter, 99, true, true);
         contacts.addHandler(typeFilter, -12, true, false);
         if (firstField.getLength() > 0) {
            contacts.addHandler(nameFilter, firstField.getText(), false, false);
            itemList.resetScroll();
            navigator.markItemDirty(itemList);
         } else {
            firstField.clearText();
            navigator.removeItem(firstField);
            itemList.emptyTextId = -1;
            navigator.markSelectedDirty();
         }
      } else if (item.kind == 0 && item.source == itemList) {
         ListItem listItem;
         if (navigator.containsItem(firstField)) {
            navigator.removeItem(firstField);
         }
         navigator.hidePopup(optionsPopup);
         navigator.hidePopup(subMenuPopup);
         listItem = (ListItem) itemList.getSelectedItem();
         // Items of type 9 or 11 are ignored here. With volume 0, getCallsOffered() == 1 takes
         // precedence over the read-only check; with a non-zero volume, only items that are not
         // read-only are acted on.
         if (listItem != null && listItem.type != 9 && listItem.type != 11) {
            if (controller.getVolume() == 0) {
               if (controller.getCallsOffered() == 1) {
                  this.onContactsCommand(commandSet.commands[28], null);
               } else if (!listItem.isReadOnly()) {
                  this.onContactsCommand(commandSet.commands[44], null);
               } else {
                  messagePanel.setImageItem((short) 120,
                        (short) 1, 0, commandSet.commands[1], null, null,0, -1);
                  navigator.showPopup(messagePopup);
               }
            } else if (!listItem.isReadOnly()) {
               this.onContactsCommand(commandSet.commands[44], null);
            }
         }
      } else if (item.kind == 6 && item.source == optionsMenu) {
         // The selected panel's id chooses the submenu: 2 main, 65 item, 66 toggle, and 3
         // fields, the last only while the panel is enabled.
         if (((CommandPanel) optionsMenu.getSelectedItem()).id == 2) {
            showStatusMenu();
         } else if (((CommandPanel) optionsMenu.getSelectedItem()).id == 65) {
            showContactMenu();
         } else if (((CommandPanel) optionsMenu.getSelectedItem()).id == 66) {
            showAccountMenu();
         } else if (((CommandPanel) optionsMenu.getSelectedItem()).id == 3 && ((CommandPanel) optionsMenu.getSelectedItem()).enabled) {
            showCallMenu();
         }
      } else if (item.kind == 7 && item.source == subMenu) {
         navigator.hidePopup(subMenuPopup);
      } else if (item.kind == 5 && item.source == messagePanel && messagePopup.visible) {
         navigator.hidePopup(messagePopup);
         showContactRequest();
      } else if (item.kind == 10) {
         // Kinds 10 and 11 jump to the first and last rows. With 12 rows, kind 11 selects index
         // 11.
         itemList.setSelectedIndex(0);
         navigator.markItemDirty(itemList);
      } else if (item.kind == 11) {
         itemList.setSelectedIndex(itemList.getItemCount() - 1);
         navigator.markItemDirty(itemList);
      }
   }

   /**
    * commands[11] leaves the screen and saves its input.
    */
   protected final void onHelpCommand(Command command) {
      if (command == commandSet.commands[11]) {
         popState(true);
      }
   }

   /**
    * commands[11] and panel 39 pop the screen. Panel 3 or commands[28] place a call to
    * firstField's text.
    */
   protected final void onDialCommand(Command command, CommandPanel panel) {
      if (command == commandSet.commands[11]) {
         popState(true);
      } else if (command == commandSet.commands[3] && panel.id == 39) {
         popState(true);
      } else if (command == commandSet.commands[28]
         || command == commandSet.commands[3] && panel.id == 3) {
         navigator.hidePopup(optionsPopup);
         // An empty number shows dialog 40. Otherwise requestCall runs and wait dialog 134 appears
         // with commands[2].
         if (firstField.getLength() < 1) {
            messagePanel.setImageItem((short) 40,(short) 1, 0, commandSet.commands[1], null,null, 0, -1);
            navigator.showPopup(messagePopup);
         } else {
            controller.requestCall(firstField.getText(), false);
            messagePanel.setImageItem((short) 134, (short) 0, 1,
                  commandSet.commands[2], null, null, 2, -1);
            navigator.showPopup(messagePopup);
         }
      } else if (command == commandSet.commands[4]) {
         navigator.hidePopup(messagePopup);
         // Slot 21 gets the number and an empty name. Screen 7 reads [0] into its number field and
         // [1] into its name field, and screen 4's input is discarded.
         savedStates.put(new Integer(21),new Object[] { firstField.getText(), "" });
         pushState((byte) 7, false);
      } else if (command == commandSet.commands[5]) {
         navigator.hidePopup(messagePopup);
      } else if (command == commandSet.commands[6]) {
         if (navigator.getSelectedItem() instanceof MultiTapTextField) {
            ((MultiTapTextField) navigator.getSelectedItem()).backspace();
         }
      } else if (command == commandSet.commands[3] && panel.id == 8) {
         pushState((byte) 10, true);
      } else if (command == commandSet.commands[3] && panel.id == 1) {
         pushState((byte) 3, true);
      } else if (command == commandSet.commands[3] && panel.id == 7) {
         signOut();
      }

   }

   protected final void onTermsCommand(Command command, CommandPanel item) {
      // commands[14] and commands[3] on panel 40 do the same thing. mode is set before
      // screen 20 is pushed.
      if (command == commandSet.commands[14]) {
         controller.rollback();
         mode = 1;
         pushState((byte) 20, true);
      } else if (command == commandSet.commands[3] && item != null && item.id == 40) {
         controller.rollback();
         mode = 1;
         pushState((byte) 20, true);
      } else if (command == commandSet.commands[15]) {
         // commands[15] asks to quit with dialog 135. Its commands[5] goes to screen 5, and its
         // commands[4] runs checkExit.
         messagePanel.setImageItem((short) 135, (short) 63, 0, commandSet.commands[5], commandSet.commands[4],null, 5, -1);
         navigator.showPopup(messagePopup);

      } else if (command == commandSet.commands[5]) {
         navigator.hidePopup(messagePopup);
         pushState((byte) 5, true);

      } else if (command == commandSet.commands[4]) {
         checkExit();
      }
   }

   /**
    * Walks screen 15 through its texts. commands[14] sets subState 1, then commands[30] moves it
    * to 2 and then 3, and each rebuild shows the next text. At 3, commands[30] does nothing.
    * Example: 1 shows 234, 2 shows 237, 3 shows 238.
    */
   protected final void onIntroCommand(Command command) {

      if (command == commandSet.commands[14]) {
         controller.rollback();
         subState = 1;
         pushState((byte) 15, true);

      } else if (command == commandSet.commands[18]) {
         messagePanel.setImageItem((short) 135, (short) 63, 0, commandSet.commands[5], commandSet.commands[4],null, 15, -1);
         navigator.showPopup(messagePopup);

      } else if (subState == 1 && command == commandSet.commands[30]) {
         subState = 2;
         pushState((byte) 15, true);

      } else if (subState == 2 && command == commandSet.commands[30]) {
         subState = 3;
         pushState((byte) 15, true);

      } else if (command == commandSet.commands[27] || command == commandSet.commands[34]) {
         // commands[27] or [34] leave for screen 20 in mode 1.
         mode = 1;
         pushState((byte) 20, true);

      } else if (command == commandSet.commands[5]) {
         navigator.hidePopup(messagePopup);

      } else if (command == commandSet.commands[4]) {
         checkExit();
      }
   }

   /**
    * Accepting clears all three registration slots so screen 26 starts empty. Declining returns to
    * screen 22.
    */
   protected final void onAccountTermsCommand(Command command) {
      if (command == commandSet.commands[14]) {
         discardState(26);
         discardState(27);
         discardState(28);
         pushState((byte) 26, true);

      } else if (command == commandSet.commands[15]) {
         pushState((byte) 22, true);
      }
   }

   /**
    * commands[11] returns to screen 2, and commands[3] opens the screen of the focused button.
    */
   protected final void onAddContactCommand(Command command) {
      if (command == commandSet.commands[11]) {
         pushState((byte) 2, true);

      } else if (command == commandSet.commands[3]) {
         if (navigator.getSelectedItem() == firstButton) {
            pushState((byte) 24, true);

         } else if (navigator.getSelectedItem() == lastButton) {
            pushState((byte) 7, true);

         } else if (navigator.getSelectedItem() == searchButton) {
            pushState((byte) 17, true);

         } else if (navigator.getSelectedItem() == emailForm) {
            pushState((byte) 21, true);
         }
      }

   }

   protected final void onAddContactEvent(Element e) {
      if (e.source == firstButton) {
         pushState((byte) 24, true);

      } else if (e.source == lastButton) {
         pushState((byte) 7, true);

      } else if (e.source == searchButton) {
         pushState((byte) 17, true);

      } else if (e.source == emailForm) {
         // This event pushes 21 with false, while the matching command in onAddContactCommand passes
         // true.
         pushState((byte) 21, false);
      }
   }

    private ScrollTextView previewScreen;


    /**
     * Set at startup and when the settings are saved: true for alert mode 1 (Off), false for any
     * other value.
     */
    private boolean alertMuted;

    /**
     * Handler for the edit screen: validates the entered name and adds it as a contact.
     *
     * @param aCommand The command that was selected
     */
    protected final void onAddByNameCommand(Command aCommand)
    {
        // EDIT SCREEN: Cancel - return to the previous screen:
        if (aCommand == commandSet.commands[2])
        {
            popState(false);
        }
        // EDIT SCREEN: OK - validate the name and add the contact:
        else if (aCommand == commandSet.commands[45])
        {
            // No name was entered:
            if ((firstField.getText() == null)
                    || (firstField.getText().equals("")))
            {
                // Error msg. and return to edit entries.
                messagePanel.setImageItem((short) 44, (short) 1, 0,
                        commandSet.commands[1], null, null, 24, -1);
                navigator.showPopup(messagePopup);
                return;
            }
            // Example: "user.one!" passes, since '!' is 33. "us er" fails on the space (32), and
            // "9lives" fails on its first character.
            boolean goodname = true;
            String name = firstField.getText();
            if (name != null)
            {
                if (name.length() < 1)
                {
                    goodname = false;
                    messagePanel.setImageItem((short) 27, (short) 1, 0,
                            commandSet.commands[1], null, null, 0, -1);
                }
                else if (name.length() > 150)
                {
                    goodname = false;
                    messagePanel.setImageItem((short) 95, (short) 1, 0,
                            commandSet.commands[1], null, null, 0, -1);
                }
                else
                {
                    char first = name.charAt(0);
                    // The first character must be a letter:
                    if ((first < 'A' || first > 'Z') && (first < 'a' || first > 'z'))
                    {
                        goodname = false;
                        messagePanel.setImageItem((short) 97, (short) 1, 0,
                                commandSet.commands[1], null, null, 0, -1);
                    }
                    else
                    {
                        for (int k = 1,  len = name.length(); k < len; k++)
                        {
                            char ch = name.charAt(k);
                            // The remaining characters must be in the range '!'..'\u007f':
                            if ((ch >= 33) && (ch <= 127))
                            {
                                continue;
                            }
                            else
                            {
                                goodname = false;
                                messagePanel.setImageItem((short) 97, (short) 1, 0,
                                        commandSet.commands[1], null, null, 0, -1);
                                break;
                            }
                        }
                    }
                }
            }
            if (!goodname)
            {
                navigator.showPopup(messagePopup);
                return;
            }
            // The name is already in the list:
            if (controller.containsEntry(firstField.getText().trim(), 0))
            {
                messagePanel.setTextItem(
                        UiResources.format((short) 86, firstField.getText(), null, null), (short) 1,
                        0, commandSet.commands[1], null, null, 24, -1);
                navigator.showPopup(messagePopup);
                return;
            }
            // Don't allow the user to enter his own login:
            else if (firstField.getText().trim().equals(controller.getLogin()))
            {
                messagePanel.setImageItem((short) 93, (short) 1, 0,
                        commandSet.commands[1], null, null, 24, -1);
                navigator.showPopup(messagePopup);
                return;
            }
            // The input is OK and not in the list yet, so add it.
            else
            {
                // restoreSelection is cleared before addContact is called.
                restoreSelection = false;
                // secondField's text, or "" when it is null, goes with the request.
                controller.addContact(firstField.getText().trim(), (secondField.getText() != null) ? secondField.getText() : "");

                messagePanel.setTextItemFull(UiResources.format((short) 144, firstField.getText(), null, null),
                        (short) 15, 0, true, commandSet.commands[1], null,
                        null, 0, -1);
                navigator.showPopup(messagePopup);
                // Screen 24's input is discarded on the return to the list.
                pushState((byte) 2, false);
            }
        }
        else if (aCommand == commandSet.commands[3])
        {
            navigator.hidePopup(messagePopup);
        }
        else if (aCommand == commandSet.commands[1])
        {
            navigator.hidePopup(messagePopup);
        }
    }

    /**
     * Handler for the add-contact screen: validates the entered phone number and sends an invite.
     *
     * @param aCommand The command that was selected
     */
    protected final void onAddByNumberCommand(Command aCommand)
    {
        // EDIT SCREEN: Cancel - return to the previous screen:
        if (aCommand == commandSet.commands[2])
        {
            popState(false);
        }
        // EDIT SCREEN: OK - validate the phone number and send an invite:
        else if (aCommand == commandSet.commands[45])
        {
            if (firstField != null)
            {
                boolean goodNumber = true;
                String number = firstField.getText();
                // length - 1 < 7 rejects numbers with fewer than 8 characters. Example: "1234567"
                // (7) fails, "12345678" (8) passes, and 101 characters fail.
                if ((number.length() - 1 < 7) || (number.length() > 100))
                {
                    messagePanel.setImageItem((short) 121, (short) 1, 0,
                            commandSet.commands[1], null, null, 0, -1);
                    goodNumber = false;
                }
                else
                {
                    // No spaces are allowed after the first character:
                    for (int k = 1,  len = number.length(); k < len; k++)
                    {
                        char ch = number.charAt(k);
                        if (ch == ' ')
                        {
                            messagePanel.setImageItem((short) 121, (short) 1, 0,
                                    commandSet.commands[1], null, null, 0, -1);
                            goodNumber = false;
                            break;
                        }
                    }
                }
                if (goodNumber)
                {
                    // Search type 1 matches phone numbers here, whereas the edit screen checks
                    // type 0.
                    if (!controller.containsEntry(firstField.getText().trim(), 1))
                    {
                        restoreSelection = false;
                        // A name (secondField) that is blank after trimming is passed as null, not
                        // as an empty string.
                        if ((secondField.getText() != null) && (secondField.getText().trim().length() > 0))
                        {
                            controller.addPhoneContact(firstField.getText().trim(), secondField.getText().trim());
                        }
                        else
                        {
                            controller.addPhoneContact(firstField.getText().trim(), null);
                        }
                        // Screen 7's input is discarded on the return to the list.
                        pushState((byte) 2, false);
                        return;
                    }
                    // The phone number is already in the list:
                    messagePanel.setTextItem(
                            UiResources.format((short) 86, firstField.getText(), null, null), (short) 1,
                            0, commandSet.commands[1], null, null, 7, -1);
                    navigator.showPopup(messagePopup);
                    return;
                }
            }
            // When validation fails, or firstField is null, control falls through to here and the
            // popup text set below is the one shown: 44 for an empty field, otherwise 40.
            if (firstField != null && firstField.getLength() == 0)
            {
                messagePanel.setImageItem((short) 44, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
                navigator.showPopup(messagePopup);
                return;
            }
            messagePanel.setImageItem((short) 40, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
            navigator.showPopup(messagePopup);
        }
        else if (aCommand == commandSet.commands[1])
        {
            navigator.hidePopup(messagePopup);
        }
    }

    /**
     * Handler for the block prompt.
     *
     * @param aCommand The command that was selected
     */
    protected final void onBlockPromptCommand(Command aCommand)
    {
        // commands[9] blocks the contact and removes the request; commands[10] only removes the
        // request. Both clear pendingItem; commands[1] leaves it set.
        if (aCommand == commandSet.commands[9])
        {
            navigator.hidePopup(messagePopup);
            if (pendingItem != null)
            {
                controller.blockContact(pendingItem.login);
                controller.removeContactRequest(pendingItem.login);
            }
            pendingItem = null;
            showContactRequest();
        }
        else if (aCommand == commandSet.commands[10])
        {
            navigator.hidePopup(messagePopup);
            if (pendingItem != null)
            {
                controller.removeContactRequest(pendingItem.login);
            }
            pendingItem = null;
            showContactRequest();
        }
        else if (aCommand == commandSet.commands[1])
        {
            navigator.hidePopup(messagePopup);
            showContactRequest();
        }
    }

    /**
     * Handler for the settings form and its choice lists.
     *
     * @param aCommand The command that was selected
     */
    protected final void onSettingsCommand(Command aCommand, CommandPanel anItem)
    {
        // Choice list closed: apply the chosen value to the selected item.
        if (aCommand == commandSet.commands[3] && anItem.id == 62)
        {
            // Panel 62 comes from showLanguageChoice and panel 76 from handleChoiceEvent.
            // panel.index indexes languageCodes or signalValues, and the focused OptionItem takes
            // that value.
            navigator.hidePopup(optionsPopup);
            ((OptionItem) navigator.getSelectedItem()).selectString(UiResources.languageCodes[anItem.index]);
            return;
        }
        if (aCommand == commandSet.commands[3] && anItem.id == 76)
        {
            navigator.hidePopup(optionsPopup);
            ((OptionItem) navigator.getSelectedItem()).selectByte(UiResources.signalValues[anItem.index]);
            return;
        }
        else if (aCommand == commandSet.commands[2])
        {
            // commands[2] leaves settings and discards the saved choices.
            popState(false);
        }
        // Save the settings the user selected in the form.
        else if (aCommand == commandSet.commands[19])
        {
            // Sign-in mode 1 saves an empty password, and mode 2 saves the current password only
            // while active (otherwise just the mode); any other mode saves nothing.
            if (signInModeSelector.getSelectedByte() == 1)
            {
                controller.saveSignIn(null, "", null, signInModeSelector.getSelectedByte());
            }
            else if (signInModeSelector.getSelectedByte() == 2)
            {
                if(controller.isActive())
                {
                  controller.saveSignIn(null, controller.getPassword(), null, signInModeSelector.getSelectedByte());
                }
                else
                {
                  controller.setSignInMode(signInModeSelector.getSelectedByte());
                }
            }
            controller.setLanguage(languageSelector.getSelectedString());
            // The language is stored and loaded before the other settings are applied.
            loadLanguage(languageSelector.getSelectedString());
            // Map the selected code (1..4) to a level (0..3):
            int aLevel = -1;
            // A byte outside 1..4 that is not -1 still reaches setSignal below, with aLevel left
            // at -1.
            byte signal = signalSelector.getSelectedByte();
            if (signal != -1)
            {
                if (signal == 1)
                {
                    aLevel = 0;
                }
                else if (signal == 2)
                {
                    aLevel = 1;
                }
                else if (signal == 3)
                {
                    aLevel = 2;
                }
                else if (signal == 4)
                {
                    aLevel = 3;
                }
                // With an active profile, setSignal is called only when the level actually
                // changes; otherwise the code is applied unconditionally and the controller is
                // marked ready.
                if (controller.isActive() && controller.getProfile().active)
                {
                    if (controller.getProfile().level != aLevel)
                    {
                        controller.setSignal(aLevel, signal, true);
                    }
                }
                else
                {
                    controller.setSignal(-1, signal, false);
                    controller.setReady(true);
                }
            }
            controller.setAlertMode(alertSelector.getSelectedByte());
            if (alertSelector.getSelectedByte() == 1)
            {
                alertMuted = true;
            }
            else
            {
                alertMuted = false;
            }
            // Recording is switched on only when the alert mode just saved is 1 and the sort
            // choice is 0, before setSort stores it.
            if (controller.getAlertMode() == 1 && sortSelector.getSelectedByte() == 0)
            {
                controller.setRecording(true);
            }
            controller.setSort(sortSelector.getSelectedByte());
            controller.setVolume(volumeSelector.getSelectedByte());
            controller.setDateFormat(dateFormatSelector.getSelectedByte());
            controller.setMonthFormat(monthFormatSelector.getSelectedByte());
            // Refresh all lists to reflect the changes:
            for (int i = 0; i < controller.getChats().items.size(); i++)
            {
                Channel rec = controller.getChats().get(i);
                rec.refresh();
            }
            for (int i = 0; i < controller.getEvents().items.size(); i++)
            {
                ImageItem rec = (ImageItem) controller.getEvents().getItem(i);
                rec.layout(rec.posX, rec.posY);
            }
            for (int i = 0; i < controller.getAnsweredRequests().items.size(); i++)
            {
                controller.getAnsweredRequests().get(i);
            }
            // Dialog 145 is shown, then the screen pops without saving, so the next visit reads
            // the controller's values.
            messagePanel.setItem((short) 145, (short) 50, 0, true,
                    commandSet.commands[1], null, null, 0, -1, false);
            navigator.showPopup(messagePopup);
            popState(false);

        }
    }

    // Fills the choice list with the available values and shows it, focusing the selected entry.
    private void showLanguageChoice(boolean asChoiceList)
    {
        Queue elementList = controller.getOptionsEntries();
        elementList.clearItems();
        // The entry matching the selected item's value is marked; if the selected item is not an
        // OptionItem, the entry matching UiResources.current() is marked instead.
        if (navigator.getSelectedItem() instanceof OptionItem)
        {
            OptionItem item = (OptionItem) navigator.getSelectedItem();
            for (int i = 0; i < UiResources.languageNames.length; i++)
            {
                // The primaryPanels entries are reused as list items, so there must be at least as
                // many panels as UiResources.languageNames.
                elementList.addItem(commandSet.primaryPanels[i].createItem(62, UiResources.languageNames[i], i,
                        item.getSelectedString().equals(UiResources.languageCodes[i]), true));
            }
        }
        else
        {
            for (int i = 0; i < UiResources.languageNames.length; i++)
            {
                elementList.addItem(commandSet.primaryPanels[i].createItem(62, UiResources.languageNames[i], i,
                        UiResources.current().equals(UiResources.languageCodes[i]), true));
            }
        }
        // asChoiceList selects cursor mode 1 and layout 2. Otherwise mode 0 and layout 0 are used.
        if (asChoiceList)
        {
            optionsCursor.setMode(1);
            optionsMenu.buildInto(elementList, optionsCursor, 2);
        }
        else
        {
            optionsCursor.setMode(0);
            optionsMenu.buildInto(elementList, optionsCursor, 0);
        }
        navigator.showPopup(optionsPopup);
        // Focus goes to the first marked entry. With no match, none is focused.
        for (int i = 0; i < UiResources.languageNames.length; i++)
        {
            if (commandSet.primaryPanels[i].selected)
            {
                optionsMenu.focusItem(i);
                break;
            }
        }
    }

    // Opens the matching choice list when one of the option items is activated.
    protected final void handleChoiceEvent(Element aChoice)
    {
        if (aChoice.source == languageSelector && aChoice.kind == 0)
        {
            showLanguageChoice(true);
        }
        else if (aChoice.source == signalSelector && aChoice.kind == 0)
        {
            // Signal choices: each entry is marked when its value equals the selector's current
            // Byte. Panel id 76 brings the choice back to onSettingsCommand.
            Queue elementList = controller.getOptionsEntries();
            elementList.clearItems();
            for (int i = 0; i < UiResources.signalOptions.length; i++)
            {
                elementList.addItem(commandSet.primaryPanels[i].createItem(76, UiResources.signalOptions[i], i,
                        UiResources.signalValues[i] == ((Byte) signalSelector.getSelected()).byteValue(), true));
            }
            optionsCursor.setMode(1);
            optionsMenu.buildInto(elementList, optionsCursor, 2);
            navigator.showPopup(optionsPopup);
            for (int i = 0; i < UiResources.signalOptions.length; i++)
            {
                if (commandSet.primaryPanels[i].selected)
                {
                    optionsMenu.focusItem(i);
                    break;
                }
            }

        }
    }

    private boolean typeInMessage(int keyCode)
    {
        // A key is passed to the field only while it is editable and the current chat has more
        // than one member; otherwise false is returned and nothing is sent.
        if (firstField.isEditable() && controller.getCurrentChat().count() > 1)
        {
            return firstField.onKey(keyCode);
        }
        else
        {
            return false;
        }
    }

    // Handler for the chat screen (state 11) commands.
    protected final void onChatCommand(Command aCommand, CommandPanel anItem)
    {
        // Panel 40 feeds key code 48 through typeInMessage.
        if (aCommand == commandSet.commands[3] && anItem.id == 40)
        {
            typeInMessage(48);
            return;
        }
        else if (aCommand == commandSet.commands[11])
        {
            // While chatView is in a layout pass, the command only stops that pass and
            // redraws it; saving is skipped.
            if (chatView.isBusy())
            {
                chatView.cancel();
                navigator.markItemDirty(chatView);
                return;
            }
            if (messagePopup.visible)
            {
                navigator.hidePopup(messagePopup);
            }
            // closeChat acts only in state 11, so outside that state this command just hides the
            // main popup.
            closeChat();
            return;
        }
        else if (aCommand == commandSet.commands[3] && anItem.id == 39)
        {
            // The chat is dropped and state 19 is pushed only in state 11.
            if (state[0] == 11)
            {
                controller.dropCurrentChat();
                pushState((byte) 19, true);
            }
            return;
        }
        else if (aCommand == commandSet.commands[3] && anItem.id == 20)
        {
            // Panels 20 and 21 open screens 12 and 13.
            pushState((byte) 12, true);
            return;
        }
        else if (aCommand == commandSet.commands[3] && anItem.id == 21)
        {
            pushState((byte) 13, true);
            return;
        }
        else if (aCommand == commandSet.commands[3] && anItem.id == 22)
        {
            // The chat's name is copied into secondField (the topic field) only when it is
            // non-null; otherwise the field keeps its previous text.
            if (controller.getCurrentChat().getName() != null)
            {
                secondField.setText(controller.getCurrentChat().getName());
            }
            secondField.onKey(-20);
            return;
        }
        else if (aCommand == commandSet.commands[3] && anItem.id == 24)
        {
            // Both popups are hidden before the confirmation is shown; its commands[4] leaves the
            // current chat and commands[5] only closes it.
            navigator.hidePopup(optionsPopup);
            navigator.hidePopup(subMenuPopup);
            messagePanel.setImageItem((short) 157, (short) 63, 0,
                    commandSet.commands[4], commandSet.commands[5],
                    null, 11, -1);
            navigator.showPopup(messagePopup);
            return;
        }
        // Delete the character at the cursor of the selected text field:
        else if (aCommand == commandSet.commands[6])
        {
            if (navigator.getSelectedItem() instanceof MultiTapTextField)
            {
                ((MultiTapTextField) navigator.getSelectedItem()).backspace();
            }
        }
        else if (aCommand == commandSet.commands[4])
        {
            // commands[4] from the leave confirmation leaves the current chat.
            navigator.hidePopup(messagePopup);
            controller.leaveCurrentChat();
        }
        else if (aCommand == commandSet.commands[5])
        {
            navigator.hidePopup(messagePopup);
        }
    }

    public final void onChatLoaded(boolean hasItems)
    {
        if (state[0] == 11)
        {
            // The popup is hidden only while timer 15 is not running. An empty chat then shows
            // notice 171.
            if (Timers.getStartTime(15) == 0L)
            {
                navigator.hidePopup(messagePopup);
            }
            if (!hasItems)
            {
                messagePanel.setImageItem((short) 171, (short) 59, 0,
                        commandSet.commands[1], null, null, 0, -1);
                navigator.showPopup(messagePopup);
            }
        }
        // chatView is redrawn in every state, not only in state 11.
        navigator.markItemDirty(chatView);
    }

    // Drops the current chat, hides messagePopup and returns to the previous state.
    public final void closeChat()
    {
        if (state[0] == 11)
        {
            controller.dropCurrentChat();
            navigator.hidePopup(messagePopup);
            popState(true);
        }
    }

    public final void closeCurrentScreen()
    {
        navigator.hidePopup(messagePopup);
    }

    /**
     * Contact kept from options panel 77 before screen 24 opens.
     */
    private ListItem fallbackItem;

    protected final void onEventListCommand(Command command, CommandPanel panel) {
        // Captured before any branch runs, so later edit commands (commands[2], panels 40, 18 and
        // 75 in onDetailsCommand) act on the item selected at this moment.
        currentSelection = itemList.getSelectedItem();

        if (command == commandSet.commands[11]) {
            popState(true);
        } else if (command == commandSet.commands[16]) {
            // commands[16] opens the selected Channel, and panel 42 opens the options menu's
            // Channel.
            controller.setCurrentChat((Channel) itemList.getSelectedItem());
            pushState((byte) 11, true);
        } else if (command == commandSet.commands[3] && panel.id == 42) {
            controller.setCurrentChat((Channel) optionsMenu.source);
            pushState((byte) 11, true);
        } else if (command == commandSet.commands[3] && panel.id == 71) {
            navigator.hidePopup(optionsPopup);
            // Panel 71 calls clearUnread on the controller.
            controller.clearUnread();
        } else if (command == commandSet.commands[3] && panel.id == 25) {
            navigator.hidePopup(optionsPopup);
            messagePanel.setImageItem((short) 98, (short) 17, 0, commandSet.commands[5], commandSet.commands[4], null, 19, -1);
            navigator.showPopup(messagePopup);
        } else if (command == commandSet.commands[5]) {
            navigator.hidePopup(messagePopup);
        } else if (command == commandSet.commands[4]) {
            navigator.hidePopup(messagePopup);
            // Removal depends on the runtime type of the selection. Any other type removes
            // nothing, but the popup is still closed and currentSelection cleared.
            if (itemList.getSelectedItem() instanceof Channel) {
                controller.removeChat((Channel) itemList.getSelectedItem());
            } else if (itemList.getSelectedItem() instanceof ImageItem) {
                ImageItem link = (ImageItem) itemList.getSelectedItem();
                // An ImageItem is removed by its key, and the list is told its selection changed.
                controller.removeEntry(link.key);
                commandSet.buildMenuCommands();
                itemList.selectionChanged = true;
            }
            currentSelection = null;
        } else if (command == commandSet.commands[41]) {
            navigator.hidePopup(optionsPopup);
            // A number is dialled directly only when getCallsOffered() is 1. Any other value shows
            // a message popup instead.
            if (controller.getCallsOffered() == 1) {
                ImageItem link = (ImageItem) itemList.getSelectedItem();
                controller.dialNumber(link.key);
            } else {
                messagePanel.setImageItem((short) 120, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
                navigator.showPopup(messagePopup);
            }
        } else if (command == commandSet.commands[3] && panel.id == 64) {
            navigator.hidePopup(optionsPopup);
            messagePanel.setImageItem((short) 172, (short) 57, 0, commandSet.commands[5], commandSet.commands[4], null, 19, -1);
            navigator.showPopup(messagePopup);
        } else if (command == commandSet.commands[3] && panel.id == 8) {
            pushState((byte) 10, true);
        } else if (command == commandSet.commands[3] && panel.id == 1) {
            pushState((byte) 3, true);
        } else if (command == commandSet.commands[3] && panel.id == 7) {
            signOut();
        } else if (command == commandSet.commands[3] && panel.id == 40) {
            // Panels 40 and 18 treat the options menu's source as an ActionItem.
            acceptRequest((ActionItem) optionsMenu.source);
        } else if (command == commandSet.commands[3] && panel.id == 18) {
            declineRequest((ActionItem) optionsMenu.source);
        } else if (command == commandSet.commands[21]) {
            showRequestDetails((ActionItem) itemList.getSelectedItem());
        }
    }

    protected final void onEventListEvent(Element element) {
        // Kind 0 opens the selected item, kind 4 rebuilds the menu, kind 10 selects the first row
        // and kind 11 the last.
        if (element.kind == 0 && element.source == itemList) {
            currentSelection = itemList.getSelectedItem();
            navigator.hidePopup(optionsPopup);
            if (itemList.getSelectedItem() != null) {
                if (itemList.getSelectedItem() instanceof Channel) {
                    controller.setCurrentChat((Channel) itemList.getSelectedItem());
                    pushState((byte) 11, true);
                } else if (itemList.getSelectedItem() instanceof ImageItem) {
                    // Unlike the commands[41] path, getCallsOffered() other than 1 does nothing
                    // here and shows no popup.
                    if (controller.getCallsOffered() == 1) {
                        ImageItem link = (ImageItem) itemList.getSelectedItem();
                        controller.dialNumber(link.key);
                    }
                }
            }
        } else if (element.kind == 4 && element.source == itemList) {
            commandSet.buildMenuCommands();
        } else if (element.kind == 10) {
            itemList.setSelectedIndex(0);
            navigator.markItemDirty(itemList);
        } else if (element.kind == 11) {
            itemList.setSelectedIndex(itemList.getItemCount() - 1);
            navigator.markItemDirty(itemList);
        }
    }

    protected final void onAddParticipantsCommand(Command command) {
        if (command == commandSet.commands[23]) {
            if (controller.getContacts() != null) {
                // commands[23] adds the picked members and returns, saving this screen's input.
                controller.addPickedMembers();
                popState(true);
            }
        } else if (command == commandSet.commands[7] || command == commandSet.commands[24]) {
            // Flips the autoJoin flag of the selected row. The menu is rebuilt and the screen
            // invalidated even when nothing was selected.
            if (itemList != null && (ListItem) itemList.getSelectedItem() != null) {
                if (((ListItem) itemList.getSelectedItem()).autoJoin) {
                    ((ListItem) itemList.getSelectedItem()).autoJoin = false;
                } else {
                    ((ListItem) itemList.getSelectedItem()).autoJoin = true;
                }
            }
            commandSet.buildMenuCommands();
            navigator.invalidate();
        } else if (command == commandSet.commands[11]) {
            popState(true);
        }
    }

    protected final void onItemToggled(Element element) {
        // Toggling is skipped while optionsPopup is visible, so presses meant for the popup leave
        // the autoJoin flags unchanged. This path does not rebuild the menu.
        if (!optionsPopup.visible && element.kind == 0 && (element.source instanceof ScrollList) && itemList != null && (ListItem) itemList.getSelectedItem() != null) {
            if (((ListItem) itemList.getSelectedItem()).autoJoin) {
                ((ListItem) itemList.getSelectedItem()).autoJoin = false;
            } else {
                ((ListItem) itemList.getSelectedItem()).autoJoin = true;
            }
        }
    }

    protected final void onParticipantsCommand(Command command, CommandPanel panel) {
        if (command == commandSet.commands[2]) {
            // commands[2] pops the screen unless a wait dialog is up with timer 11 running. In
            // that case it only clears the timer and closes the dialog.
            if (!messagePopup.visible || Timers.getStartTime(11) == 0L) {
                popState(true);
            } else {
                Timers.setStartTime(11, 0L);
                navigator.hidePopup(messagePopup);
            }
        } else if (command == commandSet.commands[3] && panel != null && panel.id == 28) {
            ListItem item;
            if ((item = (ListItem) itemList.getSelectedItem()) != null && item.identity.isComplete()) {
                // A contact with a phone number goes through callSelected (the screen-2 call
                // path). Otherwise a tel URI is built from the item id.
                callSelected();
            } else if (item != null) {
                navigator.hidePopup(optionsPopup);
                // Declared outside the try so the catch can show it. It is still null if
                // buildTelUri throws, and holds the URI if openLink throws.
                String telUri = null;

                try {
                    if ((telUri = controller.buildTelUri(item.id)) == null) {
                        messagePanel.setImageItem((short) 120, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
                        navigator.showPopup(messagePopup);
                    } else {
                        openLink(telUri);
                    }
                } catch (Exception ex) {
                    showMessage(telUri);
                }
            }
        } else if (command == commandSet.commands[3] && panel != null && panel.id == 57) {
            navigator.hidePopup(optionsPopup);
            navigator.hidePopup(subMenuPopup);
            if (navigator.getSelectedItem() instanceof ScrollList) {
                String telUri = null;

                try {
                    ListItem item;
                    if ((item = (ListItem) itemList.getSelectedItem()) == null) {
                        return;
                    }

                    if ((telUri = controller.buildTelUri(item.id)) == null) {
                        messagePanel.setImageItem((short) 120, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
                        navigator.showPopup(messagePopup);
                    } else {
                        openLink(telUri);
                    }
                } catch (Exception ex) {
                    showMessage(telUri);
                }
            }
        } else if (command == commandSet.commands[3] && panel != null && (panel.id == 58 || panel.id == 59 || panel.id == 60)) {
            navigator.hidePopup(optionsPopup);
            navigator.hidePopup(subMenuPopup);
            ListItem item;
            if ((item = (ListItem) itemList.getSelectedItem()) != null) {
                String phoneNumber = null;
                // Panel 58 takes the home phone, 59 the office phone and 60 the mobile. A null
                // number shows no popup.
                if (panel.id == 58) {
                    phoneNumber = item.identity.homePhone;
                }

                if (panel.id == 59) {
                    phoneNumber = item.identity.officePhone;
                }

                if (panel.id == 60) {
                    phoneNumber = item.identity.mobilePhone;
                }

                if (phoneNumber != null) {
                    controller.requestCall(phoneNumber, false);
                    messagePanel.setImageItem((short) 134, (short) 0, 1, commandSet.commands[2], null, null, 2, -1);
                    navigator.showPopup(messagePopup);
                }
            }
        } else if (panel != null && panel.id == 12) {
            // Panel 12 opens a chat with the selected contact, whatever the command.
            controller.setCurrentFromEntry((ListItem) itemList.getSelectedItem());
            pushState((byte) 11, true);
        } else if (command == commandSet.commands[3] && panel != null && panel.id == 26) {
            navigator.hidePopup(optionsPopup);
            detailsContact = (ListItem) itemList.getSelectedItem();
            currentSelection = detailsContact;
            // Kept separately so panel 36 in onDetailsCommand declines this exact contact.
            lastEntry = detailsContact;
            controller.requestContactDetails(detailsContact);
            messagePanel.setImageItem((short) 134, (short) 0, 1, commandSet.commands[2], null, null, 0, 9);
            navigator.showPopup(messagePopup);
        } else if (command == commandSet.commands[3] && panel != null && panel.id == 77) {
            // The options menu's contact is kept in fallbackItem, then screen 24 opens without
            // saving.
            fallbackItem = (ListItem) optionsMenu.source;
            navigator.hidePopup(optionsPopup);
            pushState((byte) 24, false);
        }

    }

    protected final void onParticipantsEvent(Element element) {
        // Kind 6 with options entry 28 starts a call, and kind 7 from the submenu closes the
        // submenu.
        if (element.kind == 6 && element.source == optionsMenu) {
            if (((CommandPanel) optionsMenu.getSelectedItem()).id == 28) {
                callSelected();
            }
        } else if (element.kind == 7 && element.source == subMenu) {
            navigator.hidePopup(subMenuPopup);
        }
    }

    /**
     * Panels 40 and 18 leave the screen inside acceptRequest and declineRequest. commands[2] and
     * panel 75 ignore the request and pop without saving.
     */
    protected final void onDetailsCommand(Command command, CommandPanel panel) {
        if (command == commandSet.commands[11]) {
            popState(true);
        } else if (command == commandSet.commands[3] && panel.id == 67) {
            navigator.hidePopup(optionsPopup);
        } else if (command == commandSet.commands[3] && panel.id == 15) {
            navigator.hidePopup(optionsPopup);
            if (itemList != null && detailsContact != null) {
                messagePanel.setTextItem(UiResources.format((short) 100, detailsContact.identity.getDisplayName(), null, null), (short) 17, 0, commandSet.commands[9], commandSet.commands[10], null, 2, -1);
                navigator.showPopup(messagePopup);
            }
        } else if (command == commandSet.commands[3] && panel.id == 36) {
            navigator.hidePopup(optionsPopup);
            if (itemList != null && lastEntry != null) {
                // Panel 36 denies lastEntry by its label.
                controller.denyContact(lastEntry.label);
            }
        } else if (command == commandSet.commands[3] && panel.id == 28) {
            navigator.hidePopup(optionsPopup);
            HeaderInfo info;
            if ((info = (HeaderInfo) itemList.getSelectedItem()) != null) {
                // Three outcomes: an address already present shows text 86, the user's own login
                // shows 93, and any other address is added as a contact with an empty message and
                // shows 144.
                if (controller.containsEntry(info.address, 0)) {
                    messagePanel.setTextItem(UiResources.format((short) 86, info.address, null, null), (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
                    navigator.showPopup(messagePopup);
                } else if (info.address.equals(controller.getLogin())) {
                    messagePanel.setImageItem((short) 93, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
                    navigator.showPopup(messagePopup);
                } else {
                    controller.addContact(info.address, "");
                    restoreSelection = false;
                    messagePanel.setTextItemFull(UiResources.format((short) 144, info.address, null, null), (short) 15, 0, true, commandSet.commands[1], null, null, 0, -1);
                    navigator.showPopup(messagePopup);
                }
            }
        } else if (command == commandSet.commands[2]) {
            ignoreRequest((ActionItem) currentSelection);
            popState(false);
        } else if (command == commandSet.commands[3] && panel.id == 40) {
            acceptRequest((ActionItem) currentSelection);
        } else if (command == commandSet.commands[3] && panel.id == 18) {
            declineRequest((ActionItem) currentSelection);
        } else if (command == commandSet.commands[3] && panel.id == 75) {
            ignoreRequest((ActionItem) currentSelection);
            popState(false);
        }
    }

    protected final void handleSaveCommand(Command command) {
        if (command == commandSet.commands[19]) {
            navigator.hidePopup(optionsPopup);
            Identity identity = controller.getProfile();
            // Unchanged fields stay null so only edited values are sent
            String[] user = new String[5];
            if (firstField.getText().trim().equals(identity.nickname)) {
                user[0] = null;
            } else {
                user[0] = firstField.getText().trim();
            }

            if (secondField.getText().trim().equals(identity.moodText)) {
                user[1] = null;
            } else {
                user[1] = secondField.getText().trim();
            }

            if (thirdField.getText().trim().equals(identity.city)) {
                user[2] = null;
            } else {
                user[2] = thirdField.getText().trim();
            }

            if (homepageField.getText().trim().equals(identity.homepage)) {
                user[3] = null;
            } else {
                user[3] = homepageField.getText().trim();
            }

            if (aboutField.getText().trim().equals(identity.about)) {
                user[4] = null;
            } else {
                user[4] = aboutField.getText().trim();
            }

            // Example: changing only the city gives {null, null, city, null, null}, so saveProfile
            // runs. With nothing changed, dialog 126 appears and screen 2 opens.
            if (user[0] == null && user[1] == null && user[2] == null && user[3] == null && user[4] == null) {
                messagePanel.setItem((short) 126, (short) 50, 0, true, commandSet.commands[1], null, null, 0, -1, false);
                navigator.showPopup(messagePopup);
                pushState((byte) 2, true);
            } else {
                controller.saveProfile(user);
                // Wait dialog 104 with commands[2]. onProfileSaved closes it and pops the screen.
                messagePanel.setImageItem((short) 104, (short) 0, 1, commandSet.commands[2], null, null, 16, -1);
                navigator.showPopup(messagePopup);
            }
        } else if (command == commandSet.commands[2] && messagePopup.visible) {
            navigator.hidePopup(messagePopup);
            // Cancelling the wait clears timer 6.
            Timers.setStartTime(6, 0L);
        } else if (command == commandSet.commands[2]) {
            pushState((byte) 2, false);
        }

    }

    // Handles menu commands and switches between the panels
    protected final void onSearchCommand(Command command) {
        storedEntry = null;
        // commands[2] is ignored while optionsPopup is visible.
        if (command == commandSet.commands[2] && !optionsPopup.visible) {
            if (messagePopup.visible) {
                // closeSearch reads kind and searchId before reset() clears them, so the two calls
                // cannot swap places.
                controller.closeSearch(controller.getSearch().kind, controller.getSearch().searchId);
                // The popup's textId shows which branch built it. 92 comes from the commands[47]
                // branch and clears the search; 106 comes from onSearchEvent and only sets
                // kind to -2.
                if (messagePanel.textId == 92) {
                    controller.getSearch().reset();
                } else if (messagePanel.textId == 106) {
                    controller.getSearch().kind = -2;
                }
                navigator.hidePopup(messagePopup);
                return;
            } else if (itemList.getSelectedItem() != null) {
                // With a result selected, cancel closes the search and rebuilds screen 17 empty.
                // With none selected, it returns to screen 6.
                controller.closeSearch(controller.getSearch().kind, controller.getSearch().searchId);
                controller.getSearch().reset();
                pushState((byte) 17, false);
                return;
            } else {
                controller.closeSearch(controller.getSearch().kind, controller.getSearch().searchId);
                controller.getSearch().reset();
                pushState((byte) 6, false);
                return;
            }
        } else if (command == commandSet.commands[6]) {
            if (navigator.getSelectedItem() instanceof MultiTapTextField) {
                ((MultiTapTextField) navigator.getSelectedItem()).backspace();
                return;
            } else {
                return;
            }
        } else if (command == commandSet.commands[47]) {
            // commands[47] clears the old search and starts a new one on firstField's text, behind
            // wait dialog 92.
            if (firstField.getText() != null) {
                controller.getSearch().reset();
                controller.startSearch(firstField.getText());
                messagePanel.setImageItem((short) 92, (short) 0, 1, commandSet.commands[2], null, null, 17, -1);
                navigator.showPopup(messagePopup);
            }
            commandSet.buildMenuCommands();
            return;
        } else if (command == commandSet.commands[45]) {
            // commands[45] keeps the selected result for screen 24's address field.
            storedEntry = (HeaderInfo) itemList.getSelectedItem();
            pushState((byte) 24, false);
            return;
        } else {
            return;
        }
    }

    /**
     * Ignored while the options menu is open. Kind 10 on a model of kind 3 keeps the selection in
     * storedEntry and asks for more results behind wait dialog 106.
     */
    protected final void onSearchEvent(Element element) {
        if (optionsPopup.visible) {
            return;
        }
        if (element.kind == 10 && ((ChannelState) itemList.model).kind == 3) {
            storedEntry = (HeaderInfo) itemList.getSelectedItem();
            controller.requestMoreResults(controller.getSearch().searchId);
            messagePanel.setImageItem((short) 106, (short) 0, 1, commandSet.commands[2], null, null, 17, -1);
            navigator.showPopup(messagePopup);
            commandSet.buildMenuCommands();
        }
    }

    protected final void onInformationCommand(Command command) {
        if (command == commandSet.commands[11]) {
            popState(true);
        }
    }

    /**
     * Commands of screen 20, driven by mode.
     */
    protected final void onStartCommand(Command command, CommandPanel panel) {
        if (command == commandSet.commands[3]) {
            if (panel != null && panel.id == 39) {
                return;
            }
            // Mode 0 sets and loads the chosen language, then goes to screen 15 or 5, as a preset
            // language does.
            if (mode == 0) {
                controller.setLanguage(UiResources.languageCodes[panel.index]);
                loadLanguage(UiResources.languageCodes[panel.index]);
                if (isEditing) {
                    pushState((byte) 15, true);
                    return;
                } else {
                    pushState((byte) 5, true);
                    return;
                }
            } else if (mode == 2) {
                byte signal;
                // A signal of -1 means nothing is applied. flush() and step 22 follow in every case.
                if ((signal = UiResources.languageSignals[panel.index]) != -1) {
                    controller.setSignal(-1, signal, false);
                    controller.setReady(true);
                }
                controller.flush();
                pushState((byte) 22, true);
                return;
            } else {
                return;
            }
        } else if (command == commandSet.commands[2]) {
            // commands[2] asks to quit with dialog 135 and commands[5] and [4].
            messagePanel.setImageItem((short) 135, (short) 63, 0, commandSet.commands[5], commandSet.commands[4], null, 20, -1);
            navigator.showPopup(messagePopup);
            return;
        } else if (command == commandSet.commands[5]) {
            navigator.hidePopup(messagePopup);
            // commands[5]: in mode 1 the store is flushed and screen 22 opens. Otherwise screen 20
            // is rebuilt.
            if (mode == 1) {
                controller.flush();
                pushState((byte) 22, true);
                return;
            } else {
                pushState((byte) 20, true);
                return;
            }
        } else if (command == commandSet.commands[4]) {
            navigator.hidePopup(messagePopup);
            // commands[4]: mode 1 moves to mode 2 and rebuilds screen 20 with the language list.
            // Modes 0 and 2 go to checkExit.
            if (mode == 1) {
                mode = 2;
                pushState((byte) 20, true);
                return;
            } else if (mode == 0 || mode == 2) {
                checkExit();
                return;
            } else {
                return;
            }
        } else if (command == commandSet.commands[1]) {
            // commands[1] flushes the store and opens screen 22.
            controller.flush();
            navigator.hidePopup(messagePopup);
            pushState((byte) 22, true);
            return;
        } else {
            return;
        }
    }

    protected final void onRegisterCommand(Command command) {
        if (command == commandSet.commands[11]) {
            discardState(26);
            discardState(27);
            discardState(28);
            pushState((byte) 22, false);
            return;
        } else if (command == commandSet.commands[17]) {
            boolean valid = true;
            String name = secondField.getText();
            // Names need 6 to 150 characters, a leading ASCII letter and then only letters, digits
            // and , - . _. Example: "abc12" is too short, "user_01" passes, and "user 01" fails
            // with 219.
            if (name == null || name.length() < 6) {
                messagePanel.setImageItem((short) 199, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
                valid = false;
            } else if (name.length() > 150) {
                messagePanel.setImageItem((short) 95, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
                valid = false;
            } else {
                // The first character must be a letter
                char ch;
                if ((ch = name.charAt(0)) < 'A' || ch > 'Z') {
                    if (ch < 'a' || ch > 'z') {
                        messagePanel.setImageItem((short) 218, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
                        valid = false;
                    }
                }
                if (valid) {
                    int i = 1;
                    for (int len = name.length(); i < len; i++) {
                        ch = name.charAt(i);
                        if ((ch >= 'A' && ch <= 'Z')
                                || (ch >= 'a' && ch <= 'z')
                                || (ch >= '0' && ch <= '9')
                                || ch == ',' || ch == '-' || ch == '.' || ch == '_') {
                            continue;
                        }
                        messagePanel.setImageItem((short) 219, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
                        valid = false;
                        break;
                    }
                }
            }
            if (valid) {
                pushState((byte) 27, true);
            } else {
                navigator.showPopup(messagePopup);
            }
            return;
        } else {
            return;
        }
    }

    // Suggests a handle built from the entered name while the handle field is still empty
    protected final void onTextChanged(Element element) {
        if (element.source == secondField && element.kind == 9 && firstField.getLength() > 0 && secondField.getLength() == 0) {
            // Example: "Blue Sky" suggests "blue.sky". A result over 150 characters is cut to 150.
            String handle = firstField.getText().toLowerCase().replace(' ', '.');
            if (handle.length() > 150) {
                handle = handle.substring(0, 150);
            }
            secondField.setText(handle);
        }
    }

    // Validates the entered text and its confirmation
    protected final void onSubmitCommand(Command command) {
        if (command == commandSet.commands[11]) {
            popState(true);
            return;
        } else if (command == commandSet.commands[17]) {
            boolean valid = true;
            String password = firstField.getText();
            String repeatedPassword = secondField.getText();
            // Both entries empty gives 220. A first entry under 4 characters gives 28 with "4",
            // over 256 gives 96, and a mismatch gives 189.
            if ((password == null || password.length() == 0) && (repeatedPassword == null || repeatedPassword.length() == 0)) {
                messagePanel.setImageItem((short) 220, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
                valid = false;
            } else if (password == null || password.length() < 4) {
                messagePanel.setTextItem(UiResources.format((short) 28, "4", null, null), (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
                valid = false;
            } else if (password.length() > 256) {
                messagePanel.setImageItem((short) 96, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
                valid = false;
            } else if (password.equals(repeatedPassword)) {
                int i = 1;
                int j = password.length();

                while (true) {
                    if (i >= j) {
                        break;
                    }
                    char ch;
                    // Characters from index 1 on must lie in 33..126, so a space after the first
                    // character fails with 221.
                    if ((ch = password.charAt(i)) < 33 || ch > 126) {
                        messagePanel.setImageItem((short) 221, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
                        valid = false;
                        break;
                    }
                    ++i;
                }
                // The password may not equal the user name kept in [1] of slot 26.
                if (valid && password.equals((String) ((Object[]) takeSavedState(26, false))[1])) {
                    messagePanel.setImageItem((short) 225, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
                    valid = false;
                }
            } else {
                messagePanel.setImageItem((short) 189, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
                valid = false;
            }

            if (valid) {
                // Valid input opens screen 28, saving screen 27.
                pushState((byte) 28, true);
            } else {
                navigator.showPopup(messagePopup);
            }

            return;
        } else {
            return;
        }
    }

    protected final void onAddressCommand(Command command, CommandPanel panel) {
        // commands[48] checks firstField's address form, then secondField's number, then sends the
        // registration.
        if (command == commandSet.commands[48]) {
            boolean valid = true;
            String email = firstField.getText();
            if (email == null || email.length() == 0) {
                messagePanel.setImageItem((short) 222, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
                valid = false;
            } else if (email != null
                    && email.length() >= 6
                    && email.length() <= 50) {
                boolean bad = false;
                if (email.indexOf('@') < 1) {
                    bad = true;
                }
                if (email.charAt(0) == '.' || email.charAt(email.length() - 1) == '.') {
                    bad = true;
                }
                if (email.indexOf('@') + 1 >= email.lastIndexOf('.')) {
                    bad = true;
                }
                if (email.length() - email.lastIndexOf('.') - 1 < 2) {
                    bad = true;
                }

                if (bad) {
                    messagePanel.setImageItem((short) 82, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
                    valid = false;
                }
            } else {
                messagePanel.setImageItem((short) 82, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
                valid = false;
            }

            if (valid) {
                String phoneNumber = secondField.getText();
                boolean validNumber = true;
                if (phoneNumber == null || phoneNumber.length() == 0) {
                    messagePanel.setImageItem((short) 47, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
                    validNumber = false;
                } else if (phoneNumber.length() < 4 || phoneNumber.length() > 20) {
                    messagePanel.setImageItem((short) 121, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
                    validNumber = false;
                }

                if (validNumber) {
                    controller.setShutdownRequested(false);
                    controller.requestMemberNumber(true);
                    messagePanel.setSpriteItem((short) 190, (short) 38, 0, commandSet.commands[2], null, null, 28, -1, true);
                    navigator.showPopup(messagePopup);
                    controller.setReconnectMode(false);
                    // The user name ([1] of slot 26) and the password ([0] of slot 27) come from
                    // the earlier forms, so both slots must exist.
                    Object[] accountData = (Object[]) takeSavedState(26, false);
                    Object[] passwordData = (Object[]) takeSavedState(27, false);
                    controller.sendRegistration((String) accountData[1], (String) passwordData[0], secondField.getText(), firstField.getText());
                    return;
                }
            }

            navigator.showPopup(messagePopup);
            return;
        } else if (command == commandSet.commands[3] && panel.id == 1) {
            pushState((byte) 3, true);
            return;
        } else if (command == commandSet.commands[3] && panel.id == 39) {
            popState(true);
            return;
        } else if (command == commandSet.commands[2]) {
            // Cancelling resets the timers with 18 passed, requests shutdown and drops the
            // connection, staying on this screen.
            Timers.resetTimer(new int[]{18});
            controller.setShutdownRequested(true);
            navigator.hidePopup(messagePopup);
            controller.dropConnection();
            return;
        } else if (command == commandSet.commands[3] && panel != null && panel.id == 8) {
            pushState((byte) 10, true);
            return;
        } else if (command == commandSet.commands[1]) {
            // commands[1] opens name-suggestion screen 23, then closes the dialog.
            pushState((byte) 23, true);
            navigator.hidePopup(messagePopup);
            return;
        } else {
            return;
        }
    }

    // Handles the form's panel selection and the focused menu item
    protected final void onWelcomeCommand(Command command, CommandPanel panel) {
        if (command == commandSet.commands[3] && panel != null && panel.id == 1) {
            pushState((byte) 3, true);
            return;
        } else if (command == commandSet.commands[3] && panel != null && panel.id == 8) {
            pushState((byte) 10, true);
            return;
        } else if (command == commandSet.commands[26]) {
            // The focused button decides: firstButton opens screen 1, and lastButton opens screen
            // 25.
            if (firstButton.isFocused()) {
                pushState((byte) 1, true);
            } else if (lastButton.isFocused()) {
                pushState((byte) 25, true);
                return;
            } else {
                return;
            }
        } else {
            return;
        }
    }

    protected final void onWelcomeEvent(Element element) {
        // Activation passes a null panel, so only the commands[26] branch can match.
        if (element.kind == 0 && element.source instanceof MenuItemView) {
            onWelcomeCommand(commandSet.commands[26], null);
        }
    }

    protected final void onSelectCommand(Command command) {
        // Writes the chosen suggestion into [1] of slot 26 in place, then pushes 26 without
        // saving, so the modified array is what screen 26 reads.
        if (command == commandSet.commands[3]) {
            ((Object[]) takeSavedState(26, false))[1] = ((HeaderInfo) itemList.getSelectedItem()).address;
            pushState((byte) 26, false);
            return;
        } else if (command == commandSet.commands[2]) {
            ((Object[]) takeSavedState(26, false))[1] = "";
            // commands[2] blanks the name and pushes 26 with saving, which stores screen 23's text
            // as a String in slot 23.
            pushState((byte) 26, true);
            return;
        } else {
            return;
        }
    }

    protected final void onListEvent(Element element) {
        if (element.kind == 0 && element.source == itemList) {
            onSelectCommand(commandSet.commands[3]);
            return;
        }
    }

    public final void onChatsReceived() {
        // Flag 54 marks new chats while screen 19 is not shown. Screen 19 clears it when built.
        if (state[0] != 19) {
            titleBar.setFlagOn((short) 54);
        }
        itemList.selectionChanged = true;
        if (state[0] == 19) {
            commandSet.buildMenuCommands();
        }
    }

    public final void openLink(String link) throws ConnectionNotFoundException {
        // Asks for confirmation first; the link is kept until the answer comes
        if (isSignInFilled()) {
            // The link is held in pendingLink until the confirmation popup (commands[39]) is
            // answered. Unless the sign-in form is filled (isSignInFilled), the link opens at once
            // without asking.
            pendingLink = link;
            messagePanel.setSpriteItem((short) 182, (short) 59, 0, commandSet.commands[39], null, null, 0, -1, false);
            navigator.showPopup(messagePopup);
        } else {
            MidletHost.current.platformRequest(link);
        }
    }

    public final void onPopupShown() {
        switch (state[0]) {
            // Only step 2 clears its text when a popup opens.
            case 2:
                firstField.clearText();
                onContactsEvent(new Element(firstField, 8));
                return;
            default:
                return;
        }
    }

    public final void onCheckConnection() {
        // A disabled slot returns to screen 1 with dialog 36, the same dialog as protocol code 1.
        if (!controller.isSlotEnabled()) {
            pushState((byte) 1, true);
            navigator.hidePopup(messagePopup);
            messagePanel.setImageItem((short) 36, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
            navigator.showPopup(messagePopup);
        }
    }

    public final void showMessage(short textId, short iconIdx) {
        // Hides first so the new dialog replaces any current one.
        navigator.hidePopup(messagePopup);
        messagePanel.setImageItem(textId, iconIdx, 0, commandSet.commands[1], null, null, 0, -1);
        navigator.showPopup(messagePopup);
    }

    public final void openWebPage(String url) {
        if (url == null) {
            return;
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        try {
            midlet.platformRequest(url);
            return;
        } catch (ConnectionNotFoundException e) {
            return;
        }
    }

    /**
     * Dialog 135 with commands[31], which sets exitRequested and runs checkExit, and commands[32].
     */
    protected final void confirmExit() {
        navigator.hidePopup(optionsPopup);
        messagePanel.setImageItem((short) 135, (short) 63, 0,
            commandSet.commands[31],
            commandSet.commands[32],
            null, 0, -1);
        navigator.showPopup(messagePopup);
    }

    public final ScrollList getItemList() {
        return itemList;
    }


    /**
     * updateUrl is kept for commands[38]. commands[37] only runs checkExit.
     */
    public final void showForcedUpdate(String url) {
        updateUrl = url;
        navigator.hidePopup(messagePopup);
        messagePanel.setImageItem((short) 174, (short) 79, 0, 
            commandSet.commands[38], commandSet.commands[37], null, 0, -1);
        navigator.showPopup(messagePopup);
    }

    /**
     * commands[32] declines, and editable then decides in onMessageCommand between restoreDefault
     * and startSync.
     */
    public final void showOptionalUpdate(String url, boolean editableIn) {
        updateUrl = url;
        navigator.hidePopup(messagePopup);
        editable = editableIn;
        messagePanel.setImageItem((short) 175, (short) 79, 0, 
            commandSet.commands[38], commandSet.commands[32], null, 0, -1);
        navigator.showPopup(messagePopup);
    }

    public final short getMessageTextId() {
        return messagePanel.textId;
    }

    public final void refreshView() {
        firstField.update();
    }

    /**
     * Returns to screen 1 and shows dialog 115 on top of it.
     */
    public final void resetSession() {
        pushState((byte) 1, true);
        navigator.hidePopup(messagePopup);
        messagePanel.setImageItem((short) 115, (short) 1, 0, 
            commandSet.commands[1], null, null, 0, -1);
        navigator.showPopup(messagePopup);
    }

    /**
     * Requests shutdown and returns to screen 1 before dropping the connection.
     */
    private final void cancelSignIn() {
        Timers.resetTimer(new int[]{18});
        controller.setShutdownRequested(true);
        navigator.hidePopup(messagePopup);
        pushState((byte) 1, true);
        controller.dropConnection();
    }

    // Without a pending locale, screen 20 shows the language list.
    private void showStartScreen(boolean save) {
        Queue model = controller.getOptionsEntries();
        model.clearItems();
        // Same list as screen 20 builds in mode 2: id 62, each language's index, and nothing
        // marked.
        for (int index = 0; index < UiResources.languageNames.length; index++) {
            model.addItem(commandSet.primaryPanels[index].createItem(62, UiResources.languageNames[index], index, false, true));
        }
        optionsCursor.setPosition(0);
        optionsMenu.buildInto(model, optionsCursor, 0);
        navigator.showPopup(optionsPopup);
    }

    // Calls the selected entry the way the call command of screen 2 does.
    private void callSelected() {
        onContactsCommand(commandSet.commands[28], null);
    }

    private void showCallingUnavailable() {
        messagePanel.setImageItem((short)120, (short)1, 0, commandSet.commands[1], null, null, 0, -1);
        navigator.showPopup(messagePopup);
    }

    public final void resetIfReady() {

        // Does nothing unless messagePopup is visible.
        if (messagePopup.visible) {
            navigator.hidePopup(messagePopup);
            Timers.resetTimer(null);
            controller.setShutdownRequested(true);
            pushState((byte) 1, true);
            messagePanel.setImageItem((short) 115, (short) 1, 0, 
                commandSet.commands[1], null, null, 0, -1);
            navigator.showPopup(messagePopup);
        }
    }

    // Appends a pseudo-random number below 1000 to the given base
    private static String uniqueName(String base) {
        // Sleeping 0 to 99 ms (the current time mod 100) spaces out the calls so the time seed
        // differs. nextInt() % 1000 lies in -999..999, and Math.abs maps it to 0..999. Example:
        // base "user" and value -417 give "user417".
        try {
            Thread.sleep(System.currentTimeMillis() % 100L);
        } catch (InterruptedException e) {}
        return new String(new StringBuffer().append(base)
                .append(Math.abs(new Random(System.currentTimeMillis()).nextInt() % 1000)).toString());
    }

    /**
     * Result of a text box. commands[1] and [11] copy the text into the field, commands[25] sends
     * it as a chat message, and commands[8] renames the chat.
     */
    protected final void onTextBoxCommand(String text, MultiTapTextField field, Command cmd) {
        if (cmd == commandSet.commands[1]) {
            field.setText(text);
        } else if (cmd == commandSet.commands[11]) {
            field.setText(text);
        }
        if (cmd == commandSet.commands[25]) {
            // Send message
            navigator.hidePopup(optionsPopup);
            // Blank text is not sent. A sent message has category 3 and the own login and
            // nickname, and the field is emptied afterwards.
            if (text.trim().length() > 0) {
                Message msg = new Message();
                msg.from = controller.getLogin();
                msg.nickname = controller.getProfile().getNickname();

                msg.body = text;
                msg.category = 3;
                controller.sendChatMessage(msg);
                chatView.reanchor();
                navigator.markItemDirty(chatView);
                firstField.setText("");
            }
        } else if (cmd == commandSet.commands[8]) {
            navigator.hidePopup(optionsPopup);
            // An unchanged name sends nothing. Otherwise wait dialog 134 shows while
            // changeDescription runs.
            if (!text.equals(controller.getCurrentChat().getName())) {
                messagePanel.setImageItem((short) 134, (short) 0, 1, null, null, null, 0, -1);
                navigator.showPopup(messagePopup);
                controller.changeDescription(controller.getCurrentChat(), text);
            }
        }
    }

    /**
     * Builds the title from the chat's member keys, skipping the own login and preferring a
     * non-empty contact nickname. Example: members me, x and y with login me give "x, y", once the
     * trailing ", " is removed.
     */
    private void showMemberList() {
        Enumeration members = controller.getCurrentChat().getKeys();

        StringBuffer sb = new StringBuffer();
        boolean hasMembers = false;
        while (members.hasMoreElements()) {
            String name = (String) members.nextElement();
            if (!name.equals(controller.getLogin())) {

                String displayName;
                if (controller.getContacts().find(name) != null) {
                    displayName = controller.getContacts().find(name).identity.nickname;
                } else {
                    displayName = name;
                }
                if (displayName == null || displayName.equals("")) {
                    displayName = name;
                }
                sb.append(displayName);
                sb.append(',').append(' ');
                hasMembers = true;
            }
        }
        if (hasMembers) {
            sb.delete(sb.length() - 2, sb.length());
        }
        titleBar.setLabel(sb.toString());
    }

    /**
     * The four timeout notices share dialog 226.
     */
    public final void showProfileTimeout() {
        messagePanel.setImageItem((short) 226, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
        navigator.showPopup(messagePopup);
    }

    public final void showMembersTimeout() {
        messagePanel.setImageItem((short) 226, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
        navigator.showPopup(messagePopup);
    }

    public final void showLookupTimeout() {
        messagePanel.setImageItem((short) 226, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
        navigator.showPopup(messagePopup);
    }

    public final void showLimitsTimeout() {
        messagePanel.setImageItem((short) 226, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
        navigator.showPopup(messagePopup);
    }

    // The key could not be unwrapped: the connection is already dropped, so sign-in is shown again.
    public final void showKeyError() {
        Timers.resetTimer(null);
        messagePanel.setImageItem((short) 38, (short) 1, 0, commandSet.commands[1], null, null, 0, -1);
        navigator.showPopup(messagePopup);
        pushState((byte) 1, true);
    }

    public final void showStatus(int status) {
        titleBar.iconId = status;
        titleBar.icon = UiResources.getImage((short) titleBar.iconId);
        titleBar.dirty = true;
        // the profile (type 31) was saved: "Saved." and back from the profile form
        onProfileSaved(true);
    }

    /**
     * Closes only the contact notice (0x66) and leaves any other dialog up.
     */
    public final void clearContactNotice() {
        if (messagePopup.visible && messagePanel.textId == 0x66) {
            navigator.hidePopup(messagePopup);
        }
    }

    /**
     * Redraws the list only on screen 19.
     */
    public final void refreshImages() {
        if (state[0] == 19) {
            navigator.markItemDirty(itemList);
        }
    }

    public final void refreshStatus() {
        navigator.markItemDirty(titleBar);
    }

    public final void rebuildTimeline() {
        navigator.invalidate();
    }

    public final void refreshText() {
        navigator.hidePopup(messagePopup);
        navigator.markItemDirty(textView);
    }
}
