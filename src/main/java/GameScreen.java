/*
 * Runs the full-screen game canvas: it draws each frame, turns key events into per-frame key
 * states, draws the HUD and edge stripes, and plays sounds through a small set of media players.
 * Key callbacks only set bits in heldKeys and releasedKeys. updateKeys folds those bits into
 * keyStates once per frame, and anyHeld and anyPressed read keyStates through lists of slot
 * numbers. Sound needs initSound before the other sound calls, and nothing plays until setVolume
 * sets a nonzero level.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends GameCanvas {

    public static boolean active = true;
    public static boolean pendingRedraw = false;
    public static boolean hasFocus = false;
    public static int counter;
    public static int keySlotCount = 21;
    /**
     * Lists of logical keys. upKeys is slot 15 plus keypad top row 1, 2, 3; downKeys is 16 plus
     * bottom row 7, 8, 9; leftKeys is 17 plus left column 1, 4, 7; rightKeys is 18 plus right
     * column 3, 6, 9.
     */
    public static int[] upKeys = {15, 1, 2, 3};
    public static int[] downKeys = {16, 7, 8, 9};
    public static int[] leftKeys = {17, 1, 4, 7};
    public static int[] rightKeys = {18, 3, 6, 9};
    public static int[] gameKeysE = {5};
    public static int[] gameKeysF = {19};
    /**
     * Slots 10 and 11 are the star and pound keys, and slot 12 is raw code 21 (see mapKeyCode).
     */
    public static int[] pauseKeys = {10, 11, 12};
    public static int[] quitKeys = {13};
    /**
     * Slot 5 is keypad 5 and slot 19 is raw code 20.
     */
    public static int[] fireKeys = {5, 19};
    public static int[] gameKeysJ = {17, 12, 4};
    public static int[] gameKeysK = {18, 13, 6};
    public static int[] menuUpKeys = {15, 2};
    public static int[] menuDownKeys = {16, 8};
    /**
     * Empty, so anyHeld and anyPressed always return false for this list.
     */
    public static int[] gameKeysN = new int[0];
    public static int[] gameKeysO = {20};
    public static int[] gameKeysP = new int[0];
    public static final int[][] codeTable = {
            {109, 115, 111, 113, 108, 110, 114, 116, 112, 117, 118, 5, 6, 2}
    };
    public static MIDlet midlet;
    private static GameState game;
    /**
     * Bit n is set when slot n got a press event since the last updateKeys; keyPressed fills it
     * and updateKeys or clearKeys empties it.
     */
    private static int heldKeys;
    /**
     * Same layout as heldKeys, but for release events.
     */
    private static int releasedKeys;
    // Per slot: bit 2 = pressed this frame, bit 4 = held down.
    public static int[] keyStates;
    private static Image backBuffer;
    private static GameCanvas canvasInstance;
    private static Graphics screenGraphics;
    private static int lastKey;
    private static Player[] players;
    private static VolumeControl[] volumeControls;
    private static int playingIndex;
    private static boolean soundEnabled = true;
    /**
     * Level 0 to 100 from setVolume; it starts at 0, which startPending treats as muted.
     */
    private static int volumeLevel;
    /**
     * Track waiting in startPending, or -1 for none.
     */
    private static int pendingTrack;
    // 0 = MIDI, 1 = WAV, 2 = no sound file
    private static final byte[] soundTypes = {2, 2, 2, 0, 2, 2, 2, 2};

    /**
     * Maps a device key code to a slot from 0 to 20, or to -1 when the key has no slot. Digits
     * keep their value, star is 10 and pound is 11. Raw codes 1, 2, 5 and 6 go to slots 15, 17, 18
     * and 16, the first entries of upKeys, leftKeys, rightKeys and downKeys. Slots stay below 21
     * so they fit the int bitmasks and keyStates.
     */
    public static int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case KEY_POUND:
                return 11;
            case KEY_STAR:
                return 10;
            case KEY_NUM0:
                return 0;
            case KEY_NUM1:
                return 1;
            case KEY_NUM2:
                return 2;
            case KEY_NUM3:
                return 3;
            case KEY_NUM4:
                return 4;
            case KEY_NUM5:
                return 5;
            case KEY_NUM6:
                return 6;
            case KEY_NUM7:
                return 7;
            case KEY_NUM8:
                return 8;
            case KEY_NUM9:
                return 9;
            case 1:
                return 15;
            case 2:
                return 17;
            case 5:
                return 18;
            case 6:
                return 16;
            case 20:
                return 19;
            case 21:
                return 12;
            case 22:
                return 13;
            case 23:
                return 20;
            case -10:
                return 14;
            default:
                return -1;
        }
    }

    /**
     * Sets shared static state, so flush always draws the latest instance; midlet is assigned
     * before show, which looks up the display with it.
     */
    public GameScreen(MIDlet midlet, GameState game) {
        super(false);
        this.game = game;
        this.midlet = midlet;
        keyStates = new int[keySlotCount];
        show();
        setFullScreenMode(true);
        screenGraphics = getGraphics();
        canvasInstance = this;
    }

    public void show() {
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Needs the constructor to have run, since canvasInstance and screenGraphics are both set
     * there.
     */
    public static void flush() {
        canvasInstance.paint(screenGraphics);
        canvasInstance.flushGraphics();
    }

    @Override
    public void paint(Graphics g) {
        // scrollOffset is 16.16 fixed point, so dividing by 65536 gives whole pixels; for example
        // 229376 (3.5 px) becomes 3.
        Camera.offset = SpriteBank.scrollOffset / 65536;
        Camera.origin = 0;
        if (game != null) {
            Graphics drawTarget;
            if (backBuffer != null) {
                drawTarget = backBuffer.getGraphics();
            } else {
                drawTarget = g;
            }
            drawTarget.setClip(0, 0, 176, 204);
            game.render(drawTarget);
            if (backBuffer != null) {
                g.drawImage(backBuffer, 0, 0, 20);
            }
        }
    }

    public static void noopA(int x1, int x2) {
    }

    @Override
    protected void keyPressed(int keyCode) {
        lastKey = keyCode;
        int mapped = mapKeyCode(keyCode);
        if (mapped != -1) {
            heldKeys |= 1 << mapped;
        }
    }

    @Override
    protected void keyReleased(int keyCode) {
        int mapped = mapKeyCode(keyCode);
        if (mapped != -1) {
            releasedKeys |= 1 << mapped;
        }
    }

    /**
     * Call once per frame. A slot goes from 0 to 6 on the frame of its press, from 6 to 4 on the
     * next frame, and back to 0 on the frame a release arrives. For example, a press in frame 1
     * and a release in frame 5 give 6, 4, 4, 4, 0. A release wins over a press in the same frame,
     * so a tap shorter than one frame leaves the slot at 0.
     */
    protected static void updateKeys() {
        int bit = 1;
        for (int i = 0; i < keySlotCount; i++) {
            if ((releasedKeys & bit) != 0) {
                keyStates[i] = 0;
            } else {
                if ((keyStates[i] & 2) != 0) {
                    keyStates[i] = 4;
                }
                // Bit 4 stops a repeated press event on a held key from turning the slot back into
                // a fresh press.
                if ((heldKeys & bit) != 0 && (keyStates[i] & 4) == 0) {
                    keyStates[i] = 6;
                }
            }
            bit <<= 1;
        }
        // Both masks are emptied so that each event counts in one frame only.
        releasedKeys = 0;
        heldKeys = 0;
    }

    /**
     * A key still held after this reads as idle until it is pressed again.
     */
    public static void clearKeys() {
        heldKeys = 0;
        releasedKeys = 0;
        for (int i = 0; i < keySlotCount; i++) {
            keyStates[i] = 0;
        }
    }

    public static boolean anyHeld(int[] keyList) {
        for (int i = 0; i < keyList.length; i++) {
            if ((keyStates[keyList[i]] & 4) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only on the frame of the press, because the next updateKeys clears bit 2.
     */
    public static boolean anyPressed(int[] keyList) {
        for (int i = 0; i < keyList.length; i++) {
            if ((keyStates[keyList[i]] & 2) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * SpriteBank.allocate must already have made at least four slots; frames 0 and 1 of slot 1 and
     * frames 0 to 3 of slot 3 are drawn by drawHud.
     */
    public static boolean loadAssets() {
        SpriteBank.loadGrid("sb", 1, 1, 2);
        SpriteBank.loadStrip("si", 3, 4);
        return false;
    }

    public static final void noopF() {
    }

    static final void noopE() {
    }

    /**
     * Also counts down bonusTimer, so the bonus digit stays up for bonusTimer HUD draws.
     */
    static final void drawHud(Graphics g) {
        SpriteBank.drawFrame(g, 1, 0, 0, 0, false);
        SpriteBank.drawFrame(g, 1, 0, 190, 1, false);
        int digitX = 49;
        int digitY = 6;
        int score = GameState.score;
        // Draws seven digits, lowest first, from right to left with leading zeros. For example,
        // score 1234 draws 4, 3, 2, 1, 0, 0, 0 at x 49, 41, 33, 25, 17, 9, 1; any digits above the
        // seventh are not shown.
        for (int i = 0; i < 7; i++) {
            int digit = score % 10;
            score /= 10;
            SpriteBank.drawFrame(g, 13, digitX, digitY, digit, true);
            digitX -= 8;
        }
        digitX = 166;
        digitY = 6;
        int record = GameState.highScore;
        // The record shown is the larger of the stored high score and the current score, so it
        // rises during play.
        if (GameState.score > record) {
            record = GameState.score;
        }
        for (int i = 0; i < 7; i++) {
            int digit = record % 10;
            record /= 10;
            SpriteBank.drawFrame(g, 13, digitX, digitY, digit, true);
            digitX -= 8;
        }
        if (GameState.bonusTimer != 0) {
            GameState.bonusTimer--;
            SpriteBank.drawFrame(g, 13, 83, 3, GameState.bonusValue, true);
        }
        int lives = GameState.lives;
        if (lives > 9) {
            lives = 9;
        }
        SpriteBank.drawFrame(g, 13, 162, 195, lives, true);
        if ((GameState.powerUps & 4) != 0) {
            SpriteBank.drawFrame(g, 3, 73, 192, 0, true);
        }
        if ((GameState.powerUps & 1) != 0) {
            SpriteBank.drawFrame(g, 3, 90, 192, 1, true);
        }
        if ((GameState.powerUps & 2) != 0) {
            SpriteBank.drawFrame(g, 3, 107, 192, 2, true);
        }
        // The bit 8 icon stays steady while powerUpTimer is above 20; after that it shows only on
        // odd timer values, so it blinks.
        if ((GameState.powerUps & 8) != 0 && (GameState.powerUpTimer > 20 || (GameState.powerUpTimer & 1) == 1)) {
            SpriteBank.drawFrame(g, 3, 124, 192, 3, true);
        }
        // The bar is at most 55 pixels wide. A 1% charge gives 55/100 = 0, so any nonzero charge
        // is raised to 1 pixel; 100% gives 55.
        int barWidth = 55 * GameState.chargePercent / 100;
        if (barWidth == 0 && GameState.chargePercent != 0) {
            barWidth = 1;
        }
        // Resets the clip to the play area, which still contains rows 200 and 201 drawn below.
        clipScreen(g);
        g.setColor(255, 255, 255);
        g.fillRect(3, 200, barWidth, 1);
        g.setColor(33, 189, 255);
        g.fillRect(3, 201, barWidth, 1);
    }

    /**
     * Turns a 16.16 world x into a screen column relative to the scroll; for example, x of 100 px
     * with a scroll of 40 px gives 60.
     */
    static final int toScreenX(int x) {
        return (x >> 16) - (SpriteBank.scrollOffset >> 16);
    }

    /**
     * Makes one player and control slot per soundTypes entry and drops any pending request;
     * setVolume and stopAll index these arrays.
     */
    public static final void initSound() {
        players = new Player[soundTypes.length];
        volumeControls = new VolumeControl[soundTypes.length];
        playingIndex = -1;
        pendingTrack = -1;
    }

    /**
     * Resource names are the index plus one, so index 3 loads /4.mid, and with this table it is
     * the only slot that loads. The player is realized before its volume control is fetched, and
     * the current volume is applied at once. Any failure leaves the slot's player or control null.
     */
    public static final void loadTrack(int index) {
        if (soundTypes[index] == 2) {
            return;
        }
        try {
            if (soundTypes[index] == 0) {
                InputStream stream = soundTypes.getClass()
                        .getResourceAsStream("/" + (index + 1) + ".mid");
                players[index] = Manager.createPlayer(stream, "audio/midi");
            } else if (soundTypes[index] == 1) {
                InputStream stream = soundTypes.getClass()
                        .getResourceAsStream("/" + (index + 1) + ".wav");
                players[index] = Manager.createPlayer(stream, "audio/x-wav");
            }
            players[index].realize();
            volumeControls[index] = (VolumeControl) players[index].getControl("VolumeControl");
            volumeControls[index].setLevel(volumeLevel);
        } catch (IOException e) {
        } catch (MediaException e) {
        } catch (Exception e) {
        }
    }

    /**
     * Only empty slots are loaded, so calling again retries the ones that failed.
     */
    public static final void loadAllTracks() {
        for (int i = 0; i < soundTypes.length; i++) {
            if (players[i] == null) {
                loadTrack(i);
            }
        }
    }

    public static final void playTrack(int index) {
        pendingTrack = index;
        startPending();
    }

    /**
     * A request made while sound is disabled or players is null stays in pendingTrack. Once past
     * those checks the request is cleared, so if it is refused later, for example because another
     * player is running, it is dropped rather than queued.
     */
    private static final void startPending() {
        int index = pendingTrack;
        if (index == -1 || players == null) {
            return;
        }
        if (!soundEnabled) {
            return;
        }
        pendingTrack = -1;
        // Track 4 shares player 3, so playTrack(4) starts players[3].
        if (index == 4) {
            index = 3;
        }
        if (players[index] == null) {
            return;
        }
        if (volumeLevel == 0) {
            return;
        }
        // Do not interrupt a player that is already running.
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null && players[i].getState() == Player.STARTED) {
                return;
            }
        }
        try {
            players[index].start();
            playingIndex = index;
        } catch (MediaException e) {
        }
        if (volumeControls[index] != null) {
            volumeControls[index].setLevel(volumeLevel);
        }
    }

    /**
     * Maps levels 0 to 3 onto 0, 33, 66 and 100, with level 3 set to 100 rather than 99. The value
     * is stored for players loaded later.
     */
    static final void setVolume(int level) {
        int volume = level == 3 ? 100 : level * 33;
        volumeLevel = volume;
        for (int i = 0; i < volumeControls.length; i++) {
            if (volumeControls[i] != null) {
                volumeControls[i].setLevel(volume);
            }
        }
    }

    static final void stopTrack(int index) {
        if (players[index] == null) {
            return;
        }
        try {
            if (players[index].getState() == Player.STARTED) {
                players[index].stop();
            }
        } catch (MediaException e) {
        }
    }

    static final void stopAll() {
        for (int i = 0; i < players.length; i++) {
            stopTrack(i);
        }
    }

    /**
     * Disabling stops every player; enabling restarts nothing until the next playTrack.
     */
    static final void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        if (!enabled) {
            stopAll();
        }
    }

    public static final void noopB(boolean b) {
    }

    /**
     * Draws a vertical stripe five pixels wide centred on x. For x = 10 it gives the high colour
     * at column 10 over height + 2 rows, the mid colour at 9 and 11 over height + 1, and the low
     * colour at 8 and 12 over height. The clip spans the full 208-pixel height.
     */
    public static final void drawEdge(Graphics g, int x, int y, int height) {
        g.setClip(0, 0, 176, 208);
        int highColor;
        int midColor;
        int lowColor;
        int darkColor;
        // colorScheme 0 and 1 each have their own palette; every other value uses the third.
        switch (GameState.colorScheme) {
            case 0:
                highColor = 16777215;
                midColor = 16757589;
                lowColor = 16661248;
                darkColor = 10947112;
                break;
            case 1:
                highColor = 16777215;
                midColor = 7666370;
                lowColor = 40633;
                darkColor = 667516;
                break;
            default:
                highColor = 16706303;
                midColor = 16609789;
                lowColor = 9240816;
                darkColor = 3344804;
                break;
        }
        x++;
        g.setColor(highColor);
        g.fillRect(x - 1, y, 1, height + 2);
        g.setColor(midColor);
        g.fillRect(x - 2, y, 1, height + 1);
        g.fillRect(x, y, 1, height + 1);
        g.setColor(lowColor);
        g.fillRect(x - 3, y, 1, height);
        g.fillRect(x + 1, y, 1, height);
    }

    /**
     * Fills the whole 176x204 play area with one colour; the position and size arguments do not
     * change what is drawn.
     */
    public static final void drawBackdrop(Graphics g, int x, int y, int width, int height) {
        g.setClip(0, 0, 176, 204);
        g.setColor(40, 30, 85);
        g.fillRect(0, 0, 176, 204);
    }

    public static final void resetCounter() {
        counter = 0;
    }

    public static final void clipScreen(Graphics g) {
        g.setClip(0, 0, 176, 204);
    }

    /**
     * The platform calls this and hideNotify as the canvas gains and loses the screen; both
     * forward to game, so it must be set.
     */
    @Override
    public void showNotify() {
        game.resume();
    }

    @Override
    public void hideNotify() {
        game.pause();
    }
}
