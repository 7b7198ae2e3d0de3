/*
 * Holds an area as a decimal number whose text form is parsed by the inherited parser, with an
 * added check on the sign.
 */
package cib.cad.db.feature;

import cib.cad.lang.Messages;

/**
 * An area in square natural units (user coordinates); never negative.
 */
public class AreaFeature extends DoubleFeature {

    private static final long serialVersionUID = 0L;

    public AreaFeature(String name, double area) {
        super(name, area);
    }

    @Override
    protected double _valueFromText(String text) {
        double area = super._valueFromText(text);
        // Zero passes, but "-2.5" parses to -2.5 and is rejected, leaving the old value unchanged.
        if (area < 0) {
            throw new IllegalArgumentException(Messages.getString("db.feature.AreaFeature.0") + text); //$NON-NLS-1$
        }
        return area;
    }
}
