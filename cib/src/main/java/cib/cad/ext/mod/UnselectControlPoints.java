package cib.cad.ext.mod;

/**
 * Unmarks the marked control points inside a window picked, as
 * SelectControlPoints marks them ("unselectPoints"); a component left with
 * no marked point is unselected. The components not selected stay so.
 */
public class UnselectControlPoints extends SelectControlPoints
{
	public UnselectControlPoints()
	{
		// The inherited flag makes the same window pick unmark the points instead of marking them.
		m_unmark = true;
	}
}
