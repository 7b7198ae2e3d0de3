package cib.cad.view;

import cib.cad.db.att.AttributeManager;
import cib.cad.db.att.Attributes;
import cib.cad.kernel.InputDeviceAdapter;
import cib.cad.kernel.Kernel;
import cib.util.view.ViewUtilities;

import java.util.Set;

import javax.swing.Icon;

/**
 * The combo box of the text size: it shows the text size of the selection (or the
 * default one) and sets it when another one is chosen.
 */
public class TextSizeComboBox extends _AttributeComboBox {
    private static final long serialVersionUID = 1L;

    /** Constructs the combo box; its choices are fired through the input device. */
    public TextSizeComboBox(Kernel krnl, InputDeviceAdapter inputDevice) {
        super(krnl, inputDevice);
    }

    protected Set<String> _names(AttributeManager am) {
        return am.getTextSizes();
    }

    protected String _localizedName(AttributeManager am, String name) {
        return am.getLocalizedTextSizeName(name);
    }

    protected Icon _icon(AttributeManager am, String name) {
        // The icon is built from the size value the name stands for, not from the name itself.
        return ViewUtilities.createImageIconByTextSize(am.getTextSize(name));
    }

    protected String _attribute(Attributes at) {
        return at.getTextSize();
    }

    protected String _defaultKey() {
        // This is the bundle key of the label of item 0, the "DEFAULT" entry.
        return "db.att.Attribute.TextSize.Name.DEFAULT"; //$NON-NLS-1$
    }

    /**
     * While nothing is selected this becomes "moddeftextsize", so the three-character prefix must
     * stay.
     */
    protected String _modifyCmd() {
        return "modtextsize"; //$NON-NLS-1$
    }

    /**
     * Passes default changes and text size additions, changes and removals on to the base class.
     */
    protected AttributeManager.Listener _newAttributeListener() {
        return new AttributeManager.Listener() {
            private static final long serialVersionUID = 1L;

            @Override
            public void defaultAttributesChanged() {
                _update();
            }

            @Override
            public void textSizeAdded(String name) {
                _added(name);
            }

            @Override
            public void textSizeChanged(String name) {
                _changed(name);
            }

            @Override
            public void textSizeRemoved(String name) {
                _removed(name);
            }
        };
    }
}
