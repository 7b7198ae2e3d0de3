/*
 * Keeps a line pattern chooser in step with the attribute manager and the database's select set,
 * and sends user picks as line pattern commands. Each entry is a JLabel with the localized pattern
 * name as text and tooltip and an icon drawn from the pattern, with DEFAULT first and the rest
 * sorted. An attribute-manager listener patches entries, and a select-set listener only raises
 * m_selectSetChanged. When that flag is set, the kernel listener resyncs the selection at the end
 * of a command. Programmatic selections are made with the input device disabled, so they issue no
 * commands.
 */
package cib.cad.view;

import cib.cad.db.att.AttributeManager;
import cib.cad.db.att.Attributes;
import cib.cad.db.comp.Component;
import cib.cad.kernel.InputDeviceAdapter;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.coll.ObservableSet;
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

/** The line pattern combo box. */
public class LinePatternComboBox extends JComboBox
{

    private static final long serialVersionUID = 1L;

    /** The kernel. */
    private Kernel m_krnl;

    /** This flag is to check the combo box items selection program
     * changes are valid. */
    private boolean m_valid = true;

    /** This flag is to check there are changes in the selection set. */
    private boolean m_selectSetChanged = false;

    /** The input device. */
    private InputDeviceAdapter m_inputDevice;

    /**
     * The only constructor.
     * @param krnl The kernel {@link Kernel}
     * @param inputDevice The input device. {@link InputDeviceAdapter}
     */
    public LinePatternComboBox(Kernel krnl, InputDeviceAdapter inputDevice)
    {
        m_krnl = krnl;
        m_inputDevice = inputDevice;

        setFocusable(false);
        // The width comes from a sample label with an icon, so it does not follow the longest
        // pattern name.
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

                // Only an event-thread pick with the input device enabled counts as user input.
                // Programmatic selections below disable the device so that they fall to the else
                // branch.
                if(m_inputDevice.isEnabled() && SwingUtilities.isEventDispatchThread())
                {
                    Set<Component> selSet = m_krnl.getDatabase().getSelectSet();
                    // moddeflinepattern is sent when nothing is selected and modlinepattern
                    // otherwise, with the localized label text quoted as the argument.
                    if(selSet.isEmpty())
                        m_inputDevice.fireInterruptingInput("moddeflinepattern \""+item.getText()+"\"");
                    else
                        m_inputDevice.fireInterruptingInput("modlinepattern \""+item.getText()+"\"");
                }
                else
                {
                    // m_valid false means _update just selected the pattern shared by the selected
                    // components. That single event is consumed and the flag reset, rather than
                    // the default pattern being reselected.
                    if(m_valid)
                        _setDefaultLinePattern();
                    else
                        m_valid = true;
                }
            }
        };
        addActionListener(al);

        final AttributeManager.Listener aml = new AttributeManager.Listener() {
            private static final long serialVersionUID = 1L;

            public void defaultAttributesChanged()
            {
                // A change of default attributes reselects the default pattern's entry, whatever
                // the select set holds.
                _setDefaultLinePattern();
            }
            public void linePatternAdded(String name)
            {
                AttributeManager am = AttributeManager.getAttributeManager();
                String locName = am.getLocalizedLinePatternName(name);

                JLabel l = new JLabel(locName);
                l.setText(locName);
                l.setToolTipText(locName);
                l.setIcon(ViewUtilities.createImageIconByLinePattern(am.getLinePattern(name)));

                // The search starts at index 1 so the DEFAULT entry stays first, and the label
                // goes before the first entry that collates after it. Example: with [DEFAULT,
                // Dash, Dot], adding Dash-dot compares Dash (not greater), then Dot (greater) and
                // inserts at 2. A name later than all others is appended at n.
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
            public void linePatternChanged(String name)
            {
                AttributeManager am = AttributeManager.getAttributeManager();
                String locName = am.getLocalizedLinePatternName(name);
                // Only the icon is rebuilt, since the label text is the key used to find the
                // entry. A pattern whose localized name matches no entry is ignored.
                for(int i=0; i<getItemCount(); i++)
                {
                    JLabel l = (JLabel)getItemAt(i);
                    if(l.getText().equals(locName))
                    {
                        l.setIcon(ViewUtilities.createImageIconByLinePattern(am.getLinePattern(name)));
                        return;
                    }
                }
            }
            public void linePatternRemoved(String name)
            {
                AttributeManager am = AttributeManager.getAttributeManager();
                String locName = am.getLocalizedLinePatternName(name);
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
        };
        AttributeManager.getAttributeManager().addListener(aml);

        // The listener does no work itself: any add, remove or change only sets the flag that
        // cmdEnds reads. This resyncs the box at most once per command, however many components
        // the command touches.
        ObservableSet.Listener<Component> ssl = new ObservableSet.Listener<Component>() {
            private static final long serialVersionUID = 0L;

            public void wasAdded(Component component)
            {
                m_selectSetChanged = true;
            }
            public void wasRemoved(Component component)
            {
                m_selectSetChanged = true;
            }
            public void wasChanged(Component component)
            {
                m_selectSetChanged = true;
            }
        };
        m_krnl.getDatabase().getSelectSet().addListener(ssl);

        m_krnl.addListener(new Kernel.Listener() {
            public void loadStarts()
            {
                // Both listeners are detached and the items cleared during a load. loadEnds
                // rebuilds the list with _init before reattaching, so it is built once from the
                // loaded state. The select set is fetched from the database on each call.
                m_krnl.getDatabase().getSelectSet().removeListener(ssl);
                AttributeManager.getAttributeManager().removeListener(aml);
                removeAllItems();
            }
            public void loadEnds()
            {
                _init();
                AttributeManager.getAttributeManager().addListener(aml);
                m_krnl.getDatabase().getSelectSet().addListener(ssl);
            }
            public void storeStarts()
            {
                // A store detaches both listeners until storeEnds, but the items are kept.
                m_krnl.getDatabase().getSelectSet().removeListener(ssl);
                AttributeManager.getAttributeManager().removeListener(aml);
            }
            public void storeEnds()
            {
                m_krnl.getDatabase().getSelectSet().addListener(ssl);
                AttributeManager.getAttributeManager().addListener(aml);
            }
            public void cmdEnds(String name)
            {
                // Without a select-set change since the last resync, nothing is recomputed. The
                // flag is cleared only after _update runs, with the device disabled so that its
                // selection issues no command.
                if(m_selectSetChanged)
                {
                    boolean status = m_inputDevice.isEnabled();
                    m_inputDevice.setEnabled(false);
                    _update();
                    m_inputDevice.setEnabled(status);
                    m_selectSetChanged = false;
                }
            }
        });

        _init();
    }

    private void _update()
    {
        // Finds the pattern name shared by all selected components, compared with equals. A
        // component without attributes or with a different pattern ends the scan with null.
        // Example: DASHED, DASHED selects the DASHED entry, DASHED and DOTTED clear the box, and
        // an empty select set shows the default attributes' pattern.
        Set<Component> selSet = m_krnl.getDatabase().getSelectSet();

        Iterator<Component> iter = selSet.iterator();
        String name = null;
        if(!iter.hasNext())
        {
            _setDefaultLinePattern();
            return;
        }

        Component comp = iter.next();
        Attributes attr = comp.getAttributes();
        if(attr != null)
            name = attr.getLinePattern();
        while(name != null && iter.hasNext())
        {
            comp = iter.next();
            attr = comp.getAttributes();
            if(attr != null && name.equals(attr.getLinePattern())) continue;
            name = null;
            break;
        }

        // Set before selecting, so the action event from setSelectedIndex below is consumed
        // instead of being replaced by the default pattern.
        m_valid = false;

        if(name == null)
        {
            m_inputDevice.setEnabled(false);
            setSelectedItem(null);
            m_inputDevice.setEnabled(true);
            this.repaint();
            return;
        }

        AttributeManager atm = AttributeManager.getAttributeManager();
        String locName = atm.getLocalizedLinePatternName(name);
        // If no entry has the localized text, the selection is left unchanged.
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

    private void _init()
    {
        // Rebuilds every entry from the attribute manager's pattern names, then selects with the
        // same rule as _update. The input device is disabled while labels are added, so those
        // events issue no command.
        AttributeManager am = AttributeManager.getAttributeManager();
        removeAllItems();
        boolean status = m_inputDevice.isEnabled();
        m_inputDevice.setEnabled(false);

        Map<String,String> localNamesMap = new HashMap<String,String>();
        // The HashSet drops duplicate names. The map is keyed by localized text, so names with the
        // same localized text leave one entry. DEFAULT is skipped here so that it is not sorted
        // among the others.
        Set<String> names = new HashSet<String>(am.getLinePatterns());
        for(String name : names)
        {
            if(name.equals("DEFAULT")) continue;
            localNamesMap.put(am.getLocalizedLinePatternName(name), name);
        }
        List<String> locNames = new ArrayList<String>(localNamesMap.keySet());
        Collections.sort(locNames);

        // The DEFAULT label text comes from the message bundle, not from
        // getLocalizedLinePatternName. It is put at index 0 and mapped back to DEFAULT, so its
        // icon is built from am.getLinePattern of DEFAULT.
        String locDefault = Messages.getString("db.att.Attribute.LinePattern.Name.DEFAULT");
        locNames.add(0, locDefault);
        localNamesMap.put(locDefault, "DEFAULT");

        for(String locName : locNames)
        {
            String name = localNamesMap.get(locName);

            JLabel label = new JLabel();
            label.setText(locName);
            label.setToolTipText(locName);
            label.setIcon(ViewUtilities.createImageIconByLinePattern(am.getLinePattern(name)));
            addItem(label);
        }
        // The enabled state from before the rebuild is restored, then the selection is matched to
        // the select set.
        m_inputDevice.setEnabled(status);

        Set<Component> selSet = m_krnl.getDatabase().getSelectSet();
        if(selSet.isEmpty())
        {
            _setDefaultLinePattern();
            return;
        }

        Iterator<Component> iter = selSet.iterator();
        String att = null;
        Component comp = iter.next();
        Attributes attr = comp.getAttributes();
        if(attr != null)
            att = attr.getLinePattern();
        // As in _update, a component without attributes or with a different pattern ends the loop
        // with att null, which clears the box.
        while(att != null && iter.hasNext())
        {
            comp = iter.next();
            attr = comp.getAttributes();
            if(attr != null && att.equals(attr.getLinePattern())) continue;
            att = null;
            break;
        }

        if(att == null)
        {
            m_inputDevice.setEnabled(false);
            setSelectedItem(null);
            m_inputDevice.setEnabled(true);
            this.repaint();
            return;
        }

        for(int i=0; i<getItemCount(); i++)
        {
            JLabel l = (JLabel)getItemAt(i);
            if(l.getText().equals(am.getLocalizedLinePatternName(att)))
            {
                m_inputDevice.setEnabled(false);
                setSelectedIndex(i);
                m_inputDevice.setEnabled(true);
                this.repaint();
                return;
            }
        }
    }

    private void _setDefaultLinePattern()
    {
        AttributeManager atm = AttributeManager.getAttributeManager();
        // Selects the entry whose text is the localized name of the default attributes' pattern.
        // With no match, the selection is unchanged.
        String name = atm.getDefaultAttributes().getLinePattern();
        String locName = atm.getLocalizedLinePatternName(name);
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

    /** Gets the default width from a combo box holding a sample line pattern label. */
    private int _getDefaultWidth()
    {
        // The sample uses the same label renderer as this box, with an icon, so the measured width
        // includes the icon. revalidate is called before the preferred size is read.
        JComboBox box = new JComboBox();
        JLabel label = new JLabel();
        label.setIcon(ViewUtilities.createImageIconByLinePattern(null));
        label.setText("DEFAULT_");
        box.addItem(label);
        box.setRenderer(new ViewUtilities._LabelComboBoxRenderer(false));
        box.revalidate();

        return box.getPreferredSize().width;
    }

}
