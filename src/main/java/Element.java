/**
 * An event a widget sends through Widget.dispatch: the widget it comes from and its type.
 */
public final class Element {
    public final Widget source;
    public final int type;

    public Element(Widget source, int type) {
        this.source = source;
        this.type = type;
    }
}
