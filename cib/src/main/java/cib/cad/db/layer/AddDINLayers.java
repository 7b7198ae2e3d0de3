package cib.cad.db.layer;

import cib.cad.db.Database;
import cib.cad.db.att.AddDINAttributes;
import cib.cad.db.att.Attributes;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.NameSpace;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Adds the DIN layers. In case of existing layers
 * with the same name, the layers are redefined with
 * the DIN attributes.
 */
public class AddDINLayers implements Cmd
{
	private NameSpace m_nameSpace = null;
	private Set<Layer> m_layerSet = null;
	private boolean m_errors = false;
	private AddDINAttributes m_cmd = null;
	private String m_toString = null;
	/**
	 * Maps the name of each layer that existed before to a one-element array holding its previous
	 * attributes; names absent here were created by this command.
	 */
	private Map<String, Object[]> m_redefined = new HashMap<String, Object[]>();

	public AddDINLayers()
	{
		super();
	}

	/**
	 * Executes this command.
	 * 
	 * @param object Object passed by the kernel to the command
	 * @exception CmdAbortedException If the command does not complete successfully.
	 */
	public void doCmd(Object object)
			throws CmdAbortedException
	{
		Kernel krnl = (Kernel) object;
		Database db = krnl.getDatabase();
		m_nameSpace = db.getNameSpace();
		m_layerSet = db.getLayerSet();
		m_cmd = new AddDINAttributes();
		// All ten names are checked before anything changes, so a name held by a non-layer object
		// aborts the command with the database untouched.
		for (int i = 0; i < m_names.length; i++)
		{
			if (m_nameSpace.containsName(m_names[i])
					&& !(m_nameSpace.getObject(m_names[i]) instanceof Layer))
			{
				System.err.println(Messages.getString("db.layer.AddDINLayers.71") + m_names[i]); //$NON-NLS-1$
				System.err.println(Messages.getString("db.layer.AddDINLayers.10")); //$NON-NLS-1$
				throw new CmdAbortedException();
			}
		}
		// The attributes command runs before addLayers, and undoCmd reverses it after the layers,
		// so the two steps unwind in reverse order.
		m_cmd.doCmd(object);
		addLayers();
		// addLayer sets m_errors when a name is held by a non-layer object.
		if (m_errors)
		{
			System.err.println(Messages.getString("db.layer.AddDINLayers.10")); //$NON-NLS-1$
			throw new CmdAbortedException();
		}
		// The description is set only after success; until then toString falls back to the default
		// text.
		m_toString =
				Messages.getString("db.layer.AddDINLayers.11"); //$NON-NLS-1$
		System.out.println(this);
	}

	/**
	 * Undoes this command.
	 * 
	 * @param object Object passed by the kernel to the command
	 */
	public void undoCmd(Object object)
	{
		for (int i = 0; i < m_names.length; i++)
		{
			String name = m_names[i];
			// Names no longer in the namespace are skipped.
			if (m_nameSpace.containsName(name))
			{
				Object o = m_nameSpace.getObject(name);
				if (!(o instanceof Layer))
				{
					System.err.println(Messages.getString("db.layer.AddDINLayers.12")); //$NON-NLS-1$
					throw new IllegalStateException();
				}
				// A redefined layer gets its saved attributes back; a layer this command created
				// is removed from both the layer set and the namespace.
				if (m_redefined.containsKey(name))
				{
					Layer l = (Layer) o;
					l.setAttributes((Attributes) m_redefined.get(name)[0]);
				}
				else
				{
					m_layerSet.remove(o);
					m_nameSpace.remove(o);
				}
			}
		}
		m_cmd.undoCmd(object);
	}

	/**
	 * Redoes this command.
	 * 
	 * @param object Object passed by the kernel to the command
	 */
	public void redoCmd(Object object)
	{
		m_cmd.redoCmd(object);
		// Layers removed by undo are recreated as new Layer objects, and redefined layers have
		// their current attributes saved again.
		addLayers();
	}

	/**
	 * Returns true if this command changes the drawing database.
	 * 
	 * @return boolean
	 */
	public boolean changesState()
	{
		return true;
	}

	/**
	 * Returns true if this command is undoable.
	 * 
	 * @return boolean
	 */
	public boolean isUndoable()
	{
		return true;
	}

	/**
	 * Returns a string describing this command.
	 * 
	 * @return A string describing this command.
	 */
	public String toString()
	{
		return m_toString == null ? super.toString() : m_toString;
	}

	/**
	 * Adds the DIN layers.
	 * 
	 * @throws IllegalArgumentException
	 */
	private void addLayers()
			throws IllegalArgumentException
	{
		//0. INTERSECTION
		Attributes at1 = new Attributes();
		// The numbered sections follow the index comments on m_names and must keep matching those
		// indices.
		at1.setLineWidth("WIDTH_50"); //$NON-NLS-1$
		at1.setLinePattern("SOLID"); //$NON-NLS-1$
		at1.setDrawPaint("BLACK"); //$NON-NLS-1$
		at1.setFillPaint("LIGHT_GREY"); //$NON-NLS-1$
		at1.setFontFamily("ISO"); //$NON-NLS-1$
		at1.setTextSize("SIZE_35"); //$NON-NLS-1$
		addLayer(
				m_names[0],
				Messages.getString("db.layer.AddDINLayers.20"), //$NON-NLS-1$
				at1);
		//1. EDGE_VISIBLE
		Attributes at2a = new Attributes();
		at2a.setLineWidth("WIDTH_35"); //$NON-NLS-1$
		at2a.setLinePattern("SOLID"); //$NON-NLS-1$
		at2a.setDrawPaint("BLACK"); //$NON-NLS-1$
		at2a.setFillPaint("DEFAULT"); //$NON-NLS-1$
		at2a.setFontFamily("ISO"); //$NON-NLS-1$
		at2a.setTextSize("SIZE_35"); //$NON-NLS-1$
		addLayer(
				m_names[1],
				Messages.getString("db.layer.AddDINLayers.26"), //$NON-NLS-1$
				at2a);
		//2. INTERSECTION_SMALL
		Attributes at2b = new Attributes();
		at2b.setLineWidth("WIDTH_35"); //$NON-NLS-1$
		at2b.setLinePattern("SOLID"); //$NON-NLS-1$
		at2b.setDrawPaint("BLACK"); //$NON-NLS-1$
		at2b.setFillPaint("BLACK"); //$NON-NLS-1$
		at2b.setFontFamily("ISO"); //$NON-NLS-1$
		at2b.setTextSize("SIZE_35"); //$NON-NLS-1$
		addLayer(
				m_names[2],
				Messages.getString("db.layer.AddDINLayers.33"), //$NON-NLS-1$
				at2b);
		//3. DIMENSIONING
		//4. LEADER_LINE
		//5. DETAIL
		Attributes at3 = new Attributes();
		at3.setLineWidth("WIDTH_25"); //$NON-NLS-1$
		at3.setLinePattern("SOLID"); //$NON-NLS-1$
		at3.setDrawPaint("BLACK"); //$NON-NLS-1$
		at3.setFillPaint("DEFAULT"); //$NON-NLS-1$
		at3.setFontFamily("ISO"); //$NON-NLS-1$
		at3.setTextSize("SIZE_35"); //$NON-NLS-1$
		// Layers 3, 4 and 5 all receive the same Attributes object.
		addLayer(
				m_names[3],
				Messages.getString("db.layer.AddDINLayers.40"), //$NON-NLS-1$
				at3);
		addLayer(
				m_names[4],
				Messages.getString("db.layer.AddDINLayers.41"), //$NON-NLS-1$
				at3);
		addLayer(
				m_names[5],
				Messages.getString("db.layer.AddDINLayers.42"), //$NON-NLS-1$
				at3);
		//6. EDGE_INVISIBLE
		Attributes at4 = new Attributes();
		at4.setLineWidth("WIDTH_35"); //$NON-NLS-1$
		at4.setLinePattern("DASHED"); //$NON-NLS-1$
		at4.setDrawPaint("BLACK"); //$NON-NLS-1$
		at4.setFillPaint("DEFAULT"); //$NON-NLS-1$
		at4.setFontFamily("ISO"); //$NON-NLS-1$
		at4.setTextSize("SIZE_35"); //$NON-NLS-1$
		addLayer(
				m_names[6],
				Messages.getString("db.layer.AddDINLayers.49"), //$NON-NLS-1$
				at4);
		//7. SECTION_PLANE
		Attributes at5 = new Attributes();
		at5.setLineWidth("WIDTH_50"); //$NON-NLS-1$
		at5.setLinePattern("DOTTED_DASHED"); //$NON-NLS-1$
		at5.setDrawPaint("RED"); //$NON-NLS-1$
		at5.setFillPaint("DEFAULT"); //$NON-NLS-1$
		at5.setFontFamily("ISO"); //$NON-NLS-1$
		at5.setTextSize("SIZE_35"); //$NON-NLS-1$
		addLayer(
				m_names[7],
				Messages.getString("db.layer.AddDINLayers.56"), //$NON-NLS-1$
				at5);
		//8. AXIS
		Attributes at6 = new Attributes();
		at6.setLineWidth("WIDTH_25"); //$NON-NLS-1$
		at6.setLinePattern("DOTTED_DASHED"); //$NON-NLS-1$
		at6.setDrawPaint("RED"); //$NON-NLS-1$
		at6.setFillPaint("DEFAULT"); //$NON-NLS-1$
		at6.setFontFamily("ISO"); //$NON-NLS-1$
		at6.setTextSize("SIZE_35"); //$NON-NLS-1$
		addLayer(
				m_names[8],
				Messages.getString("db.layer.AddDINLayers.63"), //$NON-NLS-1$
				at6);
		//9. EDGE_DOTTED
		Attributes at7 = new Attributes();
		at7.setLineWidth("WIDTH_35"); //$NON-NLS-1$
		at7.setLinePattern("DOTTED"); //$NON-NLS-1$
		at7.setDrawPaint("BLACK"); //$NON-NLS-1$
		at7.setFillPaint("DEFAULT"); //$NON-NLS-1$
		at7.setFontFamily("ISO"); //$NON-NLS-1$
		at7.setTextSize("SIZE_35"); //$NON-NLS-1$
		addLayer(
				m_names[9],
				Messages.getString("db.layer.AddDINLayers.70"), //$NON-NLS-1$
				at7);
	}

	/**
	 * Adds a layer with the given name and attributes, or redefines the
	 * attributes of an existing layer with that name.
	 * 
	 * @param name java.lang.String
	 * @param semantics java.lang.String
	 * @param at cib.cad.db.att.Attributes
	 */
	private void addLayer(String name, String semantics, Attributes at)
	{
		Layer layer = null;
		if (m_nameSpace.containsName(name))
		{
			Object obj = m_nameSpace.getObject(name);
			if (!(obj instanceof Layer))
			{
				System.err.println(Messages.getString("db.layer.AddDINLayers.71") + name); //$NON-NLS-1$
				m_errors = true;
				return;
			}
			layer = (Layer) obj;
			// The old attributes are saved before being overwritten, so undo can restore them.
			m_redefined.put(name, new Object[]
			{layer.getAttributes()});
			System.out.println(Messages.getString("db.layer.AddDINLayers.72") + name + Messages.getString("db.layer.AddDINLayers.73")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else
		{
			layer = new Layer();
			m_nameSpace.put(layer, name);
		}
		layer.setAttributes(at);
		// The layer set is a Set, so adding an existing layer again does not duplicate it.
		m_layerSet.add(layer);
	}

	/**
	 * The names of the DIN layers.
	 */
	final String[] m_names =
	{
			"INTERSECTION", //0
			"EDGE_VISIBLE", //1
			"INTERSECTION_SMALL", //2
			"DIMENSIONING", //3
			"LEADER_LINE", //4
			"DETAIL", //5
			"EDGE_INVISIBLE", //6
			"SECTION_PLANE", //7
			"AXIS", //8
			"EDGE_DOTTED" //9
	};
}
