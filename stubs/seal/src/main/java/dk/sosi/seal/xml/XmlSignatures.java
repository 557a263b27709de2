/*
 * Helper of this library stand-in (not a member of the library it stands for): XML signatures
 * with the JDK's XML signature API, as the ID cards, identity tokens and WS-Security headers use
 * them. Signatures are RSA-SHA256 over SHA-256 digests with exclusive canonicalization, and carry
 * the signer's certificate (X509Data). Elements are referenced by their ID, id or wsu:Id attribute.
 */
package dk.sosi.seal.xml;

import dk.sosi.seal.model.ModelException;
import dk.sosi.seal.modelbuilders.SignatureInvalidModelBuildException;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XmlSignatures {

    public static final String DS = "http://www.w3.org/2000/09/xmldsig#";
    public static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";

    private static final String XMLNS = "http://www.w3.org/2000/xmlns/";
    private static final XMLSignatureFactory FACTORY = XMLSignatureFactory.getInstance("DOM");

    private XmlSignatures() {
    }

    /**
     * Signs the element itself (enveloped signature), referencing it by its ID attribute; the
     * ds:Signature is inserted before nextSibling, or appended when that is null.
     */
    public static Element signEnveloped(Element element, String idAttribute, Node nextSibling, PrivateKey key, X509Certificate certificate) {
        markIds(element.getOwnerDocument());
        try {
            List<Transform> transforms = List.of(
                    FACTORY.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                    FACTORY.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null));
            Reference reference = FACTORY.newReference("#" + element.getAttribute(idAttribute),
                    FACTORY.newDigestMethod(DigestMethod.SHA256, null), transforms, null, null);
            DOMSignContext context = nextSibling == null ? new DOMSignContext(key, element) : new DOMSignContext(key, element, nextSibling);
            return sign(List.of(reference), context, certificate);
        } catch (Exception e) {
            throw new ModelException("Could not sign " + element.getLocalName(), e);
        }
    }

    /**
     * Signs the given elements of one document (each must carry an ID attribute); the ds:Signature
     * is appended to parent, such as a wsse:Security header.
     */
    public static Element signElements(Element parent, List<Element> elements, PrivateKey key, X509Certificate certificate) {
        markIds(parent.getOwnerDocument());
        try {
            List<Reference> references = new ArrayList<>();
            for (Element element : elements) {
                references.add(FACTORY.newReference("#" + idOf(element), FACTORY.newDigestMethod(DigestMethod.SHA256, null),
                        List.of(FACTORY.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null));
            }
            return sign(references, new DOMSignContext(key, parent), certificate);
        } catch (Exception e) {
            throw new ModelException("Could not sign the message", e);
        }
    }

    private static Element sign(List<Reference> references, DOMSignContext context, X509Certificate certificate) throws Exception {
        declareNamespaces(context.getParent().getOwnerDocument().getDocumentElement());
        context.setDefaultNamespacePrefix("ds");
        SignedInfo signedInfo = FACTORY.newSignedInfo(
                FACTORY.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                FACTORY.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), references);
        KeyInfoFactory keyInfoFactory = FACTORY.getKeyInfoFactory();
        X509Data x509Data = keyInfoFactory.newX509Data(Collections.singletonList(certificate));
        KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(x509Data));
        FACTORY.newXMLSignature(signedInfo, keyInfo).sign(context);
        Node parent = context.getParent();
        NodeList signatures = ((Element) parent).getElementsByTagNameNS(DS, "Signature");
        for (int i = signatures.getLength() - 1; i >= 0; i--) {
            if (signatures.item(i).getParentNode() == parent) {
                return (Element) signatures.item(i);
            }
        }
        throw new ModelException("Signature not found after signing");
    }

    /**
     * Checks a ds:Signature: every reference's digest and the signature value, with the
     * certificate it carries. Returns that certificate; throws SignatureInvalidModelBuildException
     * when the signature does not verify.
     */
    public static X509Certificate verify(Element signature) {
        markIds(signature.getOwnerDocument());
        X509Certificate certificate = certificateOf(signature);
        try {
            DOMValidateContext context = new DOMValidateContext(certificate.getPublicKey(), signature);
            context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.TRUE);
            XMLSignature xmlSignature = FACTORY.unmarshalXMLSignature(context);
            if (!xmlSignature.validate(context)) {
                throw new SignatureInvalidModelBuildException("The signature does not verify");
            }
            return certificate;
        } catch (SignatureInvalidModelBuildException e) {
            throw e;
        } catch (Exception e) {
            throw new SignatureInvalidModelBuildException("The signature could not be checked", e);
        }
    }

    /** The certificate in the signature's KeyInfo/X509Data. */
    public static X509Certificate certificateOf(Element signature) {
        NodeList certificates = signature.getElementsByTagNameNS(DS, "X509Certificate");
        if (certificates.getLength() == 0) {
            throw new SignatureInvalidModelBuildException("The signature carries no certificate");
        }
        return CertificateParser.asCertificate(XmlUtil.fromBase64(certificates.item(0).getTextContent()));
    }

    /** The ds:Signature that is a direct child of the element, or null. */
    public static Element childSignature(Element element) {
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && DS.equals(child.getNamespaceURI()) && "Signature".equals(child.getLocalName())) {
                return (Element) child;
            }
        }
        return null;
    }

    private static String idOf(Element element) {
        if (element.hasAttributeNS(WSU, "Id")) {
            return element.getAttributeNS(WSU, "Id");
        }
        return element.hasAttribute("ID") ? element.getAttribute("ID") : element.getAttribute("id");
    }

    /**
     * Adds an xmlns attribute wherever an element or attribute uses a namespace not yet declared by
     * one in scope. Canonicalization reads the declarations from such attributes, so without them a
     * document built in memory would digest differently from the same document read back as text.
     */
    private static void declareNamespaces(Element element) {
        declare(element, element.getPrefix(), element.getNamespaceURI());
        org.w3c.dom.NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attribute = (Attr) attributes.item(i);
            if (attribute.getNamespaceURI() != null && !XMLNS.equals(attribute.getNamespaceURI())) {
                declare(element, attribute.getPrefix(), attribute.getNamespaceURI());
            }
        }
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                declareNamespaces((Element) child);
            }
        }
    }

    private static void declare(Element element, String prefix, String namespace) {
        if (namespace == null) {
            return;
        }
        String localName = prefix == null || prefix.isEmpty() ? "xmlns" : prefix;
        for (Node node = element; node instanceof Element; node = node.getParentNode()) {
            Attr declaration = ((Element) node).getAttributeNodeNS(XMLNS, localName);
            if (declaration != null) {
                if (namespace.equals(declaration.getValue())) {
                    return;
                }
                break;
            }
        }
        element.setAttributeNS(XMLNS, localName.equals("xmlns") ? "xmlns" : "xmlns:" + localName, namespace);
    }

    /** Declares ID, id and wsu:Id attributes as XML IDs so that references can find them. */
    private static void markIds(Document document) {
        NodeList all = document.getElementsByTagNameNS("*", "*");
        for (int i = 0; i < all.getLength(); i++) {
            Element element = (Element) all.item(i);
            Attr attribute = element.getAttributeNodeNS(WSU, "Id");
            if (attribute == null) {
                attribute = element.getAttributeNode("ID");
            }
            if (attribute == null) {
                attribute = element.getAttributeNode("id");
            }
            if (attribute != null) {
                element.setIdAttributeNode(attribute, true);
            }
        }
    }
}
