import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Game logic and the frame loop: map stages, ship, laser, enemies, pickups and the values the HUD
 * shows, all held in static fields. Ship, enemy and pickup x are world pixels in 16.16, y whole
 * screen pixels.
 */
public class GameState {

    public static int score;
    public static int highScore;
    public static int bonusTimer;
    public static int bonusValue;
    public static int lives;
    // Bits: 4 shield, 1 cheap beam, 2 fast ship, 8 timed invulnerability.
    public static int powerUps;
    public static int powerUpTimer;
    public static int chargePercent;
    public static int colorScheme;
    public static int stage;
    public static int kills;
    // The emulator hides the canvas right after start-up, so the game starts paused.
    public static boolean paused = true;
    // Sound level 0 to 3; 0 is sound off.
    public static int soundLevel = 3;
    // Map scroll in 16.16; it falls toward 0, where the top map row shows.
    public static int mapY;
    public static int shipX;
    public static int shipY;
    // Top of the laser beam, or -1 while it is off.
    public static int beamTop = -1;
    // A speed of 0 marks a free enemy slot.
    public static int[] enemyX = new int[6];
    public static int[] enemyY = new int[6];
    public static int[] enemySpeed = new int[6];
    // Pickup kind is its icon frame in slot 3, or -1 while there is none.
    public static int pickupKind = -1;
    public static int pickupX;
    public static int pickupY;
    // powerUps bit for each icon frame, as drawHud pairs them.
    public static final int[] pickupBits = {4, 1, 2, 8};
    private static Random random = new Random();
    private static boolean ready;

    public GameState() {
        GameScreen.initSound();
    }

    public static byte[] loadResource(String name) {
        try {
            InputStream in = GameState.class.getResourceAsStream("/" + name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Loads everything once, then runs a frame about every 50 ms until the quit key.
     */
    public void runLoop() {
        SpriteBank.allocate(14);
        GameScreen.loadAssets();
        SpriteBank.loadStrip("sd", 13, 10);
        SpriteBank.loadSingle("st", 0);
        SpriteBank.loadSingle("ss", 4);
        SpriteBank.loadSingle("se", 5);
        // 40 map rows of 10 tiles, 24 pixels square; the map is drawn from y 18, under the top bar.
        SpriteBank.initMap(0, 24, 24, loadResource("map.dat"), 0, 10, 40, 18);
        GameScreen.setVolume(soundLevel);
        GameScreen.loadAllTracks();
        newGame();
        ready = true;
        while (GameScreen.active) {
            GameScreen.updateKeys();
            if (GameScreen.anyPressed(GameScreen.quitKeys)) {
                GameScreen.active = false;
            } else if (GameScreen.anyPressed(GameScreen.pauseKeys)) {
                paused = !paused;
                if (paused) {
                    GameScreen.stopAll();
                } else {
                    GameScreen.playTrack(4);
                }
            } else if (paused) {
                changeSoundLevel();
            } else {
                step();
            }
            GameScreen.counter++;
            GameScreen.flush();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    private static void changeSoundLevel() {
        int level = soundLevel;
        if (GameScreen.anyPressed(GameScreen.menuUpKeys) && level < 3) {
            level++;
        }
        if (GameScreen.anyPressed(GameScreen.menuDownKeys) && level > 0) {
            level--;
        }
        if (level != soundLevel) {
            soundLevel = level;
            GameScreen.setVolume(level);
            GameScreen.setSoundEnabled(level > 0);
        }
    }

    /**
     * Score, lives, charge, power-ups, stage and map start over; the record stays.
     */
    static void newGame() {
        score = 0;
        lives = 3;
        chargePercent = 100;
        powerUps = 0;
        kills = 0;
        stage = 0;
        pickupKind = -1;
        for (int i = 0; i < enemySpeed.length; i++) {
            enemySpeed[i] = 0;
        }
        shipX = 112 << 16;
        shipY = 174;
        follow();
        startStage();
    }

    private static void startStage() {
        colorScheme = stage % 3;
        mapY = (SpriteBank.startRow - 8) * SpriteBank.tileHeight << 16;
        SpriteBank.drawMap();
    }

    /**
     * Keeps the ship near the screen's centre, within the 240-pixel map.
     */
    private static void follow() {
        SpriteBank.scrollOffset = Math.min(Math.max(shipX - (80 << 16), 0), (240 - 176) << 16);
    }

    static void step() {
        mapY -= 65536;
        if (mapY <= 0) {
            stage++;
            startStage();
            GameScreen.playTrack(4);
        }
        int speed = (powerUps & 2) != 0 ? 3 : 2;
        if (GameScreen.anyHeld(GameScreen.upKeys)) {
            shipY = Math.max(shipY - speed, 18);
        }
        if (GameScreen.anyHeld(GameScreen.downKeys)) {
            shipY = Math.min(shipY + speed, 174);
        }
        if (GameScreen.anyHeld(GameScreen.leftKeys)) {
            shipX = Math.max(shipX - (speed << 16), 0);
        }
        if (GameScreen.anyHeld(GameScreen.rightKeys)) {
            shipX = Math.min(shipX + (speed << 16), 224 << 16);
        }
        follow();
        if (GameScreen.counter % 20 == 0) {
            for (int i = 0; i < enemySpeed.length; i++) {
                if (enemySpeed[i] == 0) {
                    enemyX[i] = random.nextInt(225) << 16;
                    enemyY[i] = 2;
                    enemySpeed[i] = 1 + random.nextInt(2);
                    break;
                }
            }
        }
        if (powerUpTimer > 0) {
            powerUpTimer--;
            if (powerUpTimer == 0) {
                powerUps &= ~8;
            }
        }
        fireLaser();
        for (int i = 0; i < enemySpeed.length; i++) {
            if (enemySpeed[i] != 0) {
                enemyY[i] += enemySpeed[i];
                if (enemyY[i] > 190) {
                    enemySpeed[i] = 0;
                } else if (touchesShip(enemyX[i], enemyY[i])) {
                    enemySpeed[i] = 0;
                    hitShip();
                }
            }
        }
        if (pickupKind >= 0) {
            pickupY++;
            if (pickupY > 190) {
                pickupKind = -1;
            } else if (touchesShip(pickupX, pickupY)) {
                powerUps |= pickupBits[pickupKind];
                if (pickupKind == 3) {
                    powerUpTimer = 200;
                }
                pickupKind = -1;
            }
        }
    }

    /**
     * The beam runs up from the ship's nose to the nearest enemy above it in its column, which
     * it destroys, or to the top of the play area.
     */
    private static void fireLaser() {
        beamTop = -1;
        if (!GameScreen.anyHeld(GameScreen.fireKeys)) {
            chargePercent = Math.min(chargePercent + 1, 100);
            return;
        }
        if (chargePercent == 0) {
            return;
        }
        chargePercent = Math.max(chargePercent - ((powerUps & 1) != 0 ? 1 : 2), 0);
        beamTop = 18;
        int beamX = shipX + (8 << 16);
        int target = -1;
        for (int i = 0; i < enemySpeed.length; i++) {
            if (enemySpeed[i] != 0 && enemyY[i] < shipY && beamX >= enemyX[i] && beamX < enemyX[i] + (16 << 16)
                    && enemyY[i] + 16 > beamTop) {
                target = i;
                beamTop = enemyY[i] + 16;
            }
        }
        if (target >= 0) {
            enemySpeed[target] = 0;
            bonusValue = bonusTimer != 0 ? Math.min(bonusValue + 1, 9) : 1;
            bonusTimer = 30;
            score += 10 * bonusValue;
            kills++;
            if (kills % 8 == 0) {
                pickupKind = (kills / 8 - 1) % 4;
                pickupX = enemyX[target];
                pickupY = enemyY[target];
            }
        }
    }

    private static boolean touchesShip(int x, int y) {
        return Math.abs(x - shipX) < 16 << 16 && Math.abs(y - shipY) < 16;
    }

    private static void hitShip() {
        if ((powerUps & 8) != 0) {
            return;
        }
        if ((powerUps & 4) != 0) {
            powerUps &= ~4;
            return;
        }
        lives--;
        powerUps = 0;
        if (lives == 0) {
            highScore = Math.max(highScore, score);
            newGame();
            GameScreen.playTrack(4);
        }
    }

    public void render(Graphics g) {
        if (!ready) {
            return;
        }
        GameScreen.drawBackdrop(g, 0, 0, 176, 204);
        SpriteBank.setScroll(-SpriteBank.scrollOffset, mapY);
        SpriteBank.renderMap(g, false);
        for (int i = 0; i < enemySpeed.length; i++) {
            if (enemySpeed[i] != 0) {
                SpriteBank.drawFrame(g, 5, GameScreen.toScreenX(enemyX[i]), enemyY[i], 0, false);
            }
        }
        if (pickupKind >= 0) {
            SpriteBank.drawFrame(g, 3, GameScreen.toScreenX(pickupX), pickupY, pickupKind, false);
        }
        if (beamTop >= 0) {
            GameScreen.drawEdge(g, (shipX >> 16) + 8 - Camera.offset, beamTop, shipY - beamTop);
        }
        SpriteBank.drawFrame(g, 4, GameScreen.toScreenX(shipX), shipY, 0, false);
        if (paused) {
            SpriteBank.drawFrame(g, 13, 84, 100, soundLevel, true);
        }
        GameScreen.drawHud(g);
    }

    public void pause() {
        paused = true;
        GameScreen.stopAll();
    }

    public void resume() {
        GameScreen.clearKeys();
    }
}
