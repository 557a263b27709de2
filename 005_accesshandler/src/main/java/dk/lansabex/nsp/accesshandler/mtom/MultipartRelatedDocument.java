/*
 * Turns an MTOM multipart/related message into one self-contained XML document and back again.
 * combine parses the start part and replaces each xop:Include that holds a cid: reference with the
 * Base64 text of the part it names, then serializes the result. restore first records, from the
 * original start part, the element path and occurrence index of every xop:Include. It then parses
 * the document it is given, finds each parent element again by that path, and checks that its
 * Base64 text still matches the original part bytes. Finally it puts the xop:Include back and
 * writes the full multipart message with the rebuilt start part. XopInclude stores one recorded
 * path and also acts as the namespace context for its own XPath lookup.
 */
package dk.lansabex.nsp.accesshandler.mtom;

import dk.lansabex.nsp.accesshandler.io.IOUtils;
import dk.lansabex.nsp.accesshandler.io.buffer.ReadWriteBuffer;
import dk.lansabex.nsp.accesshandler.xml.XMLContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class MultipartRelatedDocument {
    private static final Logger LOG = Logger.getLogger(MultipartRelatedDocument.class.getName());

    /**
     * These factories are shared by all calls and configured once in the static block. Namespace
     * awareness is required for getElementsByTagNameNS, createElementNS and the prefix-based XPath
     * lookups.
     */
    private static final DocumentBuilderFactory DOCUMENT_BUILDER_FACTORY = DocumentBuilderFactory.newInstance();

    private static final TransformerFactory TRANSFORMER_FACTORY = TransformerFactory.newInstance();

    private static final XMLInputFactory XML_INPUT_FACTORY = XMLInputFactory.newInstance();

    private static final XPathFactory X_PATH_FACTORY = XPathFactory.newInstance();

    /**
     * QName equality compares only the namespace URI and the local part, so an Include element
     * matches this constant whatever prefix it uses.
     */
    private static final QName XOP_INCLUDE = new QName("http://www.w3.org/2004/08/xop/include", "Include");

    static {
        DOCUMENT_BUILDER_FACTORY.setNamespaceAware(true);

        //  Reject DTDs and external entities in incoming documents
        try {
            // Any document that contains a DOCTYPE fails to parse. If the parser does not
            // recognize this feature, class initialization fails instead of going ahead without
            // it.
            DOCUMENT_BUILDER_FACTORY.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            throw new ExceptionInInitializerError(e);
        }
        DOCUMENT_BUILDER_FACTORY.setExpandEntityReferences(false);
        XML_INPUT_FACTORY.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        XML_INPUT_FACTORY.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    }

    /**
     * The start part must parse as XML, and every referenced part is loaded fully into memory as
     * Base64 text. The method returns an in-memory stream over the rewritten document.
     */
    public static InputStream combine(MultipartRelatedBuffer multipartRelatedBuffer) throws SAXException, IOException, ParserConfigurationException, TransformerException {

        //  01. Parse the start part
        final InputStream inputStream = multipartRelatedBuffer.getStart().getContent().makeInputStream();
        final Document document = DOCUMENT_BUILDER_FACTORY.newDocumentBuilder().parse(inputStream);

        final NodeList nodeList = document.getElementsByTagNameNS(XOP_INCLUDE.getNamespaceURI(), XOP_INCLUDE.getLocalPart());
        // Copies the live NodeList into a list first, because removing elements from the DOM would
        // otherwise shrink the list while it is being walked.
        final List<Element> xopIncludeElements = new ArrayList<>(nodeList.getLength());
        for (int i = 0; i < nodeList.getLength(); i++) {
            xopIncludeElements.add((Element) nodeList.item(i));
        }
        for (Element xopIncludeElement : xopIncludeElements) {
            final String href = xopIncludeElement.getAttribute("href");
            // getAttribute returns an empty string when href is absent, so such elements and
            // non-cid references are left in place as xop:Include.
            if (href != null && href.startsWith("cid:")) {
                // Drops the "cid:" prefix and URL-decodes the rest, so "cid:a%401" looks up the
                // part "a@1". This matches the bracket-free ids stored by read.
                final String contentId = URLDecoder.decode(href.trim().substring(4), "utf-8");
                final MultipartRelatedBuffer.Multipart part = multipartRelatedBuffer.getPart(contentId);
                final String encodedBytes = Base64.getEncoder().encodeToString(bytes(part.getContent()));

                //  Manipulate the dom, a little bit on the crude side
                final Element parent = (Element) xopIncludeElement.getParentNode();
                // The Base64 text is appended as the parent's last child, not at the Include's old
                // position. If the parent has other children, the text ends up after them.
                parent.removeChild(xopIncludeElement);
                parent.appendChild(document.createTextNode(encodedBytes));
            }
        }

        final Transformer transformer = TRANSFORMER_FACTORY.newTransformer();
        final ByteArrayOutputStream modifiedDocument = new ByteArrayOutputStream();
        transformer.transform(new DOMSource(document), new StreamResult(modifiedDocument));

        return new ByteArrayInputStream(modifiedDocument.toByteArray());
    }

    /**
     * Modifies originalMultipartRelatedBuffer, whose start part is replaced with the rebuilt XML,
     * and then writes the complete message into outputBuffer. The combined document must keep
     * every recorded element path, and each parent must hold exactly one unchanged Base64 text
     * node.
     */
    public static void restore(MultipartRelatedBuffer originalMultipartRelatedBuffer, ReadWriteBuffer combinedAndModifiedReadWriteBuffer, ReadWriteBuffer outputBuffer) throws IOException {

        /*
        01. Parse the start part of the original document with a StAX parser and record
        the path of every xop:Include element.
        */
        final List<XopInclude> xopIncludes = new ArrayList<>();
        // Collects element prefixes only. Unprefixed elements add an empty string, which the
        // ah-prefix scan simply ignores.
        final Set<String> namespacePrefixes = new HashSet<>();
        try (InputStream inputStream = originalMultipartRelatedBuffer.getStart().getContent().makeInputStream()) {
            try {
                final XMLStreamReader reader = XML_INPUT_FACTORY.createXMLStreamReader(inputStream);
                final XMLContext context = new XMLContext();
                while (reader.hasNext()) {
                    final int eventType = reader.next();

                    //  START_ELEMENT
                    if (eventType == XMLStreamConstants.START_ELEMENT) {
                        final QName qName = reader.getName();
                        namespacePrefixes.add(qName.getPrefix());
                        // The context is pushed on every start tag and popped on every end tag.
                        // The path recorded for an Include therefore ends with the Include element
                        // itself.
                        context.push(qName);

                        //  xop:Include element
                        if (qName.equals(XOP_INCLUDE)) {
                            // The index tells apart Includes that share the same path. The
                            // first one gets 0 and each later one the next number. The index is
                            // later used as a position among the nodes that match the parent path.
                            int index = 0;
                            final String href = reader.getAttributeValue(null, "href");
                            for (XopInclude recorded : xopIncludes) {
                                if (recorded.path.equals(context.getContext())) {
                                    index++;
                                }
                            }
                            xopIncludes.add(new XopInclude(context.getContext(), href, index));
                        }
                    }

                    //  END_ELEMENT
                    if (eventType == XMLStreamConstants.END_ELEMENT) {
                        context.pop();
                    }
                }
            } catch (XMLStreamException e) {
                // The log entry includes whatever part of the stream the parser had not yet
                // consumed.
                LOG.log(Level.SEVERE, "An error occurred parsing the response content\n" + IOUtils.toString(inputStream), e);
                throw new IOException("An error occurred parsing the response content", e);
            }
        }

        /*
        02. Calculate missing namespace prefixes.
        
        Elements without a prefix in the path get generated prefixes. These must not collide
        with prefixes that already exist. Thus calling calculateMissingNamespacePrefixes.
        */
        for (XopInclude xopInclude : xopIncludes) {
            // Every include computes its prefixes from the same set. For example, with existing
            // prefixes {"", "soap", "ah3"}, the unprefixed steps become ah4, ah5 and so on, in
            // path order.
            xopInclude.calculateMissingNamespacePrefixes(namespacePrefixes);
        }

        /*
        03. Parse the modified body.
        */
        Document combinedAndModifiedDocument;
        try {
            combinedAndModifiedDocument = DOCUMENT_BUILDER_FACTORY.newDocumentBuilder().parse(combinedAndModifiedReadWriteBuffer.makeInputStream());
        } catch (SAXException | ParserConfigurationException e) {
            throw new IOException(e);
        }
        for (XopInclude xopInclude : xopIncludes) {
            // Locates the element that held the Include, which is the parent, since evalute drops
            // the last step of the path.
            final Element element = xopInclude.evalute(combinedAndModifiedDocument);

            //  Find the text value using the DOM API
            final NodeList childNodes = element.getChildNodes();
            Text base64Text = null;
            // Any child other than a single Text node is rejected, including CDATA sections,
            // comments, elements, or text that the parser split into several nodes.
            for (int i = 0; i < childNodes.getLength(); i++) {
                final Node node = childNodes.item(i);
                if (node.getNodeType() != Node.TEXT_NODE) {
                    throw new IOException("Unsupported child node of type "
                            + node.getNodeType()
                            + " found in "
                            + element.getNamespaceURI()
                            + "}"
                            + element.getPrefix()
                            + ":"
                            + element.getLocalName());
                }
                if (base64Text != null) {
                    throw new IOException("More than one Text child node found in "
                            + element.getNamespaceURI()
                            + "}"
                            + element.getPrefix()
                            + ":"
                            + element.getLocalName());
                }
                base64Text = (Text) node;
            }
            if (base64Text == null) {
                throw new IOException("No Text child node found in "
                        + element.getNamespaceURI()
                        + "}"
                        + element.getPrefix()
                        + ":"
                        + element.getLocalName());
            }

            //  Compare the original multipart with the matching base64 text
            final MultipartRelatedBuffer.Multipart multipart = originalMultipartRelatedBuffer.getPart(xopInclude.getContentId());
            // The check confirms that the Base64 content was not changed between combine and
            // restore before the reference is put back.
            if (!isEqual(multipart, base64Text)) {
                throw new IOException("Base64 text in "
                        + element.getNamespaceURI()
                        + "}"
                        + element.getPrefix()
                        + ":"
                        + element.getLocalName()
                        + " does not match content in " + xopInclude.getContentId());
            }

            //  Manipulate the dom, a little bit on the crude side
            element.removeChild(base64Text);
            // The new element has the XOP namespace but no prefix. href is copied verbatim from
            // the original, so the cid reference is the same one the multipart headers carry.
            final Element newXopIncludeElement = combinedAndModifiedDocument.createElementNS(
                    XOP_INCLUDE.getNamespaceURI(),
                    XOP_INCLUDE.getLocalPart()
            );
            newXopIncludeElement.setAttribute("href", xopInclude.getHref());
            element.appendChild(newXopIncludeElement);
        }

        /*
        04. Write the xml using a transformer

        We nead a temp buffer for this.
        */
        Transformer transformer;
        try {
            transformer = TRANSFORMER_FACTORY.newTransformer();
        } catch (TransformerConfigurationException e) {
            throw new IOException(e);
        }

        // The serialized document is collected here and becomes the new start part.
        // replaceMultipartContent closes the old start buffer.
        final ReadWriteBuffer modifiedReadWriteBuffer = new ReadWriteBuffer();
        try {
            transformer.transform(
                    new DOMSource(combinedAndModifiedDocument),
                    new StreamResult(new OutputStreamWrapper(modifiedReadWriteBuffer)));

            originalMultipartRelatedBuffer.replaceMultipartContent(
                    originalMultipartRelatedBuffer.getStart().getContentId(),
                    modifiedReadWriteBuffer
            );
        } catch (TransformerException e) {
            throw new IOException(e);
        }

        /*
        05. Write the modified multipart related document to and output buffer.
        */
        originalMultipartRelatedBuffer.writeMultipartMessage(outputBuffer);
    }

    /**
     * Reads the whole part into memory and compares it with the decoded text. Base64.getDecoder is
     * the basic decoder, so text that contains line breaks or other whitespace throws
     * IllegalArgumentException instead of returning false.
     */
    private static boolean isEqual(MultipartRelatedBuffer.Multipart part, Text text) throws IOException {

        final ByteArrayOutputStream partBytes = new ByteArrayOutputStream();
        try (InputStream partStream = part.getContent().makeInputStream()) {
            for (int b = partStream.read(); b != -1; b = partStream.read()) {
                partBytes.write(b);
            }
        }

        return Arrays.equals(partBytes.toByteArray(), Base64.getDecoder().decode(text.getWholeText()));
    }

    private static byte[] bytes(ReadWriteBuffer readWriteBuffer) throws IOException {
        // Parts larger than a Java array can hold are refused before anything is allocated.
        if (readWriteBuffer.size() > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(
                    "Incomming multipart bigger than " + Integer.MAX_VALUE + " bytes are not supported."
            );
        }

        try (InputStream is = readWriteBuffer.makeInputStream()) {
            // Reads exactly size() bytes, one byte per read call.
            final byte[] bytes = new byte[(int) readWriteBuffer.size()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) is.read();
            }
            return bytes;
        }
    }

    /**
     * Identity is the combination of path, href and index. equals and hashCode rely on it when
     * restore checks for duplicates.
     */
    private static class XopInclude implements NamespaceContext {
        private final List<QName> path;
        private final String href;
        private final int index;

        public XopInclude(List<QName> path, String href, int index) {
            // Copying fixes the recorded path, so later pushes and pops on the parsing context
            // cannot change it.
            this.path = new ArrayList<>(path);
            this.href = href;
            this.index = index;
        }

        public void calculateMissingNamespacePrefixes(Set<String> namespacePrefixes) {
            // Finds the highest N among existing "ahN" prefixes, or 0 if there are none. Numbering
            // then starts one above it, so {"ah2", "ah7"} gives ah8 as the first new prefix.
            int i = namespacePrefixes
                    .stream()
                    .filter((s) -> s.matches("^ah[\\d]+$"))
                    .map((s) -> s.substring(2))
                    .map(Integer::parseInt)
                    .reduce(Integer::max)
                    .orElse(0);

            i++;
            for (int j = 0; j < path.size(); j++) {
                QName qName = path.get(j);
                // Only steps with a null or blank prefix are renamed. Each renamed step keeps its
                // namespace URI and gets a unique prefix that getNamespaceURI can resolve.
                if (qName.getPrefix() == null || qName.getPrefix().trim().isEmpty()) {
                    path.set(j, new QName(qName.getNamespaceURI(), qName.getLocalPart(), "ah" + i));
                    i++;
                }
            }
        }

        /**
         * Builds an absolute location path from the root down to the Include's parent and picks
         * the node at this object's index. For example, [soap:Envelope, soap:Body, ah4:Doc,
         * xop:Include] gives "/soap:Envelope/soap:Body/ah4:Doc".
         */
        public Element evalute(Document document) throws IOException {
            XPath xPath = X_PATH_FACTORY.newXPath();
            xPath.setNamespaceContext(this);

            StringBuilder expression = new StringBuilder();

            for (QName qName : path.subList(0, path.size() - 1)) {
                // A step without a prefix would match only no-namespace elements in XPath, which
                // is why prefixes are assigned beforehand.
                if (qName.getPrefix() != null && !qName.getPrefix().isEmpty()) {
                    expression.append('/').append(qName.getPrefix()).append(':').append(qName.getLocalPart());
                } else {
                    expression.append('/').append(qName.getLocalPart());
                }
            }

            try {
                final NodeList nodes = (NodeList) xPath.compile(expression.toString()).evaluate(
                        document,
                        XPathConstants.NODESET
                );
                // If fewer nodes match than the index requires, an IOException reports the
                // expression and the count found.
                if (nodes.getLength() < index + 1) {
                    throw new IOException("Looking for part '" + expression
                            + "' at index " + index
                            + " but " + nodes.getLength() + " nodes was found");
                } else {
                    final Element element = (Element) nodes.item(index);
                    LOG.finest("Looking for part '" + expression
                            + "' at index " + index
                            + " and found {" + element.getNamespaceURI() + "}" + element.getPrefix() + ":" + element.getLocalName());
                    return element;
                }
            } catch (XPathExpressionException e) {
                throw new IOException(e);
            }
        }

        public String getHref() {
            return href;
        }

        /**
         * Decodes the href the same way combine does, so both sides look up the same part id.
         */
        public String getContentId() throws IOException {
            return URLDecoder.decode(href.trim().substring(4), "utf-8");
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof XopInclude that)) {
                return false;
            }
            return index == that.index && Objects.equals(path, that.path) && Objects.equals(href, that.href);
        }

        @Override
        public int hashCode() {
            return Objects.hash(path, href, index);
        }

        @Override
        public String toString() {
            StringBuilder context = new StringBuilder();
            for (QName qName : path) {
                context.append(qName).append(" / ");
            }
            context.setLength(context.length() - 1);
            return "XopInclude{\n\tpath=" + context + "\n\thref=" + href + "\n\tindex=" + index + "\n}";
        }

        @Override
        public String getNamespaceURI(String prefix) {
            for (QName qName : path) {
                if (prefix.equals(qName.getPrefix())) {
                    return qName.getNamespaceURI();
                }
            }
            throw new IllegalArgumentException(prefix);
        }

        @Override
        public String getPrefix(String namespaceURI) {
            for (QName qName : path) {
                if (namespaceURI.equals(qName.getNamespaceURI())) {
                    return qName.getPrefix();
                }
            }
            throw new IllegalArgumentException(namespaceURI);
        }

        @Override
        public Iterator<String> getPrefixes(String namespaceURI) {
            final Set<String> prefixes = new HashSet<>();
            for (QName qName : path) {
                if (namespaceURI.equals(qName.getNamespaceURI())) {
                    prefixes.add(qName.getPrefix());
                }
            }
            return prefixes.iterator();
        }

    }

    /**
     * Adapts a ReadWriteBuffer to OutputStream so that a StreamResult can write into it. Only the
     * single-byte write is overridden, so bulk writes go through OutputStream's default
     * byte-by-byte loop.
     */
    private static class OutputStreamWrapper extends OutputStream {
        private final ReadWriteBuffer buffer;

        public OutputStreamWrapper(ReadWriteBuffer buffer) {
            this.buffer = buffer;
        }

        @Override
        public void write(int b) throws IOException {
            buffer.write(b);
        }
    }
}
