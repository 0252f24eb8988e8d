/*
 * Writes JavaFX images as PNG through ImageIO. The package overload names the file after the
 * package in the image folder, points the package at it and only then removes the old file.
 */
package utils;

import java.io.File;

import javax.imageio.ImageIO;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import model.Package;
import model.Settings;

public class ImageData {

    /* Writes the new thumbnail of a package as <prefix><name>.png in the image folder and drops the old one. */
    public static boolean changeImage(File oldImage, Image img, File packageFile, String prefix, Settings s, Package p) {
        File newFile = new File(s.getImage(), prefix + PackageHandler.searchName(packageFile) + ".png");
        // The write comes first, so on failure the package keeps its old path and the old image
        // stays on disk.
        if (!changeImage(newFile, img)) return false;
        p.setImagePath(newFile);
        // Comparing absolute files keeps a just-written image from being deleted when its name
        // equals the old one; a failed delete is only logged and the result stays true.
        if (oldImage != null && !oldImage.getAbsoluteFile().equals(newFile.getAbsoluteFile()) && oldImage.exists() && !oldImage.delete())
            System.out.println("[IMAGE]: could not delete " + oldImage.getAbsolutePath());
        return true;
    }

    public static boolean changeImage(File target, Image img) {
        try {
            // ImageIO.write gives false when no PNG writer takes the image, and any exception is
            // logged and also reported as false.
            return ImageIO.write(SwingFXUtils.fromFXImage(img, null), "png", target);
        } catch (Exception e) {
            System.out.println("[IMAGE]: " + e.getMessage() + " " + e.getCause());
            return false;
        }
    }
}
