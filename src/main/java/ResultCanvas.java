/*
 * Draws a full-screen, scrollable results screen in one of two modes: a race comparison of both
 * drivers' times and speeds, or a leaderboard read from game.multiPlayer. setResults formats the
 * two drivers' timing arrays into text columns and decides the winner. paint then draws the lines
 * from firstLine to lastLine, and UP and DOWN game actions slide that window one line at a time.
 * The canvas keeps its own command list, so paintSoftKeys draws the back and select labels itself
 * and keyPressed forwards soft-key codes -6 (left) and -7 (right) to the registered
 * CommandListener.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ResultCanvas extends FullCanvas {
  Vector commands;
  DragSmall game;
  int mode = 1; // mode=1 for race results, mode=2 for leaderboard
  CommandListener listener;
  static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
  private static final Font bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private static final Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  private static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
  
  /**
   * Indexes 0 to 8 label times, 9 is blank and 10 to 15 label speeds; paintResults reuses the same
   * labels for the opponent by subtracting 17.
   */
  private static final String[] labels = {
    "Times",  "Finish", "React", "60ft", "1/16mi", "1/8mi", "1000ft", "0-60", "0-100", "",
    "Speeds", "Finish", "60ft", "1/16mi", "1/8mi", "1000ft" };

  int result;           // 0=P1 wins, 1=CPU wins, 2=tie
  String leftName, rightName;
  /**
   * Each holds sixteen entries, which fillLines writes in the order of labels.
   */
  String[] leftLines, rightLines;
  long leftTime, rightTime;            // finish times compared to pick the winner
  int currentKey;
  int previousKey;
  int lineCount;        // total number of lines
  /**
   * Inclusive bounds of the visible window; scrolling moves both together, so lastLine - firstLine
   * stays fixed.
   */
  int firstLine, lastLine;
  int lineHeight;
  int topPadding;            // extra spacing between lines
  int maxLines;              // lines that fit on the screen
  
  public ResultCanvas(DragSmall _game) {
    game = _game;
    previousKey = currentKey = 0;
    // topY 16 matches the y at which paintResults starts its first row (the separator at 13 plus
    // 3).
    initLayout(bodyFont, 16);
    // 16 lines for the player, one blank separator line, then 16 lines for the opponent.
    lineCount = 33;
    firstLine = 0;
    int vis = Math.min(lineCount, maxLines);
    lastLine = firstLine + vis - 1;
    commands = new Vector(5);
  }
  
  public ResultCanvas(DragSmall _game, int _mode) {
    this( _game );
    mode = _mode;
    if( mode == 2 ) {
        firstLine = 0;
        // One line per player. The visible count is fixed at 3 rather than maxLines, and an empty
        // list gives lastLine -1, so nothing is drawn.
        lineCount = game.multiPlayer.playerNames.length;
        int vis = Math.min(lineCount, 3);
        lastLine = firstLine + vis - 1;
    }
  }
           
  void setResults( String playerName, String oppName, 
                   long[] timesPlayer, long[] timesOppen,
                   boolean[] dq_foul_player, boolean[] dq_foul_oppen ) {
    // Both timing arrays need at least 13 entries and both flag arrays at least 2; fillLines shows
    // flag 0 as DQ and flag 1 as Crash.
    leftName = playerName;
    rightName = oppName;
    leftLines = new String[16];
    rightLines = new String[16];
    fillLines( leftName, timesPlayer, dq_foul_player, leftLines );
    fillLines( rightName, timesOppen, dq_foul_oppen, rightLines );
    // A disqualification outranks a crash: both DQ flags are checked before either crash flag, and
    // only clean runs compare finish times.
    if( dq_foul_player[0] && dq_foul_oppen[0] ) { // both DQ
      result = 2;
    }
    else if( dq_foul_player[0] ) {
      result = 1;
    }
    else if( dq_foul_oppen[0] ) {
      result = 0;
    }
    else if( dq_foul_player[1] && dq_foul_oppen[1] ) { // both crashed
      result = 2;
    }
    else if( dq_foul_player[1] ) {
      result = 1;
    }
    else if( dq_foul_oppen[1] ) {
      result = 0;
    }
    else {
      // no DQ or crash, so determine the winner based on ETEL
      if( game.gameData.distanceMode == 0 ) {
        leftTime = timesPlayer[10];
        rightTime = timesOppen[10];
      }
      else {
        leftTime = timesPlayer[4];
        rightTime = timesOppen[4];
      }  
      if( leftTime < rightTime ) result = 0;
      else if( leftTime > rightTime ) result = 1;
      else result = 2;
    }  
  }
  
  /**
   * Going by labels, even indexes of times hold elapsed times and odd indexes the speed at the
   * same mark, such as times[4] and times[5] for the eighth mile; index 12 is reaction time, and 8
   * and 9 are the 0-60 and 0-100 times.
   */
  private void fillLines( String name, long[] times, boolean[] dq_foul, String[] lines ) {
    lines[0] = name;
    if( dq_foul[0] )
      lines[1] = "DQ";
    else if( dq_foul[1] )
      lines[1] = "Crash";
    else 
      lines[1] = formatTime( game.gameData.distanceMode == 0 ? times[10] : times[4], 3, 0, "" );  
    lines[2] = formatTime( times[12], 3, 0, "" );  
    lines[3] = formatTime( times[0], 3, 0, "" );  
    lines[4] = formatTime( times[2], 3, 0, "" );  
    lines[5] = formatTime( times[4], 3, 0, "" );  
    lines[6] = formatTime( times[6], 3, 0, "" );  
    lines[7] = formatTime( times[8], 3, 0, "" );  
    lines[8] = formatTime( times[9], 3, 0, "" );  
    lines[9] = "";
    lines[10] = name;
    if( dq_foul[0] )
      lines[11] = "DQ";
    else if( dq_foul[1] )
      lines[11] = "Crash";
    else 
      lines[11] = formatTime( game.gameData.distanceMode == 0 ? times[11] : times[5], 3, 0, "" );  
    lines[12] = formatTime( times[1], 3, 0, "" );  
    lines[13] = formatTime( times[3], 3, 0, "" );  
    lines[14] = formatTime( times[5], 3, 0, "" );  
    lines[15] = formatTime( times[7], 3, 0, "" );  
  }  
  
  /**
   * Callers pass 0 and an empty string, so a zero value shows as a blank instead of a formatted
   * number.
   */
  private String formatTime( long t, int places, long offVal, String offStr ) {
    if( t==offVal ) 
      return offStr;
    else
      return FixedMath.format(t,places);
  }  
          
  public void paint( Graphics g ) { 
    if( mode == 1 )
        paintResults(g);
    else
        paintLeaderboard(g);
  }
  
  public void paintResults( Graphics g ) {
    g.setFont(bodyFont);
    int line_number;
    int y;
    int descY;
    int titleHeight = 13;
    int spacer = 0;

    g.setColor( 0x7CA4CC ); 
    g.fillRect(0,0,getWidth(),getHeight());
    g.setColor(0xFFFFFF); 

    // The title is anchored by its bottom edge at y 10, above the separator drawn at y 13.
    if( result == 0 )
      g.drawString("You Win!", getWidth()/2, 10, Graphics.HCENTER|Graphics.BOTTOM);
    else if ( result == 1 )
      g.drawString("You Lose.", getWidth()/2, 10, Graphics.HCENTER|Graphics.BOTTOM);
    else g.drawString("Race is a Tie.", getWidth()/2, 10, Graphics.HCENTER|Graphics.BOTTOM); 
    descY = titleHeight+spacer;
    g.drawLine( 0, descY, getWidth(), descY );
    y = descY;
    g.setFont(bodyFont);
    line_number = firstLine;
    y += 3;
    while( line_number <= lastLine ) {
      if( line_number < 16 ) {
        g.drawString(labels[line_number], 2, y, Graphics.TOP|Graphics.LEFT );
        g.drawString(leftLines[line_number], 44, y, Graphics.TOP|Graphics.LEFT );
      }  
      else if( line_number == 16 ) {
        g.drawString(" ", 2, y, Graphics.TOP|Graphics.LEFT );
      }
      else {
        int i = line_number - 17;
        g.drawString(labels[i], 2, y, Graphics.TOP|Graphics.LEFT );
        g.drawString(rightLines[i], 44, y, Graphics.TOP|Graphics.LEFT );
      }
      y += lineHeight;
      line_number++;
    } // while line_number
    paintSoftKeys(g);
    int bot = 57;
    // The arrows sit inside the soft-key bar drawn from y 55: up when lines are hidden above, down
    // when lines remain below.
    if( firstLine > 0 ) {
      drawArrow( g, 42, bot, 1 );
    }
    if( lastLine+1 < lineCount ) {
      drawArrow( g, 50, bot, 2 );
    }
  }  
  
  public void paintLeaderboard(Graphics g) {
    g.setFont(bodyFont);
    int line_number;
    int y, x, width;
    g.setColor( 0x7CA4CC ); 
    g.fillRect(0,0,getWidth(),getHeight());
    g.setColor(0xFFFFFF); 
    g.drawString("LEADERBOARD", getWidth()/2, 2, Graphics.HCENTER|Graphics.TOP );  
    g.setFont(bodyFont);
    line_number = firstLine;
    y = 16;
    x = 2; 
    // Places, names and scores share the line index, so the three multiPlayer arrays must be at
    // least lineCount long; rows are 12 pixels apart starting at y 16.
    while( line_number <= lastLine ) {
        // display lines line_number-->lastLine
        int place = game.multiPlayer.places[line_number];
        g.drawString( ""+(place), x, y, Graphics.LEFT|Graphics.TOP );  
        g.drawString( game.multiPlayer.playerNames[line_number], x+10+4, y, Graphics.LEFT|Graphics.TOP );  
        width = getWidth();
        g.drawString( ""+game.multiPlayer.scores[line_number], width, y, Graphics.RIGHT|Graphics.TOP );  
        y += 12;
        line_number++;
    }    
    paintSoftKeys(g);
    int bot = 57;
    if( firstLine > 0 ) {
      drawArrow( g, 42, bot, 1 );
    }
    if( lastLine+1 < lineCount ) {
      drawArrow( g, 50, bot, 2 );
    }
  }  
  
  public void keyPressed( int kc ) {
    // A soft-key press goes to the listener only when a matching command exists; otherwise the
    // code falls through and treats the key as a game action.
    if (kc == -6) {
      Command c = getBackCommand();
      if (c != null) {
        listener.commandAction(c, this);
        return;
      }
    } 
    else if (kc == -7) {  
      Command c = getSelectCommand();          
      if (c != null) {
        listener.commandAction(c, this);
        return;
      }
    }
    previousKey = currentKey;
    currentKey = getGameAction(kc);
    // Each press moves the window by one line and repaints only when the window actually moves.
    switch( currentKey ) {
      case UP:
        if( firstLine > 0 ) {
          firstLine--;
          lastLine--;
          repaint();
        }
        break;
      case DOWN:
        if( lastLine < lineCount-1 ) {
          firstLine++;
          lastLine++;
          repaint(); 
        }  
        break;
    }
  }  
  
  public void keyReleased( int kc ) {
    previousKey = currentKey;
    currentKey = 0;
  }  

  void initLayout( Font font, int topY ) {
    lineHeight = font.getHeight();
    topPadding = 0;
    // Each row takes the font height plus 2 pixels; for example, a height of 80 with lineHeight 12
    // gives (80 - 16) / 14 = 4 lines.
    maxLines = (getHeight()-topY) / (lineHeight+topPadding+2);
    System.out.println("maxLines="+maxLines);
  }  
  
  /**
   * Each of the 5 rows is a horizontal line centred on xCenter. For an up arrow the widths grow 1,
   * 3, 5, 7, 9 pixels going down; for a down arrow they shrink 11, 9, 7, 5, 3. The colour is left
   * black afterwards.
   */
  private void drawArrow( Graphics g, int xCenter, int yTop, int dir ) {
    g.setColor( 0x000000 );
    int w, h;
    w = 5; h = 5;
    if( dir == 1 ) {  // arrow points up
      for( int n = 0; n < h; n++ ) {
          int x = xCenter-n;
          int y = yTop + n;
          g.drawLine( x, y, x+n+n, y );
      }
    }  
    else {  // arrow points down
      for( int n = 0; n < h; n++ ) {
          int x = xCenter-(w-n);
          int y = yTop + n;
          g.drawLine( x, y, x+2*(w-n), y );
      }
    }
  }  

  public void addCommand(Command cmd) {
    // Commands are kept in this local list rather than passed to the base canvas; paintSoftKeys
    // and keyPressed read them from here.
    commands.addElement(cmd);
  }  

  public void removeCommand(Command cmd) {
    commands.removeElement(cmd);
  }  

  public void setCommandListener(CommandListener cl) {
    listener = cl;
  }  

  private Command getSelectCommand() {
    // With one command, that command is returned whatever it is; with two, the first that is the
    // game's okCommand or selectCommand; any other count gives null.
    int n = commands.size();
    Command c = null;
    if( n == 1 ) {
      c = (Command)(commands.elementAt(0));
    }  
    else if( n == 2 ) {
      for( int i=0; i<2; i++ ) {
        Command cmd = (Command)(commands.elementAt(i));
        if( cmd == game.okCommand )
          return cmd;
        else if( cmd == game.selectCommand )
          return cmd;
      }  
    }  
    return c;
  }  

  private Command getBackCommand() {
    // Returns a command only when exactly two are present, and only the game's backCommand or
    // cancelCommand; with one command the left soft key has no label and no action.
    int n = commands.size();
    Command c = null;
    if( n == 2 ) {
      for( int i=0; i<2; i++ ) {
        Command cmd = (Command)(commands.elementAt(i));
        if( cmd == game.backCommand )
          return cmd;
        else if( cmd == game.cancelCommand )
            return cmd;
      }  
    }  
    return c;
  }  

  private void paintSoftKeys(Graphics g) {
    // Draws a 10-pixel white bar from y 55, with the back label at the left and the select label
    // at the right.
    if( commands.size()==0 ) return;
    // 'Back' key on the left and 'OK' on the right of the screen
    g.setColor(0xFFFFFF);
    g.fillRect(0,55,getWidth(),10);
    g.setColor(0x000000);
    g.setFont( smallFont );
    Command c = getBackCommand();
    if (c != null) {
      String label = c.getLabel();
      g.drawString( label, 4, 56, Graphics.LEFT|Graphics.TOP );
    }  
    c = getSelectCommand();
    if (c != null) {
      String label = c.getLabel();
      g.drawString( label, getWidth()-4, 56, Graphics.RIGHT|Graphics.TOP );
    }  
  }  
  
}
