package unnamed;

/**
 * A row or inline piece of a ChatScreen.
 */
public abstract class Item {
    /** Caller's id; list rows hold their index. */
    public String itemId;
    public short style;
    public boolean focusable;
    /** One of the FormField kinds. */
    public int kind;
    /** A line break follows this item; without it the next item may follow on the same line. */
    public boolean wrap = true;
}
