/*
 * Stand-in for the PDF component SOAP service (port type PdfPortType of
 * http://jalrovel.dk/pdf/2021/04/), served over plain HTTP at a path of the caller's choice, on a
 * server of its own or on one shared with other SOAP stand-ins.
 *
 * Every operation is sent a JSON document as its data and lays it out as a PDF (PdfRenderer):
 * - getPDFForHealthWorker_2021_04, for a health professional (a DGWS request: the MedCom header
 *   and the ID card's assertion in the SOAP header), answers with the PDF of the pregnancy journal;
 * - sendPDFForCitizen_2021_04 and sendJobTailoredPDF_2021_04, for a citizen (an OIO-IDWS request:
 *   the citizen is the one the identity token names, its saml:NameID), put the personal or the
 *   employer documentation into that citizen's mailbox, kept in memory, and answer nothing.
 * Signatures are not checked. A request without the security it needs and data that is not a JSON
 * object get a SOAP fault (HTTP 500).
 *
 * The mailbox can be looked at below the service's path: GET .../mailbox lists the documents
 * (id, citizen, kind personal or employer, received, title and the data as sent), with
 * ?citizen=CPR those of one citizen; GET .../mailbox/ID answers that document's PDF.
 */
package dk.lansabex.stubs.pdf;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dk.jalrovel.pdf._2021._04.GetPDFForHealthWorker;
import dk.jalrovel.pdf._2021._04.GetPDFForHealthWorkerResponse;
import dk.jalrovel.pdf._2021._04.ObjectFactory;
import dk.jalrovel.pdf._2021._04.PdfPortType;
import dk.jalrovel.pdf._2021._04.SendJobTailoredPDF;
import dk.jalrovel.pdf._2021._04.SendJobTailoredPDFResponse;
import dk.jalrovel.pdf._2021._04.SendPDFForCitizen;
import dk.jalrovel.pdf._2021._04.SendPDFForCitizenResponse;
import dk.lansabex.stubs.soap.SoapStandIn;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;


import org.w3c.dom.Element;

public class PdfServer extends SoapStandIn<PdfServer> implements PdfPortType {

    static final String MEDCOM = "http://www.medcom.dk/dgws/2006/04/dgws-1.0.xsd";

    private final Map<Long, ObjectNode> mailbox = new LinkedHashMap<>();
    private final Map<Long, byte[]> pdfs = new LinkedHashMap<>();
    private final ThreadLocal<Element> header = new ThreadLocal<>();
    private final PdfRenderer renderer = new PdfRenderer();
    private long lastId;

    public PdfServer() {
        super(ObjectFactory.class);
    }

    @Override
    public PdfServer register(HttpServer httpServer, String path) {
        httpServer.createContext(path, exchange -> serve(exchange, header,
                request -> first(request.getDocumentElement(), SOAP, "Header"), this::dispatch));
        httpServer.createContext(path + "/mailbox", this::mailbox);
        return this;
    }

    @Override
    public GetPDFForHealthWorkerResponse getPDFForHealthWorker202104(GetPDFForHealthWorker request) {
        Element soapHeader = header.get();
        if (first(soapHeader, MEDCOM, "Header") == null || first(soapHeader, SAML, "Assertion") == null) {
            throw new SecurityException("The request carries no DGWS ID card");
        }
        GetPDFForHealthWorkerResponse response = new GetPDFForHealthWorkerResponse();
        response.setData(renderer.render("Pregnancy journal", read(request.getData())));
        return response;
    }

    @Override
    public SendPDFForCitizenResponse sendPDFForCitizen202104(SendPDFForCitizen request) {
        deliver("personal", "Pregnancy journal", request.getData());
        return new SendPDFForCitizenResponse();
    }

    @Override
    public SendJobTailoredPDFResponse sendJobTailoredPDF202104(SendJobTailoredPDF request) {
        deliver("employer", "Documentation for the employer", request.getData());
        return new SendJobTailoredPDFResponse();
    }

    /** Puts the document into the mailbox of the citizen the identity token names. */
    private synchronized void deliver(String kind, String title, String data) {
        Element nameId = first(header.get(), SAML, "NameID");
        if (nameId == null || nameId.getTextContent().isBlank()) {
            throw new SecurityException("The request carries no identity token");
        }
        ObjectNode document = read(data);
        byte[] pdf = renderer.render(title, document);
        ObjectNode letter = MAPPER.createObjectNode()
                .put("id", ++lastId)
                .put("citizen", nameId.getTextContent().trim())
                .put("kind", kind)
                .put("received", LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME))
                .put("title", title);
        letter.set("data", document);
        mailbox.put(lastId, letter);
        pdfs.put(lastId, pdf);
    }

    private Object dispatch(Object request) {
        if (request instanceof GetPDFForHealthWorker) {
            return getPDFForHealthWorker202104((GetPDFForHealthWorker) request);
        } else if (request instanceof SendPDFForCitizen) {
            return sendPDFForCitizen202104((SendPDFForCitizen) request);
        } else if (request instanceof SendJobTailoredPDF) {
            return sendJobTailoredPDF202104((SendJobTailoredPDF) request);
        }
        throw new IllegalArgumentException("Unknown operation " + request.getClass().getSimpleName());
    }

    /** GET .../mailbox[?citizen=CPR] lists the documents, GET .../mailbox/ID answers one's PDF. */
    private void mailbox(HttpExchange exchange) throws IOException {
        try {
            String rest = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
            String query = exchange.getRequestURI().getQuery();
            String citizen = query != null && query.startsWith("citizen=") ? query.substring("citizen=".length()) : null;
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
            } else if (rest.isEmpty() || rest.equals("/")) {
                ArrayNode list = MAPPER.createArrayNode();
                synchronized (this) {
                    mailbox.values().stream()
                            .filter(letter -> citizen == null || citizen.equals(letter.path("citizen").asText()))
                            .forEach(list::add);
                }
                send(exchange, 200, "application/json", list.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                byte[] pdf;
                synchronized (this) {
                    pdf = rest.substring(1).matches("\\d+") ? pdfs.get(Long.parseLong(rest.substring(1))) : null;
                }
                if (pdf == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    send(exchange, 200, "application/pdf", pdf);
                }
            }
        } finally {
            exchange.close();
        }
    }
}
