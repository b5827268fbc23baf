/*
 * Replacement for the XML library com.symbol.tool.xmlparser, which can't be had: the
 * wap-provisioningdoc helpers that the service calls, on javax.xml DOM. Only
 * addOrChangeDSDVersion changes the doc that it is given; the others work on a copy.
 */
package com.symbol.tool.xmlparser;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlHelper {

    private static final String ROOT = "wap-provisioningdoc";
    private static final String CHAR = "characteristic";
    private static final String CHAR_ERROR = "characteristic-error";
    private static final String PARM = "parm";
    private static final String PARM_QUERY = "parm-query";
    private static final String PARM_ERROR = "parm-error";

    /** The version of the first characteristic of that type; null when it has none. */
    public static String getDSDVersion(XmlDoc doc, String type) {
        for (Element c : elements(doc.document, CHAR)) {
            if (type.equals(c.getAttribute("type")))
                return c.hasAttribute("version") ? c.getAttribute("version") : null;
        }
        return null;
    }

    /** Sets the version on each characteristic and characteristic-error of that type. */
    public static XmlDoc addOrChangeDSDVersion(XmlDoc doc, String type, String version) {
        for (Element c : characteristics(doc.document, type))
            c.setAttribute("version", version);
        return doc;
    }

    public static String[] getParmQueryTypes(XmlDoc doc, String type) {
        return names(doc.document, PARM_QUERY, type);
    }

    public static String[] getCharacteristicTypes(XmlDoc doc) {
        List<String> types = new ArrayList<String>();
        for (Element c : elements(doc.document, CHAR))
            types.add(c.getAttribute("type"));
        return types.toArray(new String[0]);
    }

    public static String[] getParmNamesByCharacteristic(XmlDoc doc, String type) {
        return names(doc.document, PARM, type);
    }

    /** The value of the first parm of that name in the doc; null when there is none. */
    public static String getParmValue(XmlDoc doc, String name) {
        for (Element p : elements(doc.document, PARM)) {
            if (name.equals(p.getAttribute("name")))
                return p.getAttribute("value");
        }
        return null;
    }

    /**
     * A characteristic of that type, or a characteristic-error with desc charError when that is
     * not null, holding a parm per name, or a parm-error where errors[i] is not null; added under
     * the root of a copy of doc, or of a new wap-provisioningdoc when doc is null.
     */
    public static XmlDoc genReturnXMLDoc(XmlDoc doc, String type, String charError,
            String[] names, String[] values, String[] errors) {
        XmlDoc result = doc == null ? newDoc() : doc.copy();
        Document d = result.document;
        Element c = d.createElement(charError == null ? CHAR : CHAR_ERROR);
        c.setAttribute("type", type);
        if (charError != null)
            c.setAttribute("desc", charError);
        for (int i = 0; i < names.length; i++) {
            boolean error = errors[i] != null;
            Element p = d.createElement(error ? PARM_ERROR : PARM);
            p.setAttribute("name", names[i]);
            p.setAttribute("value", values[i]);
            if (error)
                p.setAttribute("desc", errors[i]);
            c.appendChild(p);
        }
        d.getDocumentElement().appendChild(c);
        return result;
    }

    public static String genReturnXMLString(XmlDoc doc, String type, String charError,
            String[] names, String[] values, String[] errors) {
        return genReturnXMLDoc(doc, type, charError, names, values, errors).toString();
    }

    /**
     * A copy in which the characteristics of that type become characteristic-errors with that
     * desc; where there is none, a characteristic-error of that type is added under the root.
     */
    public static XmlDoc createCharErrorDoc(XmlDoc doc, String type, String desc) {
        XmlDoc result = doc.copy();
        Document d = result.document;
        List<Element> found = characteristics(d, type);
        if (found.isEmpty()) {
            Element c = d.createElement(CHAR_ERROR);
            c.setAttribute("type", type);
            found.add((Element) d.getDocumentElement().appendChild(c));
        }
        for (Element c : found)
            ((Element) d.renameNode(c, null, CHAR_ERROR)).setAttribute("desc", desc);
        return result;
    }

    public static String createCharErrorString(XmlDoc doc, String type, String desc) {
        return createCharErrorDoc(doc, type, desc).toString();
    }

    /** A copy in which the parm-query named names[i] becomes a parm with values[i] (or ""). */
    public static XmlDoc convertParmQueriesDoc(XmlDoc doc, String[] names, String[] values) {
        XmlDoc result = doc.copy();
        for (Element q : elements(result.document, PARM_QUERY)) {
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(q.getAttribute("name"))) {
                    Element p = (Element) result.document.renameNode(q, null, PARM);
                    p.setAttribute("value", i < values.length ? values[i] : "");
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The text of a copy in which the parm of that name, in either case, inside the
     * characteristic or characteristic-error of that type becomes a parm-error with that value
     * and desc.
     */
    public static String createParmErrorString(XmlDoc doc, String type, String name, String value,
            String desc) {
        XmlDoc result = doc.copy();
        for (Element p : elements(result.document, PARM)) {
            if (name.equalsIgnoreCase(p.getAttribute("name")) && isOfType(p.getParentNode(), type)) {
                Element e = (Element) result.document.renameNode(p, null, PARM_ERROR);
                e.setAttribute("value", value);
                e.setAttribute("desc", desc);
            }
        }
        return result.toString();
    }

    private static XmlDoc newDoc() {
        try {
            Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            d.appendChild(d.createElement(ROOT));
            return new XmlDoc(d);
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The names of the elements with that tag whose characteristic is of that type. */
    private static String[] names(Document d, String tag, String type) {
        List<String> names = new ArrayList<String>();
        for (Element e : elements(d, tag)) {
            if (isOfType(e.getParentNode(), type))
                names.add(e.getAttribute("name"));
        }
        return names.toArray(new String[0]);
    }

    private static boolean isOfType(Node characteristic, String type) {
        return characteristic instanceof Element
                && type.equals(((Element) characteristic).getAttribute("type"));
    }

    /** The characteristics and characteristic-errors of that type. */
    private static List<Element> characteristics(Document d, String type) {
        List<Element> found = new ArrayList<Element>();
        for (String tag : new String[] {CHAR, CHAR_ERROR}) {
            for (Element c : elements(d, tag)) {
                if (type.equals(c.getAttribute("type")))
                    found.add(c);
            }
        }
        return found;
    }

    /** The elements with that tag, in document order, in a list that renaming leaves as it is. */
    private static List<Element> elements(Document d, String tag) {
        List<Element> list = new ArrayList<Element>();
        NodeList nodes = d.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++)
            list.add((Element) nodes.item(i));
        return list;
    }
}
