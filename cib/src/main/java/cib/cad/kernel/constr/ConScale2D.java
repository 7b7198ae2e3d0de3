/*
 * Builds a non-negative scale factor through the command-line dialog, either from a typed number
 * or, with the "To size" choice or a click, as the ratio of a target distance to an actual
 * distance. Dialog callbacks store the user's outcome in m_input, and showConScaleDialog reads it
 * after showCmdLineDialog returns to decide whether to finish, measure distances or show the
 * dialog again. Results reach ConScale2D.Listener instances as scaleConstructed, and aborts reach
 * listeners through notifyAborted.
 */
package cib.cad.kernel.constr;

import cib.cad.kernel.CmdLineDialog;
import cib.cad.kernel.CmdLineToken;
import cib.cad.kernel.DigitizeToken;
import cib.cad.kernel.GeometryPanel;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.geo.Geo2D;

import java.util.Iterator;

/**
 * Construction dialog for a one dimensional scale.
 */
public class ConScale2D extends ConObject
{
  /**
   * Constructor
   */
  public ConScale2D(Kernel krnl) {
    super(krnl);
    _init();
  }


  /**
   * Copy Constructor
   *
   * Shares the kernel and the filter of the given construction object.
   */
  protected ConScale2D(ConObject con) {
    super(con);
    _init();
  }


  private void _init() {
    setPrompt(Messages.getString("kernel.constr.ConScale2D.0")); //$NON-NLS-1$
  }


  /**
   * Sets a default for the scale factor.
   *
   * @param scale     A positive value for the scale factor.
   * @return false    If scale contains a negative value.
   */
  public boolean setDefault(double scale) {
    // Zero is accepted, and NaN also passes this test; because NaN is the unset marker, passing it
    // removes the default.
    if(scale < 0) return false;

    m_defScale = scale;
    return true;
  }


  /** Get the default value of the scale factor. */
  public double getDefault() {
    return m_defScale;
  }


  /**
   * NaN means no default, so showConScaleDialog sets no default text.
   */
  private double m_defScale = Double.NaN;


  /**
   * Adapter class for ConScale2D.Listener
   */
  public static class Adapter implements Listener {
    public void scaleConstructed(double scale) { }
    public void dialogAborted() { }
  }



  /**
   * Construction listener interface.
   */
  public interface Listener extends ConObject.Listener
  {
    /** Notify for constructing an scale. */
    public void scaleConstructed(double scale);
  }


  public void show() {
    showConScaleDialog();
  }


  /**
   * Dispose the construction dialog.
   */
  public void dispose() {
    _getUI().disposeCmdLineDialog();
  }


  /**
   * Cursor handling is delegated to a temporary ConPoint2D built on the same kernel.
   */
  public void setDigitizeCursor(boolean on) {
    ConPoint2D conPoint = new ConPoint2D(m_krnl);
    conPoint.setDigitizeCursor(on);
  }


  /**
   * Outcome of the last dialog, written by the callbacks: null, an Integer choice or a
   * CmdAbortedException.
   */
  private transient Object m_input = null;


  /**
   * Callbacks are registered before showCmdLineDialog, and m_input is cleared just before it so
   * that a value left from an earlier showing is not misread.
   */
  private void showConScaleDialog() {
    CmdLineDialog dlg = _getUI().getCmdLineDialog();
    dlg.setUniqueName("kernel.constr.ConScale2D-menu0"); //$NON-NLS-1$
    dlg.setPrompt(getPrompt());
    dlg.enableDigitize(-1);
    dlg.enableTextInput();
    if(!Double.isNaN(m_defScale)) {
      dlg.setDefaultText(Geo2D.formatCoordinate(m_defScale));
    }
    dlg.addChoice("To size"); //$NON-NLS-1$
    dlg.setChoiceHints(0, Messages.getString("kernel.constr.ConScale2D.5")); //$NON-NLS-1$
    dlg.setChoiceChecked(0, true);
    dlg.addListener(new CmdLineDialog.Listener() {
      public void textEntered(String text) {
        try {
          // A typed value reports the scale at once and leaves m_input null, so the method returns
          // after the dialog closes; negative or unparsable text only prints a message.
          Number n = m_krnl.getNumberInterpreter().getNumber(text);
          double scale = n.doubleValue();
          if(scale >= 0) {
            notifyScaleConstructed(scale);
          }
          else{
            System.err.println(Messages.getString("kernel.constr.ConScale2D.6")); //$NON-NLS-1$
          }
        }
        catch(IllegalArgumentException e) {
          System.err.println(Messages.getString("kernel.constr.ConScale2D.7")); //$NON-NLS-1$
        }
      }


      public void choiceSelected(int iChoice) {
        m_input = new Integer(iChoice);
        _getUI().disposeCmdLineDialog();
      }


      public void digitized(int x, int y, GeometryPanel gp) {
        // The click is handed back to the kernel as a digitize token, and then the same path as
        // the "To size" choice (0) is taken.
        ConScale2D.this.m_krnl.pushBackArguments(
          new CmdLineToken[] {
            new DigitizeToken(x, y, gp.getId())
          });

        m_input = new Integer(0);
        _getUI().disposeCmdLineDialog();
      }


      public void dialogAborted() {
        m_input = new CmdAbortedException();
        notifyAborted();
      }


      public void interruptStarts(String argList) {
        setDigitizeCursor(false);
      }


      public void interruptEnds() {
        setDigitizeCursor(true);
      }
    });

    setDigitizeCursor(true);
    m_input = null;
    _getUI().showCmdLineDialog(dlg);
    setDigitizeCursor(false);

    if(m_input == null) {
      return;
    }

    if(m_input instanceof Integer) {
      // The loop repeats only the actual-distance prompt: a distance not above Geo2D.getEps()
      // prints a message and asks again, because that distance becomes the divisor.
      for(double distActual = -1;;) {
        switch(((Integer)m_input).intValue()) {
        case 0:
          try {
            distActual = Construction.getConstruction(m_krnl).distance2D(
              Messages.getString("kernel.constr.ConScale2D.9"), //$NON-NLS-1$
              Double.NaN, m_filter);
          }
          catch(CmdAbortedException e) {
            notifyAborted();
            return;
          }
          if(distActual > Geo2D.getEps()) break;
          
          System.err.println(Messages.getString("kernel.constr.ConScale2D.10")); //$NON-NLS-1$
          continue;
                    
        default: throw new InternalError();
        }
        
        double distTarget;
        try {
          distTarget = Construction.getConstruction(m_krnl).distance2D(
            Messages.getString("kernel.constr.ConScale2D.11"), //$NON-NLS-1$
            Double.NaN, m_filter);
        }
        catch(CmdAbortedException e) {
          notifyAborted();
          return;
        }

        // The scale is target over actual, so measuring 4 and then 10 gives 2.5.
        notifyScaleConstructed(distTarget / distActual);
        return;
      }
    }
    else if(m_input instanceof CmdAbortedException) {
      return;
    }
    
    showConScaleDialog();
  }


  private void notifyScaleConstructed(double scale) {
    Iterator<ConObject.Listener> it = listenerIterator();
    while(it.hasNext()) {
      Listener l = (Listener)it.next();
      l.scaleConstructed(scale);
    }
  }


  protected void notifyAborted() {
    super.notifyAborted();
  }
}

// End of file.
