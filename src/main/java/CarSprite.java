import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated picture on the race screen. Frame i is cell i of the grid of columns by rows that
 * cuts frames[i]; a grid of one cell is the whole image. A sequence entry is a frame number plus
 * the DirectGraphics flip flags, so {0, FLIP_HORIZONTAL, FLIP_VERTICAL} is frame 0 plain, mirrored
 * and upside down.
 */
public class CarSprite {
  GameCanvas canvas;
  Image[] frames;
  int[] frameWidths;
  int[] frameHeights;
  int[] frameCols;
  int[] frameRows;
  int frame;
  int x, y;
  int[] sequence;
  int sequenceIndex;
  boolean looping;
  int frameDelay = 1;
  int frameCounter;
  int scrollOffset;
  private int flips;

  public CarSprite(GameCanvas canvas) {
    this.canvas = canvas;
  }

  void setFrames(Image[] images, int[] widths, int[] heights, int[] cols, int[] rows, int[] delays) {
    frames = images;
    frameWidths = widths;
    frameHeights = heights;
    frameCols = cols;
    frameRows = rows;
    frame = 0;
    sequenceIndex = 0;
  }

  void setFrames(Image image, int width, int height, int cols, int rows, int delay) {
    setFrames(new Image[] { image }, new int[] { width }, new int[] { height }, new int[] { cols },
              new int[] { rows }, new int[] { delay });
  }

  void setSequence(int[] seq, int delay) {
    sequence = seq;
    frameDelay = delay;
    sequenceIndex = 0;
  }

  int getWidth() {
    return frameWidths[frame];
  }

  int getHeight() {
    return frameHeights[frame];
  }

  /** Moves steps entries on in the sequence, wrapping round, and takes that entry's frame. */
  private void advance(int steps) {
    sequenceIndex = (sequenceIndex + steps) % sequence.length;
    frame = sequence[sequenceIndex] & (DirectGraphics.FLIP_HORIZONTAL - 1);
    flips = sequence[sequenceIndex] - frame;
  }

  /** A looping sprite moves one sequence entry on every frameDelay draws. */
  void draw(Graphics g) {
    if (looping && sequence != null) {
      if (++frameCounter >= frameDelay) {
        frameCounter = 0;
        advance(1);
      }
    } else {
      flips = 0;
    }
    drawFrame(g);
  }

  /** Moves the sequence on by scrollOffset entries, so the road rolls with the car's speed. */
  void drawScrolled(Graphics g) {
    advance(scrollOffset);
    drawFrame(g);
  }

  private void drawFrame(Graphics g) {
    if (flips != 0) {
      DirectUtils.getDirectGraphics(g).drawImage(frames[frame], x, y, Graphics.TOP | Graphics.LEFT, flips);
      return;
    }
    int cell = frame % (frameCols[frame] * frameRows[frame]);
    int w = frameWidths[frame];
    int h = frameHeights[frame];
    g.drawRegion(frames[frame], (cell % frameCols[frame]) * w, (cell / frameCols[frame]) * h, w, h,
                 0, x, y, Graphics.TOP | Graphics.LEFT);
  }
}
