/*
 * Draws a list of items on its own Canvas. Items are appended into a Vector, laid out into pixel
 * boxes on the next paint after any change, and painted below a header bar, moved up by a pixel
 * scroll offset. Keys on the Canvas move the focus between focusable items, feed digits to
 * selector fields and fire the focused item. Commands go to the ScreenListener given at
 * construction, which also supplies extra commands for whichever item has the focus. Static fields
 * hold the layout numbers, colours and soft-key commands shared by every instance. App.show
 * records the shown instance, which setTimeout and setRefreshNeeded check.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

/**
 * A screen of items drawn on a Canvas in the network's colours, with a header, focus moved by the
 * keypad, and the screen's and the focused item's commands on the soft keys.
 */
public final class ChatScreen implements Displayable {

    /**
     * Static and not final so setLeftCommand can replace it; screens that added the earlier object
     * keep that one.
     */
    public static Command okCmd = new Command(Resources.getString(1003), Command.OK, 1);
    public static Command backCmd = new Command(Resources.getString(1005), Command.BACK, 2);
    public static final Command cancelCmd = new Command(Resources.getString(24), Command.CANCEL, 2);
    public static final Command exitCommand = new Command(Resources.getString(1005), Command.EXIT, 3);
    /**
     * The platform's select command; View.commandAction turns it into fire instead of passing it
     * on.
     */
    public static final Command selectCmd = List.SELECT_COMMAND;

    public static boolean loginSkipped;
    /**
     * Replaced by configure; paint derives the bold header font from its size.
     */
    public static Font textStyle = Font.getDefaultFont();
    /**
     * Multiplied by the line spacing in layoutItems to give the vertical gap between rows.
     */
    public static int spacingUnit = 1;

    /** layout mode, font size, line spacing, margins left, right, top, bottom, scroll step, tab. */
    private static int[] layout = { 0, Font.SIZE_MEDIUM, 2, 3, 3, 2, 2, 16, 8 };
    /**
     * Colours indexed as setPalette describes; read by paint and paintFocus, and handed to each
     * item's paint.
     */
    private static int[] palette = new int[21];
    private static boolean gradient;
    private static boolean titleInverted;
    /**
     * Canvas of a listener-less instance, made on first use, only to read the screen size before a
     * real screen is shown.
     */
    private static Canvas sizer;

    public final ScreenListener listener;
    public FormField header;
    public Item selectedItem;
    /**
     * When above zero, items from topItem on are laid out as a grid with this many columns; see
     * layoutItems.
     */
    public int gridColumns;
    /** -1: no item takes the focus until a key is pressed. */
    public int initialFocus;
    public boolean persistent;
    public boolean autoClose;
    /** The layout is worked out again on the next paint. */
    public boolean dirty = true;
    public boolean gapEnabled = true;

    /**
     * Carries both the drawing and the soft-key commands; App.show makes it current.
     */
    final View canvas = new View();
    final Vector items = new Vector();
    /**
     * Screen commands from addCommand; setCurrentItem leaves any of these on the canvas even when
     * they were also an item's command.
     */
    final Vector commands = new Vector();
    private Command selectCommand = selectCmd;
    private Command backCommand;
    /**
     * The focused item's commands now on the canvas, taken off again when the focus moves.
     */
    Command[] itemCommands;
    private boolean headerVisible = true;
    private boolean scrollable = true;
    private boolean empty;
    private boolean compact;
    private int padding = 2;
    /**
     * Scroll offset in pixels: how far the content is moved up under the header.
     */
    private int top;
    private Item topItem;
    private Timer timer;
    /**
     * Four ints per item (x, y, width, height) relative to the content origin; rebuilt by
     * layoutItems.
     */
    private int[] boxes = new int[0];

    public ChatScreen(ScreenListener listener) {
        this.listener = listener;
        // The header text starts as configuration string 0; the canvas listens to its own
        // commands, so they arrive through View.commandAction.
        this.header = FormField.createLabel(this, Config.getString((short) 0));
        canvas.setCommandListener(canvas);
    }

    public static void configure(int mode, int fontSize, int lineSpacing, int marginLeft, int marginRight, int marginTop, int marginBottom, int scrollStep, int tabWidth) {
        layout = new int[] { mode, fontSize, lineSpacing, marginLeft, marginRight, marginTop, marginBottom, scrollStep, tabWidth };
        // Only the font size comes from the arguments; face and style are fixed.
        textStyle = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
    }

    /**
     * 0 text, 1 background, 2 and 8 header, 4 borders and hints, 5 and 6 focus, 17 to 5 the focus
     * gradient; the others are kept for the network's other screens.
     */
    public static void setPalette(int c0, int c1, int c2, int c3, int c4, int c5, int c6, int c7, int c8, int c9, int c10, int c11, int c12, int c13, int c14, int c15, int c16, int c17, int c18, int c19, int c20) {
        palette = new int[] { c0, c1, c2, c3, c4, c5, c6, c7, c8, c9, c10, c11, c12, c13, c14, c15, c16, c17, c18, c19, c20 };
    }

    public static void setGradientEnabled(boolean enabled) {
        gradient = enabled;
    }

    public static void setTitleInverted(boolean inverted) {
        titleInverted = inverted;
    }

    /** Labels the OK soft key with a text. */
    public static void setLeftCommand(int textId) {
        // A new Command is made only when the label differs, so repeated calls keep the same
        // object; listeners such as ClientSession compare commands by identity.
        if (!okCmd.getLabel().equals(Resources.getString(textId))) {
            okCmd = new Command(Resources.getString(textId), Command.OK, 1);
        }
    }

    /** Labels the Back soft key with a text. */
    public static void setRightCommand(int textId) {
        if (!backCmd.getLabel().equals(Resources.getString(textId))) {
            backCmd = new Command(Resources.getString(textId), Command.BACK, 2);
        }
    }

    /** Repaints the screen on the display after a change of network. */
    public static void setRefreshNeeded(boolean needed) {
        // Only the view App.show last recorded is repainted; nothing happens when none has been
        // shown.
        if (needed && Storage.activeView != null) {
            Storage.activeView.refresh();
        }
    }

    public static int getSpacing(int units) {
        // Example: with the default line spacing 2, getSpacing(1) gives 2 pixels.
        return units * layout[2];
    }

    public static String truncate(Font font, String text, int width) {
        if (font.stringWidth(text) <= width) {
            return text;
        }
        // Drops one character at a time until the text plus three dots fits; if even the dots
        // alone are too wide, end reaches 0 and just the dots are returned.
        int end = text.length();
        while (end > 0 && font.stringWidth(text.substring(0, end) + "...") > width) {
            end--;
        }
        return text.substring(0, end) + "...";
    }

    static int canvasWidth() {
        return sizer().getWidth();
    }

    static int canvasHeight() {
        return sizer().getHeight();
    }

    private static Canvas sizer() {
        if (sizer == null) {
            sizer = new ChatScreen(null).canvas;
        }
        return sizer;
    }

    public int getContentWidth() {
        // Canvas width less the padding on both sides and the left and right margins: a 176-pixel
        // screen with padding 2 and margins 3 and 3 leaves 176 - 4 - 6 = 166.
        return canvasWidth() - padding * 2 - layout[3] - layout[4];
    }

    public int getScrollbarWidth() {
        return 3;
    }

    public void append(Item item) {
        items.addElement(item);
        // The first focusable item takes the focus as it is appended, unless initialFocus is -1,
        // which leaves the focus empty until a key moves it.
        if (selectedItem == null && initialFocus != -1 && item.focusable) {
            selectedItem = item;
        }
        refresh();
    }

    public void appendAll(Item[] all, boolean unused) {
        for (int i = 0; all != null && i < all.length; i++) {
            append(all[i]);
        }
    }

    public void setCurrentItem(Item item) {
        selectedItem = item;
        // A null listener gives no item commands. The old item commands leave the canvas unless
        // they are also screen commands, so a command shared by both stays; then the new item's
        // commands are added.
        Command[] extra = listener == null ? null : listener.getCommands(item, this);
        for (int i = 0; itemCommands != null && i < itemCommands.length; i++) {
            if (itemCommands[i] != null && !commands.contains(itemCommands[i])) {
                canvas.removeCommand(itemCommands[i]);
            }
        }
        itemCommands = extra;
        for (int i = 0; extra != null && i < extra.length; i++) {
            if (extra[i] != null) {
                canvas.addCommand(extra[i]);
            }
        }
        refresh();
    }

    public void setHeaderVisible(boolean visible) {
        headerVisible = visible;
    }

    public Command createCommand(int textId) {
        return createCommand(Resources.getString(textId));
    }

    public Command createCommand(String label) {
        // The priority grows with the number of screen commands already added, so later ones sort
        // after earlier ones; the command is not on the canvas until addCommand.
        return new Command(label, Command.SCREEN, 1 + commands.size());
    }

    public Command createSecondaryCommand(int textId) {
        return new Command(Resources.getString(textId), Command.BACK, 1);
    }

    public Command addCommand(Command command) {
        commands.addElement(command);
        canvas.addCommand(command);
        return command;
    }

    public Command addCommand(String label) {
        return addCommand(createCommand(label));
    }

    public void setBackCommand(Command command) {
        // Also added as a screen command; setTimeout picks this one first.
        backCommand = addCommand(command);
    }

    public void setSelectCommand(Command command) {
        selectCommand = command;
    }

    /** The first item of the grid of gridColumns columns. */
    public void setTopItem(Item item) {
        topItem = item;
    }

    /** An empty list: the fire key selects nothing. */
    public void setEmpty(boolean empty) {
        this.empty = empty;
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public void compactLayout() {
        compact = true;
    }

    public void removePadding() {
        padding = 0;
    }

    public void refresh() {
        // Layout is deferred: this only marks it stale and asks for a paint, where layoutItems
        // runs.
        dirty = true;
        canvas.repaint();
    }

    /**
     * After ms the listener gets the back command (or the first command, or OK) as if pressed, if
     * this screen is still the shown one; 0 cancels.
     */
    public void setTimeout(int ms) {
        // A new call cancels the earlier timer, so only the last timeout set can fire.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (ms > 0) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    timer = null;
                    // The Timer thread hands over to the UI thread with callSerially, so the
                    // listener runs as it would for a key press; the check below drops the call if
                    // another view has been shown meanwhile.
                    Display.getDisplay(AppHost.instance).callSerially(new Runnable() {
                        public void run() {
                            if (Storage.activeView != ChatScreen.this) {
                                return;
                            }
                            // Chosen in this order: the back command from setBackCommand, else the
                            // first screen command, else the shared OK command.
                            Command command = backCommand != null ? backCommand : commands.isEmpty() ? okCmd : (Command) commands.firstElement();
                            listener.onCommand(command, selectedItem, ChatScreen.this);
                        }
                    });
                }
            }, ms);
        }
    }

    private int headerHeight() {
        // Two extra pixels sit under the header text.
        return headerVisible ? header.getHeight() + 2 : 0;
    }

    /** Works out the box {x, y, width, height} of each item below the header. */
    private void layoutItems() {
        int width = getContentWidth();
        // No gap between rows in compact mode or when gapEnabled is off.
        int gap = compact || !gapEnabled ? 0 : getSpacing(spacingUnit);
        boxes = new int[items.size() * 4];
        int x = 0;
        int y = 0;
        int lineHeight = 0;
        Item previous = null;
        // Index where the grid starts; without columns or a top item it is items.size(), so width
        // / gridColumns is only reached when gridColumns is positive.
        int grid = gridColumns > 0 && topItem != null ? items.indexOf(topItem) : items.size();
        for (int i = 0; i < items.size(); i++) {
            FormField item = (FormField) items.elementAt(i);
            int w = i < grid ? item.getWidth(width) : width / gridColumns;
            int h = item.getHeight();
            // A new row starts at the first item, after an item that wraps, when this item would
            // pass the right edge, or every gridColumns items after the grid's first item.
            // Example: with 3 columns and the grid at index 4, items 7 and 10 begin new rows.
            if (previous == null || previous.wrap || x + w > width || i > grid && (i - grid) % gridColumns == 0) {
                // Each row is as tall as its tallest item, plus the gap, except before the first
                // row.
                y += lineHeight + (previous == null ? 0 : gap);
                x = 0;
                lineHeight = 0;
            }
            boxes[i * 4] = x;
            boxes[i * 4 + 1] = y;
            boxes[i * 4 + 2] = w;
            boxes[i * 4 + 3] = h;
            x += w;
            lineHeight = Math.max(lineHeight, h);
            previous = item;
        }
        dirty = false;
    }

    private void scrollTo(Item item) {
        if (dirty) {
            layoutItems();
        }
        int at = items.indexOf(item) * 4;
        // Visible height for items: the canvas less the header and the top and bottom margins.
        int view = canvas.getHeight() - headerHeight() - layout[5] - layout[6];
        // Scrolls no more than needed: up to the item's top if it starts above the view, or until
        // its bottom meets the view's bottom. Example: view 100, top 0, item at y 90 with height
        // 30 gives top 20.
        if (boxes[at + 1] < top) {
            top = boxes[at + 1];
        } else if (boxes[at + 1] + boxes[at + 3] > top + view) {
            top = boxes[at + 1] + boxes[at + 3] - view;
        }
    }

    /**
     * Fills the focus background row by row from colour 17 towards colour 5 when the gradient is
     * on, otherwise in flat colour 5, then frames it in colour 6.
     */
    static void paintFocus(Graphics g, int x, int y, int w, int h) {
        if (gradient) {
            for (int i = 0; i < h; i++) {
                g.setColor(blend(palette[17], palette[5], i, h));
                g.drawLine(x, y + i, x + w - 1, y + i);
            }
        } else {
            g.setColor(palette[5]);
            g.fillRect(x, y, w, h);
        }
        g.setColor(palette[6]);
        g.drawRect(x, y, w - 1, h - 1);
    }

    private static int blend(int from, int to, int step, int steps) {
        int color = 0;
        // Interpolates each of the three 8-bit channels separately; bits above the lowest 24 are
        // dropped. Example: a channel going from 0x00 to 0xFF at step 5 of 10 gives 255 * 5 / 10 =
        // 127. The last row, step h - 1, stops one step short of the target colour.
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = (from >> shift) & 0xFF;
            int b = (to >> shift) & 0xFF;
            color |= (a + (b - a) * step / Math.max(1, steps)) << shift;
        }
        return color;
    }

    private void paint(Graphics g) {
        if (dirty) {
            layoutItems();
        }
        int width = canvas.getWidth();
        g.setColor(palette[1]);
        g.fillRect(0, 0, width, canvas.getHeight());
        int headerHeight = headerHeight();
        int left = padding + layout[3];
        // Top of the content: below the header and the top margin, moved up by the scroll offset.
        int y0 = headerHeight + layout[5] - top;
        for (int i = 0; i < items.size(); i++) {
            FormField item = (FormField) items.elementAt(i);
            // Each item is clipped to the area below the header, so scrolled content never draws
            // over it.
            g.setClip(0, headerHeight, width, canvas.getHeight() - headerHeight);
            item.paint(g, left + boxes[i * 4], y0 + boxes[i * 4 + 1], boxes[i * 4 + 2], boxes[i * 4 + 3], item == selectedItem, palette);
        }
        // The header is drawn last, over the full canvas, in colours 2 and 8, which swap when the
        // title is inverted.
        g.setClip(0, 0, width, canvas.getHeight());
        if (headerVisible) {
            g.setColor(titleInverted ? palette[8] : palette[2]);
            g.fillRect(0, 0, width, headerHeight);
            g.setColor(titleInverted ? palette[2] : palette[8]);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, textStyle.getSize()));
            g.drawString(header.getText(), left, 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Up and down move the focus, or scroll where there is nothing to focus. */
    void moveFocus(int step) {
        // A focused field that can move within its own options takes the key first.
        if (selectedItem instanceof FormField && ((FormField) selectedItem).moveOption(step)) {
            refresh();
            return;
        }
        int at = items.indexOf(selectedItem);
        // Searches from the focused item in the key's direction; with no focus, indexOf gives -1,
        // so Down starts at the first item and Up finds nothing.
        for (int i = at + step; i >= 0 && i < items.size(); i += step) {
            Item item = (Item) items.elementAt(i);
            if (item.focusable) {
                // A choice list entered from above starts at its first option; entered from below,
                // at its last.
                if (item instanceof FormField && ((FormField) item).kind == FormField.CHOICE) {
                    ((FormField) item).focusState = step > 0 ? 0 : ((FormField) item).getCount() - 1;
                }
                setCurrentItem(item);
                scrollTo(item);
                return;
            }
        }
        if (scrollable) {
            // With nothing further to focus, the view scrolls by the scroll step (16 pixels by
            // default) and never above the top.
            top = Math.max(0, top + step * layout[7]);
            refresh();
        }
    }

    /** The fire key: the focused item acts, or the select command goes to the listener. */
    void fire() {
        // The focused item gets the key first; when it does not handle it, the select command goes
        // to the listener unless the list is marked empty.
        if (selectedItem == null || ((FormField) selectedItem).fire(listener) || empty) {
            return;
        }
        listener.onCommand(selectCommand, selectedItem, this);
    }

    void keyPressed(int keyCode) {
        // Digits on a selector field are stored in the field and reported through onItemChanged
        // instead of moving the focus.
        if (keyCode >= '0' && keyCode <= '9' && selectedItem instanceof FormField && ((FormField) selectedItem).kind == FormField.SELECTOR) {
            ((FormField) selectedItem).enteredDigit = keyCode - '0';
            listener.onItemChanged(selectedItem);
            return;
        }
        int action = 0;
        try {
            // Key codes the device cannot map make getGameAction throw; such keys are ignored.
            action = canvas.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return;
        }
        if (action == Canvas.UP) {
            moveFocus(-1);
        } else if (action == Canvas.DOWN) {
            moveFocus(1);
        } else if (action == Canvas.FIRE) {
            fire();
        }
    }

    /** The Canvas that shows the screen and carries its commands. */
    final class View extends Canvas implements CommandListener {
        protected void paint(Graphics g) {
            ChatScreen.this.paint(g);
        }

        /** The focused item's commands are asked for when the screen is shown. */
        protected void showNotify() {
            if (selectedItem != null) {
                setCurrentItem(selectedItem);
            }
        }

        protected void keyPressed(int keyCode) {
            ChatScreen.this.keyPressed(keyCode);
        }

        /**
         * Held keys repeat the same action, so holding Up or Down keeps moving or scrolling.
         */
        protected void keyRepeated(int keyCode) {
            ChatScreen.this.keyPressed(keyCode);
        }

        public void commandAction(Command command, javax.microedition.lcdui.Displayable d) {
            // The select command means fire, which may act on the item itself; every other command
            // goes straight to the listener.
            if (command == List.SELECT_COMMAND) {
                fire();
            } else {
                listener.onCommand(command, selectedItem, ChatScreen.this);
            }
        }
    }
}
