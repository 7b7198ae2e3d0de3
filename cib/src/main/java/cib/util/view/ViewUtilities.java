package cib.util.view;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

/**
 * Various view standard component creation functions.
 */
public class ViewUtilities
{
    /**
     * MacOS X flag. True if currently (at least the start-up) active system is
     * MacOS X.
     */
    public static boolean MAC_OS = false;

    /**
     * Windows flag. True if currently (at least the start-up) active system is
     * Windows (95, 98, NT, ME, XP, ...).
     */
    public static boolean WINDOWS = false;

    /**
     * LINUX flag. True if currently (at least the start-up) active system is
     * LINUX.
     */
    public static boolean LINUX = false;

    /**
     * Show icons in menus flag. If set to false menu items will not have icons.
     */
    private static boolean s_menuIconsEnabled = true;

    /**
     * os.name is matched by lower-case prefix; at most one flag is set, and none on other systems.
     */
    static
    {
        String os = System.getProperty("os.name").toLowerCase();

        if( os.startsWith("mac os x") )
        {
            MAC_OS = true;
        }
        else if( os.startsWith("windows") )
        {
            WINDOWS = true;
        }
        else if( os.startsWith("linux") )
        {
            LINUX = true;
        }

        s_menuIconsEnabled = true;

        // Platform menu shortcut key mask.
        java.awt.Toolkit tk = java.awt.Toolkit.getDefaultToolkit();
        // SHORTCUT is a blank final, so it must be assigned here.
        SHORTCUT = tk.getMenuShortcutKeyMask();
    }

    /**
     * Nominal image button width.
     */
    public static final int BUTTON_WIDTH = 21;

    /**
     * Nominal image button height.
     */
    public static final int BUTTON_HEIGHT = 21;

    /**
     * Menu shortcut is CONTROL under Windows (CMD under MacOS X).
     */
    public static final int SHORTCUT;

    /**
     * Shift menu flag.
     */
    public static final int SHIFT = java.awt.event.ActionEvent.SHIFT_MASK;

    /**
     * Alt menu flag.
     */
    public static final int ALT = java.awt.event.ActionEvent.ALT_MASK;

    /**
     * Creates an image button sized to its icon plus a small border.
     * 
     * @param name Name of the button.
     * @param url URL of icon image.
     * @param help Tooltip help.
     * @return Image button.
     */
    public static JButton createImageButton(String name, java.net.URL url, String help)
    {
        javax.swing.ImageIcon icon;

        if( url == null )
        {
            // Create a placeholder icon showing a red cross.
            int w = BUTTON_WIDTH, h = BUTTON_HEIGHT;
            int[] pix = new int[w * h];
            // Red diagonals (i == j and w - i == j) inside a 4-pixel border; all other pixels are
            // 0, which is fully transparent.
            for(int i = 4; i < w - 4; i++)
            {
                for(int j = 4; j < h - 4; j++)
                {
                    if( i == j || w - i == j )
                    {
                        pix[j * w + i] = java.awt.Color.RED.getRGB();
                    }
                    else
                    {
                        pix[j * w + i] = 0;
                    }
                }
            }
            java.awt.Image theImage_B = java.awt.Toolkit.getDefaultToolkit()
                    .createImage(new java.awt.image.MemoryImageSource(w, h, pix, 0, w));
            icon = new javax.swing.ImageIcon(theImage_B);
        }
        else
        {
            icon = new javax.swing.ImageIcon(url);
        }

        int iw = icon.getIconWidth(), ih = icon.getIconHeight();

        javax.swing.JButton button = new javax.swing.JButton(icon);
        button.putClientProperty("JButton.buttonType", "toolbar"); //$NON-NLS-1$ //$NON-NLS-2$
        button.setName(name);
        // Minimum, maximum and preferred size are the icon size plus 2, so layouts cannot stretch
        // or shrink the button.
        java.awt.Dimension dim = new java.awt.Dimension(iw + 2, ih + 2);
        button.setMinimumSize(dim);
        button.setMaximumSize(dim);
        button.setPreferredSize(dim);
        button.setToolTipText(help);

        return button;
    }

    /**
     * Toggle image button.
     * 
     * @param name Name of the button.
     * @param on_flag True if the initial state is selected. Otherwise not.
     * @param on URL of "on" icon image.
     * @param off URL of "off" icon image.
     * @param help Tooltip help.
     * @return Image button.
     */
    public static JToggleButton createToggleButton(String name, java.net.URL on, java.net.URL off, String help, boolean on_flag)
    {
        javax.swing.ImageIcon onIcon;
        if( on == null )
        {
            // Create a placeholder icon showing a red cross.
            int w = BUTTON_WIDTH, h = BUTTON_HEIGHT;
            int[] pix = new int[w * h];
            for(int i = 4; i < w - 4; i++)
            {
                for(int j = 4; j < h - 4; j++)
                {
                    if( i == j || w - i == j )
                    {
                        pix[j * w + i] = java.awt.Color.RED.getRGB();
                    }
                    else
                    {
                        pix[j * w + i] = 0;
                    }
                }
            }
            java.awt.Image theImage = java.awt.Toolkit.getDefaultToolkit()
                    .createImage(new java.awt.image.MemoryImageSource(w, h, pix, 0, w));
            onIcon = new javax.swing.ImageIcon(theImage);
        }
        else
        {
            onIcon = new javax.swing.ImageIcon(on);
        }

        javax.swing.ImageIcon offIcon;
        if( off == null )
        {
            // Create a placeholder icon showing a red cross.
            int w = BUTTON_WIDTH, h = BUTTON_HEIGHT;
            int[] pix = new int[w * h];
            for(int i = 4; i < w - 4; i++)
            {
                for(int j = 4; j < h - 4; j++)
                {
                    if( i == j || w - i == j )
                    {
                        pix[j * w + i] = java.awt.Color.RED.getRGB();
                    }
                    else
                    {
                        pix[j * w + i] = 0;
                    }
                }
            }
            java.awt.Image theImage_B = java.awt.Toolkit.getDefaultToolkit()
                    .createImage(new java.awt.image.MemoryImageSource(w, h, pix, 0, w));
            offIcon = new javax.swing.ImageIcon(theImage_B);
        }
        else
        {
            offIcon = new javax.swing.ImageIcon(off);
        }
        
        // Sized to the larger of both icons so switching the state does not resize the button.
        int iw = Math.max(onIcon.getIconWidth(), offIcon.getIconWidth()), ih = Math.max(onIcon.getIconHeight(), offIcon.getIconHeight());

        javax.swing.JToggleButton button = new javax.swing.JToggleButton();
        button.setName(name);
        button.setSelected(on_flag);
        button.setIcon(onIcon);
        button.setSelectedIcon(offIcon);
        java.awt.Dimension dim = new java.awt.Dimension(iw + 2, ih + 2);
        button.setMinimumSize(dim);
        button.setMaximumSize(dim);
        button.setPreferredSize(dim);
        button.setToolTipText(help);

        return button;
    } // end createToggleButton().

    /**
     * Creates an image icon for the menu.
     * 
     * @param url URL of icon image.
     * @param showProxy Show a proxy icon if image does not exist.
     * @return Image icon.
     */
    public static ImageIcon createImageByName(java.net.URL url, boolean showProxy)
    {
        if( url == null )
        {
            // Without a proxy a fully transparent 19x19 icon is returned instead of null.
            if( !showProxy )
            {
                int w, h;
                w = 19; h = 19;
                int[] pix = new int[w * h];
                javax.swing.ImageIcon theIcon = new javax.swing.ImageIcon(java.awt.Toolkit.getDefaultToolkit()
                        .createImage(new java.awt.image.MemoryImageSource(w, h, pix, 0, w)));
                return theIcon;
            }

            int w, h;

            w = BUTTON_WIDTH; h = BUTTON_HEIGHT;
            int[] pix = new int[w * h];
            int i;
            // Three small black squares ("...") as proxy image.
            i = 11 * w + 8; pix[i] = java.awt.Color.BLACK.getRGB();
            i++; pix[i] = java.awt.Color.BLACK.getRGB();
            i = 11 * w + 12; pix[i] = java.awt.Color.BLACK.getRGB();
            i++; pix[i] = java.awt.Color.BLACK.getRGB();
            i = 11 * w + 16; pix[i] = java.awt.Color.BLACK.getRGB();
            i++; pix[i] = java.awt.Color.BLACK.getRGB();

            i = 12 * w + 8; pix[i] = java.awt.Color.BLACK.getRGB();
            i++; pix[i] = java.awt.Color.BLACK.getRGB();
            i = 12 * w + 12; pix[i] = java.awt.Color.BLACK.getRGB();
            i++; pix[i] = java.awt.Color.BLACK.getRGB();
            i = 12 * w + 16; pix[i] = java.awt.Color.BLACK.getRGB();
            i++; pix[i] = java.awt.Color.BLACK.getRGB();

            javax.swing.ImageIcon theIcon = new javax.swing.ImageIcon(java.awt.Toolkit.getDefaultToolkit()
                    .createImage(new java.awt.image.MemoryImageSource(w, h, pix, 0, w)));
            return theIcon;
        }
        return new javax.swing.ImageIcon(url);
    }

    /**
     * Makes the button show the items of the combo box in a popup below the
     * button when pressed.
     * 
     * @param b Button/label to be replaced.
     * @param c ComboBox to be used in the popup.
     * @param selectLower If true select all item up til the currently active
     *        index in the combo box. Otherwise the active or higher indices.
     * @return Popup button. Return value same as parameter b.
     */
    public static javax.swing.JButton createPopupButton(final javax.swing.JButton b, final javax.swing.JComboBox c, final boolean selectLower)
    {
        b.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent e)
            {
                javax.swing.JButton _b = (javax.swing.JButton) e.getSource();
                // Each press installs a new renderer and popup; the popup appears just below the
                // button and hides when the combo box fires an action.
                c.setRenderer(new _LabelComboBoxRenderer(selectLower));
                final javax.swing.plaf.basic.BasicComboPopup popup = new javax.swing.plaf.basic.BasicComboPopup(c);
                popup.show(_b, 0, _b.getBounds().height);
                c.addActionListener(new java.awt.event.ActionListener()
                {
                    public void actionPerformed(java.awt.event.ActionEvent e)
                    {
                        popup.hide();
                    }
                });
            }
        });
        return b;
    }

    /**
     * Creates a GUI icon w/ a lines showing the line width.
     * 
     * @param lineWidth Line or pen width (relative width, e.g. 1.0).
     * @return GUI icon.
     */
    public static javax.swing.ImageIcon createImageIconByLineWidth(double lineWidth)
    {
        int b, w, h;
        b = 3;
        w = 31; h = 21 - 2 * b;
        // Thickness is 11 pixels per unit of line width, clamped to 2..h-1. Example: 1.0 gives 11,
        // 0.1 gives 2, 2.0 gives 14. Rows run from h/2 - t/2 to h/2 + t/2, so an odd t draws t - 1
        // rows.
        int t = (int) Math.round(11.0 * lineWidth);
        if( t <= 1 )
            t = 2;
        if( t >= h )
            t = h - 1;
        int[] pix = new int[w * h];
        for(int i = b; i <= w - b; i++)
        {
            for(int j = (h / 2 - t / 2); j < (h / 2 + t / 2); j++)
            {
                pix[j * w + i + 1] = java.awt.Color.BLACK.getRGB();
            }
        }
        javax.swing.ImageIcon theIcon = new javax.swing.ImageIcon(java.awt.Toolkit.getDefaultToolkit()
                .createImage(new java.awt.image.MemoryImageSource(w, h, pix, 0, w)));
        return theIcon;
    }

    /**
     * Creates a GUI icon w/ several lines showing the line pattern.
     * 
     * @param d Line pattern.
     * @return GUI icon.
     */
    public static javax.swing.ImageIcon createImageIconByLinePattern(double[] d)
    {
        double[] _d;

        // Fewer than two entries give {5, 0}: a dash with an empty gap, which draws a solid line.
        if( d == null || d.length == 0 || d.length == 1 )
        {
            _d = new double[] { 5, 0 };
        }
        else
        {
            // Raise pattern items below 1 to 1.
            _d = new double[d.length];

            for(int i = 0; i < d.length; i++)
            {
                _d[i] = d[i] < 1 ? 1 : d[i];
            }
        }

        int b, w, h;
        int t = 1;
        b = 3;
        w = 52; h = 15;
        int pix[] = new int[w * h];
        int col[] = new int[w - 2 * b];
        boolean gap = false, end = false;
        int k = 0;
        double sum = 0;

        for(int i = 0; i < _d.length; i++)
        {
            sum += _d[i];
        }

        // col.length is 46. When the pattern, drawn 2 pixels per unit, would fit fewer than three
        // times, it is scaled to a sum of 46/6. Example: {10, 5} has sum 15; the factor 46/45/2
        // gives {5.11, 2.56}.
        if( 2 * 3 * sum >= col.length )
        {
            double factor = (double) col.length / (3 * sum);
            factor /= 2;
            sum = 0;
            for(int i = 0; i < _d.length; i++)
            {
                _d[i] = _d[i] * factor;
                sum += _d[i];
            }
        }

        for(int m = 0; m < (w / sum) + 1; m++)
        {
            for(int i = 0; i < _d.length; i++)
            {
                // Each entry takes 2 pixels per unit, rounded up; entries alternate between dash
                // and gap, and the alternation continues across repetitions. The last column is
                // never reached and stays transparent.
                for(int j = 0; j < 2 * _d[i]; j++)
                {
                    if( k == col.length - 1 )
                    {
                        end = true;
                        break;
                    }
                    if( gap == false )
                    {
                        col[k] = java.awt.Color.BLACK.getRGB();
                    }
                    k++;
                }
                if( end == true )
                {
                    break;
                }
                gap = !gap;
            }
            if( end == true )
            {
                break;
            }
        }

        // Set Lines
        for(int i = b; i < w - b; i++)
        {
            // One pixel row at h / 2, shifted one column right.
            for(int j = h / 2; j < h / 2+1 ; j++)
            {
                int index = j * w + i + 1;
                if( index >= 0 && index < pix.length )
                {
                    pix[index] = col[i - b];
                }
            }
        }

        javax.swing.ImageIcon theIcon = new javax.swing.ImageIcon(java.awt.Toolkit.getDefaultToolkit()
                .createImage(new java.awt.image.MemoryImageSource(w, h, pix, 0, w)));
        return theIcon;
    } // end createImageIconByLinePattern().

    /**
     * Creates a GUI icon w/ a color showing the currently color.
     * 
     * @param p Paint.
     * @return GUI icon.
     */
    public static javax.swing.ImageIcon createImageIconByDrawPaint(java.awt.Paint p)
    {
        int b, w, h;
        b = 3;
        w = 21 - 2 * b; h = 21 - 2 * b;
        java.awt.image.BufferedImage bi = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_4BYTE_ABGR);
        java.awt.Graphics2D big = (java.awt.Graphics2D) bi.getGraphics();
        // The 8x8 square stroked 2 wide spans -1..9; translated by 4 it lies in 3..13 of the
        // 15-pixel image. The ring is outlined in black, filled with the paint, and its centre
        // stays transparent.
        big.setTransform(java.awt.geom.AffineTransform.getTranslateInstance(b + 1, b + 1));
        big.setBackground(new java.awt.Color(0, 0, 0, 0));
        big.clearRect(-1, -1, bi.getWidth() + 1, bi.getHeight() + 1);
        java.awt.geom.Rectangle2D rect = new java.awt.geom.Rectangle2D.Double(0, 0, 8, 8);
        java.awt.BasicStroke stroke = new java.awt.BasicStroke(2);
        java.awt.Shape shape = stroke.createStrokedShape(rect);
        big.setPaint(java.awt.Color.BLACK);
        big.draw(shape);
        big.setPaint(p);
        big.fill(shape);
        big.dispose();
        bi.flush();
        return new javax.swing.ImageIcon(bi);
    }

    /**
     * Creates a GUI icon w/ a color showing the currently color.
     * 
     * @param p Paint.
     * @return GUI icon.
     */
    public static javax.swing.ImageIcon createImageIconByFillPaint(java.awt.Paint p)
    {
        int b, w, h;
        b = 3;
        w = 21 - 2 * b; h = 21 - 2 * b;
        java.awt.image.BufferedImage bi = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_4BYTE_ABGR);
        java.awt.Graphics2D big = (java.awt.Graphics2D) bi.getGraphics();

        if( p instanceof FillPaint )
        {
            FillPaint _fillp = (FillPaint) p;

            // Save paint size.
            double sv_p2m = _fillp.getPaperToModel();
            // Paper-to-model and model-to-view are replaced to draw the pattern at icon scale and
            // restored after drawing.
            java.awt.geom.AffineTransform sv_m2v = _fillp.getModelToView();

            // Set an abstract size.
            double p2m = 1;
            _fillp.setPaperToModel(p2m);
            Projection2D _p2d = null;
            try
            {
                _p2d = new Projection2D(new java.awt.geom.Rectangle2D.Double(0, 0, 10, 10), bi.getWidth(), bi.getHeight());
            }
            catch(java.awt.geom.NoninvertibleTransformException e)
            {
                e.printStackTrace();
                // Fall back to drawing the plain paint.
                big.setPaint(p);
                big.setTransform(java.awt.geom.AffineTransform.getTranslateInstance(b, b));
                big.setBackground(new java.awt.Color(0, 0, 0, 0));
                big.clearRect(-1, -1, bi.getWidth() + 1, bi.getHeight() + 1);
                java.awt.geom.Rectangle2D rect = new java.awt.geom.Rectangle2D.Double(0, 0, 10, 10);
                big.fill(rect);
                big.setColor(java.awt.Color.BLACK);
                // Width 0 draws the thinnest possible outline.
                big.setStroke(new java.awt.BasicStroke(0));
                big.draw(rect);
                return new javax.swing.ImageIcon(bi);
            }

            // Translate paint.
            java.awt.geom.AffineTransform at = _p2d.getModelToView();
            // The shift by -b offsets the later translation of the graphics by b.
            at.preConcatenate(java.awt.geom.AffineTransform.getTranslateInstance(-(double) b / p2m, -(double) b / p2m));
            _fillp.setModelToView(at);
            big.setPaint(_fillp);
            big.setTransform(java.awt.geom.AffineTransform.getTranslateInstance(b, b));
            big.setBackground(new java.awt.Color(0, 0, 0, 0));
            big.clearRect(-1, -1, bi.getWidth() + 1, bi.getHeight() + 1);
            java.awt.geom.Rectangle2D rect = new java.awt.geom.Rectangle2D.Double(0, 0, 10, 10);
            big.fill(rect);
            big.setColor(java.awt.Color.BLACK);
            big.setStroke(new java.awt.BasicStroke(0));
            big.draw(rect);
            // Restore paint.
            _fillp.setPaperToModel(sv_p2m);
            _fillp.setModelToView(sv_m2v);
        }
        else
        {
            big.setPaint(p);
            big.setTransform(java.awt.geom.AffineTransform.getTranslateInstance(b, b));
            big.setBackground(new java.awt.Color(0, 0, 0, 0));
            big.clearRect(-1, -1, bi.getWidth() + 1, bi.getHeight() + 1);
            java.awt.geom.Rectangle2D rect = new java.awt.geom.Rectangle2D.Double(0, 0, 10, 10);
            big.fill(rect);
            big.setColor(java.awt.Color.BLACK);
            big.setStroke(new java.awt.BasicStroke(0));
            big.draw(rect);
        }

        return new javax.swing.ImageIcon(bi);
    }

    /**
     * Creates a GUI icon w/ the font name 'abc' to show how it looks like.
     * 
     * @param fontFamily Font family name.
     * @return GUI icon.
     */
    public static javax.swing.ImageIcon createImageIconByFontFamily(String fontFamily)
    {
        int w, h;
        int b = 3;
        w = 31; h = 21 - 2 * b;
        java.awt.Image image = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(java.awt.Color.BLACK);
        // 14 point text with its baseline at h - b = 12.
        java.awt.Font f = new java.awt.Font(fontFamily, java.awt.Font.PLAIN, 14);
        g.setFont(f);
        g.drawString("abc", b, h - b);

        return new javax.swing.ImageIcon(image);
    }

    /**
     * Creates a GUI icon w/ some text which indicates the size.
     * 
     * @param d Text size.
     * @return GUI icon.
     */
    public static ImageIcon createImageIconByTextSize(double d)
    {
        int w, h;
        int b = 3;
        w = 31; h = 21 - 2 * b;
        java.awt.Image image = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(java.awt.Color.BLACK);
        // Font size is twice the rounded size, capped at h = 15. Example: 5.4 gives 10, 10 gives
        // 15; sizes below 0.5 give 0.
        int t = (int) (2 * Math.round(d));
        if( t > h )
            t = h;
        java.awt.Font f = new java.awt.Font("arial", java.awt.Font.PLAIN, t); //$NON-NLS-1$
        g.setFont(f);
        g.drawString(String.valueOf(d), b, h - b);

        return new javax.swing.ImageIcon(image);
    }

    /**
     * Creates Menu entry.
     * 
     * @param text Menu text.
     * @param name Name of menu, not necessarily thr text.
     * @param mnemonic Menu mnemonic.
     * @return menu.
     */
    public static JMenu createMenu(String text, String name, int mnemonic)
    {
        JMenu menu = new JMenu(text);
        menu.setName(name);
        menu.setMnemonic(mnemonic);
        return menu;
    }

    /**
     * Creates Menu entry.
     * 
     * @param text Menu text.
     * @param mnemonic Menu mnemonic.
     * @return menu.
     */
    public static JMenu createMenu(String text, int mnemonic)
    {
        // The text is also used as the name.
        return createMenu(text, text, mnemonic);
    }

    /**
     * Enable/Disable icons in menus.
     * 
     * @param enable Enable flag.
     */
    public static void enableMenuIcons(boolean enable)
    {
        s_menuIconsEnabled = enable;
    }

    /**
     * Returns true if menus use images in menus.
     * 
     * @return True if menu icons are enabled.
     */
    public static boolean menuIconsEnabled()
    {
        return s_menuIconsEnabled;
    }

    /**
     * Creates menu image if menu icons are enable. See createImageByName().
     * 
     * @param url URL of icon image.
     * @param showProxy Show a proxy icon if image does not exist.
     * @return Image icon (menu), or null if menu icons are disabled.
     * @see createImageByName()
     * @see enableMenuIcons(boolean)
     * @see menuIconsEnabled()
     */
    public static ImageIcon createMenuImageByName(java.net.URL url, boolean showProxy)
    {
        // Returns null when menu icons are disabled.
        if( !s_menuIconsEnabled )
            return null;
        return createImageByName(url, showProxy);
    }

    /**
     * Creates menu item. The icon is only used if menu icons are enabled.
     * 
     * @param name Name and text of menu item.
     * @param url URL of icon image.
     * @param mnemonic Menu mnemonic, ' ' for none.
     * @param keyCode Code for the accelerator key, 0 for none.
     * @param modifiers Modifiers of the accelerator key (SHIFT, ALT, SHORTCUT, ...).
     * @param help Help text.
     * @return menu.
     * @see createMenuImageByName()
     */
    public static JMenuItem createMenuItem(String name, java.net.URL url, char mnemonic, int keyCode, int modifiers, String help)
    {
        JMenuItem item;

        if( s_menuIconsEnabled )
        {
            // A missing URL gives a transparent icon, never the dots.
            ImageIcon icon = createImageByName(url, false);
            item = new JMenuItem(name, icon);
        }
        else
        {
            item = new JMenuItem(name);
        }

        item.setName(name);

        // keyCode 0 means no accelerator.
        if( keyCode != 0 )
            item.setAccelerator(KeyStroke.getKeyStroke(keyCode, modifiers));

        if( mnemonic != ' ' )
        {
            // The mnemonic is set only if the character occurs in the name; the match is
            // case-sensitive.
            if( name.indexOf(mnemonic) != -1 )
            {
                item.setMnemonic(mnemonic);
            }
        }

        item.setToolTipText(help);

        return item;
    }

    /**
     * Creates check box menu item. The icon is only used if menu icons are
     * enabled.
     * 
     * @param name Name and text of menu item.
     * @param url URL of icon image.
     * @param mnemonic Menu mnemonic, ' ' for none.
     * @param keyCode Code for the accelerator key, 0 for none.
     * @param modifiers Modifiers of the accelerator key (SHIFT, ALT, SHORTCUT, ...).
     * @param help Help text.
     * @return menu.
     * @see createMenuImageByName()
     */
    public static JCheckBoxMenuItem createCheckBoxMenuItem(String name, java.net.URL url, char mnemonic, int keyCode, int modifiers,
            String help)
    {
        JCheckBoxMenuItem item;

        if( s_menuIconsEnabled )
        {
            ImageIcon icon = createImageByName(url, false);
            item = new JCheckBoxMenuItem(name, icon);
        }
        else
        {
            item = new JCheckBoxMenuItem(name);
        }

        item.setName(name);

        if( keyCode != 0 )
            item.setAccelerator(KeyStroke.getKeyStroke(keyCode, modifiers));

        if( mnemonic != ' ' )
        {
            if( name.indexOf(mnemonic) != -1 )
            {
                item.setMnemonic(mnemonic);
            }
        }

        item.setToolTipText(help);

        return item;
    }

    /**
     * Renderer for the popup button: pads texts with spaces and, with selectLower, highlights all
     * rows up to the selected one.
     */
    public static class _LabelComboBoxRenderer extends javax.swing.JLabel implements javax.swing.ListCellRenderer
    {
        private static final long serialVersionUID = 0L;

        private boolean m_selectLower = false;

        public _LabelComboBoxRenderer(boolean selectLower)
        {
            super();
            setOpaque(true);
            setFocusable(false);
            setHorizontalAlignment(LEFT);
            setVerticalAlignment(CENTER);

            m_selectLower = selectLower;
        }

        public java.awt.Component getListCellRendererComponent(javax.swing.JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus)
        {
            if( value != null )
            {
                if( value instanceof javax.swing.JLabel )
                {
                    javax.swing.JLabel l = (javax.swing.JLabel) value;
                    // The label's icon is shown, and its text is padded by one space on each side
                    // and used as the tooltip.
                    setText(new StringBuilder(" ").append(l.getText()).append(" ").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    setToolTipText(l.getText());
                    setIcon(l.getIcon());
                }
                else
                {
                    setText(new StringBuilder(" ").append(value.toString()).append(" ").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
            }
            else
            {
                setText(""); //$NON-NLS-1$
                setIcon(null);
            }

            // The selected row is highlighted, and with selectLower also every row above it.
            if( index == list.getSelectedIndex() || (index < list.getSelectedIndex() && m_selectLower) )
            {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            }
            else
            {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }

            // Number of rows up to and including the selection; 0 when nothing is selected.
            int n = list.getSelectedIndex() + 1;

            if( m_selectLower )
            {
                if( !(value instanceof javax.swing.JLabel) )
                {
                    String s = null;

                    // The list tooltip gives that count: "No elements.", "1 element." or "n
                    // elements.".
                    switch(n)
                    {
                    case 0:
                        s = "No elements."; //$NON-NLS-1$
                        list.setToolTipText(s);
                        break;

                    case 1:
                        s = "1 element."; //$NON-NLS-1$
                        list.setToolTipText(s);
                        break;

                    default:
                        s = new StringBuilder(String.valueOf(n)).append(" elements.").toString(); //$NON-NLS-1$
                        list.setToolTipText(s);
                    }
                }
                else if( !(value instanceof javax.swing.JLabel) )
                {
                    String s = null;

                    switch(n)
                    {
                    case 0:
                        s = "No elements."; //$NON-NLS-1$
                        list.setToolTipText(s);
                        break;

                    default:
                        s = (list.getSelectedValue() == null) ? "" : list.getSelectedValue().toString(); //$NON-NLS-1$

                        list.setToolTipText(s);
                    }
                }
            }

            return this;
        }
    }; // end class _LabelComboBoxRenderer.

    /**
     * Requests focus and, unless called on the event dispatch thread, does not
     * return before the requested window got
     * focus. Use only in cases where the window is already visible and can get
     * focus immediately.
     * 
     * @param comp Window to request focus.
     */
    public static void requestFocusAsynchronously(final java.awt.Window comp)
    {
        // Nothing to wait for when the window already has focus.
        if( comp.isFocusOwner() )
        {
            return;
        }

        final _GuardAsynchronous guard = new _GuardAsynchronous();
        FocusListener fl = new FocusListener()
        {
            public void focusGained(FocusEvent e)
            {
                // Removes itself so each call resumes the guard once.
                comp.removeFocusListener(this);
                // Continue ..
                guard.resume();
            }

            public void focusLost(FocusEvent e)
            {
                // Ignore ..
            }
        };
        // The listener is added before focus is requested so the focus event cannot be missed.
        comp.addFocusListener(fl);
        comp.requestFocus();

        // On the event dispatch thread, waiting would block delivery of the focus event itself, so
        // it waits only on other threads.
        if( !java.awt.EventQueue.isDispatchThread() )
            guard.suspend();
    }

    private static class _GuardAsynchronous
    {
        private int m_suspended = 0;

        public synchronized void suspend()
        {
            // Only one thread may wait on a guard.
            if( m_suspended > 0 )
            {
                throw new InternalError("_GuardAsynchronous: already suspended"); //$NON-NLS-1$
            }
            m_suspended++;
            // Waits in a loop until resumed; an interrupt does not end the wait.
            while(m_suspended > 0)
            {
                try
                {
                    wait();
                }
                catch(InterruptedException ex)
                {
                }
            }
        }

        public synchronized void resume()
        {
            // If focus came before suspend(), this leaves -1; suspend() then counts up to 0 and
            // returns at once.
            if( --m_suspended == 0 )
                notifyAll();
        }
    };
}
