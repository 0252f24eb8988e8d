/*
 * Builds the stylesheet list of a JavaFX AnchorPane from four StyleView sources: a light or dark
 * set plus a rounded or square-corner set. It can also append every .css file found directly in a
 * folder, and it exports two bundled font files into a fonts subfolder. Each changeTheme overload
 * clears the pane's list first, so repeated calls replace sheets rather than stacking them. The
 * first two overloads read the mode flags from GlobalValues, and the third takes them as
 * arguments.
 */
package utils;

import controller.ResourceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javafx.scene.layout.AnchorPane;

import model.Settings;

import view.StyleProblem.StyleView;

public class ThemeHelper {

    /**
     * Built once when the class loads; every changeTheme call reads the stylesheet lists of these
     * same StyleView instances.
     */
    private static StyleView dark = new StyleView("DarkView");
    private static StyleView light = new StyleView("LightView");
    private static StyleView round = new StyleView("RoundView");
    private static StyleView notRound = new StyleView("CornerView");

    public static void changeTheme(AnchorPane root) {
        root.getStylesheets().clear();
        if(GlobalValues.lightMode) root.getStylesheets().addAll(light.getStylesheets());
        if(!GlobalValues.lightMode) root.getStylesheets().addAll(dark.getStylesheets());
        if(GlobalValues.roundedCorners) root.getStylesheets().addAll(round.getStylesheets());
        if(!GlobalValues.roundedCorners) root.getStylesheets().addAll(notRound.getStylesheets());
    }

    public static void changeTheme(AnchorPane root, File folder) {
        root.getStylesheets().clear();

        // Keeps only sheets whose path ends in images.css; in this overload the filter applies to
        // the light set alone, while the dark set is added whole.
        Predicate<String> images = p -> p.endsWith("images.css");

        if(GlobalValues.lightMode) root.getStylesheets().addAll(light.getStylesheets().filtered(images));
        if(!GlobalValues.lightMode) root.getStylesheets().addAll(dark.getStylesheets());
        if(GlobalValues.roundedCorners) root.getStylesheets().addAll(round.getStylesheets());
        if(!GlobalValues.roundedCorners) root.getStylesheets().addAll(notRound.getStylesheets());

        // listFiles returns null when folder is not a readable directory, and the check below then
        // adds no custom sheets. Only regular files ending in .css are kept, turned into URI
        // strings because the stylesheet list takes URLs, and they are appended after the built-in
        // sheets.
        File[] files = folder.listFiles();
        List<String> cssFiles = new ArrayList<>();
        if(files != null) {
            for (File item : files) {
                if(item.isFile()) {
                    if(item.getName().endsWith(".css")) {
                        cssFiles.add(item.toURI().toString());
                    }
                }
            }
        }
        root.getStylesheets().addAll(cssFiles);
    }

    public static void changeTheme(AnchorPane root, File folder, boolean rounded, boolean isDark) {
        root.getStylesheets().clear();

        // Here both the light and the dark sets are reduced to their images.css sheets, and the
        // rounded and isDark arguments take the place of the GlobalValues flags.
        Predicate<String> images = p -> p.endsWith("images.css");

        if(!isDark) root.getStylesheets().addAll(light.getStylesheets().filtered(images));
        if(isDark) root.getStylesheets().addAll(dark.getStylesheets().filtered(images));
        if(rounded) root.getStylesheets().addAll(round.getStylesheets());
        if(!rounded) root.getStylesheets().addAll(notRound.getStylesheets());

        File[] files = folder.listFiles();
        List<String> cssFiles = new ArrayList<>();
        if(files != null) {
            for (File item : files) {
                if(item.isFile()) {
                    if(item.getName().endsWith(".css")) {
                        cssFiles.add(item.toURI().toString());
                    }
                }
            }
        }
        root.getStylesheets().addAll(cssFiles);
    }

    public static void exportBasicTheme(Settings settings, ResourceController resourceController) {
        File outputFile = settings.getCSSTMPFolder();
        // Returns without doing anything when settings has no temporary CSS folder; otherwise all
        // work is done inside the CSSEditor constructor, and the created object is not kept.
        if(outputFile == null) return;
        new CSSEditor(null, outputFile);
    }

    public static void exportFonts(ResourceController resourceController, File outputFile) {
        // Only the regular-font file is checked below; if it is present, the method ends before
        // anything is read or written.
        File targetFile = new File(outputFile+File.separator+"fonts"+File.separator+"roboto-regular.ttf");
        File targetFile2 = new File(outputFile+File.separator+"fonts"+File.separator+"roboto-bold.ttf");

        if(targetFile.exists()) return;

        File fonts = new File(outputFile+File.separator+"fonts");
        // mkdir creates just the last level, so outputFile itself must already exist for the
        // writes below to succeed.
        if(!fonts.exists()) fonts.mkdir();

        if(outputFile == null) return;

        InputStream stream = resourceController.getInputStream("/assets/fonts/roboto-regular.ttf");
        InputStream stream2 = resourceController.getInputStream("/assets/fonts/roboto-bold.ttf");

        // This try closes both resource streams even when reading fails; each font is read fully
        // into memory before either target file is opened.
        try (stream; stream2) {
            byte[] bytes = stream.readAllBytes();
            byte[] bytes2 = stream2.readAllBytes();

            try (FileOutputStream outputStream = new FileOutputStream(targetFile);
                 FileOutputStream outputStream2 = new FileOutputStream(targetFile2)) {
                outputStream.write(bytes);
                outputStream2.write(bytes2);
            }
        } catch (Exception e) {
            System.out.println(e.getMessage() + " " + e.getCause());
            // Deleting the regular-font target on any failure removes the file checked above, so
            // the next call retries the whole export.
            targetFile.delete();
        }
    }
}
