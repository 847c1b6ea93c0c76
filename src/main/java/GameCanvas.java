/*
 * Drives every screen of the game as a state machine keyed on pendingAction. render, update and
 * handleKeyPressed each switch on that value to draw, advance or react to the current screen, and
 * a screen changes only when a method assigns a new value to it. The constructor loads the logos,
 * sounds and effect pools. The menus then lead through profile, driver, car and track selection, a
 * loading step, a briefing, a countdown and the race tick; after the result screen the race
 * objects are freed and control returns to the menus. Key presses are mirrored into the four-entry
 * damageBytes array, which tickRace copies into the player car's controls. Profiles, options and
 * text all come from context.settings, which the upgrade, name-entry and race-end code change and
 * persist.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends GameScreen, whose inherited fields (pendingAction, selectedRow, cars, level, context,
 * the key arrays and the race tables) hold most of the state read and written below. The fields
 * declared here add the timers and counters for name entry, scrolling, the countdown and the
 * result screen.
 */
public class GameCanvas extends GameScreen {

    /**
     * Freeze countdown for the race. tickRace subtracts 164 from it on each tick in state 2, and
     * while it stays above zero the car timers of track kinds 4 and 5 do not drain.
     * handleBriefingKey sets it back to 0 before each countdown starts.
     */
    public int freezeTimer = 0;
    /**
     * Taken from the constructor argument. When true, both skipLogos and tickLogo send the logo
     * screen to the language list (state 29) rather than straight to the loading step (state 32).
     */
    public boolean chooseLanguage;
    /**
     * Multi-tap window for name entry. Each key handled by handleNameInput sets it to 15 and
     * tickNameEntry lowers it by one per update. While it is above zero, pressing the same key
     * again cycles the pending letter; once it reaches zero, tickNameEntry appends the pending
     * letter to carName.
     */
    public int multiTapTimer = 0;
    /**
     * Count of committed characters in carName. Every append and deletion in name entry keeps it
     * in step, and handleNameInput stops taking letters once it reaches 10. goBack sets it from
     * the saved name's length when an existing name is edited again.
     */
    public int nameLength;
    /**
     * Value that scrollY eases toward in updateScroll. Each menu renderer sets its own target (50,
     * 60, 80 or 20) on every frame, so switching menus changes where the slide stops.
     */
    public int targetScroll = 0;
    /**
     * Animated scroll position. showMainMenu resets it to screenWidth, and updateScroll then moves
     * it a quarter of the remaining gap toward targetScroll on each menu update.
     */
    public int scrollY;
    /**
     * Running net count of the up, down, left and right moves made in handleNavKey. Unlike
     * selectedRow, it is not clamped to the menu's range.
     */
    public int moveCount;
    /**
     * Frame counter that update wraps to 0 after 99. renderNameEntry uses its lowest bit to blink
     * the cursor or the pending letter on alternate frames.
     */
    public short frameTick = 0;
    /**
     * Rule set of the running race. tickCountdown copies it from Track.trackKinds for
     * currentTrack, and tickRace then picks the timer and end rules for kinds 2, 3, 4 and 5 from
     * it.
     */
    public int gameKind;
    public int reservedValue = 0;
    /**
     * Committed text of the name being typed. The letter still being cycled is held separately in
     * separator until it is committed.
     */
    public String carName = "";
    /**
     * Countdown before the race. handleBriefingKey sets it to 3000 and tickCountdown lowers it by
     * 164 per update; renderRaceStart shows 1 + countdownTime / 1000, so 2836 shows 3 and 836
     * shows 1.
     */
    public int countdownTime;
    /**
     * Frame counter for the logo currently shown; tickLogo moves to the next logo once it has
     * passed 22.
     */
    public int logoTimer;
    /**
     * Car type chosen in car select, or loaded from the profile. startRace gives car i the type
     * (selectedCar + i) & 3, so the four cars get four different types.
     */
    public int selectedCar;
    /**
     * Which text renderResult shows, set by tickRaceEnd. 0 is a loss, 1 a win with nothing new
     * collected, 2 a newly collected track, and 3 a completed group that raised trackLevel.
     */
    public int resultMessage;
    /**
     * Set by tickRaceEnd only when a win completes the last group (trackLevel already 32 or more).
     * renderResult then shows strings 83 and 84 in place of the rank message.
     */
    public boolean champion;
    /**
     * Flag in handleRaceKey: the steering keys register only while it is false, and a soft key
     * inside that block flips it.
     */
    public boolean soundEnabled;

    /**
     * Leaves the canvas on the logo screen (state 0) with no profile selected. The logo images,
     * the font and the effect and popup pools are all created here, before the first render or
     * update.
     */
    public GameCanvas(AppHost host, boolean chooseLanguage) {
        this.chooseLanguage = chooseLanguage;
        this.resources = new ArchiveReader();
        // Archive entry numbers for the three logo images. The loop below loads logos[i] from
        // entry logoEntries[i] of archive 1, so logo 2, which renderLogo draws on black and the
        // language list shows at the top, comes from entry 0.
        this.logoEntries[0] = 17;
        this.logoEntries[1] = 11;
        this.logoEntries[2] = 0;
        this.logos = new Image[3];
        this.context = host;
        this.loadSounds();
        System.gc();
        this.onIdle();
        System.gc();
        this.onSizeChanged(host);
        // Resets the screen state: pendingAction 0 is the logo screen. carIndex -1 is the
        // no-profile mode that the menus, upgrades, track unlocking and race setup all test for.
        this.selectedRow = 0;
        this.pendingAction = 0;
        this.resultMessage = 0;
        this.champion = false;
        this.hudTick = 0;
        this.carIndex = -1;
        String blood;
        // Reads the JAD/manifest property "Blood". bloodOn becomes true only when the value
        // compares equal to "yes", and if the lookup itself throws NullPointerException the value
        // defaults to "yes".
        try {
            blood = host.midlet.getAppProperty("Blood");
        }
        catch (NullPointerException e2) {
            blood = "yes";
        }
        if (blood.compareTo("yes") == 0) {
            this.bloodOn = true;
        }
        else {
            this.bloodOn = false;
        }
        this.raceTicks = 0L;
        // A failed load can leave a slot null. renderLogo draws a text notice for a null logo, and
        // renderLanguageList skips drawing logo 2 when it is null.
        for (int i2 = 0; i2 < this.logos.length; ++i2) {
            this.logos[i2] = this.resources.loadPackedImage((byte)1, this.logoEntries[i2]);
        }
        // In MIDP terms these arguments are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL. The font is
        // created once here and kept for the canvas's lifetime.
        this.font = Font.getFont(0, 0, 8);
        // Both pools are allocated once, here, rather than per race. Every effect slot starts with
        // kind -1, and every popup slot starts with kind -1 and timer 0.
        this.effects = new Effect[6];
        for (int i2 = 0; i2 < 6; ++i2) {
            this.effects[i2] = new Effect(this);
            this.effects[i2].kind = -1;
        }
        this.popups = new Effect[4];
        for (int i3 = 0; i3 < 4; ++i3) {
            this.popups[i3] = new Effect(this);
            this.popups[i3].kind = -1;
            this.popups[i3].timer = 0;
        }
    }

    /**
     * Draws the screen for the current pendingAction; a state with no case draws nothing. Some
     * cases also set restarting after drawing, and the matching update cases wait for that flag.
     */
    public final void render(final Graphics graphics) {
        switch (this.pendingAction) {
            case 1: {
                this.renderMainMenu(graphics);
                return;
            }
            case 17: {
                this.renderProfileList(graphics);
                return;
            }
            case 18: {
                this.renderProfileMenu(graphics);
                return;
            }
            case 22: {
                this.renderUpgrades(graphics);
                return;
            }
            case 12: {
                this.renderDriverSelect(graphics);
                return;
            }
            case 13: {
                this.renderCarSelect(graphics);
                return;
            }
            case 16: {
                this.renderTrackSelect(graphics);
                return;
            }
            case 14:
            case 15:
            case 24: {
                this.renderRaceStart(graphics);
                return;
            }
            case 2: {
                this.renderRace(graphics);
                return;
            }
            case 4:
            case 27: {
                // States 4 and 27 both draw the briefing. In state 4 the next update calls
                // startRace and then moves to 27, where the briefing waits for a key.
                this.renderBriefing(graphics);
                this.restarting = true;
                return;
            }
            case 25: {
                this.renderResult(graphics);
                return;
            }
            // State 26 is the one-tick step between the race end and the result screen. The race
            // stays visible while showResult moves on to state 25.
            case 26: {
                this.renderRace(graphics);
                this.restarting = true;
                return;
            }
            case 29: {
                this.renderLanguageList(graphics);
                return;
            }
            case 19: {
                this.renderNameEntry(graphics);
                return;
            }
            case 28: {
                this.renderExitConfirm(graphics);
                return;
            }
            case 23: {
                this.renderRace(graphics);
                this.renderPauseMenu(graphics);
                return;
            }
            case 20: {
                this.renderDeleteConfirm(graphics);
                return;
            }
            // States 5 and 6 show the loading text while update either opens the main menu or
            // frees the race objects.
            case 5:
            case 6: {
                this.renderLoading(graphics);
                return;
            }
            case 7:
            case 30:
            case 31:
            case 32: {
                // Setting restarting only after the loading text has been drawn makes update for
                // states 7, 30, 31 and 32 wait one frame. The slow work (loading event text or
                // images, dropping the logos, saving options) therefore happens with the loading
                // screen already on display.
                this.renderLoading(graphics);
                this.restarting = true;
                return;
            }
            case 0: {
                this.renderLogo(graphics);
                return;
            }
            case 8: {
                this.renderOptionsMenu(graphics);
                return;
            }
            case 9: {
                this.drawCredits(graphics);
                return;
            }
            case 10: {
                this.renderPlayMenu(graphics);
                return;
            }
            case 11: {
                this.drawHelp(graphics);
                return;
            }
        }
    }

    /**
     * Records the arrow state in damageBytes for every screen, then hands the key to the handler
     * of the current state. For a state with no case below, the key only updates the arrow array.
     */
    @Override
    public final void handleKeyPressed(final int keyCode, final int gameAction) {
        // Index layout of damageBytes: 0 is left, 1 is right, 2 is down and 3 is up. tickRace
        // copies the first three into the player car's controls.
        if (gameAction == Canvas.DOWN) {
            this.damageBytes[2] = 1;
        }
        if (gameAction == Canvas.LEFT) {
            this.damageBytes[0] = 1;
        }
        if (gameAction == Canvas.RIGHT) {
            this.damageBytes[1] = 1;
        }
        if (gameAction == Canvas.UP) {
            this.damageBytes[3] = 1;
        }
        switch (this.pendingAction) {
            case 0: {
                this.skipLogos(keyCode, gameAction);
                return;
            }
            case 11: {
                this.handleHelpKey(keyCode, gameAction);
                return;
            }
            case 27: {
                this.handleBriefingKey(keyCode, gameAction);
                return;
            }
            case 1:
            case 8:
            case 9:
            case 10:
            case 12:
            case 13:
            case 16:
            case 17:
            case 18:
            case 20:
            case 28: {
                this.handleNavKey(keyCode, gameAction);
                return;
            }
            case 4: {
                this.handleScrollKey(keyCode, gameAction);
                return;
            }
            case 2: {
                this.handleRaceKey(keyCode, gameAction);
                return;
            }
            case 23: {
                this.handlePauseKey(keyCode, gameAction);
                return;
            }
            case 22: {
                this.handleUpgradeKey(keyCode, gameAction);
                return;
            }
            case 19: {
                this.handleNameInput(keyCode, gameAction);
                return;
            }
            case 29: {
                this.handleLanguageKey(keyCode, gameAction);
                return;
            }
            // On the result screen any key sets frame to 0. The next tickWait then drops it below
            // zero and leaves the screen early, instead of waiting out the 60-frame count.
            case 25: {
                this.frame = 0;
            }
        }
    }

    /**
     * Clears the released arrow in damageBytes so the player car stops steering. Only the race
     * state also gets the key-specific release handler.
     */
    @Override
    public final void handleKeyReleased(final int keyCode, final int gameAction) {
        if (gameAction == Canvas.DOWN) {
            this.damageBytes[2] = 0;
        }
        if (gameAction == Canvas.LEFT) {
            this.damageBytes[0] = 0;
        }
        if (gameAction == Canvas.RIGHT) {
            this.damageBytes[1] = 0;
        }
        if (gameAction == Canvas.UP) {
            this.damageBytes[3] = 0;
        }
        if (this.pendingAction == 2) {
            this.releaseRaceKey(keyCode, gameAction);
        }
    }

    /**
     * Any key during the logos skips ahead to the same place tickLogo goes after the last logo:
     * the language list when chooseLanguage is set, otherwise the loading step 32.
     */
    public final void skipLogos(final int keyCode, final int gameAction) {
        if (this.chooseLanguage) {
            this.selectedRow = 0;
            this.pendingAction = 29;
            return;
        }
        // Clearing restarting makes state 32 wait until render has drawn the loading screen once
        // before update drops the logos.
        this.restarting = false;
        this.pendingAction = 32;
    }

    /**
     * Upgrade shop for the active profile, with five stats on rows 0 to 4. Each level bought costs
     * 1 plus the levels already owned and pending for that stat, and money is taken as soon as a
     * level is added to pendingUpgrades. The confirm and cancel keys then either keep the pending
     * levels or refund them.
     */
    public final void handleUpgradeKey(final int keyCode, final int gameAction) {
        // Confirm key: adds the pending levels to the profile's upgrades, saves through persist
        // and returns to the profile menu (state 18). The money was already deducted as each level
        // was added.
        if (keyCode == -6 || keyCode == 1006) {
            for (int i = 0; i < 5; ++i) {
                this.context.settings.profiles[this.carIndex].upgrades[i] += this.pendingUpgrades[i];
            }
            this.context.settings.persist();
            this.selectedRow = 0;
            this.pendingAction = 18;
            return;
        }
        // Cancel key: refunds every pending level in reverse. pendingUpgrades[i]-- yields the old
        // count, so with 1 level owned and 2 pending the refund is 2+1, then 1+1, for 5 in total,
        // matching the costs 2 and 3 paid on the way up.
        if (keyCode == -7 || keyCode == 1007) {
            for (int i = 0; i < 5; ++i) {
                while (this.pendingUpgrades[i] > 0) {
                    this.context.settings.profiles[this.carIndex].money += this.pendingUpgrades[i]-- + this.context.settings.profiles[this.carIndex].upgrades[i];
                }
            }
            this.selectedRow = 0;
            this.pendingAction = 18;
            return;
        }
        // Moves between stat rows; unlike handleNavKey, the row is clamped to 0 to 4 directly
        // here.
        if ((gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) && this.selectedRow < 4) {
            ++this.selectedRow;
        }
        if ((gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) && this.selectedRow > 0) {
            --this.selectedRow;
        }
        // Removes one pending level and refunds its cost. After the decrement the refund is 1 +
        // pending + owned, the same amount the matching purchase charged.
        if ((gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) && this.pendingUpgrades[this.selectedRow] > 0) {
            --this.pendingUpgrades[this.selectedRow];
            this.context.settings.profiles[this.carIndex].money += 1 + this.pendingUpgrades[this.selectedRow] + this.context.settings.profiles[this.carIndex].upgrades[this.selectedRow];
        }
        // Buys one level when its cost (pending + owned + 1) is no more than money. For example,
        // with owned 2, pending 0 and money 5, the test 0+2 < 5 passes, pending becomes 1 and
        // money drops by 1+2 to 2.
        if ((gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) && this.pendingUpgrades[this.selectedRow] + this.context.settings.profiles[this.carIndex].upgrades[this.selectedRow] < this.context.settings.profiles[this.carIndex].money) {
            ++this.pendingUpgrades[this.selectedRow];
            this.context.settings.profiles[this.carIndex].money -= this.pendingUpgrades[this.selectedRow] + this.context.settings.profiles[this.carIndex].upgrades[this.selectedRow];
        }
    }

    // Multi-tap text entry on the number keys
    public final void handleNameInput(final int keyCode, final int gameAction) {
        if ((keyCode == -6 || keyCode == 1006) && this.carName.compareTo("") != 0) {
            if (this.separator != ' ') {
                this.carName = this.carName + this.separator;
            }
            this.context.settings.profiles[this.carIndex].name = this.carName.trim();
            this.pendingAction = 12;
            return;
        }
        else if (keyCode == -7 || keyCode == 1007) {
            if (this.carName.compareTo("") == 0) {
                this.pendingAction = 17;
                return;
            }
            if (this.separator != '\0') {
                this.separator = 0;
                return;
            }
            this.carName = this.carName.substring(0, this.carName.length() - 1);
            --this.nameLength;
            return;
        }
        else {
            // Letter keys are ignored once ten characters are committed; the limit is checked
            // against committed characters only.
            if (this.nameLength < 10) {
                char c = '\0';
                int n4 = 0;
                // A digit key cycles letters only while the multi-tap window is open or nothing is
                // pending. Otherwise n4 is set below, which commits the pending letter and starts
                // nothing new, because c stays '\0'.
                if (this.multiTapTimer > 0 || this.separator == '\0') {
                    // Key codes 48 to 57 are the ASCII digits, the same values as Canvas.KEY_NUM0
                    // to KEY_NUM9. For each key, c is the first letter of its group; if the
                    // pending letter belongs to that key it advances through the letters and then
                    // the digit, wrapping back to the first letter.
                    switch (keyCode) {
                        // Key 1 has no letters: it commits any pending letter and makes '1' the
                        // new pending character.
                        case 49: {
                            c = '1';
                            n4 = 1;
                            break;
                        }
                        case 50: {
                            c = 'A';
                            // Example for key 2: no pending letter gives 'A', and further taps
                            // give 'B', 'C', '2', then 'A' again. The same pattern holds for keys
                            // 3 to 6, each with three letters plus its digit.
                            if (this.separator == 'A') {
                                this.separator = 'B';
                                break;
                            }
                            if (this.separator == 'B') {
                                this.separator = 'C';
                                break;
                            }
                            if (this.separator == 'C') {
                                this.separator = '2';
                                break;
                            }
                            if (this.separator == '2') {
                                this.separator = 'A';
                                break;
                            }
                            if (this.separator == '\0') {
                                this.separator = 'A';
                                break;
                            }
                            // Reached when a letter of another key is pending. n4 commits that
                            // letter, and c ('A' here) becomes the new pending letter, so 'C'
                            // followed by a tap on key 3 commits 'C' and starts 'D'.
                            n4 = 1;
                            break;
                        }
                        case 51: {
                            c = 'D';
                            if (this.separator == 'D') {
                                this.separator = 'E';
                                break;
                            }
                            if (this.separator == 'E') {
                                this.separator = 'F';
                                break;
                            }
                            if (this.separator == 'F') {
                                this.separator = '3';
                                break;
                            }
                            if (this.separator == '3') {
                                this.separator = 'D';
                                break;
                            }
                            if (this.separator == '\0') {
                                this.separator = 'D';
                                break;
                            }
                            n4 = 1;
                            break;
                        }
                        case 52: {
                            c = 'G';
                            if (this.separator == 'G') {
                                this.separator = 'H';
                                break;
                            }
                            if (this.separator == 'H') {
                                this.separator = 'I';
                                break;
                            }
                            if (this.separator == 'I') {
                                this.separator = '4';
                                break;
                            }
                            if (this.separator == '4') {
                                this.separator = 'G';
                                break;
                            }
                            if (this.separator == '\0') {
                                this.separator = 'G';
                                break;
                            }
                            n4 = 1;
                            break;
                        }
                        case 53: {
                            c = 'J';
                            if (this.separator == 'J') {
                                this.separator = 'K';
                                break;
                            }
                            if (this.separator == 'K') {
                                this.separator = 'L';
                                break;
                            }
                            if (this.separator == 'L') {
                                this.separator = '5';
                                break;
                            }
                            if (this.separator == '5') {
                                this.separator = 'J';
                                break;
                            }
                            if (this.separator == '\0') {
                                this.separator = 'J';
                                break;
                            }
                            n4 = 1;
                            break;
                        }
                        case 54: {
                            c = 'M';
                            if (this.separator == 'M') {
                                this.separator = 'N';
                                break;
                            }
                            if (this.separator == 'N') {
                                this.separator = 'O';
                                break;
                            }
                            if (this.separator == 'O') {
                                this.separator = '6';
                                break;
                            }
                            if (this.separator == '6') {
                                this.separator = 'M';
                                break;
                            }
                            if (this.separator == '\0') {
                                this.separator = 'M';
                                break;
                            }
                            n4 = 1;
                            break;
                        }
                        // Key 7 cycles through four letters before its digit; key 9 below does the
                        // same.
                        case 55: {
                            c = 'P';
                            if (this.separator == 'P') {
                                this.separator = 'Q';
                                break;
                            }
                            if (this.separator == 'Q') {
                                this.separator = 'R';
                                break;
                            }
                            if (this.separator == 'R') {
                                this.separator = 'S';
                                break;
                            }
                            if (this.separator == 'S') {
                                this.separator = '7';
                                break;
                            }
                            if (this.separator == '7') {
                                this.separator = 'P';
                                break;
                            }
                            if (this.separator == '\0') {
                                this.separator = 'P';
                                break;
                            }
                            n4 = 1;
                            break;
                        }
                        case 56: {
                            c = 'T';
                            if (this.separator == 'T') {
                                this.separator = 'U';
                                break;
                            }
                            if (this.separator == 'U') {
                                this.separator = 'V';
                                break;
                            }
                            if (this.separator == 'V') {
                                this.separator = '8';
                                break;
                            }
                            if (this.separator == '8') {
                                this.separator = 'T';
                                break;
                            }
                            if (this.separator == '\0') {
                                this.separator = 'T';
                                break;
                            }
                            n4 = 1;
                            break;
                        }
                        case 57: {
                            c = 'W';
                            if (this.separator == 'W') {
                                this.separator = 'X';
                                break;
                            }
                            if (this.separator == 'X') {
                                this.separator = 'Y';
                                break;
                            }
                            if (this.separator == 'Y') {
                                this.separator = 'Z';
                                break;
                            }
                            if (this.separator == 'Z') {
                                this.separator = '9';
                                break;
                            }
                            if (this.separator == '9') {
                                this.separator = 'W';
                                break;
                            }
                            if (this.separator == '\0') {
                                this.separator = 'W';
                                break;
                            }
                            n4 = 1;
                            break;
                        }
                        // Key 0 alternates between '0' and a space. A pending space is dropped
                        // when it would start the name, both here and in tickNameEntry.
                        case 48: {
                            c = '0';
                            if (this.separator == '0') {
                                this.separator = ' ';
                                break;
                            }
                            if (this.separator == ' ') {
                                this.separator = '0';
                                break;
                            }
                            if (this.separator == '\0') {
                                this.separator = '0';
                                break;
                            }
                            n4 = 1;
                            break;
                        }
                    }
                }
                else {
                    // The window has closed while a letter is still pending, so this key commits
                    // it; c stays '\0', so no new letter becomes pending.
                    n4 = 1;
                }
                // Commits the pending character, except a leading space when carName is still
                // empty. nameLength is raised only when a character is actually appended.
                if (n4 != 0) {
                    if (this.carName.compareTo("") == 0) {
                        if (this.separator != '\0' && this.separator != ' ') {
                            this.carName += this.separator;
                            ++this.nameLength;
                        }
                    }
                    else if (this.separator != '\0') {
                        this.carName += this.separator;
                        ++this.nameLength;
                    }
                    // The key's first letter becomes the new pending character. For key codes
                    // outside 48 to 57 the switch leaves c at '\0', so the key only commits.
                    this.separator = c;
                    this.multiTapTimer = 15;
                }
                else {
                    // The same key cycled its letter, so the window is reopened for another 15
                    // updates.
                    this.multiTapTimer = 15;
                }
            }
            return;
        }
    }

    /**
     * Frees the race objects: level, all four cars and the race images. It then picks the next
     * menu through showMainMenu, which reloads the menu images when they are missing. The loop
     * expects cars to hold four non-null entries whenever the array exists.
     */
    public final void releaseResources() {
        if (this.level != null) {
            this.level.release();
        }
        this.level = null;
        if (this.cars != null) {
            for (int i = 0; i < 4; ++i) {
                this.cars[i].dispose();
                this.cars[i] = null;
            }
        }
        this.cars = null;
        this.iconNext = null;
        this.digitsImage = null;
        this.iconHelp = null;
        this.showMainMenu();
    }

    /**
     * Per-tick logic for the current state. Loading states (7, 30, 31, 32) act only once
     * restarting shows their screen has been drawn; other states advance timers, scrolling or the
     * race.
     */
    public final void update() {
        // Wraps the frame counter at 100 so it fits its short type; only its parity is read, by
        // the name-entry blink.
        ++this.frameTick;
        if (this.frameTick > 99) {
            this.frameTick = 0;
        }
        switch (this.pendingAction) {
            // The end phases 14 and 15 keep running tickRace, so cars keep moving, collisions
            // still resolve, and tickRaceEnd counts down inside the same call.
            case 2:
            case 14:
            case 15: {
                this.tickRace();
                return;
            }
            // State 6 is the exit from a race: briefing cancel, pause quit and the end of the
            // result wait all lead here.
            case 6: {
                this.releaseResources();
                return;
            }
            case 5: {
                this.showMainMenu();
                return;
            }
            case 26: {
                this.showResult();
                return;
            }
            case 9: {
                this.scrollCredits();
                return;
            }
            // Menu states only advance the slide-in animation; their changes come from key
            // handlers.
            case 1:
            case 8:
            case 10:
            case 12:
            case 13:
            case 16:
            case 17:
            case 18:
            case 22: {
                this.updateScroll();
                return;
            }
            // Builds the track and cars while the briefing is shown (state 4), then waits for the
            // start key in state 27.
            case 4: {
                this.startRace();
                this.pendingAction = 27;
                return;
            }
            case 24: {
                this.tickCountdown();
                return;
            }
            // After track select: the briefing text is read once the loading screen has been
            // drawn, and the menu images are freed before startRace runs in state 4.
            case 7: {
                if (this.restarting) {
                    this.eventInfo = this.loadEventInfo();
                    this.pendingAction = 4;
                    this.releaseMenuImages();
                    return;
                }
                return;
            }
            // Menu images are loaded, then state 5 calls showMainMenu. With iconMenu now set, that
            // call moves on to the main menu or the profile menu.
            case 31: {
                if (this.restarting) {
                    this.loadMenuImages();
                    this.pendingAction = 5;
                    return;
                }
                return;
            }
            // End of the logos: the logo images are dropped, and showMainMenu usually routes
            // through state 31 next because iconMenu is still null on first start.
            case 32: {
                if (this.restarting) {
                    this.releaseLogos();
                    this.wasTouched = true;
                    this.showMainMenu();
                    return;
                }
                return;
            }
            // Saves the options after the loading screen is shown, then returns to the options
            // menu.
            case 30: {
                if (this.restarting) {
                    this.context.settings.saveOptions();
                    this.pendingAction = 8;
                    return;
                }
                return;
            }
            case 0: {
                this.tickLogo();
                return;
            }
            case 25: {
                this.tickWait();
                return;
            }
            case 19: {
                this.tickNameEntry();
                return;
            }
        }
    }

    /**
     * Opens the right top-level menu. When the menu images are not loaded it first goes through
     * state 31, which loads them and calls back here through state 5. With images present it opens
     * the profile menu if a profile is active, or else the main menu.
     */
    public final void showMainMenu() {
        // Starts scrollY at the screen width so that updateScroll slides the menu in toward the
        // new targetScroll.
        this.scrollY = this.screenWidth;
        // Clearing restarting makes state 31 wait for a drawn loading screen before loading the
        // images.
        if (this.iconMenu == null) {
            this.restarting = false;
            this.wasTouched = true;
            this.pendingAction = 31;
            return;
        }
        this.selectedRow = 0;
        if (this.carIndex < 0) {
            this.wasTouched = true;
            this.pendingAction = 1;
            return;
        }
        this.pendingAction = 18;
    }

    /**
     * Play menu of two items (strings 5 and 6). In selectItem, row 0 starts quick play without a
     * profile and row 1 opens the profile list.
     */
    public final void renderPlayMenu(final Graphics graphics) {
        this.targetScroll = 50;
        this.drawMenu(graphics, new int[] { 5, 6 });
    }

    /**
     * Only the length of this array is used: drawMenu draws state 17 as three profile slots from
     * settings, not from string indexes.
     */
    public final void renderProfileList(final Graphics graphics) {
        this.targetScroll = 50;
        this.drawMenu(graphics, new int[] { 0, 0, 0 });
    }

    /**
     * Items in the same order selectItem handles for state 18: row 0 plays, row 1 opens upgrades
     * and row 2 asks to delete.
     */
    public final void renderProfileMenu(final Graphics graphics) {
        this.targetScroll = 60;
        this.drawMenu(graphics, new int[] { 47, 48, 49 });
    }

    /**
     * Draws the upgrade shop for the selected stat row: the stat's title, the next level's cost
     * beside the profile's money, and five stat bars.
     */
    public final void renderUpgrades(final Graphics graphics) {
        this.targetScroll = 20;
        final int n = this.screenWidth - (this.screenWidth - this.targetScroll >> 1);
        final int n2 = this.scrollY - this.targetScroll;
        this.drawText(graphics, this.context.settings.strings[52 + this.selectedRow], 2, 2);
        // Cost of the next level of the selected stat, the same value handleUpgradeKey charges.
        // From 9 upward only the money is shown, without a cost.
        final int n3 = 1 + this.pendingUpgrades[this.selectedRow] + this.context.settings.profiles[this.carIndex].upgrades[this.selectedRow];
        String text;
        if (n3 < 9) {
            text = n3 + "/" + this.context.settings.profiles[this.carIndex].money;
        }
        else {
            text = "" + this.context.settings.profiles[this.carIndex].money;
        }
        this.drawText(graphics, text, this.screenWidth - this.measureText(text), 2);
        // Bars for rows 0 to 4. The first three start from the profile car type's base entries in
        // Car.bodyBars, Car.trimBars and Car.wheelBars; the last two start from 0.
        this.drawCarBar(graphics, Car.bodyBars[this.context.settings.profiles[this.carIndex].carType], 0, 5, 60, 85, 10, 14, 19);
        this.drawCarBar(graphics, Car.trimBars[this.context.settings.profiles[this.carIndex].carType], 1, 5, 75, 60, 10, 14, 19);
        this.drawCarBar(graphics, Car.wheelBars[this.context.settings.profiles[this.carIndex].carType], 2, 5, 60, 60, 10, 14, 19);
        this.drawCarBar(graphics, 0, 3, 1, 0, 9, 10, 14, 19);
        this.drawCarBar(graphics, 0, 4, 2, 0, 18, 10, 14, 19);
        // Soft-key labels: string 57 on the left for confirm and string 21 on the right for
        // cancel, matching the keys in handleUpgradeKey.
        this.drawText(graphics, this.context.settings.strings[57], 2, this.screenHeight - 11);
        this.drawText(graphics, this.context.settings.strings[21], this.screenWidth - this.measureText(this.context.settings.strings[21]) - 2, this.screenHeight - 11);
    }

    /**
     * Exit confirmation over the menu background. Confirming in selectItem state 28 stops the
     * sounds and exits; going back returns to the main menu.
     */
    public final void renderExitConfirm(final Graphics graphics) {
        this.fillScreen(0, graphics);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4), so x is the image's left edge and
        // the image is centred by subtracting half its width.
        graphics.drawImage(this.iconPlay, this.centerX - (this.iconPlay.getWidth() >> 1), 0, 20);
        if (this.iconPause != null) {
            graphics.drawImage(this.iconPause, this.centerX - (this.iconPause.getWidth() >> 1), 0, 20);
        }
        final int measureText = this.measureText(this.context.settings.strings[78]);
        // The box is six pixels wider than the prompt text (three each side) and centred by
        // halving the remaining screen width.
        this.drawBox(graphics, (this.screenWidth - measureText >> 1) - 3, 16, measureText + 6, 20, 6251888, 4142432);
        this.drawCenteredText(graphics, this.context.settings.strings[78], 22);
        this.drawText(graphics, this.context.settings.strings[17], 3, this.screenHeight - 12);
        this.drawText(graphics, this.context.settings.strings[18], this.screenWidth - this.measureText(this.context.settings.strings[18]) - 3, this.screenHeight - 12);
    }

    /**
     * Language picker shown before any language is chosen. It lists strings 0 to 4 and highlights
     * the row that handleLanguageKey moves within 0 to 4.
     */
    public final void renderLanguageList(final Graphics graphics) {
        this.fillScreen(0, graphics);
        if (this.logos[2] != null) {
            graphics.drawImage(this.logos[2], this.centerX - (this.logos[2].getWidth() >> 1), 0, 20);
        }
        graphics.setColor(0);
        graphics.fillRect(0, this.screenHeight - 14, this.screenWidth, 14);
        this.drawBox(graphics, this.centerX - 28, 0, 58, 62, 6251888, 4142432);
        // The highlight bar sits 12 pixels per row below the box top, matching the text rows drawn
        // at 2 + i * 12.
        this.drawBox(graphics, this.centerX - 27, 1 + this.selectedRow * 12, 56, 12, 4142432, 6251888);
        this.textColor = 16250871;
        for (int i = 0; i < 5; ++i) {
            this.drawText(graphics, this.context.settings.strings[i], this.centerX - 26, 2 + i * 12);
        }
        // The only soft label here is a fixed "Ok", not a string from settings.
        this.drawText(graphics, "Ok", 5, this.screenHeight - 12);
    }

    /**
     * Asks whether to delete the active profile by showing its name followed by "?". Confirming
     * runs selectItem state 20 and going back returns to the profile menu.
     */
    public final void renderDeleteConfirm(final Graphics graphics) {
        this.fillScreen(0, graphics);
        graphics.drawImage(this.iconPlay, this.centerX - (this.iconPlay.getWidth() >> 1), 0, 20);
        if (this.iconPause != null) {
            graphics.drawImage(this.iconPause, this.centerX - (this.iconPause.getWidth() >> 1), 0, 20);
        }
        final int measureText = this.measureText(this.context.settings.strings[49]);
        final int measureText2 = this.measureText(this.context.settings.profiles[this.carIndex].name + "?");
        int n;
        // The box is sized to the wider of the prompt and the name line, plus six pixels each
        // side.
        if (measureText2 > measureText) {
            n = measureText2;
        }
        else {
            n = measureText;
        }
        this.drawBox(graphics, (this.screenWidth - n >> 1) - 6, 10, n + 12, 40, 6251888, 4142432);
        this.drawCenteredText(graphics, this.context.settings.strings[49], 19);
        this.drawCenteredText(graphics, this.context.settings.profiles[this.carIndex].name + "?", 37);
        this.drawText(graphics, this.context.settings.strings[49], 5, this.screenHeight - 12);
        this.drawText(graphics, this.context.settings.strings[21], this.screenWidth - this.measureText(this.context.settings.strings[21]) - 3, this.screenHeight - 12);
    }

    /**
     * Name entry screen. The labels depend on whether carName is empty, because in handleNameInput
     * the confirm key does nothing on an empty name and the cancel key then leaves the screen.
     */
    public final void renderNameEntry(final Graphics graphics) {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.drawImage(this.iconPlay, this.centerX - (this.iconPlay.getWidth() >> 1), 0, 20);
        graphics.setColor(0);
        graphics.fillRect(0, this.screenHeight - 14, this.screenWidth, 14);
        this.drawBox(graphics, 0, 23, this.screenWidth, 28, 6251888, 4142432);
        this.drawCenteredText(graphics, this.context.settings.strings[22] + " :", 25);
        if (this.carName.compareTo("") == 0) {
            this.drawText(graphics, this.context.settings.strings[21], this.screenWidth - this.measureText(this.context.settings.strings[21]) - 3, this.screenHeight - 12);
        }
        else {
            this.drawText(graphics, this.context.settings.strings[23], 3, this.screenHeight - 12);
            this.drawText(graphics, this.context.settings.strings[49], this.screenWidth - this.measureText(this.context.settings.strings[49]) - 3, this.screenHeight - 12);
        }
        // On odd frameTick values the screen appends an underscore when nothing is pending, or the
        // pending letter otherwise. On even values only the committed text shows, so the cursor or
        // the pending letter blinks.
        if (this.separator == '\0') {
            if ((this.frameTick & 0x1) == 0x0) {
                this.drawText(graphics, this.carName, 5, 36);
            }
            else {
                this.drawText(graphics, this.carName + "_", 5, 36);
            }
        }
        else if ((this.frameTick & 0x1) == 0x0) {
            this.drawText(graphics, this.carName, 5, 36);
        }
        else {
            this.drawText(graphics, this.carName + this.separator, 5, 36);
        }
    }

    /**
     * Pause overlay drawn over the frozen race, with the rows handlePauseKey expects: resume,
     * vibration, sound and quit. The toggle rows swap in their alternate strings when the setting
     * is off.
     */
    public final void renderPauseMenu(final Graphics graphics) {
        final int[] array = { 59, 12, 13, 60 };
        if (!this.context.settings.soundOn) {
            array[2] = 15;
        }
        final int n = 0;
        if (!this.context.settings.vibrationOn) {
            array[1] = 14;
        }
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.drawBox(graphics, 0, n, this.screenWidth - 1, this.screenHeight - n - 1, 6251888, 4142432);
        for (int i = 0; i < array.length; ++i) {
            this.drawCenteredText(graphics, this.context.settings.strings[array[i]], n + 3 + i * 12);
        }
        final int selectedRow = this.selectedRow;
        // The dot sits eight pixels left of the centred text of the selected row (minus 18, plus
        // 10), at the row's height.
        int n2 = (this.screenWidth - this.measureText(this.context.settings.strings[array[selectedRow]]) >> 1) - 18;
        n2 += 10;
        // Clips to the dot's 8x8 cell before fillArc.
        graphics.setClip(n2, n + 5 + selectedRow * 12, 8, 8);
        graphics.setColor(16187392);
        graphics.fillArc(n2, n + 5 + selectedRow * 12, 5, 5, 0, 360);
        this.drawText(graphics, this.context.settings.strings[20], 3, this.screenHeight - 12);
        this.drawText(graphics, this.context.settings.strings[21], this.screenWidth - this.measureText(this.context.settings.strings[21]) - 3, this.screenHeight - 12);
    }

    /**
     * Logo splash. Logo 2 is drawn on black and the others on white, each centred on the screen.
     */
    public final void renderLogo(final Graphics graphics) {
        try {
            if (this.logoIndex == 2) {
                this.fillScreen(0, graphics);
            }
            else {
                this.fillScreen(16777215, graphics);
            }
            // A null logo draws a text notice instead of an image.
            if (this.logos[this.logoIndex] == null) {
                graphics.setColor(830666);
                graphics.drawString("Logo is null!", 20, 20, 20);
                return;
            }
            graphics.drawImage(this.logos[this.logoIndex], this.centerX - (this.logos[this.logoIndex].getWidth() >> 1), this.centerY - (this.logos[this.logoIndex].getHeight() >> 1), 20);
        }
        catch (Exception ex) {
            return;
        }
    }

    /**
     * Result screen text chosen by resultMessage, as set in tickRaceEnd.
     */
    public final void renderResult(final Graphics graphics) {
        this.fillScreen(0, graphics);
        switch (this.resultMessage) {
            case 0: {
                this.drawCenteredText(graphics, this.context.settings.strings[41], 17);
                this.drawCenteredText(graphics, this.context.settings.strings[42], 32);
                return;
            }
            case 1: {
                this.drawCenteredText(graphics, this.context.settings.strings[39], 17);
                this.drawCenteredText(graphics, this.context.settings.strings[40], 32);
                return;
            }
            // A newly collected track shows the win lines plus the profile's rank, which
            // tickRaceEnd has just lowered by one. When champion is set, the two champion strings
            // replace all of that.
            case 2: {
                if (this.champion) {
                    this.drawCenteredText(graphics, this.context.settings.strings[83], 1);
                    this.drawCenteredText(graphics, this.context.settings.strings[84], 12);
                    return;
                }
                this.drawCenteredText(graphics, this.context.settings.strings[39], 1);
                this.drawCenteredText(graphics, this.context.settings.strings[40], 12);
                this.drawCenteredText(graphics, this.context.settings.strings[62], 30);
                this.drawCenteredText(graphics, this.context.settings.strings[63], 42);
                this.drawCenteredText(graphics, this.context.settings.profiles[this.carIndex].rank + ".", 54);
                return;
            }
            case 3: {
                this.drawCenteredText(graphics, this.context.settings.strings[39], 1);
                this.drawCenteredText(graphics, this.context.settings.strings[40], 12);
                this.drawCenteredText(graphics, this.context.settings.strings[64], 30);
                this.drawCenteredText(graphics, this.context.settings.strings[65], 42);
                return;
            }
        }
    }

    /**
     * Driver select drawn on the plain menu background (drawMenu with null only draws the
     * background and the soft labels). The portrait and the arrows show the current row.
     */
    public final void renderDriverSelect(final Graphics graphics) {
        this.drawMenu(graphics, null);
        // Four drivers: pressCount limits handleNavKey to rows 0 to 3, and the arrows appear only
        // where another driver exists on that side.
        this.pressCount = 4;
        final int n = this.centerX - (this.cornerIcons[this.selectedRow].getWidth() >> 1);
        this.drawBox(graphics, n - 3, 2, 38, 38, 12884120, 15658734);
        graphics.drawImage(this.cornerIcons[this.selectedRow], n, 5, 20);
        if (this.selectedRow > 0) {
            graphics.setColor(8945278);
            graphics.drawLine(n - 12, 34, n - 7, 29);
            graphics.drawLine(n - 7, 29, n - 7, 39);
            graphics.drawLine(n - 12, 34, n - 7, 39);
            graphics.setColor(10854303);
            graphics.drawLine(n - 11, 34, n - 11, 34);
            graphics.drawLine(n - 10, 33, n - 10, 35);
            graphics.drawLine(n - 9, 32, n - 9, 36);
            graphics.drawLine(n - 8, 31, n - 8, 37);
        }
        if (this.selectedRow < 3) {
            graphics.setColor(8945278);
            graphics.drawLine(n + 43, 34, n + 38, 29);
            graphics.drawLine(n + 38, 29, n + 38, 39);
            graphics.drawLine(n + 43, 34, n + 38, 39);
            graphics.setColor(10854303);
            graphics.drawLine(n + 42, 34, n + 42, 34);
            graphics.drawLine(n + 41, 33, n + 41, 35);
            graphics.drawLine(n + 40, 32, n + 40, 36);
            graphics.drawLine(n + 39, 31, n + 39, 37);
        }
        // Driver names come from strings 30 to 33, on a brown strip three pixels wider than half
        // the text on each side.
        final int n2 = (this.measureText(this.context.settings.strings[30 + this.selectedRow]) >> 1) + 3;
        graphics.setColor(134, 81, 20);
        graphics.fillRect(this.centerX - n2 - 2, 41, n2 << 1, 12);
        this.drawText(graphics, this.context.settings.strings[30 + this.selectedRow], this.centerX - n2, 41);
    }

    /**
     * Car select: one 32x32 frame of the iconRetry sheet per car type, with the same arrows and
     * name strip as driver select.
     */
    public final void renderCarSelect(final Graphics graphics) {
        this.drawMenu(graphics, null);
        this.pressCount = 4;
        final int n = this.centerX - (this.cornerIcons[this.selectedRow].getWidth() >> 1);
        this.drawBox(graphics, n - 3, 2, 38, 38, 12884120, 15658734);
        graphics.setColor(0);
        graphics.fillRect(n, 5, 32, 32);
        // iconRetry holds the car frames side by side, 32 pixels apart. Clipping to one cell and
        // shifting the image left by selectedRow * 32 (selectedRow << 5) shows only that car.
        graphics.setClip(n, 5, 32, 32);
        graphics.drawImage(this.iconRetry, n - (this.selectedRow << 5), 5, 20);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        if (this.selectedRow > 0) {
            graphics.setColor(8945278);
            graphics.drawLine(n - 12, 34, n - 7, 29);
            graphics.drawLine(n - 7, 29, n - 7, 39);
            graphics.drawLine(n - 12, 34, n - 7, 39);
            graphics.setColor(10854303);
            graphics.drawLine(n - 11, 34, n - 11, 34);
            graphics.drawLine(n - 10, 33, n - 10, 35);
            graphics.drawLine(n - 9, 32, n - 9, 36);
            graphics.drawLine(n - 8, 31, n - 8, 37);
        }
        if (this.selectedRow < 3) {
            graphics.setColor(8945278);
            graphics.drawLine(n + 43, 34, n + 38, 29);
            graphics.drawLine(n + 38, 29, n + 38, 39);
            graphics.drawLine(n + 43, 34, n + 38, 39);
            graphics.setColor(10854303);
            graphics.drawLine(n + 42, 34, n + 42, 34);
            graphics.drawLine(n + 41, 33, n + 41, 35);
            graphics.drawLine(n + 40, 32, n + 40, 36);
            graphics.drawLine(n + 39, 31, n + 39, 37);
        }
        final int n2 = (this.measureText(this.context.settings.strings[34 + this.selectedRow]) >> 1) + 3;
        graphics.setColor(134, 81, 20);
        graphics.fillRect(this.centerX - n2 - 2, 41, n2 << 1, 12);
        // Car names come from strings 34 to 37 and are centred on the icon (n + 16) rather than on
        // the screen.
        this.drawText(graphics, this.context.settings.strings[34 + this.selectedRow], n + 16 - n2, 41);
    }

    /**
     * Track list showing four tracks from hudTick onward, coloured by lock state. It also shows an
     * icon for the selected track's kind and a slider for its position in the list.
     */
    public final void renderTrackSelect(final Graphics graphics) {
        final int n = this.screenWidth - (this.screenWidth - this.targetScroll >> 1) + 5;
        final int n2 = this.scrollY - this.targetScroll;
        // handleNavKey clamps state 16 with its own window logic, so the pressCount set here does
        // not limit the track list.
        this.pressCount = 36;
        this.drawCenteredText(graphics, this.context.settings.strings[43], 0);
        graphics.setColor(12303138);
        graphics.fillRect(11, 43 + this.selectedRow * 9 - 30, 3 + this.measureText(Track.trackNames[this.selectedRow + this.hudTick]), 9);
        for (int i = 0; i < 4; ++i) {
            final int n3 = 42 + i * 9 - 30;
            int n4;
            // Per-track state for a profile. Tracks more than three below trackLevel are done (50)
            // and tracks above trackLevel are locked (34). A track in the current group is done if
            // its collected bit, taken from the index & 3, is set, and open (18) otherwise. For
            // example, with trackLevel 7 tracks 0 to 3 are done, 4 to 7 follow collected[0..3],
            // and 8 and up are locked.
            if (this.carIndex > -1) {
                if (i + this.hudTick < this.context.settings.profiles[this.carIndex].trackLevel - 3) {
                    n4 = 50;
                }
                else if (i + this.hudTick > this.context.settings.profiles[this.carIndex].trackLevel) {
                    n4 = 34;
                }
                else if (this.context.settings.profiles[this.carIndex].collected[i + this.hudTick & 0x3]) {
                    n4 = 50;
                }
                else {
                    n4 = 18;
                }
                this.textColor = 16250871;
            }
            else if (i + this.hudTick <= this.context.settings.maxUnlocked) {
                n4 = 18;
            }
            else {
                n4 = 34;
            }
            if (n4 == 34) {
                this.textColor = 16197415;
            }
            else if (n4 == 50) {
                this.textColor = 16250663;
            }
            else {
                this.textColor = 16250871;
            }
            this.drawText(graphics, Track.trackNames[i + this.hudTick], 11, n3);
        }
        this.textColor = 16250871;
        int n5;
        // The same rules pick the column of the selected track's icon: 0 for open, 16 for locked
        // and 32 for done.
        if (this.carIndex > -1) {
            if (this.selectedRow + this.hudTick < this.context.settings.profiles[this.carIndex].trackLevel - 3) {
                n5 = 32;
            }
            else if (this.selectedRow + this.hudTick > this.context.settings.profiles[this.carIndex].trackLevel) {
                n5 = 16;
            }
            else if (this.context.settings.profiles[this.carIndex].collected[this.selectedRow + this.hudTick & 0x3]) {
                n5 = 32;
            }
            else {
                n5 = 0;
            }
        }
        else if (this.selectedRow + this.hudTick <= this.context.settings.maxUnlocked) {
            n5 = 0;
        }
        else {
            n5 = 16;
        }
        // Clips a 16x12 cell and shifts the iconMenu sheet so that the column comes from n5 and
        // the row from the track kind. The y offset works out to -kind * 12, so kind 2 draws the
        // sheet 24 pixels higher.
        graphics.setClip(2, 0, 16, 12);
        graphics.drawImage(this.iconMenu, 2 - n5, 30 - Track.trackKinds[this.selectedRow + this.hudTick] * 12 - 30, 20);
        this.drawSlider(graphics, 0, 14, this.selectedRow + this.hudTick, 35);
        this.drawText(graphics, this.context.settings.strings[20], 4, this.screenHeight - 12);
        this.drawText(graphics, this.context.settings.strings[21], this.screenWidth - this.measureText(this.context.settings.strings[21]) - 3, this.screenHeight - 12);
    }

    /**
     * Options menu: row 0 is vibration (string 12, or 14 when off) and row 1 is sound (13, or 15
     * when off), matching the toggles in selectItem state 8.
     */
    public final void renderOptionsMenu(final Graphics graphics) {
        this.targetScroll = 60;
        final int[] array = { 12, 13 };
        if (!this.context.settings.soundOn) {
            array[1] = 15;
        }
        if (!this.context.settings.vibrationOn) {
            array[0] = 14;
        }
        this.drawMenu(graphics, array);
    }

    /**
     * Main menu of four items; selectItem maps rows 0 to 3 to the play menu, options, credits and
     * help.
     */
    public final void renderMainMenu(final Graphics graphics) {
        final int[] array = { 28, 8, 11, 9 };
        this.targetScroll = 80;
        if (false) {
            this.drawMenu(graphics, new int[] { 28, 11, 9 });
            return;
        }
        this.drawMenu(graphics, array);
    }

    /**
     * Shared menu frame: background and header image, then either a one-item carousel with side
     * arrows or, in state 17, the three profile slots, and finally soft labels that depend on the
     * state. A null array draws only the frame and labels.
     */
    public final void drawMenu(final Graphics graphics, final int[] array) {
        this.fillScreen(0, graphics);
        graphics.drawImage(this.iconPlay, this.centerX - (this.iconPlay.getWidth() >> 1), 0, 20);
        if (array != null) {
            // The item count sets pressCount, which handleNavKey uses as the clamp for
            // selectedRow.
            this.pressCount = array.length;
            if (this.pendingAction != 17) {
                // Nokia's DirectGraphics is used for the filled triangles, with colours given as
                // ARGB ints, so negative values carry an opaque alpha. Each arrow is drawn six
                // pixels outside the centred label and only when there is an item on that side.
                final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
                final int n = this.measureText(this.context.settings.strings[array[this.selectedRow]]);
                final int n2 = this.centerX - n / 2 - 6;
                if (this.selectedRow > 0) {
                    directGraphics.fillTriangle(n2            ,44 ,n2 + 4        ,40 ,n2 + 4        ,48 , -1381654);
                    directGraphics.fillTriangle(n2 + 1        ,44 ,n2 + 3        ,42 ,n2 + 3        ,46 , -1170910);
                }
                final int n3 = this.centerX + n / 2 + 6;
                if (this.selectedRow < array.length - 1) {
                    directGraphics.fillTriangle(n3            ,44 ,n3 - 4        ,40 ,n3 - 4        ,48 , -1381654);
                    directGraphics.fillTriangle(n3 - 1        ,44 ,n3 - 3        ,42 ,n3 - 3        ,46 , -1170910);
                }
                this.drawCenteredText(graphics, this.context.settings.strings[array[this.selectedRow]], 39);
            }
            else {
                // The profile box is as wide as ten capital letters, the longest name
                // handleNameInput accepts, plus six pixels each side.
                final int measureText = this.measureText("AAAAAAAAAA");
                this.drawBox(graphics, this.centerX - (measureText >> 1) - 6, 14, measureText + 12, 38, 6251888, 4142432);
                for (int i = 0; i < array.length; ++i) {
                    if (i == this.selectedRow) {
                        int n4;
                        // The highlight width follows the slot's text: the profile name when
                        // hasName is set, otherwise string 44 for an empty slot.
                        if (this.context.settings.hasName[i]) {
                            n4 = this.measureText(this.context.settings.profiles[i].name);
                        }
                        else {
                            n4 = this.measureText(this.context.settings.strings[44]);
                        }
                        graphics.setColor(12303138);
                        graphics.fillRect(this.centerX - (n4 >> 1) - 5, 39 + this.selectedRow * 12 - 23, n4 + 10, 12);
                    }
                    if (this.context.settings.hasName[i]) {
                        this.drawCenteredText(graphics, this.context.settings.profiles[i].name, 39 + i * 12 - 22);
                    }
                    else {
                        this.drawCenteredText(graphics, this.context.settings.strings[44], 39 + i * 12 - 22);
                    }
                }
            }
        }
        // Left label: string 57 in the upgrade shop, strings 45 or 46 in the profile list
        // depending on whether the selected slot is filled, and string 20 elsewhere. The right
        // label is string 10 in the main menu and string 21 elsewhere.
        final int n5 = 4;
        if (this.pendingAction == 22) {
            this.drawText(graphics, this.context.settings.strings[57], n5, this.screenHeight - 12);
        }
        else if (this.pendingAction == 17) {
            if (this.context.settings.hasName[this.selectedRow]) {
                this.drawText(graphics, this.context.settings.strings[45], n5, this.screenHeight - 12);
            }
            else {
                this.drawText(graphics, this.context.settings.strings[46], n5, this.screenHeight - 12);
            }
        }
        else {
            this.drawText(graphics, this.context.settings.strings[20], n5, this.screenHeight - 12);
        }
        if (this.pendingAction == 1) {
            this.drawText(graphics, this.context.settings.strings[10], this.screenWidth - this.measureText(this.context.settings.strings[10]) - 3, this.screenHeight - 12);
        }
        else {
            this.drawText(graphics, this.context.settings.strings[21], this.screenWidth - this.measureText(this.context.settings.strings[21]) - 3, this.screenHeight - 12);
        }
    }

    /**
     * Race view for the countdown (24) and the end phases (14 win, 15 loss), with an overlay of
     * the countdown digit or the win or loss text.
     */
    public final void renderRaceStart(final Graphics graphics) {
        this.level.drawTiles(graphics, this.cameraX, this.cameraY);
        int n;
        // Starting the loop at 1 leaves out the player car; during the countdown this happens on
        // frames where countdownTime is odd.
        if (this.pendingAction != 24) {
            n = 0;
        }
        else if (this.pendingAction == 24 && (this.countdownTime & 0x1) == 0x0) {
            n = 0;
        }
        else {
            n = 1;
        }
        for (int i = n; i < 4; ++i) {
            this.cars[i].drawCar(graphics, this.cameraX, this.cameraY, this.screenWidth, this.screenHeight);
        }
        this.level.drawObjects(graphics, this.cameraX, this.cameraY);
        this.level.drawStartLines(graphics, this.cameraX, this.cameraY, this.cars[0].segment);
        this.drawHud(graphics);
        this.drawEffects(graphics);
        this.drawPopups(graphics);
        if (this.pendingAction == 14) {
            this.drawCenteredText(graphics, this.context.settings.strings[39], this.centerY);
            this.drawCenteredText(graphics, this.context.settings.strings[40], this.centerY + 15);
            return;
        }
        if (this.pendingAction == 15) {
            this.drawCenteredText(graphics, this.context.settings.strings[41], this.centerY);
            this.drawCenteredText(graphics, this.context.settings.strings[42], this.centerY + 15);
            return;
        }
        if (this.pendingAction == 24) {
            // Shows 1 + countdownTime / 1000: 3000 shows 4, 2836 shows 3, 1852 shows 2 and 688
            // shows 1.
            this.drawTwoDigits(graphics, this.screenWidth >> 1, (this.screenHeight >> 1) - 10, 1 + this.countdownTime / 1000);
        }
    }

    /**
     * Draws in back-to-front order: tiles, the four cars, track objects, start lines for the
     * player's segment, then the HUD, effects and popups on top.
     */
    public final void renderRace(final Graphics graphics) {
        this.level.drawTiles(graphics, this.cameraX, this.cameraY);
        this.cars[0].drawCar(graphics, this.cameraX, this.cameraY, this.screenWidth, this.screenHeight);
        this.cars[1].drawCar(graphics, this.cameraX, this.cameraY, this.screenWidth, this.screenHeight);
        this.cars[2].drawCar(graphics, this.cameraX, this.cameraY, this.screenWidth, this.screenHeight);
        this.cars[3].drawCar(graphics, this.cameraX, this.cameraY, this.screenWidth, this.screenHeight);
        this.level.drawObjects(graphics, this.cameraX, this.cameraY);
        this.level.drawStartLines(graphics, this.cameraX, this.cameraY, this.cars[0].segment);
        this.drawHud(graphics);
        this.drawEffects(graphics);
        this.drawPopups(graphics);
    }

    /**
     * HUD layout by track kind. Kind 0 shows lap count and position, kinds 1 and 3 show all four
     * damage bars, kinds 2 and 4 show timers, and kind 5 shows the timer and progress. Kinds 0 and
     * 2 also get a blinking marker toward their target.
     */
    public final void drawHud(final Graphics graphics) {
        final int n = 14 * this.cars[0].damage >> 7;
        final int kind = Track.trackKinds[this.currentTrack];
        switch (kind) {
            case 0: {
                this.drawText(graphics, "LAP " + this.laps[0] + "/3", this.centerX - 33, 0);
                this.drawText(graphics, this.shownPositions[0] + "/4", this.centerX + 18, 0);
                // Damage bars run to 128, the damage at which tickRace takes a car out of the
                // race.
                this.drawTwoColorBar(graphics, 4, 12, 16714250, 720650, 720650, this.cars[0].damage, 128);
                break;
            }
            case 1: {
                this.drawTwoColorBar(graphics, 4, 4, 16714250, 720650, 720650, this.cars[0].damage, 128);
                this.drawTwoColorBar(graphics, 4, 10, 5382911, 6435378, 6435378, this.cars[1].damage, 128);
                this.drawTwoColorBar(graphics, 50, 4, 5382911, 6435378, 6435378, this.cars[2].damage, 128);
                this.drawTwoColorBar(graphics, 50, 10, 5382911, 6435378, 6435378, this.cars[3].damage, 128);
                break;
            }
            case 2: {
                // The rival bars fill toward 90000, the held time at which tickRace ends a kind-2
                // race.
                this.drawTimer(graphics, this.centerX - 30, 2, this.cars[0].timer);
                this.drawTwoColorBar(graphics, 4, 10, 14655281, 6435378, 6435378, this.cars[1].timer, 90000);
                this.drawTwoColorBar(graphics, 50, 10, 14655281, 6435378, 6435378, this.cars[2].timer, 90000);
                this.drawTwoColorBar(graphics, 4, 15, 14655281, 6435378, 6435378, this.cars[3].timer, 90000);
                break;
            }
            case 3: {
                this.drawTwoColorBar(graphics, 4, 4, 16714250, 720650, 720650, this.cars[0].damage, 128);
                this.drawTwoColorBar(graphics, 4, 10, 6057757, 6435378, 6435378, this.cars[1].damage, 128);
                this.drawTwoColorBar(graphics, 50, 4, 10892839, 6435378, 6435378, this.cars[2].damage, 128);
                this.drawTwoColorBar(graphics, 50, 10, 10892839, 6435378, 6435378, this.cars[3].damage, 128);
                break;
            }
            case 4: {
                this.drawTimer(graphics, this.centerX - 30, 2, this.cars[0].timer);
                // Kind 4 bars are scaled to 60000; tickRace drains these timers by 164 per tick.
                this.drawTwoColorBar(graphics, 4, 10, 14655281, 6435378, 6435378, this.cars[1].timer, 60000);
                this.drawTwoColorBar(graphics, 50, 10, 14655281, 6435378, 6435378, this.cars[2].timer, 60000);
                this.drawTwoColorBar(graphics, 4, 15, 14655281, 6435378, 6435378, this.cars[3].timer, 60000);
                break;
            }
            case 5: {
                this.drawTimer(graphics, 3, 2, this.cars[0].timer);
                // Kind 5 shows the player's progress as two digits and the rivals' progress on
                // bars scaled to 64.
                this.drawTwoDigits(graphics, 80, 2, this.cars[0].progress);
                this.drawTwoColorBar(graphics, 4, 10, 14655281, -1, 6435378, this.cars[1].progress, 64);
                this.drawTwoColorBar(graphics, 50, 10, 14655281, -1, 6435378, this.cars[2].progress, 64);
                this.drawTwoColorBar(graphics, 4, 15, 14655281, -1, 6435378, this.cars[3].progress, 64);
                break;
            }
        }
        // Blinking marker at the screen edge pointing to an off-screen target
        if ((kind == 0 || kind == 2) && (this.raceTicks & 0x1L) == 0x0L) {
            // The target is the midpoint of the player's current start line in kind 0, or
            // level.specialPos in kind 2, in screen coordinates. It is drawn only on even
            // raceTicks and only when off screen, clamped to an edge; for example, x = -20 becomes
            // 0 and y = 300 on a shorter screen becomes screenHeight - 6.
            final int n2 = 4;
            int n3;
            int n4;
            if (kind == 0) {
                n3 = (this.level.startPositions[this.cars[0].segment][0] + this.level.startPositions[this.cars[0].segment][2] >> 1) - this.cameraX;
                n4 = (this.level.startPositions[this.cars[0].segment][1] + this.level.startPositions[this.cars[0].segment][3] >> 1) - this.cameraY;
            }
            else {
                n3 = this.level.specialPos[0] - this.cameraX;
                n4 = this.level.specialPos[1] - this.cameraY;
            }
            if (n3 < 0 || n3 > this.screenWidth || n4 < n2 || n4 > this.screenHeight) {
                if (n3 < 0) {
                    n3 = 0;
                }
                if (n3 > this.screenWidth) {
                    n3 = this.screenWidth - 6;
                }
                if (n4 < n2) {
                    n4 = n2;
                }
                if (n4 > this.screenHeight) {
                    n4 = this.screenHeight - 6;
                }
                graphics.setColor(250, 50, 50);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                graphics.fillArc(n3, n4, 6, 6, 0, 360);
            }
        }
    }

    /**
     * Plain loading screen with string 19 centred; render shows it for states 5, 6, 7 and 30 to
     * 32.
     */
    public final void renderLoading(final Graphics graphics) {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(3355443);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.drawCenteredText(graphics, this.context.settings.strings[19], this.centerY);
    }

    /**
     * Briefing box that scrolls the event text from loadEventInfo. In state 27 it shows start and
     * back labels; in state 4, while the race is still being built, it shows the loading string
     * instead.
     */
    public final void renderBriefing(final Graphics graphics) {
        this.fillScreen(3355443, graphics);
        this.drawBox(graphics, 2, 2, this.screenWidth - 4, this.screenHeight - 4, 6251888, 4142432);
        this.drawBox(graphics, 5, 5, this.screenWidth - 10, this.screenHeight - 22, 6251888, 5325173);
        this.drawScrollingText(graphics, this.eventInfo);
        if (this.pendingAction == 27) {
            this.drawText(graphics, this.context.settings.strings[28], 5, this.screenHeight - 14);
            this.drawText(graphics, this.context.settings.strings[21], this.screenWidth - this.measureText(this.context.settings.strings[21]) - 2, this.screenHeight - 14);
            return;
        }
        this.drawText(graphics, this.context.settings.strings[19], 5, this.screenHeight - 14);
    }

    /**
     * Drops the logo images for collection. After this logos is null, which tickLogo checks and
     * renderLogo's catch absorbs.
     */
    public final void releaseLogos() {
        for (int i = 0; i < this.logos.length; ++i) {
            this.logos[i] = null;
        }
        this.logos = null;
        System.gc();
    }

    /**
     * Advances the logo splash: each logo stays for 24 updates (the timer counts 0 to 23, then
     * resets). After the third logo it leaves the same way skipLogos does.
     */
    public final void tickLogo() {
        if (this.logoTimer > 22) {
            this.logoTimer = 0;
            ++this.logoIndex;
        }
        else {
            ++this.logoTimer;
        }
        // Nothing more happens until logoIndex has moved past the last logo; a null logos array
        // also stops here.
        if (this.logos == null || this.logoIndex <= this.logos.length - 1) {
            return;
        }
        if (this.chooseLanguage) {
            this.selectedRow = 0;
            this.pendingAction = 29;
            return;
        }
        this.restarting = false;
        this.pendingAction = 32;
    }

    /**
     * Ends the multi-tap window. Once multiTapTimer reaches zero the pending letter is committed
     * (a space is not committed as the first character) and separator is cleared.
     */
    public final void tickNameEntry() {
        if (this.multiTapTimer > 0) {
            --this.multiTapTimer;
            return;
        }
        if (this.separator != '\0') {
            if (this.carName.compareTo("") == 0) {
                if (this.separator != '\0' && this.separator != ' ') {
                    this.carName = this.carName + this.separator;
                    ++this.nameLength;
                }
            }
            else if (this.separator != '\0') {
                this.carName = this.carName + this.separator;
                ++this.nameLength;
            }
            this.separator = 0;
        }
    }

    /**
     * Menu animation for one update. A menu entered with wasTouched set plays sound 0 once, then
     * scrollY closes a quarter of its gap to targetScroll, rounded down.
     */
    public final void updateScroll() {
        if (this.wasTouched) {
            this.playSound(0);
            this.wasTouched = false;
        }
        if (this.scrollY < this.targetScroll) {
            // Because the shift rounds down, the slide stops when the gap is under 4. For example,
            // 128 toward 80 steps 116, 107, 101, 96, 92, 89, 87, 85, 84, 83 and then holds.
            this.scrollY += this.targetScroll - this.scrollY >> 2;
        }
        if (this.scrollY > this.targetScroll) {
            this.scrollY -= this.scrollY - this.targetScroll >> 2;
        }
    }

    /**
     * Counts down before the race, in steps of 164 per update. A garbage collection is requested
     * while the value is still above 2500, which is the first four updates from 3000.
     */
    public final void tickCountdown() {
        if (this.countdownTime > 2500) {
            System.gc();
        }
        if (this.countdownTime > 164) {
            this.countdownTime -= 164;
            return;
        }
        // Starts the race: plays sound flag 1, fixes the rule set in gameKind, clears left, right
        // and down so keys held during the countdown do not steer, and enters state 2.
        this.countdownTime = 0;
        this.updateSoundFlag(1);
        this.gameKind = Track.trackKinds[this.currentTrack];
        this.damageBytes[0] = 0;
        this.damageBytes[1] = 0;
        this.damageBytes[2] = 0;
        this.pendingAction = 2;
    }

    /**
     * One race tick. Timer rules run only in state 2. Then come the controls, AI targets,
     * movement, camera, level, effects and standings, followed by pairwise collisions with damage,
     * and finally the end checks. In the end phases 14 and 15 the cars keep moving while
     * tickRaceEnd counts down.
     */
    public final void tickRace() {
        // raceTicks also drives the blinking HUD marker, so it counts in every phase of the race.
        ++this.raceTicks;
        if (this.pendingAction == 2) {
            if (this.freezeTimer > 0) {
                this.freezeTimer -= 164;
            }
            // Kind 4: each car's timer drains while positive and not frozen, and a car at zero is
            // stopped and taken out. When no rival is left the race ends as a player win;
            // otherwise, when the player is out, the first active rival wins.
            if (this.gameKind == 4) {
                for (int i = 0; i < 4; ++i) {
                    final Car car = this.cars[i];
                    if (car.timer > 0 && this.freezeTimer <= 0) {
                        car.timer -= 164;
                    }
                    if (car.timer <= 0) {
                        car.speed = 0;
                        car.velX = 0;
                        car.velY = 0;
                        car.active = false;
                    }
                }
                int rival;
                for (rival = 1; rival < 4 && !this.cars[rival].active; ++rival) {}
                if (rival >= 4) {
                    if (this.cars[0].active) {
                        this.endRace(0);
                    }
                    else {
                        this.endRace(0);
                    }
                }
                else if (!this.cars[0].active) {
                    this.endRace(rival);
                }
            }
            else if (this.gameKind == 2) {
                for (int j = 0; j < 4; ++j) {
                    final Car car = this.cars[j];
                    if (car.isIt) {
                        car.timer += 164;
                        if (car.timer >= 90000) {
                            this.endRace(j);
                        }
                    }
                }
            }
            else if (this.gameKind == 5) {
                final Car player = this.cars[0];
                if (this.freezeTimer <= 0) {
                    player.timer -= 164;
                }
                if (player.timer <= 0) {
                    int leader = 0;
                    for (int k = 1; k < 4; ++k) {
                        if (this.cars[k].active && this.cars[k].progress > this.cars[leader].progress) {
                            leader = k;
                        }
                    }
                    this.endRace(leader);
                }
            }
        }
        // The key state is copied into hitBytes and into the player's controls for left, right and
        // down.
        for (int l = 0; l < 4; ++l) {
            this.hitBytes[l] = this.damageBytes[l];
        }
        final Car player = this.cars[0];
        player.controls[0] = this.damageBytes[0];
        player.controls[1] = this.damageBytes[1];
        player.controls[2] = this.damageBytes[2];
        // Cars 1 to 3 choose a target from the whole array before anyone moves, so they all see
        // the same positions.
        for (int i = 1; i < 4; ++i) {
            this.cars[i].chooseTarget(this.cars);
        }
        // Every car moves twice per tick, in index order, so each car's second step starts after
        // all the first steps.
        this.cars[0].move();
        this.cars[1].move();
        this.cars[2].move();
        this.cars[3].move();
        this.cars[0].move();
        this.cars[1].move();
        this.cars[2].move();
        this.cars[3].move();
        // The camera follows followedCar, which endRace switches to the winner.
        this.updateCamera(this.cars[this.followedCar].posX, this.cars[this.followedCar].posY);
        this.level.update(this.random, this.cars, 4);
        this.updateEffects();
        this.updatePopups();
        this.updatePositions();
        // Checks each of the six unordered pairs once. A pair collides only when neither car is
        // still in its bounce cooldown, which is set to 12 below.
        for (int i = 0; i < 4; ++i) {
            for (int j = i + 1; j < 4; ++j) {
                final Car first = this.cars[i];
                final Car second = this.cars[j];
                if (first.collidesWith(second) && first.bounceCooldown == 0 && second.bounceCooldown == 0) {
                    first.bounce();
                    second.bounce();
                    // Pushes the two cars to steer in opposite directions, using the heading
                    // difference modulo 255. A negative difference gives a negative remainder in
                    // Java and so takes the else branch.
                    if ((first.heading - second.heading) % 255 > 128) {
                        first.controls[0] = 0;
                        first.controls[1] = 1;
                        second.controls[0] = 1;
                        second.controls[1] = 0;
                    }
                    else {
                        first.controls[0] = 1;
                        first.controls[1] = 0;
                        second.controls[0] = 0;
                        second.controls[1] = 1;
                    }
                    // Closing speed counts only forward (positive) speeds, scaled down by 256. For
                    // example, speeds 40000 and 30000 give 70000 >> 8 = 273, which the table below
                    // turns into damage 20.
                    int closing = first.speed;
                    if (closing < 0) {
                        closing = 0;
                    }
                    if (second.speed > 0) {
                        closing += second.speed;
                    }
                    final int impact = closing >> 8;
                    int damage;
                    if (impact > 300) {
                        damage = 30;
                    }
                    else if (impact > 220) {
                        damage = 20;
                    }
                    else if (impact > 150) {
                        damage = 13;
                    }
                    else if (impact > 80) {
                        damage = 9;
                    }
                    else if (impact > 40) {
                        damage = 5;
                    }
                    else {
                        damage = 2;
                    }
                    // When the player is in the collision, a hard hit (impact over 220) spawns
                    // popup 82 and a medium hit (over 80) spawns popup 81.
                    if (j == 0 || i == 0) {
                        if (impact > 220) {
                            this.spawnPopupAt(5, this.screenHeight - (this.screenHeight >> 2), (byte)82);
                        }
                        else if (impact > 80) {
                            this.spawnPopupAt(5, this.screenHeight - (this.screenHeight >> 2), (byte)81);
                        }
                    }
                    // Kind 2 softens crashes to a quarter, with a minimum of 2: 20 becomes 5, and
                    // 5 or 2 become 2.
                    if (this.gameKind == 2) {
                        damage = Math.max(damage >> 2, 2);
                    }
                    // The first car's share follows the second car's speed. With damage 20, speeds
                    // 40000 and 30000 and impact 273, share = 20 * 117 / 273 = 8, so the first car
                    // takes about 8 and the second about 12. Clamping to 1 through damage - 1
                    // leaves each car at least one point before modifiers.
                    int share;
                    if (second.speed > 0 && impact > 0) {
                        share = damage * (second.speed >> 8) / impact;
                    }
                    else {
                        share = 1;
                    }
                    if (share <= 0) {
                        share = 1;
                    }
                    if (share >= damage) {
                        share = damage - 1;
                    }
                    // Each car's damage is lowered by its own armor and 2 more when its slowTimer
                    // runs, and raised by the other car's boost and 2 more when the other car's
                    // boostTimer runs. Negative totals become 0.
                    int toSecond = damage - share - second.armor + first.boost;
                    if (second.slowTimer > 0) {
                        toSecond -= 2;
                    }
                    if (first.boostTimer > 0) {
                        toSecond += 2;
                    }
                    if (toSecond < 0) {
                        toSecond = 0;
                    }
                    second.damage += toSecond;
                    int toFirst = share - first.armor + second.boost;
                    if (first.slowTimer > 0) {
                        toFirst -= 2;
                    }
                    if (second.boostTimer > 0) {
                        toFirst += 2;
                    }
                    if (toFirst < 0) {
                        toFirst = 0;
                    }
                    first.damage += toFirst;
                    // Both cars stop and reverse their velocity so they separate, and crashed is
                    // set on both.
                    first.crashed = 1;
                    first.speed = 0;
                    first.velX = -first.velX;
                    first.velY = -first.velY;
                    second.crashed = 1;
                    second.speed = 0;
                    second.velX = -second.velX;
                    second.velY = -second.velY;
                    first.bounceCooldown = 12;
                    second.bounceCooldown = 12;
                    // Feedback for player collisions in state 2: a sound flag (4 for damage over
                    // 15, else 0) plays only when announceTimer is not positive, and each sound
                    // sets the timer to 1300. A vibration is added when announced is set, and the
                    // flag is then cleared.
                    if (this.pendingAction == 2) {
                        if (i == 0 || j == 0) {
                            if (this.cars[0].announceTimer <= 0) {
                                if (damage > 15) {
                                    this.updateSoundFlag(4);
                                }
                                else {
                                    this.updateSoundFlag(0);
                                }
                                this.cars[0].announceTimer = 1300;
                            }
                            if (this.cars[0].announced) {
                                this.cars[0].announced = false;
                                this.vibrate();
                            }
                        }
                        // A car whose damage has reached 128 is taken out; the checks after the
                        // loop then decide the race.
                        if (first.damage >= 128) {
                            first.active = false;
                        }
                        if (second.damage >= 128) {
                            second.active = false;
                        }
                        // Tag rule: the car that is it passes the role to the other car if its own
                        // itCooldown is zero and the other car is active. The new holder gets a
                        // cooldown of 20, and popup 79 appears when the new holder is car 0.
                        if (this.pendingAction == 2) {
                            if (first.isIt && first.itCooldown == 0 && second.active) {
                                first.isIt = false;
                                second.isIt = true;
                                second.itCooldown = 20;
                                if (j == 0) {
                                    this.spawnPopupAt(5, this.screenHeight - (this.screenHeight >> 2), (byte)79);
                                }
                            }
                            else if (second.isIt && second.itCooldown == 0 && first.active) {
                                second.isIt = false;
                                first.isIt = true;
                                first.itCooldown = 20;
                                if (i == 0) {
                                    this.spawnPopupAt(5, this.screenHeight - (this.screenHeight >> 2), (byte)79);
                                }
                            }
                        }
                    }
                }
            }
        }
        // End checks. If the player is out, the first active rival, or car 1 if none is active,
        // wins. Otherwise the player wins once the rivals are all out; in kind 3 only cars 2 and 3
        // count as rivals.
        if (this.pendingAction == 2) {
            if (!this.cars[0].active) {
                int winner = 1;
                if (this.cars[1].active) {
                    winner = 1;
                }
                else if (this.cars[2].active) {
                    winner = 2;
                }
                else if (this.cars[3].active) {
                    winner = 3;
                }
                this.endRace(winner);
            }
            else {
                boolean rivalsLeft;
                if (this.gameKind == 3) {
                    rivalsLeft = (this.cars[2].active | this.cars[3].active);
                }
                else {
                    rivalsLeft = (this.cars[1].active | this.cars[2].active | this.cars[3].active);
                }
                if (!rivalsLeft) {
                    this.endRace(0);
                }
            }
        }
        // Runs the end-phase countdown started by endRace in the same tick.
        if (this.pendingAction == 14 || this.pendingAction == 15) {
            this.tickRaceEnd();
        }
    }

    /**
     * After the 30 frames set by endRace (31 calls), decides the result text and records progress.
     * A win on an uncollected track of the current group marks it collected, adds 1 money and
     * lowers rank. Collecting all four either opens the next group of 4 or, at trackLevel 32,
     * marks a champion. It then shows the race for 60 more frames via state 26.
     */
    public final void tickRaceEnd() {
        --this.frame;
        this.champion = false;
        if (this.frame < 0) {
            if (this.pendingAction == 14) {
                this.resultMessage = 1;
                if (this.carIndex != -1) {
                    // The collected slot is the track's position in its group. With trackLevel 7
                    // the group is tracks 4 to 7, so track 6 uses collected[2], and the test
                    // currentTrack > trackLevel - 4 admits only tracks 4 to 7.
                    final int n = this.currentTrack & 0x3;
                    if (this.currentTrack > this.context.settings.profiles[this.carIndex].trackLevel - 4 && !this.context.settings.profiles[this.carIndex].collected[n]) {
                        this.context.settings.profiles[this.carIndex].collected[n] = true;
                        ++this.context.settings.profiles[this.carIndex].money;
                        this.resultMessage = 2;
                        if (this.context.settings.profiles[this.carIndex].collected[0] && this.context.settings.profiles[this.carIndex].collected[1] && this.context.settings.profiles[this.carIndex].collected[2] && this.context.settings.profiles[this.carIndex].collected[3]) {
                            if (this.context.settings.profiles[this.carIndex].trackLevel < 32) {
                                this.context.settings.profiles[this.carIndex].trackLevel += 4;
                                this.context.settings.profiles[this.carIndex].collected[0] = false;
                                this.context.settings.profiles[this.carIndex].collected[1] = false;
                                this.context.settings.profiles[this.carIndex].collected[2] = false;
                                this.context.settings.profiles[this.carIndex].collected[3] = false;
                                this.resultMessage = 3;
                            }
                            else {
                                this.champion = true;
                            }
                        }
                        // rank moves down one per newly collected track, and the profile is
                        // persisted only in this branch.
                        --this.context.settings.profiles[this.carIndex].rank;
                        this.context.settings.persist();
                    }
                    // Raises the global maxUnlocked, used by quick play without a profile, to the
                    // highest trackLevel any profile has reached, and saves it.
                    if (this.context.settings.maxUnlocked < this.context.settings.profiles[this.carIndex].trackLevel) {
                        this.context.settings.maxUnlocked = this.context.settings.profiles[this.carIndex].trackLevel;
                        this.context.settings.saveOptions();
                    }
                }
            }
            else {
                this.resultMessage = 0;
            }
            this.frame = 60;
            this.pendingAction = 26;
        }
    }

    /**
     * One-tick passage from state 26, in which render has drawn the race once more, to the result
     * screen.
     */
    public final void showResult() {
        this.pendingAction = 25;
    }

    /**
     * Holds the result screen until frame, set to 60 by tickRaceEnd, drops below zero (61
     * updates), or until a key sets it to 0. State 6 then frees the race.
     */
    public final void tickWait() {
        --this.frame;
        if (this.frame < 0) {
            this.pendingAction = 6;
        }
    }

    /**
     * Scrolls the text by 5 pixels per key. Down works only while textScrolled is set, and up only
     * while scrollPos is below zero, so the text cannot scroll above its start.
     */
    public final void handleScrollKey(final int keyCode, final int gameAction) {
        if (gameAction == Canvas.DOWN) {
            if (this.textScrolled) {
                this.scrollPos -= 5;
            }
        }
        else if (gameAction == Canvas.UP && this.scrollPos < 0) {
            this.scrollPos += 5;
        }
    }

    /**
     * Briefing keys. Confirm or fire starts the 3000 countdown and resets the race tables: every
     * car is on lap 1 and shows position 1, has passed no lines, and holds rank b + 1 in index
     * order. Cancel abandons the race through state 6. The arrows scroll the text as in
     * handleScrollKey.
     */
    public final void handleBriefingKey(final int keyCode, final int gameAction) {
        if (keyCode == -6 || keyCode == 1006 || gameAction == Canvas.FIRE) {
            this.freezeTimer = 0;
            this.countdownTime = 3000;
            this.pendingAction = 24;
            for (byte b = 0; b < 4; ++b) {
                this.shownPositions[b] = 1;
                this.laps[b] = 1;
                this.linesPassed[b] = 0;
                this.positions[b] = (byte)(b + 1);
            }
        }
        if (keyCode == -7 || keyCode == 1007) {
            this.pendingAction = 6;
            this.selectedRow = 0;
        }
        if (gameAction == Canvas.DOWN) {
            if (this.textScrolled) {
                this.scrollPos -= 5;
            }
        }
        else if (gameAction == Canvas.UP && this.scrollPos < 0) {
            this.scrollPos += 5;
        }
    }

    /**
     * Help screen: arrows scroll, and any soft key or fire frees the help data and returns to the
     * main menu with the entry sound.
     */
    public final void handleHelpKey(final int keyCode, final int gameAction) {
        if (gameAction == Canvas.DOWN) {
            if (this.textScrolled) {
                this.scrollPos -= 5;
            }
        }
        else if (gameAction == Canvas.UP && this.scrollPos < 0) {
            this.scrollPos += 5;
        }
        if (keyCode == -6 || keyCode == -7 || keyCode == 1006 || keyCode == 1007 || gameAction == Canvas.FIRE) {
            this.releaseHelp();
            this.wasTouched = true;
            this.pendingAction = 1;
        }
    }

    /**
     * Language list. Confirm stores the row (0 to 4) as the language, saves it and moves to the
     * loading step 32 with restarting cleared, so the loading screen is drawn first. Up and down
     * move within 0 to 4.
     */
    public final void handleLanguageKey(final int keyCode, final int gameAction) {
        if (keyCode == -6 || keyCode == 1006 || gameAction == Canvas.FIRE) {
            this.context.settings.language = this.selectedRow;
            this.context.settings.saveOptions();
            this.context.settings.saveOptions();
            this.selectedRow = 0;
            this.restarting = false;
            this.pendingAction = 32;
            return;
        }
        if (gameAction == Canvas.DOWN) {
            if (this.selectedRow < 4) {
                ++this.selectedRow;
            }
            return;
        }
        if (gameAction == Canvas.UP && this.selectedRow > 0) {
            --this.selectedRow;
        }
    }

    /**
     * Shared menu navigation. Back and confirm go to goBack and selectItem; down and right move
     * forward one row, up and left move back one. The row is then clamped, which also applies
     * after goBack and selectItem have reset it to 0.
     */
    public final void handleNavKey(final int keyCode, final int gameAction) {
        if (keyCode == -7 || keyCode == 1007) {
            this.goBack();
        }
        else if (keyCode == -6 || keyCode == 1006 || gameAction == Canvas.FIRE) {
            this.selectItem();
        }
        else if (gameAction == Canvas.DOWN) {
            ++this.selectedRow;
            ++this.moveCount;
        }
        else if (gameAction == Canvas.UP) {
            --this.selectedRow;
            --this.moveCount;
        }
        else if (gameAction == Canvas.RIGHT) {
            ++this.selectedRow;
            ++this.moveCount;
        }
        else if (gameAction == Canvas.LEFT) {
            --this.selectedRow;
            --this.moveCount;
        }
        // Track select scrolls a window of four rows. Stepping past row 3 keeps the row at 3 and
        // advances hudTick, and stepping above row 0 moves hudTick back, with hudTick kept in 0 to
        // 32. For example, row 3 plus a down press gives row 3 and hudTick + 1, so the last window
        // shows tracks 32 to 35.
        if (this.pendingAction == 16) {
            if (this.selectedRow < 0) {
                this.selectedRow = 0;
                --this.hudTick;
            }
            else if (this.selectedRow > 3) {
                this.selectedRow = 3;
                ++this.hudTick;
            }
            if (this.hudTick < 0) {
                this.hudTick = 0;
            }
            if (this.hudTick > 32) {
                this.hudTick = 32;
            }
        }
        else {
            if (this.selectedRow < 0) {
                this.selectedRow = 0;
            }
            // Other menus clamp to 0 through pressCount - 1, where pressCount was set by the last
            // render of that menu.
            if (this.selectedRow > this.pressCount - 1) {
                this.selectedRow = this.pressCount - 1;
            }
        }
    }

    /**
     * Back key for the menu states. Every path ends with selectedRow at 0.
     */
    public final void goBack() {
        switch (this.pendingAction) {
            case 1: {
                this.pendingAction = 28;
                break;
            }
            // The options menu saves its settings, then falls through into the play-menu case to
            // return to the main menu.
            case 8: {
                this.context.settings.saveOptions();
            }
            case 10: {
                this.wasTouched = true;
                this.pendingAction = 1;
                break;
            }
            case 9: {
                this.clearCredits();
                break;
            }
            // In driver select, quick play goes back to the play menu. With a profile it reopens
            // name entry, loading the stored name (or "" for null) and clearing the multi-tap
            // state so editing continues from the saved text.
            case 12: {
                if (this.carIndex < 0) {
                    this.pendingAction = 10;
                    break;
                }
                this.carName = this.context.settings.profiles[this.carIndex].name;
                if (this.carName == null) {
                    this.carName = "";
                }
                this.separator = '\0';
                this.multiTapTimer = 0;
                this.nameLength = this.carName.length();
                this.pendingAction = 19;
                break;
            }
            case 13: {
                this.pendingAction = 12;
                break;
            }
            // Track select goes back to car select in quick play, and to the profile menu when a
            // profile is active.
            case 16: {
                if (this.carIndex < 0) {
                    this.pendingAction = 13;
                    break;
                }
                this.pendingAction = 18;
                break;
            }
            // Leaving the profile screens drops the active profile and shows the play menu.
            case 17:
            case 18: {
                this.carIndex = -1;
                this.pendingAction = 10;
                break;
            }
            case 20: {
                this.pendingAction = 18;
                break;
            }
            case 28: {
                this.wasTouched = true;
                this.pendingAction = 1;
                break;
            }
        }
        this.selectedRow = 0;
    }

    /**
     * Confirm key for the menu states. It moves forward through the flow and, for profiles, writes
     * the choices into settings and persists them.
     */
    public final void selectItem() {
        switch (this.pendingAction) {

            // Both branches map rows identically: 0 play menu, 1 options, 2 credits after
            // initCredits, 3 help after loadHelp, and 4 the exit prompt.
            case 1: {
                if (false) {
                    switch (this.selectedRow) {
                        case 0:
                            this.pendingAction = 10;
                            break;
                        case 1:
                            this.pendingAction = 8;
                            break;
                        case 2:
                            this.initCredits();
                            this.pendingAction = 9;
                            break;
                        case 3:
                            this.loadHelp();
                            this.pendingAction = 11;
                            break;
                        case 4:
                            this.pendingAction = 28;
                            break;
                    }
                }
                else {
                    switch (this.selectedRow) {
                        case 0:
                            this.pendingAction = 10;
                            break;
                        case 1:
                            this.pendingAction = 8;
                            break;
                        case 2:
                            this.initCredits();
                            this.pendingAction = 9;
                            break;
                        case 3:
                            this.loadHelp();
                            this.pendingAction = 11;
                            break;
                        case 4:
                            this.pendingAction = 28;
                            break;
                    }
                }
                this.selectedRow = 0;
                return;
            }

            // Options: row 0 toggles vibrationOn and calls stopSounds when it is turned off, and
            // row 1 toggles soundOn and calls vibrate. The row is kept so the same item stays
            // selected.
            case 8: {
                if (this.selectedRow == 0) {
                    this.context.settings.vibrationOn = !this.context.settings.vibrationOn;
                    if (!this.context.settings.vibrationOn) {
                        this.stopSounds();
                    }
                }
                else if (this.selectedRow == 1) {
                    this.context.settings.soundOn = !this.context.settings.soundOn;
                    this.vibrate();
                }
                return;
            }

            case 9: {
                this.clearCredits();
                return;
            }

            // Play menu: row 0 starts quick play at driver select with carIndex still -1, and row
            // 1 opens the profile list.
            case 10: {
                if (this.selectedRow == 0) {
                    this.pendingAction = 12;
                } else {
                    this.pendingAction = 17;
                }
                this.selectedRow = 0;
                return;
            }

            // Stores the chosen driver, in the profile too when one is active, and moves to car
            // select.
            case 12: {
                if (this.carIndex < 0) {
                    this.selectedDriver = this.selectedRow;
                    this.pendingAction = 13;
                } else {
                    this.selectedDriver = this.selectedRow;
                    this.context.settings.profiles[this.carIndex].driver = (byte)this.selectedDriver;
                    this.pendingAction = 13;
                }
                this.selectedRow = 0;
                return;
            }

            // Quick play goes on to track select, with the window starting three below maxUnlocked
            // and hudTick capped at 32. With a profile, the car is saved, the slot is marked as
            // named and persisted, and the profile menu opens; for a new profile this is the last
            // step after name, driver and car.
            case 13: {
                if (this.carIndex < 0) {
                    this.selectedCar = this.selectedRow;
                    this.hudTick = 0;
                    this.pendingAction = 16;
                    this.hudTick = this.context.settings.maxUnlocked - 3;
                    if (this.hudTick > 32) {
                        this.hudTick = 32;
                    }
                    this.selectedRow = 0;
                    return;
                }

                this.selectedCar = this.selectedRow;
                this.hudTick = 0;
                this.context.settings.profiles[this.carIndex].carType = (byte)this.selectedCar;
                this.context.settings.hasName[this.carIndex] = true;
                this.context.settings.persist();
                this.pendingAction = 18;
                this.selectedRow = 0;
                return;
            }

            // Starts a race only on a track that is unlocked for the current mode. State 7 with
            // restarting cleared shows the loading screen before loadEventInfo runs.
            case 16: {
                this.clearEffects();
                if (this.carIndex == -1) {
                    if (this.selectedRow + this.hudTick <= this.context.settings.maxUnlocked) {
                        this.currentTrack = this.selectedRow + this.hudTick;
                        this.restarting = false;
                        this.pendingAction = 7;
                    }
                }
                else if (this.selectedRow + this.hudTick <= this.context.settings.profiles[this.carIndex].trackLevel) {
                    this.currentTrack = this.selectedRow + this.hudTick;
                    this.restarting = false;
                    this.pendingAction = 7;
                }
                this.selectedRow = 0;
                return;
            }

            // An existing profile opens its menu; an empty slot becomes the active profile and
            // opens a blank name entry.
            case 17: {
                if (this.context.settings.hasName[this.selectedRow]) {
                    this.carIndex = (byte)this.selectedRow;
                    this.pendingAction = 18;
                } else {
                    this.carIndex = (byte)this.selectedRow;
                    this.carName = "";
                    this.separator = '\0';
                    this.multiTapTimer = 0;
                    this.nameLength = 0;
                    this.pendingAction = 19;
                }
                this.selectedRow = 0;
                return;
            }

            // Profile menu. Play loads the stored driver and car and opens track select at the
            // current group (trackLevel - 3). Upgrades clears the pending levels before opening
            // the shop, and Delete asks for confirmation. Only the Play branch keeps selectedRow,
            // which it sets itself.
            case 18: {
                if (this.selectedRow == 0) {
                    this.selectedDriver = this.context.settings.profiles[this.carIndex].driver;
                    this.selectedCar = this.context.settings.profiles[this.carIndex].carType;
                    this.hudTick = 0;
                    this.pendingAction = 16;
                    this.hudTick = this.context.settings.profiles[this.carIndex].trackLevel - 3;
                    if (this.hudTick > 32) {
                        this.hudTick = 32;
                    }
                    // Start the cursor on the first track of the group not yet won
                    if (this.context.settings.profiles[this.carIndex].collected[0]) {
                        // Skips past collected tracks in order: with collected[0] and collected[1]
                        // set, the cursor starts on row 2. It stops at row 3 even when all four
                        // are set.
                        ++this.selectedRow;
                        if (this.context.settings.profiles[this.carIndex].collected[1]) {
                            ++this.selectedRow;
                            if (this.context.settings.profiles[this.carIndex].collected[2]) {
                                ++this.selectedRow;
                            }
                        }
                    }
                    if (this.hudTick > 32) {
                        this.hudTick = 32;
                    }
                }
                else if (this.selectedRow == 1) {
                    this.hudTick = 0;
                    for (int i = 0; i < 5; ++i) {
                        this.pendingUpgrades[i] = 0;
                    }
                    this.pendingAction = 22;
                }
                else if (this.selectedRow == 2) {
                    this.hudTick = 0;
                    this.pendingAction = 20;
                    this.selectedRow = 0;
                }
                if (this.pendingAction != 16) {
                    this.selectedRow = 0;
                    return;
                }
                return;
            }

            // Confirmed delete: clears the slot through resetSlot, persists, drops the active
            // profile and returns to the main menu with the entry sound.
            case 20: {
                this.context.settings.resetSlot(this.carIndex);
                this.context.settings.persist();
                this.hudTick = 0;
                this.wasTouched = true;
                this.pendingAction = 1;
                this.carIndex = -1;
                this.selectedRow = 0;
                return;
            }

            // Confirmed exit: stops the sounds before asking the host to exit.
            case 28: {
                this.selectedRow = 0;
                this.stopSounds();
                this.context.exit();
            }
        }
    }

    /**
     * Clears the steering entries for the released arrow during the race.
     */
    public final void releaseRaceKey(final int keyCode, final int gameAction) {
        if (gameAction == Canvas.DOWN) {
            this.damageBytes[2] = 0;
        }
        if (gameAction == Canvas.LEFT) {
            this.damageBytes[0] = 0;
        }
        if (gameAction == Canvas.RIGHT) {
            this.damageBytes[1] = 0;
        }
    }

    /**
     * Pause menu. The cancel key or row 0 saves options and resumes the race, clearing left, right
     * and down so no key held before the pause keeps steering. Row 1 toggles vibration (playing
     * flag 2 when it turns on), row 2 toggles sound, and row 3 saves options and leaves the race
     * through state 6.
     */
    public final void handlePauseKey(final int keyCode, final int gameAction) {
        if (keyCode == -7 || keyCode == 1007) {
            this.context.settings.saveOptions();
            this.damageBytes[0] = 0;
            this.damageBytes[1] = 0;
            this.damageBytes[2] = 0;
            this.pendingAction = 2;
        }
        if (gameAction == Canvas.DOWN) {
            ++this.selectedRow;
        }
        if (gameAction == Canvas.UP) {
            --this.selectedRow;
        }
        if (this.selectedRow < 0) {
            this.selectedRow = 0;
        }
        if (this.selectedRow > 3) {
            this.selectedRow = 3;
        }
        if (keyCode == -6 || keyCode == 1006 || gameAction == Canvas.FIRE) {
            if (this.selectedRow == 0) {
                this.context.settings.saveOptions();
                this.damageBytes[0] = 0;
                this.damageBytes[1] = 0;
                this.damageBytes[2] = 0;
                this.pendingAction = 2;
            }
            else if (this.selectedRow == 1) {
                this.context.settings.vibrationOn = (!this.context.settings.vibrationOn);
                if (this.context.settings.vibrationOn) {
                    this.updateSoundFlag(2);
                }
            }
            else if (this.selectedRow == 2) {
                this.context.settings.soundOn = (!this.context.settings.soundOn);
                this.vibrate();
            }
            else if (this.selectedRow == 3) {
                this.context.settings.saveOptions();
                this.pendingAction = 6;
                this.selectedRow = 0;
            }
        }
    }

    /**
     * Race input: any soft key pauses at row 0. Otherwise, while soundEnabled is false, down, fire
     * or 8 set damageBytes[2], left or 4 set index 0, and right or 6 set index 1, adding the
     * keypad digits to the arrows that handleKeyPressed already recorded.
     */
    public final void handleRaceKey(final int keyCode, final int gameAction) {
        if (keyCode == -6 || keyCode == -7 || keyCode == 1006 || keyCode == 1007) {
            this.pendingAction = 23;
            this.selectedRow = 0;
            return;
        }
        if (!this.soundEnabled) {
            if (gameAction == Canvas.DOWN || gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM8) {
                this.damageBytes[2] = 1;
            }
            if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
                this.damageBytes[0] = 1;
            }
            if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
                this.damageBytes[1] = 1;
            }
            if (keyCode == -7 || keyCode == -6 || keyCode == 1006 || keyCode == 1007) {
                this.soundEnabled = (!this.soundEnabled);
                this.selectedRow = 0;
            }
        }
    }

    /**
     * Builds the race for currentTrack: a new Track, four cars with rotated car types and drivers,
     * stats from the driver table plus upgrades (player) or random points (opponents), and spawn
     * points by track kind. Finally it centres the camera and loads the digits image. Exceptions
     * are printed and setup continues.
     */
    public final void startRace() {
        final int track = Track.trackKinds[this.currentTrack];

        int n = 10;
        int n2 = 7;
        this.level = new Track(this.screenWidth, this.screenHeight, this);
        this.followedCar = 0;
        this.level.setTrack(this.currentTrack);
        this.cars = new Car[4];
        try {
            // With a profile, the stored car type overrides selectedCar; quick play keeps the one
            // chosen in car select.
            if (this.carIndex != -1) {
                this.selectedCar = this.context.settings.profiles[this.carIndex].carType;
            }
            for (int i = 0; i < 4; ++i) {
                this.cars[i] = new Car(this);
                // Rotating both indexes by i & 3 gives each of the four cars a different car type
                // and driver, with car 0 getting the chosen ones.
                final int carType = this.selectedCar + i & 0x3;
                final int driver = this.selectedDriver + i & 0x3;
                this.cars[i].placeOnTrack(carType);
                // DRIVER_BONUS holds five stats per driver, so driver d reads entries d * 5
                // through d * 5 + 4.
                short n5 = GameScreen.DRIVER_BONUS[driver * 5];
                short n6 = GameScreen.DRIVER_BONUS[driver * 5 + 1];
                short n7 = GameScreen.DRIVER_BONUS[driver * 5 + 2];
                short n8 = GameScreen.DRIVER_BONUS[driver * 5 + 3];
                short n9 = GameScreen.DRIVER_BONUS[driver * 5 + 4];
                if (this.carIndex != -1) {
                    if (i == 0) {
                        // Player upgrades add 5 per level to the first three stats, 1 per level to
                        // the fourth and 2 per level to the fifth; the opponent points below use
                        // the same scale.
                        n5 += (short)(this.context.settings.profiles[this.carIndex].upgrades[0] * 5);
                        n6 += (short)(this.context.settings.profiles[this.carIndex].upgrades[1] * 5);
                        n7 += (short)(this.context.settings.profiles[this.carIndex].upgrades[2] * 5);
                        n8 += (short)this.context.settings.profiles[this.carIndex].upgrades[3];
                        n9 += (short)(this.context.settings.profiles[this.carIndex].upgrades[4] << 1);
                    }
                    else {
                        // Spread random upgrade points over the opponent's five stats
                        int nextInt = this.context.settings.profiles[this.carIndex].trackLevel + 1;
                        // Budget of trackLevel + 1 points, starting at a random stat and rotating
                        // through all five. The random remainder can be negative, so absValue is
                        // applied, and the fifth draw takes the whole remaining budget.
                        int n10 = absValue(this.random.nextInt() % 5);
                        for (int j = 0; j < 5; ++j) {
                            if (nextInt > 0) {
                                int n11;
                                if (j < 4) {
                                    n11 = absValue(this.random.nextInt() % nextInt);
                                }
                                else {
                                    n11 = nextInt;
                                }
                                int n12;
                                // n12 becomes the largest level with n12 * (n12 + 1) / 2 <= n11,
                                // and the budget drops by n11 minus that triangular number. For
                                // example, a budget of 8 and a draw of 5 give level 2 (triangular
                                // 3), and the budget falls to 6.
                                for (n12 = 0; n12 * (n12 + 1) / 2 <= n11; ++n12) {}
                                --n12;
                                nextInt -= n11 - n12 * (n12 + 1) / 2;
                                switch (n10) {
                                    case 0: {
                                        n5 += (short)(5 * n12);
                                        break;
                                    }
                                    case 1: {
                                        n6 += (short)(5 * n12);
                                        break;
                                    }
                                    case 2: {
                                        n7 += (short)(5 * n12);
                                        break;
                                    }
                                    case 3: {
                                        n8 += (short)n12;
                                        break;
                                    }
                                    case 4: {
                                        n9 += (short)(2 * n12);
                                        break;
                                    }
                                }
                            }
                            n10 = (n10 + 1) % 5;
                        }
                    }
                }
                else {
                    // Quick play uses currentTrack as the opponents' budget instead, so the first
                    // track (0) gives them no extra levels.
                    int nextInt = this.currentTrack;
                    int n10 = absValue(this.random.nextInt() % 5);
                    for (int j = 0; j < 5; ++j) {
                        if (nextInt > 0) {
                            int n11;
                            if (j < 4) {
                                n11 = absValue(this.random.nextInt() % nextInt);
                            }
                            else {
                                n11 = nextInt;
                            }
                            int n12;
                            for (n12 = 0; n12 * (n12 + 1) / 2 <= n11; ++n12) {}
                            --n12;
                            nextInt -= n11 - n12 * (n12 + 1) / 2;
                            switch (n10) {
                                case 0: {
                                    n5 += (short)(5 * n12);
                                    break;
                                }
                                case 1: {
                                    n6 += (short)(5 * n12);
                                    break;
                                }
                                case 2: {
                                    n7 += (short)(5 * n12);
                                    break;
                                }
                                case 3: {
                                    n8 += (short)n12;
                                    break;
                                }
                                case 4: {
                                    n9 += (short)(2 * n12);
                                    break;
                                }
                            }
                        }
                        n10 = (n10 + 1) % 5;
                    }
                }
                // Opponents get a fixed extra 90 on the third stat and 2 on the fourth on top of
                // their random levels.
                if (i != 0) {
                    n7 += 90;
                    n8 += 2;
                }
                try {
                    // Kind 0 lines the cars up on the start with offsets -10, -3, 4 and 11:
                    // horizontally, or vertically when the track surface is 1 and the track number
                    // is above 8. Other kinds use the level's per-car start positions. In kind 3,
                    // cars 0 and 1 are set to spin out and cars 2 and 3 are marked stuck.
                    switch (track) {
                        case 0: {
                            if (Track.trackSurfaces[this.currentTrack] == 1 && this.currentTrack > 8) {
                                this.cars[i].spawn(this.level.getStartX(), this.level.getStartY() - n + n2 * i, i, n5, n6, n7, n8, n9);
                                break;
                            }
                            this.cars[i].spawn(this.level.getStartX() - n + n2 * i, this.level.getStartY(), i, n5, n6, n7, n8, n9);
                            break;
                        }
                        case 1: {
                            this.cars[i].spawn(this.level.startPositions[i][0], this.level.startPositions[i][1], i, n5, n6, n7, n8, n9);
                            break;
                        }
                        case 4:
                        case 2: {
                            this.cars[i].spawn(this.level.startPositions[i][0], this.level.startPositions[i][1], i, n5, n6, n7, n8, n9);
                            break;
                        }
                        case 3: {
                            this.cars[i].spawn(this.level.startPositions[i][0], this.level.startPositions[i][1], i, n5, n6, n7, n8, n9);
                            if (i < 2) {
                                this.cars[i].spinOut = true;
                                break;
                            }
                            this.cars[i].stuck = true;
                            break;
                        }
                        case 5: {
                            this.cars[i].spawn(this.level.startPositions[i][0], this.level.startPositions[i][1], i, n5, n6, n7, n8, n9);
                            break;
                        }
                    }
                }
                catch (Exception ex) {
                    System.out.println("[Exception] Enter Game calling car.init");
                    ex.printStackTrace();
                }
            }
        }
        catch (Exception ex2) {
            System.out.println("[Exception] Enter Game 1");
            ex2.printStackTrace();
        }
        // Snaps the camera to the followed car (car 0 here) and clears the sway offsets so the
        // race opens without camera motion.
        try {
            this.updateCamera(this.cars[this.followedCar].posX, this.cars[this.followedCar].posY);
            this.camSwayX = 0;
            this.camSwayY = 0;
        }
        catch (Exception ex3) {
            System.out.println("[Exception] Enter Game 2");
        }
        try {
            this.digitsImage = this.resources.loadPackedImage((byte)1, (byte)13);
            this.bgOffset = 0;
        }
        catch (Exception ex4) {}
    }

    // Reads the description of the current track kind from "^"-separated resource text
    public final String loadEventInfo() {
        // Reads the event description for the current track kind in the current language from
        // /evInfo.txt. Blocks are read one byte per character, with each entry ended by '^'. A
        // block that is skipped holds six entries, and the two bytes after its sixth '^' are
        // discarded. In the chosen block the first trackKinds[currentTrack] entries are skipped
        // and the next entry is returned. On any exception the text gathered so far is returned,
        // which is "" if reading failed before the entry.
        String s = "";
        // The briefing text starts unscrolled for each new event.
        this.scrollPos = 0;
        try {
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/evInfo.txt"));
            char c = '\0';
            int block = 0;
            System.gc();
            while (block >= 0) {
                if (block == this.context.settings.language) {
                    // Example: with language 1 and kind 2, block 0 is skipped whole, then two
                    // entries of block 1 are skipped, and the third entry is returned without its
                    // '^'.
                    c = (char)dataInputStream.readUnsignedByte();
                    for (int i = 0; i < Track.trackKinds[this.currentTrack]; ++i) {
                        while (c != '^') {
                            c = (char)dataInputStream.readUnsignedByte();
                        }
                        c = (char)dataInputStream.readUnsignedByte();
                    }
                    s = "";
                    while (c != '^') {
                        s += c;
                        c = (char)dataInputStream.readUnsignedByte();
                    }
                    block = -1;
                }
                else {
                    c = (char)dataInputStream.readUnsignedByte();
                    for (int j = 0; j < 6; ++j) {
                        while (c != '^') {
                            c = (char)dataInputStream.readUnsignedByte();
                        }
                        c = (char)dataInputStream.readUnsignedByte();
                    }
                    dataInputStream.readUnsignedByte();
                    System.gc();
                    ++block;
                }
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            System.out.println("[Exception] getEventInfo " + this.context.settings.language);
            ex.printStackTrace();
        }
        return s;
    }

    /**
     * Returns n for zero and positive values and -n for negatives; Integer.MIN_VALUE stays
     * negative because its negation overflows.
     */
    public static final int absValue(final int n) {
        if (n < 0) {
            return -n;
        }
        return n;
    }

    /**
     * Fast distance estimate: the larger axis difference plus half the smaller. For (0,0) to (3,4)
     * it gives 4 + 1 = 5, and for a straight run of 10 it gives exactly 10.
     */
    public static final int distanceApprox(final int n, final int n2, final int n3, final int n4) {
        final int absValue = absValue(n3 - n);
        final int absValue2 = absValue(n4 - n2);
        if (absValue2 >= absValue) {
            return absValue2 + (absValue >> 1);
        }
        return absValue + (absValue2 >> 1);
    }

    /**
     * Ends the race with car n as the one the camera follows. Car 0 means a win (state 14, sound
     * 1) and any other car a loss (state 15, sound 2). frame = 30 sets the length of the end phase
     * counted in tickRaceEnd.
     */
    public final void endRace(final int n) {
        this.followedCar = n;
        if (n == 0) {
            this.playSound(1);
            this.pendingAction = 14;
            this.frame = 30;
        }
        else {
            this.playSound(2);
            this.pendingAction = 15;
            this.frame = 30;
        }
    }

    /**
     * laps start at 1 from handleBriefingKey; the kind-0 HUD shows laps[0] out of 3.
     */
    public final void addLap(final int car) {
        ++this.laps[car];
    }

    // Counts a point for car i and moves it up in the standings, shifting the others down
    public final void updateRanking(int i) {
        // The new position is the number of cars, itself included, whose linesPassed is at least
        // this car's. Cars ranked from that position up to the old one move back by one. For
        // example, positions {2,1,3,4} with car 2 reaching the top count give car 2 position 1,
        // and cars 0 and 1 move to 3 and 2, giving {3,2,1,4}.
        byte position = 0;
        ++this.linesPassed[i];
        for (byte b = 0; b < 4; b = (byte) (b + 1)) {
            if (this.linesPassed[b] >= this.linesPassed[i]) {
                ++position;
            }
        }
        byte oldPosition = this.positions[i];
        this.positions[i] = position;
        for (byte b3 = 0; b3 < 4; b3 = (byte) (b3 + 1)) {
            if (b3 != i && this.positions[b3] < oldPosition && this.positions[b3] >= position) {
                ++this.positions[b3];
            }
        }
    }
}
