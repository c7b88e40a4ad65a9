/*
 * Shows the game's Board, creating it on the first start only and reusing it when the application
 * starts again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Oasis extends MIDlet {
  Board board;

  protected void startApp() {
    if (board == null) {
      board = new Board(this);
    }
    Display.getDisplay(this).setCurrent(board);
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
  }
}
