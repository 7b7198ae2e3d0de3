/*
 * Keeps a layer chooser in step with the CAD database and turns user picks into layer commands.
 * Each entry is a JLabel whose text is a localized layer name, with the default layer first and
 * the other layers after it in sorted order. A user pick goes to the input device as a textual
 * command. Programmatic selections are made with the input device disabled, so they only redisplay
 * state. A layer-set listener patches the list as layers come and go, and a kernel listener
 * detaches it around load and store, rebuilds the list after a load and resyncs the selection
 * after every command.
 */
package cib.cad.view;

import cib.cad.db.Database;
import cib.cad.db.comp.Component;
import cib.cad.db.layer.Layer;
import cib.cad.db.layer.LayerManager;
import cib.cad.db.layer.LayerSet;
import cib.cad.kernel.InputDeviceAdapter;
import cib.cad.kernel.Kernel;
import cib.util.coll.ReverseAccessMap;
import cib.util.view.ViewUtilities;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class LayerComboBox extends JComboBox
{

    private static final long serialVersionUID = 1L;

    /**
     * Internal name of the default layer. _init leaves it out of the sorted names and puts its
     * entry at index 0, and _getDefaultWidth measures it to size the box.
     */
    final String DEFAULT = "NULL_LAYER";

    /** The kernel. */
    private Kernel m_krnl;

    /** This flag is to check the combo box items selection program
     * changes are valid. */
    private boolean m_valid = true;

    /** The input device. */
    private InputDeviceAdapter m_inputDevice;

    /**
     * The only constructor.
     * @param krnl The kernel {@link Kernel}
     * @param inputDevice The input device. {@link InputDeviceAdapter}
     */
    public LayerComboBox(Kernel krnl, InputDeviceAdapter inputDevice)
    {
        m_krnl = krnl;
        m_inputDevice = inputDevice;

        // Fetched once and captured by the layer-set listener below for name lookups.
        final LayerManager lm = LayerManager.getLayerManager();

        setFocusable(false);
        // The width comes from a throwaway box holding the DEFAULT text, so it does not grow as
        // layers are added. The height is this box's own preferred height plus two pixels.
        setPreferredSize(new Dimension(_getDefaultWidth(), getPreferredSize().height+2));
        putClientProperty("JComboBox.isPopDown", Boolean.TRUE);
        setRenderer(new ViewUtilities._LabelComboBoxRenderer(false));
        setMaximumRowCount(8);

        ActionListener al = new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                JComboBox c = (JComboBox)e.getSource();
                JLabel item = (JLabel)c.getSelectedItem();
                // A null selection, as after setSelectedItem(null) or while items are removed,
                // sends nothing.
                if(item == null) return;

                // Only a pick made on the event thread while the input device is enabled counts as
                // user input. The methods below disable the device around their own selection
                // calls, so those events land in the else branch and issue no command.
                if(m_inputDevice.isEnabled() && SwingUtilities.isEventDispatchThread())
                {
                    // The command depends on the select set: setdefaultlayer when it is empty,
                    // setlayer otherwise, each with the localized label text quoted as its
                    // argument.
                    Set<Component> selSet = m_krnl.getDatabase().getSelectSet();
                    if(selSet.isEmpty())
                        m_inputDevice.fireInterruptingInput("setdefaultlayer \""+item.getText()+"\"");
                    else
                        m_inputDevice.fireInterruptingInput("setlayer \""+item.getText()+"\"");
                }
                else
                {
                    // m_valid false marks a selection just made by _update to show the selected
                    // components' shared layer. That one event is consumed and the flag reset, so
                    // the box is not snapped back to the default layer. Any other programmatic
                    // event reselects the default layer.
                    if(m_valid)
                        _setDefaultLayer();
                    else
                        m_valid = true;
                }
            }
        };
        addActionListener(al);

        final LayerSet.Listener lsl = new LayerSet.Listener() {
            private static final long serialVersionUID = 1L;

            public void defaultLayerChanged()
            {
                _setDefaultLayer();
            }
            public void wasAdded(Layer layer)
            {
                String name = lm.getLayerName(layer);
                String semantics = lm.getLocalizedLayerSemantics(name);
                String locName = lm.getLocalizedLayerName(name);

                JLabel l = new JLabel(locName);
                l.setText(locName);
                l.setToolTipText(semantics);

                // The search starts at index 1 so the default entry stays on top, and the new
                // label goes before the first entry that collates after it. Example: with
                // [default, Alpha, Gamma], adding Beta skips Alpha, finds Gamma greater and
                // inserts at 2. Adding Zeta finds nothing greater and appends at n = 3.
                Collator collator = Collator.getInstance();
                int n = getItemCount();
                for(int i=1; i<n; i++)
                {
                    JLabel item = (JLabel)getItemAt(i);
                    String itemText = item.getText();
                    if(collator.compare(itemText, locName) > 0)
                    {
                        insertItemAt(l, i);
                        return;
                    }
                }
                insertItemAt(l, n);
            }
            public void wasRemoved(Layer layer)
            {
                String name = lm.getLayerName(layer);
                String locName = lm.getLocalizedLayerName(name);
                // Entries are matched by localized text, and only the first match is removed.
                for(int i=0; i<getItemCount(); i++)
                {
                    JLabel l = (JLabel)getItemAt(i);
                    if(l.getText().equals(locName))
                    {
                        removeItemAt(i);
                        return;
                    }
                }
            }
            public void wasChanged(Layer layer)
            {
                // A changed layer may have a new name or semantics, so the whole list is rebuilt
                // rather than patched.
                _init();
            }
        };
        m_krnl.getDatabase().getLayerSet().addListener(lsl);

        m_krnl.addListener(new Kernel.Listener() {
            public void loadStarts()
            {
                // The layer-set listener is detached while a load runs, so per-layer events do not
                // reach the list mid-load. loadEnds then rebuilds the list once with _init before
                // reattaching. The layer set is fetched from the database on each call.
                m_krnl.getDatabase().getLayerSet().removeListener(lsl);
                removeAllItems();
            }
            public void loadEnds()
            {
                _init();
                m_krnl.getDatabase().getLayerSet().addListener(lsl);
            }
            public void storeStarts()
            {
                // A store also detaches the listener until storeEnds, but the items are kept.
                m_krnl.getDatabase().getLayerSet().removeListener(lsl);
            }
            public void storeEnds()
            {
                m_krnl.getDatabase().getLayerSet().addListener(lsl);
            }
            public void cmdEnds(String name)
            {
                // The device is disabled while _update moves the selection, so the resulting
                // action event issues no command. Its previous enabled state is then restored.
                boolean status = m_inputDevice.isEnabled();
                m_inputDevice.setEnabled(false);
                _update();
                m_inputDevice.setEnabled(status);
            }
        });

        _init();
    }

    private void _update()
    {
        // Shows the layer shared by every selected component, clears the box when the layers
        // differ, and falls back to the default layer when nothing is selected.
        Set<Component> selSet = m_krnl.getDatabase().getSelectSet();
        ReverseAccessMap<Component, Layer> layerMap = m_krnl.getDatabase().getLayerMap();

        Iterator<Component> iter = selSet.iterator();
        Layer layer = null;
        if(iter.hasNext())
        {
             Component comp = null;
             comp = iter.next();
             layer = layerMap.get(comp);
             while(iter.hasNext())
             {
                 comp = iter.next();
                 // Layers are compared by reference. Example: for components on layers A, A and B,
                 // layer stays A after the second component and becomes null at the third, which
                 // ends the scan.
                 if(layer != layerMap.get(comp))
                 {
                     layer = null ;
                     break;
                 }
             }
             // Set before the selection changes below, so the action event from setSelectedIndex
             // is consumed instead of being replaced by the default layer.
             m_valid = false;
             if(layer == null)
             {
                 m_inputDevice.setEnabled(false);
                 setSelectedItem(null);
                 m_inputDevice.setEnabled(true);
                 this.repaint();
                 return;
             }    

            LayerManager lm = LayerManager.getLayerManager();
            // The internal name comes from the database namespace, and its localized form is the
            // key for finding the entry.
            String name = m_krnl.getDatabase().getNameSpace().getName(layer);
            String locName = lm.getLocalizedLayerName(name);
            // If no entry has that text, the selection is left as it was.
            for(int i=0; i<getItemCount(); i++)
            {
                JLabel l = (JLabel)getItemAt(i);
                if(l.getText().equals(locName))
                {
                    m_inputDevice.setEnabled(false);
                    setSelectedIndex(i);
                    m_inputDevice.setEnabled(true);
                    this.repaint();
                    return;
                }
            }
        }
        else
            _setDefaultLayer();
    }

    private void _init()
    {
        // Rebuilds every entry from the LayerManager's layer names, then selects with the same
        // rule as _update. The device is disabled while items are removed and added, so those
        // events issue no command.
        final LayerManager lm = LayerManager.getLayerManager();
        boolean status = m_inputDevice.isEnabled();
        m_inputDevice.setEnabled(false);
        removeAllItems();

        Map<String,String> localNamesMap = new HashMap<String,String>();
        // The HashSet drops duplicate names. The map is keyed by localized text, so two names with
        // the same localized text leave one entry.
        Set<String> names = new HashSet<String>(lm.getLayers());
        for(String name : names)
        {
            if(name.equals(DEFAULT)) continue;
            localNamesMap.put(lm.getLocalizedLayerName(name), name);
        }
        List<String> locNames = new ArrayList<String>(localNamesMap.keySet());
        // Sorted in natural String order. The DEFAULT entry is then put at index 0 and mapped back
        // to DEFAULT so its semantics tooltip can be looked up.
        Collections.sort(locNames);

        String locDefault = lm.getLocalizedLayerName(DEFAULT);
        locNames.add(0, locDefault);
        localNamesMap.put(locDefault,DEFAULT);

        for(String locName : locNames)
        {
            String name = localNamesMap.get(locName);
            String semantics = lm.getLocalizedLayerSemantics(name);

            JLabel label = new JLabel();
            label.setText(locName);
            label.setToolTipText(semantics);
            addItem(label);
        }
        m_inputDevice.setEnabled(status);

        // With a non-empty select set, the shared layer is found by reference comparison as in
        // _update. A mix of layers clears the box.
        Set<Component> selSet = m_krnl.getDatabase().getSelectSet();
        if(!selSet.isEmpty())
        {
            Iterator<Component> iter = selSet.iterator();
            Layer layer = null;
            Database db = m_krnl.getDatabase();
            ReverseAccessMap<Component, Layer> layerMap = db.getLayerMap();

            Component comp = null;
            comp = iter.next();
            layer = layerMap.get(comp);
            while(iter.hasNext())
            {
                comp = iter.next();
                if(layer != layerMap.get(comp))
                {
                    layer = null;
                    break;
                }
            }

            if(layer == null)
            {
                m_inputDevice.setEnabled(false);
                setSelectedItem(null);
                m_inputDevice.setEnabled(true);
                this.repaint();
                return;
            }

            String name = lm.getLayerName(layer);
            for(int i=0; i<getItemCount(); i++)
            {
                JLabel l = (JLabel)getItemAt(i);
                if(l.getText().equals(lm.getLocalizedLayerName(name)))
                {
                    m_inputDevice.setEnabled(false);
                    setSelectedIndex(i);
                    m_inputDevice.setEnabled(true);
                    this.repaint();
                    return;
                }
            }
        }
        else
            _setDefaultLayer();
    }

    private void _setDefaultLayer()
    {
        LayerManager lm = LayerManager.getLayerManager();
        // Selects the entry whose text is the localized name of the layer set's default layer.
        // With no match, the selection is unchanged.
        Layer defLayer = m_krnl.getDatabase().getLayerSet().getDefaultLayer();
        String name = m_krnl.getDatabase().getNameSpace().getName(defLayer);
        String locName = lm.getLocalizedLayerName(name);
        for(int i=0; i<getItemCount(); i++)
            {
                JLabel l = (JLabel)getItemAt(i);
                if(l.getText().equals(locName))
                {
                    m_inputDevice.setEnabled(false);
                    setSelectedIndex(i);
                    m_inputDevice.setEnabled(true);
                    this.repaint();
                    return;
                }
            }
    }

    /** Gets the default width from a combo box holding the default layer name. */
    private int _getDefaultWidth()
    {
        // Only plain text is measured here, with the stock renderer.
        JComboBox box = new JComboBox();

        box.addItem(DEFAULT);

        return box.getPreferredSize().width;
    }

}
