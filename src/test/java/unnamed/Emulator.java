package unnamed;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts AppHost in MicroEmulator's headless host (once per test JVM) and runs steps on its UI
 * thread.
 */
final class Emulator {

    static synchronized void start() throws Exception {
        if (AppHost.instance == null) {
            Headless.main(new String[] { "--appclassloader", "system", "unnamed.AppHost" });
            for (int i = 0; i < 200 && Storage.getActiveView() == null; i++) {
                Thread.sleep(50);
            }
        }
        idle();
    }

    /** Runs step on the UI thread, then waits until the events it posted have run. */
    static void ui(final Runnable step) throws Exception {
        final Throwable[] failure = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(AppHost.instance).callSerially(new Runnable() {
            public void run() {
                try {
                    step.run();
                } catch (Throwable t) {
                    failure[0] = t;
                }
                done.countDown();
            }
        });
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("UI thread busy");
        }
        idle();
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        } else if (failure[0] != null) {
            throw new RuntimeException(failure[0]);
        }
    }

    static void idle() throws Exception {
        for (int i = 0; i < 3; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            Display.getDisplay(AppHost.instance).callSerially(new Runnable() {
                public void run() {
                    done.countDown();
                }
            });
            done.await(10, TimeUnit.SECONDS);
        }
    }

    /** Switches to a network: setting 0 chooses it, setSelectedNetwork applies it. */
    static void network(final String name) throws Exception {
        ui(new Runnable() {
            public void run() {
                Config.setString((short) 0, name);
                Config.setSelectedNetwork(name);
            }
        });
    }

    static ChatScreen view() {
        return (ChatScreen) Storage.getActiveView();
    }

    static void key(final int keyCode) throws Exception {
        ui(new Runnable() {
            public void run() {
                view().keyPressed(keyCode);
            }
        });
    }

    static void down(int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key(view().canvas.getKeyCode(Canvas.DOWN));
        }
    }

    static void fire() throws Exception {
        key(view().canvas.getKeyCode(Canvas.FIRE));
    }

    /** Presses a soft-key command of the shown screen. */
    static void command(final Command command) throws Exception {
        ui(new Runnable() {
            public void run() {
                view().canvas.commandAction(command, view().canvas);
            }
        });
    }

    /** Presses the command of the shown screen or its focused item that has this label. */
    static void command(String label) throws Exception {
        java.util.Vector all = new java.util.Vector(view().commands);
        for (int i = 0; view().itemCommands != null && i < view().itemCommands.length; i++) {
            all.addElement(view().itemCommands[i]);
        }
        for (int i = 0; i < all.size(); i++) {
            if (((Command) all.elementAt(i)).getLabel().equals(label)) {
                command((Command) all.elementAt(i));
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + text());
    }

    /** Focuses the item at index of the shown screen. */
    static void focus(final int index) throws Exception {
        ui(new Runnable() {
            public void run() {
                view().setCurrentItem((Item) view().items.elementAt(index));
            }
        });
    }

    /** Waits until the shown screen is no longer before (or timeout ms pass). */
    static void waitForChange(ChatScreen before, int timeout) throws Exception {
        for (int i = 0; i < timeout / 50 && view() == before; i++) {
            Thread.sleep(50);
        }
        idle();
    }

    /** The text of the shown screen's items, one line each. */
    static String text() {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < view().items.size(); i++) {
            FormField field = (FormField) view().items.elementAt(i);
            out.append(field.hint == null ? "" : field.hint + ": ").append(field.getText()).append('\n');
            for (int c = 0; field.choices != null && c < field.choices.length; c++) {
                out.append(field.isChecked(c) ? "[x] " : "[ ] ").append(field.choices[c]).append('\n');
            }
        }
        return out.toString();
    }
}
