/*
 * Holds images in numbered slots, each with a frame size and per-frame source offsets, and draws
 * single frames by region. It also keeps a scrolling tile map: initMap builds a tile lookup and a
 * buffer 10 tiles wide and 9 high, and drawMap fills 8 rows of it. renderMap adds one row when the
 * vertical scroll crosses upward into a new row, then copies the buffer to the screen. allocate
 * must run before any load, and scroll positions are 16.16 fixed point.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteBank {

    public static int slotCount;
    public static int scrollOffset;
    public static Image[] images;
    private static int[] frameWidths;
    private static int[] frameHeights;
    private static int[] frameCounts;
    // Each frame's source position packed as (x << 16) + y.
    private static int[][] frameRegions;
    public static int imageSlots;
    public static int tileWidth;
    public static int tileHeight;
    public static int wrapHeight;
    public static int rowStride;
    public static int startRow;
    public static int bottomY;
    private static byte[] mapData;
    private static int mapOffset;
    private static int[] tileLookup;
    private static int scrollX;
    private static int scrollYPos;
    private static int bufferWidth;
    private static int bufferHeight;
    /**
     * Buffer y where the row lastRow begins.
     */
    private static int wrapOffset;
    /**
     * Lowest map row held in the buffer.
     */
    private static int lastRow;
    private static int mapIndex;
    private static Image mapBuffer;
    private static Image sourceImage;
    private static Graphics bufferGraphics;
    private static int tileId;
    private static int tileSrcX;
    private static int tileSrcY;
    private static int drawX;

    /**
     * Replaces every slot array, which drops all images loaded before.
     */
    public static void allocate(int count) {
        imageSlots = count;
        images = new Image[imageSlots];
        frameWidths = new int[imageSlots];
        frameHeights = new int[imageSlots];
        frameRegions = new int[imageSlots][];
        frameCounts = new int[imageSlots];
    }

    /**
     * Frame regions hold x in the high 16 bits and y in the low 16; anchor 20 is TOP|LEFT and
     * TRANS_NONE leaves the frame unrotated.
     */
    public static void drawFrame(Graphics g, int imageIndex, int x, int y, int frame, boolean flip) {
        if (images[imageIndex] == null) {
        }
        // frame must be below the slot's frame count; for example, a four-frame strip accepts 0 to
        // 3.
        int region = frameRegions[imageIndex][frame];
        g.drawRegion(images[imageIndex], region >>> 16, region & 0xFFFF,
                frameWidths[imageIndex], frameHeights[imageIndex], Sprite.TRANS_NONE, x, y, 20);
    }

    public static int getImageHeight(int index) {
        return images[index].getHeight();
    }

    public static int getImageWidth(int index) {
        return images[index].getWidth();
    }

    public static int getFrameWidth(int index) {
        return frameWidths[index];
    }

    public static int getFrameHeight(int index) {
        return frameHeights[index];
    }

    public static int getFrameCount(int index) {
        return frameCounts[index];
    }

    /**
     * Tries /name.png first; on IOException it decodes the bytes that GameState.loadResource
     * returns for the same name.
     */
    private static Image loadImageFile(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (IOException e) {
            byte[] data = GameState.loadResource(name);
            return Image.createImage(data, 0, data.length);
        }
    }

    /**
     * A slot that is already filled is left unchanged, whatever the name; the result is false
     * either way.
     */
    public static boolean loadSingle(String name, int index) {
        if (images[index] != null) {
            return false;
        }
        images[index] = loadImageFile(name);
        frameWidths[index] = images[index].getWidth();
        frameHeights[index] = images[index].getHeight();
        frameCounts[index] = 1;
        frameRegions[index] = new int[1];
        frameRegions[index][0] = 0;
        return false;
    }

    /**
     * Frames sit side by side at y 0. Widths use integer division, so a 100-pixel image split into
     * 3 frames gives 33-pixel frames and the last column is never drawn.
     */
    public static boolean loadStrip(String name, int index, int frameCount) {
        if (images[index] != null) {
            return false;
        }
        images[index] = loadImageFile(name);
        frameWidths[index] = images[index].getWidth() / frameCount;
        frameHeights[index] = images[index].getHeight();
        frameCounts[index] = frameCount;
        frameRegions[index] = new int[frameCount];
        for (int i = 0; i < frameCount; i++) {
            frameRegions[index][i] = (i * frameWidths[index]) << 16;
        }
        return false;
    }

    /**
     * Frames are numbered row by row. For a 32x32 image with 2 columns and 2 rows, frames 0 to 3
     * start at (0,0), (16,0), (0,16) and (16,16).
     */
    public static boolean loadGrid(String name, int index, int cols, int rows) {
        if (images[index] != null) {
            return false;
        }
        images[index] = loadImageFile(name);
        frameWidths[index] = images[index].getWidth() / cols;
        frameHeights[index] = images[index].getHeight() / rows;
        frameCounts[index] = cols * rows;
        frameRegions[index] = new int[cols * rows];
        int regionIdx = 0;
        for (int row = 0; row < rows; row++) {
            int y = row * frameHeights[index];
            for (int col = 0; col < cols; col++) {
                frameRegions[index][regionIdx++] = y + ((col * frameWidths[index]) << 16);
            }
        }
        return false;
    }

    public static boolean isLoaded(int index) {
        return images[index] != null;
    }

    /**
     * Frame sizes are kept, but isLoaded turns false so a later load fills the slot again.
     */
    public static void unload(int index) {
        images[index] = null;
        frameRegions[index] = null;
    }

    /**
     * Packs each source tile's position as (x << 16) + y in reading order; with a 64-pixel-wide
     * image and 16-pixel tiles there are 4 tiles per row, so tile 5 sits at (16,16). Map bytes are
     * read unsigned, so ids run from 0 to 255.
     */
    public static void initMap(int mapResourceIdx, int tileW, int tileH, byte[] data, int mapOff, int stride,
            int startRowIdx, int bottom) {
        tileWidth = tileW;
        wrapHeight = tileH * 9;
        tileHeight = tileH;
        mapData = data;
        rowStride = stride;
        startRow = startRowIdx;
        bottomY = bottom;
        mapOffset = mapOff;
        sourceImage = images[mapResourceIdx];
        int tilesPerRow = sourceImage.getWidth() / tileWidth;
        int totalTiles = (sourceImage.getHeight() / tileHeight) * tilesPerRow;
        tileLookup = new int[totalTiles];
        for (int i = 0; i < totalTiles; i++) {
            int srcX = (i % tilesPerRow) * tileWidth;
            int srcY = (i / tilesPerRow) * tileHeight;
            tileLookup[i] = (srcX << 16) + srcY;
        }
        bufferWidth = tileWidth * 10;
        bufferHeight = tileHeight * 9;
        mapBuffer = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = mapBuffer.getGraphics();
    }

    public static void clearMap() {
        mapData = null;
        tileLookup = null;
        mapBuffer = null;
        sourceImage = null;
        bufferGraphics = null;
    }

    public static void setScroll(int x, int y) {
        scrollX = x;
        scrollYPos = y;
    }

    /**
     * Fills buffer rows 0 to 7 from map rows startRow - 8 to startRow - 1. The ninth buffer row is
     * filled later by renderMap.
     */
    public static void drawMap() {
        wrapOffset = 0;
        int startMapRow = startRow - 8;
        lastRow = startRow - 8;
        mapIndex = startMapRow * rowStride + mapOffset;
        int destY = 0;
        for (int row = 0; row < 8; row++) {
            drawX = 0;
            for (int col = 0; col < 10; col++) {
                tileId = tileLookup[mapData[mapIndex] & 255];
                tileSrcX = tileId >> 16;
                tileSrcY = tileId & 65535;
                // Each tile is drawn by clipping to its cell and offsetting the whole source image
                // so that the wanted tile lands in that cell.
                bufferGraphics.setClip(col * tileWidth, row * tileHeight, tileWidth, tileHeight);
                bufferGraphics.drawImage(sourceImage, drawX - tileSrcX, destY - tileSrcY, 20);
                mapIndex++;
                drawX += tileWidth;
            }
            destY += tileHeight;
            // Skips the rest of the map row so mapIndex points at the first column of the next
            // row.
            mapIndex += rowStride - 10;
        }
    }

    // The map buffer is a vertical ring: new rows are drawn above the old ones and
    // the buffer is copied to the screen in chunks that wrap at wrapHeight.
    public static void renderMap(Graphics g, boolean preloadOnly) {
        try {
            int scrollPixels = scrollYPos / 65536;
            int currentRow = scrollPixels / tileHeight;
            mapIndex = currentRow * rowStride + mapOffset;
            // Only upward scrolling (a falling row number) adds a row. The new row goes one tile
            // above the previous top in the buffer, and the first step wraps from 0 to tileHeight
            // * 8, the ninth row.
            if (currentRow < lastRow) {
                lastRow = currentRow;
                wrapOffset -= tileHeight;
                if (wrapOffset < 0) {
                    wrapOffset = tileHeight * 8;
                }
                mapIndex = currentRow * rowStride + mapOffset;
                int destX = 0;
                int destY = wrapOffset;
                for (int col = 0; col < 10; col++) {
                    tileId = tileLookup[mapData[mapIndex] & 255];
                    tileSrcX = tileId >> 16;
                    tileSrcY = tileId & 65535;
                    bufferGraphics.setClip(destX, destY, tileWidth, tileHeight);
                    bufferGraphics.drawImage(sourceImage, destX - tileSrcX, destY - tileSrcY, 20);
                    destX += tileWidth;
                    mapIndex++;
                }
            }
            // When preloadOnly is set, only the buffer is updated and nothing is drawn.
            if (preloadOnly) {
                return;
            }
            int savedClipX = g.getClipX();
            int savedClipY = g.getClipY();
            int savedClipW = g.getClipWidth();
            int savedClipH = g.getClipHeight();
            // Shifts the image up by the part of a tile already scrolled past.
            int drawY = bottomY - scrollPixels % tileHeight;
            g.translate(0, 0);
            int srcY = wrapOffset;
            int remaining = 198;
            // Copies 198 pixels starting at buffer row wrapOffset and splits the copy at
            // wrapHeight. For example, with 24-pixel tiles (wrapHeight 216) and wrapOffset 192,
            // the first chunk is 24 pixels and the rest comes from buffer row 0.
            while (remaining != 0) {
                int chunk = remaining;
                if (srcY + chunk > wrapHeight) {
                    chunk = wrapHeight - srcY;
                }
                g.setClip(0, drawY, 176, chunk);
                // Drawing at drawY - srcY puts buffer row srcY at screen row drawY, and the clip
                // limits the draw to this chunk.
                g.drawImage(mapBuffer, scrollX / 65536, drawY - srcY, 20);
                remaining -= chunk;
                srcY += chunk;
                drawY += chunk;
                if (srcY == wrapHeight) {
                    srcY = 0;
                }
            }
            g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
            g.translate(0, 0);
        } catch (Exception e) {
        }
    }
}
