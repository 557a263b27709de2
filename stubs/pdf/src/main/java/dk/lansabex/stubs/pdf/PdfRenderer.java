/*
 * Part of the stand-in for the PDF component SOAP service: lays out the JSON document a caller
 * sends as a PDF with Apache PDFBox. Under the title, each object field becomes a line: a value as
 * "Label: value", an object or a list of objects as a bold heading with its fields indented below
 * it, a list of values joined with commas. Labels are the field names split into words
 * ("personalDataSection" becomes "Personal data section"); empty values are left out. Long lines
 * wrap, and a full page continues on a new one.
 */
package dk.lansabex.stubs.pdf;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

final class PdfRenderer {

    private static final float MARGIN = 50;
    private static final float SIZE = 10;
    private static final float TITLE_SIZE = 16;
    private static final float LEADING = 14;
    private static final float INDENT = 14;

    private final PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
    private final PDType1Font bold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);

    private record Line(String text, int depth, boolean heading) {
    }

    /** The PDF of the document under the title. */
    byte[] render(String title, JsonNode document) {
        List<Line> lines = new ArrayList<>();
        fields(document, 0, lines);
        try (PDDocument pdf = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            pdf.getDocumentInformation().setTitle(title);
            Writer writer = new Writer(pdf);
            writer.write(bold, TITLE_SIZE, 0, title);
            writer.y -= LEADING;
            for (Line line : lines) {
                writer.write(line.heading() ? bold : font, SIZE, line.depth() * INDENT, line.text());
            }
            writer.close();
            pdf.save(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void fields(JsonNode object, int depth, List<Line> lines) {
        for (Iterator<Map.Entry<String, JsonNode>> it = object.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> field = it.next();
            value(label(field.getKey()), field.getValue(), depth, lines);
        }
    }

    private void value(String label, JsonNode value, int depth, List<Line> lines) {
        if (value == null || value.isNull() || value.isMissingNode() || value.isContainerNode() && value.isEmpty()) {
            return;
        }
        if (value.isObject()) {
            lines.add(new Line(label, depth, true));
            fields(value, depth + 1, lines);
        } else if (value.isArray() && value.get(0).isContainerNode()) {
            for (int i = 0; i < value.size(); i++) {
                value(label + " " + (i + 1), value.get(i), depth, lines);
            }
        } else if (value.isArray()) {
            List<String> values = new ArrayList<>();
            value.forEach(v -> values.add(v.asText()));
            lines.add(new Line(label + ": " + String.join(", ", values), depth, false));
        } else if (!value.asText().isBlank()) {
            lines.add(new Line(label + ": " + value.asText(), depth, false));
        }
    }

    /** "expectedDateOfDelivery" → "Expected date of delivery". */
    private static String label(String name) {
        StringBuilder label = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (i == 0) {
                label.append(Character.toUpperCase(c));
            } else if (Character.isUpperCase(c) && !Character.isUpperCase(name.charAt(i - 1))) {
                label.append(' ').append(Character.toLowerCase(c));
            } else {
                label.append(c);
            }
        }
        return label.toString();
    }

    /** Writes lines down the pages, starting a new page when one is full. */
    private final class Writer {
        private final PDDocument pdf;
        private PDPageContentStream stream;
        private float y;

        Writer(PDDocument pdf) {
            this.pdf = pdf;
        }

        void write(PDType1Font lineFont, float size, float indent, String text) throws IOException {
            float width = PDRectangle.A4.getWidth() - 2 * MARGIN - indent;
            for (String part : wrap(lineFont, size, width, printable(lineFont, text))) {
                if (stream == null || y < MARGIN) {
                    close();
                    PDPage page = new PDPage(PDRectangle.A4);
                    pdf.addPage(page);
                    stream = new PDPageContentStream(pdf, page);
                    y = PDRectangle.A4.getHeight() - MARGIN;
                }
                stream.beginText();
                stream.setFont(lineFont, size);
                stream.newLineAtOffset(MARGIN + indent, y);
                stream.showText(part);
                stream.endText();
                y -= size > SIZE ? size + LEADING / 2 : LEADING;
            }
        }

        void close() throws IOException {
            if (stream != null) {
                stream.close();
            }
        }
    }

    /** The text cut into pieces that fit the width, at spaces where it can. */
    private static List<String> wrap(PDType1Font font, float size, float width, String text) throws IOException {
        List<String> parts = new ArrayList<>();
        String rest = text;
        while (font.getStringWidth(rest) / 1000 * size > width) {
            int end = rest.length() - 1;
            while (end > 1 && font.getStringWidth(rest.substring(0, end)) / 1000 * size > width) {
                end--;
            }
            int space = rest.lastIndexOf(' ', end);
            int cut = space > 0 ? space : end;
            parts.add(rest.substring(0, cut));
            rest = rest.substring(cut).stripLeading();
        }
        parts.add(rest);
        return parts;
    }

    /** The text with white space as plain spaces and what the font cannot show as '?'. */
    private static String printable(PDType1Font font, String text) {
        StringBuilder printable = new StringBuilder();
        text.codePoints().forEach(c -> {
            String character = Character.isWhitespace(c) ? " " : new String(Character.toChars(c));
            try {
                font.encode(character);
                printable.append(character);
            } catch (IllegalArgumentException | IOException e) {
                printable.append('?');
            }
        });
        return printable.toString();
    }
}
