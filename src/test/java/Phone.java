/*
 * Boots the game under MicroEmulator's headless runner and hands tests the MIDlet, its AppHost
 * canvas and the GameCanvas inside it. start waits until a new TheMain instance is current and
 * shows an AppHost, and atMainMenu adds the logo skip and the wait for a drawn menu. Keys go
 * straight to the host's keyPressed and keyReleased on the test thread, and tests then poll game
 * fields through waitFor, which retries every 20 ms for up to 30 s. screenTexts renders the
 * current screen into a recording Graphics to learn which strings it draws and in which colour.
 */
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts TheMain the way the phone does, in MicroEmulator's Headless mode
 * (128x128 device, the JAD built by Maven), and presses its keys.
 */
public class Phone {
    /**
     * These negative codes and plain characters such as '2' both go through the same press, which
     * passes them on unchanged.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public MIDlet midlet;
    public AppHost host;
    public GameCanvas game;

    /**
     * The MIDlet from the previous start, so a later start in the same JVM waits for a new
     * instance instead of taking the old one.
     */
    private static MIDlet previous;

    public static Phone start() {
        // The JAD path comes from the jad system property when it is set.
        Headless.main(new String[] {"--usesystemclassloader", "--device", "device/device.xml",
                "--propertiesjad", System.getProperty("jad", "target/carmageddon.jad"), "TheMain"});
        final Phone phone = new Phone();
        phone.waitFor("the game canvas", () -> {
            // Each poll records the current MIDlet, so when the wait ends phone.midlet holds the
            // instance that matched.
            phone.midlet = MIDletBridge.getCurrentMIDlet();
            return phone.midlet instanceof TheMain && phone.midlet != previous
                    && Display.getDisplay(phone.midlet).getCurrent() instanceof AppHost;
        });
        phone.host = (AppHost) Display.getDisplay(phone.midlet).getCurrent();
        phone.game = phone.host.game;
        previous = phone.midlet;
        return phone;
    }

    // Skips the logos with a key and waits for the main menu
    public static Phone atMainMenu() {
        Phone phone = start();
        // pendingAction 0 is the first logo; FIRE skips ahead.
        phone.waitFor("the first logo", () -> phone.game.pendingAction == 0);
        phone.press(FIRE);
        phone.waitMainMenu();
        return phone;
    }

    // The main menu, drawn once: before its first drawing (pressCount 0) a key clamps the row to -1
    public void waitMainMenu() {
        waitState(1);
        // Waits for pressCount to reach 4, the value it holds once the menu has been drawn, so the
        // next key moves the row instead of clamping it.
        waitFor("the main menu drawn", () -> game.pressCount == 4);
    }

    public void press(int key) {
        host.keyPressed(key);
        host.keyReleased(key);
        // The pause gives the game's own thread time to act on the key before the test looks at
        // its state.
        pause(20);
    }

    // Presses a key and waits for the screen (pendingAction) it leads to
    public void press(int key, int state) {
        press(key);
        // Fails with a timeout if the key leads anywhere but the given state.
        waitState(state);
    }

    public void waitState(final int state) {
        waitFor("state " + state, () -> game.pendingAction == state);
    }

    public void waitFor(String what, BooleanSupplier condition) {
        // The timeout message adds the state the game is in, showing where navigation went
        // instead.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what
                        + (game == null ? "" : " (state " + game.pendingAction + ")"));
            }
            pause(20);
        }
    }

    // The texts the current screen draws, each followed by "@" and its colour
    public List<String> screenTexts() {
        final List<String> texts = new ArrayList<String>();
        // Only drawString records anything; the other drawing calls are empty so that render can
        // run without a screen.
        game.render(new Graphics() {
            int color;

            public void setColor(int rgb) {
                color = rgb;
            }

            public int getColor() {
                return color;
            }

            public void setColor(int r, int g, int b) {
                // Packs the parts as 0xRRGGBB, so both setColor forms give the same number, e.g.
                // (255, 0, 0) gives 16711680.
                color = (r << 16) | (g << 8) | b;
            }

            // the rest draws nothing
            public void setClip(int x, int y, int w, int h) {
            }

            public void setFont(Font font) {
            }

            public void fillRect(int x, int y, int w, int h) {
            }

            public void drawRect(int x, int y, int w, int h) {
            }

            public void drawLine(int x1, int y1, int x2, int y2) {
            }

            public void fillArc(int x, int y, int w, int h, int start, int arc) {
            }

            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
            }

            public void drawImage(Image img, int x, int y, int anchor) {
            }

            public void drawString(String text, int x, int y, int anchor) {
                texts.add(text + "@" + color);
            }
        });
        List<String> plain = new ArrayList<String>();
        for (String t : texts) {
            // lastIndexOf strips only the appended colour, keeping any '@' inside the text itself.
            plain.add(t.substring(0, t.lastIndexOf('@')));
        }
        // All plain strings come first, then all "text@colour" ones, so contains works with either
        // form.
        plain.addAll(texts);
        return plain;
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt is rethrown unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
