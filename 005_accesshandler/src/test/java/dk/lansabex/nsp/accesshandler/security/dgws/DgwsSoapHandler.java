/*
 * JAX-WS handler for tests: makes every outbound SOAP message a DGWS request. The message's body
 * is sent as the test employee (Charles Babbage, through the test identity provider's NspSoapClient),
 * so the security header carries that employee's signed ID card; inbound messages and faults pass
 * unchanged.
 */
package dk.lansabex.nsp.accesshandler.security.dgws;

import dk.nsp.test.idp.EmployeeIdentities;
import dk.nsp.test.idp.NspSoapClient;
import dk.sosi.seal.xml.XmlUtil;

import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;
import jakarta.xml.ws.handler.MessageContext;
import jakarta.xml.ws.handler.soap.SOAPHandler;
import jakarta.xml.ws.handler.soap.SOAPMessageContext;

import java.io.StringReader;
import java.net.URI;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Node;

public class DgwsSoapHandler implements SOAPHandler<SOAPMessageContext> {

    @Override
    public boolean handleMessage(SOAPMessageContext context) {
        if ((Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY)) {
            try {
                SOAPMessage message = context.getMessage();
                Node body = message.getSOAPBody().getFirstChild();
                while (body != null && body.getNodeType() != Node.ELEMENT_NODE) {
                    body = body.getNextSibling();
                }
                String request = NspSoapClient.builder().build().request(URI.create("http://nspop.dk"), "")
                        .as(EmployeeIdentities.lægeCharlesBabbage())
                        .build(XmlUtil.node2String(body, false, false));
                message.getSOAPPart().setContent(new StreamSource(new StringReader(request)));
                message.saveChanges();
            } catch (SOAPException e) {
                throw new IllegalStateException("Could not add the DGWS header", e);
            }
        }
        return true;
    }

    @Override
    public boolean handleFault(SOAPMessageContext context) {
        return true;
    }

    @Override
    public void close(MessageContext context) {
    }

    @Override
    public Set<QName> getHeaders() {
        return null;
    }
}
