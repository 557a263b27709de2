package dk.lansabex.nsp.maternity.facade.common.cxf;

import dk.lansabex.nsp.maternity.facade.common.seal.IDCardService;
import dk.lansabex.nsp.maternity.facade.common.seal.SealContext;
import dk.sosi.seal.model.Request;

import javax.xml.namespace.QName;

import org.apache.cxf.binding.soap.SoapHeader;
import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.interceptor.AbstractSoapInterceptor;
import org.apache.cxf.phase.Phase;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Makes an outgoing SOAP call a DGWS call on behalf of the signed-in health professional: the
 * SOAP header gets the WS-Security header carrying the user's ID card (as the STS signed it) and
 * the MedCom header, both as the DGWS request the SEAL factory builds around that card.
 */
public class DGWSInterceptor extends AbstractSoapInterceptor {

  private final SealContext sealContext;
  private final IDCardService idCardService;

  public DGWSInterceptor(SealContext sealContext, IDCardService idCardService) {
    super(Phase.PRE_PROTOCOL);
    this.sealContext = sealContext;
    this.idCardService = idCardService;
  }

  @Override
  public void handleMessage(SoapMessage message) {
    Request request = sealContext.getSosiFactory().createNewRequest(false, null);
    request.setIDCard(idCardService.getIDCard());
    Element header = (Element) request.serialize2DOMDocument().getDocumentElement()
        .getElementsByTagNameNS(Request.SOAP, "Header").item(0);
    for (Node child = header.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element) {
        Element element = (Element) child;
        message.getHeaders().add(new SoapHeader(new QName(element.getNamespaceURI(), element.getLocalName()), element));
      }
    }
  }
}
