/*
 * Each test first reaches a known screen through showMenu or play, then sends events through
 * phone() and reads the board canvas's private fields and methods by reflection. The static midlet
 * reference is shared by all tests and is set again by awaitMenu whenever Exit ends the MIDlet and
 * startAgain starts a new one. After each event, sync flushes the phone's event queue; await then
 * polls a condition for up to ten seconds, because the MIDlet runs on the emulator's own threads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;

/**
 * Runs ParkingHero on MicroEmulator's headless phone (a 360x640 touch device, RMS in memory) and
 * drives it with the key codes and pointer events that the phone sends.
 */
public class ParkingHeroTest {

  // Solutions as one-cell moves: the head's column and row, then L, R, U or D.
  private static final String LEVEL_1 = "00R 02U 04U 14U 24R 34R 32D 30D 10R 25L 15L 33D 43L 33L 40D"
      + " 20R 30R 31U 12R 13U 12U 23L 34U 11U 22L 33U 44L 34L 41D 42D 24L 32D 12R 22R 32R";
  private static final String LEVEL_100 = "00R 40D 50D 51D 52D 01R 02U 01U 12D 22L 30D 10R 20R 30R"
      + " 31D 11R 12L 23U 34L 41D 21R 31R 32U 31U 22U 21U 02R 12R 35L 42D 22R 32R";
  /**
   * Replaced by awaitMenu after each restart, so a test must read it after startAgain rather than
   * keep an older instance.
   */
  private static ParkingHero midlet;

  @BeforeClass
  public static void startPhone() throws Exception {
    // RMS in memory means every run starts with an empty store, which is why level 1 is expected
    // below.
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
        "--resizableDevice", "360", "640", "ParkingHero"});
    awaitMenu();
    assertEquals("level 1 when nothing is saved", 1, midlet.currentLevel);
  }

  @Test
  public void startShowsMenuAndPlayOpensSavedLevel() throws Exception {
    // startApp reads the store only when the screens are first built, so the saved 7 reaches
    // currentLevel only after Exit and a fresh start.
    ProgressStore store = new ProgressStore();
    store.savedLevel = 7;
    store.save();
    showMenu();
    ParkingHero ended = midlet;
    // The menu rows start at y 260 and are 60 high, so y 340 gives (340 - 260) / 60 = 1, which is
    // Exit; x 180 is the centre of the 360-wide screen.
    phone().pointerPressed(180, 340); // Exit
    startAgain(ended);
    // (280 - 260) / 60 = 0 selects Play.
    tap(180, 280); // Play
    await(() -> display().getCurrent() == midlet.boardCanvas);
    assertEquals(7, field("level"));
    assertEquals(0, field("moveCount"));
  }

  @Test
  public void keypadMovesCursorAndSlidesGrabbedPiece() throws Exception {
    play(1);
    // Each triple is a key code, then the expected cursor column and row. Starting at (0, 0), the
    // first four codes walk a square back to the origin; the keypad digits '6', '8', '4' and '2'
    // walk the same square, so the fire below starts at (0, 0).
    int[][] steps = {{-4, 1, 0}, {-2, 1, 1}, {-3, 0, 1}, {-1, 0, 0}, {54, 1, 0}, {56, 1, 1},
        {52, 0, 1}, {50, 0, 0}};
    for (int[] step : steps) {
      key(step[0]);
      assertEquals(step[1], field("cursorCol"));
      assertEquals(step[2], field("cursorRow"));
    }
    key(-5); // fire grabs the 'cd' car at (0, 0)
    assertEquals(true, field("pieceSelected"));
    key(-4);
    // The board is indexed by column, then row.
    assertEquals(3, board()[1][0]);
    assertEquals(0, board()[0][0]);
    assertEquals(1, field("moveCount"));
    // Key code 53 is '5', which lets go of the held piece.
    key(53);
    assertEquals(false, field("pieceSelected"));
  }

  @Test
  public void tapGrabsAndDragSlidesOneCell() throws Exception {
    play(1);
    // Cell centres are 53 pixels apart, so 27 is just over half a cell, 26.5, and the drag moves
    // the piece one cell.
    drag(0, 0, 'R', 27);
    assertEquals(true, field("pieceSelected"));
    assertEquals(3, board()[1][0]);
    assertEquals(1, field("moveCount"));
    drag(1, 0, 'L', 26); // half a cell is not enough
    assertEquals(3, board()[1][0]);
  }

  @Test
  public void solvingLevelOneShowsBoxThenOpensAndSavesLevelTwo() throws Exception {
    play(1);
    solve(LEVEL_1);
    // The pause lets the level-complete box (state 7) appear before it changes back to play (state
    // 4) on level 2.
    Thread.sleep(300);
    assertEquals("level-complete box", 7, screenState());
    await(() -> screenState() == 4 && (Integer) field("level") == 2);
    // A new ProgressStore reads the record that the board saved.
    assertEquals(2, new ProgressStore().savedLevel);
  }

  @Test
  public void backReturnsToMenuAndPlayRestartsTheLevel() throws Exception {
    play(1);
    drag(0, 0, 'R', 30);
    key(-7);
    await(() -> display().getCurrent() == midlet.menuCanvas);
    play(1);
    assertEquals(0, field("moveCount"));
    assertEquals(3, board()[0][0]);
    // A tap at the lower right of the screen, on the BACK label.
    tap(300, 630); // BACK
    await(() -> display().getCurrent() == midlet.menuCanvas);
  }

  @Test
  public void clockAdvancesWhileBoardIsShown() throws Exception {
    play(1);
    await(() -> (Integer) field("seconds") >= 1);
  }

  @Test
  public void countersFooterAndBackShowWhileCarStripsPass() throws Exception {
    play(1);
    Field seconds = ParkingBoardCanvas.class.getDeclaredField("seconds");
    seconds.setAccessible(true);
    seconds.set(midlet.boardCanvas, 5); // a strip of cars passes in seconds 1 to 59
    Image screen = Image.createImage(360, 640);
    midlet.boardCanvas.paint(screen.getGraphics());
    // The area at the top right where the move counter is drawn must hold dark text pixels.
    assertTrue("Move : 0", hasDark(screen, 270, 16, 90, 16));
    assertTrue("BACK", hasDark(screen, 295, 620, 50, 16));
    int[] footer = new int[1];
    screen.getRGB(footer, 0, 1, 10, 635, 1, 1);
    // The alpha byte is masked off because getRGB returns ARGB.
    assertEquals(0xDCDCE6, footer[0] & 0xFFFFFF);
  }

  @Test
  public void lastLevelShowsCongratulationUntilBack() throws Exception {
    play(100);
    solve(LEVEL_100);
    Thread.sleep(1000);
    assertEquals(7, screenState());
    assertEquals(100, field("level"));
    key(-7);
    await(() -> display().getCurrent() == midlet.menuCanvas);
  }

  @Test
  public void exitFromMenuEndsMidlet() throws Exception {
    showMenu();
    ParkingHero ended = midlet;
    // The menu starts on Play, so one step down selects Exit.
    key(-2);
    // A bare press is enough here, because it ends this MIDlet and startAgain does the waiting.
    phone().keyPressed(-5);
    startAgain(ended);
  }

  @Test
  public void refusedMovesLeaveBoardAsItWas() throws Exception {
    play(1);
    // Level 1: 'cd' at (4, 3), 'efg' at (2, 5), 'hi' at (0, 4), 'jkl' at (4, 0).
    int[][] moves = {{4, 3, Canvas.LEFT}, {4, 3, Canvas.RIGHT}, {4, 3, Canvas.UP},
        {2, 5, Canvas.LEFT}, {2, 5, Canvas.DOWN}, {0, 4, Canvas.DOWN}, {0, 4, Canvas.UP},
        {0, 4, Canvas.RIGHT}, {4, 0, Canvas.UP}, {4, 0, Canvas.DOWN}, {4, 0, Canvas.LEFT}};
    for (int[] move : moves) {
      // The tap grabs the piece under the given cell; movePiece is then called directly so its
      // boolean result can be checked.
      tap(44 + 53 * move[0], 203 + 53 * move[1]);
      int[][] before = copy(board());
      assertFalse(movePiece(move[2]));
      assertArrayEquals(before, board());
      assertEquals(0, field("moveCount"));
    }
  }

  @Test
  public void tapOffBoardOrOnEmptyCellGrabsNothing() throws Exception {
    play(1);
    int[][] taps = {{150, 203}, {5, 100}, {350, 203}};
    for (int[] point : taps) {
      // Each probe tap starts with a piece grabbed at (0, 0), so the tap that follows must be seen
      // to drop it.
      tap(44, 203);
      assertEquals(true, field("pieceSelected"));
      tap(point[0], point[1]);
      assertEquals(false, field("pieceSelected"));
    }
  }

  @Test
  public void withoutPointerMotionLevelEndsOnlyAtColumnFive() throws Exception {
    play(1);
    int[][] board = board();
    for (int[] column : board) {
      java.util.Arrays.fill(column, 0);
    }
    // Only one two-cell piece remains, in columns 3 and 4 of row 2.
    board[3][2] = 1;
    board[4][2] = 2;
    tap(44 + 53 * 3, 203 + 53 * 2);
    Field motion = DeviceImpl.class.getDeclaredField("hasPointerMotionEvents");
    motion.setAccessible(true);
    // The device now reports no drag events, which is the case this test covers.
    motion.set(DeviceFactory.getDevice(), false);
    try {
      assertTrue(movePiece(Canvas.RIGHT));
      assertEquals(4, screenState());
      // The first move right keeps play going (state 4); the second ends the level and shows the
      // box.
      assertTrue(movePiece(Canvas.RIGHT));
      assertEquals(7, screenState());
    } finally {
      // Restored in finally, so later tests still have drag events even when an assertion fails.
      motion.set(DeviceFactory.getDevice(), true);
    }
    // Waits for play to resume, so the next test starts from a playable board.
    await(() -> screenState() == 4);
  }

  private static void startAgain(ParkingHero ended) throws Exception {
    // A new instance may only be started once the emulator has let go of the ended one.
    await(() -> MIDletBridge.getCurrentMIDlet() != ended);
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    awaitMenu();
  }

  private static void awaitMenu() throws Exception {
    await(() -> MIDletBridge.getCurrentMIDlet() instanceof ParkingHero
        && display().getCurrent() instanceof MenuCanvas);
    midlet = (ParkingHero) MIDletBridge.getCurrentMIDlet();
  }

  private static Display display() {
    return Display.getDisplay(MIDletBridge.getCurrentMIDlet());
  }

  private static DisplayAccess phone() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  private static void showMenu() throws Exception {
    if (display().getCurrent() != midlet.menuCanvas) {
      // On the board, key -7 (BACK) returns to the menu.
      key(-7);
    }
  }

  private static void play(int level) throws Exception {
    showMenu();
    // Setting currentLevel directly lets Play open any level without going through the store.
    midlet.currentLevel = level;
    tap(180, 280);
    await(() -> display().getCurrent() == midlet.boardCanvas && (Boolean) field("shown"));
  }

  /**
   * Presses and releases a key, then waits until the board has acted on it (three paints later).
   */
  private static void key(int keyCode) throws Exception {
    phone().keyPressed(keyCode);
    phone().keyReleased(keyCode);
    sync();
    // The wait also stops when the key has switched away from the board, since keyHeld is then
    // never cleared.
    await(() -> display().getCurrent() != midlet.boardCanvas || !(Boolean) field("keyHeld"));
  }

  private static void tap(int x, int y) throws Exception {
    phone().pointerPressed(x, y);
    phone().pointerReleased(x, y);
    sync();
  }

  private static void drag(int col, int row, char direction, int distance) throws Exception {
    int x = 44 + 53 * col;
    int y = 203 + 53 * row;
    phone().pointerPressed(x, y);
    x += direction == 'R' ? distance : direction == 'L' ? -distance : 0;
    y += direction == 'D' ? distance : direction == 'U' ? -distance : 0;
    phone().pointerDragged(x, y);
    phone().pointerReleased(x, y);
    sync();
  }

  private static void solve(String moves) throws Exception {
    for (String move : moves.split(" ")) {
      // Each move holds the head's column digit, row digit and direction; a 30-pixel drag is more
      // than half of a 53-pixel cell.
      drag(move.charAt(0) - '0', move.charAt(1) - '0', move.charAt(2), 30);
    }
  }

  /**
   * Waits until the phone's event queue has delivered everything sent before.
   */
  private static void sync() throws Exception {
    CountDownLatch done = new CountDownLatch(1);
    // callSerially runs only after the events queued before it, so the countdown shows that the
    // queue has been drained.
    display().callSerially(done::countDown);
    assertTrue(done.await(5, TimeUnit.SECONDS));
  }

  private static void await(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.call()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  private static Object field(String name) throws Exception {
    Field field = ParkingBoardCanvas.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(midlet.boardCanvas);
  }

  private static int screenState() throws Exception {
    return (Integer) field("screenState");
  }

  private static int[][] board() throws Exception {
    return (int[][]) field("board");
  }

  private static int[][] copy(int[][] board) {
    // Each column is cloned, because the board's arrays are changed in place and a shallow copy
    // would change with them.
    int[][] copy = new int[6][];
    for (int col = 0; col < 6; col++) {
      copy[col] = board[col].clone();
    }
    return copy;
  }

  private static boolean movePiece(int direction) throws Exception {
    Method move = ParkingBoardCanvas.class.getDeclaredMethod("movePiece", int.class);
    move.setAccessible(true);
    return (Boolean) move.invoke(midlet.boardCanvas, direction);
  }

  private static boolean hasDark(Image screen, int x, int y, int w, int h) {
    int[] pixels = new int[w * h];
    screen.getRGB(pixels, 0, w, x, y, w, h);
    for (int pixel : pixels) {
      // Only the blue byte is tested; a value under 80 counts as dark.
      if ((pixel & 0xFF) < 80) {
        return true;
      }
    }
    return false;
  }
}
