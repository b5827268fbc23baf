/*
 * Replacement for the XML library com.symbol.tool.xmlparser, which can't be had: a parsed
 * wap-provisioningdoc, built on javax.xml DOM, with only what the service uses.
 */
package com.symbol.tool.xmlparser;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XmlDoc {

    final Document document;

    XmlDoc(Document document) {
        this.document = document;
    }

    /** Parses the XML text; text that is not XML throws IllegalArgumentException. */
    public XmlDoc(String xml) {
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new IllegalArgumentException("Not XML: " + e.getMessage(), e);
        }
    }

    /** A deep copy, so that the helpers leave the doc that they are given as it is. */
    XmlDoc copy() {
        return new XmlDoc((Document) document.cloneNode(true));
    }

    /** The XML text, without a declaration. */
    @Override
    public String toString() {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            t.transform(new DOMSource(document), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
