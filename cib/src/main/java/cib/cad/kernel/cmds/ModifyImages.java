/*
 * Replaces the picture of each selected ComponentImage with one that ImageIO reads from a file the
 * user picks. The file dialog offers the suffixes ImageIO can read, and a failed read stops the
 * command before any image changes. Each component's state is saved before it changes. Each new
 * AttributedImage keeps the old width and transform, and its height follows the new picture's
 * proportions.
 */
package cib.cad.kernel.cmds;

import cib.cad.db.comp.Component;
import cib.cad.db.comp.ComponentImage;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.UndoableCmd;
import cib.cad.lang.Messages;
import cib.util.AttributedImage;
import cib.util.cmd.CmdAbortedException;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Changes the selected images: they show the picture of an image file
 * instead, each in its place, with its width and lower left corner, its
 * height following the proportions of the new picture. Can be undone.
 */
public class ModifyImages extends UndoableCmd {

    /**
     * Counts the images replaced, for toString.
     */
    private int m_nChanged = 0;

    public void doCmd(Object ctx) throws CmdAbortedException {
        Kernel krnl = (Kernel) ctx;
        List<ComponentImage> images = new ArrayList<ComponentImage>();
        for (Component comp : krnl.getDatabase().getSelectSet()) {
            if (comp instanceof ComponentImage) {
                images.add((ComponentImage) comp);
            }
        }
        if (images.isEmpty()) {
            System.err.println(Messages.getString("kernel.cmds.ModifyImages.0")); //$NON-NLS-1$
            return;
        }
        final String[] exts = ImageIO.getReaderFileSuffixes();
        File file = krnl.readFile(new Kernel.FileDialogConfiguration() {
            public boolean accept(File f) {
                String name = f.getName();
                // Compares the lowercased text after the last dot with the suffixes; a name with
                // no dot is compared whole.
                return f.isDirectory() || Arrays.asList(exts).contains(
                    name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
            }

            public String[] getExtensions() {
                return exts;
            }

            public String getPrompt() {
                return Messages.getString("kernel.cmds.ModifyImages.1"); //$NON-NLS-1$
            }

            public String getFileFormatDescription() {
                return Messages.getString("kernel.cmds.ModifyImages.2") + ' ' + Arrays.toString(exts); //$NON-NLS-1$
            }
        });
        BufferedImage img;
        try {
            // ImageIO.read returns null for a format it cannot read, and an IOException becomes
            // the same null, so both cases give one message.
            img = ImageIO.read(file);
        } catch (IOException e) {
            img = null;
        }
        if (img == null) {
            System.err.println(file.getPath() + Messages.getString("kernel.cmds.ModifyImages.3")); //$NON-NLS-1$
            return;
        }
        for (ComponentImage comp : images) {
            AttributedImage ai = comp.getImage(0);
            // Saves the component's state before setImage changes it.
            _saveObjectState(comp);
            AffineTransform t = ai.getTransform(); // its x and y scales may differ
            // yPerX is the ratio of the transform's x-axis length to its y-axis length, so the
            // picture keeps its proportions after the transform; for example, scales 2 and 1,
            // width 10 and a 100x50 picture give a height of 10*2*50/100 = 10.
            double yPerX = Math.hypot(t.getScaleX(), t.getShearY()) / Math.hypot(t.getShearX(), t.getScaleY());
            comp.setImage(new AttributedImage(img, ai.getWidth(),
                ai.getWidth() * yPerX * img.getHeight() / img.getWidth(), t), 0);
            m_nChanged++;
        }
        System.out.println(this);
    }

    public String toString() {
        return m_nChanged + Messages.getString("kernel.cmds.ModifyImages.4"); //$NON-NLS-1$
    }
}
