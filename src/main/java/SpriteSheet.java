import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *  Sprite sheets
 */
public class SpriteSheet {
   protected int[] offsetX;
   protected int[] offsetY;
   protected int[] frameIndex;
   public int rows;
   public int width;
   private int frameHeight;
   Image image;

   SpriteSheet(Image image, int frameHeight, int offsets) {
      this.frameHeight = frameHeight;
      this.rows = image.getHeight() / frameHeight;
      this.width = image.getWidth();
      this.image = image;
      this.offsetX = new int[offsets];
      this.offsetY = new int[offsets];
      this.frameIndex = new int[offsets];
   }

   int getFrameIndex(int index) {
      return this.frameIndex[index];
   }

   int getFrameHeight() {
      return this.frameHeight;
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

   void setFrameIndex(int frameIndex, int sizeIndex) {
      this.frameIndex[sizeIndex] = frameIndex % this.frameHeight;
   }

   void setOffset(int offsetX, int offsetY, int sizeIndex) {
      this.offsetX[sizeIndex] = offsetX;
      this.offsetY[sizeIndex] = offsetY;
   }

   void addOffset(int offsetX, int offsetY, int sizeIndex) {
      this.offsetX[sizeIndex] += offsetX;
      this.offsetY[sizeIndex] += offsetY;
   }

   void draw(Graphics g, int frameIndex, int sizeIndex, int x, int y) {
      g.setClip(x, y, this.width, this.rows);
      g.drawImage(this.image, x, y - sizeIndex * this.rows, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, 128, 160);
   }
}
