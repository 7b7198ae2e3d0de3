package cib.cad.kernel.cmds;

import cib.cad.db.Database;
import cib.cad.db.att.AttributeManager;
import cib.cad.db.comp.Component;
import cib.cad.db.feature.DrawPaintFeature;
import cib.cad.db.feature.Feature;
import cib.cad.db.feature.FillPaintFeature;
import cib.cad.db.feature.FontFamilyFeature;
import cib.cad.db.feature.LayerFeature;
import cib.cad.db.feature.LinePatternFeature;
import cib.cad.db.feature.LineWidthFeature;
import cib.cad.db.feature.TextSizeFeature;
import cib.cad.db.feature.VisibilityFeature;
import cib.cad.db.layer.Layer;
import cib.cad.db.layer.LayerManager;
import cib.cad.kernel.CmdLineDialog;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.TextToken;
import cib.cad.kernel.UndoableCmd;
import cib.cad.kernel.UserInterface;
import cib.cad.lang.Messages;
import cib.cad.view.FeatureDialog;
import cib.cad.view.GraphicalUserInterface;
import cib.util.cmd.CmdAbortedException;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Changes the features of the selected components: their geometry,
 * attributes, added features and layer (ATTRIBUTES.LAYER). A value entered
 * goes to every selected component that has the feature. The graphical user
 * interface shows the feature dialog; the console asks feature by feature
 * until "OK". Cancelling restores the components.
 */
public class ChangeFeatures extends UndoableCmd {

    /** The name of the layer feature the command adds. */
    private static final String LAYER = "ATTRIBUTES.LAYER"; //$NON-NLS-1$

    /**
     * A copy of the selection taken at the start, so changes to the selection during the dialog do
     * not change the targets.
     */
    private List<Component> m_comps;

    /** The layers the components had before, swapped by undo and redo. */
    private Map<Component, Layer> m_layers = new LinkedHashMap<Component, Layer>();

    private String m_toString = null;

    private transient int m_choice;

    /** Tells whether components are selected. */
    public static boolean isDoable() {
        return !Kernel.getInstance().getDatabase().getSelectSet().isEmpty();
    }

    public void doCmd(Object context) throws CmdAbortedException {
        Kernel krnl = (Kernel) context;
        UserInterface ui = krnl.getUserInterface();
        Database db = krnl.getDatabase();
        if (db.getSelectSet().isEmpty()) {
            System.err.println(Messages.getString("kernel.cmds.ChangeFeatures.0")); //$NON-NLS-1$
            return;
        }
        // The copy fixes the list of components for the whole command, including undo.
        m_comps = new ArrayList<Component>(db.getSelectSet());
        try {
            if (ui instanceof GraphicalUserInterface) {
                _dialog(krnl, (GraphicalUserInterface) ui, db);
            } else {
                _console(krnl, ui, db);
            }
        } catch (CmdAbortedException e) {
            // An abort undoes everything applied so far. Clearing saved states and layers then
            // makes changesState false.
            undoCmd(krnl);
            _clearAllSavedStates();
            m_layers.clear();
            throw e;
        }
        // Prints only if something changed. A command that was shown but left unchanged stays
        // silent.
        if (changesState()) {
            m_toString = Messages.getString("kernel.cmds.ChangeFeatures.1") + m_comps.size() //$NON-NLS-1$
                + Messages.getString("kernel.cmds.ChangeFeatures.2"); //$NON-NLS-1$
            System.out.println(this);
        }
    }

    /** Lets the user change the features in the feature dialog. */
    private void _dialog(Kernel krnl, GraphicalUserInterface ui, Database db) throws CmdAbortedException {
        final FeatureDialog dlg = new FeatureDialog(ui, krnl);
        List<Feature> all = new ArrayList<Feature>();
        _features(db, all);
        for (Feature f : all) {
            dlg.addFeature(f, _choices(f).keySet().iterator());
        }
        dlg.setFeatureChangeListener(new FeatureDialog.FeatureChangeListener() {
            // Each change is applied at once. A value the feature refuses is reported and the
            // dialog stays open.
            public void wasChanged(String name, String newValue) {
                try {
                    _apply(db, name, newValue);
                } catch (IllegalArgumentException e) {
                    System.err.println(e.getMessage());
                }
                // The dialog is refreshed from the components, since a change may make differing
                // values equal or the reverse.
                dlg.updateFeatureDialog(_features(db, null));
                ui.updateUserInterface();
            }
        });
        // Modal, so the changes are done through the listener by the time it returns.
        dlg.setVisible(true); // returns when the dialog is closed
        if (dlg.wasAborted()) {
            throw new CmdAbortedException();
        }
    }

    /** Asks for the feature to change and its value until "OK". */
    private void _console(Kernel krnl, UserInterface ui, Database db) throws CmdAbortedException {
        for (;;) {
            Map<String, Feature> features = _features(db, null);
            List<String> names = new ArrayList<String>(features.keySet());
            CmdLineDialog dlg = ui.getCmdLineDialog();
            dlg.setUniqueName("kernel.cmds.ChangeFeatures-menu0"); //$NON-NLS-1$
            dlg.setPrompt(Messages.getString("kernel.cmds.ChangeFeatures.3")); //$NON-NLS-1$
            dlg.enableTextInput(false);
            for (String name : names) {
                Feature f = features.get(name);
                // A feature whose values differ, given as null, stays enabled. A common feature is
                // disabled when it cannot be changed.
                dlg.setChoiceEnabled(dlg.addChoice(_label(name)), f == null || f.isChangeable());
            }
            dlg.addSeparator();
            final int iOK = dlg.addChoice("OK"); //$NON-NLS-1$
            dlg.setDefaultChoice(iOK);
            // Reset before each show, so a dialog closed without a listener call selects nothing
            // and the menu comes again.
            m_choice = -2;
            dlg.addListener(new CmdLineDialog.Listener() {
                public void choiceSelected(int iChoice) {
                    m_choice = iChoice;
                    ui.disposeCmdLineDialog();
                }

                public void dialogAborted() {
                    m_choice = -1;
                    ui.disposeCmdLineDialog();
                }
            });
            ui.showCmdLineDialog(dlg);
            if (m_choice == -1) {
                throw new CmdAbortedException();
            } else if (m_choice == iOK) {
                return;
            } else if (m_choice >= 0 && m_choice < names.size()) {
                String name = names.get(m_choice);
                Feature f = features.get(name);
                String text = krnl.readString(_label(name) + Messages.getString("kernel.cmds.ChangeFeatures.4"), //$NON-NLS-1$
                    TextToken.stringToLiteral(f == null ? "" : f.localizedValueToString())); //$NON-NLS-1$
                try {
                    _apply(db, name, text);
                } catch (IllegalArgumentException e) {
                    System.err.println(e.getMessage());
                }
            }
        }
    }

    /**
     * Returns the features of the components, name to feature, null where
     * the values of the components differ; puts all features of all
     * components into the list if it is not null.
     */
    private Map<String, Feature> _features(Database db, List<Feature> all) {
        LayerManager lm = LayerManager.getLayerManager();
        Map<String, Feature> map = new LinkedHashMap<String, Feature>();
        for (Component comp : m_comps) {
            List<Feature> features = new ArrayList<Feature>();
            for (Iterator<Feature> it = comp.featureIterator(); it.hasNext();) {
                features.add(it.next());
            }
            // Layers are kept in the database's layer map, not in the components, so each
            // component gets a layer feature built from it.
            features.add(new LayerFeature(LAYER, lm.getLayerName(db.getLayerMap().get(comp))));
            for (Feature f : features) {
                if (all != null) {
                    all.add(f);
                }
                String name = f.getName();
                // The first component sets the entry. A later differing value turns it to null,
                // and it stays null. For example, line widths 0.25 and 0.5 give null.
                if (!map.containsKey(name)) {
                    map.put(name, f);
                } else if (map.get(name) != null && !map.get(name).localizedValueToString().equals(f.localizedValueToString())) {
                    map.put(name, null);
                }
            }
        }
        return map;
    }

    /**
     * Gives the value to the feature of every component that has it and may
     * change it.
     * @throws IllegalArgumentException if the text is no value of the feature
     */
    private void _apply(Database db, String name, String text) {
        LayerManager lm = LayerManager.getLayerManager();
        // Stops at the first component whose feature refuses the text. Components before it keep
        // the new value.
        for (Component comp : m_comps) {
            if (name.equals(LAYER)) {
                Map<Component, Layer> layerMap = db.getLayerMap();
                LayerFeature f = new LayerFeature(LAYER, lm.getLayerName(layerMap.get(comp)));
                // Parsing happens first, so a text that is not a layer throws before the layer map
                // is touched.
                f.valueFromString(_attributeName(f, text));
                // Only the first old layer is kept, so several changes in one command still undo
                // to the original.
                if (!m_layers.containsKey(comp)) {
                    m_layers.put(comp, layerMap.get(comp));
                }
                layerMap.put(comp, lm.getLayer((String) f.getValue()));
            } else if (comp.hasFeature(name)) {
                Feature f = comp.getFeature(name);
                if (f.isChangeable()) {
                    // Throws before the state is saved and the feature set back, when the text is
                    // not a value.
                    f.valueFromString(_attributeName(f, text));
                    _saveObjectState(comp);
                    comp.setFeature(f);
                }
            }
        }
    }

    @Override
    public void undoCmd(Object context) {
        super.undoCmd(context);
        Map<Component, Layer> layerMap = ((Kernel) context).getDatabase().getLayerMap();
        for (Map.Entry<Component, Layer> e : m_layers.entrySet()) {
            // Swaps the stored and current layers, so each call reverses the one before. That is
            // why redo is undo.
            e.setValue(layerMap.put(e.getKey(), e.getValue()));
        }
    }

    @Override
    public void redoCmd(Object context) {
        undoCmd(context);
    }

    @Override
    public boolean changesState() {
        // True if a component state was saved or a layer changed.
        return super.changesState() || !m_layers.isEmpty();
    }

    @Override
    public String toString() {
        return (m_toString == null) ? super.toString() : m_toString;
    }

    /** Returns the localized name of a feature. */
    private static String _label(String name) {
        String key = "FEATURE." + name; //$NON-NLS-1$
        // Falls back to the raw name when no localized name exists.
        return Messages.containsKey(key) ? Messages.getString(key) : name;
    }

    /** Returns the attribute name of a localized attribute name of the feature's kind, else the text. */
    private static String _attributeName(Feature f, String text) {
        String name = _choices(f).get(text);
        // A text matching no localized choice is passed on unchanged, to be parsed by the feature.
        return (name == null) ? text : name;
    }

    /**
     * Returns the values an attribute or layer feature may take, localized
     * name to name, sorted; empty for other features.
     */
    private static Map<String, String> _choices(Feature f) {
        AttributeManager atm = AttributeManager.getAttributeManager();
        Set<String> names;
        if (f instanceof LineWidthFeature) {
            names = atm.getLineWidths();
        } else if (f instanceof LinePatternFeature) {
            names = atm.getLinePatterns();
        } else if (f instanceof DrawPaintFeature) {
            names = atm.getDrawPaints();
        } else if (f instanceof FillPaintFeature) {
            names = atm.getFillPaints();
        } else if (f instanceof FontFamilyFeature) {
            names = atm.getFontFamilies();
        } else if (f instanceof TextSizeFeature) {
            names = atm.getTextSizes();
        } else if (f instanceof VisibilityFeature) {
            names = atm.getVisibilities();
        } else if (f instanceof LayerFeature) {
            // A copy, so adding NULL_LAYER does not change the layer manager's set.
            names = new HashSet<String>(LayerManager.getLayerManager().getLayers());
            names.add("NULL_LAYER"); //$NON-NLS-1$
        } else {
            return Collections.emptyMap();
        }
        // Sorted by the locale's collation of the localized names. Two names with the same
        // localized text keep the later one.
        Map<String, String> map = new TreeMap<String, String>(Collator.getInstance());
        // The candidates are parsed into a clone, so f keeps its value.
        Feature g = (Feature) f.clone();
        for (String name : names) {
            // Null names are skipped.
            if (name != null) {
                g.valueFromString(name);
                map.put(g.localizedValueToString(), name);
            }
        }
        return map;
    }
}
