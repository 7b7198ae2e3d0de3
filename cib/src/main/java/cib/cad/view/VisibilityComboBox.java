package cib.cad.view;

import cib.cad.db.att.AttributeManager;
import cib.cad.db.att.Attributes;
import cib.cad.kernel.InputDeviceAdapter;
import cib.cad.kernel.Kernel;

import java.util.Set;

import javax.swing.Icon;

/**
 * The combo box of the visibility: it shows the visibility of the selection (or the
 * default one) and sets it when another one is chosen.
 */
public class VisibilityComboBox extends _AttributeComboBox {
    private static final long serialVersionUID = 1L;

    /** Constructs the combo box; its choices are fired through the input device. */
    public VisibilityComboBox(Kernel krnl, InputDeviceAdapter inputDevice) {
        super(krnl, inputDevice);
    }

    protected Set<String> _names(AttributeManager am) {
        return am.getVisibilities();
    }

    protected String _localizedName(AttributeManager am, String name) {
        return am.getLocalizedVisibilityName(name);
    }

    protected Icon _icon(AttributeManager am, String name) {
        // Visibilities have no icon, so their labels show only text. The default label that sets
        // the box width also gets no icon.
        return null;
    }

    protected String _attribute(Attributes at) {
        return at.getVisibility();
    }

    protected String _defaultKey() {
        return "db.att.Attribute.Visibility.Name.DEFAULT"; //$NON-NLS-1$
    }

    /**
     * While nothing is selected this becomes "moddefvisibility", so the three-character prefix
     * must stay.
     */
    protected String _modifyCmd() {
        return "modvisibility"; //$NON-NLS-1$
    }

    /**
     * Passes default changes and visibility additions, changes and removals on to the base class.
     */
    protected AttributeManager.Listener _newAttributeListener() {
        return new AttributeManager.Listener() {
            private static final long serialVersionUID = 1L;

            @Override
            public void defaultAttributesChanged() {
                _update();
            }

            @Override
            public void visibilityAdded(String name) {
                _added(name);
            }

            @Override
            public void visibilityChanged(String name) {
                _changed(name);
            }

            @Override
            public void visibilityRemoved(String name) {
                _removed(name);
            }
        };
    }
}
