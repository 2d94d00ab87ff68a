/*
 * Holds one image of equal-height frames stacked vertically, plus per-sprite offset and
 * frame-index arrays that callers set and read by sprite index. draw shows one frame by clipping
 * to a single frame cell and shifting the whole image up. It then resets the clip to a 128 by 160
 * area.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *  A sprite sheet: frames stacked in one image, with an offset and a frame for each sprite
 */
public class SpriteSheet {
   protected int[] offsetX;
   protected int[] offsetY;
   protected int[] frameIndex;
   public int rows;
   public int width;
   private int frameCount;
   Image image;

   SpriteSheet(Image image, int frameCount, int offsets) {
      this.frameCount = frameCount;
      // Frame height comes from integer division, so a 100-pixel image with 4 frames gives 25. A
      // frameCount of 0 throws ArithmeticException.
      this.rows = image.getHeight() / frameCount;
      this.width = image.getWidth();
      this.image = image;
      this.offsetX = new int[offsets];
      this.offsetY = new int[offsets];
      this.frameIndex = new int[offsets];
   }

   int getFrameIndex(int index) {
      return this.frameIndex[index];
   }

   int getFrameCount() {
      return this.frameCount;
   }

   int getOffsetX(int index) {
      return this.offsetX[index];
   }

   int getOffsetY(int index) {
      return this.offsetY[index];
   }

   public int getRows() {
      return this.rows;
   }

   public int getWidth() {
      return this.width;
   }

   void setFrameIndex(int frameIndex, int spriteIndex) {
      // Wraps the frame number, so 5 with 4 frames stores 1. Java's % keeps the sign, so -1 stays
      // -1.
      this.frameIndex[spriteIndex] = frameIndex % this.frameCount;
   }

   void setOffset(int offsetX, int offsetY, int spriteIndex) {
      this.offsetX[spriteIndex] = offsetX;
      this.offsetY[spriteIndex] = offsetY;
   }

   void addOffset(int offsetX, int offsetY, int spriteIndex) {
      this.offsetX[spriteIndex] += offsetX;
      this.offsetY[spriteIndex] += offsetY;
   }

   void draw(Graphics g, int spriteIndex, int frame, int x, int y) {
      g.setClip(x, y, this.width, this.rows);
      // Frame n is drawn n frame heights higher, so with 25-pixel rows frame 2 goes to y - 50 and
      // only that frame falls inside the clip.
      g.drawImage(this.image, x, y - frame * this.rows, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, 128, 160);
   }
}
