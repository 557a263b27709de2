/*
 * Splits a multipart/related (MTOM) body into one buffer per part, keyed by Content-Id, and keeps
 * the order in which the parts arrived. It also takes the boundary and the start part id from the
 * outer Content-Type. A caller can then swap one part's content and write the whole message back
 * out in the original order, with freshly generated part headers. read must run first, because it
 * sets the boundary and the start id that the writers and getStart rely on. Each part owns its
 * ReadWriteBuffer: replaceMultipartContent closes the buffer it replaces, and close releases all
 * remaining ones.
 */
package dk.lansabex.nsp.accesshandler.mtom;

import dk.lansabex.nsp.accesshandler.io.buffer.ReadWriteBuffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.james.mime4j.MimeException;
import org.apache.james.mime4j.MimeIOException;
import org.apache.james.mime4j.stream.BodyDescriptor;
import org.apache.james.mime4j.stream.EntityState;
import org.apache.james.mime4j.stream.Field;
import org.apache.james.mime4j.stream.MimeTokenStream;
import org.apache.james.mime4j.stream.NameValuePair;
import org.apache.james.mime4j.stream.RawBody;
import org.apache.james.mime4j.stream.RawField;
import org.apache.james.mime4j.stream.RawFieldParser;

public class MultipartRelatedBuffer implements AutoCloseable {
    private static final Logger LOG = Logger.getLogger(MultipartRelatedBuffer.class.getName());

    /**
     * Holds the value of the "start" parameter with any surrounding angle brackets removed, and
     * serves as the key into parts for getStart.
     */
    private String startContentId;
    /**
     * Records the arrival order of the parts, and writeMultipartMessage follows this order. A
     * repeated Content-Id is listed twice here, while parts keeps only the later body.
     */
    private final List<String> contentIds = new LinkedList<>();
    private final Map<String, Multipart> parts = new HashMap<>();
    /**
     * Holds the trimmed "boundary" parameter, which both writers use to build delimiter lines.
     */
    private String boundary;

    /**
     * Walks the mime4j token events once, from the first part to the end of the stream. While it
     * goes, it collects each part's Content-Id and Content-Type header values and stores the part
     * when its body event arrives. A part with no Content-Id header is stored under a null key.
     */
    public void read(InputStream multipartInputStream, String contentType) throws IOException {
        
        //
        //  01. Sett up mime4j handler
        //
        final MimeTokenStream mimeTokenStream = new MimeTokenStream();
        // Headless mode is used because the stream holds no outer headers: the caller supplies the
        // top-level Content-Type separately as a string.
        mimeTokenStream.parseHeadless(multipartInputStream, contentType);

        //
        //  02. Parse the content type string
        //
        parseContentType(contentType);

        // Parser failures from mime4j are rethrown as IOException, so callers handle only one
        // exception type.
        try {
            //  03. Working variables
            String currentContentId = null;
            // This value is not reset between parts, so a part without its own Content-Type header
            // inherits the previous part's value.
            String currentContentType = null;

            //  04. Parse until the end of the multipart
            EntityState currentState = mimeTokenStream.getState();
            // Each pass handles the current event and then advances with next(). Inside a part,
            // the header fields arrive before the body, so the id and type are already set by the
            // time T_BODY is reached.
            while (currentState != EntityState.T_END_OF_STREAM) {
                switch (currentState) {
                    case T_START_MULTIPART:
                    case T_END_HEADER:
                    case T_END_MULTIPART:
                        //  Important: do nothing
                        break;
                    // Resetting at the start of a part keeps one part's id from carrying over to a
                    // part that lacks the header.
                    case T_START_BODYPART: {
                        //  Reset current id
                        currentContentId = null;
                        break;
                    }
                    case T_END_BODYPART: {
                        //  Reset current id
                        currentContentId = null;
                        break;
                    }
                    case T_FIELD: {
                        //  Get the field
                        final Field field = mimeTokenStream.getField();

                        //  If the field being processed is the content id
                        if (field.getName().equalsIgnoreCase("Content-Id")) {

                            //  Set the current id and trim it
                            currentContentId = field.getBody().trim();

                            //  Trim < and > if present
                            if (currentContentId.startsWith("<")
                                    && currentContentId.endsWith(">")) {
                                // Strips the angle brackets, so "<a1>" becomes "a1". The stored
                                // key then matches the bracket-free form used in cid: references
                                // and in the start parameter.
                                currentContentId = currentContentId.substring(
                                        1, currentContentId.length() - 1);
                            }
                        }

                        //  If the field being processed is the content type
                        if (field.getName().equalsIgnoreCase("Content-Type")) {

                            //  Set the current type and trim it
                            currentContentType = field.getBody().trim();
                        }

                        break;
                    }
                    // The media type and subtype come from mime4j's body descriptor. The raw
                    // Content-Type header text is kept separately, for rewriting the header on
                    // output.
                    case T_BODY: {

                        //  Get the descriptor and the stream
                        final BodyDescriptor bodyDescriptor = mimeTokenStream.getBodyDescriptor();
                        final String mediaType = bodyDescriptor.getMediaType();
                        final String subType = bodyDescriptor.getSubType();
                        InputStream inputStream = mimeTokenStream.getInputStream();

                        //  Read all bytes in the stream
                        final ReadWriteBuffer buffer = new ReadWriteBuffer();
                        // Copies the body one byte at a time until read returns -1. An empty body
                        // therefore yields an empty buffer.
                        try {
                            for (int b = inputStream.read(); b != -1; b = inputStream.read()) {
                                //  Write the byte
                                buffer.write(b);
                            }
                        } catch (IOException | RuntimeException e) {
                            buffer.close();
                            throw e;
                        }

                        //  Add the multipart
                        contentIds.add(currentContentId);
                        // A later part with the same id replaces the earlier map entry here, and the
                        // earlier buffer is closed.
                        final Multipart previous = parts.put(currentContentId,
                                new Multipart(currentContentId, currentContentType, mediaType, subType, buffer));
                        if (previous != null) {
                            previous.getContent().close();
                        }
                        break;
                    }
                    default:
                        break;
                }

                //  Get the next state
                currentState = mimeTokenStream.next();
            }
        } catch (MimeIOException | MimeException e) {
            throw new IOException("Could not read MTOM message", e);
        }
    }

    /**
     * Keeps the old part's id and type metadata, so the part is written back with the same
     * headers. contentIds is left untouched, so the part's position in the output stays the same.
     * The old buffer is closed, and the map takes over the new one. An unknown id makes getPart
     * return null, so the call fails before anything is replaced.
     */
    public void replaceMultipartContent(String contentId, ReadWriteBuffer content) throws IOException {
        final Multipart oldMultipart = this.getPart(contentId);
        oldMultipart.getContent().close();
        parts.put(
                contentId,
                new Multipart(contentId,
                        oldMultipart.getContentType(),
                        oldMultipart.getMediaType(),
                        oldMultipart.getSubType(),
                        content)
        );
    }

    /**
     * Each part is written as its header block, then its content, then a CRLF that ends the
     * content before the next delimiter. The closing delimiter comes last.
     */
    public void writeMultipartMessage(ReadWriteBuffer outputBuffer) throws IOException {
        for (String contentId : contentIds) {
            writeMultipartHeaders(outputBuffer, contentId);
            this.getPart(contentId).getContent().writeTo(outputBuffer);
            outputBuffer.write('\r');
            outputBuffer.write('\n');
        }
        writeMultipartEndBoundary(outputBuffer);
    }

    /**
     * Only Content-Id, Content-Type and a fixed binary Content-Transfer-Encoding are written, so
     * any other headers the original part carried are not reproduced. The text is encoded as UTF-8
     * into a temporary array, and then copied byte by byte into the output.
     */
    public void writeMultipartHeaders(ReadWriteBuffer outputBuffer, String contentId) throws IOException {
        Multipart part = this.getPart(contentId);

        final ByteArrayOutputStream headers = new ByteArrayOutputStream();
        final PrintStream printStream = new PrintStream(headers, true, "utf-8");

        String lineEnding = "\r\n";
        // For boundary "b1", id "a1" and type "text/xml", this produces "--b1", "Content-Id:
        // <a1>", "Content-Type: text/xml" and "Content-Transfer-Encoding: binary", each followed
        // by CRLF, then one more CRLF.
        printStream.print("--" + boundary);
        printStream.print(lineEnding);
        printStream.print("Content-Id: <" + part.getContentId() + ">");
        printStream.print(lineEnding);
        printStream.print("Content-Type: " + part.getContentType());
        printStream.print(lineEnding);
        printStream.print("Content-Transfer-Encoding: binary");
        printStream.print(lineEnding);
        // The second CRLF leaves a blank line, which ends the header block so that the content
        // follows directly.
        printStream.print(lineEnding);
        printStream.flush();

        for (byte b : headers.toByteArray()) {
            outputBuffer.write(b);
        }
        printStream.close();
    }

    public void writeMultipartEndBoundary(ReadWriteBuffer outputBuffer) throws IOException {

        final ByteArrayOutputStream headers = new ByteArrayOutputStream();
        final PrintStream printStream = new PrintStream(headers, true, "utf-8");

        // For boundary "b1" this writes "--b1--" with no line ending after it.
        printStream.print("--" + boundary + "--");
        printStream.flush();

        for (byte b : headers.toByteArray()) {
            outputBuffer.write(b);
        }
        printStream.close();
    }

    /**
     * Uses mime4j's RawFieldParser to split the parameters off the Content-Type value. Parameter
     * names are lower-cased with Locale.US, so "Start" and "BOUNDARY" match as well. If a name
     * repeats, the last value wins. A missing start or boundary parameter raises an IOException.
     */
    private void parseContentType(String contentType) throws IOException {
        //  Get the content type field and prepare a local key-value map
        final RawField rawField = new RawField("Content-Type", contentType);
        final RawBody body = RawFieldParser.DEFAULT.parseRawBody(rawField);
        final Map<String, String> params = new HashMap<>();

        //  Read all name value pairs
        for (NameValuePair nmp : body.getParams()) {
            //  The key should be case insensitive
            final String name = nmp.getName().toLowerCase(Locale.US);
            params.put(name, nmp.getValue());
        }

        //  Parse the start parameter
        String startContentId = params.get("start");
        if (startContentId == null) {
            throw new IOException("Could not find the start field in the content type: " + contentType);
        }

        //  Trim it and remove < and >
        startContentId = startContentId.trim();
        // For start="<root>" this stores "root". A value without both brackets is kept as it is,
        // after trimming.
        if (startContentId.startsWith("<") && startContentId.endsWith(">")) {
            startContentId = startContentId.substring(
                    1, startContentId.length() - 1);
        }
        this.startContentId = startContentId;

        //  Parse the boundary
        String boundary = params.get("boundary");
        if (boundary == null) {
            throw new IOException("Could not find the boundary field in the content type: " + contentType);
        }
        this.boundary = boundary.trim();
    }

    /**
     * Returns null when read has not run or no part carried the start id.
     */
    public Multipart getStart() {
        return parts.get(startContentId);
    }

    public Multipart getPart(String contentId) {
        return parts.get(contentId);
    }

    /**
     * Counts distinct ids, so a repeated Content-Id makes this smaller than the number of parts
     * read.
     */
    public int size() {
        return parts.size();
    }

    public String getBoundary() {
        return boundary;
    }

    /**
     * Tries to close every buffer even after one fails. The first IOException is kept and rethrown
     * after the loop, while later ones are only logged. A RuntimeException is logged and rethrown
     * at once, so buffers not yet visited stay open.
     */
    @Override
    public void close() throws IOException {

        //  Initially go without errors
        IOException exception = null;
        for (Multipart multipart : parts.values()) {
            try {
                //  Try to close the stream
                multipart.getContent().close();
            } catch (IOException e) {
                if (exception == null) {
                    exception = e;
                    LOG.log(Level.SEVERE, "An I/O error occurred closing a read/write buffer, memory may have been leaked", e);
                } else {
                    LOG.log(Level.SEVERE, "More I/O errors occurred closing a read/write buffer, more memory may have been leaked", e);
                }
            } catch (RuntimeException e) {
                LOG.log(Level.SEVERE, "An unknown error occurred closing a read/write buffer, memory may have been leaked", e);
                throw e;
            }
        }
        if (exception != null) {
            throw exception;
        }
    }

    /**
     * An immutable record for one part. contentType is the raw header text, while mediaType and
     * subType are the values mime4j parsed from it.
     */
    public static class Multipart {
        private final String contentId;
        private final String contentType;
        private final String mediaType;
        private final String subType;
        private final ReadWriteBuffer content;

        public Multipart(String contentId, String contentType, String mediaType, String subType, ReadWriteBuffer content) {
            this.contentId = contentId;
            this.contentType = contentType;
            this.mediaType = mediaType;
            this.subType = subType;
            this.content = content;
        }

        public String getContentId() {
            return contentId;
        }

        public String getContentType() {
            return contentType;
        }

        public String getMediaType() {
            return mediaType;
        }

        public String getSubType() {
            return subType;
        }

        public ReadWriteBuffer getContent() {
            return content;
        }
    }
}
