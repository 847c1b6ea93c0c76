/*
 * Drives the career screens end to end through Phone key presses, then checks both the live
 * GameCanvas and ProfileRecord state and what a newly initialised GameSettings reads back. The
 * helpers chain: atSlots reaches the slot list from the main menu, and newProfile builds on it to
 * leave a one-letter profile open at its menu, ready for the tests' own presses. Presses given a
 * state wait for pendingAction to reach it, so a key that leads to the wrong screen fails as a
 * timeout in Phone.waitFor instead of passing quietly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CareerTest {

    /**
     * A new instance shares no fields with the running game's settings, so after init it shows
     * only what was saved.
     */
    static GameSettings restarted() {
        GameSettings settings = new GameSettings();
        settings.init();
        return settings;
    }

    // Opens the career slots from the main menu
    static Phone atSlots() {
        Phone phone = Phone.atMainMenu();
        phone.press(Phone.FIRE, 10);
        // On the play menu (state 10) one RIGHT moves from quick race to career, which FIRE then
        // opens.
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE, 17);
        return phone;
    }

    // A new profile: multi-tap name entry, driver and car, saved and listed by name
    @Test
    public void newProfileIsNamedAndSaved() {
        final Phone phone = atSlots();
        phone.press(Phone.FIRE, 19);
        // With an empty name the left soft key stays on name entry; the right soft key backs out
        // to the slots.
        phone.press(Phone.SOFT_LEFT);
        assertEquals("an empty name is not accepted", 19, phone.game.pendingAction);
        phone.press(Phone.SOFT_RIGHT, 17);

        phone.press(Phone.FIRE, 19);
        // Multi-tap: key 2 twice gives B, and key 3 commits it and starts a new letter that
        // carName shows only once it is committed after a wait, turning "B" into "BD".
        phone.press('2');
        phone.press('2');
        phone.press('3');
        assertEquals("B", phone.game.carName);
        phone.waitFor("the pending letter", () -> "BD".equals(phone.game.carName));
        phone.press(Phone.SOFT_RIGHT);
        // The right soft key erases the last committed letter, leaving "B" again; key 9 twice then
        // adds X.
        assertEquals("B", phone.game.carName);
        phone.press('9');
        phone.press('9');
        phone.press(Phone.SOFT_LEFT, 12);
        // The name is already stored in profile 0 when the driver screen (state 12) opens, before
        // driver and car are chosen.
        assertEquals("BX", phone.host.settings.profiles[0].name);
        // One RIGHT picks driver 1 and two RIGHTs pick car 2, the indexes checked in the saved
        // profile below.
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE, 13);
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE, 18);

        GameSettings saved = restarted();
        assertTrue(saved.hasName[0]);
        assertEquals("BX", saved.profiles[0].name);
        assertEquals(1, saved.profiles[0].driver);
        assertEquals(2, saved.profiles[0].carType);
        assertEquals(36, saved.profiles[0].rank);
        // Only the slot that was chosen is written; the second stays unnamed.
        assertFalse(saved.hasName[1]);
    }

    // A profile "J" in the first slot, at its profile menu
    static Phone newProfile() {
        final Phone phone = atSlots();
        phone.press(Phone.FIRE, 19);
        // Key 5 once gives J; then FIRE alone accepts the first driver and the first car.
        phone.press('5');
        phone.waitFor("the letter", () -> "J".equals(phone.game.carName));
        phone.press(Phone.SOFT_LEFT, 12);
        phone.press(Phone.FIRE, 13);
        phone.press(Phone.FIRE, 18);
        return phone;
    }

    // Upgrades cost money, without money nothing is bought, back refunds; delete asks and empties the slot
    @Test
    public void upgradeSpendsMoneyAndDeleteEmptiesTheSlot() {
        Phone phone = newProfile();
        ProfileRecord profile = phone.host.settings.profiles[0];
        // Money is set on the live profile, which is the one the upgrade screen spends from.
        profile.money = 3;

        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE, 22);
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        // Two steps on the first row take money from 3 to 0, and LEFT refunds 2, so the second
        // step cost 2 and the first 1; a third RIGHT with no money leaves the pending level at 2.
        assertEquals(0, profile.money);
        phone.press(Phone.RIGHT);
        assertEquals("no upgrade without money", 2, phone.game.pendingUpgrades[0]);
        phone.press(Phone.LEFT);
        assertEquals(2, profile.money);
        // One step on the second row spends 1 more (2 to 1), matching the saved upgrades 1 and 1
        // and money 1 after the left soft key accepts.
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT);
        phone.press(Phone.SOFT_LEFT, 18);
        GameSettings saved = restarted();
        assertEquals(1, saved.profiles[0].upgrades[0]);
        assertEquals(1, saved.profiles[0].upgrades[1]);
        assertEquals(1, saved.profiles[0].money);
        profile.money = 5;
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE, 22);
        phone.press(Phone.RIGHT);
        // A step from level 1 costs 2 here (5 to 3); the right soft key then discards it,
        // restoring both money and the stored level.
        assertEquals(3, profile.money);
        phone.press(Phone.SOFT_RIGHT, 18);
        assertEquals("back refunds the steps not accepted", 5, profile.money);
        assertEquals(1, profile.upgrades[0]);

        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        // Two RIGHTs from the profile menu reach delete, whose question names the profile ("J?").
        phone.press(Phone.FIRE, 20);
        assertTrue(phone.screenTexts().contains("J?"));
        phone.press(Phone.SOFT_RIGHT, 18);
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE, 20);
        // The right soft key cancels back to the profile menu, while FIRE confirms, clears slot 0
        // and returns to the main menu.
        phone.press(Phone.FIRE, 1);
        assertFalse(restarted().hasName[0]);
    }
}
