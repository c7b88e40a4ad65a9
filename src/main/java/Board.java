/*
 * Runs a pipe-rotation puzzle on an MIDP canvas: setupfield grows a random tree of pipes from a
 * fixed source cell, mixit turns pieces away from that solution, and the player rotates pieces
 * until water from the source reaches every cell. Cells live in playfield[row][column] as piece
 * codes, with a ring of code 20 around the play area, and waterlevel marks the cells a recursive
 * flood fill from the source reaches. Start calls start_game, which uses the field size last
 * computed by paint. Key presses move the cursor or rotate the selected cell through
 * click_on_field, which reruns the flood fill and checks for a win.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class Board extends Canvas implements CommandListener {
  MIDlet       g_midlet;
  Display dpy; 
  /**
   * When true, paint skips the full-screen clear and wipes only the selected cell; keyPressed sets
   * it, and Start and About clear it.
   */
  boolean keepboard = false;
  /**
   * Number of rows (first playfield index), recomputed by each paint from the canvas height and
   * capped at 18 so the border ring at index 19 still fits the 20-wide arrays.
   */
  int fieldsizex = 9;
  /**
   * Number of columns (second playfield index), recomputed by paint from the canvas width with the
   * same cap.
   */
  int fieldsizey = 9;
  int startfield = 33;
  /**
   * Row and column of the source: setupfield places the first dead end here and every flood fill
   * starts here.
   */
  int startfieldx = 2;
  int startfieldy = 2;
  String copyright = "2000-2003";
  /**
   * Clicks made in the current game; reset to zero on a win.
   */
  int score =0;
  int pcscore =0;
  int bak_score =0;
  /**
   * 1 while no game is running (before the first Start and after a win); click_on_field refuses
   * moves then.
   */
  int newgame =1;
  /**
   * Count of anticlockwise quarter turns mixit applied, each undone by one click; shown as the
   * target in the status line.
   */
  int minmove =0;
  /**
   * When true, pathfinder and checkwater wrap coordinates across the edges instead of stopping at
   * the border ring.
   */
  boolean freeflow = false;
  boolean lockfield[][];
  /**
   * Piece codes as paint draws them: 1 and 2 vertical and horizontal straights, 3 to 6 elbows
   * (right-down, right-up, up-left, left-down), 7 to 10 tees missing left, down, right and up, 11
   * to 14 dead ends opening down, up, left and right, 0 empty, 20 border.
   */
  int playfield[][];
  /**
   * 1 for cells the flood fill from the source reached, 0 otherwise; indexed like playfield.
   */
  int waterlevel[][];
  int direction, waterCount = 0;
  /**
   * Cursor position: select_x is the row and select_y the column, both 1-based and kept inside the
   * field by keyPressed.
   */
  int select_x=1;
  int select_y=1;
  String alertstr="";
  String last_alertstr="";
  Font FontBig;
  Random rand=new Random();
  
  /**
   * Returns 0 to r-1 for positive r: nextInt() % r keeps the sign of nextInt, so a negative
   * remainder is shifted up, e.g. -7 % 3 = -1 becomes 2.
   */
  private int randRange(int r) {
	int i = rand.nextInt() % r;
	if (i<0) { i+=r; }
	return i;
  }	

  /**
   * The tag equals the command's slot in cmd, so commandAction can dispatch on it; commandAction
   * casts every command it receives to this type.
   */
  static class BoardCommand extends Command{
    int tag;
    BoardCommand(String label, int commandType, int priority, int tag_) {
      super(label, commandType, priority);
      tag = tag_;
    }
  }
  
  static final int CMD_ABOUT=	0;
  static final int CMD_EXIT =	1;
  static final int CMD_START=	4;
  
  static final int CMD_ZLAST=	6;
  /**
   * Indexed by the CMD_ constants, so CMD_ZLAST must stay above the largest of them; slots 2, 3
   * and 5 stay null.
   */
  Command cmd[] = new Command[CMD_ZLAST];
  
  static final int INITIALIZED=						0;
  static final int PLAYING=         				1;
  static final int WON=								2;
  
  int  gameState;
  
  /**
   * Every state adds the same three commands; MIDP ignores addCommand for a command already on the
   * displayable, so repeated calls add no duplicate menu entries.
   */
  void setState(int newState){
    gameState = newState;
    switch(gameState) {
      case INITIALIZED:
        addCommand(cmd[CMD_ABOUT]);
        addCommand(cmd[CMD_START]);
        addCommand(cmd[CMD_EXIT]);
        break;
      case PLAYING:
        addCommand(cmd[CMD_ABOUT]);
        addCommand(cmd[CMD_START]);
        addCommand(cmd[CMD_EXIT]);
        break;
      case WON:
        addCommand(cmd[CMD_ABOUT]);
        addCommand(cmd[CMD_START]);
        addCommand(cmd[CMD_EXIT]);
        break;
    
    }

  }
  
  
  public Board(MIDlet midlet) {
	g_midlet = midlet;
    dpy      = Display.getDisplay(g_midlet);
	
	
	// 20 by 20 holds a field of up to 18 by 18 plus its border ring at index 0 and index size+1.
	playfield= new int[20][20];
	waterlevel= new int[20][20];	
	lockfield= new boolean[20][20];
	
    FontBig = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    
	cmd[CMD_ABOUT] = new BoardCommand("About", Command.HELP, 5, CMD_ABOUT);
	cmd[CMD_EXIT] = new BoardCommand("Exit", Command.EXIT, 6, CMD_EXIT);  
	cmd[CMD_START] = new BoardCommand("Start", Command.SCREEN, 1, CMD_START);
    
	setCommandListener(this);
	
	setState(INITIALIZED);

  }

  public void commandAction(Command c, Displayable s) {
    switch (((BoardCommand)c).tag) {
      case CMD_START:
	    // repaint only requests a paint, so clearing keepboard after it still makes that paint
	    // clear the whole screen.
	    start_game();
	    setState(PLAYING);
    	repaint();
        keepboard= false;

        break;
	  case CMD_ABOUT:
	    keepboard= false;
        About.showAbout(Display.getDisplay(g_midlet));
      	
        break;
      case CMD_EXIT:
        g_midlet.notifyDestroyed();
        break;
      default:
        break;
    }
  }
	
  public void showNotify() {}
  public void hideNotify() {}	
 
  
  /**
   * Each translate first cancels the current translation, so every offset below is absolute from
   * the canvas origin.
   */
  public void paint(Graphics g) {
	int tmpbord ;
	int col, row;
	// Swapped because select_x indexes rows and select_y columns, while tmpx serves as the
	// horizontal cell offset.
	int tmpx = select_y;
	int tmpy = select_x;
	Font f= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	int startx=5;
    int smallfont= f.getHeight()+2;	
	
	// Cells are 9 px, 8 of piece plus a 1 px grid line, and the field follows the canvas up to the
	// 18 cells the arrays hold; e.g. width 176 gives (176-5-1)/9 = 18 columns, centred with
	// startx = (176-162)/2 = 7.
	fieldsizey = Math.min((getWidth()-startx-1)/9, 18);
	fieldsizex = Math.min((getHeight()-smallfont-1)/9, 18);
    startx= (getWidth()-(fieldsizey*9))/2;	
    // After a key press only the selected cell can have changed, so only its 8 by 8 piece area is
    // wiped; the grid lines drawn below also cover the old cursor frame, which lies on them.
    if (keepboard){
      g.setColor(0xffffff);
      g.translate(-g.getTranslateX()+(((tmpx-1)*9)-1)+startx,-g.getTranslateY()+(((tmpy-1)*9)-1)+smallfont);
      g.fillRect( 1, 1, 8, 8);
    }else{
      g.setColor(0xffffff); 
      g.fillRect(0,0,getWidth(), getHeight());
    }
	
	g.translate(-g.getTranslateX(),-g.getTranslateY());	
	g.setColor(0x808080);
    // Outer left and top edges; each cell draws only its own bottom and right grid line at offset
    // 8.
    g.drawLine(startx-1,smallfont-1,startx-1,(fieldsizex*9)+smallfont-1);
    g.drawLine(startx-1,smallfont-1,(fieldsizey*9)+startx-1,smallfont-1);	
	for (row=1; row<fieldsizex+1; row++){
	  for (col=1; col<fieldsizey+1; col++){
	    g.translate(-g.getTranslateX()+(((col-1)*9))+startx,-g.getTranslateY()+(((row-1)*9))+smallfont);
	    
	    // Pieces are blue 2 px bars through the cell centre: a full 8 px bar for a straight run, a
	    // 4 px half for each single opening.
	    g.setColor(0xFF);
	    tmpbord= playfield[row][col];
		switch (tmpbord){
		  case 1:
			g.fillRect(3, 0, 2, 8);
			break; 
		  case 2:
			g.fillRect(0, 3, 8, 2);
		    break;
		  case 3:
		    g.fillRect(4, 3, 4, 2);
            g.fillRect(3, 4, 2, 4);
			break;	
		  case 4:
		    g.fillRect(4, 3, 4, 2);
            g.fillRect(3, 0, 2, 4);
		    break;
		  case 5:
		    g.fillRect(3, 0, 2, 4);
			g.fillRect(0, 3, 4, 2);
		    break;
		  case 6:
			g.fillRect(0, 3, 4, 2);
			g.fillRect(3, 4, 2, 4);
		    break;
		  case 7:
			g.fillRect(4, 3, 4, 2);
			g.fillRect(3, 0, 2, 8);
		    break;
		  case 8:
			g.fillRect(3, 0, 2, 4);
			g.fillRect(0, 3, 8, 2);
		    break;
		  case 9:
			g.fillRect(3, 0, 2, 8);
			g.fillRect(0, 3, 4, 2);
		    break;
		  case 10:
			g.fillRect(0, 3, 8, 2);
			g.fillRect(3, 4, 2, 4);
		    break;
		  case 11:
		  	g.fillRect(3, 4, 2, 4);
		    break;
		  case 12:
		    g.fillRect(3, 0, 2, 4);
		    break;
		  case 13:
		    g.fillRect(0, 3, 4, 2);
		    break;
		  case 14:
		    g.fillRect(4, 3, 4, 2);
		    break;
		  default:
		    break;
		    
		}
								
		g.setColor(0x808080);
		g.drawLine(0, 8, 8, 8);
		g.drawLine(8, 0, 8, 8);
		}
	
	}

	g.setColor(0x000);
	// The frame starts 1 px up and left of the cell so its 10 by 10 outline sits on the
	// surrounding grid lines, with yellow ticks marking the middle of each side.
	g.translate(-g.getTranslateX()+(((tmpx-1)*9)-1)+startx,-g.getTranslateY()+(((tmpy-1)*9)-1)+smallfont);
    g.drawRect(0, 0, 8+1, 8+1);
        
    g.setColor(0xffff00);        
	g.drawLine( 3, 0, 6, 0);
	g.drawLine( 3, 8+1, 6, 8+1);
	g.drawLine( 0, 3, 0, 6);
	g.drawLine( 8+1, 3, 8+1, 6);
		
	
	g.translate(-g.getTranslateX(),-g.getTranslateY());
	
    g.setColor(0xffffff);        
	// Clears the status strip so a shorter message leaves no text from the previous one.
	g.fillRect(0, 0, getWidth(), f.getHeight());
	    
	
	g.setColor(0x000000);        
	g.setFont(f);
	g.drawString(alertstr,0,0,Graphics.TOP|Graphics.LEFT);
	    
    last_alertstr = alertstr;

  }


    /**
     * UP and DOWN change the row, LEFT and RIGHT the column, each step undone if it would leave
     * 1..size; FIRE rotates the selected cell. Keys with no game action return without repainting.
     */
    public void keyPressed(int keyCode){
      switch (getGameAction(keyCode)){
        case Canvas.UP:
          select_x--;
          if (select_x < 1 ) {select_x++;}
          break;
      	case Canvas.LEFT:
          select_y--;
          if (select_y < 1 ) {select_y++;}
          break;
        case Canvas.RIGHT:
          select_y++;
          if (select_y > fieldsizey ) {select_y--;}
          break;
        case Canvas.DOWN:
          select_x++;
          if (select_x > fieldsizex ) {select_x--;}
          break;
        case Canvas.FIRE:
          click_on_field(select_x,select_y);
          break;
      	default:
      	  return;
      }
      keepboard= true;
      repaint();
    }

	private void alerting(String msg){
	  alertstr= msg;
	}
	
	/**
	 * Returns 1 to maxrnd-1: randomize(4) gives 1, 2 or 3, and randomize(2) always gives 1 because
	 * randRange(1) is always 0. A maxrnd of 1 makes randRange divide by zero.
	 */
	private int randomize(int maxrnd){
	  return randRange(maxrnd-1)+ 1;
    }

	
	public void start_game(){
	  alerting(" ");
	  score=0;
	  minmove=0;
	  // The first pass writes 20 over the whole area including the outer ring, the second empties
	  // the interior, leaving a ring that stops pathfinder and the flood fill at the edges without
	  // bounds checks.
	  for (int y=0;y<fieldsizey+2;y++){
	    for (int x=0;x<fieldsizex+2;x++){
	      playfield[x][y]= 20;
	    }
	  }
	  for (int y=1;y<fieldsizey+1;y++){
	    for (int x=1;x<fieldsizex+1;x++){
		  playfield[x][y]= 0;
	    }
	  }
	  setupfield();
	  newgame= 0;
	}


	/**
	 * Builds a solved board as a tree of pipes rooted at the source, then scrambles it, runs the
	 * first flood fill and sets the status line.
	 */
	private void setupfield(){
	  int x=0;
	  int y=0;
	  int w=0;
	  int dx=0;
	  int dy=0;
	  int m=0;
	  int d=0;
	  int newpathfound=1;
	  int startpiece[] = new int[2];
	
	  x= startfieldx;
	  y= startfieldy;
	  dx=0;
	  dy=0;
	  m=0;
	  d=0;
	  // The source is a dead end (10+w) opening in the direction w steps toward, e.g. w = 1 gives
	  // code 11, opening down, and step 10, so the first path starts one row below.
	  w=randomize(4);
	  playfield[x][y]= 10+ w;
	  m=getstepfromwind(w);
	  // Step codes are dx*10 + dy with one part zero: values within -9..9 are a column step,
	  // others a row step.
	  if ((m<=9) && (m>=-9) ){
	    dy= m;
	  }else{
	    dx= m/10;
	  }
	  pathfinder(x+dx,y+dy,dx,dy);

	
	  newpathfound=1;
	  // Each round opens a pipe with spare sides toward an empty neighbour cell and runs a new
	  // path from that cell; it ends when findnextstartfield returns 0,0.
	  while (newpathfound !=0){
	    startpiece[0]=0;
	    startpiece[1]=0;

	    startpiece= findnextstartfield();
	    x= startpiece[0];
	    y= startpiece[1];
	    if ((x<1) || (y<1)){
	  	  break;
	  	}
	    dx=0;
	    dy=0;
	    d= finddirection(x,y);

	    if ((d<=9) && (d>=-9) ){
	      dy= d;
	    }else{
	      dx= d/10;
	    }
	    if (dx==0&&dy==0){
	      newpathfound=0;
	    }else{
	      pathfinder(x,y,dx,dy);
	    }
	  }
	  mixit();
      clearwaterlevel();
      waterCount = 0;
      findwaterlevel(startfieldx, startfieldy);
  	  showscore();
    }
	
	private int finddirection(int x, int y){
	  /* finds a new direction and then changes the
	    fields that will give way to the new pipe
	  */
	  int nx=0;
	  int ny=0;
	  // The first direction tried is 2 to 4, then tries cycle through 1 left, 2 up, 3 right, 4
	  // down; five tries cover all four neighbours.
	  int r= randomize(4);
	  int dx=0;
	  int dy=0;
	  int y_piece=0;
	  int pathsearching=1;
	  int ifound_newfield=0;
	
	  while ((pathsearching !=0) && (ifound_newfield <5)){
	    ifound_newfield++;
	  	r++;
	  	if (r>4){r=1;}
	  	dx=0;
	  	dy=0;
	  	switch(r){
	  	  case 1: dy= -1;
	  	    break;
	  	  case 2: dx= -1;
	  	    break;
	  	  case 3: dy= 1;
	  	    break;
	  	  case 4: dx= 1;
	  	    break;
	  	  default:
	  	  alerting("real error - unexpected value in finddiretion");
	  	}

	    nx=x+dx;
	    ny=y+dy;
	    y_piece=playfield[nx][ny];
	    // Accepts straights, elbows and dead ends (1..6, 11..14), pieces with at most two openings
	    // that changefieldtoyield can give one more.
	    if ((y_piece>0) && (y_piece<7) || (y_piece>10)&&(y_piece<15)){
	      pathsearching=0;
	    }
	  }
	  if (pathsearching !=0){
	    direction= 0;
	  }else{
	  	// After negation (dx, dy) points from the neighbour to (x, y), so x-dx, y-dy is the
	  	// neighbour; the same vector is returned as the direction the new path enters (x, y).
	  	dx= dx* -1;
	  	dy= dy* -1;
	    changefieldtoyield(x-dx,y-dy,dx,dy);
	  }
	  return dx*10 + dy;
	}
	
	/**
	 * Converts the piece to a mask of openings (1 down, 2 up, 4 left, 8 right), adds the opening
	 * toward (dx, dy) and converts back; e.g. dead end 11 (mask 1) opened right (+8) gives mask 9,
	 * the right-down elbow 3.
	 */
	private void changefieldtoyield(int x, int y, int dx,int dy){
	  int r=0;
	  switch(playfield[x][y]){
	    case 1:  r= 3;
	      break;
	    case 2:  r= 12;
	      break;
	    case 3:  r= 9;
	      break;
	    case 4:  r= 10;
	      break;
	    case 5:  r= 6;
	      break;
	    case 6:  r= 5;
	      break;
	    case 11:  r= 1;
	      break;
	    case 12:  r= 2;
	      break;
	    case 13:  r= 4;
	      break;
	    case 14:  r= 8;
	      break;
	    default:
	      alerting("real error1- unexpected piece in yieldfield"+x + " " + y + "v" + playfield[x][y]);
	      break;
	  }
	  if (dx== 1){r++;}
	  if (dx== -1){r+=2;}
	  if (dy== -1){r+=4;}
	  if (dy== 1){r+=8;}
	  switch (r){
	    case 3:
	      playfield[x][y]= 1;
	      break;
	    case 5:
	      playfield[x][y]= 6;
	      break;
	    case 6:
	      playfield[x][y]= 5;
	      break;
	    case 7:
	      playfield[x][y]= 9;
	      break;
	    case 9:
	      playfield[x][y]= 3;
	      break;
	    case 10:
	      playfield[x][y]= 4;
	      break;
	    case 11:
	      playfield[x][y]= 7;
	      break;
	    case 12:
	      playfield[x][y]= 2;
	      break;
	    case 13:
	      playfield[x][y]= 10;
	      break;
	    case 14:
	      playfield[x][y]= 8;
	      break;
	    default:
	      alerting("real error2- unexpected piece in yieldfield"+x + " " + y + "v" + r);
	      playfield[x][y]= 0;
	      break;
	  } 	
	}

	
	/**
	 * Walks down the rows of a column, then the next column, wrapping at the end and starting just
	 * after a random cell, for an empty cell beside a code 1..6 or 11..14; returns its row and
	 * column, or 0,0 if none.
	 */
	private int[] findnextstartfield(){
	  int x=0;
	  int y=0;
	  int y_piece=0;
	  int c=0;
	  int i_continue= 1;
	  int r_fields[] = new int[2];
	  
	  // randomize(9)+1 gives 2..9; with a smaller field the first step wraps it back into range.
	  x=randomize(3+6)+1;
	  y=randomize(3+6)+1;
	
	  while (i_continue!=0 && c < (fieldsizex+1)*(fieldsizey+1) ){
	    x=x+1;
	  c++;
	    if  (x>fieldsizex){
	      x=1;
	      y=y+1;
	    }
	    if  (y>fieldsizey){
	      y=1;
	    }
	    if (playfield[x][y]==0){
	      y_piece=playfield[x][y-1];
	      if ((y_piece>0) && (y_piece<7) || (y_piece>10)&&(y_piece<15)){
	        i_continue=0;
	      }
	      y_piece=playfield[x-1][y];
	      if ((y_piece>0) && (y_piece<7) || (y_piece>10)&&(y_piece<15)){
	        i_continue=0;
	      }

	      y_piece=playfield[x][y+1];
	      if ((y_piece>0) && (y_piece<7) || (y_piece>10)&&(y_piece<15)){
	        i_continue=0;
	      }

	      y_piece=playfield[x+1][y];
	      if ((y_piece>0) && (y_piece<7) || (y_piece>10)&&(y_piece<15)){
	        i_continue=0;
	      }
	    }
	  }
	  if (i_continue!=0){
	    x= 0;
	    y= 0;
	  }
	  r_fields[0]=x;
	  r_fields[1]=y;
      return r_fields;
    }
	
	/**
	 * Walks from (x, y), entered travelling (dx, dy), into random empty neighbours, giving each
	 * visited cell the straight or elbow joining its entry and exit sides, until a cell has no
	 * empty neighbour and becomes a dead end facing back.
	 */
	private void pathfinder(int x, int y, int dx,int dy){
	  int i_continue=1;
	  int m=0;
	  int nx=0;
	  int ny=0;
	  int sx=0;
	  int sy=0;
	  int w=0;
	  int i_counter=0;


	  while (i_continue!=0){
	    w= randomize(4);
	    i_counter=0;
	    i_continue=0;
	    // sx, sy and nx, ny keep the last direction tried, which is the empty one when the loop
	    // exits with i_continue set.
	    while ((i_continue==0) && (i_counter<4)){
		  sx=0;
		  sy=0;
	  	  m= getstepfromwind(w);
	  	  if ((m<=9) && (m>=-9) ){
	        sy= m;
	      }else{
	        sx= m/10;
	      }
	      nx=x + sx;
	      ny=y + sy;
	      
		  if (freeflow){
	        if (nx<1){nx=fieldsizex;}
	        if (nx>fieldsizex){nx=1;}
	        if (ny<1){ny=fieldsizey;}
	        if (ny>fieldsizey){ny=1;}
	      }
	      
	      i_counter=i_counter+1;
	  	  w=w+1;
	  	  if (w>4){w=1;}
	      if (playfield[nx][ny]==0){
	        i_continue=1;
	      }
	    }
	    if (i_continue!=0){
	      playfield[x][y]= connectfields(dx, dy, sx, sy);
	      
	      dx=sx;
	      dy=sy;

	      x= nx;
	      y= ny;
	    }else{
	      playfield[x][y]= getlastfield(dx,dy);
	    }
      }
    }
    
	private void showallfields(){
	  int x=0;
	  int y=0;
	  for (y=1;y<fieldsizey+1;y++){
	    for (x=1;x<fieldsizex+1;x++){
		  if (waterlevel[y][x]==0){
		  }
	    }
      }
	}
	
	/* direction code: dx*10 + dy */
	private int getstepfromwind(int w){
	  // 1 down, 2 up, 3 left, 4 right on screen, since dx moves the row; any other w gives 0, no
	  // step.
	  int m=0;
	  if (w==1){  m= 10;}
	  if (w==2){  m= -10;}
	  if (w==3){  m= -1;}
      if (w==4){  m= 1;}
	  return m;
    }
	
	


	private int connectfields(int dx, int dy, int dx2,int dy2){
	  /*  
		  if two fields are connected, the
	      piece that connects the fields is returned 
	  */
	  int r=0;
	  // Negating the incoming travel vector gives the entry side; e.g. travelling down into a cell
	  // (dx = 1) and leaving right (dy2 = 1) sets 2 + 8 = 10, the right-up elbow 4.
	  dx= -dx;
	  dy= -dy;
 	  if (dx==1 || dx2==1){r++;}
	  if (dx== -1 || dx2== -1){r+=2;}
	  if (dy== -1 || dy2== -1){r+=4;}
	  if (dy== 1 || dy2== 1){r+=8;}
	  switch (r){
	    case 3:
	      return 1;
	    case 5:
	      return  6;
	    case 6:
	      return  5;
	    case 9:
	      return  3;
	    case 10: 
	      return  4;
	    case 12:
	      return  2;
	    default:
	      alerting("real error1- unexpected piece");
	      return 0;
	  } 
	}	 
    
	/**
	 * The dead end opens against the travel direction: travelling up (dx = -1) gives 11, opening
	 * down; a zero vector gives 0.
	 */
	private int getlastfield(int dx,int dy){
	  int r=0;
	  switch (dx) {
	    case -1:  r+=11;
	      break;
	    case 1:  r+=12;
	      break;
	  }
	  switch (dy) {
	    case -1:  r=14;
	      break;
	    case 1:  r=13;
	      break;
	  }
	  return r;
	}
	
	
    /**
     * Counts the click, turns the piece a quarter clockwise and refloods from the source; water in
     * all rows times columns cells ends the game with the ratio, e.g. 12 scramble turns after 15
     * clicks shows 80% 15/12. score is at least 1 when divided.
     */
    public void click_on_field(int x, int y){
      alerting(" ");
      if (newgame== 1){
        alerting("Start a new game");
        return;
      }

      if (lockfield[x][y]){
        return;
      } 
     
      
      if (playfield[x][y]==0){
        return;
      }
      
      score=score+1;
      turnfield(x,y);
      clearwaterlevel();
      waterCount = 0;
      findwaterlevel(startfieldx, startfieldy);
      showscore();
      if (waterCount == fieldsizex*fieldsizey) {
  		/* all fields are waterfilled => game is over */
  		alerting(((minmove*100)/score)+ "% "+score+"/"+minmove);
  		newgame= 1;
		setState(WON);
		score=0;
  	  }
    }

	private void lockpiece(int x, int y){

	  if (lockfield[x][y]){
	    lockfield[x][y]= false;
	  }else{
	    lockfield[x][y]= true;
	  }
	}

	/**
	 * Each case turns a quarter clockwise: elbows cycle 3, 6, 5, 4, tees 7, 10, 9, 8, dead ends
	 * 11, 13, 12, 14, straights swap; other codes only set a message.
	 */
	private void turnfield(int x, int y){
	  switch (playfield[x][y]){
	  case 1: playfield[x][y]= 2;
	      break;
	  case 2: playfield[x][y]= 1;
	      break;
	  case 3: playfield[x][y]= 6;
	      break;
	  case 4: playfield[x][y]= 3;
	      break;
	  case 5: playfield[x][y]= 4;
	      break;
	  case 6: playfield[x][y]= 5;
	      break;
	  case 7: playfield[x][y]= 10;
	      break;
	  case 8: playfield[x][y]= 7;
	      break;
	  case 9: playfield[x][y]= 8;
	      break;
	  case 10: playfield[x][y]= 9;
	      break;
	  case 11: playfield[x][y]= 13;         
	      break;
	  case 12: playfield[x][y]= 14;
	      break;
	  case 13: playfield[x][y]= 12;
	      break;
	  case 14: playfield[x][y]= 11;
	      break;
	  default: alerting("unexpected piece in turnfield");
	      break;           
	  }
	} 

	private void clearwaterlevel(){
	  /* sets all waterlevels to zero */
	  int r,c;
	  // Covers indices 0..size; the border code 20 is never accepted by checkwater, so ring cells
	  // are never marked.
	  for (r=0;r<fieldsizex+1;r++){
	    for (c=0;c<fieldsizey+1;c++){
	      waterlevel[r][c]= 0; 
	    }
	  }
	}

	private void findwaterlevel(int x,int y){
	 /* finds all connected fields and sets their 
	    waterlevel
	  */
	  int field;
	  // Marking before recursing stops revisits, since checkwater skips wet cells; each case
	  // probes exactly the sides the piece opens to (-10 up, 10 down, -1 left, 1 right). Recursion
	  // can go as deep as the number of cells.
	  waterlevel[x][y]= 1;
	  waterCount++;
	  field= playfield[x][y];
	  switch (field){
	  case 1: checkwater(x,y,-10);
	          checkwater(x,y,10);
	          break;
	  case 2: checkwater(x,y,-1);
	          checkwater(x,y,1);
	          break;
	  case 3: checkwater(x,y,10);
	          checkwater(x,y,1);
	          break;
	  case 4: checkwater(x,y,-10);
	          checkwater(x,y,1);
	          break;
	  case 5: checkwater(x,y,-1);
	          checkwater(x,y,-10);
	          break;
	  case 6: checkwater(x,y,-1);
	          checkwater(x,y,10);
	          break;
	  case 7: checkwater(x,y,-10);
	          checkwater(x,y,10);
	          checkwater(x,y,1);
	          break;
	  case 8: checkwater(x,y,-10);
	          checkwater(x,y,-1);
	          checkwater(x,y,1);
	          break;
	  case 9: checkwater(x,y,-10);
	          checkwater(x,y,10);
	          checkwater(x,y,-1);
	          break;
	  case 10: checkwater(x,y,-1);
	           checkwater(x,y,10);
	           checkwater(x,y,1);
	          break;
	  case 11: checkwater(x,y,10);
	          break;
	  case 12: checkwater(x,y,-10);
	      break;
	  case 13: checkwater(x,y,-1);
	      break;
	  case 14: checkwater(x,y,1);
	      break;
	  default: alerting("unexpected value in "+field+"find water level" +x+ " " + y);
	      break;
	  }
	}

	/**
	 * Continues only if the neighbour in direction w opens back toward this cell, e.g. for w = -1
	 * (left neighbour) it must open right: 2, 3, 4, 7, 8, 10 or 14.
	 */
	private void checkwater(int x, int y, int w){
	  int nx=0;
	  int ny=0;
	  int field;
	  int dx=0;
	  int dy=0;
	  if ((w<=9) && (w>=-9) ){
	    dy= w;
	  }else{
	    dx= w/10;
	  }
	  nx=x + dx;
	  ny=y + dy;
	      
	  if (freeflow){
        if (nx<1){nx=fieldsizex;}
        if (nx>fieldsizex){nx=1;}
        if (ny<1){ny=fieldsizey;}
        if (ny>fieldsizex){ny=1;}
      }
	  if (waterlevel[nx][ny]==1){
	    return;
	  }
	  field= playfield[nx][ny];
	  if (w==-1) {
	    if ((field==2)||(field==3)||(field==4)||(field==7)||(field==8)||(field==10)||(field==14)){
	      findwaterlevel(nx,ny);
	 	}
	  }
	  if (w==10) {
	    if ((field==1)||(field==4)||(field==5)||(field==7)||(field==8)||(field==9)||(field==12)){
	      findwaterlevel(nx,ny);
	    }
	  }
	  if (w==1) {
	    if ((field==2)||(field==5)||(field==6)||(field==9)||(field==8)||(field==10)||(field==13)){
	      findwaterlevel(nx,ny);
	    }
	  }
	  if (w==-10) {
	    if ((field==1)||(field==3)||(field==6)||(field==7)||(field==9)||(field==10)||(field==11)){
	      findwaterlevel(nx,ny);
	    }
	  }
	}


	/**
	 * Three clockwise turns equal one anticlockwise quarter turn, undone by one click, so minmove
	 * counts rounds. Codes below 3 get randomize(2) = 1 and are never turned; others get 1..3,
	 * i.e. 0 to 2 rounds.
	 */
	private void mixit(){
	  int r,c;
	  int minmovement;
	  int d;
	  pcscore=0;
	  for (c=1;c<=fieldsizey;c++){
	    for (r=1;r<=fieldsizex;r++){
	      if (playfield[r][c]<3){
		    minmovement=2;
		  }else{
		    minmovement=4;
		  }
		  minmovement= randomize(minmovement);
	      if (minmovement>1) {
	        for (d=1;d<minmovement;d++){
	          minmove++;
	          turnfield(r,c);
	          turnfield(r,c);
	          turnfield(r,c);
	        }
	      }
	    }
	  }
	}

	/**
	 * E.g. "Moves 3/12" after three clicks on a board scrambled by twelve turns.
	 */
	private void showscore(){
	  alerting("Moves "+score+"/"+minmove);
	}
			
	/**
	 * True when t divides q exactly, tested by truncating division; a t of 0 throws
	 * ArithmeticException.
	 */
	private boolean divisor(int q, int t){
		if ((t*(q/t))==q){
			return true;
		}else{
		  	return false;	
			
		}
	}
	
	
	/**
	 * Remainder with the sign of q, the same as q % t: rest(-7, 3) = -7 - (-2)*3 = -1.
	 */
	private int rest(int q, int t){
		return q- ((q/t)*t);	
		
	}


}
