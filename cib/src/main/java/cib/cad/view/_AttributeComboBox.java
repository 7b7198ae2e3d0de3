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

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * A combo box of the defined values of one attribute (as FillPaintComboBox):
 * it shows the attribute of the selected components (empty if they differ)
 * or the default attribute while nothing is selected, and a choice fires the
 * command that modifies the selection or the default attribute.
 * Subclasses name the attribute, its commands and its icons.
 */
abstract class _AttributeComboBox extends JComboBox {
    private static final long serialVersionUID = 1L;
    private Kernel m_krnl;
    /** False while a selection shown by the program must not reset the default. */
    private boolean m_valid = true;
    /**
     * Selection events only set this flag. The shown value is renewed once, at the end of the
     * command.
     */
    private boolean m_selectSetChanged = false;
    private InputDeviceAdapter m_inputDevice;

    /** Returns the names of the defined attribute values. */
    protected abstract Set<String> _names(AttributeManager am);

    /** Returns the localized name of an attribute value. */
    protected abstract String _localizedName(AttributeManager am, String name);

    /** Returns the icon of an attribute value (null for none). */
    protected abstract Icon _icon(AttributeManager am, String name);

    /** Returns the attribute value name of the attributes. */
    protected abstract String _attribute(Attributes at);

    /** Returns the bundle key of the localized default name. */
    protected abstract String _defaultKey();

    /** Returns the command that modifies the selection, e.g. "modlinewidth" (then "moddeflinewidth" modifies the default). */
    protected abstract String _modifyCmd();

    /** Returns a listener that calls _added, _changed and _removed for this attribute. */
    protected abstract AttributeManager.Listener _newAttributeListener();

    /** Constructs the combo box for the kernel; choices are fired through the input device. */
    protected _AttributeComboBox(Kernel krnl, InputDeviceAdapter inputDevice) {
        super();
        m_krnl = krnl;
        m_inputDevice = inputDevice;
        setFocusable(false);
        // The width fits a "DEFAULT_" label with the default icon. The height is 2 px more than
        // the plain combo box.
        setPreferredSize(new Dimension(_getDefaultWidth(), getPreferredSize().height + 2));
        putClientProperty("JComboBox.isPopDown", Boolean.TRUE); //$NON-NLS-1$
        setRenderer(new ViewUtilities._LabelComboBoxRenderer(false));
        setMaximumRowCount(8);
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JLabel item = (JLabel) getSelectedItem();
                if (item == null) {
                    return;
                }
                // Only a choice made while the input device is enabled fires a command. Selections
                // made by this class disable it first, so they reach the branches below.
                if (m_inputDevice.isEnabled() && SwingUtilities.isEventDispatchThread()) {
                    String cmd = _modifyCmd();
                    if (m_krnl.getDatabase().getSelectSet().isEmpty()) {
                        // While nothing is selected the default is modified instead, e.g.
                        // "modlinewidth" becomes "moddeflinewidth".
                        cmd = "moddef" + cmd.substring(3); //$NON-NLS-1$
                    }
                    // The localized label is passed in quotes, so names with spaces stay one
                    // argument.
                    m_inputDevice.fireInterruptingInput(cmd + " \"" + item.getText() + "\""); //$NON-NLS-1$ //$NON-NLS-2$
                } else if (m_valid) {
                    _setDefault();
                } else {
                    // Uses up the flag set by _update, so the value of the selection stays shown
                    // instead of being replaced by the default.
                    m_valid = true;
                }
            }
        });
        // The same listener instances are kept so loading and storing can detach and reattach
        // them.
        final AttributeManager.Listener aml = _newAttributeListener();
        AttributeManager.getAttributeManager().addListener(aml);
        final ObservableSet.Listener<Component> ssl = new ObservableSet.Listener<Component>() {
            private static final long serialVersionUID = 0L;

            @Override
            public void wasAdded(Component o) {
                m_selectSetChanged = true;
            }

            @Override
            public void wasRemoved(Component o) {
                m_selectSetChanged = true;
            }

            @Override
            public void wasChanged(Component o) {
                m_selectSetChanged = true;
            }
        };
        m_krnl.getDatabase().getSelectSet().addListener(ssl);
        m_krnl.addListener(new Kernel.Listener() {
            @Override
            public void loadStarts() {
                // While loading, events are ignored and the items cleared. loadEnds rebuilds the
                // items before listening again.
                m_krnl.getDatabase().getSelectSet().removeListener(ssl);
                AttributeManager.getAttributeManager().removeListener(aml);
                removeAllItems();
            }

            @Override
            public void loadEnds() {
                _init();
                AttributeManager.getAttributeManager().addListener(aml);
                m_krnl.getDatabase().getSelectSet().addListener(ssl);
            }

            @Override
            public void storeStarts() {
                // Storing keeps the items and only mutes the events.
                m_krnl.getDatabase().getSelectSet().removeListener(ssl);
                AttributeManager.getAttributeManager().removeListener(aml);
            }

            @Override
            public void storeEnds() {
                m_krnl.getDatabase().getSelectSet().addListener(ssl);
                AttributeManager.getAttributeManager().addListener(aml);
            }

            @Override
            public void cmdEnds(String name) {
                if (m_selectSetChanged) {
                    boolean status = m_inputDevice.isEnabled();
                    // _select turns the input device on. The state saved here is restored after
                    // it.
                    m_inputDevice.setEnabled(false);
                    _update();
                    m_inputDevice.setEnabled(status);
                    m_selectSetChanged = false;
                }
            }
        });
        _init();
    }

    /** Inserts a newly defined value in the order of the localized names (after the default). */
    protected void _added(String name) {
        AttributeManager am = AttributeManager.getAttributeManager();
        JLabel l = _label(am, name, _localizedName(am, name));
        Collator collator = Collator.getInstance();
        int n = getItemCount();
        // Index 0 is always the default item. The new label goes before the first larger localized
        // name, compared by the locale Collator, or at the end.
        for (int i = 1; i < n; i++) {
            if (collator.compare(((JLabel) getItemAt(i)).getText(), l.getText()) > 0) {
                insertItemAt(l, i);
                return;
            }
        }
        insertItemAt(l, n);
    }

    /** Renews the icon of a changed value. */
    protected void _changed(String name) {
        AttributeManager am = AttributeManager.getAttributeManager();
        // Items are found by localized name, so values whose localized names are equal share one
        // item.
        int i = _indexOf(_localizedName(am, name));
        if (i >= 0) {
            ((JLabel) getItemAt(i)).setIcon(_icon(am, name));
        }
    }

    /** Removes a value that is no more defined. */
    protected void _removed(String name) {
        int i = _indexOf(_localizedName(AttributeManager.getAttributeManager(), name));
        if (i >= 0) {
            removeItemAt(i);
        }
    }

    private JLabel _label(AttributeManager am, String name, String locName) {
        JLabel label = new JLabel(locName);
        label.setToolTipText(locName);
        label.setIcon(_icon(am, name));
        return label;
    }

    private int _indexOf(String locName) {
        for (int i = 0; i < getItemCount(); i++) {
            if (((JLabel) getItemAt(i)).getText().equals(locName)) {
                return i;
            }
        }
        return -1;
    }

    /** Rebuilds the list of defined values and shows the current one. */
    private void _init() {
        AttributeManager am = AttributeManager.getAttributeManager();
        removeAllItems();
        boolean status = m_inputDevice.isEnabled();
        m_inputDevice.setEnabled(false);
        Map<String, String> localNamesMap = new HashMap<String, String>();
        // Keyed by localized name, so duplicates collapse to one entry. "DEFAULT" is added first,
        // separately.
        for (String name : new HashSet<String>(_names(am))) {
            if (!name.equals("DEFAULT")) { //$NON-NLS-1$
                localNamesMap.put(_localizedName(am, name), name);
            }
        }
        List<String> locNames = new ArrayList<String>(localNamesMap.keySet());
        Collections.sort(locNames, Collator.getInstance());
        // The default item is always at index 0, with its label taken from the bundle.
        addItem(_label(am, "DEFAULT", Messages.getString(_defaultKey()))); //$NON-NLS-1$
        for (String locName : locNames) {
            addItem(_label(am, localNamesMap.get(locName), locName));
        }
        m_inputDevice.setEnabled(status);
        _update();
    }

    /** Shows the attribute of the selection: the common one, none if they differ, the default if nothing is selected. */
    protected void _update() {
        Iterator<Component> iter = m_krnl.getDatabase().getSelectSet().iterator();
        if (!iter.hasNext()) {
            _setDefault();
            return;
        }
        String name = null;
        Attributes attr = iter.next().getAttributes();
        if (attr != null) {
            name = _attribute(attr);
        }
        // Stops as soon as the values differ. A component without attributes also shows none.
        while (name != null && iter.hasNext()) {
            attr = iter.next().getAttributes();
            if (attr == null || !name.equals(_attribute(attr))) {
                name = null;
            }
        }
        // Tells the action event that follows that this selection shows the selection's value and
        // must not be reset to the default.
        m_valid = false;
        _select(name == null ? -1 : _indexOf(_localizedName(AttributeManager.getAttributeManager(), name)));
    }

    /** Shows the default attribute. */
    private void _setDefault() {
        AttributeManager am = AttributeManager.getAttributeManager();
        int i = _indexOf(_localizedName(am, _attribute(am.getDefaultAttributes())));
        // If the default's localized name has no item, the current selection stays.
        if (i >= 0) {
            _select(i);
        }
    }

    /** Selects an item (none for -1) without firing a command. */
    private void _select(int i) {
        m_inputDevice.setEnabled(false);
        if (i < 0) {
            setSelectedItem(null);
        } else {
            setSelectedIndex(i);
        }
        // Enables input whatever the state was before. Callers that need the old state restore it
        // afterwards.
        m_inputDevice.setEnabled(true);
        repaint();
    }

    /** Returns the width that shows the default value. */
    private int _getDefaultWidth() {
        JComboBox box = new JComboBox();
        JLabel label = new JLabel("DEFAULT_"); //$NON-NLS-1$
        label.setIcon(_icon(AttributeManager.getAttributeManager(), "DEFAULT")); //$NON-NLS-1$
        box.addItem(label);
        box.setRenderer(new ViewUtilities._LabelComboBoxRenderer(false));
        box.revalidate();
        return box.getPreferredSize().width;
    }
}
