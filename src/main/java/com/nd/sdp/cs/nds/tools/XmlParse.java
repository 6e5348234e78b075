/*
 * Builds the XML body that completes a multipart upload from a list of ETags, and reads the
 * UploadId out of an XML response.
 */
package com.nd.sdp.cs.nds.tools;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlParse {
    /**
     * Part numbers follow list position starting at 1, so ["a","b"] yields parts 1/a and 2/b; an
     * empty list gives an element with no parts.
     */
    public static String getCompleteMultipartXmlStream(ArrayList<String> etags){
	    StringBuffer xml=new StringBuffer();
	    xml.append("<CompleteMultipartUpload>");
	    for (int i = 0; i <etags.size() ; i++) {
            xml.append("<Part>");
			xml.append("<PartNumber>");
			xml.append(i+1);
			xml.append("</PartNumber>");
			xml.append("<ETag>");
			xml.append(etags.get(i));
			xml.append("</ETag>");
			xml.append("</Part>");
        }
		xml.append("</CompleteMultipartUpload>");
		return xml.toString();
	}

    public static String getUploadId(String xmlString) throws ParserConfigurationException,IOException,SAXException{
    	DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance(); 
    	// reject DOCTYPE declarations to rule out external entity resolution
    	dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    	// Entity references stay as nodes instead of being replaced by their text.
    	dbFactory.setExpandEntityReferences(false);
    	DocumentBuilder dbBuilder = dbFactory.newDocumentBuilder(); 
    	InputSource isInputSource = new InputSource(new StringReader(xmlString)); 
    	Document doc = dbBuilder.parse(isInputSource);
    	NodeList nList = doc.getElementsByTagName("UploadId");
    	// Returns the text of the first UploadId element; if there is none, or it has no child,
    	// this line throws NullPointerException.
    	return nList.item(0).getFirstChild().getNodeValue();
    }
}
