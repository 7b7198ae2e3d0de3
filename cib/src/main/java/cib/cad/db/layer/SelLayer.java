package cib.cad.db.layer;

import cib.cad.db.comp.Component;
import cib.cad.kernel.CmdLineDialog;
import cib.cad.kernel.GeometryPanel;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.TextToken;
import cib.cad.kernel.UserInterface;
import cib.cad.kernel.constr.Construction;
import cib.cad.lang.Messages;
import cib.util.NameSpace;

import java.awt.Cursor;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A tool to select a layer. */
public class SelLayer {

  /**
   * Listener interface. Listen to SelLayer events.
   */
  public interface Listener {
    /** Layer selected. */
    public void layerSelected(String layerName);

    /** Dialog aborted. */
    public void dialogAborted();
  }

  /* ------------------------------ Attributes ------------------------------ */

  /** List of listeners. */
  private Set<Listener> m_listeners = new HashSet<Listener>();

  /** Prompt. */
  private String m_prompt = Messages.getString("db.layer.SelLayer.0");

  /** Reference to the kernel object. */
  protected Kernel m_krnl = null;

  /* ------------------------------ Constructors ------------------------------ */

  /** Creates a new <code>SelLayer</code> object. */
  public SelLayer(Kernel krnl) {
    m_krnl = krnl;
  }

  /* ------------------------------ Accessor and settor methods ------------------------------ */

  /** Set the prompt to be used for the next input. */
  public void setPrompt(String prompt) {
    m_prompt = prompt;
  }

  /** Get the current prompt. */
  public String getPrompt() {
    return m_prompt;
  }

  /* ------------------------------ Public methods ------------------------------ */

  /** Internal variable to indicate the input selection. */
  private int m_input = -1;

  /** Show the user interface that allows to select a layer. */
  public void show() {

    final String DEFAULT = "NULL_LAYER";
    final String SYSTEM_NAME = Messages.getString("db.layer.SelLayer.1") + ": ";
    final LayerManager lm = LayerManager.getLayerManager();
    final CmdLineDialog dlg = getUI().getCmdLineDialog();
    // m_input is reset to -1 so that a value left from an earlier show() is not taken as a
    // selection in this one.
    m_input = -1;
    dlg.setPrompt(m_prompt);
    dlg.setPromptHints(Messages.getString("db.layer.SelLayer.2"));
    dlg.enableTextInput();
    dlg.enableDigitize(-1);
    Set<String> layerNames = lm.getLayers();
    // Keyed by localized name so that a typed or chosen label can be mapped back to the layer's
    // system name. If two layers share a localized name, the one put last wins and the other
    // cannot be reached by that label.
    final Map<String, String> locLayerNameMap = new HashMap<String, String>();
    for (String name : layerNames) {
      // NULL_LAYER is left out here because it is always offered below as the first, default
      // choice.
      if (!name.equals(DEFAULT)) {
        locLayerNameMap.put(lm.getLocalizedLayerName(name), name);
      }
    }
    List<String> locLayerNames = new ArrayList<String>(locLayerNameMap.keySet());
    // Sorting puts the choices after the separator in alphabetical order of their localized names.
    Collections.sort(locLayerNames);
    final String locDefault = lm.getLocalizedLayerName(DEFAULT);
    int i = dlg.addChoice(locDefault);
    dlg.setDefaultChoice(i);
    dlg.setChoiceHints(0, SYSTEM_NAME + DEFAULT);
    dlg.setDefaultText(TextToken.stringToLiteral(""));
    // The separator is added only when there is at least one layer besides NULL_LAYER.
    if (!locLayerNames.isEmpty()) dlg.addSeparator();
    for (String locName : locLayerNames) {
      i = dlg.addChoice(locName);
      dlg.setChoiceHints(i, SYSTEM_NAME + locLayerNameMap.get(locName));
    }

    dlg.addListener(new CmdLineDialog.Listener() {
      @Override
      public void textEntered(String name) {
        // Text is first taken as a system name. Only if no layer has that name is it read as a
        // localized label, with the default label mapping to NULL_LAYER.
        if (!layerExists(name)) {
          String locName = name;
          name = locName.equals(locDefault) ? DEFAULT : locLayerNameMap.get(locName);
        }
        if (layerExists(name)) {
          m_input = 0;
          notifyLayerSelected(name);
        } else {
          System.err.println(name + Messages.getString("db.layer.SelLayer.3"));
        }
      }

      @Override
      public void choiceSelected(int i) {
        m_input = 0;
        // Choices hold only localized labels, so the label is mapped back to the system name. The
        // default label maps to NULL_LAYER, which is not in the map.
        String locName = dlg.getChoiceAt(i);
        String name = locName.equals(locDefault) ? DEFAULT : locLayerNameMap.get(dlg
            .getChoiceAt(i));
        notifyLayerSelected(name);
      }

      @Override
      public void digitized(int x, int y, GeometryPanel gp) {
        // This is a 10 by 10 pick box centred on the digitized point. Only the first component the
        // panel's iterator returns is used.
        Rectangle2D pickBox = new Rectangle2D.Double(x - 5, y - 5, 10, 10);
        Iterator<Component> it = gp.objectIterator(pickBox, true);
        if (it.hasNext()) {
          Component c = it.next();
          String name = extractLayerName(c);
          m_input = 0;
          notifyLayerSelected(name);
        } else
          System.err.println(Messages.getString("db.layer.SelLayer.4"));
      }

      @Override
      public void dialogAborted() {
        m_input = -1;
        notifyAborted();
      }
    });

    // The pick cursor is shown while the dialog is open and reset to the default cursor once
    // showCmdLineDialog returns.
    _setCursor(true); // Set cursor to PICK_NEAR
    getUI().showCmdLineDialog(dlg);
    if (m_input == 0 || m_input == -1)
      _setCursor(false); // Set cursor to DEFAULT
    else
      show();
  }

  /** Method to be invoked when this object is not needed anymore. */
  public void dispose() {
    // The cursor is reset here as well, so disposing while a selection is pending does not leave
    // the pick cursor on the panels.
    _setCursor(false);
    getUI().disposeCmdLineDialog();
  }

  /* ------------------------------ Listeners ------------------------------ */

  /** Add a <code>SelLayer Listener</code>. */
  public boolean addListener(Listener l) {
    // Returns false when the listener is already registered. Each listener is notified once per
    // event.
    return m_listeners.add(l);
  }

  /** Remove a <code>SelLayer Listener</code>. */
  public boolean removeListener(Listener l) {
    return m_listeners.remove(l);
  }

  /** Get an iterator to walk over the listener set. */
  public Iterator<Listener> listenerIterator() {
    return m_listeners.iterator();
  }

  /* ---------------------------------------------------------- Private methods ---------------------------------------------------------- */

  /** Set the cursor for the UI. */
  private void _setCursor(boolean on) {

    // PICK_NEAR cursor when on, default cursor otherwise
    Cursor cursor = on ? Construction.getPickNearCursor() : Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    for (Iterator<GeometryPanel> it = getUI().geometryPanelIterator(); it.hasNext();) {
      // Each geometry panel must be an AWT component, or this cast throws ClassCastException.
      java.awt.Component panel = (java.awt.Component) it.next();
      panel.setCursor(cursor);
    }

  }

  /** Notify layer selection to listeners. */
  private void notifyLayerSelected(String name) {
    // Listeners are called in HashSet order, which is unspecified. Adding or removing a listener
    // from inside a callback makes this iterator throw ConcurrentModificationException.
    for (Iterator<Listener> it = listenerIterator(); it.hasNext();) {
      Listener l = it.next();
      l.layerSelected(name);
    }
  }

  /** Notify aborted dialog to listeners. */
  private void notifyAborted() {
    for (Iterator<Listener> it = listenerIterator(); it.hasNext();) {
      Listener l = it.next();
      l.dialogAborted();
    }
  }

  /**
   * Check if the layer exists.
   * 
   * @param name The name of the layer.
   * @return True if the layer exists, false otherwise.
   */
  private boolean layerExists(String name) {
    NameSpace nameSpace = m_krnl.getDatabase().getNameSpace();
    Object obj = nameSpace.getObject(name);
    // A name bound to an object that is not a Layer counts as no layer.
    return (obj instanceof Layer);
  }

  /**
   * Extract the layer name from the component selected.
   * 
   * @param c The component selected.
   * @return The layer name.
   */
  private String extractLayerName(Component c) {
    Map<Component, Layer> layerMap = m_krnl.getDatabase().getLayerMap();
    // The layer is looked up by component in the database layer map. The returned name is the one
    // under which that layer is stored in the name space.
    Layer layer = layerMap.get(c);
    NameSpace nameSpace = m_krnl.getDatabase().getNameSpace();
    return nameSpace.getName(layer);
  }

  /** Returns the associated user interface. */
  private UserInterface getUI() {
    return m_krnl.getUserInterface();
  }

}
