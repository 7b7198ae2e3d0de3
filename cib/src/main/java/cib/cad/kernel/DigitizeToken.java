package cib.cad.kernel;

import cib.cad.kernel.interpreter.TokenInterpreter;
import cib.cad.lang.Messages;

import java.awt.Point;

/**
 * Represents the result of a digitize operation: a point in image
 * coordinates together with the id of the window it was digitized in.
 */
public class DigitizeToken implements CmdLineToken{
  private int m_x = 0;
  private int m_y = 0;
  /**
   * Although the constructor names this winMask, CmdJournaler compares it against a single panel
   * id.
   */
  private int m_win = 0;
  
  /**
   * Creates a DigitizeToken (by initializing x,y as well as window's number
   * with 0).
   */
  public DigitizeToken(){}
  
  /**
   * Creates a DigitizeToken from the specified values.
   * @param x x-image coordinate
   * @param y y-image coordinate
   * @param winMask GeometryPanel id's
   */
  public DigitizeToken(int x, int y, int winMask){
    m_x = x;
    m_y = y;
    m_win = winMask;
  }
  
  public void fromString(String token) {
    int[] args = TokenInterpreter.getDigitize(token); 
    // Expects exactly x, y and window; on any other count it throws and the fields stay unchanged.
    if(args.length != 3)
      throw new IllegalArgumentException(Messages.getString(
          "kernel.DigitizeToken.0")); //$NON-NLS-1$
    m_x = args[0];
    m_y = args[1];
    m_win = args[2];
  }

  public String toString() {
    // With x=10, y=20 and win=1 this yields "#dig(10 20 1)", the text form journaled for raw
    // tokens.
    return "#dig(" + m_x + ' ' + m_y + ' ' + m_win + ')'; //$NON-NLS-1$
  }
  /**
   * Gets the X-value of the point represented by this instance.
   * @return x value
   */
  public int getX(){return m_x;}
  /**
   * Gets the Y-value of the point represented by this instance.
   * @return y value
   */
  public int getY(){return m_y;}
  
  /**
   * Returns a point representing the specified coordinates.
   */
  public Point getLocation(){
    return new Point(m_x,m_y);
  }
  
  /**
   * Gets the windows id this digitizing result originates from.
   * @return window id
   */
  public int getWindow(){
    return m_win;
  }
}
