/*
 * Feeds CLIPResource pose-pack XML as bytes and checks the name, sort name, icon and per-pose
 * fields it reads. It also checks that broken or absent XML is not taken for a pose pack.
 */
package model;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CLIPResourceTest {
    @Test
    void parsesPosePackXml() {
        String xml = "<?xml version=\"1.0\"?><I c=\"PosePack\" n=\"pack\"><T n=\"complete_name\">Beach Poses</T>"
                + "<T n=\"sort_name\">beach</T><T n=\"icon\">0x00B2D882-0x00000000-0x00000000000000AA</T><L n=\"poses\">"
                + "<U><T n=\"name\">Sit</T><T n=\"icon\">0x01</T><T n=\"order\">2</T></U>"
                + "<U><T n=\"name\">Wave</T><T n=\"icon\">0x02</T><T n=\"order\">1</T></U></L></I>";
        CLIPResource clip = new CLIPResource(xml.getBytes());
        assertTrue(clip.isS4SPosePack());
        assertEquals("Beach Poses", clip.getComplete_name());
        assertEquals("beach", clip.getSort_name());
        assertEquals("0x00B2D882-0x00000000-0x00000000000000AA", clip.getIcon());
        assertEquals(2, clip.getItems().size());
        // Items keep the order of the document, not of their order values: Sit, with order 2,
        // stays first.
        CLIPResource.CLIPXMLItem sit = clip.getItems().get(0);
        assertEquals("Sit", sit.getName());
        assertEquals("0x01", sit.getIcon());
        assertEquals(2, sit.getOrder());
        assertEquals(1, clip.getItems().get(1).getOrder());
    }

    @Test
    void brokenXmlIsNoPosePack() {
        // Truncated XML and the no-argument constructor both report no pose pack instead of
        // throwing.
        assertFalse(new CLIPResource("<I><T n=\"complete_name\">x".getBytes()).isS4SPosePack());
        assertFalse(new CLIPResource().isS4SPosePack());
    }
}
