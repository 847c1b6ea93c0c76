/*
 * Walks each branch of the main menu (options, credits, help, exit and the play menu) by key
 * presses on a newly started MIDlet per test. Assertions read GameCanvas fields directly or look
 * for strings that screenTexts captures from one render of the current screen. Saved options are
 * checked through a new GameSettings, which sees only what the game has stored, so a passing test
 * shows both the on-screen label and the persisted flag changed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    // Options: both toggles change their labels, and leaving the screen saves them
    @Test
    public void optionsToggleAndAreSavedOnLeaving() {
        Phone phone = Phone.atMainMenu();
        GameSettings settings = phone.host.settings;
        // Options sits one RIGHT along the main menu and opens state 8; each FIRE flips the row
        // under the cursor and its label.
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE, 8);
        assertTrue(phone.screenTexts().contains("Vibration on"));
        phone.press(Phone.FIRE);
        assertFalse(settings.vibrationOn);
        assertTrue(phone.screenTexts().contains("Vibration off"));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertFalse(settings.soundOn);
        assertTrue(phone.screenTexts().contains("Sound off"));

        // Read before leaving, a fresh load still has vibration on, so toggling alone stores
        // nothing.
        GameSettings unsaved = new GameSettings();
        unsaved.init();
        assertTrue(unsaved.vibrationOn);

        // Leaving with the right soft key back to state 1 is the step that saves both toggles.
        phone.press(Phone.SOFT_RIGHT, 1);
        GameSettings restarted = new GameSettings();
        restarted.init();
        assertFalse(restarted.vibrationOn);
        assertFalse(restarted.soundOn);
    }

    // Credits scroll with the version row; the soft key or the end of the list returns
    @Test
    public void creditsScrollAndReturn() {
        final Phone phone = Phone.atMainMenu();
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE, 9);
        // The version row appears only once the credits have scrolled far enough, hence the wait.
        phone.waitFor("the version row", () -> phone.screenTexts().contains("v1.0.0"));
        phone.press(Phone.SOFT_RIGHT, 1);

        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE, 9);
        // With creditScroll moved to 650 the list is past its end, and the game returns to the
        // main menu with no key pressed.
        phone.game.creditScroll = 650;
        phone.waitState(1);
    }

    // Help shows the version header and help.txt, scrolls, and a soft key returns
    @Test
    public void helpScrollsAndReturns() {
        Phone phone = Phone.atMainMenu();
        phone.press(Phone.LEFT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE, 11);
        // Checks the header in front of the help text, that the help text itself is included, and
        // that no "^" is left in the assembled string.
        assertTrue(phone.game.helpText.startsWith("Carmageddon v1.0.0 # #"));
        assertTrue(phone.game.helpText.contains("Menus: Start leads to Quick race or Career."));
        assertFalse(phone.game.helpText.contains("^"));
        // A render is needed before textScrolled is checked; the captured texts are not used.
        phone.screenTexts();
        assertTrue(phone.game.textScrolled);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        // Each DOWN moves scrollPos by -5 and each UP by +5: two DOWNs give -10 and one UP brings
        // it back to -5.
        assertEquals(-10, phone.game.scrollPos);
        phone.press(Phone.UP);
        assertEquals(-5, phone.game.scrollPos);
        phone.press(Phone.SOFT_LEFT, 1);
    }

    // Exit asks first: "no" returns to the menu, "yes" ends the MIDlet
    @Test
    public void exitAsksAndEnds() {
        final Phone phone = Phone.atMainMenu();
        phone.press(Phone.SOFT_RIGHT, 28);
        // The right soft key on the main menu opens the exit question (state 28); there the right
        // soft key answers no, the left yes.
        assertTrue(phone.screenTexts().contains("Really exit?"));
        phone.press(Phone.SOFT_RIGHT, 1);
        phone.press(Phone.SOFT_RIGHT, 28);
        phone.press(Phone.SOFT_LEFT);
        // The MIDlet has ended once MIDletBridge no longer reports it as the current one.
        phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
    }

    // Play menu: quick race leads through driver and car to the track list; career to the slots
    @Test
    public void playMenuLeadsToQuickRaceAndCareer() {
        Phone phone = Phone.atMainMenu();
        phone.press(Phone.FIRE, 10);
        phone.press(Phone.FIRE, 12);
        assertTrue(phone.screenTexts().contains("Rusty"));
        // RIGHT shows the next driver, and FIRE stores the shown one, so selectedDriver is 1.
        phone.press(Phone.RIGHT);
        assertTrue(phone.screenTexts().contains("Vera"));
        phone.press(Phone.FIRE, 13);
        assertEquals(1, phone.game.selectedDriver);
        assertTrue(phone.screenTexts().contains("Hammer"));
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE, 16);
        assertEquals(2, phone.game.selectedCar);
        // tracks up to maxUnlocked (3) are selectable, the next ones drawn in the locked colour
        assertTrue(phone.screenTexts().contains(Track.trackNames[3] + "@" + 16250871));
        // Four DOWNs move past the last open track onto track 4, drawn in the other colour, with
        // hudTick at 1.
        for (int i = 0; i < 4; i++) {
            phone.press(Phone.DOWN);
        }
        assertEquals(1, phone.game.hudTick);
        assertTrue(phone.screenTexts().contains(Track.trackNames[4] + "@" + 16197415));
        phone.press(Phone.FIRE);
        // FIRE on a track beyond maxUnlocked does nothing: the track list (state 16) stays.
        assertEquals(16, phone.game.pendingAction);

        // Three backs climb from the track list through car and driver selection to the play menu,
        // from where RIGHT and FIRE open the career slots.
        phone.press(Phone.SOFT_RIGHT, 13);
        phone.press(Phone.SOFT_RIGHT, 12);
        phone.press(Phone.SOFT_RIGHT, 10);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE, 17);
        assertEquals(3, count(phone, "Empty"));
    }

    /**
     * Uses exact matches, so only the plain copies from screenTexts count and never the
     * "text@colour" ones; each drawString of the text adds one.
     */
    static int count(Phone phone, String text) {
        int n = 0;
        for (String s : phone.screenTexts()) {
            if (s.equals(text)) {
                n++;
            }
        }
        return n;
    }
}
