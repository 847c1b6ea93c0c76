import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

    // The logos give way to the main menu, with its labels loaded from s.txt
    @Test
    public void logosLeadToTheMainMenu() {
        Phone phone = Phone.start();
        assertEquals(128, phone.game.screenWidth);
        assertEquals(128, phone.game.screenHeight);
        phone.waitMainMenu();
        assertNotNull(phone.game.iconPlay);
        assertEquals("Start", phone.host.settings.strings[28]);
        assertEquals("Exit", phone.host.settings.strings[10]);
        // Expects the menu to open on row 0 and each RIGHT press to move one row, so two presses
        // give 2.
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        assertEquals(2, phone.game.selectedRow);
    }
}
