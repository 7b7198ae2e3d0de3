package cib.util.geo;

import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.List;

/** This class implements the java.awt.geom.PathIterator interface.
 * It therefore can be used to describe geometric paths.
 * The difference to the regular implementations of the interface
 * is that a path can be rewound to the beginning.
 */
public class RewindablePathIterator implements PathIterator {

    /* data type for a single segment.
     */
    static private class _Segment {
	/** segment type */
	private int m_seg;
	/** coordinates */
	private double[] m_crds;
	private _Segment(int seg, double[] crds) {
	    m_seg = seg; m_crds = crds;
	}
    }

    /**
     * Segments are copied out of the source once, so rewinding replays this list without needing
     * the source iterator again.
     */
    private List<_Segment> m_segments;
    private int m_currentIndex;
    private int m_windingRule;

    /**
     * Drains pit completely, so the given iterator is done afterwards; its winding rule is kept
     * for getWindingRule().
     */
    public RewindablePathIterator(PathIterator pit) {
	m_segments = new ArrayList<_Segment>();
	m_currentIndex = 0;
	m_windingRule = pit.getWindingRule();
	// Scratch buffer sized for the largest segment, a cubic with three points; each case copies
	// only the slots its type fills, e.g. 2 for a line, 4 for a quad.
	double[] crds = new double[6];
	while( ! pit.isDone() ) {
	    int type = pit.currentSegment(crds);
	    _Segment seg;
	    switch(type) {
	    case PathIterator.SEG_MOVETO: 
	    case PathIterator.SEG_LINETO: {
		double[] _crds = new double[2];
		_crds[0] = crds[0]; _crds[1] = crds[1];
		seg = new _Segment(type, _crds);
		m_segments.add(seg);
	    }
		break;
	    case PathIterator.SEG_QUADTO: {
		double[] _crds = new double[4];
		for ( int i=0; i<4; i++ ) {
		    _crds[i] = crds[i];
		}
		seg = new _Segment(type, _crds);
		m_segments.add(seg);
	    }   
		break;
	    case PathIterator.SEG_CUBICTO: {
		double[] _crds = new double[6];
		for ( int i=0; i<6; i++ ) {
		    _crds[i] = crds[i];
		}
		seg = new _Segment(type, _crds);
		m_segments.add(seg);
	    }
		break;
	    case PathIterator.SEG_CLOSE: {
		// A close carries no coordinates, so currentSegment copies nothing into the caller's array
		// for it.
		m_segments.add(new _Segment(type, new double[0]));
	    }
		break;
	    default:
		// Unexpected segment type
		throw new Error("Unexpected segment type");
	    }
	    pit.next();
	}
    }

    /** Rewind the Rewindable PathIterator.
     */
    public void rewind() {
	m_currentIndex = 0;
    }

    /* (non-Javadoc)
     * @see java.awt.geom.PathIterator#currentSegment(double[])
     */
    public int currentSegment(double[] coords) {
	// Throws IndexOutOfBoundsException once isDone() is true; coords must have room for this
	// segment's values, up to 6.
	_Segment _seg = m_segments.get(m_currentIndex);
	for ( int i=0; i<_seg.m_crds.length; i++ ) {
	    coords[i] = _seg.m_crds[i];
	}
	return _seg.m_seg;
    }

    /* (non-Javadoc)
     * @see java.awt.geom.PathIterator#currentSegment(float[])
     */
    public int currentSegment(float[] coords) {
	_Segment _seg = m_segments.get(m_currentIndex);
	for ( int i=0; i<_seg.m_crds.length; i++ ) {
	    coords[i] = (float)(_seg.m_crds[i]);
	}
	return _seg.m_seg;
    }

    /* (non-Javadoc)
     * @see java.awt.geom.PathIterator#getWindingRule()
     */
    public int getWindingRule() {
	return m_windingRule;
    }

    /* (non-Javadoc)
     * @see java.awt.geom.PathIterator#isDone()
     */
    public boolean isDone() {
	if ( m_currentIndex >= m_segments.size() ) {
	    return true;
	} else {
	    return false;
	}
    }

    /* (non-Javadoc)
     * @see java.awt.geom.PathIterator#next()
     */
    public void next() {
	// The index stops at the segment count, so calls past the end have no effect and isDone()
	// stays true.
	if ( !isDone() ) {
	    m_currentIndex++;
	}
    }

}
