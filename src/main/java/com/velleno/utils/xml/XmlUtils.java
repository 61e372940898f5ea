/*
 * Parses a P2PList XML document into P2PV2 models, one per P2P child, filling id, uuid and SubKey
 * from child elements whose names are matched without regard to case.
 */
package com.velleno.utils.xml;

import com.megvii.cubelive.model.xmlconfig.P2PV2;
import com.megvii.cubelive.util.LogUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public class XmlUtils{

    public static List<P2PV2> parseP2p(String string) {
        SAXReader reader = new SAXReader();
        // 不解析外部实体
        reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        List<P2PV2> models = new ArrayList<P2PV2>();

        try {
            Document read = reader.read(HttpUtils.str2Is(string));
            Element rootEle = read.getRootElement();
            Element node = null;
            // 拿到根节点
            if ("P2PList".equalsIgnoreCase(rootEle.getName())) {
                for (Iterator i = rootEle.elementIterator(); i.hasNext(); ) {
                    // A model is created for every child of the root, but only P2P elements are
                    // added to the list; other children are dropped.
                    P2PV2 model = new P2PV2();
                    node = (Element) i.next();
                    if ("P2P".equalsIgnoreCase(node.getName())) {
                        for (Iterator j = node.elementIterator(); j.hasNext(); ) {
                            // node is reused for the inner elements, and the outer loop reassigns
                            // it from i on each pass, so the outer iteration is not disturbed.
                            // Unknown tags are ignored, and a repeated tag keeps its last text.
                            node = (Element) j.next();
                            if ("ID".equalsIgnoreCase(node.getName())) {
                                model.id = (node.getText());
                                continue;
                            }

                            if ("UUID".equalsIgnoreCase(node.getName())) {
                                model.uuid = (node.getText());
                                continue;
                            }
						
						if ("SubKey".equalsIgnoreCase(node.getName())) {
                                model.SubKey = (node.getText());
                                continue;
                            }
                        }
                        models.add(model);
                    }
                }
            }

        } catch (DocumentException e) {
            LogUtil.reportException(e);
        }
        return models;
    }

}
