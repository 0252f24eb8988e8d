/*
 * Turns numeric catalog tag values into names using a static map loaded from an XML file, and
 * falls back to zero-padded hex for values the map lacks. calcCatalogTagMao must run first for
 * names to appear; until then, and after a failed load, lookups yield hex.
 */
package utils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Translate {

    /**
     * Shared by all callers and replaced wholesale by each load.
     */
    public static Map<Long, String> catalog_Tag_Map = new HashMap<>();

    public static String getCatalogTag(long value) {
        if(catalog_Tag_Map.containsKey(value))
            return catalog_Tag_Map.get(value);
        // Unknown values become hex with at least four digits; for example, 26 gives 0x001A.
        return hex(value, 4);
    }

    public static String translateCOBJTagList(List<Long> li) {
        // Joins the lookups with commas inside brackets: [1, 26] with neither value mapped gives
        // [0x0001,0x001A], and an empty list gives [].
        String res = "";
        for(int i = 0; i < li.size(); i++) {
            String v = getCatalogTag(li.get(i));
            if(i != 0)
                res += ","+v;
            else
                res = v;
        }
        return "["+res+"]";
    }

    public static void calcCatalogTagMao(File file) {
        try {
            // The map is swapped for an empty one before parsing, so a load that fails partway
            // keeps only the entries added before the failure and drops all older ones.
            catalog_Tag_Map = new HashMap<>();

            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities or DTDs
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            documentBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.parse(file);
            document.getDocumentElement().normalize();

            NodeList nodeList = document.getElementsByTagName("List");
            // Exactly one List element is required; none or several leave the map empty.
            if(nodeList.getLength() != 1) return;

            NodeList list = nodeList.item(0).getChildNodes();

            // Starts at index 1 and steps by 2, so only odd child positions are read, which suits
            // children that alternate whitespace text and elements. Text nodes return null
            // attributes and are skipped by the check below.
            for(int i = 1; i < list.getLength(); i+=2) {
                Node itemMap = list.item(i);
                NamedNodeMap map = itemMap.getAttributes();
                if(map != null) {
                    String ev = map.getNamedItem("ev").getNodeValue();
                    // The ev attribute is parsed as an int and widened to the long key; a missing
                    // ev or a non-numeric value throws and silently ends the whole load.
                    int evInt = Integer.parseInt(ev);
                    catalog_Tag_Map.put((long)evInt, itemMap.getTextContent().trim());
                }
            }
        } catch (Exception e) {
        }
    }

    private static String hex(long l, int len){
        // Locale.ROOT keeps the uppercasing independent of the default locale. Longer values are
        // not cut, so 0x12345 stays five digits, and negative values show all sixteen
        // two's-complement digits.
        String base = Long.toHexString(l).toUpperCase(Locale.ROOT);
        return  "0x"+"0".repeat(Math.max(0, len - base.length())) + base;
    }

}
