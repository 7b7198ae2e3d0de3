package cib.cad.ext.mod;

import cib.cad.db.Database;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.ComponentGroup;
import cib.cad.db.layer.Layer;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.NameSpace;
import cib.util.binding.Binding;
import cib.util.binding.BindingModel;
import cib.util.binding.DefaultBindingModel;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The <code>GroupComponents</code> command groups the components in
 * the select set into a single component group. Can be undone.
 */
public class GroupComponents implements Cmd {

  /**
   * Set only once the group has been built. Undo, redo and changesState treat null as meaning
   * nothing was done, which is the case when the selection was empty.
   */
  private ComponentGroup m_group = null;

  /**
   * Copies of the bindings of the selected components as they were before grouping, keyed by bound
   * component. Undo installs clones of these, so the stored copies stay unchanged across repeated
   * undo and redo.
   */
  private BindingModel<Component> m_originalBindingModel =
    new DefaultBindingModel<Component>();

  /**
   * Returns <code>true</code> if and only if the group components command
   * can be executed with the current state of the components in the
   * database.
   *
   * @return <code>true</code> if and only if the command can be executed
   */
  public static boolean isDoable () {
    Kernel krnl = Kernel.getInstance();
    Database db = krnl.getDatabase();
    Set<Component> selSet = db.getSelectSet();
    return !selSet.isEmpty();
  }

  /**
   * Executes the command.
   *
   * @param  context the execution context of the command which must be
   *         a <code>Kernel</code> object
   * @exception  CmdAbortedException  if the execution of the command is
   *             aborted
   */
  public void doCmd (Object context) throws CmdAbortedException {

    Kernel krnl = (Kernel)context;
    Database db = krnl.getDatabase();
    Set<Component> selSet = db.getSelectSet();

    // Exit if no components have been selected.

    if (selSet.isEmpty()) {
      System.err.println(Messages.getString("ext.mod.GroupComponents.0"));
      return;
    }

    // Clone all bindings affected by the group command.

    BindingModel<Component> bindingModel = db.getBindingModel();
    for (Component comp : selSet) {
      Binding<Component> binding = bindingModel.get(comp);
      if (binding != null) {
        // The clone is taken before grouping, so later changes to the live binding do not reach
        // the state that undo restores.
        m_originalBindingModel.put(comp, (Binding<Component>)binding.clone());
      }
    }

    // Create the group:

    _createGroupFromSelectedComponents(context);
    System.out.println(this);
  }

  /**
   * Wraps the selected components in one group, moves them out of the top-level component set, and
   * adds the group to the selection.
   */
  private void _createGroupFromSelectedComponents (Object context) {
    Kernel krnl = (Kernel)context;
    Database db = krnl.getDatabase();
    Set<Component> cmpSet = db.getComponentSet();
    Set<Component> selSet = db.getSelectSet();
    BindingModel<Component> bindingModel = db.getBindingModel();
    BindingModel<Component> selBindingModel =
      new DefaultBindingModel<Component>();

    // Create a filtered binding model that only contains bindings and
    // bound objects which are selected.

    for (Component comp : selSet) {
      Binding<Component> binding = bindingModel.get(comp);
      if (binding != null) {
        Set<Component> bindingComps = binding.getBindingObjects();
        bindingComps.retainAll(selSet);
        if (!bindingComps.isEmpty()) {
          // Only the clone is pruned. The database's own binding keeps its unselected binding
          // objects, and it is the clone that goes into the group's binding model.
          binding = (Binding<Component>)binding.clone();
          selBindingModel.put(comp, binding);
          bindingComps = binding.getBindingObjects();
          for (Component bindingComp : bindingComps) {
            if (!selSet.contains(bindingComp)) {
              binding.removeBindingObject(bindingComp);
            }
          }
        }
      }
    }
    // Names and layers are captured before the members leave the component set and written back
    // afterwards, so each member keeps them inside the group.
    NameSpace nameSpace = db.getNameSpace();
    Map<Component, String> compNames = new HashMap<Component, String>();
    Map<Component, Layer> lm = db.getLayerMap();
    Map<Component, Layer> compLayers = new HashMap<Component, Layer>();
    for (Component comp : selSet) {
      compNames.put(comp, nameSpace.getName(comp));
      compLayers.put(comp, lm.get(comp));
    }
    m_group = new ComponentGroup(selSet, selBindingModel);
    m_group.setConfiguration(2);
    cmpSet.add(m_group);
    cmpSet.removeAll(selSet);
    Set<Component> comps = m_group.getComponentSet();
    for (Component comp : comps) {
      nameSpace.put(comp, compNames.get(comp));
      lm.put(comp, compLayers.get(comp));
    }
    selSet.add(m_group);
  }

  /**
   * Undoes the command if it was executed.
   *
   * @param context  the context in which the command was executed which
   *                 must be of class <code>Kernel</code>
   */
  public void undoCmd (Object context) {
    // Does nothing when doCmd returned early on an empty selection.
    if (m_group != null) {
      Kernel krnl = (Kernel)context;
      Database db = krnl.getDatabase();
      Set<Component> cmpSet = db.getComponentSet();
      Set<Component> selSet = db.getSelectSet();
      BindingModel<Component> bindingModel = db.getBindingModel();
      Set<Component> cmpSetGroup = m_group.getComponentSet();
      NameSpace nameSpace = db.getNameSpace();
      Map<Component, String> compNames = new HashMap<Component, String>();
      Map<Component, Layer> lm = db.getLayerMap();
      Map<Component, Layer> compLayers = new HashMap<Component, Layer>();
      for (Component comp : cmpSetGroup) {
        compNames.put(comp, nameSpace.getName(comp));
        compLayers.put(comp, lm.get(comp));
      }
      // Members return to the component set and the selection. Names and layers are saved and
      // rewritten around the move, as when grouping.
      cmpSet.remove(m_group);
      cmpSet.addAll(cmpSetGroup);
      selSet.addAll(cmpSetGroup);
      for (Component comp : cmpSetGroup) {
        nameSpace.put(comp, compNames.get(comp));
        lm.put(comp, compLayers.get(comp));
      }
      // Each snapshot goes back under its bound object and replaces the binding the grouped state
      // left there. A fresh clone keeps the snapshot reusable for a later undo.
      Collection<Binding<Component>> bindings = m_originalBindingModel.values();
      for (Binding<Component> binding : bindings) {
        bindingModel.put(binding.getBoundObject(),
                         (Binding<Component>)binding.clone());
      }
    }
  }

  /**
   * Redoes the group components command if it was undone.
   * @param context  the context in which the command was executed which
   *                 must be of class <code>Kernel</code>
   */
  public void redoCmd (Object context) {
    // Reuses the same group object, so its members and pruned bindings come from the original
    // grouping and not from the current selection.
    if (m_group != null) {
      Kernel krnl = (Kernel)context;
      Database db = krnl.getDatabase();
      Set<Component> cmpSet = db.getComponentSet();
      Set<Component> selSet = db.getSelectSet();
      NameSpace nameSpace = db.getNameSpace();
      Map<Component, String> compNames = new HashMap<Component, String>();
      Map<Component, Layer> lm = db.getLayerMap();
      Map<Component, Layer> compLayers = new HashMap<Component, Layer>();
      for (Component comp : m_group.getComponentSet()) {
        compNames.put(comp, nameSpace.getName(comp));
        compLayers.put(comp, lm.get(comp));
      }
      cmpSet.add(m_group);
      cmpSet.removeAll(m_group.getComponentSet());
      Set<Component> comps = m_group.getComponentSet();
      for (Component comp : comps) {
        nameSpace.put(comp, compNames.get(comp));
        lm.put(comp, compLayers.get(comp));
      }
      selSet.add(m_group);
    }
  }

  /**
   * Returns <code>true</code> if and only if the execution of the command
   * changed the state of the objects in the database.
   *
   * @return <code>true</code> if the execution of the command changed the
   *         state of the objects in the database
   */
  public boolean changesState () {
    if (m_group != null) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns <code>true</code> if and only if the command can be undone.
   *
   * @return <code>true</code> if the execution of the command can be undone
   */
  public boolean isUndoable () {
    return true;
  }

  /**
   * Returns the localized description of the command.
   *
   * @return the localized description of the command
   */
  public String toString () {
    return Messages.getString("ext.mod.GroupComponents.1");
  }

}
