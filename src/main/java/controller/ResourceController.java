/*
 * Resolves classpath resources relative to this class, returning them as a JavaFX Image or as a
 * stream. A private helper can render an image URL into a PNG file.
 */
package controller;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javafx.scene.image.Image;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class ResourceController {
    private CentralController centralController;

    public ResourceController(CentralController centralController){
        this.centralController = centralController;
    }


    public Image getImageResource(String path){
        URL url = getClass().getResource(path);

        // A missing resource gives a null URL, so this line throws a NullPointerException.
        return new Image(url.toExternalForm());

    }

    private void saveImageUrlToFile(URL url, File file){
        ImageIcon image = new ImageIcon(url);
        int width = image.getImage().getWidth(null);
        int height = image.getImage().getHeight(null);
        // Drawn into an ARGB buffer so transparency survives the PNG write. A write failure is
        // rethrown unchecked.
        BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics graphics = bufferedImage.getGraphics();
        graphics.drawImage(image.getImage(), 0, 0, null);
        graphics.dispose();
        try {
            ImageIO.write(bufferedImage, "png", file);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public InputStream getInputStream(String name){
        // Returns null when the resource is not found. The caller owns the stream and must close
        // it.
        return getClass().getResourceAsStream(name);
    }

}
