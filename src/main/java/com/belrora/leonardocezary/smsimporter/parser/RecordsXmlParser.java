/*
 * Loads an XML index with DOM and, for each record element, keeps its read flag, box and date
 * under the record's filename attribute, where MmsFileImporter looks them up by file name.
 */
package com.belrora.leonardocezary.smsimporter.parser;

import android.content.ContentValues;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class RecordsXmlParser {

    private final String recordTag = "record";

    /**
     * A later record with the same filename replaces an earlier one, and each parse call adds to
     * the same map.
     */
    private Map<String, ContentValues> valuesByKey;

    public RecordsXmlParser(){
        valuesByKey = new HashMap<>();
    }

    public Map<String, ContentValues> getValuesByKey() {
        return valuesByKey;
    }

    public void parse(File xmlFileHandle) throws IOException, ParserConfigurationException, SAXException {
        DocumentBuilder builder =
                DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document document = builder.parse(xmlFileHandle);
        NodeList recordList = document.getElementsByTagName(recordTag);
        int count = recordList.getLength();
        for(int i=0; i<count; ++i) {
            Node nodeRecord = recordList.item(i);
            if(nodeRecord.getNodeType() == Node.ELEMENT_NODE) {
                Element elementRecord = (Element) nodeRecord;
                ContentValues values = new ContentValues();
                // the name of the record's .pdu file
                String key = elementRecord.getAttribute("filename");
                // An absent attribute reads as an empty string, e.g. a record with no isread
                // stores an empty read value.
                values.put("read", elementRecord.getAttribute("isread"));
                values.put("type",  elementRecord.getAttribute("msg_box"));
                // Appending three zeros scales the number by 1000 as text, e.g. "1500" becomes
                // "1500000"; a record with no date gets "000".
                values.put("date",  elementRecord.getAttribute("date")+"000");
                valuesByKey.put(key, values);
            }
        }
    }
}
