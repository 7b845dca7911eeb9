/**
 * An event a widget sends through Widget.dispatch: the widget it comes from and its kind.
 */
public final class Element {
    public final Widget source;
    public final int kind;

    public Element(Widget source, int kind) {
        this.source = source;
        // The handler tells a widget's actions apart by kind, such as 6 and 7 in ClippedContainer.
        this.kind = kind;
    }
}
