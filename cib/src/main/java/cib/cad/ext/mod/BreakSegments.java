package cib.cad.ext.mod;

/**
 * The break command: the {@link SplitSegments} variant that, after splitting
 * the marked segments in their middle, breaks the components apart at the
 * marked vertices (those marked and the new middle ones) into separate paths.
 */
public class BreakSegments extends SplitSegments {

    @Override
    protected boolean _isBreaking() {
        return true;
    }
}
