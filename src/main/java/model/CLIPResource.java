/*
 * Parses the XML as a DOM and walks all its elements in document order, reading named fields from
 * each element's direct children. The first element with a complete_name child gives the pack's
 * names and icon. Every other element that has both a name and an icon child becomes a pose item,
 * with order 0 when it has none. An error is logged and leaves the fields read up to that point,
 * with the pose-pack flag false.
 */
package model;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/* The pose pack that Sims 4 Studio writes as an XML resource beside the CLIPs: its names, its icon and its poses. */
public class CLIPResource implements Serializable {
    /**
     * Becomes true only when a complete_name was found and the whole walk finished.
     */
    private boolean s4sPosePack = false;
    private String sort_name;
    private String complete_name;
    private String icon;
    private List<CLIPXMLItem> items = new ArrayList<>();

    public CLIPResource() {
    }

    public CLIPResource(byte[] xml) {
        try {
            // the document's list holds the root too, an element's only its descendants
            NodeList all = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getElementsByTagName("*");
            for (int i = 0; i < all.getLength(); i++) {
                Element e = (Element) all.item(i);
                String completeName = field(e, "complete_name");
                // Only the first complete_name counts. Later elements that have one are neither
                // read as the pack nor added as poses, because of the completeName == null check
                // below.
                if (completeName != null && complete_name == null) {
                    complete_name = completeName;
                    sort_name = field(e, "sort_name");
                    icon = field(e, "icon");
                }
                String poseName = field(e, "name");
                String poseIcon = field(e, "icon");
                if (poseName != null && poseIcon != null && completeName == null) {
                    String order = field(e, "order");
                    // An order that is not a number throws NumberFormatException, which ends the
                    // walk in the catch below.
                    items.add(new CLIPXMLItem(poseName, poseIcon, order == null ? 0 : Integer.parseInt(order.trim())));
                }
            }
            s4sPosePack = complete_name != null;
        } catch (Exception e) {
            System.out.println("[CLIP XML]: " + e.getMessage() + " " + e.getCause());
        }
    }

    /* the text of a child element named key, by its tag or by its "n" attribute */
    private static String field(Element parent, String key) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element child) {
                // The "n" attribute takes precedence over the tag name. The name is lowercased
                // before comparing, so key must be lowercase: for example, <T n="Complete_Name">
                // matches "complete_name". The first matching child wins, and its text is trimmed.
                String name = child.hasAttribute("n") ? child.getAttribute("n") : child.getTagName();
                if (name.toLowerCase(Locale.ROOT).equals(key)) return child.getTextContent().trim();
            }
        }
        return null;
    }

    public boolean isS4SPosePack() {
        return s4sPosePack;
    }

    public String getSort_name() {
        return sort_name;
    }

    public String getComplete_name() {
        return complete_name;
    }

    public String getIcon() {
        return icon;
    }

    public List<CLIPXMLItem> getItems() {
        return items;
    }

    /**
     * One pose with its name, icon and order; the fields are final.
     */
    public static class CLIPXMLItem implements Serializable {
        private final String name;
        private final String icon;
        private final int order;

        public CLIPXMLItem(String name, String icon, int order) {
            this.name = name;
            this.icon = icon;
            this.order = order;
        }

        public String getName() {
            return name;
        }

        public String getIcon() {
            return icon;
        }

        public int getOrder() {
            return order;
        }
    }
}
