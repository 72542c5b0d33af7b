/* Stand-in for the ColdFusion server class coldfusion.xml.XmlNodeList, which can't be had here:
   it just keeps the XML document it is made from. */
package coldfusion.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XmlNodeList {
    private Document doc;

    public XmlNodeList(Document doc, boolean b) {
        this.doc = doc;
    }

    public Node getFirstNode() {
        return doc;
    }
}
