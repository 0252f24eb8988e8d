/*
 * Holds what is known about one package file: its location, hash, optional CASP, COBJ and CLIP
 * resources, thumbnail, category numbers and problem flags. Setting the thumbnail through setImage
 * or setImagePath also recomputes imageColor from the image's top row. getImagePath asks
 * PackageHandler for an image when the stored one no longer exists on disk. Filter reads the
 * resources, file name, image source and categories.
 */
package model;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import utils.PackageHandler;

public class Package implements Serializable {

    private File file;
    private String fileHash;
    private String node;
    private CASPResource casp;
    private COBJResource cobj;
    private CLIPResource clip;
    private File image;
    /**
     * Filter treats zero as no thumbnail and any other value as having one.
     */
    private int imageSource;
    /**
     * An empty string means no usable color; otherwise the value is a # followed by six hex
     * digits.
     */
    private String imageColor = "";
    private List<String> resources = new ArrayList<>();
    private boolean importProblem = false;
    private boolean broken = false;
    private boolean outdated = false;
    private boolean potentialDup = false;
    /**
     * A set, so adding a category twice has no effect; Filter looks up its numbers for the
     * category and new-CC tests.
     */
    private Set<Integer> categories = new HashSet<>();

    public Package(File file) {
        this.file = file;
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public String getNode() {
        return node;
    }

    public void setNode(String node) {
        this.node = node;
    }

    public CASPResource getCasp() {
        return casp;
    }

    public void setCasp(CASPResource casp) {
        this.casp = casp;
    }

    public COBJResource getCobj() {
        return cobj;
    }

    public void setCobj(COBJResource cobj) {
        this.cobj = cobj;
    }

    /**
     * PackageHandler.onlyImage is consulted only when an image path is stored but missing and the
     * package file still exists; a null image or an existing one is returned as is.
     */
    public File getImagePath(Settings s) {
        if (image != null && !image.exists()) {
            if (file.exists()) {
                return PackageHandler.onlyImage(file, s, this);
            }
        }
        return image;
    }

    public void setImagePath(File image) {
        this.image = image;
        updateImageColor();
    }

    public int getImageSource() {
        return imageSource;
    }

    public void setImageSource(int imageSource) {
        this.imageSource = imageSource;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public File getImage() {
        return image;
    }

    /**
     * Same as setImagePath: it stores the file and recomputes imageColor straight away, which
     * reads the image from disk.
     */
    public void setImage(File image) {
        this.image = image;
        updateImageColor();
    }

    public boolean isImportProblem() {
        return importProblem;
    }

    public void setImportProblem(boolean importProblem) {
        this.importProblem = importProblem;
    }

    public boolean isBroken() {
        return broken;
    }

    public void setBroken(boolean broken) {
        this.broken = broken;
    }

    public boolean isOutdated() {
        return outdated;
    }

    public void setOutdated(boolean outdated) {
        this.outdated = outdated;
    }

    public boolean isPotentialDup() {
        return potentialDup;
    }

    public void setPotentialDup(boolean potentialDup) {
        this.potentialDup = potentialDup;
    }

    /**
     * Skips values already present, so the list holds no duplicates as long as it is filled only
     * here; setResources can replace it with any list.
     */
    public void addResources(String value) {
        if (!resources.contains(value)) {
            resources.add(value);
        }
    }

    public List<String> getResources() {
        return resources;
    }

    public void setResources(List<String> resources) {
        this.resources = resources;
    }

    public Set<Integer> getCategories() {
        return categories;
    }

    /**
     * Replaces the set with the caller's own object, so later changes made by the caller show up
     * here.
     */
    public void setCategories(Set<Integer> categories) {
        this.categories = categories;
    }


    public boolean hasCategory(int value) {
        return this.categories.contains(value);
    }

    public void addCategory(int value) {
        this.categories.add(value);
    }

    public void removeCategory(int value) {
        this.categories.remove(value);
    }

    public CLIPResource getClip() {
        return clip;
    }

    public void setClip(CLIPResource clip) {
        this.clip = clip;
    }

    public boolean hasCLIP() {
        return clip != null;
    }

    public String getImageColor() {
        return imageColor;
    }

    public void setImageColor(String imageColor) {
        this.imageColor = imageColor;
    }

    /**
     * Take the color of the top middle pixel of the image as a hex string,
     * or an empty string for placeholder sizes or a transparent top row
     */
    public void updateImageColor() {
        // Any failure, including a null path or a file ImageIO cannot read, ends in the catch and
        // leaves the color empty.
        try {
            int colorValue = 0; // Color of the top middle pixel
            BufferedImage bufferedImage = ImageIO.read(image);

            int width = bufferedImage.getWidth();
            int height = bufferedImage.getHeight();

            if((width == 104 && height == 148) || (width == 1 && height == 1)) {
                imageColor = "";
                return;
            }

            boolean hasAlpha = false;

            // The sampled pixel sits at the horizontal middle of row 0, for example x = 50 for a
            // width of 100 or 101.
            colorValue = bufferedImage.getRGB(width/2,0);
            Color color = new Color(colorValue);

            // Any fully transparent pixel in the top row means no color
            for(int i = 0; i < width; i++) {
                int pixel = bufferedImage.getRGB(i,0);
                // The arithmetic shift leaves zero only for an alpha of zero; any other alpha,
                // such as 0x80, gives a nonzero value and the loop continues.
                if(pixel >> 24 == 0) {
                    imageColor = "";
                    return;
                }
            }
            // new Color(int) forces alpha to 255, so getRGB yields ffrrggbb and dropping the first
            // two hex digits leaves the RGB part; for example, pixel 0x123456 becomes #123456.
            imageColor = "#"+Integer.toHexString(color.getRGB()).substring(2);
        } catch (Exception e) {
            imageColor = "";
        }
    }
}
