import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * Drives the editor screens. buildScreen refills the shared navigator from the state code in
 * stateStack[0]. The same widget fields are reconfigured on every build instead of being created
 * for each screen.
 */
public final class EditorController implements Controller {

    /** Screen state history; index 0 holds the current state. */
    public byte[] stateStack = {0, 0, 0, 0, 0};
    private ContactListener contactHandler;
    private EntryHandler itemHandler = new StandardEntryHandler();
    private EntryHandler listHandler = new ListEntryHandler();
    private EntryHandler recordHandler = new RecordEntryHandler();
    protected SessionController controller;
    protected Display display;
    /**
     * Static, so every instance shares one navigator, and buildScreen empties it before adding
     * items.
     */
    protected static MenuCanvas navigator;
    private MIDlet midlet;
    protected MenuPanel menuBuilder;
    protected AnchorPanel currentScreen;
    private AnchorPanel bannerNotice;
    private ScrollBar scrollBar;
    private ScrollBar altBuffer;
    public StatusInfo statusInfo;
    public ProgressView contentList;
    protected static KeyBar settings;
    private RecordPanel confirmForm;
    private ScrollableStringItem editorScreen;
    private LabeledValue buttonBar;
    private LabeledValue inputField2;
    private LabeledValue rightBar;
    private LabeledValue extraBar;
    protected TapTextBox currentText;
    private TapTextBox authorField;
    private TapTextBox genreField;
    private TapTextBox tagField;
    private TapTextBox addressField;
    private OptionSelector statusSelector;
    private OptionSelector dateField;
    private OptionSelector groupSelector;
    private OptionSelector flagSelector;
    private OptionSelector modeSelector;
    private OptionSelector headerList;
    private OptionSelector dayNamesRow;
    private OptionSelector cursor;
    protected ScrollList itemForm;
    private ItemCursor cursorState;
    private ItemCursor itemView;
    private static CommandMenuController commandSet;
    protected AnchorPanel activeForm;
    protected MenuList menuList;
    protected ItemCursor menuCursor;
    private AnchorPanel errorScreen;
    protected MenuList secondaryMenuList;
    private ItemCursor alternateCursor;
    private ItemCursor spareCursor;
    protected DetailPanel detailView;
    private OptionCursor optionCursor;
    private byte startMode;
    protected byte menuMode;
    private ListItem activeItem;
    private Panel currentSelection;
    protected HeaderInfo selectedHeader;
    private ListItem pendingItem;
    private boolean busy;
    private long lastUpdateTime;
    private String pendingTitle;
    private String pendingName;
    private String pendingLabel;
    private boolean useMessageScreen;
    protected ListItem activeScreen;
    protected SettingsData settingsData;
    public String message;
    private boolean expanded;
    private String draftBody;
    private boolean hasRecord;
    private boolean isModal;

    /** Rebuilds the navigator's contents for the screen state on top of the stack. */
    private void buildScreen() {
        // Clearing first means each case starts from an empty navigator. Items appear in the order
        // they are added below.
        navigator.clear();

        // This reflects the command list as it stood before this rebuild, because
        // commandSet.build() only runs after the switch.
        hasRecord = (commandSet.menuCommands
                .contains(commandSet.commands[11]));

        Object[] state;
        Object[] field;

        // An unknown state code reaches default and adds nothing, but it still gets the command
        // rebuild and invalidate at the end.
        switch (stateStack[0]) {

        case 1:
            navigator.setBackground(this.errorScreen);
            navigator.setOverlay(this.bannerNotice);
            this.contentList.clearContent();
            this.contentList.configure(5, -1, -1, 2);
            this.contentList.setActive(true);
            // The saved array for this state holds [0] user text, [1] author text, [2] genre text
            // and [3] the focused widget.
            state = (Object[]) takeSavedState(stateStack[0], false);
            this.currentText.initWithTitleId((short) 6, 0, true, display, commandSet,
                    commandSet.commands[1], commandSet.commands[2], -1);
            this.currentText.setMargins(3, 3, 2, 0);
            // Precedence is saved state first, then a non-empty profile user, then the
            // controller's user name.
            if (state != null) {
                this.currentText.setText((String) state[0]);
            } else if (this.controller.getProfile().user.length() != 0) {
                this.currentText.setText(this.controller.getProfile().user);
            } else {
                this.currentText.setText(controller.getUserName());
            }
            this.authorField.initWithTitleId((short) 7, 65536, true, display,
                    commandSet, commandSet.commands[1], commandSet.commands[2], -1);

            this.authorField.setMargins(3, 3, 2, 0);
            if (state != null) {
                this.authorField.setText((String) state[1]);
            } else if (this.controller.getProfile().author.length() != 0) {
                this.authorField.setText(this.controller.getProfile().author);
            } else if (this.message != null) {
                this.authorField.setText(this.message);
                this.message = null;
            } else {
                this.authorField.setText(this.controller.receiveDecrypted());
            }
            this.genreField.initWithHint((short) 14, 3, (short) 128, true,
                    display, commandSet, commandSet.commands[1],
                    commandSet.commands[2]);
            this.genreField.setMargins(3, 3, 2, 0);
            // Slot 21 holds a field result. When it is present, its [0] overrides both the saved
            // state and the profile for the genre.
            field = (Object[]) takeSavedState(21, true);
            String genre;
            if (field != null) {
                genre = (String) field[0];
            } else if (state != null) {
                genre = (String) state[2];
            } else if (this.controller.getProfile().genre.length() != 0) {
                genre = this.controller.getProfile().genre;
            } else {
                // The last fallback is the server name, or displayName when the server name is
                // empty.
                String name = controller.getServerName();
                genre = name.length() == 0 ? controller.displayName : name;
            }
            this.genreField.setText(genre);
            this.buttonBar.configure((short) -1, (short) 5, (short) -1,
                    (byte) 1);

            this.buttonBar.setMargins(3, 0, 5, 0);
            navigator.addItem(this.contentList);
            navigator.addItem(this.currentText);
            navigator.addItem(this.authorField);
            navigator.addItem(this.genreField);
            navigator.addItem(this.buttonBar);
            // Focus is restored only after every item is added, so the saved widget is already in
            // the navigator.
            if (state != null) {
                navigator.selectItem((Widget) state[3]);
            }
            // Within this method, only state 1 touches isModal.
            isModal = false;
            break;

        case 2:
            navigator.setOverlay(this.bannerNotice);

            // The dirty flag is reset before the listener and the two handlers (99 and -12) are
            // registered. Unlike state 12, the contact list is not cleared here.
            this.controller.getContacts().dirty = false;
            this.controller.getContacts().addListener(this.contactHandler);
            this.controller.getContacts().addHandler(this.itemHandler, 99, true,
                    true);
            this.controller.getContacts().addHandler(this.itemHandler, -12,
                    true, false);

            this.currentText.initWithImage(UiResources.imageAt((short) 26), 0,
                    false, display, commandSet, null, null);

            this.currentText.setStyle((byte) 1);
            this.currentText.setMargins(0, 0, 0, 0);
            this.currentText.deactivate();
            this.currentText.refresh();

            // The second argument is 74 only when getCount() is exactly 1, otherwise -1. The third
            // argument is 77 when hasPrimary is set and 76 when it is not.
            this.contentList.configure(70, this.controller.getCount() == 1 ? 74
                    : -1, this.contentList.hasPrimary ? 77 : 76, 3);

            this.cursorState.setPosition(0);
            this.itemForm.setMargins(3, 0, 0, 0);
            this.itemForm.emptyTextId = (short) -1;
            this.itemForm.setModel(this.controller.getContacts(),
                    this.cursorState);
            // The remembered item is reselected only once. busy is cleared after use, so later
            // rebuilds of this state do not force it again.
            if (activeItem != null && busy) {
                this.itemForm.setSelectedItem(activeItem);
                busy = false;
            }
            navigator.addItem(this.contentList);
            navigator.addItem(this.itemForm);
            // showError runs after both items are in the navigator.
            showError();
            break;

        case 3:
            navigator.setBackground(this.errorScreen);
            navigator.setOverlay(this.bannerNotice);

            this.contentList.configure(3, -1, -1, 2);

            this.editorScreen.configure((short) 4, UiResources.bodyFont, 0);
            this.editorScreen.setSpacing(1);
            this.editorScreen.setMargins(3, 0, 0, 0);
            // The scroll bar and icon are assigned directly, so they must be set before finish().
            this.editorScreen.scrollBar = this.altBuffer;
            this.editorScreen.setAlpha((short) 100);
            this.editorScreen.topIcon = UiResources.imageAt((short) 0);
            // The space reserved above the text equals the icon height. For example, a 16-pixel
            // icon gives iconSpace 16.
            this.editorScreen.iconSpace = this.editorScreen.topIcon
                    .getHeight();
            this.editorScreen.finish();
            navigator.addItem(this.contentList);
            navigator.addItem(this.editorScreen);
            break;

        case 4:
            this.contentList.configure(15, -1, 75, 1);
            this.currentText.initFull((short) 16, 3, (short) 128, true, true,
                    display, commandSet, commandSet.commands[1],
                    commandSet.commands[2], (short) 228);

            this.currentText.setStyle((byte) 0);
            this.currentText.setMargins(3, 3, 3, 3);
            // A slot-21 result wins over saved state. With neither, the text stays as initFull
            // left it.
            state = (Object[]) takeSavedState(stateStack[0], false);
            field = (Object[]) takeSavedState(21, true);
            if (field != null) {
                this.currentText.setText((String) field[0]);
            } else if (state != null) {
                this.currentText.setText((String) state[0]);
            }
            navigator.addItem(this.contentList);
            navigator.addItem(this.currentText);
            break;

        case 5:
            navigator.setBackground(this.errorScreen);
            this.contentList.configure(21, -1, -1, 2);

            this.editorScreen
                    .configure((short) 22, UiResources.bodyFont, 0);
            this.editorScreen.setSpacing(4);
            this.editorScreen.setAlpha((short) 100);
            this.editorScreen.setMargins(5, 0, 0, 0);
            this.editorScreen.scrollBar = this.altBuffer;
            this.editorScreen.finish();
            navigator.setOverlay(this.bannerNotice);
            navigator.addItem(this.contentList);
            navigator.addItem(this.editorScreen);
            break;

        case 6:
            this.contentList.configure(31, -1, -1, 2);
            this.buttonBar.configure((short) 56, (short) 31, (short) 200,
                    (byte) 0);

            this.buttonBar.setMargins(0, 0, 0, 0);
            this.inputField2.configure((short) 16, (short) 146, (short) 147,
                    (byte) 0);

            this.inputField2.setMargins(0, 0, 0, 0);

            this.rightBar.configure((short) 26, (short) 210, (short) 90,
                    (byte) 0);

            this.rightBar.setMargins(0, 0, 0, 0);
            navigator.addItem(this.contentList);
            navigator.addItem(this.buttonBar);
            navigator.addItem(this.rightBar);
            navigator.addItem(this.inputField2);
            // In this state the saved value is the focused widget itself, not an array.
            Object savedFocus = takeSavedState(stateStack[0], false);
            navigator.selectItem((Widget) savedFocus);
            break;

        case 7:
            this.contentList.configure(31, -1, -1, 2);

            navigator.addItem(this.contentList);
            state = (Object[]) takeSavedState(stateStack[0], false);
            // The 60 passed here matches the truncation applied to field text below.
            this.currentText.configure((short) 33, null, 3, (short) 128, false,
                    60, true, display, commandSet, commandSet.commands[1],
                    commandSet.commands[2], (short) -1);
            this.currentText.setMargins(3, 0, 3, 0);
            field = (Object[]) takeSavedState(21, true);
            if (field != null) {
                // Field text longer than 60 characters is cut to its first 60. For example, a
                // 75-character string keeps characters 0 to 59.
                if (((String) field[0]).length() > 60) {
                    this.currentText.setText(((String) field[0]).substring(0,
                            60));
                } else {
                    this.currentText.setText((String) field[0]);
                }
            } else if (state != null) {
                this.currentText.setText((String) state[0]);
            }
            this.authorField.initWithTitleId((short) 211, 0, true, display,
                    commandSet, commandSet.commands[1], commandSet.commands[2], -1);

            this.authorField.setMargins(3, 0, 3, 0);
            // authorField takes only field[1] from slot 21. Saved state supplies no author text in
            // this state.
            if (field != null) {
                this.authorField.setText((String) field[1]);
            }
            navigator.addItem(this.contentList);
            navigator.addItem(this.authorField);
            navigator.addItem(this.currentText);
            break;

        case 10:
            navigator.setBackground(this.errorScreen);
            this.contentList.configure(45, -1, -1, 2);

            // The saved array slots used are [0] status, [1] group, [2] date, [3] flag, [4] mode,
            // [5] header, [8] day and [9] month.
            state = (Object[]) takeSavedState(stateStack[0], false);

            this.statusSelector.setOptions((short) 19,
                    UiResources.statusOptions, UiResources.statusValues, 0, 0);

            this.statusSelector.setMargins(3, 3, 2, 0);
            if (state != null) {
                this.statusSelector.select(state[0]);
            } else {
                this.statusSelector.select(this.controller.getStatus());
            }
            this.groupSelector.setOptions((short) 142,
                    UiResources.sizeOptions, UiResources.sizeValues, 0, 1);

            if (state != null) {
                this.groupSelector.select(state[1]);
            } else {
                this.groupSelector.select(this.controller.getSignal());
            }

            this.groupSelector.setMargins(3, 3, 2, 0);
            this.dateField.setOptions((short) 46,
                    UiResources.valueOptions, UiResources.valueCodes, 0, 1);

            this.dateField.setMargins(3, 3, 2, 0);
            if (state != null) {
                this.dateField.select(state[2]);
            } else {
                this.dateField.select(UiResources.defaultLabel());
            }
            this.flagSelector.setOptions((short) 167,
                    UiResources.flagOptions, UiResources.flagValues, 0, 0);

            this.flagSelector.setMargins(3, 3, 2, 0);
            if (state != null) {
                this.flagSelector.select(state[3]);
            } else {
                this.flagSelector.select(this.controller.getMode());
            }
            this.modeSelector.setOptions((short) 176,
                    UiResources.modeOptions, UiResources.modeValues, 0, 0);

            this.modeSelector.setMargins(3, 3, 2, 0);
            if (state != null) {
                this.modeSelector.select(state[4]);
            } else {
                this.modeSelector.select(this.controller.getCursor());
            }
            this.headerList.setOptions((short) 192,
                    UiResources.levelOptions, UiResources.levelValues, 0, 0);

            this.headerList.setMargins(3, 3, 2, 0);
            if (state != null) {
                this.headerList.select(state[5]);
            } else {
                this.headerList.select(this.controller.getLevel());
            }
            OptionSelector dayGroup = this.dayNamesRow;
            // Day labels are formatted from the current time on every build. labels[i] pairs with
            // dayCodes[i], so both arrays have the same length.
            long time = System.currentTimeMillis();
            String[] labels = new String[UiResources.dayCodes.length];
            for (int i = 0; i < UiResources.dayCodes.length; i++) {
                labels[i] = TextRenderer.formatDay(time, UiResources.dayCodes[i]);
            }
            dayGroup.setOptions((short) 206, labels, UiResources.dayCodes, 0, 0);

            this.dayNamesRow.setMargins(3, 3, 2, 0);

            if (state != null) {
                this.dayNamesRow.select(state[8]);
            } else {
                this.dayNamesRow.select(this.controller.getDayOption());
            }
            OptionSelector timeGroup = this.cursor;
            // The time is read again for the month labels, and labels[i] pairs with monthCodes[i].
            time = System.currentTimeMillis();
            labels = new String[UiResources.monthCodes.length];
            for (int i = 0; i < UiResources.monthCodes.length; i++) {
                labels[i] = TextRenderer.formatMonth(time, UiResources.monthCodes[i]);
            }
            timeGroup.setOptions((short) 207, labels, UiResources.monthCodes, 0, 0);
            this.cursor.setMargins(3, 3, 2, 0);
            if (state != null) {
                this.cursor.select(state[9]);
            } else {
                this.cursor.select(this.controller.getMonthOption());
            }

            // Display order differs from setup order and from the saved-slot order. headerList is
            // shown only when getCount() is 1.
            navigator.addItem(this.contentList);
            navigator.addItem(this.statusSelector);
            navigator.addItem(this.flagSelector);
            if (this.controller.getCount() == 1) {
                navigator.addItem(this.headerList);
            }
            navigator.addItem(this.groupSelector);
            navigator.addItem(this.dayNamesRow);
            navigator.addItem(this.cursor);
            navigator.addItem(this.dateField);
            navigator.addItem(this.modeSelector);
            break;

        case 11:
            this.contentList.configure(-1, -1, -1, 1);

            // The form is bound to the current record and marked busy before it is added.
            this.confirmForm.attach(
                    this.controller.getCurrentRecord(),
                    this.altBuffer);
            this.confirmForm.setMargins(3, 0, 0, 1);
            this.confirmForm.show();
            this.confirmForm.setBusy(true);
            this.menuBuilder.setImageItem((short) 134, (short) 0, 1,
                    commandSet.commands[11], null, null, 11, -1);
            navigator.showPopup(this.currentScreen);
            // A null or empty record text shows the member list instead of a label.
            if (this.controller.getCurrentRecord().getText() == null
                    || this.controller.getCurrentRecord().getText()
                            .equals("")) {
                showMemberList();
            } else {
                this.contentList.setLabel(this.controller
                        .getCurrentRecord().getText());
            }
            this.currentText.initWithTitleId((short) 202, 0, true, display,
                    commandSet, commandSet.commands[25], commandSet.commands[11], -1);
            this.authorField.initWithTitleId((short) 76, 0, true, display, commandSet,
                    commandSet.commands[8], commandSet.commands[2], -1);
            navigator.addItem(this.contentList);
            navigator.addItem(this.confirmForm);
            // The controller handler switches to the form only after the form is in the navigator.
            this.controller.setHandler(this.confirmForm);
            break;

        case 12:
            this.contentList.configure(61, -1, -1, 2);

            navigator.addItem(this.contentList);
            // The contacts are cleared before registering handlers, so the list holds only what
            // this state adds. The cursor starts at position 1.
            this.controller.getContacts().clear();
            this.cursorState.setPosition(1);
            this.controller.getContacts().addHandler(this.itemHandler, -12,
                    true, true);
            this.controller.getContacts().addHandler(this.itemHandler, 0, true,
                    false);
            this.controller.getContacts().addHandler(this.itemHandler, 10, true,
                    false);
            this.controller.getContacts().addHandler(this.itemHandler, 11, true,
                    false);
            this.controller.getContacts().addHandler(this.itemHandler, 9, true,
                    false);
            this.controller.getContacts().addHandler(this.itemHandler, -11,
                    true, false);
            this.controller.getContacts().addRecordHandler(this.recordHandler,
                    this.controller.getCurrentRecord(), true, false);
            this.itemForm.setModel(this.controller.getContacts(),
                    this.cursorState);
            this.itemForm.setMargins(3, 0, 0, 0);

            navigator.addItem(this.itemForm);
            break;

        case 13:
            this.contentList.configure(62, -1, -1, 2);

            navigator.addItem(this.contentList);
            this.cursorState.setPosition(0);
            // Unlike state 12, nothing is cleared here. One entry is added for the current record
            // and the from address.
            this.controller.getContacts().addEntry(
                    this.controller.getCurrentRecord(),
                    this.controller.getFromAddress());
            this.controller.getContacts().addRecordHandler(this.recordHandler,
                    this.controller.getCurrentRecord(), false, true);
            this.itemForm.setModel(this.controller.getContacts(),
                    this.cursorState);
            navigator.addItem(this.itemForm);
            break;

        case 14:
            this.contentList.configure(-1, -1, -1, 2);

            navigator.hidePopup(this.activeForm);
            // Reset to 1 on every build, so only the ActionItem branch shows two columns.
            this.detailView.columns = 1;
            // The detail source depends on the previous state: 17 uses the list's selected header,
            // while 2 and 13 use activeScreen. An ActionItem selection is excluded from those
            // three branches and handled last.
            if (getPrevState(1) == 17
                    && (HeaderInfo) this.itemForm.getSelectedItem() != null
                    && !(currentSelection instanceof ActionItem)) {
                HeaderInfo header = (HeaderInfo) this.itemForm.getSelectedItem();
                if (header != null) {
                    this.contentList.setLabel(header.title);
                    this.detailView.title = header.title;
                    this.detailView.label = "";
                    this.detailView.countText = "-";
                    this.detailView.setRankText("-");
                    this.detailView.icon = UiResources.shortAt((short) 0);
                    // An empty subtitle or note is shown as "-".
                    if (!header.subtitle.equals("")) {
                        this.detailView.note = header.subtitle;
                    } else {
                        this.detailView.note = "-";
                    }
                } else {
                    this.contentList.labelId = -1;
                    this.contentList.label = null;
                    this.contentList.labelChanged = true;
                }
            } else if (getPrevState(1) == 2
                    && this.activeScreen != null && !(currentSelection instanceof ActionItem)) {
                this.contentList.setLabel(this.activeScreen.info
                        .getName());
                this.detailView.title = this.activeScreen.title;
                this.detailView.label = this.activeScreen.info.type;
                // A count of 0 and a rank of 0 or less are both shown as "-".
                if (this.activeScreen.info.count == 0) {
                    this.detailView.countText = "-";
                } else {
                    this.detailView.countText = String.valueOf(this.activeScreen.info.count);
                }
                if (this.activeScreen.info.rank > 0) {
                    this.detailView.setRankText(String.valueOf(this.activeScreen.info.rank));
                } else {
                    this.detailView.setRankText("-");
                }
                if (!this.activeScreen.info.note.equals("")) {
                    this.detailView.note = this.activeScreen.info.note;
                } else {
                    this.detailView.note = "-";
                }
                this.detailView.icon = UiResources.shortAt((short) this.activeScreen.code);
            } else if (getPrevState(1) == 13
                    && this.activeScreen != null && !(currentSelection instanceof ActionItem)) {
                this.contentList.setLabel(this.activeScreen.info
                        .getName());
                this.detailView.title = this.activeScreen.title;
                this.detailView.label = this.activeScreen.info.type;
                // Coming from state 13, the count is always "-".
                this.detailView.countText = "-";
                if (this.activeScreen.info.rank > 0) {
                    this.detailView.setRankText(String.valueOf(this.activeScreen.info.rank));
                } else {
                    this.detailView.setRankText("-");
                }
                if (!this.activeScreen.info.note.equals("")) {
                    this.detailView.note = this.activeScreen.info.note;
                } else {
                    this.detailView.note = "-";
                }
                this.detailView.icon = UiResources.shortAt((short) this.activeScreen.code);
            } else if (this.currentSelection != null && currentSelection instanceof ActionItem) {
                ActionItem item = (ActionItem) this.currentSelection;
                this.contentList.setLabel(item.label);
                this.detailView.label = item.text1;
                this.detailView.extraLabel = item.text2;
                this.detailView.columns = 2;
            }
            navigator.addItem(this.contentList);
            navigator.addItem(this.detailView);
            break;

        case 15:
            ((KeyBar) this.errorScreen.content).configure((short) 37, -146, 45040,
                    UiResources.messageBackground);

            this.errorScreen.anchorFlags = 24;
            navigator.setBackground(this.errorScreen);
            int i = -1;
            // menuMode 0 to 3 map to string ids 233, 234, 237 and 238. Any other mode leaves -1.
            switch (this.menuMode) {
            case 0:
                i = 233;
                break;
            case 1:
                i = 234;
                break;
            case 2:
                i = 237;
                break;
            case 3:
                i = 238;
                break;
            }
            this.editorScreen.configure((short) i,
                    UiResources.listFont, -1);
            this.editorScreen.setSpacing(4);
            this.editorScreen.setAlpha((short) 100);
            this.editorScreen.setMargins(5, 0, 120, 0);
            this.editorScreen.scrollBar = this.altBuffer;
            this.editorScreen.finish();
            navigator.addItem(this.editorScreen);
            break;

        case 16:
            this.contentList.configure(108, -1, -1, 2);

            navigator.addItem(this.contentList);
            Identity profile = this.controller.getProfile();
            state = (Object[]) takeSavedState(stateStack[0], false);
            field = (Object[]) takeSavedState(21, true);
            Widget focus = null;
            // state[5] is the widget that had focus, and [0] to [4] are the five field texts in
            // order.
            if (state != null) {
                focus = (Widget) state[5];
            }

            this.currentText.initWithTitleId((short) 69, 0, true, display,
                    commandSet, commandSet.commands[1], commandSet.commands[2], -1);
            this.currentText.setMargins(3, 0, 0, 0);
            if (state != null) {
                this.currentText.setText((String) state[0]);
            } else {
                this.currentText.setText(profile.channelName);
            }
            this.authorField.initWithTitleId((short) 122, 0, true, display,
                    commandSet, commandSet.commands[1], commandSet.commands[2], -1);
            this.authorField.setMargins(3, 0, 0, 0);
            if (state != null) {
                this.authorField.setText((String) state[1]);
            } else {
                this.authorField.setText(profile.type);
            }
            this.genreField.initWithHint((short) 123, 0, (short) 128, true,
                    display, commandSet, commandSet.commands[1],
                    commandSet.commands[2]);

            this.genreField.setMargins(3, 0, 0, 0);
            // Keywords, rules and address are each limited to 71 characters.
            this.genreField.setMaxLength(71);
            // The slot-21 result applies only to the field that held focus when the state was
            // saved, compared by identity. The other fields come from saved state or the profile.
            if (this.genreField == focus && field != null) {
                this.genreField.setText((String) field[0]);
            } else if (state != null) {
                this.genreField.setText((String) state[2]);
            } else {
                this.genreField.setText(profile.keywords);
            }
            this.tagField.initWithHint((short) 124, 0, (short) 128, true,
                    display, commandSet, commandSet.commands[1],
                    commandSet.commands[2]);

            this.tagField.setMargins(3, 0, 0, 0);
            this.tagField.setMaxLength(71);
            if (this.tagField == focus && field != null) {
                this.tagField.setText((String) field[0]);
            } else if (state != null) {
                this.tagField.setText((String) state[3]);
            } else {
                this.tagField.setText(profile.rules);
            }
            this.addressField.initWithHint((short) 125, 0, (short) 128, true,
                    display, commandSet, commandSet.commands[1],
                    commandSet.commands[2]);

            this.addressField.setMargins(3, 0, 0, 0);
            this.addressField.setMaxLength(71);
            if (this.addressField == focus && field != null) {
                this.addressField.setText((String) field[0]);
            } else if (state != null) {
                this.addressField.setText((String) state[4]);
            } else {
                this.addressField.setText(profile.address);
            }
            navigator.addItem(this.currentText);
            navigator.addItem(this.authorField);
            navigator.addItem(this.genreField);
            navigator.addItem(this.tagField);
            navigator.addItem(this.addressField);
            if (state != null) {
                navigator.selectItem(focus);
            }
            break;

        case 17:
            this.contentList.configure(90, -1, -1, 2);
            navigator.addItem(this.contentList);

            ItemGroup channelList = controller.getChannelState();
            // With an empty channel list, a text input is shown instead, and the break leaves the
            // switch. build() and invalidate() still run.
            if (channelList.size() == 0) {
                this.itemForm.setModel(channelList, this.itemView);

                this.currentText.initWithTitleId((short) 91, 0, true, display,
                        commandSet, commandSet.commands[1], commandSet.commands[2],
                        79);

                this.currentText.setMargins(3, 0, 3, 0);
                state = (Object[]) takeSavedState(stateStack[0], false);
                if (state != null) {
                    this.currentText.setText((String) state[0]);
                }
                navigator.addItem(this.currentText);
                break;
            }
            // A non-empty list of type 5 adds nothing beyond contentList.
            if (channelList.type != 5 && channelList.size() > 0) {
                Font font = UiResources.smallFont;
                // Fields are set one by one instead of through configure. Scroll position,
                // selection, icon and scroll bar are all reset so values from another state do not
                // carry over.
                this.editorScreen.text = UiResources.format((short) 117,
                        channelList.label, null, null);
                this.editorScreen.font = font;
                this.editorScreen.lineHeight = UiResources.fontHeight(font);
                this.editorScreen.laidOut = false;
                this.editorScreen.scrollBar = null;
                this.editorScreen.firstLine = 0;
                this.editorScreen.lineCount = 0;
                this.editorScreen.showProgress = false;
                this.editorScreen.scrollY = 0;
                this.editorScreen.progress = 0;
                this.editorScreen.selectedLine = -1;
                this.editorScreen.highlightLine = -1;
                this.editorScreen.topIcon = null;
                this.editorScreen.iconSpace = 0;
                this.editorScreen.setSpacing(4);
                this.editorScreen.setMargins(5, 0, 5, 5);
                this.itemForm.emptyTextId = (short) -1;
                this.itemForm.setModel(channelList, this.itemView);
                // The previously chosen header is reselected when one is remembered.
                if (this.selectedHeader != null) {
                    this.itemForm.setSelectedItem(this.selectedHeader);
                }

                navigator.addItem(this.editorScreen);
                navigator.addItem(this.itemForm);
            }
            break;

        case 18:
            navigator.setBackground(this.errorScreen);
            this.contentList.configure(107, -1, -1, 2);
            this.editorScreen.configure((short) 118, UiResources.bodyFont, 0);
            // Progress is shown at 100.
            this.editorScreen.showProgress = true;
            this.editorScreen.progress = 100;
            this.editorScreen.setSpacing(4);
            this.editorScreen.setMargins(3, 0, 0, 0);
            this.editorScreen.scrollBar = this.altBuffer;
            this.editorScreen.setAlpha((short) 100);
            this.editorScreen.finish();
            this.menuBuilder.setImageItem((short) 134, (short) 0, 1, null,
                    null, null, 11, -1);
            navigator.showPopup(this.currentScreen);
            // The handler is registered after the text view is finished.
            this.controller.setHandler(this.editorScreen);
            navigator.addItem(this.contentList);
            navigator.addItem(this.editorScreen);
            break;

        case 19:
            this.contentList.configure(129, 75, -1, 1);
            this.itemForm.setModel(this.controller.directory.entries,
                    this.optionCursor);
            this.itemForm.emptyTextId = (short) -1;
            if (this.currentSelection != null) {
                this.itemForm.setSelectedItem(this.currentSelection);
            }
            navigator.addItem(this.contentList);
            navigator.addItem(this.itemForm);
            this.contentList.setSubtitleId((short) 54);
            break;

        case 20:
            navigator.setOverlay((AnchorPanel) null);
            settings.setLabelId((short) 37);
            settings.setSpacing(4);
            settings.setFadeOut((short) 100);
            navigator.addItem(settings);
            // Pending values are applied each time this state is built, and they are not cleared
            // here. displayName is set before sendMessage.
            if (pendingName != null) {
                this.controller.displayName = pendingName;
                this.controller.sendMessage(pendingName);
            }
            if (pendingLabel != null) {
                this.controller.setTitle(pendingLabel);
            }
            // With startMode 0 and no session, a pending title moves to state 15 or, without the
            // message screen, to state 5. With no pending title, the start screen is shown
            // instead. Each path breaks so the remaining start modes are skipped.
            if (startMode == 0 && !this.controller.hasSession()) {
                if (pendingTitle != null) {
                    this.controller.setName(pendingTitle);
                    rememberTitle(pendingTitle);
                    if (useMessageScreen) {
                        pushState((byte) 15, true);
                        break;
                    }
                    pushState((byte) 5, true);
                    break;
                }
                showStartScreen(false);
                break;
            }
            if (startMode == 1) {
                this.menuBuilder.setImageItem((short) 136, (short) 58, 0,
                        commandSet.commands[4], commandSet.commands[5], null, 20, -1);
                navigator.showPopup(this.currentScreen);
                break;
            }
            if (startMode == 2) {
                MenuModel model = this.controller.getMenuModel();
                model.clear();
                // One entry is created per menu label, so entryTemplates must have at least as
                // many entries as menuLabels.
                for (int index = 0; index < UiResources.menuLabels.length; index++) {
                    model.add(commandSet.entryTemplates[index].createEntry(62,
                            UiResources.menuLabels[index], index, false, true));
                }
                this.menuCursor.setPosition(0);
                this.menuList.setContent(model, this.menuCursor, 0);
                navigator.showPopup(this.activeForm);
            }
            break;

        case 22:
            ((KeyBar) this.errorScreen.content).setLabelId((short) 30);
            this.errorScreen.anchorFlags = 40;
            // This state removes the background entirely.
            navigator.setBackground((AnchorPanel) null);
            this.contentList.configure(-1, -1, -1, 2);
            state = (Object[]) takeSavedState(stateStack[0], false);
            settings.setLabelId((short) 0);
            settings.setSpacing(1);
            settings.setAlpha((short) 100);
            this.buttonBar.configure((short) 3, (short) 5, (short) 193, (byte) 0);
            this.buttonBar.setMargins(0, 0, 0, 0);
            this.inputField2.configure((short) 56, (short) 186, (short) 194, (byte) 0);
            this.inputField2.setMargins(0, 0, 0, 0);
            navigator.addItem(this.contentList);
            navigator.addItem(settings);
            navigator.addItem(this.buttonBar);
            navigator.addItem(this.inputField2);
            if (state != null) {
                navigator.selectItem((Widget) state[0]);
            }
            break;

        case 23:
            this.contentList.configure(197, -1, -1, 2);
            // This reads the saved state of state 26, not the current one. It is not null-checked,
            // so that slot must hold an array, and only [1] is used.
            state = (Object[]) takeSavedState(26, false);
            ItemGroup entries = new ItemGroup();
            entries.add(new HeaderInfo(formatTitle((String) state[1])));
            entries.add(new HeaderInfo(formatTitle((String) state[1])));
            entries.add(new HeaderInfo(formatTitle((String) state[1])));
            this.itemForm.setModel(entries, new SimpleCursor());
            this.itemForm.emptyTextId = (short) -1;
            navigator.addItem(this.contentList);
            navigator.addItem(this.itemForm);
            break;

        case 24:
            this.contentList.configure(31, -1, -1, 2);
            this.currentText.initWithTitleId((short) 32, 0, true, display,
                    commandSet, commandSet.commands[1], commandSet.commands[2], -1);
            this.currentText.setMargins(3, 0, 3, 0);
            // selectedHeader wins over pendingItem. With neither, the text stays as
            // initWithTitleId left it.
            if (this.selectedHeader != null) {
                this.currentText.setText(this.selectedHeader.title);
            } else if (this.pendingItem != null) {
                this.currentText.setText(this.pendingItem.title);
            }
            this.authorField.initWithTitleId((short) 201, 0, true, display,
                    commandSet, commandSet.commands[1], commandSet.commands[2], -1);
            this.authorField.setText(UiResources.getString((short) 158));
            this.authorField.setMargins(3, 0, 3, 0);
            navigator.addItem(this.contentList);
            navigator.addItem(this.currentText);
            navigator.addItem(this.authorField);
            break;

        case 25:
            navigator.setBackground(this.errorScreen);
            this.contentList.configure(214, -1, -1, 2);
            this.editorScreen.configure((short) 22, UiResources.bodyFont, 0);
            this.editorScreen.setSpacing(4);
            this.editorScreen.setAlpha((short) 100);
            this.editorScreen.setMargins(5, 0, 0, 0);
            this.editorScreen.scrollBar = this.altBuffer;
            this.editorScreen.finish();
            navigator.setOverlay(this.bannerNotice);
            navigator.addItem(this.contentList);
            navigator.addItem(this.editorScreen);
            break;

        case 26:
            this.contentList.configure(215, -1, -1, 2);
            state = (Object[]) takeSavedState(stateStack[0], false);
            this.currentText.initWithTitleId((short) 69, 0, true, display,
                    commandSet, commandSet.commands[1], commandSet.commands[2], -1);
            this.currentText.setMargins(3, 3, 2, 0);
            if (state != null) {
                this.currentText.setText((String) state[0]);
            }
            this.authorField.initWithTitleId((short) 6, 0, true, display,
                    commandSet, commandSet.commands[1], commandSet.commands[2], -1);
            this.authorField.setMargins(3, 3, 2, 0);
            navigator.addItem(this.contentList);
            navigator.addItem(this.currentText);
            navigator.addItem(this.authorField);
            // Focus is restored before the author text is set from state[1].
            if (state != null) {
                navigator.selectItem((Widget) state[2]);
            }
            if (state != null) {
                this.authorField.setText((String) state[1]);
            }
            break;

        case 27:
            this.contentList.configure(216, -1, -1, 2);
            state = (Object[]) takeSavedState(stateStack[0], false);
            // Both fields take up to 256 characters.
            this.currentText.configure((short) 7, null, 65536, (short) -1, false,
                    256, true, display, commandSet, commandSet.commands[1],
                    commandSet.commands[2], (short) -1);
            this.currentText.setMargins(3, 3, 2, 0);
            if (state != null) {
                this.currentText.setText((String) state[0]);
            }
            this.authorField.configure((short) 187, null, 65536, (short) -1, false,
                    256, true, display, commandSet, commandSet.commands[1],
                    commandSet.commands[2], (short) -1);
            this.authorField.setMargins(3, 3, 2, 0);
            if (state != null) {
                this.authorField.setText((String) state[1]);
            }
            navigator.addItem(this.contentList);
            navigator.addItem(this.currentText);
            navigator.addItem(this.authorField);
            if (state != null) {
                navigator.selectItem((Widget) state[2]);
            }
            break;

        case 28:
            this.contentList.configure(217, -1, -1, 2);
            state = (Object[]) takeSavedState(stateStack[0], false);
            this.currentText.initWithTitleId((short) 188, 0, true, display,
                    commandSet, commandSet.commands[1], commandSet.commands[2], -1);
            this.currentText.setMargins(3, 3, 2, 0);
            if (state != null) {
                this.currentText.setText((String) state[0]);
            }
            this.authorField.initWithHint((short) 14, 3, (short) 128, true,
                    display, commandSet, commandSet.commands[1],
                    commandSet.commands[2]);
            this.authorField.setMargins(3, 3, 2, 0);
            // The author field is capped at 20 characters, and a slot-21 result overrides the
            // saved text.
            this.authorField.setMaxLength(20);
            field = (Object[]) takeSavedState(21, true);
            if (field != null) {
                this.authorField.setText((String) field[0]);
            } else if (state != null) {
                this.authorField.setText((String) state[1]);
            }
            navigator.addItem(this.contentList);
            navigator.addItem(this.currentText);
            navigator.addItem(this.authorField);
            if (state != null) {
                navigator.selectItem((Widget) state[2]);
            }
            break;

        default:
            break;
        }

        // This runs for every state, including default and the early breaks above.
        commandSet.build();
        navigator.invalidate();
    }

}
