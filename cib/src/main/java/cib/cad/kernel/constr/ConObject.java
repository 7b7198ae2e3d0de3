package cib.cad.kernel.constr;

import cib.cad.kernel.GeometryPanel;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.UserInterface;
import cib.cad.lang.Messages;

import java.awt.Component;
import java.awt.Cursor;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Base class for construction objects.
 */
abstract public class ConObject
{
  /**
   * Constructor
   */
  public ConObject(Kernel krnl) {
    m_krnl = krnl;
  }


  /**
   * Copy Constructor
   */
  protected ConObject(ConObject con) {
    // Only the kernel and filter are copied, so a copy starts with no listeners, the default
    // prompt and drawing enabled.
    m_krnl = con.m_krnl;
    m_filter = con.m_filter;
  }


  /**
   * Show the construction dialog.
   */
  public abstract void show();


  /**
   * Dispose the construction dialog.
   */
  public abstract void dispose();


  /**
   * Set an individual prompt.
   */
  public void setPrompt(String prompt) {
    m_prompt = prompt;
  }


  /**
   * Get the current prompt.
   */
  public String getPrompt() {
    return m_prompt;
  }


  /**
   * En/Disable digitizing in all panels.
   * 
   * The default does nothing.
   * 
   * This method must be overwritten by objects, which also implement
   * Cursor Control.
   */
  public void setDigitizeCursor(boolean on) { }


  private boolean m_draw = true;

  /**
   * En/Disable drawing.
   */
  public void setDrawEnabled(boolean enable) {
    m_draw = enable;
  }


  /**
   * Whether drawing is currently enabled.
   */
  public boolean isDrawEnabled() {
    return m_draw;
  }


  /**
   * Add a construction listener.
   *
   * @param l         The listener to be added.
   * @return true if the listener is added.
   */
  public boolean addListener(Listener l) {
    // Listeners are kept in a HashSet, so adding the same listener twice returns false and
    // notification order is unspecified.
    return m_listeners.add(l);
  }


  /**
   * Removes a construction listener.
   *
   * @param l         The listener to be removed.
   * @return true if the listener is removed.
   */
  public boolean removeListener(Listener l) {
    return m_listeners.remove(l);
  }


  /** Clears all listeners. */
  public void clearListeners() {
    m_listeners.clear();
  }


  /** Get an iterator of all registered listeners. */
  public Iterator<Listener> listenerIterator() {
    // The iterator is over the live set, so its remove() unregisters listeners.
    return m_listeners.iterator();
  }


  /**
   * Notify for a user abort.
   */
  protected void notifyAborted() {
    // This walks the live listener set, so a listener must not add or remove listeners from
    // dialogAborted, or the iteration fails.
    Iterator<Listener> it = listenerIterator();
    while(it.hasNext()) {
      Listener l = it.next();
      l.dialogAborted();
    }
  }


  /**
   * Construction filter interface.
   */
  public interface Filter
  {
    /**
     * Returns true if the component can be used for construction.
     * 
     * @param comp      A reference to a component.
     * @param chain     The chain index.
     * @param prmName   The parameter of the component.
     * @return true if the component can be used for construction.
     */
    public boolean accept(cib.cad.db.comp.Component comp, int chain, int prmName);
  }


  /**
   * Set a filter to this construction object.
   * 
   * A construction filter can be used to restrict the construction
   * input to certain components or component parameters.
   */
  public void setFilter(Filter f) {
    m_filter = f;
  }


  /**
   * Construction listener interface.
   */
  public interface Listener
  {
    /**
     * Notify for aborting a construction.
     */
    public void dialogAborted();
  }


  protected UserInterface _getUI() {
    return m_krnl.getUserInterface();
  }


  protected void _setPickCursor(boolean on) {
    Cursor cursor;
    if(on) {
      cursor = Construction.getPickNearCursor();

      UserInterface ui = m_krnl.getUserInterface();

      for(Iterator<GeometryPanel> itgp = ui.geometryPanelIterator(); itgp.hasNext(); ) {
        // The microscope is switched on together with the pick cursor and off again with the
        // default cursor.
        itgp.next().enableMicroscope(true);
      }
    }
    else {
      cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

      UserInterface ui = m_krnl.getUserInterface();

      for(Iterator<GeometryPanel> itgp = ui.geometryPanelIterator(); itgp.hasNext(); ) {
        itgp.next().enableMicroscope(false);
      }
    }

    for(Iterator<GeometryPanel> it = _getUI().geometryPanelIterator();
        it.hasNext();) {
      // Each geometry panel is cast to an AWT Component, so every GeometryPanel the user interface
      // returns must be one, or this throws ClassCastException.
      Component panel = (Component) it.next();
      panel.setCursor(
        cursor);
    }
  }


  protected boolean _accepts(cib.cad.db.comp.Component comp, int chain, int prmName)
  {
    // With no filter set, every component and parameter is accepted.
    return m_filter == null ? true : m_filter.accept(comp, chain, prmName);
  }


  protected Filter m_filter = null;
  protected Kernel m_krnl = null;

  private Set<Listener> m_listeners = new HashSet<Listener>();
  private String m_prompt = Messages.getString("kernel.constr.ConObject.0"); //$NON-NLS-1$
}
