/*
 * Runs a six-by-six sliding-car puzzle screen. loadBoard fills board and initialBoard from a level
 * string. Key and pointer handlers pick up a car and call movePiece to shift its cells, and paint
 * redraws the board, the clock, the background traffic and a hand cursor. A thread started by
 * startLevel loops on the static screenState: during play (state 4) it ticks the clock and
 * requests repaints, and after a win (state 7) it records progress. keyPressed only records the
 * action, and drawGame performs the move on a later paint, while pointer drags move pieces
 * straight from the event handlers. Slide animation, sound gating and the hand share animOffset,
 * lastMoveCol/lastMoveRow and the moving flags that movePiece sets and drawPiece and drawCursor
 * consume.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * ParkingBoardCanvas renders the parking-board sliding puzzle and drives the
 * main game loop.
 *
 * <p>The board layout is stored in {@link #levelLayouts}, where each character
 * maps to a car type, while {@link #board} and {@link #initialBoard} track the
 * live and starting positions for each level. Input is processed via key and
 * pointer events, and the game advances one frame per paint cycle.
 */
public class ParkingBoardCanvas extends Canvas implements Runnable {

  int screenMode;
  private long startOffset = 6L;
  private int clockPadding = 0;
  private int extraCounter = 0;
  private int hours = 0;
  private int minutes = 0;
  private int seconds = 0;
  private boolean skipIntro = false;
  private boolean keepCache = true;
  private boolean isPlaying = false;
  private boolean showHints = true;
  public int menuIndex = 0;
  private int pendingAction = 0;
  /**
   * Live grid indexed [col][row]. 0 is empty. 1–2 and 3–4 are two-cell horizontal cars and 5–6–7 a
   * three-cell one, with the head on the left. 8–9 and 10–11–12 are vertical cars with the head at
   * the top. Car 1 is the one whose exit ends the level.
   */
  private int[][] board;
  /**
   * Starting grid, written by loadBoard together with board. movePiece changes only board.
   */
  private int[][] initialBoard;
  private int level;
  private int levelCounter = 1;
  /**
   * Counts moves that passed movePiece's checks. resetLevel zeroes it, the header shows it, and
   * the run loop records a finished level only when it is above zero.
   */
  private int moveCount;
  /**
   * True while a car is picked up. movePiece acts only when it is set, and it then expects
   * targetCol/targetRow to name the car's head cell.
   */
  private boolean pieceSelected;
  private int targetCol;
  private int targetRow;
  /**
   * Cursor cell. moveCursor keeps it within 0–5, and movePiece shifts it with the car so it stays
   * on the same part of that car.
   */
  private int cursorCol;
  private int cursorRow;
  /**
   * Highest level the run loop has recorded. It starts at 0 for each new canvas.
   */
  private int bestLevel;
  private int[] stepWidths = {14, 6, 10, 10, 9, 10, 9, 10, 10, 10, 4};
  /**
   * Each entry is the running sum of the stepWidths entries before it, e.g. 14 + 6 = 20. The last
   * entry, 102, is the total of all eleven widths.
   */
  private int[] cumulativeSteps = {0, 14, 20, 30, 40, 49, 59, 68, 78, 88, 98, 102};
  private int touchX = 0;
  private int touchY = 0;
  private int previousScreen = 0;
  private static int frameCounter;
  /**
   * Last level number. paint compares level with it to choose between the level-complete and win
   * overlays, and setState(7) uses it to choose the soft keys.
   */
  private int maxLevel;
  /**
   * Picker value for state 10. Keys keep it within 0–99, and setState(10) resets it to 0 when it
   * is negative or at least maxLevel − 1.
   */
  private int sliderValue;
  private int menuPending = 0;
  private int levelEndFlag = 0;
  private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
  /**
   * Set once the run loop has handled a finished level, so that bookkeeping runs only once.
   * resetLevel clears it.
   */
  private boolean bestRecorded;
  /**
   * Screen that both paint and run switch on: 4 is play and 7 the level-complete overlay, while 1
   * and 10 are only repainted at slower rates. It is static, so all instances share one value.
   */
  private static int screenState = 4;
  private ParkingHero midlet;
  ProgressStore progress;
  /**
   * Time base for the clock. startLevel sets it to now, and the run loop moves it up to now each
   * time it counts a second.
   */
  long lastTickTime;
  long currentTime;
  long elapsedTime;
  /**
   * Paints left before drawLevelComplete moves on. The run loop sets it back to 15 on every pass
   * during play.
   */
  public int pauseFrames = 15;
  public int timeLimit = 200;
  /**
   * Paints still to wait before a held key acts. keyPressed sets 3 and drawGame counts it down
   * while keyHeld is set. At 0 the key acts on every paint until it is released.
   */
  public int keyDelay = 1;
  public int repeatCount = 3;
  public int cursorStep = 1;
  public int animStep = 1;
  private int animIndex = 0;
  private boolean showDebug = false;
  private boolean inHelp = false;
  private boolean isPaused = false;
  /**
   * Old head cell of the last moved car. drawPiece uses it to find the car's new head beside it.
   */
  private int lastMoveRow;
  private int lastMoveCol;
  /**
   * Slide progress in pixels, shared by drawPiece and drawCursor. movePiece starts it at 17, and
   * each animated paint adds 17 until it reaches 53 or more, when it drops back to 0.
   */
  private int animOffset;
  private int spareCounter = 0;
  boolean movingUp;
  boolean movingDown;
  boolean movingLeft;
  boolean movingRight;
  boolean upHandShown;
  boolean downHandShown;
  boolean leftHandShown;
  boolean rightHandShown;
  boolean pieceMoved;
  boolean moveRejected;
  boolean handReset = true;
  boolean soundActive = false;
  boolean movedLeft;
  boolean movedRight;
  boolean wentUp;
  boolean wentDown;
  /**
   * Phase fields that drawPiece sets while a car slides: 1 for car 1, 2 for car 3, 3 for car 5, 4
   * for car 8 and 5 for car 10. They change to another value when the slide ends. movePiece does
   * not reset the sound while a matching horizontal or vertical field holds its sliding value.
   */
  int smallCarPhase;
  int smallCarAltPhase;
  int longCarPhase;
  int verticalCarPhase;
  int verticalCarExtraPhase;
  boolean movingUpHand = false;
  boolean movingLongUpHand = false;
  boolean movingDownHand = true;
  boolean movingLongDownHand = true;
  boolean movingLeftHand = true;
  boolean movingLongLeftHand = true;
  /**
   * Set by a key press during play. drawGame keeps acting on gameAction while it stays set.
   */
  boolean keyHeld;
  /**
   * Set by movePiece when the level is won, so that keys and drags stop moving cars. resetLevel
   * clears it.
   */
  boolean inputLocked;
  boolean keyReleasedFlag;
  boolean keyRepeatedFlag;
  /**
   * Lets drawLevelComplete start its sound once per level. resetLevel sets it again.
   */
  boolean levelSoundPending = true;
  public int gameAction;
  boolean shown;
  boolean bonusPending;
  boolean leftAnimationActive = true;
  boolean rightAnimationActive = true;
  /**
   * Set by movePiece when a new slide may sound. The first animated drawPiece paint plays the
   * sound and clears it.
   */
  private boolean soundPending = true;
  int lineHeight = 16;
  int hoursX = 28;
  int hoursY = 16;
  int minutesX = 50;
  int minutesY = 16;
  int secondsX = 75;
  int secondsY = 16;
  int levelX = 150;
  int levelY = 16;
  int moveX = 270;
  int moveY = 16;
  int backX = 295;
  int backY = 620;
  int backTapMinX = 200;
  int menuTapMaxX = 40;
  int tapMinY = 620;
  int leftAnimX = 10;
  int rightAnimX = 10;
  int leftAnimY = 50;
  int rightAnimY = 110;
  int animCarWidth = 119;
  int animCarHeight = 45;
  int boardTop = 35;
  int menuMinY = 200;
  int titleY = 68;
  int transitionTimer = 160;
  int slideOffset = 160;
  int bonusCounter = 0;
  int statusY = 18;
  int levelCountX = 90;
  int levelCountY = 60;
  int handOffsetX = 8;
  int handOffsetY = 8;
  int grabHandX = 8;
  int grabHandY = 8;
  int idleHandX = 8;
  int idleHandY = 8;
  /**
   * Set by selectCell from the touched cell: 1 for horizontal codes 1–7, 2 for vertical codes 8–12
   * and 0 for an empty cell. pointerDragged and pointerReleased act only along this axis.
   */
  private int dragAxis;
  private boolean dragActive;
  private boolean dragCommitted;
  private int dragSteps;
  private int boardVariant = 1;
  private int levelZoneX = 71;
  private int levelZoneY = 15;
  private int levelsZone = 2;
  private int winX = 20;
  private int winWidth = 315;
  private int winHeight = 92;
  private int boxX = 18;
  private int boxWidth = 318;
  private int boxHeight = 92;
  int dragStartX;
  int dragStartY;
  int releaseX;
  int pressX;
  int releaseY;
  int pressY;
  boolean isLoading = false;
  int pausedTicks = 0;
  /**
   * Started by startLevel, which creates it only while this field is null.
   */
  Thread gameThread;
  /**
   * Indexed by leftSoftKey and rightSoftKey. drawSoftKeys treats index 0 as no label.
   */
  protected String[] softKeyLabels = {" ", "Select", "Ok", "Cancel", "Play", "", "Prev", "", "Back", "", "Switch"};
  private int leftSoftKey = 0;
  private int rightSoftKey = 0;
  Image levelCompletedImage = null;
  Image helpImage = null;
  Image congratulationImage = null;
  /**
   * Static image fields survive across levels and instances. loadImages fills only those still
   * null, and releaseImages clears them.
   */
  private static Image boardImage = null;
  private static Image[] carImages = null;
  private static Image handEmptyImage = null;
  private static Image handGrabImage = null;
  private static Image carSheet = null;
  private static Image boxImage = null;
  int[][] initialCarPositions = {{2, 100, 0}, {2, 170, 0}, {2, 240, 0}, {60, 270, 1}, {160, 270, 1}, {200, 100, 2},
      {200, 182, 2}, {200, 240, 2}, {60, 75, 3}, {160, 75, 3}};
  private int spareCounterA = 0;
  private int spareCounterB = 0;
  /**
   * Scratch values for the cell that drawPiece is drawing.
   */
  int cellX;
  int cellY;
  int cellValue;
  // One 36-character layout per level, read row by row; letters are car parts, '0' is an empty cell.
  private String[] levelLayouts = {"cd0hj0000ik0habhl0i00icdhhcd00iiefg0", "00hefgcdihhj0abiik0efghl0cdhi0000icd",
      "hcdcd0i0hefgabi0jj0000kk0hcdll0icdcd", "cdh00jcdi0hkhhabilii0h00hh0icdii0000",
      "efgh00hhjicdiikabhh0lcdii00hcd000icd", "hefgh0i0jhi0abki00cdlh00h00icdicdcd0",
      "0hcd000ijh00abki00j0lefgk000h0lcd0i0", "hcdhcdij0ih0hkabi0ilh0cd00icdhefg00i",
      "00efgh0cd0ji0ab0khcdcdli00hefg00iefg", "000000h00hjhiabikicdcdl00hhefg0iicd0",
      "hcdcdhi0cdhiabh0i0cdicd0efgh00000i00", "h0j00ji0kcdkablh0lhj0icdikefg00lefg0",
      "hcdcd0i0h000abijj0000kk0efgll0000000", "efgj000cdkcdabhl0000i00h0hhcdi0iiefg",
      "0h0000hi0hjjiabikkefghll00hi0000icd0", "h0jhcdi0ki0jabl00kefg00l0hefg00icdcd",
      "hcd0cdi0jefg00kabhcdl0hihhcdihiiefgi", "0cdh000cdij00jabk00kcdlj0lh00kcdicdl",
      "j0efg0kcd0jjlab0kkefg0ll00hefg00iefg", "0cdcdhcdcdjijhabk0ki0hl0l0hicdcdi000",
      "efgj00jcdkcdkabl0jl0hcdk00i0hlefg0i0", "cdcdhjhefgikiabh0l000icd000hcd000icd",
      "cdcdhjhefgikiabh0lhh0icdii0efgcd0000", "hcdcd0i0cdh0abjhi00hkicdhilcdhicdcdi",
      "hefgh0i0h0ij00iabkefgh0l000icd0cdcd0", "hhjcd0iikcd0abl0h0h0cdiji00hhkefgiil",
      "00jefgcdkcdhablj0ihcdkh0icdli0cd0000", "00hefgh0ihjjiabikkcdcdll0h0h000i0i00",
      "hhcdcdiicdhhabhjiih0ik00icdl00000000", "hefghhi0j0iiabk00000lefg0cdhcdefgi00",
      "0cd0cd00hefgabih0000hi0hhhicdiiicdcd", "00000000hjj0abikk0cdhll00hi0000icd00",
      "hcd0hji0h0ikabi0hlcdcdi0efg000000000", "0cdhcd000i0h0ab0hicdcdih00hcdi00iefg",
      "efg00jcdh00kabi00l0hcdcd0iefg0cdcd00", "efg00j00j00kabk00lh0l0cdi000h0efg0i0",
      "00jefg00k00hablhhiefgiih0hcd0i0icdcd", "hefg0jicdcdkhabh0li00icdcdcd00cdcd00",
      "000000000jjhab0kkicd0ll00hcd000icd00", "hhcd0hiihh0iabii0000hefg00i0h0cdcdi0",
      "hefghhi0j0iiabk000h0lefgicdh0h000i0i", "00hhcdcdiihjabh0ik00icdl000hcdefgi00",
      "hefg0ji0j00kabk00lh0l0cdiefgh00cd0i0", "hefg00i0jhcdabki00h0lcdji00hhkefgiil",
      "00jj0000kkhhablliihh000hiicd0i0cd000", "hcdcdhi00j0iab0k000cdlcdcdcdh00000i0",
      "hcd0j0i0cdk0abh0l000icd0efgh000cdi00", "0j00jjhk00kkilabll00000000hefgcdicd0",
      "efg0j0cdcdk0abh0l00hicd00icd00efg000", "efghhh00hiiiabi00hh0000ii0cdcdefg000",
      "cdcdhh00h0iiabijhhefgkii000lcd000000", "h0cd00iefghhab0jiicd0khh0h0lii0iefg0",
      "00hcd0h0icdhiabh0ihcdicdihefgh0iefgi", "00h0cd00i00habh00i00i0hhefg0iiefg000",
      "h0cdj0iefgk0ab00l0h00jcdi00kcdefgl00", "jcdcdjk00h0klabihlcdhhi000iicdcd0000",
      "000j0000hkhjabilik00hcdlhhi0h0iicdi0", "0h00hj0icdik0abh0l0cdi000hhefg0ii000",
      "0000000efg0habhj0i00ikcdefgl0h00000i", "hhcdcdii0jcdab0khhefglii0000hhcdcdii",
      "cdcdh00efgi0abhj00j0ikcdkcdl0hl0cd0i", "0h000h0iefgiabhhjh00iikih0cdl0icdcd0",
      "cdcdh0cd0hi0ab0ih0jefgi0k0cd00lefg00", "0efg00cd0hjhab0ikicdcdl0hcdcd0icdcd0",
      "00000hcdj00i00kabhcdlh0ihcdicdicd000", "00j0cd00k00jabl00k0hefgl0icdh00000i0",
      "jcdcd0k00jcdlabk000h0lcd0icdhh0000ii", "0j00j00k00kh0labli00hcdh00ih0iefgi00",
      "00hefg00ijhh0abkiiefglh0h000i0i00cd0", "cdhcdjh0icdkiabh0l0jhicd0kiefg0lcd00",
      "hhcdh0iijhi0abki00cdlh00h00i00icdcd0", "cd00hhhh00iiiiab0hefgj0ih0hkcdi0il00",
      "hcdcd0i00efgab0h0jefgihkcdcdil000000", "hcdcd0i00h00abhi0000iefgefg0hhcdcdii",
      "h00h00i00i00ab0h0jefgi0k0hcd0l0icd00", "00hh0000ii0habhhjicdiik0hhcdl0ii0000",
      "cdcdhj0cd0ikabh00lh0iefgicdhcd000i00", "h0hhcdi0ii0habh00icdi00h0hefgi0i0000",
      "00000hcdcd0iabhh0000iicd00hefg00icd0", "cdcdhjcd00ikhab00lij0efghk0h00il0icd",
      "00jjcd00kkh0ablli00h00h00icdi0000000", "0jh0000ki0hj0labikcdh00l00ihcd0cdi00",
      "cdcd0jhcdcdkijhablhkih00ilhicd00iefg", "cdhcdjh0i0hkiab0ilhhcdcdii0hcdcd0i00",
      "efg0jjj000kkk0ablll0hj0000ikcdefgl00", "h00cd0icdjcdabhk00hhilhhiicdiicdcd00",
      "00hjcdcdikh0habli0ihcdcd0ih00h00icdi", "cdcdjj000hkkab0illj0efg0k00hcdl00icd",
      "efgh0j000ihkab00iljefg00k00h00l00icd", "0cdhcd000ij000abk0cdcdl000hh0000iicd",
      "h0jhcdi0kicdabl00jhefg0ki0000lcd0000", "cdh00hh0icdiiabhhhcd0iiicd00h0cdcdi0",
      "jhcdhhki0hiilabi000hhcd00iih00efgi00", "00j0cd00k0cdabl0hhhhcdiiiiefgh00000i",
      "00hhcd00iihhabh0iijji0cdkkefghllcd0i", "00hcd000ihcdabhi0jj0i0hkkefgill00000",
      "00hefgh0ihcdiabihhhcdhiii00ih0cd00i0", "0cdhcdefgi0hj0habik0i00hlcd00i000000",
      "hefg00iefgj00jabk00kcdl00l0hcdefgi00", "cd0hjhcd0ikihhabl0iih000h0icd0i00cd0"};
  Player music;

  /**
   * Allocates empty 6×6 grids and a new ProgressStore. The puzzle stays empty until startLevel
   * loads a layout.
   */
  public ParkingBoardCanvas(ParkingHero midlet) {
    this.midlet = midlet;
    maxLevel = 100;
    if (board != null) {
      board = null;
      System.out.println("board");
    }
    board = new int[6][6];
    if (initialBoard != null) {
      initialBoard = null;
    }

    initialBoard = new int[6][6];

    if (!keepCache && progress != null) {
      progress = null;
    }

    progress = new ProgressStore();

    setFullScreenMode(true);
  }

  /**
   * Pointer mode needs both press and motion events. The answer decides the column at which car 1
   * finishes the level in movePiece and where drawCursor places the hand.
   */
  public boolean supportsPointerDrag() {
    return this.hasPointerEvents() && this.hasPointerMotionEvents();
  }

  public void pointerPressed(int x, int y) {
    if (inputLocked) {
      return;
    }
    handReset = true;
    this.pressX = x;
    this.pressY = y;
    // Clearing the selection before handleBoardClick makes the toggle in selectCell always select.
    // Each press therefore picks up the car under the finger instead of dropping the one held
    // before.
    pieceSelected = false;

    handleBoardClick(x, y);

    // Drag distances are measured from here, and pointerDragged moves this origin after each step.
    dragStartX = x;
    dragStartY = y;
  }

  /**
   * Moves the selected car one cell for each 27 or more pixels of motion along dragAxis, resetting
   * the origin after every step. A steady 120 px drag delivered in small events steps at 27, 54,
   * 81 and 108 px, four steps in all. The origin moves even when movePiece refuses the step.
   */
  public void pointerDragged(int x, int y) {
    if (!pieceSelected || inputLocked) {
      return;
    }

    if (dragAxis == 1) {
      // Horizontal drag — attempt to move left/right
      if (x < dragStartX) {
        if (Math.abs(x - dragStartX) > 26) {
          if (!inputLocked) {
            movePiece(LEFT);
          }
          dragActive = true;
          dragCommitted = true;
          dragSteps = 1;
          dragStartX = x;
          return;
        }
      } else {
        if (Math.abs(x - dragStartX) > 26) {
          if (!inputLocked) {
            movePiece(RIGHT);
          }
          dragActive = true;
          dragCommitted = true;
          dragSteps = 1;
          dragStartX = x;
          return;
        }
      }
    } else if (dragAxis == 2) {
      // Vertical drag — attempt to move up/down
      if (y < dragStartY) {
        if (Math.abs(y - dragStartY) > 26) {
          if (!inputLocked) {
            movePiece(UP);
          }
          dragActive = true;
          dragCommitted = true;
          dragSteps = 1;
          dragStartY = y;
          return;
        }
      } else {
        if (Math.abs(y - dragStartY) > 26) {
          if (!inputLocked) {
            movePiece(DOWN);
          }
          dragActive = true;
          dragCommitted = true;
          dragSteps = 1;
          dragStartY = y;
          return;
        }
      }
    }
  }

  /**
   * Ends a drag. The directional hand flags are cleared first. When a drag was active and the
   * release is above the bottom 30 px strip, dragSteps gets the number of whole cells covered plus
   * one, and the method returns before the soft-key tests.
   */
  public void pointerReleased(int x, int y) {
    downHandShown = false;
    upHandShown = false;
    leftHandShown = false;
    rightHandShown = false;
    releaseX = x;
    releaseY = y;
    if (y < (midlet.screenHeight - 30) && dragActive) {
      if (dragAxis == 1) {
        if (releaseX < pressX) {
          if (!inputLocked) {
            leftHandShown = false;
            keyHeld = false;
          }
          dragActive = true;
          dragCommitted = true;
          // E.g. a 120 px release gives 120 / 53 + 1 = 3.
          dragSteps = Math.abs(releaseX - pressX) / 53 + 1;
          return;
        } else if (releaseX > pressX) {
          if (!inputLocked) {
            rightHandShown = false;
            keyHeld = false;
          }
          dragActive = true;
          dragCommitted = true;
          dragSteps = Math.abs(releaseX - pressX) / 53 + 1;
          return;
        }
      } else if (dragAxis == 2) {
        if (releaseY < pressY) {
          if (!inputLocked) {
            movingDown = false;
            movingUp = false;
            upHandShown = false;
            keyHeld = false;
          }
          dragActive = true;
          dragCommitted = true;
          dragSteps = Math.abs(releaseY - pressY) / 53 + 1;
          return;
        } else if (releaseY > pressY) {
          if (!inputLocked) {
            movingDown = false;
            movingUp = false;
            downHandShown = false;
            keyHeld = false;
          }
          dragActive = true;
          dragCommitted = true;
          dragSteps = Math.abs(releaseY - pressY) / 53 + 1;
          return;
        }
      }
    }
    // Releases that reach this point are tested against both corner tap zones. With x limits 200
    // and 40 the zones do not overlap, so at most one fires.
    onBackTap(x, y);
    onMenuTap(x, y);
  }

  /**
   * A tap right of x 200 and below y 620 acts as key code −7, which keyPressed treats as back to
   * the menu.
   */
  public void onBackTap(int x, int y) {
    if (x > backTapMinX && y > tapMinY) {
      keyPressed(-7);
    }
  }

  /**
   * A tap between x 0 and 40 and below y 620 is passed to keyPressed as code −6.
   */
  public void onMenuTap(int x, int y) {
    if (x > 0 && x < menuTapMaxX && y > tapMinY) {
      keyPressed(-6);
    }
  }

  /**
   * Accepts points on the 318 px board (six 53 px cells from (18, 177)) plus a 7 px margin on each
   * side. The local boardTop, 177, hides the field of that name.
   */
  void handleBoardClick(int x, int y) {
    int boardLeft = 18;
    int boardTop = 177;
    if (y < boardTop - 7 || y > boardTop + 318 + 7) {
      return;
    }
    if (x < boardLeft - 7 || x > boardLeft + 318 + 7) {
      return;
    }
    // Division truncates toward zero, so a point in the left or top margin maps to 0: x 12 gives
    // (12 − 18) / 53 = 0. The right and bottom margins can give 6, which the clamps turn into 5.
    int col = (x - boardLeft) / 53;
    int row = (y - boardTop) / 53;
    if (col > 5) {
      col = 5;
    }
    if (row > 5) {
      row = 5;
    }

    selectCell(col, row);
  }

  /**
   * Resets the clock base and starts the run loop only on the first call. It then loads level n
   * through resetLevel, which needs n between 1 and the number of layouts.
   */
  public void startLevel(int n) {
    lastTickTime = System.currentTimeMillis();
    if (gameThread == null) {
      gameThread = new Thread(this);
      gameThread.start();
    }
    level = n;
    screenMode = 1;
    resetLevel();
  }

  /**
   * Records the key for drawGame rather than moving at once. With keyDelay at 3, three paints take
   * it 3→2, 2→1 and 1→0, and the third paint then acts.
   */
  protected void keyPressed(int keyCode) {
    keyRepeatedFlag = false;
    keyReleasedFlag = false;
    keyDelay = 3;
    // Actions are the Canvas game actions UP, LEFT, RIGHT, DOWN and FIRE, which movePiece and
    // moveCursor switch on.
    gameAction = mapKeyCode(keyCode);

    try {
      // Back empties the level, releases the images and shows the menu. Because screenState is
      // then 4, the same key still goes through the play branch below.
      if (keyCode == -7) {
        shown = false;
        resetLevel();
        setState(4);
        releaseImages();
        midlet.showMenu();
      }
      switch (screenState) {
      case 4:
        keyHeld = true;
        // FIRE toggles pick-up of the car at the cursor. Direction keys are left for drawGame.
        if (gameAction == FIRE) {
          selectAtCursor();
        }
        break;

      // State 10 is a level picker. UP/DOWN change sliderValue by 1 and LEFT/RIGHT by 5, all kept
      // within 0–99. FIRE goes to state 1 only when the previous screen was 7.
      case 10:
        if (gameAction == FIRE) {
          if (previousScreen == 7) {
            setState(1);
          }
        } else
          switch (gameAction) {
          case UP:
            if (sliderValue != 0) {
              sliderValue--;
            }
            break;

          case DOWN:
            if (sliderValue != 99) {
              sliderValue++;
            }
            break;

          case LEFT:
            sliderValue -= 5;
            if (sliderValue < 0) {
              sliderValue = 0;
            }
            break;

          case RIGHT:
            sliderValue += 5;
            if (sliderValue >= 100) {
              sliderValue = 99;
            }
            break;
          }
        break;
      }
    } catch (Exception ex) {
    }
    repaint();
  }

  /**
   * Only records that the key repeats. Repeated movement comes from keyHeld and keyDelay in
   * drawGame.
   */
  protected void keyRepeated(int keyCode) {
    keyRepeatedFlag = true;
  }

  /**
   * If the key has already acted (keyDelay 0), holding stops at once. Otherwise keyReleasedFlag
   * makes drawGame perform one move and then clear keyHeld, so a quick tap still moves once.
   */
  protected void keyReleased(int keyCode) {
    keyReleasedFlag = true;
    if (keyDelay == 0) {
      keyHeld = false;
    }
  }

  /**
   * In state 4 this draws play. In state 7 it draws the board under an overlay: the level-complete
   * box below maxLevel and the win box at it. Soft keys are drawn in every state but 4. Drawing
   * exceptions are swallowed, so a failed frame does not stop later paints.
   */
  public void paint(Graphics g) {
    try {
      if (screenState == 4) {
        drawGame(g);

      } else if (screenState == 7) {
        drawGame(g);
        if (level < maxLevel) {
          drawLevelComplete(g);
        } else {
          drawWinScreen(g);
        }
      }
      if (screenState != 4) {
        drawSoftKeys(g);
      }

    } catch (Exception ex) {
    }
    g.setColor(255, 0, 154);

  }

  /**
   * Waits on this object's monitor, so a notify on this canvas would end the wait early.
   * Interruption and other errors just return.
   */
  private void sleep(int ms) {
    try {
      synchronized (this) {
        wait(ms);
        return;
      }
    } catch (Exception ex) {
      return;
    }

  }

  /**
   * Loops for as long as no exception escapes the loop body, pacing each screenState with its own
   * sleep. During play it also owns the clock, and in state 7 the level bookkeeping.
   */
  public void run() {

    try {
      frameCounter = 0;
      screenState = 4;
      while (true) {
        if (screenState == 4) {
          menuPending = 1;
          if ((seconds >= 0) || (minutes >= 0)) {
            slideOffset = 160;
            pauseFrames = 15;
            sleep(50);
            // Each play pass waits 50 ms and counts a second once 1000 ms have passed.
            // lastTickTime then jumps to now, so 1040 ms elapsed counts one second and the extra
            // 40 ms is dropped.
            currentTime = System.currentTimeMillis();
            elapsedTime = currentTime - lastTickTime;
            if (elapsedTime >= 1000L) {
              // At 59 the seconds are set to −1 and the minute advances, so the increment below
              // brings them to 0. Minutes from 60 carry into hours.
              if (minutes >= 0 && seconds == 59) {
                seconds = -1;
                minutes++;
                if (minutes >= 60) {
                  minutes = 0;
                  hours++;
                }
              }
              // Seconds advance only while the canvas is shown, so hideNotify pauses the clock.
              if (shown) {
                if (seconds < 10) {
                  clockPadding = 0;
                }
                seconds++;
              }
              lastTickTime += elapsedTime;
            }
          } else if (slideOffset > 0) {
            bonusPending = true;
            slideOffset -= 5;
          }
          repaint();
          serviceRepaints();
        } else if (screenState == 7) {
          repaint();
          // drawLevelComplete counts its pauseFrames in paints, so the box shows for 15 passes.
          sleep(50);
          // Runs once per finished level while bestRecorded is false, and only after at least one
          // move. A new best level is saved through midlet.progress.
          if (!bestRecorded && moveCount > 0) {
            if (level > bestLevel) {
              bestLevel = level;
              levelCounter++;
              midlet.currentLevel = level;
              midlet.progress.savedLevel = midlet.currentLevel;
              midlet.progress.save();

              // A win from movePiece leaves inputLocked true, so this restart is skipped then and
              // drawLevelComplete starts the next level instead.
              if (!inputLocked)
                startLevel(midlet.currentLevel);
            }
            // levelCounter wraps back to 1 after passing 100.
            if (levelCounter > 100) {
              levelCounter = 1;
            }
            bestRecorded = true;
          }
        } else if (screenState == 1)

        {
          // States 1 and 10 are only repainted, every 200 ms and 100 ms. Any other state just
          // waits 30 ms.
          repaint();
          sleep(200);
        } else if (screenState == 10) {
          repaint();
          sleep(100);
        } else {
          sleep(30);
        }
      }
    } catch (Exception ex) {

    }

  }

  /**
   * Every branch zeroes hours, minutes, seconds and the padding digit, whatever n is.
   */
  public void resetClock(int n) {
    if (n <= 5) {
      clockPadding = 0;
      minutes = 0;
      seconds = 0;
      hours = 0;
    } else {
      clockPadding = 0;
      hours = 0;
      minutes = 0;
      seconds = 0;
    }
  }

  /**
   * Sets the soft-key labels and screenMode for the new state. It then stores the old state in
   * previousScreen, which the picker's FIRE handling reads. Entering state 1 also sets level back
   * to 1.
   */
  public void setState(int state) {
    if (state == 1) {
      level = 1;
      setSoftKeyLabels(0, 0);
    }
    if (state == 10) {
      // With maxLevel at 100 this keeps 0–98 and resets anything else to 0.
      if (sliderValue < 0 || sliderValue >= maxLevel - 1) {
        sliderValue = 0;
      }
      setSoftKeyLabels(0, 6);
    } else if (state == 4) {
      screenMode = 2;
      setSoftKeyLabels(5, 0);
    } else if (state == 13) {
      screenMode = 1;
      setSoftKeyLabels(5, 9);
    } else if (state == 7) {
      screenMode = 2;
      // On the last level the right key reads "Back" (label 8). Otherwise labels 5 and 7 are both
      // empty strings.
      if (level == maxLevel) {
        setSoftKeyLabels(0, 8);
        screenMode = 1;
      } else {
        setSoftKeyLabels(5, 7);
      }
    }

    previousScreen = screenState;
    screenState = state;
    repaint();
  }

  /**
   * Clears the selection, the move count and the level-end flags, then reloads the layout and
   * clock and unlocks input. If loadBoard throws for a level outside the table, the exception is
   * swallowed before the clock reset and unlock, so the previous board and lock stay in place.
   */
  private void resetLevel() {
    try {
      pieceSelected = false;
      bestRecorded = false;
      cursorCol = 0;
      cursorRow = 0;
      moveCount = 0;
      levelEndFlag = 0;
      levelSoundPending = true;
      loadBoard(level);
      resetClock(level);
      inputLocked = false;
    } catch (Exception ex) {
    }
  }

  /**
   * Reads levelLayouts[n − 1] row by row, six characters per row, into both grids at [col][row].
   * For example, character 8 is column 2, row 1. 'a' to 'l' become 1 to 12 and any other character
   * becomes 0. It returns true when it completes.
   */
  private boolean loadBoard(int n) {
    for (int row = 0; row < 6; row++) {
      for (int col = 0; col < 6; col++) {
        switch (levelLayouts[n - 1].charAt(col + 6 * row)) {
        case 'a':
          board[col][row] = 1;
          initialBoard[col][row] = 1;
          break;
        case 'b':
          board[col][row] = 2;
          initialBoard[col][row] = 2;
          break;
        case 'c':
          board[col][row] = 3;
          initialBoard[col][row] = 3;
          break;
        case 'd':
          board[col][row] = 4;
          initialBoard[col][row] = 4;
          break;
        case 'e':
          board[col][row] = 5;
          initialBoard[col][row] = 5;
          break;
        case 'f':
          board[col][row] = 6;
          initialBoard[col][row] = 6;
          break;
        case 'g':
          board[col][row] = 7;
          initialBoard[col][row] = 7;
          break;
        case 'h':
          board[col][row] = 8;
          initialBoard[col][row] = 8;
          break;
        case 'i':
          board[col][row] = 9;
          initialBoard[col][row] = 9;
          break;
        case 'j':
          board[col][row] = 10;
          initialBoard[col][row] = 10;
          break;
        case 'k':
          board[col][row] = 11;
          initialBoard[col][row] = 11;
          break;
        case 'l':
          board[col][row] = 12;
          initialBoard[col][row] = 12;
          break;
        default:
          board[col][row] = 0;
          initialBoard[col][row] = 0;
          break;
        }
      }
    }
    return true;
  }

  /**
   * Left edge of a column, 53 px per cell from 18. Column 5 starts at 283, and the board ends at
   * 336.
   */
  private int columnX(int col) {
    return 18 + col * 53;
  }

  /**
   * Top edge of a row, 53 px per cell from 177. Row 5 starts at 442, and the board ends at 495.
   */
  private int rowY(int row) {
    return 177 + row * 53;
  }

  /**
   * Keypad pick-up toggle: a second FIRE drops the car. On a car cell it points the target at the
   * head. For example, the cursor on code 7 at column 4 gives targetCol 2, because that car runs
   * 5, 6, 7 from left to right. An empty cell leaves nothing selected, and this path sets neither
   * dragAxis nor the cursor.
   */
  private void selectAtCursor() {
    int cell = board[cursorCol][cursorRow];
    if (pieceSelected) {
      pieceSelected = false;
      return;
    }
    pieceSelected = true;
    switch (cell) {
    default:
      pieceSelected = false;
      break;

    case 1:
    case 3:
    case 5:
    case 8:
    case 10:
      targetCol = cursorCol;
      targetRow = cursorRow;
      break;

    case 2:
    case 4:
    case 6:
      targetCol = cursorCol - 1;
      targetRow = cursorRow;
      break;

    case 7:
      targetCol = cursorCol - 2;
      targetRow = cursorRow;
      break;

    case 9:
    case 11:
      targetCol = cursorCol;
      targetRow = cursorRow - 1;
      break;

    case 12:
      targetCol = cursorCol;
      targetRow = cursorRow - 2;
      break;
    }
  }

  /**
   * Pointer form of selectAtCursor. It also moves the cursor to the touched cell and sets dragAxis
   * from the cell code. The head rule is the same: codes 2, 4, 6, 9 and 11 are one cell from their
   * head, and 7 and 12 are two.
   */
  public void selectCell(int col, int row) {
    int cell = board[col][row];
    if (pieceSelected) {
      pieceSelected = false;
      return;
    }
    pieceSelected = true;

    if (cell == 1 || cell == 2 || cell == 5 || cell == 6 || cell == 7
        || cell == 3 || cell == 4) {
      dragAxis = 1;
    } else if (cell == 10 || cell == 11 || cell == 12 || cell == 8
        || cell == 9) {
      dragAxis = 2;
    }

    switch (cell) {
    default:
      pieceSelected = false;
      dragAxis = 0;
      break;

    case 1:
    case 3:
    case 5:
    case 8:
    case 10:
      cursorCol = col;
      cursorRow = row;
      targetCol = cursorCol;
      targetRow = cursorRow;

      break;

    case 2:
    case 4:
    case 6:
      cursorCol = col;
      cursorRow = row;

      targetCol = cursorCol - 1;
      targetRow = cursorRow;

      break;

    case 7:
      cursorCol = col;
      cursorRow = row;

      targetCol = cursorCol - 2;
      targetRow = cursorRow;

      break;

    case 9:
    case 11:
      cursorCol = col;
      cursorRow = row;

      targetCol = cursorCol;
      targetRow = cursorRow - 1;

      break;

    case 12:
      cursorCol = col;
      cursorRow = row;

      targetCol = cursorCol;
      targetRow = cursorRow - 2;

      break;

    }
  }

  /**
   * Steps the cursor one cell and clamps it at the edges; a blocked step at an edge still returns
   * true. It returns false for actions that are not directions, such as FIRE.
   */
  private boolean moveCursor(int action) {
    switch (action) {
    case UP:
      if (cursorRow > 0) {
        cursorRow--;
      }
      break;

    case DOWN:
      if (cursorRow < 5) {
        cursorRow++;
      }
      break;

    case LEFT:
      if (cursorCol > 0) {
        cursorCol--;
      }
      break;

    case RIGHT:
      if (cursorCol < 5) {
        cursorCol++;
      }
      break;

    default:
      return false;
    }
    return true;
  }

  /**
   * Moves the selected piece one cell in a Canvas action direction (UP, DOWN, LEFT or RIGHT).
   * targetCol/targetRow must hold the piece's head cell (1, 3, 5, 8 or 10). Each branch
   * shifts the piece's cells one step and clears the vacated cell. It returns false with the board
   * untouched when the axis is wrong or the next cell is off the board or occupied.
   */
  private boolean movePiece(int direction) {
    if (!pieceSelected)
      return false;
    // cell is the head code, so the checks below read length and axis from it: 1, 3 and 8 are two
    // cells long, and 5 and 10 three.
    int cell = board[targetCol][targetRow];
    switch (direction) {
    case LEFT:
      wentUp = false;
      wentDown = false;

      moveRejected = true;
      // Left needs a horizontal car whose head is off column 0, with a free cell to its left. The
      // cells then shift one place left, head first, and the old tail cell is cleared.
      if (targetCol == 0 || cell == 8 || cell == 10) {
        return false;
      }
      if (board[targetCol - 1][targetRow] != 0) {
        return false;
      }
      if (cell == 1 || cell == 3) {
        board[targetCol - 1][targetRow] = board[targetCol][targetRow];
        board[targetCol][targetRow] = board[targetCol + 1][targetRow];
        board[targetCol + 1][targetRow] = 0;
      } else if (cell == 5) {
        board[targetCol - 1][targetRow] = board[targetCol][targetRow];
        board[targetCol][targetRow] = board[targetCol + 1][targetRow];
        board[targetCol + 1][targetRow] = board[targetCol + 2][targetRow];
        board[targetCol + 2][targetRow] = 0;
      }

      moveRejected = false;

      pieceMoved = true;
      movedLeft = true;
      lastMoveRow = targetRow;
      // The old head is kept so drawPiece can find the moved car at the cell beside it and slide
      // it in from there.
      lastMoveCol = targetCol;
      movingLeft = true;
      leftHandShown = true;
      animOffset = 17;
      // Cursor and target move with the car, so the next step starts from the new head.
      cursorCol--;
      targetCol--;
      // The sound is reset only when no horizontal slide is mid-animation. soundPending then lets
      // drawPiece start it on the next paint.
      if (longCarPhase != 3 && smallCarPhase != 1 && smallCarAltPhase != 2) {
        controlSound(1);
        soundPending = true;
      }
      break;

    case RIGHT:
      wentUp = false;
      wentDown = false;
      moveRejected = true;
      // Right checks the cell past the tail: targetCol + 2 for two-cell cars and + 3 for car 5.
      // Car 1 with its head at column 4 may take one more step. Cars 3 and 5 stop at the edge,
      // with heads at columns 4 and 3.
      if (cell == 8 || cell == 10) {
        return false;
      }
      if (cell == 1 && targetCol != 4 && board[targetCol + 2][targetRow] != 0) {
        return false;
      }
      if (cell == 3
          && (targetCol == 4 || targetCol != 4
              && board[targetCol + 2][targetRow] != 0)) {
        return false;
      }
      if (cell == 5
          && (targetCol == 3 || targetCol != 3
              && board[targetCol + 3][targetRow] != 0)) {
        return false;
      }
      // For car 1 at column 4 only the head is written to column 5, and column 4 is cleared.
      // cursorRow equals targetRow here, because selection sets both from the same row.
      if (cell == 1 && targetCol == 4) {
        board[targetCol + 1][targetRow] = board[targetCol][targetRow];
        board[targetCol][cursorRow] = 0;
      } else if (cell == 1 && targetCol != 4 || cell == 3) {
        board[targetCol + 2][targetRow] = board[targetCol + 1][targetRow];
        board[targetCol + 1][targetRow] = board[targetCol][targetRow];
        board[targetCol][cursorRow] = 0;
      } else if (cell == 5) {
        board[targetCol + 3][targetRow] = board[targetCol + 2][targetRow];
        board[targetCol + 2][targetRow] = board[targetCol + 1][targetRow];
        board[targetCol + 1][targetRow] = board[targetCol][targetRow];
        board[targetCol][targetRow] = 0;
      }
      movedRight = true;
      moveRejected = false;
      pieceMoved = true;
      lastMoveRow = targetRow;
      lastMoveCol = targetCol;
      movingRight = true;
      rightHandShown = true;
      animOffset = 17;
      targetCol++;
      cursorCol++;
      if (longCarPhase != 3 && smallCarPhase != 1 && smallCarAltPhase != 2) {
        controlSound(1);
        soundPending = true;
      }
      break;

    case UP:
      movedLeft = false;
      movedRight = false;
      moveRejected = true;
      // Up is only for vertical cars (8 and 10) whose head is below row 0, with the cell above
      // free.
      if (targetRow == 0 || cell != 8 && cell != 10) {
        return false;
      }
      if (board[targetCol][targetRow - 1] != 0) {
        return false;
      }
      if (cell == 8) {
        board[targetCol][targetRow - 1] = board[targetCol][targetRow];
        board[targetCol][targetRow] = board[targetCol][targetRow + 1];
        board[targetCol][targetRow + 1] = 0;
      } else if (cell == 10) {
        board[targetCol][targetRow - 1] = board[targetCol][targetRow];
        board[targetCol][targetRow] = board[targetCol][targetRow + 1];
        board[targetCol][targetRow + 1] = board[targetCol][targetRow + 2];
        board[targetCol][targetRow + 2] = 0;
      }
      wentUp = true;
      moveRejected = false;
      pieceMoved = true;
      lastMoveRow = targetRow;
      lastMoveCol = targetCol;
      movingUp = true;
      upHandShown = true;
      animOffset = 17;
      targetRow--;
      cursorRow--;
      if (verticalCarExtraPhase != 5 && verticalCarPhase != 4) {
        controlSound(1);
        soundPending = true;
      }
      break;

    case DOWN:
      movedLeft = false;
      movedRight = false;
      moveRejected = true;
      // Down checks the cell below the tail (targetRow + 2 or + 3). Two-cell cars stop with the
      // head at row 4 and three-cell cars at row 3.
      if (cell != 8 && cell != 10) {
        return false;
      }
      if (cell == 8
          && (targetRow == 4 || targetRow != 4
              && board[targetCol][targetRow + 2] != 0)) {
        return false;
      }
      if (cell == 10
          && (targetRow == 3 || targetRow != 3
              && board[targetCol][targetRow + 3] != 0)) {
        return false;
      }
      if (cell == 8) {
        board[targetCol][targetRow + 2] = board[targetCol][targetRow + 1];
        board[targetCol][targetRow + 1] = board[targetCol][targetRow];
        board[targetCol][targetRow] = 0;
      } else if (cell == 10) {
        board[targetCol][targetRow + 3] = board[targetCol][targetRow + 2];
        board[targetCol][targetRow + 2] = board[targetCol][targetRow + 1];
        board[targetCol][targetRow + 1] = board[targetCol][targetRow];
        board[targetCol][targetRow] = 0;
      }
      wentDown = true;
      moveRejected = false;
      pieceMoved = true;
      lastMoveRow = targetRow;
      lastMoveCol = targetCol;
      movingDown = true;
      downHandShown = true;
      animOffset = 17;
      targetRow++;
      cursorRow++;
      if (verticalCarExtraPhase != 5 && verticalCarPhase != 4) {
        controlSound(1);
        soundPending = true;
      }
      break;

    default:
      return false;
    }
    // Rejected cases returned false above, so only moves that changed the board reach this count.
    moveCount++;
    // Car 1 ends the level with its head at column 4 in pointer mode, when it fills columns 4 and
    // 5. With keys it ends at column 5, after the extra step. A win locks input, requests a
    // repaint, waits 200 ms on the calling thread and then switches to state 7.
    if (supportsPointerDrag()) {
      if (cell == 1 && targetCol == 4) {
        levelEndFlag = 1;
        inputLocked = true;
        repaint();
        transitionTimer = 0;
        sleep(200);
        setState(7);

        return true;
      }
      return true;
    }
    if (cell == 1 && targetCol == 5) {
      levelEndFlag = 1;
      inputLocked = true;
      repaint();
      transitionTimer = 0;
      sleep(200);
      setState(7);
    }
    return true;
  }

  /**
   * Loads each shared image that is still null and always rebuilds the six background car images.
   * A load that fails comes back as null, and drawImageClipped later turns that into a skipped
   * draw.
   */
  private void loadImages() {
    try {
      if (boardImage == null) {
        boardImage = loadImage("/board.jpg");
      }
      if (carSheet == null) {
        carSheet = loadImage("/car.png");
      }
      if (handEmptyImage == null) {
        handEmptyImage = loadImage("/hand0.png");
      }
      if (handGrabImage == null) {
        handGrabImage = loadImage("/hand1.png");
      }
      if (boxImage == null) {
        boxImage = loadImage("/box.png");
      }
      if (levelCompletedImage == null) {
        levelCompletedImage = loadImage("/levelcompleted.png");
      }
      if (congratulationImage == null) {
        congratulationImage = loadImage("/congratultion.png");
      }
      if (carImages != null) {
        carImages = null;
      }
      carImages = new Image[6];
      carImages[0] = loadImage("/car1_left.png");
      carImages[1] = loadImage("/car2_left.png");
      carImages[2] = loadImage("/car3_left.png");
      carImages[3] = loadImage("/car1_right.png");
      carImages[4] = loadImage("/car2_right.png");
      carImages[5] = loadImage("/car3_right.png");

    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private Image loadImage(String path) {
    try {
      // A collection runs before each decode. IOException gives null, and other errors reach the
      // catch in loadImages.
      System.gc();
      return Image.createImage(path);
    } catch (IOException ex) {
      return null;
    }
  }

  /**
   * Same clip-and-shift region copy as drawImageClipped, but it lets exceptions reach the caller.
   * The clip is left at the whole screen.
   */
  private void drawSprite(Graphics g, int x, int y, Image img, int sx, int sy,
      int w, int h) {
    setClipRect(g, x, y, w, h);
    g.drawImage(img, x - sx, y - sy, 0);
    setClipRect(g, 0, 0, midlet.screenWidth, midlet.screenHeight);
  }

  /**
   * Performs any deferred key move first, so this paint already shows it. It then draws the board,
   * the traffic, the header text, the clock, the footer, every cell and the hand, in that order,
   * so cars and hand sit over the board.
   */
  private void drawGame(Graphics g) {
    try {
      // keyDelay counts down only while a key is held; see keyPressed.
      if (keyDelay > 0 && keyHeld) {
        keyDelay--;
      }
      if (keyHeld && keyDelay == 0 && !inputLocked) {
        if (keyReleasedFlag) {
          keyHeld = false;
        }
        if (pieceSelected && !inputLocked) {
          movePiece(gameAction);
        }
        if (!pieceSelected && !inputLocked) {
          moveCursor(gameAction);
        }
      }

      g.drawImage(boardImage, 0, 0, 0);

      drawLeftCars(g);
      drawRightCars(g);

      g.setColor(23, 23, 23);
      g.setFont(largeFont);
      MenuCanvas.drawText(g, "Level : " + level, levelX, levelY, Graphics.TOP | Graphics.LEFT,
          lineHeight, 4);
      MenuCanvas.drawText(g, "Move : " + moveCount, moveX, moveY, Graphics.TOP | Graphics.LEFT,
          lineHeight, 4);

      // clockPadding supplies the leading digit: with it at 0, 7 seconds shows as ":07".
      if (seconds < 10) {
        MenuCanvas.drawText(g, ":" + clockPadding + "" + seconds, secondsX,
            secondsY, Graphics.TOP | Graphics.LEFT, lineHeight, 4);
      } else {
        MenuCanvas.drawText(g, ":" + seconds, secondsX, secondsY, Graphics.TOP | Graphics.LEFT,
            lineHeight, 4);
      }
      if (minutes < 10) {
        MenuCanvas.drawText(g, ":" + clockPadding + "" + minutes, minutesX,
            minutesY, Graphics.TOP | Graphics.LEFT, lineHeight, 4);
      } else {
        MenuCanvas.drawText(g, ":" + minutes, minutesX, minutesY, Graphics.TOP | Graphics.LEFT,
            lineHeight, 4);
      }
      if (hours < 10) {
        MenuCanvas.drawText(g, clockPadding + "" + hours, hoursX, hoursY,
            Graphics.TOP | Graphics.LEFT, lineHeight, 4);
      } else {
        MenuCanvas.drawText(g, String.valueOf(hours), hoursX, hoursY, Graphics.TOP | Graphics.LEFT,
            lineHeight, 4);
      }

      // footerX is the footer's centre.
      g.drawImage(midlet.menuCanvas.footerImage, midlet.menuCanvas.footerX,
          midlet.screenHeight - midlet.menuCanvas.footerHeight, Graphics.TOP | Graphics.HCENTER);

      MenuCanvas.drawText(g, "BACK ", backX, backY, Graphics.TOP | Graphics.LEFT,
          midlet.menuCanvas.lineHeight, 1);

      // drawPiece draws a whole car from its head cell only, so every cell is visited and tail
      // cells draw nothing.
      for (int row = 0; row < 6; row++) {
        for (int col = 0; col < 6; col++) {
          drawPiece(g, col, row);
        }

      }
      drawCursor(g, cursorCol, cursorRow, pieceSelected);
    } catch (Exception ex) {
    }

  }

  /**
   * Centres the box and banner in a 400 px tall band: (400 − 92) / 2 = 154.
   */
  private void drawWinScreen(Graphics g) {
    drawImageClipped(g, boxX, (400 - boxHeight) / 2, boxImage, 0, 0, boxWidth,
        boxHeight);
    drawImageClipped(g, winX, (400 - winHeight) / 2, congratulationImage, 0, 0,
        winWidth, winHeight);
  }

  /**
   * Draws the box and banner, starts the completion sound once per level and counts pauseFrames
   * down by one per paint. When the count reaches 0 it stops effect 3, advances and saves the
   * level, and restarts play through startLevel and setState(4).
   */
  private void drawLevelComplete(Graphics g) {
    g.setClip(0, 0, midlet.screenWidth, midlet.screenHeight);

    if (level == maxLevel) {
      drawImageClipped(g, boxX, (400 - boxHeight) / 2, boxImage, 0, 0,
          boxWidth, boxHeight);
      drawImageClipped(g, winX, (400 - winHeight) / 2, levelCompletedImage, 0,
          0, winWidth, winHeight);
    } else {
      drawImageClipped(g, boxX, (400 - boxHeight) / 2, boxImage, 0, 0,
          boxWidth, boxHeight);
      drawImageClipped(g, winX, (400 - winHeight) / 2, levelCompletedImage, 0,
          0, winWidth, winHeight);
      if (levelSoundPending) {
        controlSound(1);
        midlet.startEffect(3);
        levelSoundPending = false;
      }
      if (pauseFrames <= 0) {
        bonusCounter = 0;
        midlet.stopEffect(3);

        if (level == maxLevel) {
          menuPending = 0;
          levelEndFlag = 0;
          setState(1);
        } else {
          level++;
          midlet.currentLevel = level;
          midlet.progress.savedLevel = midlet.currentLevel;
          midlet.progress.save();
          startLevel(midlet.currentLevel);
          setState(4);
        }
      } else {
        pauseFrames--;
      }
    }
  }

  /**
   * Draws the hand at the cursor: the open hand when nothing is picked up, the grab hand when a
   * car is held. In pointer mode the hand is moved according to the cell under the cursor, e.g.
   * half a cell (26 px) right of a code-1 head or a full cell above a code-12 tail.
   */
  private void drawCursor(Graphics g, int col, int row, boolean pressed) {
    int handX = 0;
    int handY = 0;
    int x = columnX(col);
    int y = rowY(row);
    if (supportsPointerDrag()) {
      handX = x;
      handY = y;
      switch (board[col][row]) {
      case 1:
        handX = x + 26;
        handY = y;
        break;

      case 2:
        handX = x - 26;
        handY = y;
        break;

      case 3:
        handX = x + 8 + 26;
        handY = y;
        break;

      case 4:
        handX = x - 26;
        handY = y;
        break;

      case 5:
        handX = x + 53;
        handY = y;
        break;

      case 6:
        handX = x;
        handY = y;
        break;

      case 7:
        handX = x - 53;
        handY = y;
        break;

      case 8:
        handX = x;
        handY = y + 26;
        break;

      case 9:
        handX = x;
        handY = y - 26;
        break;

      case 10:
        handY = y + 53;
        handX = x;
        break;

      case 11:
        handX = x;
        handY = y;
        break;

      case 12:
        handX = x;
        handY = y - 53;
        break;

      }
    }
    // Effect 5 starts once per pick-up. handReset is set again when the open hand is drawn or a
    // new press begins.
    if (pressed) {
      if (handReset) {
        midlet.startEffect(5);
        soundActive = true;
        handReset = false;
      }
      // The cursor is already on the new row, so −53 puts the hand back on the old row and
      // animOffset / 2 draws it toward the new one. At animOffset 34 it sits 36 px above the
      // cursor cell, before the 8 px offset.
      if (movingDown && downHandShown) {
        if (supportsPointerDrag()) {
          drawSprite(g, handX + handOffsetX, handY + handOffsetY + animOffset / 2
              - 53, handGrabImage, 0, 0, 53, 53);
        } else {
          drawSprite(g, x + handOffsetX, y + handOffsetY + animOffset / 2 - 53,
              handGrabImage, 0, 0, 53, 53);
        }
      } else if (movingUp && upHandShown) {
        if (supportsPointerDrag()) {
          drawSprite(g, handX + handOffsetX, handY + handOffsetY - animOffset / 2
              + 53, handGrabImage, 0, 0, 53, 53);
        } else {
          drawSprite(g, x + handOffsetX, y + handOffsetY - animOffset / 2 + 53,
              handGrabImage, 0, 0, 53, 53);
        }
      } else if (movingLeft && leftHandShown) {
        if (supportsPointerDrag()) {
          drawSprite(g, handX + handOffsetX - animOffset / 2 + 53, handY
              + handOffsetY, handGrabImage, 0, 0, 53, 53);
        } else {
          drawSprite(g, x + handOffsetX - animOffset / 2 + 53, y + handOffsetY,
              handGrabImage, 0, 0, 53, 53);
        }
      } else if (movingRight && rightHandShown) {
        if (supportsPointerDrag()) {
          drawSprite(g, handX + handOffsetX + animOffset / 2 - 53, handY
              + handOffsetY, handGrabImage, 0, 0, 53, 53);
        } else {
          drawSprite(g, x + handOffsetX + animOffset / 2 - 53, y + handOffsetY,
              handGrabImage, 0, 0, 53, 53);
        }
      } else if (supportsPointerDrag()) {
        drawSprite(g, handX + grabHandX, handY + grabHandY, handGrabImage, 0, 0, 53,
            53);
      } else {
        drawSprite(g, x + grabHandX, y + grabHandY, handGrabImage, 0, 0, 53,
            53);
      }
    } else {
      // Dropping a car resets the hand. The grab sound stops, and the direction flags are cleared
      // so the next pick-up starts without a slide offset.
      handReset = true;
      if (soundActive) {
        midlet.stopEffect(5);
        soundActive = false;
      }
      downHandShown = false;
      upHandShown = false;
      leftHandShown = false;
      rightHandShown = false;
      if (supportsPointerDrag()) {
        drawSprite(g, handX + idleHandX, handY + idleHandY, handEmptyImage, 0, 0, 53,
            53);
      } else {
        drawSprite(g, x + idleHandX, y + idleHandY, handEmptyImage, 0, 0, 53,
            53);
      }
    }
  }

  /**
   * Draws the car whose head is at (col, row), using the sheet region for its code. If this is the
   * new head of the car just moved, it is drawn 53 − animOffset back toward its old place and
   * animOffset grows by 17. Sliding left, it appears 36, 19 and then 2 px right of its cell on
   * successive paints. Other codes draw nothing.
   */
  private void drawPiece(Graphics g, int col, int row) {
    try {
      cellValue = board[col][row];
      cellX = columnX(col);
      cellY = rowY(row);
      animStep = 0;
      switch (cellValue) {
      default:
        break;

      case 1:
        if (col == lastMoveCol - 1 && row == lastMoveRow && movingLeft) {
          drawImageClipped(g, cellX - animOffset + 53, cellY, carSheet, 0, 0,
              106, 53);
          if (animOffset < 53) {
            smallCarPhase = 1;
            animOffset += 17;
            // The slide sound plays at most once per move, on the first animated paint.
            if (soundPending) {
              playSound(1);
              soundPending = false;
            }
          } else {
            // Reaching 53 or more ends the slide: animOffset returns to 0 and the direction flag
            // clears, so the car is drawn at rest from the next paint.
            smallCarPhase = 2;
            animOffset = 0;
            movingLeft = false;
          }
        } else if (col == lastMoveCol + 1 && row == lastMoveRow && movingRight) {
          drawImageClipped(g, cellX + animOffset - 53, cellY, carSheet, 0, 0,
              106, 53);
          if (animOffset < 53) {
            smallCarPhase = 1;
            if (soundPending) {
              playSound(1);
              soundPending = false;
            }
            animOffset += 17;
          } else {
            smallCarPhase = 2;
            animOffset = 0;
            movingRight = false;
          }
        } else {
          drawImageClipped(g, cellX, cellY, carSheet, 0, 0, 106, 53);
        }
        break;

      // Code 3 uses the sheet's second 53 px row, and code 5 the third row, 159 px wide.
      case 3:
        if (col == lastMoveCol - 1 && row == lastMoveRow && movingLeft) {
          drawImageClipped(g, cellX - animOffset + 53, cellY, carSheet, 0,
              53, 106, 53);
          if (animOffset < 53) {
            smallCarAltPhase = 2;
            if (soundPending) {
              playSound(1);
              soundPending = false;
            }
            animOffset += 17;
          } else {
            smallCarAltPhase = 3;
            animOffset = 0;
            movingLeft = false;
          }
        } else if (col == lastMoveCol + 1 && row == lastMoveRow && movingRight) {
          drawImageClipped(g, cellX + animOffset - 53, cellY, carSheet, 0,
              53, 106, 53);
          if (animOffset < 53) {
            smallCarAltPhase = 2;
            if (soundPending) {
              playSound(1);
              soundPending = false;
            }
            animOffset += 17;
          } else {
            smallCarAltPhase = 3;
            animOffset = 0;
            movingRight = false;
          }
        } else {
          drawImageClipped(g, cellX, cellY, carSheet, 0, 53, 106, 53);
        }
        break;

      case 5:
        if (col == lastMoveCol - 1 && row == lastMoveRow && movingLeft) {
          drawImageClipped(g, cellX - animOffset + 53, cellY, carSheet, 0,
              106, 159, 53);
          if (animOffset < 53) {
            longCarPhase = 3;
            if (soundPending) {
              playSound(1);
              soundPending = false;
            }
            animOffset += 17;
          } else {
            longCarPhase = 4;
            animOffset = 0;
            movingLeft = false;
          }
        } else if (col == lastMoveCol + 1 && row == lastMoveRow && movingRight) {
          drawImageClipped(g, cellX + animOffset - 53, cellY, carSheet, 0,
              106, 159, 53);
          if (animOffset < 53) {
            longCarPhase = 3;
            if (soundPending) {
              playSound(1);
              soundPending = false;
            }
            animOffset += 17;
          } else {
            longCarPhase = 4;
            animOffset = 0;
            movingRight = false;
          }
        } else {
          drawImageClipped(g, cellX, cellY, carSheet, 0, 106, 159, 53);
        }
        break;

      // Vertical cars use the sheet's right-hand columns: code 8 a 53×106 region at x 106, and
      // code 10 a 53×159 region at x 159.
      case 8:
        if (col == lastMoveCol && row == lastMoveRow + 1 && movingDown) {
          drawImageClipped(g, cellX, cellY + animOffset - 53, carSheet,
              106, 0, 53, 106);
          if (animOffset < 53) {
            verticalCarPhase = 4;
            if (soundPending) {
              playSound(1);
              soundPending = false;
            }
            animOffset += 17;
          } else {
            verticalCarPhase = 5;
            animOffset = 0;
            movingDown = false;
          }
        } else if (col == lastMoveCol && row == lastMoveRow - 1 && movingUp) {
          drawImageClipped(g, cellX, cellY - animOffset + 53, carSheet,
              106, 0, 53, 106);
          if (animOffset < 53) {
            verticalCarPhase = 4;
            if (soundPending) {
              playSound(1);
              soundPending = false;
            }
            animOffset += 17;
          } else {
            verticalCarPhase = 5;
            animOffset = 0;
            movingUp = false;
          }
        } else {
          drawImageClipped(g, cellX, cellY, carSheet, 106, 0, 53, 106);
        }
        break;

      case 10:
        if (col == lastMoveCol && row == lastMoveRow + 1 && movingDown) {
          drawImageClipped(g, cellX, cellY + animOffset - 53, carSheet, 159,
              0, 53, 159);
          if (animOffset < 53) {
            verticalCarExtraPhase = 5;
            if (soundPending) {
              playSound(1);
              soundPending = false;
            }
            animOffset += 17;
          } else {
            verticalCarExtraPhase = 4;
            animOffset = 0;
            movingDown = false;
          }
        } else if (col == lastMoveCol && row == lastMoveRow - 1 && movingUp) {
          drawImageClipped(g, cellX, cellY - animOffset + 53, carSheet, 159,
              0, 53, 159);
          if (animOffset < 53) {
            verticalCarExtraPhase = 5;
            if (soundPending) {
              playSound(1);
              soundPending = false;
            }
            animOffset += 17;
          } else {
            verticalCarExtraPhase = 4;
            animOffset = 0;
            movingUp = false;
          }
        } else {
          drawImageClipped(g, cellX, cellY, carSheet, 159, 0, 53, 159);
        }
        break;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  protected void setClipRect(Graphics g, int x, int y, int w, int h) {
    g.setClip(x, y, w, h);
  }

  /**
   * Numeric keys 2, 4, 5, 6, 8 and the codes -1 to -5 map straight to game actions. Any other
   * key goes through getGameAction.
   */
  private int mapKeyCode(int keyCode) {

    if (keyCode == KEY_NUM5 || keyCode == -5) // KEY_NUM5 fire
    {
      return FIRE;
    } else if (keyCode == KEY_NUM2 || keyCode == -1) // KEY_NUM2 up
    {
      return UP;
    } else if (keyCode == KEY_NUM8 || keyCode == -2) // KEY_NUM8 down
    {
      return DOWN;
    } else if (keyCode == KEY_NUM6 || keyCode == -4) // KEY_NUM6 right
    {
      return RIGHT;
    } else if (keyCode == KEY_NUM4 || keyCode == -3) // KEY_NUM4 left
    {
      return LEFT;
    } else {
      return getGameAction(keyCode);
    }

  }

  private void setSoftKeyLabels(int leftSoftKey, int rightSoftKey) {
    this.leftSoftKey = leftSoftKey;
    this.rightSoftKey = rightSoftKey;
  }

  /**
   * Label index 0 means no label.
   */
  private void drawSoftKeys(Graphics g) {
    g.setColor(100, 99, 159);
    g.setFont(smallFont);

    // Label 2 sits 7 px further right than other left labels. Both right-label branches draw at
    // the same place.
    if (leftSoftKey != 0 && leftSoftKey != 2) {
      g.drawString(softKeyLabels[leftSoftKey], 10, 387, Graphics.BOTTOM | Graphics.LEFT);
    } else if (leftSoftKey != 0 && leftSoftKey == 2) {
      g.drawString(softKeyLabels[leftSoftKey], 17, 387, Graphics.BOTTOM | Graphics.LEFT);
    }

    if (rightSoftKey != 0 && rightSoftKey != 7) {
      g.drawString(softKeyLabels[rightSoftKey], 231, 387, Graphics.BOTTOM | Graphics.RIGHT);
    } else if (rightSoftKey != 0 && rightSoftKey == 7) {
      g.drawString(softKeyLabels[rightSoftKey], 231, 387, Graphics.BOTTOM | Graphics.RIGHT);
    }
  }

  /**
   * Becoming visible stops the menu, lets the clock tick again and loads the images.
   */
  protected void showNotify() {
    midlet.menuCanvas.stopMenu();
    shown = true;
    loadImages();
  }

  /**
   * Hiding drops the images and pauses the clock until showNotify runs again.
   */
  protected void hideNotify() {
    releaseImages();
    shown = false;
  }

  /**
   * Nulls the image fields so they can be collected, and the next showNotify reloads them. It
   * expects carImages to have been built by loadImages, since it indexes that array directly.
   */
  public void releaseImages() {
    levelCompletedImage = null;
    congratulationImage = null;
    boardImage = null;
    carImages[0] = null;
    carImages[1] = null;
    carImages[2] = null;
    carImages[3] = null;
    carImages[4] = null;
    handEmptyImage = null;
    handGrabImage = null;
    carSheet = null;
    boxImage = null;
  }

  /**
   * Leftward background traffic driven by the seconds value. When seconds is 20, 40 or 60, the
   * group restarts from the right screen edge. Each paint while active draws the cars for the
   * current 20-second band and moves them 10 px left: three cars during 1–19, one during 20–39 and
   * two during 40–59, spaced 238 px apart. At 0 seconds no case matches, so nothing is drawn and
   * the position holds.
   */
  public void drawLeftCars(Graphics g) {

    if (seconds == 20 || seconds == 40 || seconds == 60) {
      leftAnimationActive = true;
      leftAnimX = midlet.screenWidth;

    }
    if (leftAnimationActive) {
      animIndex = 0;
      switch (seconds) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
        switch (animIndex) {
        case 0:
          drawImageClipped(g, leftAnimX, leftAnimY, carImages[0], 0, 0,
              animCarWidth, animCarHeight);
          drawImageClipped(g, leftAnimX + (animCarWidth * 2), leftAnimY,
              carImages[1], 0, 0, animCarWidth, animCarHeight);
          drawImageClipped(g, leftAnimX + (animCarWidth * 4), leftAnimY,
              carImages[2], 0, 0, animCarWidth, animCarHeight);
          break;
        }
        leftAnimX -= 10;
        break;

      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
        switch (animIndex) {
        case 0:
          drawImageClipped(g, leftAnimX, leftAnimY, carImages[0], 0, 0,
              animCarWidth, animCarHeight);
          break;
        }
        leftAnimX -= 10;
        break;
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
      case 46:
      case 47:
      case 48:
      case 49:
      case 50:
      case 51:
      case 52:
      case 53:
      case 54:
      case 55:
      case 56:
      case 57:
      case 58:
      case 59:
        switch (animIndex) {
        case 0:
          drawImageClipped(g, leftAnimX, leftAnimY, carImages[2], 0, 0,
              animCarWidth, animCarHeight);
          drawImageClipped(g, leftAnimX + (animCarWidth * 2), leftAnimY,
              carImages[1], 0, 0, animCarWidth, animCarHeight);
          break;
        }
        leftAnimX -= 10;
        break;
      }
    }
  }

  /**
   * Rightward traffic that mirrors drawLeftCars. At 10, 30 and 50 seconds the group restarts one
   * screen width left of the screen and then moves 10 px right per paint. Seconds 10–29 draw one
   * car and 30–49 two, with the second trailing 238 px behind; other seconds draw nothing.
   */
  public void drawRightCars(Graphics g) {
    if (seconds == 10 || seconds == 30 || seconds == 50) {
      rightAnimationActive = true;
      rightAnimX = -midlet.screenWidth;
    }
    if (rightAnimationActive) {
      animIndex = 0;
      switch (seconds) {
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
        switch (animIndex) {
        case 0:
          drawImageClipped(g, rightAnimX, rightAnimY, carImages[3], 0, 0,
              animCarWidth, animCarHeight);
          break;
        }
        rightAnimX += 10;
        break;

      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
      case 46:
      case 47:
      case 48:
      case 49:
        switch (animIndex) {
        case 0:
          drawImageClipped(g, rightAnimX, rightAnimY, carImages[3], 0, 0,
              animCarWidth, animCarHeight);
          drawImageClipped(g, rightAnimX - (animCarWidth * 2), rightAnimY,
              carImages[4], 0, 0, animCarWidth, animCarHeight);
          break;
        }
        rightAnimX += 10;
        break;
      }
    }
  }

  /**
   * Draws the (srcX, srcY, srcW, srcH) region of a sheet by clipping to the destination and
   * shifting the whole image back by the source offset. It returns false if drawing throws, as
   * with an image that failed to load. It leaves the clip at the whole screen.
   */
  private boolean drawImageClipped(Graphics g, int destX, int destY, Image img,
                                   int srcX, int srcY, int srcW, int srcH) {
    boolean success = true;
    try {

      g.setClip(destX, destY, srcW, srcH);

      // For example, the code-3 car (srcY 53) at destY 177 draws the sheet from y 124, so the clip
      // shows sheet rows 53–105.
      g.drawImage(img, destX - srcX, destY - srcY, 0);

      g.setClip(0, 0, midlet.screenWidth, midlet.screenHeight);

    } catch (Exception e) {
      success = false;
    }
    return success;
  }

  /**
   * Builds the slide-sound player from a bundled MP3 only when n is 1. Other values of n, or a
   * creation failure, leave music unchanged.
   */
  public void createSound(int n) {

    try {
      switch (n) {
      case 1:
        music = Manager.createPlayer(getClass().getResourceAsStream(
            "/sound/3.mp3"), "audio/mpeg");
        break;
      default:
        break;
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Each call closes the previous player and builds a fresh one from the resource. It starts only
   * when sound is enabled. If creation failed, the resulting exception releases the player.
   */
  public final void playSound(int n) {
    releasePlayer();
    createSound(n);

    if (midlet.soundEnabled) {
      try {

        switch (n) {
        case 1:
          // Stopping first and checking the state means start runs only on a player that is not
          // already playing.
          music.stop();

          if (music.getState() != Player.STARTED) {
            music.start();
          }
          break;
        default:
          music.stop();
          if (music.getState() != Player.STARTED) {
            music.start();
          }
          break;
        }
      } catch (Exception ex) {
        releasePlayer();
      }
    }
  }

  /**
   * For n 1 this stops the player if it is playing. With no player the call throws, and the
   * exception is ignored.
   */
  public void controlSound(int n) {
    try {
      switch (n) {
      case 1:
        if (music.getState() == Player.STARTED) {
          music.stop();
        }
        break;
      default:
        if (music.getState() == Player.STARTED) {
          music.start();
        }
        break;
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Closes the player and drops it. When music is already null the exception is ignored and
   * nothing changes.
   */
  private void releasePlayer() {
    try {
      music.close();
      music = null;
    } catch (Exception ex) {
    }
  }

}
