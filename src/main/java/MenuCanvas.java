import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * MenuCanvas is the full-screen start menu with two items, Play and Exit, chosen with up/down and
 * fire or by a tap on an item. While it is shown its own thread repaints it; stopMenu ends that
 * loop and showing the menu again starts it.
 */
public class MenuCanvas extends Canvas implements Runnable {

  private static final String[] ITEMS = {"Play", "Exit"};
  Image footerImage;
  int footerX;
  int footerHeight;
  int lineHeight = 16;
  private ParkingHero midlet;
  private int selected = 0;
  private int itemTop = 260;
  private int itemHeight = 60;
  private Thread menuThread;

  public MenuCanvas(ParkingHero midlet) {
    this.midlet = midlet;
    setFullScreenMode(true);
    try {
      footerImage = Image.createImage("/footer.png");
      footerHeight = footerImage.getHeight();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
    footerX = getWidth() / 2;
  }

  /**
   * Draws text in the Graphics' current font and colour. lineHeight and n belong to the bitmap
   * font of the board's calls; the system font needs neither.
   */
  public static void drawText(Graphics g, String text, int x, int y, int anchor,
      int lineHeight, int n) {
    g.drawString(text, x, y, anchor);
  }

  public void stopMenu() {
    menuThread = null;
  }

  protected void showNotify() {
    menuThread = new Thread(this);
    menuThread.start();
  }

  public void run() {
    while (menuThread == Thread.currentThread()) {
      repaint();
      try {
        Thread.sleep(100);
      } catch (InterruptedException ex) {
        return;
      }
    }
  }

  public void paint(Graphics g) {
    g.setColor(40, 60, 90);
    g.fillRect(0, 0, getWidth(), getHeight());
    for (int i = 0; i < ITEMS.length; i++) {
      int y = itemTop + i * itemHeight;
      if (i == selected) {
        g.setColor(230, 190, 40);
        g.fillRect(footerX - 80, y, 160, itemHeight - 10);
        g.setColor(23, 23, 23);
      } else {
        g.setColor(255, 255, 255);
      }
      drawText(g, ITEMS[i], footerX, y + (itemHeight - 10 - lineHeight) / 2,
          Graphics.TOP | Graphics.HCENTER, lineHeight, 1);
    }
    g.drawImage(footerImage, footerX, getHeight() - footerHeight, Graphics.TOP | Graphics.HCENTER);
  }

  protected void keyPressed(int keyCode) {
    int action = getGameAction(keyCode);
    if (keyCode == KEY_NUM2 || action == UP) {
      selected = (selected + ITEMS.length - 1) % ITEMS.length;
    } else if (keyCode == KEY_NUM8 || action == DOWN) {
      selected = (selected + 1) % ITEMS.length;
    } else if (keyCode == KEY_NUM5 || action == FIRE) {
      choose();
    }
    repaint();
  }

  protected void pointerPressed(int x, int y) {
    int item = (y - itemTop) / itemHeight;
    if (y >= itemTop && item < ITEMS.length && Math.abs(x - footerX) <= 80) {
      selected = item;
      choose();
    }
  }

  private void choose() {
    if (selected == 0) {
      midlet.play();
    } else {
      midlet.exit();
    }
  }
}
