/**
 * An entry of an options popup: its id, its text (a string id, or a string when textId is -1),
 * and whether it is enabled and marked. The create forms fill the panel and return it, so a panel
 * can be reused for every build of a popup.
 */
public final class CommandPanel extends DataSource {
    public int id;
    public short textId = -1;
    public String label;
    public int iconId = -1;
    public int index;
    public int targetId;
    public boolean selected;
    public boolean enabled;

    public final CommandPanel createItem(int id, short textId, boolean enabled) {
        return createItem(id, textId, -1, false, enabled);
    }

    public final CommandPanel createItem(int id, short textId, boolean selected, boolean enabled) {
        return createItem(id, textId, -1, selected, enabled);
    }

    public final CommandPanel createItem(int id, short textId, int index, boolean selected, boolean enabled) {
        this.id = id;
        this.textId = textId;
        // Label and icon are cleared so a reused panel keeps nothing from its earlier entry.
        this.label = null;
        this.iconId = -1;
        this.index = index;
        this.selected = selected;
        this.enabled = enabled;
        // Returns this same object, so each call rewrites the entry the previous call gave.
        return this;
    }

    public final CommandPanel createItem(int id, String label, int index, boolean selected, boolean enabled) {
        // The label is set after this call, which clears it; textId -1 makes renderers read the
        // label.
        createItem(id, (short) -1, index, selected, enabled);
        this.label = label;
        return this;
    }

    public final CommandPanel createLabeledItem(int id, String label, int iconId, boolean enabled) {
        createItem(id, label, -1, false, enabled);
        // Likewise the icon is set after createItem resets it to -1.
        this.iconId = iconId;
        return this;
    }
}
