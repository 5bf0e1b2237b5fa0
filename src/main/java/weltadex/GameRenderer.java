/*
 * Draws a fish-tank game on a fixed 240 x 320 screen and plays its background music. Images are
 * cached per category in arrays: loadImage fills a slot from "/res/<type>/<num>.png", clearImage
 * empties it, and every draw method reads those slots directly, so each image must be loaded
 * before anything draws it. Fish are cut from per-family sprite sheets: sourceRects holds the part
 * rectangles, and partOffsets lists which parts make up each frame and where they sit. State is
 * shared with the owning canvas: effectTick and drainY are read, and clampPosition rewrites
 * targetX and targetY. A single static Player carries the looping MIDI track.
 */
package weltadex;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

// === RENDERER ==============================================
public class GameRenderer
{
  /**
   * Only randomRange draws from this generator.
   */
  private Random random = new Random();

  // === CORE DIMENSIONS / METRICS ===========================
  final int screenWidth = 240;
  /**
   * Clamping and ground placement use these fixed sizes, not the real display size.
   */
  final int screenHeight = 320;
  /**
   * Set in initMetrics from the small font, before any text is drawn.
   */
  int fontHeight;
  /**
   * How many font-height rows fit in screenHeight; the integer division drops any partial row.
   */
  int maxRows;

  // === SPRITE / IMAGE ARRAYS ==============================
  Image effectImages[] = new Image[4];
  /**
   * Each array below is indexed by a slot number that is chosen by the caller of loadImage; a slot
   * stays null until it is loaded.
   */
  Image backgroundImages[] = new Image[4];
  private Image uiImages[] = new Image[11];
  private Image characterImages[] = new Image[7];
  /**
   * drawSeaweed reads a slot for a negative variant too, but mirrored.
   */
  private Image seaweedImages[] = new Image[10];
  /**
   * One sheet per fish family, drawn by drawComposite and drawAnimFrame through sourceRects and
   * partOffsets.
   */
  Image fishImages[] = new Image[18];
  private Image groundImages[] = new Image[8];
  Image hookImages[] = new Image[3];
  /**
   * drawBubble centres these images on a point.
   */
  Image bubbleImages[] = new Image[16];
  Image titleImages[] = new Image[5];
  /**
   * Static, so every renderer shares one player; loadMusic sets it, closeMusic releases it.
   */
  static Player musicPlayer;

  // === GAME CONTEXT / STATE ================================
  private FishTankCanvas game;
  /**
   * Used both to measure strings and to derive fontHeight.
   */
  final Font font;
  /**
   * drawOutlinedText sets this font on the Graphics before it draws.
   */
  final Font outlineFont;

  // HUD / UI geometry
  int posX = 0; // hud x
  /**
   * drawCursor adds 0x3c (60) to this, so at -70 the cursor block begins 10 pixels above the
   * screen.
   */
  int posY = -70; // hud y
  /**
   * The blink in drawCursor depends on this value, but drawCursor never changes it; it must be
   * advanced from outside.
   */
  int frameCounter = 0;
  /**
   * Source x of the blinking strip in uiImages[8]: 0 or 8.
   */
  int blinkOffset = 0; // cursor blink source offset
  /**
   * Offset of the narrow 8 x 42 strip from the cursor's main block.
   */
  int subOffsetX = 15;
  int subOffsetY = 46;
  /**
   * Source y values of the strips in uiImages[10]; drawBanner chooses one through frameIndex.
   */
  int[] yOffsets = new int[]
      { 0, 6, 12 };
  /**
   * Must stay within 0..2 to index yOffsets.
   */
  int frameIndex = 0; // index into yOffsets

  // Animation config tables
  private final int frameIndices[] =
      { 5, 1, 7, 0, 4, 0, 3, 0, 0, 5, 0, 3, 6, 1, 0, 0, 3, 0 };

  /**
   * Per fish family, a list of source rectangles {x, y, width, height} on that family's sheet in
   * fishImages; a part number n in partOffsets selects row n-1. There are 18 families, matching
   * the 18 slots of fishImages and the entries of frameIndices.
   */
  private final int sourceRects[][][] = {
      {
          { 0, 7, 10, 8 },
          { 2, 0, 17, 7 },
          { 25, 0, 16, 9 },
          { 10, 7, 15, 9 },
          { 25, 9, 14, 10 },
          { 0, 18, 20, 16 },
          { 21, 19, 16, 16 }
      },
      {
          { 0, 0, 15, 16 },
          { 15, 0, 21, 15 },
          { 36, 0, 17, 15 },
          { 0, 16, 17, 16 },
          { 24, 15, 9, 15 },
          { 33, 15, 10, 17 },
          { 43, 15, 9, 18 }
      },
      {
          { 0, 16, 9, 2 },
          { 0, 19, 9, 4 },
          { 0, 0, 16, 15 },
          { 19, 0, 19, 18 },
          { 38, 0, 27, 20 },
          { 0, 27, 13, 14 },
          { 13, 19, 22, 22 },
          { 35, 20, 30, 21 }
      },
      {
          { 0, 0, 20, 15 },
          { 20, 0, 6, 12 },
          { 26, 0, 7, 12 },
          { 35, 0, 5, 12 },
          { 0, 15, 20, 16 },
          { 20, 17, 15, 15 },
          { 35, 16, 9, 16 }
      },
      {
          { 0, 0, 19, 20 },
          { 19, 0, 19, 19 },
          { 38, 0, 19, 19 },
          { 0, 22, 7, 13 },
          { 12, 20, 20, 19 },
          { 38, 19, 9, 19 }
      },
      {
          { 0, 0, 30, 28 },
          { 30, 0, 28, 27 },
          { 58, 0, 28, 29 },
          { 0, 28, 23, 28 },
          { 23, 28, 22, 28 }
      },
      {
          { 0, 0, 24, 19 },
          { 24, 0, 24, 18 },
          { 48, 0, 23, 19 },
          { 0, 19, 22, 21 },
          { 24, 18, 17, 22 },
          { 41, 22, 14, 4 }
      },
      {
          { 0, 11, 4, 10 },
          { 4, 1, 26, 21 },
          { 30, 0, 27, 21 },
          { 57, 2, 15, 19 },
          { 0, 22, 26, 21 },
          { 27, 22, 18, 21 },
          { 46, 21, 26, 22 }
      },
      {
          { 0, 0, 21, 13 },
          { 21, 0, 6, 17 },
          { 3, 13, 18, 4 },
          { 27, 10, 18, 6 },
          { 3, 18, 6, 17 },
          { 12, 18, 7, 17 },
          { 21, 18, 19, 17 },
          { 40, 20, 16, 15 },
          { 27, 0, 18, 4 }
      },
      {
          { 3, 0, 15, 12 },
          { 20, 0, 23, 14 },
          { 48, 0, 23, 14 },
          { 75, 0, 25, 14 },
          { 0, 14, 14, 23 },
          { 14, 14, 35, 24 },
          { 49, 14, 30, 23 },
          { 80, 14, 27, 25 }
      },
      {
          { 0, 0, 18, 34 },
          { 18, 1, 22, 31 },
          { 40, 1, 22, 33 },
          { 62, 1, 22, 32 },
          { 0, 34, 31, 34 },
          { 31, 35, 27, 33 },
          { 58, 35, 25, 33 }
      },
      {
          { 0, 0, 41, 25 },
          { 41, 0, 39, 30 },
          { 80, 0, 45, 25 },
          { 0, 30, 43, 29 },
          { 43, 30, 39, 29 },
          { 91, 25, 34, 34 }
      },
      {
          { 0, 0, 14, 18 },
          { 14, 0, 19, 25 },
          { 33, 0, 18, 25 },
          { 51, 0, 18, 25 },
          { 69, 0, 18, 25 },
          { 2, 29, 14, 21 },
          { 16, 25, 32, 25 },
          { 48, 25, 24, 25 },
          { 72, 25, 15, 25 }
      },
      {
          { 0, 0, 27, 31 },
          { 27, 0, 38, 27 },
          { 65, 0, 25, 29 },
          { 0, 31, 30, 31 },
          { 30, 34, 11, 28 },
          { 41, 43, 11, 19 },
          { 52, 34, 30, 28 }
      },
      {
          { 0, 0, 44, 36 },
          { 44, 0, 43, 38 },
          { 87, 0, 41, 38 },
          { 0, 36, 34, 36 },
          { 34, 38, 30, 36 },
          { 64, 38, 33, 37 }
      },
      {
          { 0, 0, 38, 35 },
          { 38, 0, 39, 36 },
          { 77, 0, 38, 36 },
          { 0, 35, 33, 33 },
          { 60, 36, 30, 32 },
          { 90, 36, 25, 32 }
      },
      {
          { 0, 0, 31, 32 },
          { 31, 0, 33, 29 },
          { 65, 0, 32, 26 },
          { 0, 32, 32, 26 },
          { 37, 29, 8, 17 },
          { 49, 29, 25, 28 },
          { 74, 29, 23, 28 }
      },
      {
          { 0, 0, 41, 27 },
          { 41, 0, 42, 29 },
          { 83, 0, 40, 30 },
          { 0, 27, 34, 26 },
          { 34, 29, 27, 25 },
          { 61, 30, 23, 29 }
      }
  };

  /**
   * Per fish family and frame, a flat list of triples {part, dx, dy}. The part number is 1-based
   * into that family's sourceRects, and a negative number draws the part mirrored; dx and dy
   * offset it from the frame origin. For example, frame 0 of family 0 is {1,7,15, 2,10,8,
   * 4,17,15}, which draws three parts.
   */
  final int[][][] partOffsets =
      {
          {
              { 1, 7, 15, 2, 10, 8, 4, 17, 15 },
              { 1, 7, 15, 2, 10, 8, 3, 17, 15 },
              { 1, 7, 15, 2, 10, 8, 5, 17, 15 },
              { 1, 7, 15, 2, 10, 8, 3, 17, 15 },

              { -6, 12, 9 },
              { 7, 17, 10 },
              { 6, 15, 10 },
              { -2, 13, 9, -1, 22, 16, -4, 7,
                  16 },
              { -2, 13, 9, -1, 22, 16, -3, 6,
                  16 },
              { -2, 13, 9, -1, 22, 16, -5, 8,
                  16 },
              { -2, 13, 9, -1, 22, 16, -3, 6,
                  16 },
              { 6, 12, 8 },
              { 7, 12, 9 },
              { -6, 10, 8 },
              { 7, 15, 10 },
              { 7, 15, 10 }
          },
          {
              { 1, 5, 10, 5, 20, 11 },
              { 1, 5, 10, 6, 20, 9 },
              { 1, 5, 10, 7, 20, 8 },
              { -2, 10, 10 },
              { -4, 11, 10 },
              { -3, 12, 10 },
              { 3, 12, 10 },
              { 4, 12, 10 },
              { 2, 9, 10 },
              { -5, 8, 11, -1, 17, 10 },
              { -6, 7, 9, -1, 17, 10 },
              { -7, 8, 8, -1, 17, 10 },
              { 2, 7, 10 },
              { 4, 10, 10 },
              { 3, 10, 10 },
              { -3, 10, 10 },
              { -4, 10, 10 },
              { -2, 9, 10 }
          },
          {
              { 3, 5, 9, 1, 10, 24, 6, 21, 9 },
              { 3, 5, 9, 2, 10, 24, 4, 21, 9 },
              { 8, 5, 9 },
              { -5, 7, 8 },
              { 7, 12, 5 },
              { 5, 8, 8 },
              { -6, 8, 9, -3, 21, 9, -1, 23, 24 },
              { -4, 2, 9, -3, 21, 9, -2, 23, 24 },
              { -8, 7, 9 },
              { 5, 6, 8 },
              { 7, 7, 5 },
              { -5, 5, 8 }
          },
          {
              { 1, 6, 9, 2, 26, 9 },
              { 1, 6, 9, 3, 26, 9 },
              { 1, 6, 9, 4, 26, 9 },
              { -5, 9, 8 },
              { -6, 11, 8 },
              { -7, 14, 8 },
              { 7, 17, 8 },
              { 6, 13, 8 },
              { 5, 10, 8 },
              { -1, 12, 9, -2, 6, 9 },
              { -1, 12, 9, -3, 6, 9 },
              { -1, 12, 9, -4, 7, 9 },
              { 5, 9, 8 },
              { 6, 12, 8 },
              { 7, 18, 8 },
              { -7, 15, 8 },
              { -6, 13, 8 },
              { -5, 11, 8 }
          },
          {
              { 4, 7, 12, 1, 14, 9 },
              { 4, 7, 12, 2, 14, 9 },
              { 4, 7, 12, 3, 14, 9 },
              { -5, 11, 9 },
              { 6, 17, 9 },
              { 5, 12, 9 },
              { -1, 8, 9, -4, 27, 12 },
              { -2, 8, 9, -4, 27, 12 },
              { -3, 8, 9, -4, 27, 12 },
              { 5, 12, 9 },
              { 6, 17, 9 },
              { -5, 12, 9 }
          },
          {
              { 1, 7, 4 },
              { 2, 9, 4 },
              { 3, 9, 4 },
              { -4, 8, 4 },
              { 5, 10, 4 },
              { 4, 10, 4 },
              { -1, 3, 4 },
              { -2, 3, 4 },
              { -3, 3, 4 },
              { 4, 9, 4 },
              { 5, 9, 4 },
              { -4, 7, 4 }
          },
          {
              { 1, 5, 8, 6, 7, 27 },
              { 2, 6, 9, 6, 7, 27 },
              { 3, 6, 8, 6, 7, 27 },
              { -4, 7, 9 },
              { 5, 11, 9 },
              { 4, 10, 9 },
              { -1, 6, 8, -6, 14, 27 },
              { -2, 5, 9, -6, 14, 27 },
              { -3, 6, 8, -6, 14, 27 },
              { 4, 9, 9 },
              { 5, 9, 9 },
              { -4, 6, 9 }
          },
          {
              { 1, 8, 19, 2, 12, 9 },
              { 1, 8, 19, 3, 12, 8 },
              { 1, 8, 19, 7, 12, 7 },
              { -5, 8, 7 },
              { -6, 10, 7 },
              { 4, 12, 8 },
              { 6, 11, 7 },
              { 5, 9, 7 },
              { -2, 7, 9, -1, 33, 19 },
              { -3, 6, 8, -1, 33, 19 },
              { -7, 7, 7, -1, 33, 19 },
              { 5, 11, 7 },
              { 6, 17, 7 },
              { 4, 18, 8 },
              { -6, 15, 7 },
              { -5, 9, 7 }
          },
          {
              { 1, 5, 9, 9, 7, 22, 5, 25,
                  9 },
              { 1, 5, 9, 3, 7, 22, 6, 25,
                  9 },
              { 1, 5, 9, 4, 7, 22, 2, 25,
                  9 },
              { -7, 10, 9 },
              { 8, 13, 9 },
              { 7, 12, 9 },
              { -1, 14, 9, -9, 15, 22, -5, 8, 9 },
              { -1, 14, 9, -3, 15, 22, -6, 8, 9 },
              { -1, 14, 9, -4, 15, 22, -2, 8, 9 },
              { 7, 10, 9 },
              { 8, 13, 9 },
              { -7, 13, 9 }
          },
          {
              { 5, 9, 8, 1, 23, 6, 2, 23,
                  18 },
              { 5, 9, 8, 1, 23, 6, 3, 23,
                  18 },
              { 5, 9, 8, 1, 23, 6, 4, 23,
                  18 },
              { -6, 6, 8 },
              { -7, 8, 8 },
              { -8, 11, 8 },
              { 7, 11, 8 },
              { 6, 8, 8 },
              { -5, 29, 8, -1, 14, 6, -2, 6,
                  18 },
              { -5, 29, 8, -1, 14, 6, -3, 6,
                  18 },
              { -5, 29, 8, -1, 14, 6, -4, 4,
                  18 },
              { 6, 11, 8 },
              { 7, 12, 8 },
              { 8, 11, 8 },
              { -7, 9, 8 },
              { -6, 6, 8 }
          },
          {
              { 1, 7, 4, 2, 25, 5 },
              { 1, 7, 4, 3, 25, 5 },
              { 1, 7, 4, 4, 25, 5 },
              { -5, 3, 4 },
              { -6, 6, 4 },
              { 7, 8, 4 },
              { 6, 8, 4 },
              { 5, 9, 4 },
              { -1, 29, 4, -2, 7, 5 },
              { -1, 29, 4, -3, 7, 5 },
              { -1, 29, 4, -4, 7, 5 },
              { 5, 9, 4 },
              { 6, 8, 4 },
              { 7, 8, 4 },
              { -6, 6, 4 },
              { -5, 3, 4 }
          },
          {
              { 1, 9, 10 },
              { 2, 9, 7 },
              { 3, 10, 10 },
              { -4, 4, 8 },
              { -5, 4, 6 },
              { 6, 10, 3 },
              { 5, 10, 6 },
              { 4, 8, 8 },
              { -1, 8, 10 },
              { -2, 10, 7 },
              { -3, 4, 10 },
              { 4, 8, 8 },
              { 5, 9, 6 },
              { 6, 10, 3 },
              { -5, 5, 6 },
              { -4, 5, 8 }
          },
          {
              { 6, 10, 11, 2, 24, 8, 3, 43,
                  8 },
              { 1, 10, 11, 2, 24, 8, 5, 43,
                  8 },
              { 1, 10, 11, 2, 24, 8, 4, 43,
                  8 },
              { -7, 14, 8 },
              { -8, 17, 8 },
              { -9, 20, 8 },
              { 9, 26, 8 },
              { 8, 19, 8 },
              { 7, 13, 8 },
              { -6, 38, 11, -2, 19, 8, -3, 1,
                  8 },
              { -1, 38, 11, -2, 19, 8, -5, 1,
                  8 },
              { -1, 38, 11, -2, 19, 8, -4, 1,
                  8 },
              { 7, 12, 8 },
              { 8, 19, 8 },
              { 9, 27, 8 },
              { -9, 21, 8 },
              { -8, 19, 8 },
              { -7, 14, 8 }
          },
          {
              { 6, 7, 11, 1, 18, 7 },
              { 6, 7, 11, 7, 18, 7 },
              { 2, 7, 7 },
              { -4, 11, 7 },
              { -3, 11, 7 },
              { 5, 18, 7 },
              { 3, 12, 7 },
              { 4, 9, 7 },
              { -6, 37, 11, -1, 10, 7 },
              { -6, 37, 11, -7, 7, 7 },
              { -2, 10, 7 },
              { 4, 12, 7 },
              { 3, 17, 7 },
              { 5, 24, 7 },
              { -3, 17, 7 },
              { -4, 17, 7 }
          },
          {
              { 1, 7, 5 },
              { 2, 8, 5 },
              { 3, 10, 5 },
              { -4, 8, 5 },
              { -5, 12, 5 },
              { 6, 12, 5 },
              { 5, 13, 5 },
              { 4, 12, 5 },
              { -1, 7, 5 },
              { -2, 7, 5 },
              { -3, 7, 5 },
              { 4, 10, 5 },
              { 5, 11, 5 },
              { 6, 11, 5 },
              { -5, 13, 5 },
              { -4, 11, 5 }
          },
          {
              { 1, 7, 6 },
              { 2, 7, 6 },
              { 3, 7, 7 },
              { -4, 11, 8 },
              { -5, 11, 8 },
              { 6, 16, 8 },
              { 5, 14, 8 },
              { 4, 12, 8 },
              { -1, 7, 6 },
              { -2, 6, 6 },
              { -3, 7, 7 },
              { 4, 8, 8 },
              { 5, 11, 8 },
              { 6, 13, 8 },
              { -5, 11, 8 },
              { -4, 11, 8 }
          },
          {
              { 5, 8, 15, 1, 16, 1 },
              { 5, 8, 15, 2, 16, 4 },
              { 5, 8, 15, 3, 16, 5 },
              { -4, 8, 6 },
              { -6, 14, 4 },
              { 7, 14, 4 },
              { 6, 13, 4 },
              { 4, 11, 6 },
              { -5, 38, 15, -1, 7, 1 },
              { -5, 38, 15, -2, 5, 4 },
              { -5, 38, 15, -3, 6, 5 },
              { 4, 11, 6 },
              { 6, 18, 4 },
              { 7, 22, 4 },
              { -6, 18, 4 },
              { -4, 11, 6 }
          },
          {
              { 1, 7, 5 },
              { 2, 7, 5 },
              { 3, 7, 5 },
              { -4, 13, 5 },
              { -5, 15, 6 },
              { 6, 17, 5 },
              { 5, 13, 6 },
              { 4, 8, 5 },
              { -1, 6, 5 },
              { -2, 6, 5 },
              { -3, 6, 5 },
              { 4, 6, 5 },
              { 5, 11, 6 },
              { 6, 13, 5 },
              { -5, 11, 6 },
              { -4, 11, 5 }
          }
      };

  // === CONSTRUCTOR ========================================
  public GameRenderer(FishTankCanvas game)
  {
    // Small proportional font
    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // Same face, style and size as font; it is kept as a separate field for outlined text.
    outlineFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    this.game = game;
    // Must run after font is assigned, because it reads font.getHeight().
    this.initMetrics(); // Derive metrics using initMetrics
  }

  // === INIT HELPERS =======================================
  void initMetrics()
  {
    // Derive cached dimension values
    fontHeight = font.getHeight();
    // For example, a font height of 16 gives 320 / 16 = 20 rows.
    maxRows = (screenHeight / fontHeight);
  }

  /** ************** music function *************** */

  public final void loadMusic()
  {
    // Any failure, including a missing resource (a null stream makes createPlayer throw), is only
    // printed, and musicPlayer may then be null or only partly set up.
    try
    {
      // Loading background music
      String filena = "/res/music/backMusic.mid";
      InputStream backmusic = this.getClass().getResourceAsStream(filena);
      // Replaces the shared static player; a player created earlier is not closed here.
      musicPlayer = Manager.createPlayer(backmusic, "audio/midi");
      musicPlayer.realize();
      // realize and prefetch acquire the decoder and data up front, so a later start has less
      // latency.
      musicPlayer.prefetch();

      // This stream object is closed after the player is prefetched

      if (musicPlayer != null)
      {
        // The stream is closed only after prefetch, because the player reads from it until it has
        // prefetched.
        if (backmusic != null)
        {
          // clean up, null the reference
          backmusic.close();
          backmusic = null;
          // clean up
          System.gc();
        }
      }
    } catch (Exception e)
    {
      System.out.println("loadMusic: " + e);
    }
  }

  /**
   * The loop count of -1 is applied to the static musicPlayer, while the Player passed in is the
   * one started; callers pass musicPlayer so both refer to the same object.
   */
  public static final void startMusic(Player p)
  {
    try
    {
      musicPlayer.setLoopCount(-1);
      p.start();
    } catch (MediaException e)
    {
      System.out.println("startMusic: " + e);
    }
  }

  public static final void stopMusic(Player p)
  {
    try
    {
      // MediaException is only printed, so the caller cannot tell whether playback actually
      // stopped.
      p.stop();
    } catch (MediaException e)
    {
      System.out.println("stopMusic: " + e);
    }
  }

  public static final void closeMusic()
  {
    try
    {
      // Exception is caught here, not just MediaException, so a null player (as left by a failed
      // loadMusic) is only printed.
      musicPlayer.close();
    } catch (Exception e)
    {
      System.out.println("closeMusic: " + e);
    }
  }

  /** ************** end music function *************** */

  // === IMAGE LOADING SYSTEM ===============================
  /* 加载整套资源数组 */
  void loadImageGroup(byte group)
  {
    // Only groups 0 and 2 load anything; any other value leaves the arrays unchanged. Slots that
    // are already filled are skipped by loadImage.
    switch (group)
    {
      case 0: // character images 0-1
        // The loop starts at group itself, so group 0 fills slots 0-1 and group 2 fills slots 2-4,
        // each from the file with the same number.
        for (int i = group; i <= 1; ++i)
          loadImage(2, i, i);
        break;

      case 2: // character images 2-4
        for (int i = group; i <= 4; ++i)
          loadImage(2, i, i);
    }
  }

  /* 释放整套资源数组 */
  void unloadImageGroup(byte group)
  {
    // Group 0 releases character slots 0-1 and group 1 releases slots 2-4; any other value does
    // nothing. Slots are only nulled, and the memory is reclaimed once nothing else holds the
    // image.
    switch (group)
    {
      case 0: // Release character images 0-1
        for (int i = 0; i <= 1; ++i)
          clearImage(2, i);
        break;

      case 1: // Release character images 2-4
        for (int i = 2; i <= 4; ++i)
          clearImage(2, i);
        break;
    }
  }

  /* 加载图片 */
  void loadImage(int type, int imageSet, int imageNum)
  {
    // imageNum picks the file and imageSet picks the array slot, so the two can differ. For
    // example, type 9 with imageNum 3 reads "/res/9/3.png".
    String imageName = "/res/" + type + "/" + imageNum + ".png";

    try
    {
      // For most types a filled slot is kept, which makes repeated calls cheap. Type 1 and unknown
      // types fall through to default and load nothing.
      switch (type)
      {
        case 0:
          if (groundImages[imageSet] == null)
          {
            groundImages[imageSet] = Image.createImage(imageName);
          }
          break;
        case 2:
          if (characterImages[imageSet] == null)
          {
            characterImages[imageSet] = Image.createImage(imageName);
          }
          break;
        case 3:
          if (backgroundImages[imageSet] == null)
          {
            backgroundImages[imageSet] = Image.createImage(imageName);
          }
          break;
        case 4:
          if (seaweedImages[imageSet] == null)
          {
            seaweedImages[imageSet] = Image.createImage(imageName);
          }
          break;
        case 5: // the slot is cleared first, so the image is always reloaded
          // The loop body ignores i and nulls the same slot on every pass.
          for (int i = 0; i < effectImages.length; ++i)
          {
            effectImages[imageSet] = null;
          }
          if (effectImages[imageSet] == null)
          {
            effectImages[imageSet] = Image.createImage(imageName);
          }
          break;
        case 6:
          if (uiImages[imageSet] == null)
          {
            uiImages[imageSet] = Image.createImage(imageName);
          }
          break;
        case 7:
          if (bubbleImages[imageSet] == null)
          {
            bubbleImages[imageSet] = Image.createImage(imageName);
          }
          break;
        case 8: // the slot is cleared first, so the image is always reloaded
          for (int i = 0; i < titleImages.length; ++i)
          {
            titleImages[imageSet] = null;
          }
          if (titleImages[imageSet] == null)
          {
            titleImages[imageSet] = Image.createImage(imageName);
          }
          break;
        case 9:
          if (fishImages[imageSet] == null)
          {
            fishImages[imageSet] = Image.createImage(imageName);
            // Diagnostic output only; it has no effect on loading.
            if (imageSet == 9)
            {
              System.out.println("step two fishImage[9] is ok");
            }

          }
          break;
        case 10:
          if (hookImages[imageSet] == null)
          {
            hookImages[imageSet] = Image.createImage(imageName);
          }
          break;

        default:
          break;
      }
    } catch (Exception e)
    {
	  // Prints free heap before the error, since createImage on a handset often fails for lack of
	  // memory. The slot is left null.
	  System.out.println("memory" + Runtime.getRuntime().freeMemory());
	  System.out.println("error: " + e);
      System.out.println("创建" + imageName + "失败");
    }
  }

  /* 此方法用来copy数组 */
  public static final byte[] copyBytes(byte[] src, int newlength)
  {
    // newlength must be at least src.length or arraycopy throws IndexOutOfBoundsException; extra
    // elements are zero. For example, copying 3 bytes into length 5 gives {a, b, c, 0, 0}.
    byte[] dest = new byte[newlength];
    System.arraycopy(src, 0, dest, 0, src.length);
    return dest;
  }

  /* 数组归零 */
  void clearImage(int type, int imageSet)
  {
    // There is no bounds check, so an imageSet outside an array's size throws
    // ArrayIndexOutOfBoundsException; type 1 and unknown types are ignored.
    switch (type)
    {
      case 0:
        groundImages[imageSet] = null;
        break;
      case 2:
        characterImages[imageSet] = null;
        break;
      case 3:
        backgroundImages[imageSet] = null;
        break;
      case 4:
        seaweedImages[imageSet] = null;
        break;
      case 5:
        effectImages[imageSet] = null;
        break;
      case 6:
        uiImages[imageSet] = null;
        break;
      case 7:
        bubbleImages[imageSet] = null;
        break;
      case 8:
        titleImages[imageSet] = null;
        break;
      case 9:
        fishImages[imageSet] = null;
        break;
      case 10:
        this.hookImages[imageSet] = null;
        break;
    }
  }

  /* random value between first and second, picked at tenfold resolution; 0 if second < first */
  int randomRange(int first, int second)
  {
    // Multiplying by ten widens the modulus. For example, (2, 5) becomes 20..50, the raw value is
    // a value mod 31 plus 20, and dividing by 10 gives 2..5. 5 comes only from a raw 50, so it is
    // drawn about once in 31 tries.
    first *= 10;
    second *= 10;
    if (second >= first)
    {
      // Math.abs keeps the remainder non-negative, so the result is not below first.
      return (Math.abs(random.nextInt()) % (second - first + 1) + first) / 10;
    } else
    {
      return 0;
    }
  }

  // === DRAWING PRIMITIVES =================================
  void drawSprite(Graphics g, int srcX, int srcY, int w, int h, int destX,
      int destY, Image image
  )
  {
    // The clip cuts the one frame out of the full sheet: the whole image is placed so that source
    // point (srcX, srcY) lands on (destX, destY), and only the w x h window shows. Anchor 20 is
    // TOP | LEFT.
    g.setClip(destX, destY, w, h);
    g.drawImage(image, destX - srcX, destY - srcY, 20);
  }

  // Mirrored screen region
  void drawRegionSprite(Graphics g, int srcX, int srcY, int w, int h, int destX
      , int destY, Image image
  )
  {
    // clipRect intersects with the same rectangle, so the clip ends up as exactly the destination
    // rectangle.
    g.setClip(destX, destY, w, h);
    g.clipRect(destX, destY, w, h);
    // TRANS_MIRROR flips the region left to right; with a TOP | LEFT anchor the mirrored region
    // still fills the same destination box.
    g.drawRegion(image, srcX, srcY, w, h, Sprite.TRANS_MIRROR, destX,
          destY,
          20);
  }

  // 翻转
  public static final void drawFlippedRegion(Graphics g, int left, int top,
      int x, int y, int w, int h, Image bmpSelf)
  {

    int modifiedX = bmpSelf.getHeight() - y - h;
    // Any previous clip is replaced, so later drawing on g is limited to this w x h box until the
    // clip is reset.
    g.setClip(left, top, w, h);
    g.clipRect(left, top, w, h);
    // TRANS_ROT180 turns the region upside down and mirrors it in one step; the rotated region
    // keeps its w x h size, so it fits the clip.
    g.drawRegion(bmpSelf, x, y, w, h, Sprite.TRANS_ROT180, left, top,
          20);
  }

  // draws the configured frame of a fish family, rotated 180 degrees
  void drawAnimFrame(Graphics g, int fishIdx, int familyIdx, int destX, int destY)
  {
    // frameIndices chooses one fixed rectangle per family. For example, family 0 has
    // frameIndices[0] = 5, so sourceRects[0][5] = {0,18,20,16} is drawn. familyIdx picks the
    // rectangles and fishIdx picks the sheet, so the two must refer to the same family's layout.
    drawFlippedRegion(g, destX, destY, sourceRects[familyIdx][frameIndices[familyIdx]][0], sourceRects[familyIdx][frameIndices[familyIdx]][1],
                      sourceRects[familyIdx][frameIndices[familyIdx]][2], sourceRects[familyIdx][frameIndices[familyIdx]][3], fishImages[fishIdx]
    );
  }

  // 取钩相交
  final boolean collidesWith(Fish fish, Fish2 food)
  {
    // The food box is a fixed 12 x 19 at food.posX/posY, whatever size food actually has, and the
    // comparisons are inclusive, so boxes that only touch at an edge count as a hit.
    if (((fish.posX + fish.width >= food.posX) && (fish.posX <= food.posX + 12))
        && ((fish.posY + fish.height >= food.posY) && (
            fish.posY <= food.posY + 19)))
    {
      return true;
    } else
      return false;
  }

  final boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2
                           , int h2
                           )
  {
    // Inclusive tests: for example, a box at x 0 with width 10 and one at x 10 intersect, since 10
    // <= 0 + 10.
    if ((y1 <= y2 + h2)
        && (y2 <= y1 + h1)
        && (x1 <= x2 + w2
            && x2 <= x1 + w1))
    {
      return true;
    } else
      return false;
  }

  void drawComposite(Graphics g, int frame, int destX, int destY, int fishIdx, int familyIdx)
  {
    // Steps through the flat list three entries at a time (part, dx, dy); a list whose length is
    // not a multiple of three would read past its end.
    for (int k = 0; k < partOffsets[familyIdx][frame].length; k += 3)
    {
      // Converts the signed 1-based part number to a row index: both 4 and -4 select row 3.
      int index = Math.abs(partOffsets[familyIdx][frame][k]) - 1;
      if (partOffsets[familyIdx][frame][k] > 0)
      {
        // For example, family 0, frame 0, part 1 draws sourceRects[0][0] = {0,7,10,8} at (destX+7,
        // destY+15).
        drawSprite(g, sourceRects[familyIdx][index][0], sourceRects[familyIdx][index][1], sourceRects[familyIdx][index][2], sourceRects[familyIdx][index][3],
                   destX + partOffsets[familyIdx][frame][k + 1], destY + partOffsets[familyIdx][frame][k + 2], fishImages[fishIdx]
        );
      } else
      {
        // A negative part number draws the same rectangle mirrored. For example, -6 in family 0
        // mirrors sourceRects[0][5].
        drawRegionSprite(g, sourceRects[familyIdx][index][0], sourceRects[familyIdx][index][1], sourceRects[familyIdx][index][2],
                         sourceRects[familyIdx][index][3], destX + partOffsets[familyIdx][frame][k + 1], destY + partOffsets[familyIdx][frame][k + 2]
                         , fishImages[fishIdx]
        );
      }
    }
  }

  // === HELPER DRAW ROUTINES ===============================
  void drawGroundImage(Graphics g, int x, int y, byte idx)
  {
    // y counts up from the bottom of the screen. For example, a 40-pixel-high image with y 0 has
    // its top at 320 - 0 - 40 = 280. No clip is set here, so the clip left by the previous draw
    // still applies.
    g.drawImage(groundImages[idx], x,
                screenHeight - y -
                groundImages[idx].getHeight(), 20);
  }

  void drawCenteredEffect(Graphics g, int centerX, int centerY, byte idx)
  {
    // The clip is exactly the image's box, centred on (centerX, centerY); for odd sizes, integer
    // halving shifts the image half a pixel up and left.
    g.setClip(centerX - effectImages[idx].getWidth() / 2, centerY - effectImages[idx].getHeight() / 2, effectImages[idx].getWidth(), effectImages[idx].getHeight());
    g.drawImage(effectImages[idx],
                centerX - effectImages[idx].getWidth() / 2,
                centerY - effectImages[idx].getHeight() / 2,
                20);
  }

  void drawCharacter(Graphics g, int centerX, int centerY, int state)
  {
    // state is a slot index in characterImages; the slot must be loaded or getWidth throws
    // NullPointerException.
    g.setClip(centerX - characterImages[state].getWidth() / 2, centerY - characterImages[state].getHeight() / 2, characterImages[state].getWidth(),
              characterImages[state].getHeight());
    g.drawImage(characterImages[state],
                centerX - characterImages[state].getWidth() / 2,
                centerY - characterImages[state].getHeight() / 2,
                20);
  }

  /* 海带 */
  void drawSeaweed(Graphics g, int destX, int destY, int variant)
  {
    // The sign of variant selects the orientation: 0 and above draw the image as is, and a
    // negative value draws slot |variant| mirrored. Slot 0 therefore cannot be drawn mirrored.
    if (variant >= 0)
    {
      drawSprite(g, 0, 0, seaweedImages[variant].getWidth(),
            seaweedImages[variant].getHeight(),
            destX, destY, seaweedImages[variant]
      );
    } else
    {
      int abs = Math.abs(variant);
      drawRegionSprite(g, 0, 0, seaweedImages[abs].getWidth(),
                       seaweedImages[abs].getHeight(),
                       destX, destY, seaweedImages[abs]
      );
    }
  }

  // 泡泡
  void drawBubble(Graphics g, int bubbleX, int bubbleY, int offset)
  {
    // offset is a slot index in bubbleImages, not a pixel offset; the bubble is centred on
    // (bubbleX, bubbleY) and clipped to its own box.
    g.setClip(bubbleX - bubbleImages[offset].getWidth() / 2, bubbleY - bubbleImages[offset].getHeight() / 2, bubbleImages[offset].getWidth(),
              bubbleImages[offset].getHeight());
    g.drawImage(bubbleImages[offset],
                bubbleX - bubbleImages[offset].getWidth() / 2,
                bubbleY - bubbleImages[offset].getHeight() / 2,
                20);
  }

  void drawHudIcon(Graphics g, int centerX, int centerY, int idx)
  {
    // Clipped to the icon's own box so that nothing else in the image bleeds past it.
    g.setClip(centerX - uiImages[idx].getWidth() / 2,
              centerY - uiImages[idx].getHeight() / 2,
              uiImages[idx].getWidth(),
              uiImages[idx].getHeight());
    g.drawImage(uiImages[idx],
                centerX - uiImages[idx].getWidth() / 2,
                centerY - uiImages[idx].getHeight() / 2,
                20);
  }

  void drawHudIconAlt(Graphics g, int centerX, int centerY, int idx)
  {
    // Same centring and clipping as drawHudIcon.
    g.setClip(centerX - uiImages[idx].getWidth() / 2,
              centerY - uiImages[idx].getHeight() / 2, uiImages[idx].getWidth(),
              uiImages[idx].getHeight());
    g.drawImage(uiImages[idx],
                centerX - uiImages[idx].getWidth() / 2,
                centerY - uiImages[idx].getHeight() / 2,
                20);
  }

  // === CURSOR / UI WIDGET =================================
  public void drawCursor(Graphics g)
  {

    // Only ticks 1 to 4 draw; any other effectTick value leaves the cursor hidden.
    switch (game.effectTick)
    {
      case 1:
      case 4:
        // The main 35 x 46 block comes from x 16 of uiImages[8]; the 0x3c (60) shift applies to
        // both pieces.
        drawSprite(g, 16, 0, 35, 46, posX, posY + 0x3c, uiImages[8]);
        // Ticks 1 and 4 keep the strip fixed at source column 8.
        drawSprite(g, 8, 0, 8, 42, posX + subOffsetX, posY + subOffsetY + 0x3c, uiImages[8]);
        break;
      case 2:
      case 3:
        drawSprite(g, 16, 0, 35, 46, posX, posY + 0x3c, uiImages[8]);
        // blink: switch source column every third frame
        this.blinkOffset = this.frameCounter % 3 == 0 ? 0 : 8;
        // For example, frameCounter 3 gives column 0 and frameCounter 4 gives column 8, so column
        // 0 shows one frame in three.
        drawSprite(g, this.blinkOffset, 0, 8, 42, posX + subOffsetX, posY + subOffsetY + 0x3c, uiImages[8]);
        break;
    }
  }

  public void drawBanner(Graphics g)
  {
    // The clip spans the full width from y 0x12 (18) down past the bottom of the screen, so the
    // band is clipped again inside drawSprite.
    g.setClip(0, 0x12, 0xf0, 0x140);
    g.setColor(0xffffff);
    // Draws one horizontal third of uiImages[10], taken from source y yOffsets[frameIndex], at the
    // canvas's drainY.
    this.drawSprite(g, 0, this.yOffsets[this.frameIndex], this.uiImages[10].getWidth(), this.uiImages[10].getHeight() / 3, 0, game.drainY, this.uiImages[10]);
  }

  // === TEXT / STRING HELPERS ==============================
  void drawAlignedString(Graphics g, String str, int x, int y, int align
                         , int type
                         , int color
                         )
  {
    g.setColor(color);
    int width = font.stringWidth(str);
    // align uses the Graphics anchor bits: 1 is HCENTER, 4 is LEFT and 8 is RIGHT. The clip box is
    // moved to where the string actually lands, with a fixed height of 20. Any other align keeps
    // the previous clip.
    switch (align)
    {
      case 1:
        g.setClip(x - width / 2, y, width, 20);
        break;
      case 4:
        g.setClip(x, y, width, 20);
        break;
      case 8:
        g.setClip(x - width, y, width, 20);
        break;
    }
    // type is ORed in as the vertical anchor bits, for example 16 for TOP.
    g.drawString(str, x, y, align | type);
  }

  // Renders text with a one-pixel outline.
  public final void drawOutlinedText(Graphics g, String str, int x
                                     , int y
                                     , int borderColor
                                     , int fillColor
                                     , int style
                                     )
  {
    // Read as pairs (edgeOffsets[i], edgeOffsets[i + 4]): (0,-1), (0,1), (-1,0), (1,0). The border
    // is drawn once above, below, left and right of the text.
    byte edgeOffsets[] =
    {
      0, 0, -1, 1,
      -1, 1, 0, 0
    };
    g.setFont(outlineFont);
    g.setColor(borderColor);

    // Style 0 anchors at TOP | LEFT (20), style 1 at TOP | HCENTER (17), and style 2 at TOP | LEFT
    // inside a clip. Any other style sets the font and colour but draws nothing.
    if (style == 0)
    {
      for (int i = 0; i < 4; ++i)
      {
        g.drawString(str, x + edgeOffsets[i], y + edgeOffsets[i + 4], 20);
      }

      // The fill goes last, on top of the four offset copies, so only a one-pixel ring of
      // borderColor shows.
      g.setColor(fillColor);
      g.drawString(str, x, y, 20);
    } else if (style == 1)
    {
      for (int i = 0; i < 4; ++i)
      {
        g.drawString(str, x + edgeOffsets[i], y + edgeOffsets[i + 4], 17);
      }

      g.setColor(fillColor);
      g.drawString(str, x, y, 17);
    } else if (style == 2)
    {
      // The clip is the full width from y 59 to 265 (0x3b + 0xcf), so text scrolled outside that
      // band is hidden. The clip is left in place afterwards.
      g.setClip(0, 0x3b, 0xf0, 0xcf);
      for (int i = 0; i < 4; ++i)
      {
        g.drawString(str, x + edgeOffsets[i], y + edgeOffsets[i + 4], 20);
      }

      g.setColor(fillColor);
      g.drawString(str, x, y, 20);
    }
  }

  // === MISC HELPERS / POSITION CLAMP ======================
  int percentOf(int partial, int whole)
  {
    // Truncates toward zero: 3 of 12 gives 25 and 1 of 3 gives 33. whole must not be 0
    // (ArithmeticException), and partial * 100 overflows int when partial is above about 21
    // million.
    return (partial * 100) / whole;
  }

  // Keeps the target position within the screen bounds (240 x 320).
  void clampPosition()
  {
    // Uses character image 2 when image 0 is not loaded.
    int baseWidth = characterImages[0] == null
        ? characterImages[2].getWidth()
        : characterImages[0].getWidth();
    // Rounds half the size up. For example, a width of 31 gives 16, so targetX stays within
    // 16..224. Either character slot 0 or slot 2 must be loaded, or this throws
    // NullPointerException.
    int halfWidth = (baseWidth + 1) / 2;
    int baseHeight = characterImages[0] == null
        ? characterImages[2].getHeight()
        : characterImages[0].getHeight();
    int halfHeight = (baseHeight + 1) / 2;

    // Horizontal clamp
    if (game.targetX < halfWidth)
    {
      // The target is snapped onto the limit, not rejected, so the character's box stays fully on
      // screen.
      game.targetX = halfWidth;
    } else if (game.targetX > screenWidth - halfWidth)
    {
      game.targetX = screenWidth - halfWidth;
    }

    // Vertical clamp
    if (game.targetY < halfHeight)
    {
      // With a height of 40, for example, halfHeight is 20 and targetY is held within 20..300.
      game.targetY = halfHeight;
    } else if (game.targetY > screenHeight - halfHeight)
    {
      game.targetY = screenHeight - halfHeight;
    }
  }
}
