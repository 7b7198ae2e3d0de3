package cib.cad.view;

import cib.cad.db.att.AttributeManager;
import cib.cad.db.att.Attributes;
import cib.cad.kernel.InputDeviceAdapter;
import cib.cad.kernel.Kernel;
import cib.util.view.ViewUtilities;

import java.util.Set;

import javax.swing.Icon;

/**
 * The combo box of the draw paint: it shows the draw paint of the selection (or the
 * default one) and sets it when another one is chosen.
 */
public class DrawPaintComboBox extends _AttributeComboBox {
    private static final long serialVersionUID = 1L;

    /** Constructs the combo box; its choices are fired through the input device. */
    public DrawPaintComboBox(Kernel krnl, InputDeviceAdapter inputDevice) {
        super(krnl, inputDevice);
    }

    protected Set<String> _names(AttributeManager am) {
        return am.getDrawPaints();
    }

    protected String _localizedName(AttributeManager am, String name) {
        return am.getLocalizedDrawPaintName(name);
    }

    protected Icon _icon(AttributeManager am, String name) {
        // The icon is made from the paint looked up by name, not from the localized name.
        return ViewUtilities.createImageIconByDrawPaint(am.getDrawPaint(name));
    }

    protected String _attribute(Attributes at) {
        return at.getDrawPaint();
    }

    protected String _defaultKey() {
        return "db.att.Attribute.DrawPaint.Name.DEFAULT"; //$NON-NLS-1$
    }

    /**
     * This command name is used when another draw paint is chosen, the choice going through the
     * input device.
     */
    protected String _modifyCmd() {
        return "moddrawpaint"; //$NON-NLS-1$
    }

    /**
     * Each draw-paint event of the attribute manager is passed on to _update, _added, _changed or
     * _removed of the combo box.
     */
    protected AttributeManager.Listener _newAttributeListener() {
        return new AttributeManager.Listener() {
            private static final long serialVersionUID = 1L;

            @Override
            public void defaultAttributesChanged() {
                _update();
            }

            @Override
            public void drawPaintAdded(String name) {
                _added(name);
            }

            @Override
            public void drawPaintChanged(String name) {
                _changed(name);
            }

            @Override
            public void drawPaintRemoved(String name) {
                _removed(name);
            }
        };
    }
}
