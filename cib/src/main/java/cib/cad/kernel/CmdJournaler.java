package cib.cad.kernel;

import cib.cad.kernel.constr.ConLineSeg2D;
import cib.cad.kernel.constr.ConPoint2D;
import cib.cad.lang.Messages;
import cib.cad.view.DrawPanel;
import cib.util.CoordSpace;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A kernel listener that records all the CAD editor activity
 * (that is all commands with their arguments) to a journal file.
 * A journal is very similar to a macro file that contains the
 * application's commands.
 */
public class CmdJournaler extends Kernel.Listener{
  /** 
   * Holds the current command.
   * A null value indicates that no command is currently active.
   */
  private String m_cmdName = null;
  /** Holds the arguments of the current command. */
  private StringBuffer m_args = new StringBuffer();
  /** Holds the file where all the output is written to. */
  private File m_file = null;
  /** File writer that is used to write to m_file. */
  private FileWriter m_writer = null;
  /** The set of objects that listen to the records written by this class. */
  private Set<Listener> m_listener;
  
  /**
   * Used for querying the current window layout. */
  private Kernel m_krnl = null;
  
  /**
   * Creates a command journal that writes to the specified file.
   * @param file log file, must be writeable
   * @param krnl kernel that is used to query the geometry panels
   */
  public CmdJournaler(File file, Kernel krnl){
    m_listener = new HashSet<Listener>();
    m_krnl = krnl;
    try{
      m_file = file;
      m_writer = new FileWriter(m_file);
    }catch(IOException e){
      e.printStackTrace();
    }
  }
  
  /**
   * Journal control commands (play, stop, suspend, resume, record, contextmenu) are matched
   * case-insensitively and set the name to null. Their cmdEnds then writes nothing, and any tokens
   * they consumed are dropped when the argument buffer is cleared.
   */
  public void cmdStarts(String cmdName) {
    if(cmdName.equalsIgnoreCase("play") ||
       cmdName.equalsIgnoreCase("stop") ||
       cmdName.equalsIgnoreCase("suspend") ||
       cmdName.equalsIgnoreCase("resume") ||
       cmdName.equalsIgnoreCase("record") ||
       cmdName.equalsIgnoreCase("contextmenu")){
      m_cmdName = null;
    }else{
      m_cmdName = cmdName;
    }
  }
  
  /**
   * Writes one record per finished command as name, arguments and ";\n". Each argument already
   * carries a leading space, e.g. "line #dig(...) #dig(...);". Listeners get the same string only
   * after the flush.
   */
  public void cmdEnds(String cmdName) {
    if(m_cmdName != null){
      try{
        if(m_file.canWrite() && m_file.exists()){
          String record =
            m_cmdName + m_args.toString() + ';' + '\n';
          m_writer.write(record);
          m_writer.flush();
          Iterator<Listener> it = m_listener.iterator();
          while(it.hasNext())
            it.next().cmdRecorded(record);
        }else
          System.err.println(Messages.getString(
              "kernel.CmdJournaler.6") + //$NON-NLS-1$
              m_file.getPath() + 
              Messages.getString("kernel.CmdJournaler.7")); //$NON-NLS-1$
      }catch(Exception e){
        e.printStackTrace();
      }
    }
    // The reset runs whether or not a record was written, so arguments never carry over into the
    // next command.
    m_cmdName = null;
    m_args.delete(0,m_args.length());
  }
  
  public void tokenConsumed(CmdLineToken token) {
    // A cancel clears only the name, so the following cmdEnds writes no record for this command.
    if(token instanceof CancelToken)
      m_cmdName = null;
    else if(token instanceof DigitizeToken){
      DigitizeToken t = (DigitizeToken)token;
      // Normalize using the true window coordinates and 
      // not just from the digitizer points.
      GeometryPanel gp = null;
      // Finds the panel whose id equals the token's window value; the loop stops at the first
      // match.
      Iterator<GeometryPanel> pit = 
        m_krnl.getUserInterface().geometryPanelIterator();
      int id = t.getWindow();
      while(gp == null && pit.hasNext()){
        GeometryPanel candidate = pit.next();
        if(candidate.getId() == id)
          gp = candidate;
      }
      // An unknown window id throws here, and the arguments gathered so far stay buffered until
      // the next cmdEnds clears them.
      if(gp == null)
        throw new IllegalArgumentException(
            Messages.getString("kernel.CmdJournaler.8")); //$NON-NLS-1$
      // The normalized form is journaled instead of the raw digitizer coordinates.
      m_args.append(
          " " + NormDigitizeToken.getNormDigitizeToken(gp, t));
    }else if(token instanceof TextToken)
      m_args.append(" " + ((TextToken)token).toLiteral());
    else
      m_args.append(" " + token);
  }
  
  /**
   * Returns the file that this journal stores all the commands to.
   * @return the journal file
   */
  public File getFile(){return m_file;}

  /**
   * Initializes the content of the file by writing the 
   * absolute drawing area (viewport) of each window, followed by the
   * current constraint settings and the natural unit.<br>
   * The format of the journaled viewport statement is:<br>
   * setviewport ll-corner-x ll-corner-y ur-corner-x ur-corner-y windowno;
   */
  public void init(){
    Iterator<GeometryPanel> it =
          m_krnl.getUserInterface().geometryPanelIterator();
    while(it.hasNext()){
      // Every panel is cast to DrawPanel; another panel type raises ClassCastException outside the
      // try below.
      DrawPanel drawPanel = (DrawPanel)it.next();
      Rectangle2D viewPort =
        drawPanel.getProjection().getViewPort();
      try{
        // A failure for one panel is printed and the loop goes on with the next panel.
        if(m_file.canWrite() && m_file.exists()){
          String record = 
            "setviewport " + viewPort.getMinX() + ' ' + viewPort.getMinY()+ ' ' + //$NON-NLS-1$
            viewPort.getMaxX() + ' ' + viewPort.getMaxY() + ' ' +
            drawPanel.getId() + ';' + '\n';
          m_writer.write(record);
          m_writer.flush();
          Iterator<Listener> lit = m_listener.iterator();
          while(lit.hasNext())
            lit.next().cmdRecorded(record);
        }else
          System.err.println(Messages.getString(
              "kernel.CmdJournaler.13") + //$NON-NLS-1$
              m_file.getPath() + 
              Messages.getString("kernel.CmdJournaler.14")); //$NON-NLS-1$
      }catch(Exception e){
        e.printStackTrace();
      }
    }
    try{
      if(m_file.canWrite() && m_file.exists()){
        // Store the current constraint setting as menu selections.
        String record = "setconsettings";////$NON-NLS-1$
        new ConPoint2D(m_krnl);
        if(ConPoint2D.getRelCoordFlag() == true)
          record +=
            " #menu(Relative)";  //$NON-NLS-1$
        else
          record +=
            " #menu(Absolute)"; //$NON-NLS-1$
        if(ConLineSeg2D.isOrthogonalMode())
          record +=
            " #menu(Orthogonal)";  //$NON-NLS-1$
        else
          record +=
            " #menu(Angular)";  //$NON-NLS-1$
        // Done closes the menu selections, e.g. "setconsettings #menu(Relative) #menu(Orthogonal)
        // #menu(Done);".
        record +=
          " #menu(Done);\n"; //$NON-NLS-1$
        m_writer.write(record);
        // Also store the current 'natural unit' for all 
        // length/coordinate conversions.
        CoordSpace cs  = CoordSpace.getCoordSpace();
        // The unit record follows the settings record and goes out in the same flush.
        m_writer.write(
            "setnaturalunit " + cs.getMillimetersPerNaturalUnit() + ";\n"); //$NON-NLS-1$ //$NON-NLS-2$
        m_writer.flush();
        Iterator<Listener> lit = m_listener.iterator();
        while(lit.hasNext())
          lit.next().cmdRecorded(record);
      }else
        System.err.println(Messages.getString(
            "kernel.CmdJournaler.28") + //$NON-NLS-1$
            m_file.getPath() + Messages.getString("kernel.CmdJournaler.29")); //$NON-NLS-1$
    }catch(Exception e){
      e.printStackTrace();
    }
  }
  
  /**
   * Base class with an empty default, so subclasses override only what they need.
   */
  public static class Listener {
    public void cmdRecorded(String cmd) {}
  }

  
  /**
   * Call this for each listener that is to be added.
   */
  public void addListener(Listener l) {
    // Listeners are kept in a HashSet: adding the same instance twice registers it once, and
    // notification order is unspecified.
    m_listener.add(l);
  }

  /**
   * Call this for removal of a listener.
   * */
  public boolean removeListener(Listener l) {
    return m_listener.remove(l);
  }

  /**
   * Use this to remove all Listeners.
   */
  public void removeAllListener() {
    m_listener.clear();
  }
}
