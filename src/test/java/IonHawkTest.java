/*
 * Plays IonHawk inside a headless MicroEmulator and checks its rules by reading and writing the
 * game's static fields through reflection. Real key events go through the canvas's keyPressed and
 * keyReleased. Rule tests skip the keys: they write the game's key-state array directly and call
 * GameState.step between frames while the loop idles in pause. All tests share one running game,
 * and its statics carry over from one test to the next. Each test therefore sets the fields it
 * depends on, and most of them leave the game paused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.sound.midi.Sequencer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs IonHawk in MicroEmulator with the stand-in device and plays it with the device's key codes.
 * The emulator loads the game's classes with its own class loader, so they are reached by name.
 * Rule tests call GameState.step themselves while the game is paused. Tests run in name order;
 * the last one ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IonHawkTest {
    /**
     * Device key codes sent to keyPressed. SOFT1 toggles pause through the loop's pause keys, and
     * SOFT2 is the key the last test uses to quit.
     */
    private static final int UP = 1;
    private static final int DOWN = 6;
    private static final int RIGHT = 5;
    private static final int SOFT1 = 21;
    private static final int SOFT2 = 22;
    private static ClassLoader game;

    /**
     * The three-frame wait makes sure loading has finished. runLoop sets ready and loads every
     * asset before its first counter increment.
     */
    @BeforeClass
    public static void startEmulator() throws Exception {
        Headless.main(new String[] {"--device", "org/microemu/device/default/ionhawk.xml", "IonHawk"});
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        waitFrames(3);
    }

    /**
     * getDeclaredField finds only fields declared on that class itself. setAccessible lets the
     * same path reach private fields such as ready.
     */
    private static Field field(String type, String name) throws Exception {
        Field f = game.loadClass(type).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * The null receiver works because every field these tests touch is static.
     */
    private static int get(String type, String name) throws Exception {
        return field(type, name).getInt(null);
    }

    private static void set(String type, String name, int value) throws Exception {
        field(type, name).setInt(null, value);
    }

    private static int[] array(String type, String name) throws Exception {
        return (int[]) field(type, name).get(null);
    }

    private static boolean paused() throws Exception {
        return field("GameState", "paused").getBoolean(null);
    }

    /**
     * Polls the frame counter every 10 ms and gives up after 400 tries, about four seconds. A
     * stalled loop therefore returns quietly, and the caller's asserts are what fail.
     */
    private static void waitFrames(int count) throws Exception {
        int end = get("GameScreen", "counter") + count;
        for (int i = 0; i < 400 && get("GameScreen", "counter") < end; i++) {
            Thread.sleep(10);
        }
    }

    /**
     * Sends the key to the canvas as the emulator does, holds it for the given frames, releases it.
     */
    private static void key(int code, int frames) throws Exception {
        // Keys go to the GameScreen instance that IonHawk keeps in a static field. They are not
        // sent through the emulator's input layer.
        Object screen = field("IonHawk", "screen").get(null);
        Method pressed = game.loadClass("GameScreen").getDeclaredMethod("keyPressed", int.class);
        Method released = game.loadClass("GameScreen").getDeclaredMethod("keyReleased", int.class);
        pressed.setAccessible(true);
        released.setAccessible(true);
        pressed.invoke(screen, code);
        // The key stays down for whole frames so that updateKeys samples it at least once. The two
        // frames after release let the loop see the key come up before the next key arrives.
        waitFrames(frames);
        released.invoke(screen, code);
        waitFrames(2);
    }

    /**
     * SOFT1 is pressed only when the state differs, because the key toggles pause. The assert
     * catches a press the loop missed.
     */
    private static void setPaused(boolean wanted) throws Exception {
        if (paused() != wanted) {
            key(SOFT1, 2);
        }
        assertEquals(wanted, paused());
    }

    /**
     * Pauses the loop and runs the game's step the given times, just after a frame was drawn.
     */
    private static void step(int times) throws Exception {
        // step(0) is also used only to pause and line up with the loop's idle gap before the test
        // changes the map.
        setPaused(true);
        Method step = game.loadClass("GameState").getDeclaredMethod("step");
        step.setAccessible(true);
        waitFrames(1);
        // The frame is drawn right after the counter moves; the loop then sleeps 50 ms.
        Thread.sleep(20);
        // These calls run on the test thread, not the game thread. Starting them 20 ms into the
        // loop's 50 ms sleep keeps them clear of the frame drawing and the key reading.
        for (int i = 0; i < times; i++) {
            step.invoke(null);
        }
    }

    // Holds or lets go of a logical key slot, as updateKeys leaves a held key.
    private static void hold(int slot, boolean down) throws Exception {
        array("GameScreen", "keyStates")[slot] = down ? 4 : 0;
    }

    /**
     * Slots as the tests use them: 15 is up, 17 is left, 18 is right and 19 is fire.
     */
    private static void stepHolding(int slot) throws Exception {
        hold(slot, true);
        step(1);
        hold(slot, false);
    }

    private static void clearEnemies() throws Exception {
        int[] speed = array("GameState", "enemySpeed");
        for (int i = 0; i < speed.length; i++) {
            speed[i] = 0;
        }
    }

    /**
     * A speed of 1 marks the slot as live and moves the enemy down one pixel per step.
     */
    private static void placeEnemy(int slot, int x, int y) throws Exception {
        array("GameState", "enemyX")[slot] = x;
        array("GameState", "enemyY")[slot] = y;
        array("GameState", "enemySpeed")[slot] = 1;
    }

    // An enemy just above the ship falls onto it in the next step.
    private static void stepIntoEnemy() throws Exception {
        // The enemy ends the step at exactly the ship's position, so touchesShip sees both the x
        // and y differences as 0. clearEnemies has to run first so that no other live slot reaches
        // the ship.
        placeEnemy(0, get("GameState", "shipX"), get("GameState", "shipY") - 1);
        step(1);
    }

    @Test
    public void beamDrainsTheChargeAndRefillsWhenReleased() throws Exception {
        clearEnemies();
        set("GameState", "powerUps", 0);
        set("GameState", "chargePercent", 100);
        // Each fire step drains 2 percent without the cheap-beam bit and 1 percent with it. With
        // no enemy in the column, the beam reaches the top of the play area at 18.
        hold(19, true);
        step(1);
        assertEquals(98, get("GameState", "chargePercent"));
        assertEquals(18, get("GameState", "beamTop"));
        set("GameState", "powerUps", 1);
        step(1);
        assertEquals(97, get("GameState", "chargePercent"));
        set("GameState", "chargePercent", 0);
        step(1);
        assertEquals(-1, get("GameState", "beamTop"));
        assertEquals(0, get("GameState", "chargePercent"));
        hold(19, false);
        set("GameState", "chargePercent", 99);
        // Releasing fire refills 1 percent per step. After two steps 99 becomes 100, because the
        // charge is capped there.
        step(2);
        assertEquals(100, get("GameState", "chargePercent"));
    }

    @Test
    public void collisionsTakeLivesUnlessSavedAndTheLastKeepsTheRecord() throws Exception {
        clearEnemies();
        set("GameState", "lives", 3);
        set("GameState", "powerUps", 3);
        // powerUps 3 has no shield bit, so the hit costs a life and clears every power-up.
        stepIntoEnemy();
        assertEquals(2, get("GameState", "lives"));
        assertEquals(0, get("GameState", "powerUps"));
        assertEquals(0, array("GameState", "enemySpeed")[0]);
        set("GameState", "powerUps", 4);
        stepIntoEnemy();
        assertEquals(2, get("GameState", "lives"));
        assertEquals(0, get("GameState", "powerUps"));
        set("GameState", "powerUps", 8);
        set("GameState", "powerUpTimer", 50);
        stepIntoEnemy();
        assertEquals(2, get("GameState", "lives"));
        assertEquals(8, get("GameState", "powerUps"));
        set("GameState", "powerUps", 0);
        set("GameState", "lives", 1);
        set("GameState", "score", 500);
        set("GameState", "highScore", 100);
        set("GameState", "stage", 4);
        set("GameState", "colorScheme", 2);
        // Losing the last life keeps max(100, 500) as the record, then newGame resets the score,
        // lives, charge and stage. The colour scheme becomes stage 0 % 3, which is 0.
        stepIntoEnemy();
        assertEquals(500, get("GameState", "highScore"));
        assertEquals(0, get("GameState", "score"));
        assertEquals(3, get("GameState", "lives"));
        assertEquals(100, get("GameState", "chargePercent"));
        assertEquals(0, get("GameState", "stage"));
        assertEquals(0, get("GameState", "colorScheme"));
    }

    @Test
    public void enemiesFallAndDieUnderTheBeamWithABonusThatCountsUpOnQuickKills() throws Exception {
        clearEnemies();
        setPaused(false);
        // With 25 frames, counter % 20 hits 0 at least once, so an enemy spawns in free slot 0 at
        // y 2 and then falls.
        waitFrames(25);
        setPaused(true);
        int[] speed = array("GameState", "enemySpeed");
        assertTrue(speed[0] != 0 && array("GameState", "enemyY")[0] > 2);
        clearEnemies();
        int shipX = get("GameState", "shipX");
        set("GameState", "score", 0);
        set("GameState", "bonusTimer", 0);
        set("GameState", "chargePercent", 100);
        set("GameState", "kills", 0);
        // The beam's x is shipX + 8. That falls inside enemy 0's span [shipX, shipX+16) and enemy
        // 1's span [shipX-4, shipX+12), but not enemy 2's span, which starts at shipX+20.
        placeEnemy(0, shipX, 60);
        placeEnemy(1, shipX - (4 << 16), 100);
        placeEnemy(2, shipX + (20 << 16), 110);
        hold(19, true);
        // The laser fires before enemies move, while enemy 1 is still at y 100. The lower enemy
        // wins, so the beam top is 100 + 16 = 116 and the score gains 10 × 1.
        step(1);
        assertEquals(0, speed[1]);
        assertEquals(1, speed[0]);
        assertEquals(100 + 16, get("GameState", "beamTop"));
        assertEquals(10, get("GameState", "score"));
        assertEquals(1, get("GameState", "bonusValue"));
        // The second kill lands while bonusTimer is still 30, so bonusValue becomes 2 and the
        // score becomes 10 + 20 = 30. Enemy 2 falls 110 → 112 over the two steps.
        step(1);
        assertEquals(30, get("GameState", "score"));
        assertEquals(2, get("GameState", "bonusValue"));
        assertEquals(1, speed[2]);
        assertEquals(112, array("GameState", "enemyY")[2]);
        hold(19, false);
        placeEnemy(3, shipX + (40 << 16), 190);
        // The enemy at 190 moves to 191, which is past the 190 limit, so its slot is freed.
        step(1);
        assertEquals(0, speed[3]);
        set("GameState", "bonusTimer", 0);
        set("GameState", "bonusValue", 9);
        // With bonusTimer at 0 the bonus goes back to 1 despite the stored 9, so the score becomes
        // 30 + 10 = 40.
        placeEnemy(0, shipX, 60);
        stepHolding(19);
        assertEquals(40, get("GameState", "score"));
        set("GameState", "bonusValue", 9);
        // The bonus stays capped at 9, so the score becomes 40 + 90 = 130.
        placeEnemy(0, shipX, 60);
        stepHolding(19);
        assertEquals(9, get("GameState", "bonusValue"));
        assertEquals(130, get("GameState", "score"));
    }

    @Test
    public void leftSoftKeyStartsAndPausesTheScrollingMap() throws Exception {
        waitFrames(2);
        assertTrue(paused());
        int mapY = get("GameState", "mapY");
        key(SOFT1, 2);
        assertFalse(paused());
        waitFrames(3);
        // mapY only falls while the loop runs step, so the value has to drop while the game is
        // unpaused and hold still while paused.
        assertTrue(get("GameState", "mapY") < mapY);
        key(SOFT1, 2);
        assertTrue(paused());
        mapY = get("GameState", "mapY");
        waitFrames(3);
        assertEquals(mapY, get("GameState", "mapY"));
    }

    @Test
    public void mapTopEndsTheStageAndStepsTheColourScheme() throws Exception {
        // Tiles 24 wide and 12 high, rows of 12 bytes: ten of tile 0, then two of tile 1.
        byte[] rows = new byte[12 * 40];
        for (int i = 10; i < rows.length; i += 12) {
            rows[i] = 1;
            rows[i + 1] = 1;
        }
        // The saved mapData array is put back afterwards with the game's own parameters, so later
        // tests keep the real map.
        Class<?> bank = game.loadClass("SpriteBank");
        Method initMap = bank.getDeclaredMethod("initMap", int.class, int.class, int.class, byte[].class,
                int.class, int.class, int.class, int.class);
        Object mapData = field("SpriteBank", "mapData").get(null);
        step(0);
        initMap.invoke(null, 0, 24, 12, rows, 0, 12, 40, 18);
        bank.getDeclaredMethod("drawMap").invoke(null);
        // The expected value is 108 for this test map, which is nine rows of 12-pixel tiles.
        assertEquals(12 * 9, get("SpriteBank", "wrapHeight"));
        int[] pixels = new int[2];
        Image buffer = (Image) field("SpriteBank", "mapBuffer").get(null);
        buffer.getRGB(pixels, 0, 1, 0, 0, 1, 1);
        // Pixel (0,0) and pixel (0,12) are the first column of two adjacent tile rows, and both
        // are tile 0.
        buffer.getRGB(pixels, 1, 1, 0, 12, 1, 1);
        assertEquals(pixels[0], pixels[1]);
        initMap.invoke(null, 0, 24, 24, mapData, 0, 10, 40, 18);
        int stage = get("GameState", "stage");
        set("GameState", "mapY", 3 << 16);
        setPaused(false);
        waitFrames(5);
        setPaused(true);
        assertEquals(stage + 1, get("GameState", "stage"));
        assertEquals((stage + 1) % 3, get("GameState", "colorScheme"));
        assertTrue(get("GameState", "mapY") > 700 << 16);
    }

    @Test
    public void musicPlaysInPlayStopsInPauseAndFollowsTheSoundLevel() throws Exception {
        // The test reads the sequencer kept in slot 3 of GameScreen's players. It must run while
        // the game is playing and stop in pause.
        Object player = ((Object[]) field("GameScreen", "players").get(null))[3];
        Field sequencerField = player.getClass().getDeclaredField("sequencer");
        sequencerField.setAccessible(true);
        Sequencer sequencer = (Sequencer) sequencerField.get(player);
        setPaused(false);
        assertTrue(sequencer.isRunning());
        setPaused(true);
        assertFalse(sequencer.isRunning());
        assertEquals(3, get("GameState", "soundLevel"));
        // Each DOWN lowers the level by one, from 3 to 2, 1 and 0. The expected volumes for those
        // levels are 66, 33 and 0.
        int[] volumes = {66, 33, 0};
        for (int i = 0; i < volumes.length; i++) {
            key(DOWN, 1);
            assertEquals(2 - i, get("GameState", "soundLevel"));
            assertEquals(volumes[i], get("GameScreen", "volumeLevel"));
        }
        // The level cannot drop below 0. At 0, sound is switched off, and unpausing then starts no
        // music.
        key(DOWN, 1);
        assertEquals(0, get("GameState", "soundLevel"));
        assertFalse(field("GameScreen", "soundEnabled").getBoolean(null));
        setPaused(false);
        assertFalse(sequencer.isRunning());
        setPaused(true);
        // Four UPs pass 1, 2 and 3, and the fourth is ignored at the cap.
        for (int i = 0; i < 4; i++) {
            key(UP, 1);
        }
        assertEquals(3, get("GameState", "soundLevel"));
        assertEquals(100, get("GameScreen", "volumeLevel"));
        setPaused(false);
        assertTrue(sequencer.isRunning());
        setPaused(true);
    }

    @Test
    public void pickupsComeInTurnAndActAsTheirPowerUps() throws Exception {
        clearEnemies();
        int shipX = get("GameState", "shipX");
        int shipY = get("GameState", "shipY");
        int[] bits = {4, 1, 2, 8};
        for (int kind = 0; kind < 4; kind++) {
            set("GameState", "powerUps", 0);
            set("GameState", "kills", 7 + 8 * kind);
            set("GameState", "chargePercent", 100);
            placeEnemy(0, shipX, 60);
            stepHolding(19);
            assertEquals(kind, get("GameState", "pickupKind"));
            set("GameState", "pickupY", shipY - 1);
            step(1);
            assertEquals(-1, get("GameState", "pickupKind"));
            assertEquals(bits[kind], get("GameState", "powerUps"));
        }
        assertEquals(200, get("GameState", "powerUpTimer"));
        set("GameState", "powerUpTimer", 2);
        step(1);
        assertEquals(8, get("GameState", "powerUps"));
        step(1);
        assertEquals(0, get("GameState", "powerUps"));
        set("GameState", "powerUps", 2);
        set("GameState", "shipY", 100);
        // With the fast bit set the ship moves 3 pixels, so 100 becomes 97.
        stepHolding(15);
        assertEquals(97, get("GameState", "shipY"));
        set("GameState", "powerUps", 0);
        set("GameState", "shipY", shipY);
    }

    @Test
    public void shipMovesWithTheArrowsAndTheViewFollows() throws Exception {
        clearEnemies();
        set("GameState", "shipX", 100 << 16);
        setPaused(false);
        key(RIGHT, 5);
        setPaused(true);
        int shipX = get("GameState", "shipX");
        // At least five frames of 2 pixels each move the ship right. Inside the clamp range the
        // view offset is shipX − 80.
        assertTrue(shipX >= 110 << 16);
        assertEquals(shipX - (80 << 16), get("SpriteBank", "scrollOffset"));
        set("GameState", "shipX", 223 << 16);
        set("GameState", "shipY", 19);
        hold(18, true);
        hold(15, true);
        step(1);
        hold(18, false);
        hold(15, false);
        // The move of 223 + 2 is clamped to 224 and 19 − 2 to 18. The offset is min(144, 64) = 64
        // pixels.
        assertEquals(224 << 16, get("GameState", "shipX"));
        assertEquals(18, get("GameState", "shipY"));
        assertEquals(64 << 16, get("SpriteBank", "scrollOffset"));
        set("GameState", "shipX", 1 << 16);
        set("GameState", "shipY", 174);
        stepHolding(17);
        // The move of 1 − 2 is clamped to 0. The offset is max(−80, 0) = 0.
        assertEquals(0, get("GameState", "shipX"));
        assertEquals(0, get("SpriteBank", "scrollOffset"));
    }

    // Runs last by name: it ends the MIDlet.
    @Test
    public void theRightSoftKeyEndsTheMidlet() throws Exception {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        // runLoop checks the quit keys before anything else, so this clears active and ends the
        // loop. The wait gives the emulator time to let go of the MIDlet.
        key(SOFT2, 2);
        Thread.sleep(500);
        assertFalse(field("GameScreen", "active").getBoolean(null));
        assertNotEquals(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
