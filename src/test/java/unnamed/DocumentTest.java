/*
 * Unit tests that feed markup strings to Document.load and walk the resulting tree through the
 * firstChild and next links. They check how text, entities, comments and CDATA are read, which
 * element class each tag becomes, how unclosed tags are closed, and that empty content is refused.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** The markup rules of Document.load, as mobile sites send markup. */
public class DocumentTest {
    /**
     * The page URL is the base for relative URLs such as the base href. The declared charset
     * matches the UTF-8 bytes given to load.
     */
    private static Document parse(String html) throws Exception {
        Document doc = new Document((byte) 0, null);
        HttpRequest request = new HttpRequest("http://portal.test/dir/page.html", null);
        request.contentType = "text/html; charset=utf-8";
        doc.load(request, new ByteArrayInputStream(html.getBytes("UTF-8")));
        return doc;
    }

    /**
     * Follows next index times from the first child. It returns null when index equals the number
     * of children, and throws NullPointerException beyond that.
     */
    private static HtmlElement child(HtmlElement parent, int index) {
        LayoutNode node = parent.firstChild;
        for (int i = 0; i < index; i++) {
            node = node.next;
        }
        return (HtmlElement) node;
    }

    @Test
    public void readsThePageDataAndTheElementClasses() throws Exception {
        Document doc = parse("<?xml version='1.0'?><!DOCTYPE html><html><head><title> My \n page </title>"
                + "<base href='/base/'/><link rel='stylesheet' href='s.css'></head><body>"
                + "<p id='intro' class=big>a &amp; b&#233;<br>c<!-- <b>gone</b> --><![CDATA[<raw>&amp;]]></p>"
                + "<form><input type=text name=q><select><option>x</select><textarea>t</textarea></form>"
                + "<img src=i.png><table><tr><td>1</td><th>2</th></tr></table><gj-param name='version'/></body></html>");
        // Whitespace in the title is collapsed and trimmed.
        assertEquals("My page", doc.title);
        assertEquals("http://portal.test/base/", doc.baseUrl);
        assertEquals(AttributeNames.getId("html"), doc.root.type);
        HtmlElement p = (HtmlElement) doc.elementsById.get("intro");
        assertEquals("big", p.attributes.get(AttributeNames.ATTR_CLASS));
        // Entities are decoded, br splits the text, and the comment with its tags is dropped. The
        // CDATA section is kept literally, with &amp; not decoded.
        assertEquals("a & bé", ((WrappedText) p.firstChild).text);
        assertEquals(AttributeNames.ATTR_BR, ((HtmlElement) p.firstChild.next).type);
        assertEquals("c", ((WrappedText) p.firstChild.next.next).text);
        assertEquals("<raw>&amp;", ((WrappedText) p.lastChild).text);

        // The body is child 1 because the head is child 0. The form is body's child 1, after the
        // p.
        HtmlElement body = child(doc.root, 1);
        HtmlElement form = child(body, 1);
        assertTrue(form instanceof Form);
        // Both the text input and the textarea become InputControl.
        assertTrue(child(form, 0) instanceof InputControl);
        assertTrue(child(form, 1) instanceof SelectField);
        assertTrue(child(form, 2) instanceof InputControl);
        assertTrue(child(body, 2) instanceof ImageField);
        HtmlElement table = child(body, 3);
        assertTrue(table instanceof TableLayout);
        assertTrue(child(child(table, 0), 0) instanceof TableCell);
        assertTrue(child(child(table, 0), 1) instanceof TableCell);
        // The gj-param tag becomes a LazyLoadingPage.
        assertTrue(child(body, 4) instanceof LazyLoadingPage);
    }

    @Test
    public void closesWhatMarkupLeavesOpen() throws Exception {
        // Each li closes the open li, and the second p closes the first. The stray </b> leaves no
        // element, so the root's children are the ul and the two p elements.
        Document doc = parse("<body><ul><li>one<li>two</ul><p>x<p>y</b></body>");
        HtmlElement ul = child(doc.root, 0);
        assertEquals(AttributeNames.ATTR_LI, child(ul, 0).type);
        assertEquals(AttributeNames.ATTR_LI, child(ul, 1).type);
        assertNull(ul.firstChild.next.next);
        assertEquals("y", ((WrappedText) child(doc.root, 2).firstChild).text);
    }

    @Test
    public void refusesAPageWithNoContent() throws Exception {
        try {
            parse("  \n ");
            fail();
        } catch (LoadException expected) {
        }
    }
}
