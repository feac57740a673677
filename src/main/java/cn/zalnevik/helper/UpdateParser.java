/*
 * Parses an update description XML into a map. It keeps the text of the root's direct child
 * elements named version, name, url or info, and ignores other elements and anything nested
 * deeper.
 */
package cn.zalnevik.helper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class UpdateParser {

    public HashMap<String, String> parseUpdateInfo(InputStream inputStream)
            throws IOException, ParserConfigurationException, SAXException {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // 禁止 DOCTYPE，防止外部实体注入
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // 解析器不支持该特性时继续使用默认配置
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Stream and parse errors are thrown to the caller rather than caught here.
        Document document = builder.parse(inputStream);
        Element root = document.getDocumentElement();
        NodeList nodeList = root.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) node;
                // When a name repeats, the last one wins; for example, version elements 5 and then
                // 6 leave "6". The value is that of the element's first child node, so only the
                // leading text is kept when the element has mixed content.
                if ("version".equals(element.getNodeName())
                        || "name".equals(element.getNodeName())
                        || "url".equals(element.getNodeName())
                        || "info".equals(element.getNodeName()))
                    hashMap.put(element.getNodeName(), element.getFirstChild()
                            .getNodeValue());
            }
        }
        return hashMap;
    }


}
