package cib.cad.ext.dxf;

import cib.util.dxf.DXFWriter;
import cib.util.dxf.GroupCode;

import java.io.IOException;

/**
 * A writer class that outputs the arc attributes
 */

public class ExportArc extends ExportEntityHeader {
    
	private double m_centerX = 0.0;
	private double m_centerY = 0.0;
	private double m_radius = 0.0;
	private double m_startAngle = 0.0;
	private double m_endAngle = 0.0;
	
	/**
	 * Constructor 
	 * @param centerX x coordinate of the center
	 * @param centerY y coordinate of the center
	 * @param radius radius 
	 * @param startAngle angle where the arc starts 
	 * @param endAngle angle where the arc ends
	 */
    public ExportArc(double centerX,double centerY, double radius, double startAngle, double endAngle) {
        m_centerX = centerX;
        m_centerY = centerY;
        m_radius = radius;
        m_startAngle = startAngle;
        m_endAngle = endAngle;
    }
    
    /**
	 * Writes the arc attributes to the file.
	 * 
	 * @param writer the <code>DXFWriter</code> to use to write out the attributes
	 * @return <code>true</code> on success, false otherwise
	 * @throws IOException an error occurred during the write
	 */
    @Override
    public boolean commit(DXFWriter writer) throws IOException {
    	if( _isNaN() )
    		return false;

    	writer.writeGroup(GroupCode.GC0,"ARC");    	 //$NON-NLS-1$
    	writer.writeGroup(GroupCode.GC5,writer.nextHandle());
    	writer.writeGroup(GroupCode.GC100,"AcDbEntity"); //$NON-NLS-1$
    	super.commit(writer);
    	writer.writeGroup(GroupCode.GC100,"AcDbCircle"); //$NON-NLS-1$
    	writer.writeGroup(GroupCode.GC10,m_centerX);
    	writer.writeGroup(GroupCode.GC20,m_centerY);
    	writer.writeGroup(GroupCode.GC40,m_radius);
    	writer.writeGroup(GroupCode.GC100,"AcDbArc"); //$NON-NLS-1$
    	writer.writeGroup(GroupCode.GC50,m_startAngle);
    	writer.writeGroup(GroupCode.GC51,m_endAngle);
    	    	
    	return true;
    }
    
    // Returns true if any of the arc values is NaN
    private boolean _isNaN() { 
    	if( Double.isNaN(m_centerX) || Double.isNaN(m_centerY) || Double.isNaN(m_radius)
    	 || Double.isNaN(m_startAngle) || Double.isNaN(m_endAngle) )
    		return true;
    	return false;
    }
}
