/*
 * Keeps a combo box of the available font families in step with the attribute manager and with the
 * selected components, and turns a user's pick into a text command for the input device. _init
 * fills the list with the localized default entry first and the others in locale order, then shows
 * the family shared by the selection. _update repeats that last step when a command ends, if the
 * select set changed during it. Every selection made by code runs with the input device disabled,
 * and the action listener reads that as "not a user choice". The listeners are detached around
 * loads and stores, and a load rebuilds the list.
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

/**
 * Lists the known (installed) font families and allows the user to change or set
 * the font family of components in the currently active drawing.
 */
public class FontFamilyComboBox extends JComboBox {
    /**
     * Generated serial ID.
     */
    private static final long serialVersionUID = 1L;
    /**
     * The kernel.
     */
    private Kernel m_krnl;
    /**
     * Whether the current item of the combo box is valid.
     */
    private boolean m_valid = true;
    /**
     * Whether a selection set change needs to be evaluated.
     */
    private boolean m_selectSetChanged = false;
    /**
     * The input device adapter of the kernel.
     */
    private InputDeviceAdapter m_inputDevice;

    /**
     * Returns the default width of this combo box (with a default font family).
     *
     * @return The default combo box width.
     */
    private int _getDefaultWidth() {
        // Measures a throwaway box holding one sample label with a sansserif icon and the same
        // renderer, so the width does not depend on which families are installed or selected.
        JComboBox box = new JComboBox();
        JLabel label = new JLabel();
        label.setIcon(ViewUtilities.createImageIconByFontFamily("sansserif"));
        label.setText("DEFAULT_");
        box.addItem(label);
        box.setRenderer(new ViewUtilities._LabelComboBoxRenderer(false));
        box.revalidate();
        return box.getPreferredSize().width;
    }

    /**
     * Lists the known (installed) font families and allows the user to change or set
     * the font family of components in the currently active drawing.
     *
     * @param krnl        The kernel.
     * @param inputDevice The input device.
     *
     * @throws NullPointerException If the kernel is {@code null}.
     */
    public FontFamilyComboBox(Kernel krnl, InputDeviceAdapter inputDevice) {
        super();
        m_krnl = krnl;
        m_inputDevice = inputDevice;
        setFocusable(false);
        // Width comes from the sample box; height keeps this box's own preferred height plus two
        // pixels.
        setPreferredSize(new Dimension(_getDefaultWidth(), getPreferredSize().height + 2));
        putClientProperty("JComboBox.isPopDown", Boolean.TRUE);
        setRenderer(new ViewUtilities._LabelComboBoxRenderer(false));
        setMaximumRowCount(8);
        ActionListener al = new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                JComboBox c = (JComboBox) e.getSource();
                JLabel item = (JLabel) c.getSelectedItem();
                // A null selection, such as after setSelectedItem(null) or on an emptied list,
                // names no family, so the event is ignored and m_valid is left as it is.
                if (item == null) {
                    return;
                }
                // Only a pick made while the device is enabled and on the Swing event thread
                // becomes a command, with the quoted localized label text as its argument. With no
                // selected components the default font family is changed; otherwise the selected
                // components' family is changed.
                if (m_inputDevice.isEnabled() && SwingUtilities.isEventDispatchThread()) {
                    Set<Component> selSet = m_krnl.getDatabase().getSelectSet();
                    if (selSet.isEmpty()) {
                        m_inputDevice.fireInterruptingInput(new StringBuilder("moddeffontfamily \"").append(item.getText()).append("\"").toString());
                    } else {
                        m_inputDevice.fireInterruptingInput(new StringBuilder("modfontfamily \"").append(item.getText()).append("\"").toString());
                    }
                } else {
                    // Selections made by code land here. _update clears m_valid before selecting,
                    // so the next such event only restores the flag; otherwise the box is set back
                    // to the default font family. _init disables the device, so the event raised
                    // when its first item is added also arrives here.
                    if (m_valid) {
                        _setDefaultFontFamily();
                    } else {
                        m_valid = true;
                    }
                }
            }
        };
        addActionListener(al);
        AttributeManager.Listener aml = new AttributeManager.Listener() {
            /**
             * Generated SerialVersionUID.
             */
            private static final long serialVersionUID = 1L;

            @Override
            public void defaultAttributesChanged() {
                _setDefaultFontFamily();
            }

            @Override
            public void fontFamilyAdded(String name) {
                // The new label is placed by locale-aware comparison starting at index 1, so the
                // default entry stays first. Example: with items Default, Monospaced, Serif,
                // adding Dialog finds Monospaced greater at i = 1 and is inserted there; a name
                // that sorts after every item is appended at n.
                AttributeManager am = AttributeManager.getAttributeManager();
                String locName = am.getLocalizedFontFamilyName(name);
                JLabel l = new JLabel(locName);
                l.setText(locName);
                l.setToolTipText(locName);
                l.setIcon(ViewUtilities.createImageIconByFontFamily(am.getFontFamily(name)));
                /*
                 * add locale sensitive insertion.
                 */
                Collator collator = Collator.getInstance();
                int n = getItemCount();
                for (int i = 1; i < n; i++) {
                    JLabel item = (JLabel) getItemAt(i);
                    String itemText = item.getText();
                    if (collator.compare(itemText, locName) > 0) { // item bigger
                        insertItemAt(l, i);
                        return;
                    }
                }
                insertItemAt(l, n);
            }

            @Override
            public void fontFamilyChanged(String name) {
                AttributeManager am = AttributeManager.getAttributeManager();
                String locName = am.getLocalizedFontFamilyName(name);
                // Labels are matched by localized name, and only the first match gets the new
                // icon; if no label matches, the list is unchanged.
                for (int i = 0; i < getItemCount(); i++) {
                    JLabel l = (JLabel) getItemAt(i);
                    if (l.getText().equals(locName)) {
                        l.setIcon(ViewUtilities.createImageIconByFontFamily(am.getFontFamily(name)));
                        break;
                    }
                }
            }

            @Override
            public void fontFamilyRemoved(String name) {
                AttributeManager am = AttributeManager.getAttributeManager();
                String locName = am.getLocalizedFontFamilyName(name);
                // Only the first label whose text equals the localized name is removed; none
                // matching leaves the list unchanged.
                for (int i = 0; i < getItemCount(); i++) {
                    JLabel l = (JLabel) getItemAt(i);
                    if (l.getText().equals(locName)) {
                        removeItemAt(i);
                        break;
                    }
                }
            }
        };
        AttributeManager.getAttributeManager().addListener(aml);
        ObservableSet.Listener<Component> ssl = new ObservableSet.Listener<Component>() {
            /**
             * Generated serial version UID.
             */
            private static final long serialVersionUID = 0l;

            @Override
            public void wasAdded(Component o) {
                // The select-set listener only raises a flag. The work waits for cmdEnds, so a
                // command touching many components causes one refresh instead of one per
                // component.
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
                // During a load both listeners are detached and the list is emptied, so events
                // fired while the drawing is replaced do not reach this box.
                m_krnl.getDatabase().getSelectSet().removeListener(ssl);
                AttributeManager.getAttributeManager().removeListener(aml);
                removeAllItems();
            }

            @Override
            public void loadEnds() {
                // The list is rebuilt before the listeners return. The select set is fetched again
                // from the database here, so the listener is attached to whichever set the
                // database now returns.
                _init();
                AttributeManager.getAttributeManager().addListener(aml);
                m_krnl.getDatabase().getSelectSet().addListener(ssl);
            }

            @Override
            public void storeStarts() {
                // A store detaches the same two listeners and storeEnds attaches them again,
                // without rebuilding the list.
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
                // The device is disabled while _update selects, so the resulting action events do
                // not issue commands. _update re-enables the device after each selection, so
                // restoring the saved status is what returns it to its state before this call.
                if (m_selectSetChanged) {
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

    /**
     * Updates the displayed font family.
     */
    private void _update() {
        // Finds the font family shared by every selected component: name becomes null as soon as
        // one component has no attributes or a different family. Example: Serif, Serif, Dialog
        // give null and the box shows no item; Serif, Serif give Serif and its label is selected.
        // An empty select set shows the default family instead.
        Set<Component> selSet = m_krnl.getDatabase().getSelectSet(); // never null
        Iterator<Component> iter = selSet.iterator();
        String name = null;
        if (!iter.hasNext()) {
            _setDefaultFontFamily();
        } else {
            Component comp = iter.next();
            Attributes attr = comp.getAttributes();
            if (attr != null) {
                name = attr.getFontFamily();
            }
            while (name != null && iter.hasNext()) {
                comp = iter.next();
                attr = comp.getAttributes();
                if (attr == null || !name.equals(attr.getFontFamily())) {
                    name = null;
                }
            }
            // Marks the coming selection as made by code, so the action listener keeps it instead
            // of resetting to the default. If no label matches the shared family, the current item
            // stays.
            m_valid = false;
            if (name != null) {
                AttributeManager atm = AttributeManager.getAttributeManager();
                String locName = atm.getLocalizedFontFamilyName(name);
                for (int i = 0; i < getItemCount(); i++) {
                    JLabel l = (JLabel) getItemAt(i);
                    if (l.getText().equals(locName)) {
                        m_inputDevice.setEnabled(false);
                        setSelectedIndex(i);
                        m_inputDevice.setEnabled(true);
                        repaint();
                        break;
                    }
                }
            } else {
                m_inputDevice.setEnabled(false);
                setSelectedItem(null);
                m_inputDevice.setEnabled(true);
                repaint();
            }
        }
    }

    /**
     * Refreshes the list of installed font families.
     */
    private void _init() {
        AttributeManager am = AttributeManager.getAttributeManager();
        removeAllItems();
        // The device state is saved and the device disabled, so the action events raised by
        // removeAllItems and addItem do not send commands.
        boolean status = m_inputDevice.isEnabled();
        m_inputDevice.setEnabled(false);
        /*
         * iterate over available user defined attributes, add to map,
         * sort the map keyset to get ordered display names
         * and add to combo box. associate name with label.
         */
        Map<String, String> localNamesMap = new HashMap<String, String>();
        // Localized names key the map, so two families with the same localized name leave only one
        // entry. DEFAULT is left out here and added at index 0 after sorting, so it stays first
        // whatever its localized text.
        Set<String> names = new HashSet<String>(am.getFontFamilies());
        for (String name : names) {
            if (!name.equals("DEFAULT")) {
                localNamesMap.put(am.getLocalizedFontFamilyName(name), name);
            }
        }
        List<String> locNames = new ArrayList<String>(localNamesMap.keySet());
        Collections.sort(locNames, Collator.getInstance());
        // The default entry's label comes from the message bundle rather than from
        // getLocalizedFontFamilyName.
        String locDefault = Messages.getString("db.att.Attribute.FontFamily.Name.DEFAULT");
        locNames.add(0, locDefault);
        localNamesMap.put(locDefault, "DEFAULT");
        /*
         * build combo box...
         */
        for (String locName : locNames) {
            String name = localNamesMap.get(locName);
            JLabel label = new JLabel();
            label.setText(locName);
            label.setToolTipText(locName);
            label.setIcon(ViewUtilities.createImageIconByFontFamily(am.getFontFamily(name)));
            addItem(label);
        }
        // The device is enabled again before the selection step; each selection below disables it
        // only around itself.
        m_inputDevice.setEnabled(status);
        Set<Component> selSet = m_krnl.getDatabase().getSelectSet(); // never null
        // Same shared-family rule as _update, except that m_valid is not cleared first; an empty
        // select set shows the default family.
        if (selSet.isEmpty()) {
            _setDefaultFontFamily();
        } else {
            Iterator<Component> iter = selSet.iterator();
            String att = null;
            Component comp = iter.next();
            Attributes attr = comp.getAttributes();
            if (attr != null) {
                att = attr.getFontFamily();
            }
            while (att != null && iter.hasNext()) {
                comp = iter.next();
                attr = comp.getAttributes();
                if (attr == null || !att.equals(attr.getFontFamily())) {
                    att = null;
                }
            }
            if (att != null) {
                // item labels show localized names
                String locAtt = am.getLocalizedFontFamilyName(att);
                for (int i = 0; i < getItemCount(); i++) {
                    JLabel l = (JLabel) getItemAt(i);
                    if (l.getText().equals(locAtt)) {
                        m_inputDevice.setEnabled(false);
                        setSelectedIndex(i);
                        m_inputDevice.setEnabled(true);
                        repaint();
                        break;
                    }
                }
            } else {
                m_inputDevice.setEnabled(false);
                setSelectedItem(null);
                m_inputDevice.setEnabled(true);
                repaint();
            }
        }
    }

    /**
     * Sets the current font family to default.
     */
    private void _setDefaultFontFamily() {
        // Finds the default attributes' font family among the labels by its localized name and
        // selects it with the device disabled; if no label matches, the selection is left as it
        // is.
        AttributeManager atm = AttributeManager.getAttributeManager();
        String name = atm.getDefaultAttributes().getFontFamily();
        String locName = atm.getLocalizedFontFamilyName(name);
        for (int i = 0; i < getItemCount(); i++) {
            JLabel l = (JLabel) getItemAt(i);
            if (l.getText().equals(locName)) {
                m_inputDevice.setEnabled(false);
                setSelectedIndex(i);
                m_inputDevice.setEnabled(true);
                repaint();
                break;
            }
        }
    }
}
