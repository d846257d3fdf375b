/*
 * Models every kind of chat-screen item in one class that switches on kind. Static factories set
 * only the fields a kind needs, getWidth() and getHeight() size the item for the owning
 * ChatScreen's layout, and paint() draws it in the box the screen gives. fire() handles the select
 * key: a text field opens a TextBox whose OK or cancel comes back through commandAction(), a
 * choice list toggles its focused option, and a selector passes its command on. Setters that
 * change what is drawn call owner.refresh(). Wrapped text is split again into lines on each
 * getHeight(), and paint() then reads those lines.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The items of a ChatScreen: labels, texts, list entries, text fields, check and choice lists,
 * selectors, icons, spacers and progress bars.
 */
public final class FormField extends Item implements CommandListener {

    /**
     * Values of Item.kind that getHeight() and paint() switch on; LABEL and TEXT have no case of
     * their own and take the default branch.
     */
    public static final int LABEL = 0, TEXT = 1, ENTRY = 2, TEXT_FIELD = 3, CHOICE = 4, SELECTOR = 5,
            ICON = 6, SPACER = 7, PROGRESS = 8;

    public int layout;
    /**
     * Wrapped lines of a text item; getHeight() recomputes them for wrapped items and paint() only
     * reads them, so height must be taken before painting.
     */
    public String[] lines;
    /**
     * Editor capacity; fire() passes the largest of this, the current text length and 1.
     */
    public int maxLength;
    /** The label of a text field. */
    public String hint;
    /** Shown after a text field's text, e.g. a domain. */
    public String currentValue;
    /** Shown in an empty text field. */
    public String fallbackValue;
    public int enteredDigit;
    /** The focused option of a choice list. */
    public int focusState;

    private final ChatScreen owner;
    private String text;
    private Font font = ChatScreen.textStyle;
    /**
     * -1 means paint() uses palette[0] instead.
     */
    private int color = -1;
    /**
     * TextField constraint flags; when PASSWORD is set, shownText() masks every character.
     */
    private int constraints;
    private boolean altInput;
    String[] choices;
    /**
     * Parallel to choices, one flag per option; in an exclusive list setChecked keeps at most one
     * flag true.
     */
    private boolean[] checks;
    private boolean exclusive;
    /**
     * Spacer height, clamped so it is never negative.
     */
    private int height;
    private Image image;
    /**
     * Index into StringUtil.emoticonShortcodes, used as the shown text when an icon has no image.
     */
    private int emoticon;
    /** How far a progress bar has come, 0 to 2. */
    private int stage;
    private Command command;
    /**
     * Set only while fire() has the text editor on screen; commandAction() clears it.
     */
    private TextBox editor;

    /**
     * A null text becomes "" so the length checks in getHeight(), paint() and shownText() never
     * meet null.
     */
    private FormField(ChatScreen owner, int kind, String text, boolean focusable) {
        this.owner = owner;
        this.kind = kind;
        this.text = text == null ? "" : text;
        this.focusable = focusable;
    }

    public static FormField createLabel(ChatScreen screen, String text) {
        FormField field = new FormField(screen, LABEL, text, false);
        // Bold system face at the same size as ChatScreen.textStyle.
        field.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, ChatScreen.textStyle.getSize());
        return field;
    }

    public static FormField createText(ChatScreen screen, String text, boolean bold, boolean focusable) {
        return new FormField(screen, TEXT, text, focusable);
    }

    public static FormField createNotice(ChatScreen screen, String text, boolean focusable, short style) {
        FormField field = new FormField(screen, TEXT, text, focusable);
        field.style = style;
        return field;
    }

    public static FormField createMultiline(ChatScreen screen, String text) {
        FormField field = new FormField(screen, TEXT, text, false);
        // Lines are wrapped once here at the content width; getHeight() recomputes them later with
        // the width current at that time.
        field.lines = wrapLines(field.font, field.text, screen.getContentWidth());
        return field;
    }

    public static Item[] createWrappedText(ChatScreen screen, String text, Font font, boolean bold, boolean focusable, int color, boolean a, boolean b, boolean c) {
        return createTextLines(screen, text, font, bold, color, focusable, a, b, screen.getContentWidth(), c, false);
    }

    public static Item[] createTextLines(ChatScreen screen, String text, Font font, boolean bold, int color, boolean wrapLast, boolean a, boolean b, int width, boolean c, boolean d) {
        // A null text yields null rather than an empty array.
        if (text == null) {
            return null;
        }
        FormField field = new FormField(screen, TEXT, text, false);
        field.font = font;
        field.color = color;
        return new Item[] { field };
    }

    /** One word of a chat line, placed inline. */
    public static void appendWords(ChatScreen screen, Vector output, Font font, String word, boolean compact, int color, boolean a, boolean b, boolean c, int d, boolean e, int width, char f, boolean g) {
        FormField field = new FormField(screen, TEXT, word, false);
        field.font = font;
        field.color = color;
        // With wrap off, no line break follows, so the next word may sit on the same line;
        // getHeight() gives one font line and getWidth() the word's own width.
        field.wrap = false;
        output.addElement(field);
    }

    public static FormField createEntry(ChatScreen screen, String text) {
        return new FormField(screen, ENTRY, text, true);
    }

    public static FormField createListItem(ChatScreen screen, String text, boolean showNav) {
        return createEntry(screen, text);
    }

    public static FormField createCodedListItem(ChatScreen screen, String text, short code) {
        FormField field = createEntry(screen, text);
        field.style = code;
        return field;
    }

    public static FormField createTextField(ChatScreen screen, String label, String value, int constraints, int maxLength, boolean focusable) {
        FormField field = new FormField(screen, TEXT_FIELD, value, focusable);
        field.hint = label;
        field.constraints = constraints;
        field.maxLength = maxLength;
        return field;
    }

    public static FormField createTextBox(ChatScreen screen, String label, String value, int constraints, int maxLength) {
        return createTextField(screen, label, value, constraints, maxLength, true);
    }

    public static FormField createStyledTextBox(ChatScreen screen, String label, String value, int constraints, int maxLength, short style) {
        FormField field = createTextBox(screen, label, value, constraints, maxLength);
        field.style = style;
        return field;
    }

    /**
     * A list of options: type 2 is a check list, any other type a choice of one.
     */
    public static FormField createChoice(ChatScreen screen, String title, int type, String[] options, int[] icons) {
        FormField field = new FormField(screen, CHOICE, title, true);
        field.choices = options;
        field.checks = new boolean[options.length];
        // For example, type 2 makes exclusive false, giving a check list; types 1 and 0 give a
        // choice of one.
        field.exclusive = type != 2;
        return field;
    }

    public static FormField createCheckItem(ChatScreen screen, String text, boolean checked, boolean b) {
        // A one-option check list with its option preset.
        FormField field = createChoice(screen, null, 2, new String[] { text }, null);
        field.setChecked(0, checked);
        return field;
    }

    public static Item[] createChoiceItems(ChatScreen screen, String title, String[] options, boolean a, boolean b, int selected, boolean c, boolean d, boolean e) {
        if (options == null) {
            return null;
        }
        FormField field = createChoice(screen, title, 1, options, null);
        // A negative index leaves every option unchecked and focus on the first.
        if (selected >= 0) {
            field.setSelected(selected, true);
        }
        return new Item[] { field };
    }

    /** A button that hands its command to the listener; digit keys set enteredDigit. */
    public static FormField createSelector(ChatScreen screen, ScreenListener listener, Command command, int icon, String label, int type, boolean focusable) {
        FormField field = new FormField(screen, SELECTOR, label, focusable);
        field.command = command;
        return field;
    }

    public static FormField createSpacer(ChatScreen screen, int height, boolean b) {
        FormField field = new FormField(screen, SPACER, null, false);
        // A negative height clamps to 0.
        field.height = Math.max(0, height);
        return field;
    }

    public static FormField createIcon(ChatScreen screen, short icon, String label, boolean b) {
        return createIconLabel(screen, icon, label);
    }

    public static FormField createIconLabel(ChatScreen screen, short icon, String label) {
        FormField field = new FormField(screen, ICON, label, false);
        field.image = StringUtil.getImage(icon);
        return field;
    }

    /** An emoticon of the grid. */
    public static FormField createIconItem(ChatScreen screen, int imageId, String label, int index, int count, boolean a, boolean focusable, boolean inline) {
        return create(screen, imageId, label, (short) index, ChatScreen.textStyle, a, focusable, inline);
    }

    /** An emoticon by its index. */
    public static FormField create(ChatScreen screen, int imageId, String label, short index, Font font, boolean a, boolean focusable, boolean inline) {
        FormField field = new FormField(screen, ICON, label, focusable);
        field.emoticon = index;
        field.font = font;
        // An inline emoticon leaves wrap off so text can continue beside it.
        field.wrap = !inline;
        return field;
    }

    public static FormField createProgress(ChatScreen screen, int imageId, int flags, int failed, int stage, int timeout, boolean b) {
        FormField field = new FormField(screen, PROGRESS, null, false);
        field.stage = stage;
        return field;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        owner.refresh();
    }

    public void setLabel(String label) {
        setText(label);
    }

    public void setNumeric(boolean numeric) {
        // The constraints are replaced as a whole, so a PASSWORD flag set before is dropped.
        constraints = numeric ? TextField.NUMERIC : TextField.ANY;
    }

    public void setAltInput(boolean altInput) {
        this.altInput = altInput;
    }

    public void setChecked(int index, boolean checked) {
        if (exclusive && checked) {
            // Replacing the array clears the other options: checks [T,F,F] with setChecked(2,
            // true) gives [F,F,T]. Unchecking in an exclusive list leaves the rest as they are.
            checks = new boolean[checks.length];
        }
        checks[index] = checked;
        owner.refresh();
    }

    public void setSelected(int index, boolean selected) {
        setChecked(index, selected);
        // Focus follows the option just picked, so the next fire() acts on it.
        focusState = index;
    }

    public boolean isChecked(int index) {
        return checks[index];
    }

    public void setChecks(boolean[] values) {
        // Copies values.length flags from the start; a shorter array leaves the remaining flags
        // unchanged.
        System.arraycopy(values, 0, checks, 0, values.length);
        owner.refresh();
    }

    /** The first checked option, or -1. */
    public int getSelectedIndex() {
        // In an exclusive list this is the single checked option.
        for (int i = 0; i < checks.length; i++) {
            if (checks[i]) {
                return i;
            }
        }
        return -1;
    }

    public int getCount() {
        return choices.length;
    }

    /** Moves the focused option; false when it would leave the list. */
    boolean moveOption(int step) {
        // For example, focusState 2 in a list of 3 options with step +1 reaches 3, which is out of
        // range, so focus stays and false is returned; other kinds always return false.
        if (kind != CHOICE || focusState + step < 0 || focusState + step >= choices.length) {
            return false;
        }
        focusState += step;
        return true;
    }

    /** The fire key: edit, toggle or pick; true when the item handled it. */
    boolean fire(ScreenListener listener) {
        if (kind == TEXT_FIELD) {
            // Capacity is the largest of maxLength, the text length and 1, so prefilled text
            // longer than maxLength still fits and a limit of 0 is never passed.
            editor = new TextBox(hint, "", Math.max(Math.max(maxLength, text.length()), 1), constraints);
            editor.setString(text);
            if (altInput) {
                editor.setInitialInputMode("IS_LATIN_DIGITS");
            }
            editor.addCommand(ChatScreen.okCmd);
            editor.addCommand(ChatScreen.cancelCmd);
            // The editor reports to this item, so the result returns through commandAction().
            editor.setCommandListener(this);
            Display.getDisplay(AppHost.instance).setCurrent(editor);
        } else if (kind == CHOICE) {
            // An exclusive list always checks the focused option; a check list flips it.
            setChecked(focusState, exclusive || !checks[focusState]);
            listener.onItemChanged(this);
        } else if (kind == SELECTOR) {
            listener.onCommand(command, this, owner);
        } else {
            // Other kinds leave the key for the caller to handle.
            return false;
        }
        return true;
    }

    /** The text editor's OK writes the text back. */
    public void commandAction(Command c, javax.microedition.lcdui.Displayable d) {
        // Only OK writes the text back and notifies the listener; cancel discards the edit.
        if (c == ChatScreen.okCmd) {
            setText(editor.getString());
            owner.listener.onItemChanged(this);
        }
        // Both paths drop the editor and return to the owning screen.
        editor = null;
        App.display.show(owner);
    }

    /**
     * Splits the text at newlines into paragraphs, then packs words greedily: a word starts a new
     * line when the line plus the trimmed word would be wider than width, unless the line is
     * empty, so an over-wide word gets a line of its own. Every paragraph ends a line, even an
     * empty one.
     */
    private static String[] wrapLines(Font font, String text, int width) {
        Vector out = new Vector();
        String[] paragraphs = StringUtil.splitWords(text, '\n', false);
        for (int p = 0; p < paragraphs.length; p++) {
            String[] words = StringUtil.splitWords(paragraphs[p], ' ', true);
            StringBuffer line = new StringBuffer();
            for (int w = 0; w < words.length; w++) {
                // With width 50, a line "hello " 30 wide and a next word "world" 25 wide give 55,
                // more than 50, so "hello " is emitted and "world" starts the next line.
                if (line.length() > 0 && font.stringWidth(line.toString() + words[w].trim()) > width) {
                    out.addElement(line.toString());
                    line.setLength(0);
                }
                line.append(words[w]);
            }
            out.addElement(line.toString());
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    private String shownText() {
        if (kind == ICON && image == null) {
            // An icon without an image shows its emoticon shortcode as text.
            return StringUtil.emoticonShortcodes[emoticon];
        }
        if (kind != TEXT_FIELD) {
            return text;
        }
        // An empty field shows fallbackValue when one is set.
        if (text.length() == 0 && fallbackValue != null) {
            return fallbackValue;
        }
        StringBuffer shown = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            shown.append((constraints & TextField.PASSWORD) != 0 ? '*' : text.charAt(i));
        }
        // currentValue is added after the possibly masked text and is never masked itself.
        return currentValue == null ? shown.toString() : shown + currentValue;
    }

    /** Width on a line: words and emoticons take what they need, the rest the whole line. */
    int getWidth(int lineWidth) {
        if (kind == ICON) {
            // Leaves a 4-pixel margin beside an image, or 6 pixels for the box drawn around a
            // shortcode.
            return image != null ? image.getWidth() + 4 : font.stringWidth(shownText()) + 6;
        }
        // Wrapped items take the whole line; inline items take their text width, capped at the
        // line.
        return wrap ? lineWidth : Math.min(font.stringWidth(text), lineWidth);
    }

    public int getHeight() {
        int lineHeight = font.getHeight();
        switch (kind) {
        case SPACER:
            return height;
        case PROGRESS:
            return 12;
        case ICON:
            // With an image, the height is the taller of the image and a non-empty label's line,
            // plus 2; a shortcode icon gets one line plus 4.
            return image != null ? Math.max(image.getHeight(), text.length() > 0 ? lineHeight : 0) + 2 : lineHeight + 4;
        case TEXT_FIELD:
            return lineHeight * 2 + 6;
        case CHOICE:
            // One line per option, one more for a non-empty title, plus 4; for example, 3 options
            // with a title and a 12-pixel font give 12 * 4 + 4 = 52.
            return lineHeight * (choices.length + (text.length() > 0 ? 1 : 0)) + 4;
        case SELECTOR:
        case ENTRY:
            return lineHeight + 6;
        default:
            if (!wrap) {
                return lineHeight;
            }
            // Rewrapping on every call keeps lines in step with setText(); paint() relies on this
            // call having run.
            lines = wrapLines(font, text, owner.getContentWidth());
            return lineHeight * lines.length + 2;
        }
    }

    /** Paints the item in the given box. */
    void paint(Graphics g, int x, int y, int w, int h, boolean focused, int[] palette) {
        int lineHeight = font.getHeight();
        g.setFont(font);
        if (focused) {
            // The focus is painted first so the item's content is drawn over it.
            ChatScreen.paintFocus(g, x, y, w, h);
        }
        g.setColor(color != -1 ? color : palette[0]);
        switch (kind) {
        case SPACER:
            return;
        case PROGRESS:
            g.drawRect(x + w / 4, y + 2, w / 2, 8);
            // The fill width is w / 2 * (stage + 1) / 3: with w = 120, stage 0 fills 20 pixels and
            // stage 2 fills all 60.
            g.fillRect(x + w / 4, y + 2, w / 2 * (stage + 1) / 3, 8);
            return;
        case ICON:
            if (image != null) {
                g.drawImage(image, x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(text, x + image.getWidth() + 4, y + 1, Graphics.TOP | Graphics.LEFT);
            } else {
                // The box is inset so its right and bottom edges stay inside w by h.
                g.drawRect(x + 1, y + 1, w - 3, h - 3);
                g.drawString(shownText(), x + 3, y + 2, Graphics.TOP | Graphics.LEFT);
            }
            return;
        case TEXT_FIELD:
            g.drawString(hint == null ? "" : hint, x, y, Graphics.TOP | Graphics.LEFT);
            // palette[4] draws the field's box, and below also the text when the field is empty,
            // which then shows fallbackValue.
            g.setColor(palette[4]);
            g.drawRect(x, y + lineHeight + 1, w - 1, lineHeight + 3);
            g.setColor(text.length() == 0 ? palette[4] : palette[0]);
            g.drawString(shownText(), x + 2, y + lineHeight + 3, Graphics.TOP | Graphics.LEFT);
            return;
        case CHOICE:
            int row = y + 2;
            if (text.length() > 0) {
                g.drawString(text, x, row, Graphics.TOP | Graphics.LEFT);
                row += lineHeight;
            }
            for (int i = 0; i < choices.length; i++, row += lineHeight) {
                // The marker box is 4 pixels shorter than a line, so rows do not touch.
                int box = lineHeight - 4;
                if (exclusive) {
                    // Circles mark a choice of one and squares a check list.
                    g.drawArc(x + 2, row + 2, box, box, 0, 360);
                } else {
                    g.drawRect(x + 2, row + 2, box, box);
                }
                if (checks[i]) {
                    g.fillRect(x + 4, row + 4, box - 3, box - 3);
                }
                if (focused && i == focusState) {
                    // The focused option is underlined only while the item itself has focus.
                    g.drawLine(x + box + 6, row + lineHeight - 1, x + w - 2, row + lineHeight - 1);
                }
                g.drawString(choices[i], x + box + 6, row, Graphics.TOP | Graphics.LEFT);
            }
            return;
        case SELECTOR:
            g.drawRoundRect(x + w / 4, y + 1, w / 2, lineHeight + 3, 6, 6);
            g.drawString(text, x + w / 2, y + 3, Graphics.TOP | Graphics.HCENTER);
            return;
        case ENTRY:
            g.drawString(text, x + 2, y + 3, Graphics.TOP | Graphics.LEFT);
            return;
        default:
            if (!wrap) {
                g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
                return;
            }
            // Draws the lines that the last getHeight() call computed.
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], x, y + 1 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
