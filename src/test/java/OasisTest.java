/*
 * Runs the game in the emulator's headless host and checks it through the Board the MIDlet shows.
 * Before each test it launches afresh. Helpers then call the entry points the display would use:
 * command tags go through commandAction, game actions through keyPressed, and off-screen paints
 * are read back pixel by pixel. Seeding rand before a start makes each deal repeatable. Some tests
 * write playfield, sizes and cursor directly to set up a position one move from a result.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless host and drives its Board as a user does. */
public class OasisTest {
  /** Openings of each piece code as bits: 1 up, 2 right, 4 down, 8 left (rows run down). */
  static final int[] OPEN = {0, 5, 10, 6, 3, 9, 12, 7, 11, 13, 14, 4, 1, 8, 2};
  /**
   * Colours are 24-bit RGB, matching what pixel returns once alpha is masked off.
   */
  static final int BLUE = 0x0000ff, GREY = 0x808080, WHITE = 0xffffff, BLACK = 0, YELLOW = 0xffff00;

  MIDlet midlet;
  Board board;
  /**
   * Height of the header line, the small system font plus 2, so grid pixel rows are measured from
   * here.
   */
  int top;

  @Before
  public void launch() throws Exception {
    launch("default");
  }

  /**
   * The system class loader puts Board in the test's own loader, so the casts and direct field
   * access below work.
   */
  void launch(String device) throws Exception {
    System.setProperty("java.awt.headless", "true");
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
        "--device", "org/microemu/device/" + device + "/device.xml", "Oasis"});
    midlet = MIDletBridge.getCurrentMIDlet();
    board = (Board) await(Board.class);
    top = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() + 2;
    paint(0xff0000, false);
  }

  /**
   * Polls up to 200 times at 10 ms; if the type never appears, it still returns whatever is
   * current, so the caller's cast or assertSame fails.
   */
  Displayable await(Class type) throws InterruptedException {
    for (int i = 0; i < 200 && !type.isInstance(Display.getDisplay(midlet).getCurrent()); i++) {
      Thread.sleep(10);
    }
    return Display.getDisplay(midlet).getCurrent();
  }

  /**
   * Filling with background first means any pixel the board leaves undrawn reads back as that
   * colour.
   */
  Image paint(int background, boolean keepboard) {
    Image image = Image.createImage(board.getWidth(), board.getHeight());
    Graphics g = image.getGraphics();
    g.setColor(background);
    g.fillRect(0, 0, image.getWidth(), image.getHeight());
    board.keepboard = keepboard;
    board.paint(g);
    return image;
  }

  /**
   * getRGB yields ARGB; the mask drops alpha so results compare with the colour constants.
   */
  static int pixel(Image image, int x, int y) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }

  /**
   * Looks the Command up in the board's own cmd array by tag, as the display would pass it.
   */
  void command(int tag) {
    board.commandAction(board.cmd[tag], board);
  }

  /**
   * Going through getKeyCode keeps the tests independent of each device's key layout.
   */
  void press(int action) {
    board.keyPressed(board.getKeyCode(action));
  }

  void start(long seed) {
    // Replaces rand before the start so the deal depends only on the seed.
    board.rand = new Random(seed);
    command(Board.CMD_START);
  }

  /** A 2x2 field whose cells all join the dead end at row 2, column 2, but for row 2, column 1. */
  void layOneTurnFromFlood() {
    start(1);
    board.fieldsizex = 2;
    board.fieldsizey = 2;
    // Overwrites indices 0 to 3 in both directions, the 2x2 field and its border.
    for (int x = 0; x < 4; x++) {
      for (int y = 0; y < 4; y++) {
        board.playfield[x][y] = 20;
      }
    }
    board.playfield[1][1] = 3;
    board.playfield[1][2] = 6;
    board.playfield[2][2] = 12;
    board.playfield[2][1] = 13;
    // With one move allowed, a winning turn reads "100% 1/1".
    board.minmove = 1;
    board.select_x = 2;
    board.select_y = 1;
  }

  @Test
  public void launchShowsEmptyGridWithCursorAndCommands() throws Exception {
    assertEquals(17, board.fieldsizex);
    assertEquals(18, board.fieldsizey);
    assertEquals("", board.alertstr);
    // Reads the added commands by reflection through getCommands.
    Method commands = Displayable.class.getDeclaredMethod("getCommands");
    commands.setAccessible(true);
    Vector shown = (Vector) commands.invoke(board);
    assertEquals(3, shown.size());
    for (int tag : new int[] {Board.CMD_START, Board.CMD_ABOUT, Board.CMD_EXIT}) {
      assertTrue(shown.contains(board.cmd[tag]));
    }
    Image image = paint(WHITE, false);
    assertEquals(BLACK, pixel(image, 6, top - 1));
    assertEquals(YELLOW, pixel(image, 9, top - 1));
    // Cell pixels assume a grid starting at x 7 and y top, with 9-pixel cells.
    assertEquals(GREY, pixel(image, 7 + 18 * 9 - 1, top + 17 * 9 - 1));
    ((Oasis) midlet).startApp();
    assertSame(board, ((Oasis) midlet).board);
  }

  @Test
  public void startDealsScrambledBoardFromDeadEnd() throws Exception {
    start(1);
    assertEquals(Board.PLAYING, board.gameState);
    assertTrue(board.minmove > 0);
    assertEquals("Moves 0/" + board.minmove, board.alertstr);
    // Codes 11 to 14 are the four pieces with a single opening in OPEN.
    assertTrue(board.playfield[2][2] >= 11 && board.playfield[2][2] <= 14);
    int[][] first = new int[20][];
    for (int x = 0; x < 20; x++) {
      first[x] = board.playfield[x].clone();
      // The x condition in the loop test skips the inner loop for border columns 0, 18 and 19.
      for (int y = 1; x >= 1 && x <= 17 && y <= 18; y++) {
        assertTrue(board.playfield[x][y] >= 1 && board.playfield[x][y] <= 14);
      }
    }
    // The scramble leaves some cells unwatered, so a fresh deal is never already won.
    assertTrue(board.waterCount < 17 * 18);
    command(Board.CMD_START);
    assertEquals("Moves 0/" + board.minmove, board.alertstr);
    assertFalse(java.util.Arrays.deepEquals(first, board.playfield));
    // On the larger screen the field stays 18 rows tall.
    launch("large");
    assertEquals(240, board.getWidth());
    command(Board.CMD_START);
    assertEquals(18, board.fieldsizey);
    assertEquals("Moves 0/" + board.minmove, board.alertstr);
  }

  @Test
  public void startScramblesLastRowAndColumn() {
    start(3);
    boolean intoBorder = false;
    for (int y = 1; y <= 18; y++) {
      // Shows the scramble reaches the outermost column and row, not only the inner cells.
      intoBorder |= (OPEN[board.playfield[17][y]] & 4) != 0;
    }
    for (int x = 1; x <= 17; x++) {
      intoBorder |= (OPEN[board.playfield[x][18]] & 2) != 0;
    }
    assertTrue(intoBorder);
  }

  @Test
  public void arrowsMoveCursorOneCellAndStopAtEdges() {
    press(Canvas.DOWN);
    press(Canvas.RIGHT);
    assertEquals(2, board.select_x);
    assertEquals(2, board.select_y);
    for (int i = 0; i < 2; i++) {
      press(Canvas.UP);
      press(Canvas.LEFT);
    }
    assertEquals(1, board.select_x);
    assertEquals(1, board.select_y);
    // Twenty presses overshoot, and the cursor clamps at 17 by 18.
    for (int i = 0; i < 20; i++) {
      press(Canvas.DOWN);
      press(Canvas.RIGHT);
    }
    assertEquals(17, board.select_x);
    assertEquals(18, board.select_y);
  }

  @Test
  public void fireTurnsPieceAndCountsMove() {
    start(1);
    int before = board.playfield[1][1];
    press(Canvas.FIRE);
    int after = board.playfield[1][1];
    // Rotates the four-bit mask left one place, wrapping bit 8 into bit 1: openings 9 become
    // (18|1)&15 = 3.
    assertEquals(((OPEN[before] << 1) | (OPEN[before] >> 3)) & 15, OPEN[after]);
    assertEquals("Moves 1/" + board.minmove, board.alertstr);
  }

  @Test
  public void everyPieceTurnsClockwiseAndBackInFour() {
    start(1);
    for (int code = 0; code <= 14; code++) {
      board.playfield[1][1] = code;
      for (int turn = 0; turn < 4; turn++) {
        int open = OPEN[board.playfield[1][1]];
        board.click_on_field(1, 1);
        assertEquals(((open << 1) | (open >> 3)) & 15, OPEN[board.playfield[1][1]]);
      }
      assertEquals(code, board.playfield[1][1]);
    }
    // Fifteen codes times four clicks is 60 clicks, but the score is 56, so clicks on code 0 add
    // nothing.
    assertEquals(14 * 4, board.score);
  }

  @Test
  public void fireBeforeGameChangesNothing() {
    press(Canvas.FIRE);
    assertEquals("Start a new game", board.alertstr);
    assertEquals(0, board.score);
    assertEquals(0, board.playfield[1][1]);
  }

  @Test
  public void turnJoiningEveryCellWinsAndEndsGame() {
    layOneTurnFromFlood();
    press(Canvas.FIRE);
    assertEquals("100% 1/1", board.alertstr);
    assertEquals(Board.WON, board.gameState);
    // After a win, FIRE only prompts for a new game and leaves the piece unturned.
    press(Canvas.FIRE);
    assertEquals("Start a new game", board.alertstr);
    assertEquals(12, board.playfield[2][1]);
  }

  @Test
  public void floodMissingAPieceDoesNotWin() {
    layOneTurnFromFlood();
    // Code 4 has openings 3, so the corner no longer joins and water fills 3 of the 4 cells.
    board.playfield[1][1] = 4;
    press(Canvas.FIRE);
    assertEquals(3, board.waterCount);
    assertEquals("Moves 1/1", board.alertstr);
    assertEquals(Board.PLAYING, board.gameState);
  }

  @Test
  public void aboutShowsAlertAndReturnsToBoard() throws Exception {
    start(1);
    int[] row = board.playfield[1].clone();
    command(Board.CMD_ABOUT);
    Alert about = (Alert) await(Alert.class);
    assertEquals("About OASIS", about.getTitle());
    assertTrue(about.getString().startsWith("Copyright 2003/2004"));
    assertEquals(Alert.FOREVER, about.getTimeout());
    // Dismisses the alert through the display's own command path, as a user would.
    MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, about);
    assertSame(board, await(Board.class));
    assertArrayEquals(row, board.playfield[1]);
  }

  @Test
  public void exitEndsMidlet() {
    command(Board.CMD_EXIT);
    assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
  }

  @Test
  public void paintDrawsPiecesGridCursorAndHeader() {
    start(1);
    board.playfield[2][2] = 11;
    Image image = paint(0xff0000, false);
    // Pixel origin of the cell at column 2, row 2.
    int x = 7 + 9, y = top + 9;
    assertEquals(BLUE, pixel(image, x + 3, y + 6));
    assertEquals(WHITE, pixel(image, x + 3, y + 1));
    assertEquals(GREY, pixel(image, x + 8, y + 4));
    boolean text = false;
    // Scans the first 60 pixels along the middle of the header for black text.
    for (int i = 0; i < 60; i++) {
      text |= pixel(image, i, top / 2) == BLACK;
    }
    assertTrue(text);
    assertEquals(WHITE, pixel(image, 150, 1));
    board.playfield[1][2] = 0;
    press(Canvas.RIGHT);
    // Passing the flag as the key press left it repaints only what the press marked.
    image = paint(0xff0000, board.keepboard);
    assertEquals(WHITE, pixel(image, x + 1, top + 1));
    // The cell below keeps the red background, so this paint left it undrawn.
    assertEquals(0xff0000, pixel(image, x + 1, y + 1));
  }
}
