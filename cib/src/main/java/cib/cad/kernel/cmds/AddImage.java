/*
 * Lets the user pick an image file and decodes it with ImageIO. It then reads two opposite
 * corners, with a rectangle rubber band anchored at the first, and adds a ComponentImage whose
 * transform maps pixel units onto that rectangle. An unreadable file, a format no reader knows, or
 * a rectangle too thin prints a message on the error stream and returns without adding anything.
 */
package cib.cad.kernel.cmds;

import cib.cad.db.comp.ComponentImage;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.cmds.util.RectangleRubberBand;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.geo.Geo2D;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Adds an image file (any format <code>ImageIO</code> reads) as a
 * <code>ComponentImage</code> that fills the rectangle given by two opposite
 * corner points.
 */
public class AddImage extends _AddComponent {

    public void doCmd(Object context) throws CmdAbortedException {
        Kernel krnl = (Kernel) context;
        File file = krnl.readFile(new Kernel.FileDialogConfiguration() {
            public boolean accept(File f) {
                if (f.isDirectory()) {
                    return true;
                }
                // The file name and the extension are both compared in lower case with
                // Locale.ROOT, so "PHOTO.JPG" matches the suffix "jpg" whatever the default locale
                // is.
                String name = f.getName().toLowerCase(Locale.ROOT);
                for (String ext : getExtensions()) {
                    if (name.endsWith('.' + ext.toLowerCase(Locale.ROOT))) {
                        return true;
                    }
                }
                return false;
            }

            public String[] getExtensions() {
                // The suffixes come from the ImageIO readers installed at run time, so the filter
                // follows the formats ImageIO can decode.
                return ImageIO.getReaderFileSuffixes();
            }

            public String getPrompt() {
                return Messages.getString("kernel.cmds.AddImage.0"); //$NON-NLS-1$
            }

            public String getFileFormatDescription() {
                return Messages.getString("kernel.cmds.AddImage.1"); //$NON-NLS-1$
            }
        });
        BufferedImage image;
        try {
            image = ImageIO.read(file);
        } catch (IOException e) {
            System.err.println(Messages.getString("kernel.cmds.AddImage.2") + file.getPath() + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
            return;
        }
        // ImageIO.read returns null rather than throwing when no installed reader recognises the
        // file.
        if (image == null) {
            System.err.println(Messages.getString("kernel.cmds.AddImage.3") + file.getPath()); //$NON-NLS-1$
            return;
        }
        Point2D p1 = krnl.readPoint(Messages.getString("kernel.cmds.AddImage.4")); //$NON-NLS-1$
        Point2D p2;
        RectangleRubberBand rb = new RectangleRubberBand(krnl, p1);
        try {
            p2 = krnl.readPoint(Messages.getString("kernel.cmds.AddImage.5")); //$NON-NLS-1$
        } finally {
            // Closing in finally removes the rubber band even when reading the second point is
            // aborted.
            rb.close();
        }
        // The absolute differences let the two corners be given in any order.
        double w = Math.abs(p2.getX() - p1.getX());
        double h = Math.abs(p2.getY() - p1.getY());
        if (w < Geo2D.getEps() || h < Geo2D.getEps()) {
            System.err.println(Messages.getString("kernel.cmds.AddImage.6")); //$NON-NLS-1$
            return;
        }
        // image space: (0,0) the lower left corner, one unit per pixel
        AffineTransform at = AffineTransform.getTranslateInstance(Math.min(p1.getX(), p2.getX()), Math.min(p1.getY(), p2.getY()));
        // Example: a 200 x 100 pixel image with corners (10, 20) and (50, 0) gives w 40 and h 20,
        // origin (10, 0), and a scale of 0.2 both ways.
        at.scale(w / image.getWidth(), h / image.getHeight());
        _add(krnl, new ComponentImage(image, image.getWidth(), image.getHeight(), at),
            Messages.getString("kernel.cmds.AddImage.7") + file.getName() + Messages.getString("kernel.cmds.AddImage.8") //$NON-NLS-1$ //$NON-NLS-2$
            + _point(p1) + Messages.getString("kernel.cmds.AddImage.9") + _point(p2)); //$NON-NLS-1$
    }
}
