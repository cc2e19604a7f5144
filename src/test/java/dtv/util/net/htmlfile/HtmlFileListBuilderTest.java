/*
 * Renders a file listing with HtmlFileListBuilder and parses the output as XML to check escaping,
 * links and row content. page swaps the builder's public DOCTYPE for an internal one that declares
 * nbsp, so a standard XML parser accepts the markup; cells and last then read values from the
 * parsed tree. The assertions cover escaped titles, percent-encoded hrefs, readable sizes and
 * blank cells shown as non-breaking spaces. They also check that a Delete button and header appear
 * only when some entry allows deletion.
 */
package dtv.util.net.htmlfile;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.Test;
import org.w3c.dom.*;
import org.xml.sax.InputSource;

class HtmlFileListBuilderTest {
  /**
   * Component names match the interface's getters, so the record's accessors implement IFileInfo
   * directly.
   */
  record F(String getFilename, String getModifiedTime, Long getSize, boolean isDeleteAllowed) implements IFileInfo {}

  static Element page(F... fs) throws Exception {
    HtmlFileListBuilder b = new HtmlFileListBuilder("/f/", "Logs & <x>");
    for (F f : fs) b.append(f);
    String s = b.toString();
    assertTrue(s.startsWith("<!DOCTYPE html PUBLIC"));
    // Keeps everything from the first newline on, so the builder's DOCTYPE must sit alone on the
    // first line.
    s = "<!DOCTYPE html [<!ENTITY nbsp '&#160;'>]>" + s.substring(s.indexOf('\n'));
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(s))).getDocumentElement();
  }

  static String[] cells(Node row) {
    NodeList l = ((Element) row).getElementsByTagName("td");
    String[] r = new String[l.getLength()];
    for (int i = 0; i < r.length; i++) r[i] = l.item(i).getTextContent();
    return r;
  }

  static Node last(Element e, String tag) {
    NodeList l = e.getElementsByTagName(tag);
    // Returns the last element with that tag in document order, or null when none exists, since
    // item(-1) is out of range.
    return l.item(l.getLength() - 1);
  }

  @Test
  void listsEntries() throws Exception {
    Element p = page(new F("sub", "x", null, false), new F("a&b.txt", "2024-01-02", 1536L, false),
        new F("it's a#1.log", "2024-03-04", 512L, true));
    assertEquals("Logs & <x>", p.getElementsByTagName("title").item(0).getTextContent());
    assertEquals("Logs & <x>", p.getElementsByTagName("h1").item(0).getTextContent());
    NodeList rows = ((Element) p.getElementsByTagName("tbody").item(0)).getElementsByTagName("tr");
    assertEquals(3, rows.getLength());
    // A null size leaves the size, date and delete cells blank even though a modified time "x" was
    // given.
    assertArrayEquals(new String[] {"\u00a0", "sub", "\u00a0", "\u00a0", "\u00a0"}, cells(rows.item(0)));
    // 1536 / 1024 = 1.5 gives "1.5 KB", while 512 on the next row stays in bytes as "512 B".
    assertArrayEquals(new String[] {"\u00a0", "a&b.txt", "1.5 KB", "2024-01-02", "\u00a0"}, cells(rows.item(1)));
    assertEquals("512 B", cells(rows.item(2))[2]);
    NodeList a = p.getElementsByTagName("a");
    assertEquals("/f/sub", ((Element) a.item(0)).getAttribute("href"));
    assertEquals("/f/a%26b.txt", ((Element) a.item(1)).getAttribute("href"));
    assertEquals("/f/it%27s%20a%231.log", ((Element) a.item(2)).getAttribute("href"));
    NodeList in = p.getElementsByTagName("input");
    assertEquals(1, in.getLength());
    assertSame(rows.item(2), in.item(0).getParentNode().getParentNode());
    // The onclick name is a JavaScript string literal, so its apostrophe is backslash-escaped,
    // while the href above percent-encodes it as %27.
    assertEquals("javascript:deleteFile('it\\'s a#1.log')", ((Element) in.item(0)).getAttribute("onclick"));
    assertEquals("Delete", last(p, "th").getTextContent());
    assertTrue(last(p, "script").getTextContent().contains("'/f/'+encodeURIComponent(name)"));

    // With no deletable entry the page has no input and an empty last header.
    p = page(new F("b", "y", 0L, false));
    assertEquals(0, p.getElementsByTagName("input").getLength());
    assertEquals("", last(p, "th").getTextContent());
  }
}
