import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest {

    // Quick race: driver, car and the first track of the list lead to its briefing
    static void toBriefing(Phone phone) {
        phone.press(Phone.FIRE, 10);
        phone.press(Phone.FIRE, 12);
        phone.press(Phone.FIRE, 13);
        phone.press(Phone.FIRE, 16);
        // Action 27 is the briefing.
        phone.press(Phone.FIRE, 27);
    }

    // The left soft key starts the countdown, then the race
    static void start(Phone phone) {
        // Action 24 is the countdown; action 2 is the race.
        phone.press(Phone.SOFT_LEFT, 24);
        phone.waitState(2);
    }

    // Pauses the race: the world stands still while the test moves it by hand
    static void pause(Phone phone) {
        // Action 23 is the pause menu.
        phone.press(Phone.SOFT_LEFT, 23);
    }

    static void resume(Phone phone) {
        phone.press(Phone.SOFT_RIGHT, 2);
    }

    // Track 3 is tag: the car that is "it" for 90 s wins; waits for the result screen
    static void winTag(Phone phone) {
        pause(phone);
        phone.game.cars[0].isIt = true;
        // This is 100 ms short of 90 s, so the next tick ends the race.
        phone.game.cars[0].timer = 89900;
        resume(phone);
        // Action 14 marks the win, then action 25 shows the result screen.
        phone.waitState(14);
        phone.waitState(25);
    }

    // Briefing, back, briefing, countdown, race with the player's car on the keys, result, menu
    @Test
    public void quickRaceRunsFromBriefingToResult() {
        final Phone phone = Phone.atMainMenu();
        toBriefing(phone);
        assertTrue(phone.game.eventInfo.startsWith("RACE#"));
        assertTrue(phone.screenTexts().contains("Start"));
        phone.press(Phone.SOFT_RIGHT, 1);

        toBriefing(phone);
        start(phone);
        assertTrue("first on the grid", phone.screenTexts().contains("1/4"));
        final Car car = phone.game.cars[0];
        int x = car.posX, y = car.posY;
        // Held down without release; Fire accelerates.
        phone.host.keyPressed(Phone.FIRE);
        // Speed is in 1/256 units: 40 << 8 = 10240.
        phone.waitFor("the car to drive", () -> car.speed > 40 << 8);
        phone.host.keyPressed(Phone.LEFT);
        phone.pause(400);
        phone.host.keyReleased(Phone.LEFT);
        phone.host.keyReleased(Phone.FIRE);
        assertNotEquals(0, car.heading);
        assertTrue(car.posX != x || car.posY != y);
        assertTrue("the camera follows the car", phone.game.cameraY > 0);

        // the player's car is wrecked: the player lost
        pause(phone);
        // A car is wrecked at damage 128.
        phone.game.cars[0].damage = 128;
        resume(phone);
        // Action 15 marks the loss.
        phone.waitState(15);
        phone.waitState(25);
        assertTrue(phone.screenTexts().contains("You lost"));
        phone.press(Phone.FIRE);
        phone.waitState(1);
    }

    // Pause menu: continue, vibration, sound (saved), quit
    @Test
    public void pauseMenuTogglesAndQuits() {
        Phone phone = Phone.atMainMenu();
        toBriefing(phone);
        start(phone);
        pause(phone);
        assertTrue(phone.screenTexts().contains("Continue"));
        phone.press(Phone.FIRE, 2);
        pause(phone);
        phone.press(Phone.DOWN);
        // The first row below Continue toggles vibration; the row below it toggles sound.
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue(phone.screenTexts().contains("Vibration off"));
        assertTrue(phone.screenTexts().contains("Sound off"));
        resume(phone);
        // Toggles are saved without leaving the pause menu.
        GameSettings saved = new GameSettings();
        saved.init();
        assertFalse(saved.vibrationOn);
        assertFalse(saved.soundOn);
        pause(phone);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        // The fourth row quits to the main menu.
        phone.press(Phone.FIRE, 1);
    }

    // Career: winning the last open track of a group marks it, pays, ranks up and unlocks four more;
    // winning an older track again marks nothing
    @Test
    public void careerWinUnlocksTheNextGroup() {
        Phone phone = CareerTest.newProfile();
        ProfileRecord profile = phone.host.settings.profiles[0];
        profile.collected[0] = true;
        profile.collected[1] = true;
        profile.collected[2] = true;
        phone.press(Phone.FIRE, 16);
        // The list opens on row 3, the last open track of the group.
        assertEquals(3, phone.game.selectedRow);
        phone.press(Phone.FIRE, 27);
        start(phone);

        winTag(phone);
        assertTrue(phone.screenTexts().contains("unlocked!"));
        phone.press(Phone.FIRE, 18);

        GameSettings saved = new GameSettings();
        saved.init();
        // Four tracks are unlocked: 3 + 4 = 7.
        assertEquals(7, saved.profiles[0].trackLevel);
        assertEquals(1, saved.profiles[0].money);
        // Ranking up lowers the number, from 36 to 35.
        assertEquals(35, saved.profiles[0].rank);
        assertFalse(saved.profiles[0].collected[3]);
        assertEquals(7, saved.maxUnlocked);

        // a win on a track of the group already done marks nothing in the new group
        phone.press(Phone.FIRE, 16);
        phone.press(Phone.UP);
        // The row on screen plus the scroll offset gives track 3 again.
        assertEquals(3, phone.game.selectedRow + phone.game.hudTick);
        phone.press(Phone.FIRE, 27);
        start(phone);
        winTag(phone);
        phone.press(Phone.FIRE, 18);
        assertFalse(profile.collected[3]);
        // No pay for winning it again.
        assertEquals(1, profile.money);
    }
}
