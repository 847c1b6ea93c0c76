import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {

  /**
   * Every loop indexes the effect and popup arrays up to these bounds without null checks, so both
   * arrays must be at least this long with every slot holding an Effect.
   */
  static final int MAX_EFFECTS_EVENTS = 6;
  static final int MAX_EFFECTS_POPUPS = 4;
  /**
   * Matches the four entries of each per-car byte array below.
   */
  static final int CAR_COUNT          = 4;

  // Resource loader for the packed images
  public ArchiveReader resources;

  public boolean bloodOn;
  public boolean restarting;
  public final int maxSounds = 4;

  // Help text shown by drawHelp(); '#' separates paragraphs
  public String helpText;

  public Sound[] sounds;

  // index of the car followed by the camera
  public int followedCar = 0;
  public int frame;
  public Random random = new Random();
  public int selectedDriver;
  public int logoIndex;
  public int currentTrack;

  public AppHost context;
  public int pendingAction;

  // Stat bonus per driver (5 entries per driver, one per stat row)
  public static final byte[] DRIVER_BONUS = {
    0, 0, 0, 1, 1,
    0, 1, 0, 0, 1,
    1, 1, 0, 0, 0,
    1, 0, 0, 1, 0
  };

  public byte[] logoEntries = new byte[]{0, 0, 0};
  public Image[] logos;
  public int spare = 0;
  public int fadeIn = 0;
  public long raceTicks = 0L;

  public int screenWidth;
  public int screenHeight;

  // Centre point of the screen
  public int centerX;
  public int centerY;

  // Camera scroll offsets (world pixel position of top-left screen corner)
  public int cameraX;
  public int cameraY;
  public int camSwayX; // heading-based sway applied on top of cameraX
  public int camSwayY; // heading-based sway applied on top of cameraY

  public boolean wasTouched;
  public boolean dirty;

  public Track level = null;
  public Car[] cars = null;
  public int focusIndex = 0;

  public byte[] damageBytes = new byte[4];
  public byte[] hitBytes = new byte[4];

  public Image iconPlay;
  public Image iconBack;
  public Image iconPause;
  public Image iconSound;
  public Image[] cornerIcons;
  public Image iconRetry;
  public Image iconExit;
  public Image iconMenu;
  public Image iconHelp;
  public Image iconNext;
  public int lastImpactTick;
  public Image digitsImage; // vertical strip of digit glyphs, 7 px per digit
  public Font font;
  public int textColor = 0xF7F7F7;
  public int bgOffset;
  public int selectedRow;
  public byte carIndex;
  public String eventInfo;
  public char separator;
  public String statusText;
  public byte[] pendingUpgrades = new byte[]{0, 0, 0, 0, 0};
  public int pressCount;
  public boolean active = false;
  public int hudTick = 0;
  public byte stage;

  public byte[] shownPositions = new byte[]{1, 1, 1, 1};
  public byte[] linesPassed = new byte[]{0, 0, 0, 0};
  public byte[] laps = new byte[]{0, 0, 0, 0};
  public byte[] positions = new byte[]{0, 0, 0, 0};

  public Effect[] effects = null; // floating score numbers
  public Effect[] popups = null;  // sliding text labels

  public int digit2;
  public int digit0;
  public int timeValue;
  public int textWidth;
  public int scrollPos = 0;
  public boolean textScrolled = false;
  public boolean wrapping = false;
  public boolean hasMoreText = false;

  public static final String[] CREDITS = {
    "^Carmageddon ",
    " ", " ",
    "\u00a9 2005 Northwind Studios Corp.",
    "All Rights Reserved.",
    "Carmageddon is",
    "published by",
    "Bluefield Media",
    "under license by",
    "Northwind Studios.",
    "Carmageddon is",
    "a trademark of",
    "Northwind Studios Corp.",
    " ",
    "^Developed by",
    "^Redpine Software",
    " ",
    "^Project manager",
    "Alex Carter",
    " ",
    "^Programming",
    "Sam Doyle",
    " ",
    "^Graphics",
    "Robin \"The Brush\"",
    "Hale",
    " ",
    "^Music",
    "Jamie Lowe",
    " ",
    "^Additional Programming",
    "Alex Carter",
    "Chris Morgan",
    " ",
    "^Producer",
    "Pat Ellison",
    " ",
    "^Greyhill Labs",
    "Drew Fenton",
    "Lee Parker",
    " ",
    "^Special Thanks",
    "Northwind",
    "Casey Brooks",
    "Jordan Reyes",
    " "
  };
  public int[] creditOffsets = null;
  public int creditScroll = 0;

  /**
   * Spawns a floating score number.
   * @param amount  point value to display
   * @param i       screen X position
   * @param j       screen Y position
   * @param tag     car index (used at update time to award score to the right car)
   * @param flags   effect kind (0 = award score)
   * @return 1 on success, -1 if no free slot was available
   */
  public final int spawnEffect(int amount, int i, int j, int tag, byte flags)
    {
        for (int k = 0; k < MAX_EFFECTS_EVENTS; k++) {
            // A tag of -1 marks a free slot; the first free slot wins and a full table drops the
            // request.
            if (effects[k].tag == -1) {
                effects[k].x = i;
                effects[k].y = j;
                effects[k].value = amount;
                // For kind 0 this tag indexes cars when the effect finishes, so it must be 0 to
                // CAR_COUNT - 1.
                effects[k].tag = tag;
                effects[k].kind = flags;
                return 1;
            }
        }
        return -1;
    }

  /**
   * Advances all active effects by one frame.
   * Each effect rises and drifts toward screen centre; when it reaches the top it
   * is recycled and, for kind 0, the car score is incremented by value * 1000.
   */
  public final void updateEffects() {
        Effect effect;
        for (int i = 0; i < MAX_EFFECTS_EVENTS; i++) {
            if (effects[i].tag != -1) {
                // Horizontal drift stops once x is within 20 px of the centre, so the final x lies
                // anywhere in that 40 px band.
                if ((effect = effects[i]).x > (screenWidth >> 1) + 20) {
                    effect.x -= 20; // drift left toward centre
                } else if (effect.x < (screenWidth >> 1) - 20) {
                    effect.x += 20; // drift right toward centre
                }
                // Each frame lifts the number 30 px: from y 100 it passes 70, 40 and 10, then
                // snaps to 0 and is awarded on the fourth frame.
                if (effect.y > 20) {
                    effect.y -= 30; // rise upward
                } else {
                    effect.y = 0;

                    // Award score once the effect reaches the top of screen
                    switch (effects[i].kind) {
                    case 0:
                        // Score is added once, on the frame the effect reaches y 0; a value of 5
                        // adds 5000.
                        cars[effects[i].tag].score += effects[i].value * 1000;
                        break;
                    default:
                        break;
                    }
                    effects[i].tag = -1; // deactivate slot
                }
            }
        }
    }

  /**
   * Returns all effect and popup slots to the idle state.
   */
  public final void clearEffects() {
        // Reset score-effect slots
        for (int i = 0; i < MAX_EFFECTS_EVENTS; i++) {
            effects[i].tag = -1;
        }
        // Reset popup slots
        for (int i = 0; i < MAX_EFFECTS_POPUPS; i++) {
            popups[i].tag = -1;
        }
    }

  /**
   * Draws all active floating score numbers as two digits each.
   */
  public final void drawEffects(Graphics g) {
        for (int i = 0; i < MAX_EFFECTS_EVENTS; i++) {
            Effect effect;
            if ((effect = effects[i]).tag != -1) {
                if (effect.y > -5 && effect.y < screenHeight) {
                    drawTwoDigits(g, effect.x, effect.y, effect.value);
                }
            }
        }
    }

  /**
   * Starts a label popup at the right edge, vertically centred.
   * @param value  number of frames the popup pauses
   * @param flags  label index
   * @return 1 on success, -1 if no free slot was available
   */
  public final int spawnPopupCentered(int value, byte flags) {
        // Starting x is screenWidth, just past the right edge, so the label slides in from there.
        return spawnPopup(value, screenWidth, screenHeight >> 1, flags);
    }

  /**
   * Starts a label popup at the right edge at the given screen Y position.
   * @param value  number of frames the popup pauses
   * @param i      screen Y position
   * @param flags  label index
   * @return 1 on success, -1 if no free slot was available
   */
  public final int spawnPopupAt(int value, int i, byte flags) {
        return spawnPopup(value, screenWidth, i, flags);
    }

  /**
   * Finds the first inactive popup slot and initialises it.
   *
   * @param value  number of frames the popup pauses
   * @param i      screen X
   * @param j      screen Y
   * @param flags  label index
   * @return 1 on success, -1 if no free slot was available
   */
  public final int spawnPopup(int value, int i, int j, byte flags) {
        for (int k = 0; k < MAX_EFFECTS_POPUPS; k++) {
            if (popups[k].tag == -1) {
                popups[k].x = i;
                popups[k].y = j;
                popups[k].value = value;
                // approximate label width: 8 px per character
                popups[k].tag = context.settings.strings[flags].length() << 3;
                // The tag just set holds both the active mark and the label width: a 10-character
                // label gives 80, and any value but -1, even 0 for an empty string, keeps the slot
                // in use.
                popups[k].kind = flags;
                return 1;
            }
        }
        return -1;
    }

  /**
   * Advances all active popups by one frame.
   * Popups slide in from the right to the centre of the screen, pause while value counts down,
   * then slide off to the left. Deactivated when they move completely off-screen.
   */
  public final void updatePopups() {
        for (int i = 0; i < MAX_EFFECTS_POPUPS; i++) {
            if (popups[i].tag != -1) {
                Effect popup;
                // The shift binds after the subtraction, so this tests x > (screenWidth - width) /
                // 2, where a label of that width sits centred; a 176 px screen and an 80 px label
                // give 48. Moving 20 px a frame, the label stops somewhere from 29 to 48, never
                // below 0.
                if ((popup = popups[i]).x > screenWidth - popup.tag >> 1 && popup.x > 0) {
                    popup.x -= 20; // slide toward horizontal centre
                    if (popup.x < 0) {
                        popup.x = 0; // clamp to left edge
                    }
                } else if (popup.value > 0) {
                    popup.value--; // pause at centre
                } else if (popup.x > 0 - popup.tag - 5) {
                    // Sliding goes on until x is at or left of -(width + 5), so the whole label is
                    // past the left edge before the slot is freed.
                    popup.x -= 20; // slide off to the left
                } else {
                    popups[i].tag = -1; // fully off-screen — deactivate
                }
            }
        }
    }

  /**
   * Draws all active popups as upper-case labels.
   */
  public final void drawPopups(Graphics g) {
        for (int i = 0; i < MAX_EFFECTS_POPUPS; i++) {
            Effect popup;
            if ((popup = popups[i]).tag != -1) {
                if (popup.y > -5 && popup.y < screenHeight) {
                    drawLabel( g, context.settings.strings[popup.kind].toUpperCase(), popup.x, popup.y );
                }
            }
        }
    }

  /**
   * Renders a two-digit decimal number as two glyphs from the digit strip.
   * Uses a negative Y offset to select the correct glyph row.
   */
  public final void drawTwoDigits(Graphics g, int i, int j, int k) {
        if (j > 0 && j < screenHeight) {
            // Only the last two decimal digits show: 123 draws 23, and 7 draws 07.
            digit0 = ( timeValue = k ) % 10;        // units digit
            digit2 = ( ( timeValue - digit0 ) / 10 ) % 10;    // tens digit
            g.setClip(i, j, 17, 7);
            // Anchor 20 is TOP | LEFT. The strip is shifted up 7 px per digit so glyph d lands
            // inside the 7 px clip; tens at i, units at i + 9, 17 px wide in all. The clip stays
            // on this box after return.
            g.drawImage(digitsImage, i, j - digit2 * 7, 20);
            g.drawImage(digitsImage, i + 9, j - digit0 * 7, 20);
        }
    }

  public final void drawText(Graphics g, String text, int i, int j)
    {
      g.setColor(textColor);
      g.setFont(font);
      g.setClip(0, 0, screenWidth, screenHeight);
      // Text goes 1 px below y with anchor 20 (TOP | LEFT); the full-screen clip undoes clips left
      // by the digit and bar helpers.
      g.drawString(text, i, j + 1, 20);
    }

  public final void drawLabel(Graphics g, String text, int x, int y)
  {
    g.setColor(textColor);
    g.setFont(font);
    g.setClip(0, 0, screenWidth, screenHeight);
    g.drawString(text, x, y + 1, 20);
  }

  public final int measureText(String s)
  {
    // Also stores the width in textWidth as a side effect.
    return (textWidth = font.stringWidth(s));
  }

  public final void drawCenteredText(Graphics g, String s, int j)
  {
    drawText(g, s, centerX - (measureText(s) >> 1), j);
  }

  /**
   * Creates the three Nokia sound clips from their embedded data and sets their gain.
   */
  public final void loadSounds() {
    try {
      byte[] clip0 = {
        (byte) 0x02, (byte) 0x4a, (byte) 0x3a, (byte) 0x40, (byte) 0x04, (byte) 0x00, (byte) 0xb9, (byte) 0x1e,
        (byte) 0x82, (byte) 0x54, (byte) 0x25, (byte) 0x42, (byte) 0x14, (byte) 0x2f, (byte) 0x12, (byte) 0x51,
        (byte) 0x2f, (byte) 0x02, (byte) 0x10, (byte) 0x33, (byte) 0x52, (byte) 0x10, (byte) 0x34, (byte) 0x82,
        (byte) 0x0c, (byte) 0x2f, (byte) 0x42, (byte) 0xf5, (byte) 0x34, (byte) 0xc2, (byte) 0xf0, (byte) 0x21,
        (byte) 0x03, (byte) 0x90, (byte) 0x21, (byte) 0x04, (byte) 0x92, (byte) 0x41, (byte) 0x04, (byte) 0x20,
        (byte) 0xd5, (byte) 0x0d, (byte) 0x50, (byte) 0xe3, (byte) 0x12, (byte) 0x4a, (byte) 0x04, (byte) 0x20,
        (byte) 0x4e, (byte) 0x04, (byte) 0x20, (byte) 0x55, (byte) 0x84, (byte) 0x90, (byte) 0x55, (byte) 0x84,
        (byte) 0x18, (byte) 0x59, (byte) 0x04, (byte) 0x08, (byte) 0x41, (byte) 0x88, (byte) 0x25, (byte) 0x42,
        (byte) 0x54, (byte) 0x21, (byte) 0x42, (byte) 0xf1, (byte) 0x25, (byte) 0x12, (byte) 0xf0, (byte) 0x21,
        (byte) 0x03, (byte) 0x35, (byte) 0x21, (byte) 0x03, (byte) 0x48, (byte) 0x20, (byte) 0xc2, (byte) 0xf4,
        (byte) 0x2f, (byte) 0x53, (byte) 0x4c, (byte) 0x2f, (byte) 0x02, (byte) 0x10, (byte) 0x39, (byte) 0x02,
        (byte) 0x10, (byte) 0x49, (byte) 0x24, (byte) 0x10, (byte) 0x42, (byte) 0x0d, (byte) 0x50, (byte) 0xd5,
        (byte) 0x0e, (byte) 0x31, (byte) 0x24, (byte) 0xa0, (byte) 0x42, (byte) 0x04, (byte) 0xe0, (byte) 0x42,
        (byte) 0x05, (byte) 0x58, (byte) 0x49, (byte) 0x05, (byte) 0x5a, (byte) 0x5a, (byte) 0x04, (byte) 0xe0,
        (byte) 0x83, (byte) 0x90, (byte) 0x33, (byte) 0x04, (byte) 0x93, (byte) 0x82, (byte) 0x0e, (byte) 0x40,
        (byte) 0xcc, (byte) 0x0b, (byte) 0x40, (byte) 0xe4, (byte) 0x0c, (byte) 0xc0, (byte) 0xb4, (byte) 0x09,
        (byte) 0xc0, (byte) 0xe4, (byte) 0x0b, (byte) 0x40, (byte) 0x94, (byte) 0x0b, (byte) 0xa0, (byte) 0x00
      };
      byte[] clip1 = {
        (byte) 0x02, (byte) 0x4a, (byte) 0x3a, (byte) 0x40, (byte) 0x04, (byte) 0x00, (byte) 0x17, (byte) 0x1e,
        (byte) 0x83, (byte) 0x30, (byte) 0x21, (byte) 0x03, (byte) 0x10, (byte) 0x2f, (byte) 0x52, (byte) 0xd0,
        (byte) 0x21, (byte) 0x02, (byte) 0xb4, (byte) 0x29, (byte) 0x52, (byte) 0x6d, (byte) 0x00
      };
      byte[] clip2 = {
        (byte) 0x02, (byte) 0x4a, (byte) 0x3a, (byte) 0x40, (byte) 0x04, (byte) 0x00, (byte) 0x0d, (byte) 0x1e,
        (byte) 0x83, (byte) 0x34, (byte) 0x33, (byte) 0x42, (byte) 0x14, (byte) 0x34, (byte) 0x80, (byte) 0x00
      };
      sounds = new Sound[3];
      // Format 1 is the Nokia tone format. Slots are not in clip order: clip1 goes to slot 2 and
      // clip2 to slot 1, and playSound ids refer to slots.
      sounds[0] = new Sound(clip0, 1);
      sounds[2] = new Sound(clip1, 1);
      sounds[1] = new Sound(clip2, 1);
      // Apply uniform gain to all loaded clips
        for (int k = 0; k < 3; k++) {
        // Gain in the Nokia Sound API runs from 0 to 255.
        sounds[k].setGain(250);
      }
    } catch (Exception exception)
    {
      // After a failure sounds may be left partly filled; stopSounds and playSound catch the
      // exceptions this leads to.
      return;
    }
  }

  /**
   * Stops playback of all sound clips.
   */
  public final void stopSounds() {
    try {
      for (int i = 0; i < 3; i++) {
        sounds[i].stop();
      }
    } catch (Exception exception)
    {
      return;
    }
  }

  public final void onIdle() {
  }

  public final void updateSoundFlag(int _soundEnabled) {
    boolean soundOn = context.settings.soundOn;
  }

  /**
   * Plays the given sound once if sound is enabled, stopping any other clip first.
   * @param id  index into the sounds[] array
   */
  public final void playSound(int id) {
    if (context.settings.soundOn) {
      try {
        // Stopping every clip first means at most one clip plays; an id outside the array is
        // swallowed by the catch.
        stopSounds();
        sounds[id].play(1); // play once
      } catch (Exception exception) {
      }
    }
  }

  public void onReset() {
  }

  public void handleKeyPressed(int keyCode, int gameAction) {
  }

  public void handleKeyReleased(int keyCode, int gameAction) {
  }

  public final void vibrate() {
    if (context.settings.vibrationOn) {
      try {
        // Vibrates at frequency 10 for 200 ms; any failure is ignored.
        DeviceControl.startVibra(10, 200L);
      } catch (Exception e) {
      }
    }
  }

  /**
   * Draws one paragraph wrapped to rows of at most 13 characters, starting at row i.
   * @return the Y position of the last row drawn
   */
  public final int drawWrappedText(Graphics g, int i, String s) {
    int i1 = 13;
    int l = screenHeight - 25;
    int k = 3;
    int k1 = i;
    // if not wrapping
    if (!wrapping) {
      // The flag makes a nested call return at once without drawing; it is cleared again even when
      // drawing throws, since the catch sits inside.
      wrapping = true;
      int j1 = 0;
      // row height
      int j = 12;
      try {
        int l1;
        // A row breaks at the last space at or before index j1 + 13. If that space lies before j1,
        // the row is cut at j1 + 12 with no space. The loop ends once fewer than 14 characters
        // remain, and the rest becomes the final row.
        while ((l1 = s.lastIndexOf(' ', j1 + i1)) != -1 && j1 < s.length() && j1 + i1 <= s.length() - 1) {
          if (j1 > l1) {
            l1 = j1 + i1 - 1;
          }
          String s1 = s.substring(j1, l1).trim();
          // Rows are drawn only between y 3 and screenHeight - 25. Every row overwrites
          // hasMoreText, so the last row decides whether text runs past the bottom.
          if (k1 < l) {
            if (k1 > k) {
              drawText(g, s1, k + 4, k1);
            }
            hasMoreText = false;
          }
          else {
            hasMoreText = true;
          }
          j1 = l1 + 1;
          k1 += j;
        }
        String s1 = s.substring(j1, s.length()).trim();
        if (k1 < l) {
          if (k1 > k) {
            drawText(g, s1, k + 4, k1);
          }
          hasMoreText = false;
        }
        else {
          hasMoreText = true;
        }
      }
      catch (Exception e) {
      }
      wrapping = false;
    }
    // Returns the y of the last row, drawn or not; callers add one row height to start the next
    // paragraph.
    return k1;
  }

  public final void drawScrollingText(Graphics g, String help) {
    hasMoreText = false;
    int helpLen = help.length();
    int helper1 = 0;
    // Text starts 25 px down, shifted by scrollPos; scrollPos goes negative as the text scrolls
    // up, which is what shows the up arrow below.
    int helper2 = scrollPos + 25;
    int helper3 = 12;
    int i1;
    // '#' separates paragraphs
    while ((i1 = help.indexOf('#', helper1)) != -1) {
      int j1 = drawWrappedText(g, helper2, help.substring(helper1, i1));
      helper1 = i1 + 1;
      helper2 = j1 + helper3;
    }
    drawWrappedText(g, helper2, help.substring(helper1, helpLen));
    // need scroll up?
    if (scrollPos < 0) {
      int arrowX = screenWidth - 18;
      g.setColor(0xf5e9f5);
      g.setClip(arrowX - 1, 8, 12, 8);
      g.fillRect(arrowX - 1, 8, 12, 8);
      g.setColor(0x514175);
      g.drawLine(arrowX + 3, 9, arrowX + 6, 9);
      g.drawLine(arrowX + 2, 10, arrowX + 7, 10);
      g.drawLine(arrowX + 1, 11, arrowX + 8, 11);
      g.fillRect(arrowX, 12, 10, 3);
    }
    // need scroll down?
    if (hasMoreText) {
      int arrowX = screenWidth - 18;
      g.setColor(0xf5e9f5);
      g.setClip(arrowX - 1, screenHeight - 27, 12, 8);
      g.fillRect(arrowX - 1, screenHeight - 27, 12, 8);
      g.setColor(0x514175);
      g.fillRect(arrowX, screenHeight - 26, 10, 3);
      g.drawLine(arrowX + 1, screenHeight - 23, arrowX + 8, screenHeight - 23);
      g.drawLine(arrowX + 2, screenHeight - 22, arrowX + 7, screenHeight - 22);
      g.drawLine(arrowX + 3, screenHeight - 21, arrowX + 6, screenHeight - 21);
    }
    g.setClip(0, 0, screenWidth, screenHeight);
    textScrolled = hasMoreText;
  }

  /**
   * Loads the UI icon images from the packed resources.
   */
  public final void loadMenuImages() {
    cornerIcons = new Image[4];
    iconMenu = resources.loadPackedImage((byte) 1, (byte) 10);
    cornerIcons[0] = resources.loadPackedImage((byte) 1, (byte) 6);
    cornerIcons[1] = resources.loadPackedImage((byte) 1, (byte) 7);
    cornerIcons[2] = resources.loadPackedImage((byte) 1, (byte) 8);
    cornerIcons[3] = resources.loadPackedImage((byte) 1, (byte) 9);
    iconRetry = resources.loadPackedImage((byte) 1, (byte) 5);
    iconPlay = resources.loadPackedImage((byte) 1, (byte) 0);
  }

  /**
   * Releases all UI image references and requests garbage collection.
   */
  public final void releaseMenuImages() {
    iconBack = null;
    iconPlay = null;
    iconPause = null;
    iconSound = null;
    iconExit = null;
    iconMenu = null;
    int j = 4;
      // cornerIcons must still be set, so this only works after loadMenuImages; System.gc below is
      // only a request to the VM.
      for (int k = 0; k < j; k++) {
        cornerIcons[k] = null;
      }
    cornerIcons = null;
    iconRetry = null;
    System.gc();
  }

  /**
   * Draws one car stat row as a series of ticks.
   *
   * The filled tick count is barCount - 2 scaled by (stat value - viewX) / range, where the
   * stat value is carX plus delta for each stat level and driver bonus from DRIVER_BONUS.
   * On the selected row a preview of the next upgrade is drawn as well.
   *
   * @param carX     base value of the stat
   * @param r0       stat row index
   * @param delta    value of one stat level
   * @param viewX    value shown as an empty bar
   * @param range    value range covered by the bar
   * @param barX     screen X of the first tick
   * @param barY     screen Y of the first row
   * @param barCount number of ticks in the row
   */
  public final void drawCarBar(Graphics g, int carX, int r0, int delta, int viewX, int range, int barX, int barY, int barCount) {
    // The driver's bonus row starts at driver * 5, so driver must be 0 to 3 and r0 0 to 4. The
    // first two ticks are always drawn; only barCount - 2 ticks scale with the stat.
    int r1 = barCount - 2;

    int color, color1, color2, color3;
    // if this is selected bar
    if (selectedRow == r0) {
      color = 0x5e4b4b;
      color1 = 0x3b2e99;
      color2 = 0xeb9e2a;
      color3 = 0xe80707;
    } else {
      color = 0x4e3b3b;
      color1 = 0x000029;
      color2 = 0x7b2e00;
      color3 = 0x780000;
    }
    // draw stat bar background
    for (int l = 0; l < barCount; l++) {
      // Layers go back to front: empty ticks, then the preview, then the pending level, then the
      // current level, each overdrawing the one before.
      drawBox(g, barX + 4 * l, barY + 8 * r0, 3, 6, color, color1);
    }
    // current stat value including the driver bonus
    int r8 = carX + DRIVER_BONUS[context.settings.profiles[carIndex].driver * 5 + r0] * delta + context.settings
      .profiles[carIndex].upgrades[r0] * delta;
    // preview of the next level on the selected row, unless the stat is at its maximum
    if (selectedRow == r0 && pendingUpgrades[r0] + context.settings.profiles[carIndex].upgrades[r0] < 8) {
      // The preview is offered only while upgrades plus pending stay below 8, so no level past 8
      // is previewed.
      int r10 = r1 * (r8 + (pendingUpgrades[r0] + 1) * delta - viewX) / range;
      for (int l2 = 0; l2 < 2 + r10; l2++) {
        drawBox(g, barX + 4 * l2, barY + 8 * r0, 3, 6, 0x5e4b4b, 0x54a31f);
      }
    }
    int r9 = r1 * (r8 + pendingUpgrades[r0] * delta - viewX) / range;
    for (int l1 = 0; l1 < 2 + r9; l1++) {
      drawBox(g, barX + 4 * l1, barY + 8 * r0, 3, 6, color, color2);
    }
    // Integer division truncates: barCount 12, stat 130, viewX 100 and range 80 give 10 * 30 / 80
    // = 3, so 5 ticks. A stat below viewX draws fewer than the 2 base ticks.
    int r7 = r1 * (r8 - viewX) / range;
    for (int l = 0; l < 2 + r7; l++) {
      drawBox(g, barX + 4 * l, barY + 8 * r0, 3, 6, color, color3);
    }
  }

  public final void drawSlider(Graphics g, int i, int j, int k, int l) {
    // k = value, l = maximum value
    int speedHeight = k * 26 / l;
    g.setClip(0, 0, screenWidth, screenHeight);
    drawBox(g, i + 4, j, 2, 32, 0x887e7e, 0xa59f9f);
    drawBox(g, i + 3, j + speedHeight, 4, 6, 0x887e7e, 0xa59f9f);    // marker at the current value
  }

  public final void drawBox(Graphics g, int x, int y, int w, int h, int borderCol, int fillCol) {
    g.setColor(borderCol);
    // drawRect covers w + 1 by h + 1 pixels and the fill covers the w - 1 by h - 1 interior, so a
    // 3 by 6 tick takes 4 by 7 on screen.
    g.drawRect(x, y, w, h);

    g.setColor(fillCol);
    g.fillRect(x + 1, y + 1, w - 1, h - 1);
  }

  public final void initCredits() {
    creditOffsets = new int[CREDITS.length];
    for( int idx = 0; idx < CREDITS.length; idx++ ) {
      // Every row starts one screen width to the right, off-screen, and slides in once it comes
      // into view.
      creditOffsets[idx]= screenWidth;
    }
    creditScroll = 0;
  }

  public final void drawCredits(Graphics g) {
    fillScreen(0, g);
    for (int k = 0; k < CREDITS.length; k++) {
      // Row k sits 12 px below row k - 1 and starts one screen height down, so rows rise into view
      // as creditScroll grows by 2 per frame.
      int justify = ((k * 12) - creditScroll) + screenHeight;
      if (justify < screenHeight && justify > -10) {
        // rows in the upper third slide out to the right, the others slide in
        if (justify < screenHeight / 3) {
          // Rows in the top third move right by one eighth of their offset, at least 1 px,
          // speeding up as they go; lower rows close in from screenWidth by one eighth per frame.
          if (creditOffsets[k] >> 3 == 0) {
            creditOffsets[k]++;
          } else {
            creditOffsets[k] += creditOffsets[k] >> 3;
          }
        } else {
            creditOffsets[k] -= creditOffsets[k] >> 3;
            if (creditOffsets[k] < 4) {creditOffsets[k] = 4;}
        }
        // '^' marks a heading row drawn on a coloured band
        if (CREDITS[k].charAt(0) == '^') {
          // Every entry has at least one character, so charAt(0) is defined; the leading '^' is
          // dropped before drawing.
          String creditPart = CREDITS[k].substring(1);
          g.setColor(0x333377);
          g.fillRect(0, justify - 2, screenWidth, 13);
          // row 1 shows the version
          if(k == 1) {
            creditPart = "v" + context.midlet.getAppProperty( "MIDlet-Version" );
          }
          drawText(g, creditPart, creditOffsets[k],justify);
        } else {
          // Entry 1 is replaced by "v" and the MIDlet-Version property; the same swap in the
          // heading branch covers an entry 1 that starts with '^'.
          if(k == 1) {
            drawText(g, "v" + context.midlet.getAppProperty( "MIDlet-Version" ), creditOffsets[k],justify);
          } else {
            drawText(g, CREDITS[k], creditOffsets[k], justify);
          }
        }
      }
    }
  }

  public final void fillScreen(int color, Graphics g) {
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(color);
    g.fillRect(0, 0, screenWidth, screenHeight);
  }

  /**
   * Draws a horizontal 32 px two-colour progress bar, divided at value / maxValue.
   * A colour of -1 leaves that part undrawn.
   *
   * @param y       bar y ordinate
   */
  public final void drawTwoColorBar(Graphics g, int x, int y, int leftColor, int rightColor, int colorDivider, int value, int maxValue) {
    if (y > 0 && y < screenHeight) {
      // compute the bar X pixel of the filled/empty colour division
      int divider = (value << 5) / maxValue;

      // divider is value * 32 / maxValue, e.g. 3 of 4 gives 24; a maxValue of 0 throws
      // ArithmeticException. The clip keeps both parts inside the 32 px bar.
      g.setClip(x, y, 32, 5);
      g.setColor(colorDivider);
      // outline of the left portion
      if (leftColor != -1) {
        g.fillRect(x, y, divider, 4);
      }
      // outline of the right portion
      if (rightColor != -1) {
        g.setColor(colorDivider);
        g.fillRect(x + divider - 1, y, 32 - divider, 4);
      }
      // fill of the left portion
      if (leftColor != -1) {
        g.setColor(leftColor);
        g.fillRect(x + 1, y + 1, divider - 2, 2);
      }
      // fill of the right portion
      if (rightColor != -1) {
        g.setColor(rightColor);
        g.fillRect(x + divider, y + 1, 30 - divider, 2);
      }
    }
  }

  public final void drawTimer(Graphics g, int x, int y, int tValue) {
    if (y > 0 && y < screenHeight) {
      // set clip to timer display rectangle
      g.setClip(x + 18, y + 2, 22, 3);
      // dot color
      g.setColor(0xffb602);
      // set colon-like dot locations
      g.fillRect(x + 18, y + 2, 2, 1);
      // The dots sit in the 4 px gaps between the 17 px digit pairs at x, x + 21 and x + 42;
      // drawTwoDigits replaces this clip with its own.
      g.fillRect(x + 18, y + 4, 2, 1);
      g.fillRect(x + 39, y + 2, 2, 1);
      g.fillRect(x + 39, y + 4, 2, 1);
      // total time in milliseconds
      int tValueMs = tValue;
      // convert total time to whole minutes
      tValue = (tValueMs) / (60 * 1000);
      // draw minutes value
      drawTwoDigits(g, x, y, tValue);
      // compute milliseconds remainder after removing full minutes
      tValueMs -= tValue * (60 * 1000);
      // tValue is milliseconds: 83456 gives 01 minutes, 23 seconds and 45 hundredths. Minutes of
      // 100 or more show only their last two digits.
      tValue = tValueMs / 1000;
      // draw seconds value
      drawTwoDigits( g, x + 21, y, tValue);
      // compute hundredths-of-second remainder after removing full seconds
      tValueMs -= tValue * 1000;
      tValue = tValueMs / 10;
      // draw hundredths-of-second value
      drawTwoDigits( g, x + 42, y, tValue);
    }
  }

  public final void onSizeChanged(AppHost defaultContainer) {
    screenWidth = defaultContainer.getWidth();
    screenHeight = defaultContainer.getHeight();
    // The centre is half the size rounded down, e.g. 176 by 208 gives 88, 104.
    centerX = screenWidth >> 1;
    centerY = screenHeight >> 1;

    context.width = screenWidth;
    context.height = screenHeight;
  }

  public final void onTick(){
    onReset();
  }

  /**
   * Updates the camera scroll offsets to follow the car at index followedCar.
   * The camera also sways toward the car's heading, moving 4 px per frame
   * toward the target offset.
   *
   * @param i  car world X position
   * @param j  car world Y position
   */
  public final void updateCamera(int i, int j) {
    // sway targets from the car heading using the sine table
    // heading + 64: a quarter turn of the 256-entry table, giving the cosine
    int xSway = -(SineTable.values[cars[followedCar].heading & 0xFF]) >> 11;
    // Table entries shifted right 11 bits give the sway target in pixels; masking with 0xFF lets
    // any heading index the table.
    int ySway = (SineTable.values[(cars[followedCar].heading + 64) & 0xFF]) >> 11;
    // gradually move camSwayX toward xSway
    if (camSwayX < xSway) {
      // Sway moves at most 4 px per frame, so a sudden heading change pans the view gradually.
      camSwayX += 4;
    }
    if (camSwayX > xSway) {
      camSwayX -= 4;
    }
    // centre car horizontally with sway and clamp to world X bounds
    cameraX = (i - centerX - camSwayX);
    // The upper clamp runs before the lower one, so on a map narrower than the screen the camera
    // ends at 0.
    if (cameraX > level.mapPixelWidth - screenWidth) {
      cameraX = level.mapPixelWidth - screenWidth;
    }
    if (cameraX < 0) {
      cameraX = 0;
    }
    // gradually move camSwayY toward ySway
    if (camSwayY < ySway) {
      camSwayY += 4;
    }
    if (camSwayY > ySway) {
      camSwayY -= 4;
    }
    // centre car vertically with sway and clamp to world Y bounds
    cameraY = (j - centerY - camSwayY);
    // Same order as for X: a map shorter than the screen leaves cameraY at 0.
    if (cameraY > level.mapPixelHeight - screenHeight) {
      cameraY = level.mapPixelHeight - screenHeight;
    }
    if (cameraY < 0) {
      cameraY = 0;
    }
  }

  public final void updatePositions() {
    // Shown positions follow the live ones only on tracks of kind 0; on other kinds they keep
    // their last copied values.
    if (Track.trackKinds[currentTrack] == 0) {
      for (byte b0 = 0; b0 < CAR_COUNT; b0++) {
        shownPositions[b0] = positions[b0];
      }
    }
  }

  /**
   * Builds the help text: a version header followed by the section of /help.txt
   * selected by the help index. Sections end with '^' followed by two more bytes.
   */
  public final void loadHelp()
    {
      // The " # #" tail splits off an extra one-space paragraph, so a blank row follows the title
      // and version line.
      helpText = "Carmageddon v"+context.midlet.getAppProperty("MIDlet-Version")+" # #";

      scrollPos = 0;
      // A missing file or a language index past the last section ends in an exception that is
      // swallowed; helpText then keeps the header plus whatever was read.
      try {
        // load help
        DataInputStream dis = new DataInputStream( this.getClass().getResourceAsStream("/help.txt"));
        // Sections are picked by settings.language; every section before the chosen one is skipped
        // up to its '^' and the two bytes after it.
        int helpidx = 0;

        char c;
        while(helpidx>=0)
        {
          if(helpidx==context.settings.language)
          {
            do
            {
              // Each byte becomes one char from 0 to 255; no multi-byte decoding is done.
              c = (char)dis.readUnsignedByte();
              if(c!='^' )
                helpText = helpText + c;
            }
            while(c!='^' );
            helpidx=-1;
          }
          else
          {
            do
            {
              c = (char)dis.readUnsignedByte();
            }
            while(c!='^' );
                c = (char)dis.readUnsignedByte();
                c = (char)dis.readUnsignedByte();
                helpidx++;
          }
        }
        dis.close();
      } catch (Exception e) {
      }
    }

  public final void drawHelp(Graphics g) {
    fillScreen(0x333333,g);

    drawBox(g, 2, 2, screenWidth - 4, screenHeight - 4,0x5f6570, 0x3f3560);
    drawBox(g, 5, 5, screenWidth - 10, screenHeight - 22,0x5f6570, 0x514175);

    drawScrollingText(g,helpText);
    drawText(g, context.settings.strings[10], 4, screenHeight - 14);
  }

  public final void releaseHelp(){
    helpText = null;
    System.gc();
    pendingAction = 1;
  }

  public final void scrollCredits() {
    creditScroll += 2;
    // Credits end once the row after the last would sit 20 px above the top: 46 rows on a 208 px
    // screen end when creditScroll passes 780.
    if (((CREDITS.length * 12) - creditScroll) + screenHeight < -20) {
      clearCredits();
    }
  }

  public final void clearCredits() {
    creditOffsets = null;
    System.gc();
    pendingAction = 1;
  }
}
