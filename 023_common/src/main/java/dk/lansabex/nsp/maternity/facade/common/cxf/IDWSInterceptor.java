package dk.lansabex.nsp.maternity.facade.common.cxf;

import dk.lansabex.nsp.maternity.facade.common.seal.IdentityTokenService;
import dk.lansabex.nsp.maternity.facade.common.seal.SealContext;
import dk.sosi.seal.OIOIDWSFactory;
import dk.sosi.seal.model.IdentityToken;
import dk.sosi.seal.model.LibertyRequestDOMEnhancer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.UUID;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.cxf.binding.soap.model.SoapOperationInfo;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.service.model.BindingOperationInfo;
import org.w3c.dom.Document;

/**
 * Makes an outgoing SOAP call an OIO-IDWS call on behalf of the citizen of the current request:
 * the identity token exchanged for the request's bearer JWT goes into the WS-Security header with
 * the WS-Addressing headers, and the facade signs the message with its own credential, the
 * token's holder-of-key. The envelope is changed once fully written, so a CacheOutputInterceptor
 * must come before this one on the same client.
 */
public class IDWSInterceptor extends AbstractPhaseInterceptor<Message> {

  private final SealContext sealContext;
  private final IdentityTokenService identityTokenService;

  public IDWSInterceptor(SealContext sealContext, IdentityTokenService identityTokenService) {
    super(Phase.PRE_STREAM);
    addAfter(CacheOutputInterceptor.class.getName());
    this.sealContext = sealContext;
    this.identityTokenService = identityTokenService;
  }

  @Override
  public void handleMessage(Message message) {
    // The token is fetched here, on the calling thread, where the request's headers are at hand.
    IdentityToken identityToken = identityTokenService.getIdwsToken();
    String action = soapAction(message);
    boolean cached = CacheOutputInterceptor.addEnvelopeProcessor(message, envelope -> enhance(envelope, identityToken, action));
    if (!cached) {
      throw new Fault(new IllegalStateException("IDWSInterceptor needs a CacheOutputInterceptor before it"));
    }
  }

  private byte[] enhance(byte[] envelope, IdentityToken identityToken, String action) {
    try {
      Document document = sealContext.getDocumentBuilderFactory().newDocumentBuilder().parse(new ByteArrayInputStream(envelope));
      LibertyRequestDOMEnhancer enhancer = new OIOIDWSFactory(sealContext.sosiFederation, sealContext.getCredentialVault())
          .createRequestDOMEnhancer(document);
      enhancer.setIdentityToken(identityToken);
      enhancer.setWSAddressingAction(action);
      enhancer.setWSAddressingMessageID("urn:uuid:" + UUID.randomUUID());
      enhancer.enhanceAndSign();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
      return out.toByteArray();
    } catch (Exception e) {
      throw new Fault(e);
    }
  }

  /** The operation's SOAP action, as its port type declares it. */
  private static String soapAction(Message message) {
    BindingOperationInfo operation = message.getExchange() == null ? null : message.getExchange().getBindingOperationInfo();
    SoapOperationInfo soapOperation = operation == null ? null : operation.getExtensor(SoapOperationInfo.class);
    return soapOperation == null || soapOperation.getAction() == null ? "" : soapOperation.getAction();
  }
}
