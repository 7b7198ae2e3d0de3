package cib.cad.kernel.cmds;

/**
 * Unselects the components lying wholly inside windows given
 * by two corner points until "Done" (see {@link _Select}).
 */
public class UnselectByPickInside extends _Select {

    public UnselectByPickInside() {
        // The false argument makes _Select unselect, here wholly inside windows.
        super(false, INSIDE);
    }
}
