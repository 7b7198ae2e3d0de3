package cib.cad.view;

import cib.cad.db.att.AttributeManager;
import cib.cad.db.att.Attributes;
import cib.cad.kernel.InputDeviceAdapter;
import cib.cad.kernel.Kernel;
import cib.util.view.ViewUtilities;

import java.util.Set;

import javax.swing.Icon;

/**
 * The combo box of the line width: it shows the line width of the selection (or the
 * default one) and sets it when another one is chosen.
 */
public class LineWidthComboBox extends _AttributeComboBox {
    private static final long serialVersionUID = 1L;

    /** Constructs the combo box; its choices are fired through the input device. */
    public LineWidthComboBox(Kernel krnl, InputDeviceAdapter inputDevice) {
        super(krnl, inputDevice);
    }

    protected Set<String> _names(AttributeManager am) {
        return am.getLineWidths();
    }

    protected String _localizedName(AttributeManager am, String name) {
        return am.getLocalizedLineWidthName(name);
    }

    protected Icon _icon(AttributeManager am, String name) {
        return ViewUtilities.createImageIconByLineWidth(am.getLineWidth(name));
    }

    protected String _attribute(Attributes at) {
        return at.getLineWidth();
    }

    protected String _defaultKey() {
        // This is the bundle key of the label of item 0. That item stands for the name "DEFAULT",
        // which the name list leaves out.
        return "db.att.Attribute.LineWidth.Name.DEFAULT"; //$NON-NLS-1$
    }

    /**
     * The first three characters of this command are dropped and replaced by "moddef" while
     * nothing is selected, so "modlinewidth" becomes "moddeflinewidth". Keep the three-character
     * prefix.
     */
    protected String _modifyCmd() {
        return "modlinewidth"; //$NON-NLS-1$
    }

    /**
     * Passes default changes and line width additions, changes and removals on to the base class,
     * which keeps the items sorted.
     */
    protected AttributeManager.Listener _newAttributeListener() {
        return new AttributeManager.Listener() {
            private static final long serialVersionUID = 1L;

            @Override
            public void defaultAttributesChanged() {
                _update();
            }

            @Override
            public void lineWidthAdded(String name) {
                _added(name);
            }

            @Override
            public void lineWidthChanged(String name) {
                _changed(name);
            }

            @Override
            public void lineWidthRemoved(String name) {
                _removed(name);
            }
        };
    }
}
