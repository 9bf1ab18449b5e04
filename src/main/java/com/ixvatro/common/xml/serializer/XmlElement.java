/*
 * Builds an in-memory XML element tree and converts it to and from bytes or text. The static
 * fromXmlString methods pass their input to HttpRequest.parseXmlResponse together with an
 * XmlElementParser, then return the root element that parser yields. In the other direction,
 * getXmlString opens an Android XmlSerializer on a byte buffer and lets the root write itself
 * recursively through writeToSerializer. It then decodes the buffer with the same encoding. Each
 * element owns its attribute map, its child list and its optional text.
 */
package com.ixvatro.common.xml.serializer;

import android.util.Log;
import android.util.Xml;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.xmlpull.v1.XmlSerializer;

public class XmlElement
{
	public static String DEFAULT_ENCODING = "UTF-8";
	
	public static XmlElement fromXmlString(byte[] xml, Xml.Encoding encoding)
	{
		XmlElementParser parser = new XmlElementParser();
		HttpRequest.parseXmlResponse(xml, encoding, parser);
		return parser.getRootElement();
	}
	
	public static XmlElement fromXmlString(byte[] xml)
	{
		XmlElementParser parser = new XmlElementParser();
		HttpRequest.parseXmlResponse(xml, parser);
		return parser.getRootElement();
	}
	
	public static XmlElement fromXmlString(InputStream in)
	{
		XmlElementParser parser = new XmlElementParser();
		HttpRequest.parseXmlResponse(in, parser);
		return parser.getRootElement();
	}
	
	public static String getXmlString(XmlElement xml, String encoding)
	{
		return getXmlString(xml, encoding, true);
	}
	
	/**
	 * Returns null after logging when any serializer step throws, so callers must handle that. One
	 * encoding names both the output charset and the charset used to decode the buffer, so the two
	 * always agree. With writeXmlDeclation false, startDocument is skipped, but endDocument still
	 * runs to close and flush the output.
	 */
	public static String getXmlString(XmlElement xml, String encoding, boolean writeXmlDeclation)
	{			
		XmlSerializer ser = Xml.newSerializer();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String xmlString = null;
		try
		{
			ser.setOutput(out, encoding);
			if(writeXmlDeclation){				
				ser.startDocument(encoding, true);
			}
			xml.writeToSerializer(ser);
			ser.endDocument();
			xmlString = out.toString(encoding);
		}
		catch (Exception e)
		{
			MDVLogger.e("XML", "Xml could not be serialized to a sting: " + e.toString());
			e.printStackTrace();
		}
		return xmlString;
	}
	
	private final HashMap<String, String> attributes = new HashMap<String, String>();
	private final ArrayList<XmlElement> children = new ArrayList<XmlElement>();
	private String content = null;
	private final String name;
	private final String nameSpace = null;
	private String encoding = "UTF8";		
	
	/**
	 * Takes the encoding from the active profile. If that lookup throws, only the message is
	 * logged and the field keeps its default.
	 */
	public XmlElement(String name)
	{
		this.name = name;
		try {
			encoding = ProfileManager.getInstance().getActiveEfa().XMLEncoding;
		}
		catch(Exception e) {
			Log.e("XmlElement", e.getMessage());
		}
	}
	public XmlElement(String name, String encoding)
	{
		this.name = name;
		this.encoding = encoding;
	}
	
	public XmlElement addChild(XmlElement child)
	{
		this.children.add(child);
		return this;
	}
	
	public HashMap<String, String> getAttributes()
	{
		return this.attributes;
	}
	
	public ArrayList<XmlElement> getChildren()
	{
		return this.children;
	}
	
	public String getContent()
	{
		return content;
	}
	
	public String getEncoding()
	{
		return encoding;
	}
	
	public String getName()
	{
		return name;
	}
	
	public XmlElement setAttribute(String key, String value)
	{
		this.attributes.put(key, value);
		return this;
	}
	
	public void setContent(String content)
	{
		this.content = content;
	}
	
	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}
	
	/**
	 * Always writes the XML declaration and uses this element's own encoding. Yields null if
	 * serialization fails.
	 */
	public String toString()
	{
		String xmlString = XmlElement.getXmlString(this, this.encoding);		
		return xmlString;
	}
	
	protected void writeToSerializer(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException
	{
		// The namespace field is always null, so tags and attributes are written without a
		// namespace. Attributes follow HashMap iteration order, which is unspecified, so their
		// order in the output can vary.
		serializer.startTag(this.nameSpace, this.name);
		if(this.attributes != null)
		{
			Iterator<String> attr = this.attributes.keySet().iterator();
			while(attr.hasNext())
			{
				String attrName = attr.next();
				String attrValue = this.attributes.get(attrName);
				serializer.attribute(this.nameSpace, attrName, attrValue);
			}
		}
        
		// Children take precedence: an element with at least one child writes no text even when
		// content is set. An element with neither children nor content becomes an empty element.
		if(this.children != null && this.children.size() > 0)
        {
            for (XmlElement child : children)
            {
                child.writeToSerializer(serializer);
            }
        }
		else if (this.content != null)
		{
			serializer.text(this.content);
		}
		
		serializer.endTag(this.nameSpace, this.name);
	}		
}
