import java.util.Hashtable;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class EditorController implements UiController {
    /**
     * Stack of screen ids; state[0] is the current screen.
     */
    public byte[] state = {0, 0, 0, 0, 0};
    private Theme theme;
    private InputMode digitInput = new DigitInputMode();
    private InputMode textInput = new TextInputMode();
    private InputMode symbolInput = new SymbolInputMode();
    protected Engine controller;
    protected Display display;
    protected static MainCanvas navigationBar;
    private MIDlet midlet;
    protected MenuPanel menuPanel;
    protected AnchorSlot menuPopup;
    private AnchorSlot statusPopup;
    private StatusBar statusBar;
    private StatusBar callStatusBar;
    public RepaintThread repaintThread;
    public Notifier notifier;
    protected static KeyBar keyBar;
    private InfoPanel infoPanel;
    private DetailsPanel detailsPanel;
    private RadioGroup availableGroup;
    private RadioGroup statusGroup;
    private RadioGroup localeGroup;
    private RadioGroup favouriteGroup;
    protected InputField nameField;
    private InputField passwordField;
    private InputField serverField;
    private InputField numberField;
    private InputField noteField;
    private CheckBox soundOption;
    private CheckBox vibrateOption;
    private CheckBox lightOption;
    private CheckBox autoLoginOption;
    private CheckBox rememberOption;
    private CheckBox historyOption;
    private CheckBox offlineOption;
    private CheckBox statusOption;
    protected ContactListView contactView;
    private ItemRenderer contactRenderer;
    private ItemRenderer groupRenderer;
    private static CommandHandler commandHandler;
    protected AnchorSlot chatPopup;
    protected ListView chatList;
    protected ItemRenderer chatRenderer;
    protected AnchorSlot historyPopup;
    private AnchorSlot currentScreen;
    protected ListView historyList;
    private ItemRenderer historyRenderer;
    private ItemRenderer callRenderer;
    private ItemRenderer fileRenderer;
    protected SearchPanel searchPanel;
    private OptionsPanel optionsPanel;
    private Hashtable savedStates;
    private byte pendingAction;
    protected byte screenMode;
    private Chat lastChat;
    private Transfer transfer;
    protected CallSession callSession;
    private Prompt prompt;
    private Chat pendingChat;
    private boolean busy;
    private long lastActivity;
    private boolean alertEnabled;
    private String appLocale;
    private String msisdn;
    private String skypeName;
    private boolean seDevice;
    private boolean suspended;
    protected Chat activeChat;
    private Chat previousChat;
    protected CallInfo callInfo;
    public String statusText;
    private boolean statusChanged;
    private String pendingMessage;
    private boolean messagePending;
    private String pendingNumber;
    private boolean awaitingReply;
    private boolean reconnecting;

    public EditorController(MIDlet midlet) {
        new ImageCache();
        savedStates = new Hashtable();
        pendingAction = 0;
        screenMode = 0;
        lastChat = null;
        transfer = null;
        callSession = null;
        prompt = null;
        pendingChat = null;
        lastActivity = 0L;
        alertEnabled = false;
        appLocale = null;
        msisdn = null;
        skypeName = null;
        seDevice = false;
        suspended = false;
        activeChat = null;
        previousChat = null;
        callInfo = null;
        statusText = null;
        statusChanged = false;
        pendingMessage = null;
        messagePending = false;
        awaitingReply = false;
        reconnecting = false;
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
    }

    public final Display getDisplay() {
        return display;
    }

    public final void startUp() {
        // The command handler is created and registered before the navigation bar gets it as
        // listener. navigationBar is static and is used here without a null check, so it must
        // already be set when startUp runs.
        CommandRegistry.setHandler(commandHandler = new CommandHandler(this));
        navigationBar.setController(this);
        navigationBar.setCommandListener(commandHandler);
        navigationBar.setBackground(currentScreen = new AnchorSlot(new KeyBar((short) 30), (byte) 0, 40, 0, 0, true));
        repaintThread = new RepaintThread(navigationBar);
        repaintThread.start();
        long startTime = System.currentTimeMillis();
        controller = new Engine(this);
        Engine engine = controller;
        engine.network = new NetworkManager(engine);
        NetworkManager network = engine.network;
        network.inputBuffer = new InputBuffer();
        network.account = new Contact();
        network.requestQueue = new RequestQueue();
        network.presenceService = new PresenceService();
        network.callService = new CallService();
        network.thread = new Thread(network);
        network.thread.start();
        // The chat, presence and call services all share the network's single connection object.
        network.chatService.connection = network.connection;
        network.presenceService.connection = network.connection;
        network.callService.connection = network.connection;
        engine.storage = new Storage(engine, engine.settingsStore);
        engine.storage.load();
        String language;
        // An empty stored language falls back to the device's microedition.locale property. This
        // runs after storage.load so that the stored value is available.
        if ((language = controller.getLanguage()).length() > 0) {
            Localization.init();
            new Localization().load(language);
        } else {
            Localization.init();
            new Localization().load(System.getProperty("microedition.locale"));
        }
        theme = new BasicTheme(new ThemeColors(), new ThemeImages());
        detailsPanel = new DetailsPanel();
        infoPanel = new InfoPanel();
        menuPanel = new MenuPanel();
        menuPopup = new AnchorSlot(menuPanel, (byte) 0, 3, 0, 0, false);
        statusPopup = new AnchorSlot(new StatusBar(), (byte) 0, 24, 0, 0, true);
        statusBar = new StatusBar();
        statusBar.setMargins(3, 0, 0, 0);
        callStatusBar = new StatusBar();
        notifier = new Notifier();
        availableGroup = new RadioGroup();
        statusGroup = new RadioGroup();
        localeGroup = new RadioGroup();
        favouriteGroup = new RadioGroup();
        nameField = new InputField();
        passwordField = new InputField();
        serverField = new InputField();
        numberField = new InputField();
        noteField = new InputField();
        new InputField();
        soundOption = new CheckBox();
        vibrateOption = new CheckBox();
        lightOption = new CheckBox();
        autoLoginOption = new CheckBox();
        rememberOption = new CheckBox();
        historyOption = new CheckBox();
        offlineOption = new CheckBox();
        statusOption = new CheckBox();
        contactView = new ContactListView();
        contactRenderer = new ContactRenderer();
        callRenderer = new CallRenderer();
        optionsPanel = new OptionsPanel();
        groupRenderer = new GroupRenderer();
        new Sounds();
        chatList = new ListView();
        chatRenderer = new ChatRenderer();
        historyList = new ListView();
        historyRenderer = new ChatRenderer();
        fileRenderer = new FileRenderer();
        contactView.setModel(controller.getContactStore(), contactRenderer);
        contactView.statusBar = statusBar;
        chatRenderer.setMode(0);
        chatList.setItems(controller.getChatEntries(), chatRenderer, 0);
        chatPopup = new AnchorSlot(chatList, (byte) 1, 36, 0, 0, false);
        historyList.setItems(controller.getHistoryEntries(), historyRenderer, 1);
        historyPopup = new AnchorSlot(historyList, (byte) 2, 40, 0, 0, false);
        searchPanel = new SearchPanel();
        commandHandler.createCommands();
        navigationBar.addPopup(chatPopup);
        navigationBar.addPopup(historyPopup);
        navigationBar.addPopup(menuPopup);
        // Alerts are on only for alert mode 1; every other mode turns them off.
        if (controller.getAlertMode() == 1) {
            alertEnabled = true;
        } else {
            alertEnabled = false;
        }
        // keep the splash screen up for at least three seconds
        long remaining;
        // Keeps the splash up for at least 3000 ms in total: if startup took 1200 ms, it sleeps
        // the remaining 1800 ms, and if it took 3000 ms or more it does not sleep at all.
        if ((remaining = 3000L - (System.currentTimeMillis() - startTime)) > 0L) {
            try {
                Thread.sleep(remaining);
            } catch (Exception e) {}
        }
        navigationBar.showSplash(false);
        appLocale = midlet.getAppProperty("Locale");
        msisdn = midlet.getAppProperty("MSISDN");
        skypeName = midlet.getAppProperty("Skype-Name");
        // A number without a leading "+" gets one, so "123" becomes "+123"; a number that
        // PhoneNumber rejects is then cleared to null.
        if (msisdn != null && !msisdn.startsWith("+")) {
            msisdn = new StringBuffer().append("+").append(msisdn).toString();
        }
        if (!PhoneNumber.isValid(msisdn)) {
            msisdn = null;
        }
        // Only the presence of the SE property counts; its value is not read.
        seDevice = midlet.getAppProperty("SE") != null;
        PhoneNumber.countryCode = controller.getCountryCode();
        PhoneNumber.areaCode = controller.getAreaCode();
    }

    public final void show() {
        display.setCurrent(navigationBar);
        navigationBar.refresh();
        commandHandler.updateCommands();
    }

    public final void start() {
        // Login mode 2 with a stored user name, password and host starts a login at once on screen
        // 2. Any other unregistered state opens screen 22, and a registered user opens screen 20.
        if (!controller.isRegistered() && controller.getLoginMode() == 2) {
            if (controller.getPassword().length() > 0 && controller.getUserName().length() > 0 && controller.getHost().length() > 0) {
                controller.setAutoLogin(false);
                menuPanel.setMessage((short) 20, (short) 38, 0, false, commandHandler.commands[2], null, null, 2, -1, true);
                navigationBar.showPopup(menuPopup);
                controller.getOwnContact().name = controller.getUserName();
                updateOwnContact(controller.getOwnContact());
                pushState((byte) 2, true);
                controller.login(controller.getUserName(), controller.getPassword(), controller.getHost(), false);
                return;
            }
            pushState((byte) 22, true);
            return;
        }
        if (controller.isRegistered()) {
            if (controller.isFirstRun()) {
                // Marks that the first-run action is still owed after screen 20 is shown.
                pendingAction = 1;
            }
            pushState((byte) 20, true);
            return;
        }
        pushState((byte) 22, true);
    }

    public final void pause() {
        controller.close();
    }

    public final void exit() {
        // A StorageException from close is swallowed so that notifyDestroyed is still reached.
        // Other runtime exceptions are not caught and skip it.
        try {
            if (false) {
                throw (StorageException) null;
            }
            controller.close();
            // The repaint thread exists only after startUp, so exit may run before it is created.
            if (repaintThread != null) {
                repaintThread.terminate();
            }
        } catch (StorageException ignored) {}
        midlet.notifyDestroyed();
    }

    /**
     * Resumes a running call instead of exiting when one is active.
     */
    private void checkExit() {
        // Both conditions must hold to resume. Before resuming, the chat and menu popups are
        // hidden so that the call panel is shown fresh on top.
        if (controller.isConnected() && controller.isActive()) {
            CallTimer.setListener(null);
            navigationBar.hidePopup(chatPopup);
            navigationBar.hidePopup(menuPopup);
            menuPanel.setImageItem((short) 180, (short) 0, 1, null, null, null, 0, -1);
            navigationBar.showPopup(menuPopup);
            CallTimer.setStartTime(20, System.currentTimeMillis());
            controller.resumeCall();
            return;
        }
        exit();
    }

    /**
     * Depends on commandHandler, which is assigned only in startUp, so calling this earlier fails.
     */
    public static void refreshCommands() {
        commandHandler.updateCommands();
    }

    private synchronized void popState(boolean save) {
        navigationBar.setPopupVisible(chatPopup, false);
        navigationBar.setPopupVisible(historyPopup, false);
        // Saving or dropping must happen before the shift, while state[0] still names the screen
        // being closed.
        if (save) {
            saveState();
        } else {
            discardState(state[0]);
        }
        // Pop shifts every entry one slot up and fills the last slot with 0, so popping past the
        // stored depth leaves screen 0 current.
        for (int i = 0; i < state.length - 1; i++) {
            state[i] = state[i + 1];
        }
        state[state.length - 1] = 0;
        buildScreen();
    }

    /**
     * The steps argument is not used; this always returns state[1], the screen directly below the
     * current one.
     */
    protected final byte getPrevState(int steps) {
        if (1 < state.length) {
            return state[1];
        }
        return 0;
    }

    /**
     * With delete set the entry is removed as it is read, so a second call for the same screen
     * returns null.
     */
    private Object takeSavedState(int prevState, boolean delete) {
        if (delete) {
            return savedStates.remove(new Integer(prevState));
        }
        return savedStates.get(new Integer(prevState));
    }

    /**
     * Stores the input of the current screen so it can be restored later.
     */
    private synchronized void saveState() {
        // Saved entries are keyed by the current screen id, and their shape differs by screen:
        // most hold an Object[] in a fixed field order, screen 6 holds the focused item alone,
        // screen 23 holds a bare String, and screen 21 stores nothing. Restoring code must cast to
        // the matching shape.
        switch (state[0]) {
            case 1:
                savedStates.put(new Integer(state[0]), new Object[]{nameField.getText(), passwordField.getText(), serverField.getText(), navigationBar.getFocusedItem()});
                return;
            case 4:
                savedStates.put(new Integer(state[0]), new Object[]{nameField.getText()});
                return;
            case 6:
                savedStates.put(new Integer(state[0]), navigationBar.getFocusedItem());
                break;
            case 7:
                savedStates.put(new Integer(state[0]), new Object[]{nameField.getText()});
                return;
            case 10:
                savedStates.put(new Integer(state[0]),
                        new Object[]{soundOption.getValue(), lightOption.getValue(), vibrateOption.getValue(), autoLoginOption.getValue(),
                        rememberOption.getValue(), historyOption.getValue(), nameField.getText(), navigationBar.getFocusedItem(),
                        offlineOption.getValue(), statusOption.getValue()});
                return;
            case 16:
                savedStates.put(new Integer(state[0]),
                        new Object[]{nameField.getText(), passwordField.getText(), serverField.getText(), numberField.getText(), noteField.getText(), navigationBar.getFocusedItem()});
                return;
            case 17:
                savedStates.put(new Integer(state[0]), new Object[]{nameField.getText()});
                return;
            case 21:
                return;
            case 22:
                savedStates.put(new Integer(state[0]), new Object[]{navigationBar.getFocusedItem()});
                return;
            case 23:
                savedStates.put(new Integer(state[0]), nameField.getText());
                return;
            case 26:
                savedStates.put(new Integer(state[0]), new Object[]{nameField.getText(), passwordField.getText(), navigationBar.getFocusedItem()});
                return;
            case 27:
                savedStates.put(new Integer(state[0]), new Object[]{nameField.getText(), passwordField.getText(), navigationBar.getFocusedItem()});
                return;
            case 28:
                savedStates.put(new Integer(state[0]), new Object[]{nameField.getText(), passwordField.getText(), navigationBar.getFocusedItem()});
                return;
            default:
                break;
        }
    }

    private synchronized void discardState(int state) {
        savedStates.remove(new Integer(state));
    }

    /**
     * Screen changes are synchronized on this controller, so pushes, pops and saves do not
     * interleave on the state array.
     */
    protected final synchronized void pushState(byte newState, boolean save) {
        // The chat and history popups are always hidden before any screen change.
        navigationBar.setPopupVisible(chatPopup, false);
        navigationBar.setPopupVisible(historyPopup, false);
        // Re-entering the current screen does not push a duplicate entry; it only rebuilds, and
        // only screen 1 saves or drops its input on that path.
        if (state[0] == newState) {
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
        // The input of the screen being left is saved or dropped before state[0] changes, because
        // saveState and discardState key on state[0].
        if (save) {
            saveState();
        } else {
            discardState(state[0]);
        }
        // Push shifts every entry one slot deeper, so with five slots the oldest screen id falls
        // off the end and can no longer be returned to.
        for (int i = state.length - 1; i > 0; i--) {
            state[i] = state[i - 1];
        }
        state[0] = newState;
        buildScreen();
    }
}
