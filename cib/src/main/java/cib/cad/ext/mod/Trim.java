package cib.cad.ext.mod;

/**
 * The trim command: the {@link Extend} variant that shortens the marked
 * ends of lines and arcs by a distance or to a point, line or circle.
 */
public class Trim extends Extend {

    @Override
    protected boolean _isExtending() {
        // False makes the Extend command shorten the marked ends instead of lengthening them.
        return false;
    }
}
