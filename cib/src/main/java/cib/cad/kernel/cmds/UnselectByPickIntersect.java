package cib.cad.kernel.cmds;

/**
 * Unselects the components inside or touching windows given by
 * two corner points until "Done" (see {@link _Select}).
 */
public class UnselectByPickIntersect extends _Select {

    public UnselectByPickIntersect() {
        // The false argument makes _Select unselect, here inside or touching windows.
        super(false, INTERSECT);
    }
}
