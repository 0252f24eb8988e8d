/*
 * Works on four fixed stylesheet names. exportTMPFiles copies the bundled templates into the out
 * folder. redoTheme reads each file from the in folder and writes recolor's result to the out
 * folder. exportInverted writes the templates with every six-digit colour inverted. recolor makes
 * two regex passes: first it flattens each linear-gradient to its first colour unless that kind of
 * gradient is kept, then it swaps each default colour for the chosen colour at the same index. A
 * file that fails is logged, and the other files are still handled.
 */
package utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import controller.ResourceController;

/*
 * Builds a custom theme: the dark stylesheets of the program are the template, their colours are the default
 * theme colours (Settings.themeColors), and redoTheme writes copies with the chosen colours.
 */
public class CSSEditor {
    private static final String TEMPLATE = "/view/StyleProblem/dark/";
    private static final String[] FILES = {"basic.css", "items.css", "list.css", "mainView.css"};
    /**
     * Index 7 is the accent colour that recolor uses to tell accent gradients apart. Any colors
     * array given to recolor needs at least eight entries.
     */
    private static final String[] DEFAULT_COLORS = "#FFFFFF,#c9c9c9,#b2b2b2,#191919,#212121,#303030,#3b3b3b,#76f066".split(",");
    /**
     * Matches # followed by exactly six hex digits. In "#76f066ff" it matches "#76f066" and leaves
     * "ff"; three-digit colours are not matched.
     */
    private static final Pattern COLOR = Pattern.compile("#[0-9a-fA-F]{6}");
    /**
     * Group 1 is the first colour after the first comma. For example, "linear-gradient(to bottom,
     * #303030, #212121)" gives "#303030".
     */
    private static final Pattern GRADIENT = Pattern.compile("linear-gradient\\([^,]*,\\s*(#[0-9a-fA-F]{6,8})[^)]*\\)");

    private final File inFolder;
    private final File outFolder;
    private String[] colors = DEFAULT_COLORS;
    private boolean useGradient = true;
    private boolean useGradientAcc = true;

    public CSSEditor(File inFolder, File outFolder) {
        this.inFolder = inFolder;
        this.outFolder = outFolder;
    }

    public CSSEditor(File inFolder, File outFolder, String[] colors, boolean useGradient, boolean useGradientAcc) {
        this(inFolder, outFolder);
        this.colors = colors;
        this.useGradient = useGradient;
        this.useGradientAcc = useGradientAcc;
    }

    /* copies the template stylesheets into the out folder */
    public void exportTMPFiles(ResourceController resourceController) {
        for (String name : FILES) {
            try (InputStream in = resourceController.getInputStream(TEMPLATE + name)) {
                Files.write(new File(outFolder, name).toPath(), in.readAllBytes());
            } catch (Exception e) {
                System.out.println("[CSS EDITOR]: " + name + " " + e.getMessage());
            }
        }
    }

    /* writes the templates of the in folder with the chosen colours and gradients into the out folder */
    public void redoTheme() {
        for (String name : FILES) {
            try {
                // Only IOException is caught here, so any other exception ends the loop for the
                // remaining files.
                String css = Files.readString(new File(inFolder, name).toPath());
                Files.writeString(new File(outFolder, name).toPath(), recolor(css, colors, useGradient, useGradientAcc));
            } catch (IOException e) {
                System.out.println("[CSS EDITOR]: " + name + " " + e.getMessage());
            }
        }
    }

    /* the template stylesheets with every colour inverted, for a light version */
    public static void exportInverted(File folder, ResourceController resourceController) {
        for (String name : FILES) {
            try (InputStream in = resourceController.getInputStream(TEMPLATE + name)) {
                Matcher m = COLOR.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                StringBuilder out = new StringBuilder();
                while (m.find()) {
                    // Example: #303030 is 0x303030, and 0xFFFFFF - 0x303030 = 0xCFCFCF, written as
                    // "#cfcfcf" in lowercase.
                    int rgb = Integer.parseInt(m.group().substring(1), 16);
                    m.appendReplacement(out, String.format("#%06x", 0xFFFFFF - rgb));
                }
                m.appendTail(out);
                Files.writeString(new File(folder, name).toPath(), out.toString());
            } catch (Exception e) {
                System.out.println("[CSS EDITOR]: " + name + " " + e.getMessage());
            }
        }
    }

    static String recolor(String css, String[] colors, boolean useGradient, boolean useGradientAcc) {
        Matcher g = GRADIENT.matcher(css);
        StringBuilder flat = new StringBuilder();
        while (g.find()) {
            // A gradient counts as accent when its text contains #76f066 in any case and at any
            // position.
            boolean accent = g.group().toLowerCase(Locale.ROOT).contains(DEFAULT_COLORS[7].toLowerCase(Locale.ROOT));
            boolean keep = accent ? useGradientAcc : useGradient;
            // quoteReplacement stops a "$" or "\" in the CSS from being read as a group reference.
            // A flattened gradient becomes a plain colour that the second pass then recolors; for
            // example, "linear-gradient(to bottom, #303030, #212121)" becomes "#303030" and then
            // colors[5].
            g.appendReplacement(flat, Matcher.quoteReplacement(keep ? g.group() : g.group(1)));
        }
        g.appendTail(flat);

        Matcher m = COLOR.matcher(flat.toString());
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String replacement = m.group();
            // The defaults are all different, so at most one index matches. A colour that is not a
            // default is left unchanged; for example, "#191919" becomes colors[3].
            for (int i = 0; i < 8; i++) {
                if (DEFAULT_COLORS[i].equalsIgnoreCase(m.group())) replacement = colors[i];
            }
            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(out);
        return out.toString();
    }
}
