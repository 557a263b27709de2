/*
 * Stand-in for SEAL's XmlUtil: XML text, timestamps and Base64 as the SOSI messages use them.
 * Timestamps are xsd:dateTime to the second, in UTC with a trailing Z ("zulu") or in local time
 * without a zone.
 */
package dk.sosi.seal.xml;

import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public final class XmlUtil {

    private XmlUtil() {
    }

    public static String node2String(Node node, boolean pretty, boolean includeXmlHeader) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, includeXmlHeader ? "no" : "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, pretty ? "yes" : "no");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            throw new IllegalStateException("Could not serialize XML node", e);
        }
    }

    /** A new format on each call, as SimpleDateFormat is not thread safe. */
    public static DateFormat getDateFormat(boolean zulu) {
        SimpleDateFormat format = new SimpleDateFormat(zulu ? "yyyy-MM-dd'T'HH:mm:ss'Z'" : "yyyy-MM-dd'T'HH:mm:ss");
        if (zulu) {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return format;
    }

    public static String toXMLTimeStamp(Date date, boolean zulu) {
        return getDateFormat(zulu).format(date);
    }

    /** Line breaks and other whitespace in the text are ignored. */
    public static byte[] fromBase64(String text) {
        return Base64.getMimeDecoder().decode(text);
    }
}
