import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * ParkingHero is the MIDlet that the phone starts. It holds the menu, the board and the saved
 * progress, and switches the display between the menu and the board.
 */
public class ParkingHero extends MIDlet {

  MenuCanvas menuCanvas;
  ParkingBoardCanvas boardCanvas;
  ProgressStore progress;
  int screenWidth;
  int screenHeight;
  boolean soundEnabled = true;
  /**
   * The 1-based level that Play opens.
   */
  int currentLevel;

  protected void startApp() {
    // The phone calls startApp again when it resumes a paused MIDlet; the screens are built once.
    if (menuCanvas != null) {
      return;
    }
    progress = new ProgressStore();
    currentLevel = progress.savedLevel == 0 ? 1 : progress.savedLevel;
    menuCanvas = new MenuCanvas(this);
    boardCanvas = new ParkingBoardCanvas(this);
    screenWidth = boardCanvas.getWidth();
    screenHeight = boardCanvas.getHeight();
    showMenu();
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    menuCanvas.stopMenu();
  }

  public void showMenu() {
    Display.getDisplay(this).setCurrent(menuCanvas);
  }

  public void play() {
    boardCanvas.startLevel(currentLevel);
    Display.getDisplay(this).setCurrent(boardCanvas);
  }

  public void exit() {
    destroyApp(true);
    notifyDestroyed();
  }

  /**
   * The phone's feedback for a grabbed piece (5) and a completed level (3): a vibration of n
   * tenths of a second.
   */
  public void startEffect(int n) {
    Display.getDisplay(this).vibrate(n * 100);
  }

  public void stopEffect(int n) {
    Display.getDisplay(this).vibrate(0);
  }
}
