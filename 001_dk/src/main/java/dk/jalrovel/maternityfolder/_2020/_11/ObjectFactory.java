/*
 * JAXB registry for this package. The plain create methods build empty instances of each binding
 * type, including the two nested All classes. The XmlElementDecl methods wrap a value in a
 * JAXBElement tagged with one of the QName constants. The JAXB context reaches this class through
 * the XmlSeeAlso on MaternityFolderPortType and uses these declarations to map each global element
 * name in the namespace to its Java type. Because the type classes carry no XmlRootElement,
 * callers that marshal a top-level element such as callContext or references go through the
 * matching create method.
 */
package dk.jalrovel.maternityfolder._2020._11;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    /**
     * Each QName pairs the shared namespace with one global element name, and it must match the
     * name attribute on the corresponding XmlElementDecl, or the marshalled and declared names
     * will differ.
     */
    private final static QName _CallContext_QNAME = new QName("http://jalrovel.dk/maternityfolder/2020/11/", "callContext");
    private final static QName _Maternitycard_QNAME = new QName("http://jalrovel.dk/maternityfolder/2020/11/", "maternitycard");
    private final static QName _Maternitycareplan_QNAME = new QName("http://jalrovel.dk/maternityfolder/2020/11/", "maternitycareplan");
    private final static QName _References_QNAME = new QName("http://jalrovel.dk/maternityfolder/2020/11/", "references");
    private final static QName _Errors_QNAME = new QName("http://jalrovel.dk/maternityfolder/2020/11/", "errors");
    private final static QName _PathwayId_QNAME = new QName("http://jalrovel.dk/maternityfolder/2020/11/", "pathwayId");
    private final static QName _TemplateName_QNAME = new QName("http://jalrovel.dk/maternityfolder/2020/11/", "templateName");
    private final static QName _ActivityReference_QNAME = new QName("http://jalrovel.dk/maternityfolder/2020/11/", "activityReference");
    private final static QName _Document_QNAME = new QName("http://jalrovel.dk/maternityfolder/2020/11/", "document");


    /**
     * These factory methods take no arguments and return new instances with every field null and
     * every list not yet created.
     */
    public MaternitycareplanType createMaternitycareplanType() {
        return new MaternitycareplanType();
    }


    public MaternitycardType createMaternitycardType() {
        return new MaternitycardType();
    }

    public CallContextType createCallContextType() {
        return new CallContextType();
    }

    public ReferencesType createReferencesType() {
        return new ReferencesType();
    }


    public ErrorsType createErrorsType() {
        return new ErrorsType();
    }


    public PathwayIdType createPathwayIdType() {
        return new PathwayIdType();
    }

    public ActivityReferenceType createActivityReferenceType() {
        return new ActivityReferenceType();
    }

    public DocumentIdType createDocumentIdType() {
        return new DocumentIdType();
    }

    public ReferenceType createReferenceType() {
        return new ReferenceType();
    }

    /**
     * The nested All types are reached through their outer class name, since both outer types
     * declare a class named All.
     */
    public MaternitycareplanType.All createMaternitycareplanTypeAll() {
        return new MaternitycareplanType.All();
    }

    public MaternitycardType.All createMaternitycardTypeAll() {
        return new MaternitycardType.All();
    }


    /**
     * The null scope argument declares the element as global rather than local to a type; the same
     * pattern repeats in every element method below.
     */
    @XmlElementDecl(namespace = "http://jalrovel.dk/maternityfolder/2020/11/", name = "callContext")
    public JAXBElement<CallContextType> createCallContext(CallContextType value) {
        return new JAXBElement<CallContextType>(_CallContext_QNAME, CallContextType.class, null, value);
    }


    @XmlElementDecl(namespace = "http://jalrovel.dk/maternityfolder/2020/11/", name = "maternitycard")
    public JAXBElement<MaternitycardType> createMaternitycard(MaternitycardType value) {
        return new JAXBElement<MaternitycardType>(_Maternitycard_QNAME, MaternitycardType.class, null, value);
    }


    @XmlElementDecl(namespace = "http://jalrovel.dk/maternityfolder/2020/11/", name = "maternitycareplan")
    public JAXBElement<MaternitycareplanType> createMaternitycareplan(MaternitycareplanType value) {
        return new JAXBElement<MaternitycareplanType>(_Maternitycareplan_QNAME, MaternitycareplanType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://jalrovel.dk/maternityfolder/2020/11/", name = "references")
    public JAXBElement<ReferencesType> createReferences(ReferencesType value) {
        return new JAXBElement<ReferencesType>(_References_QNAME, ReferencesType.class, null, value);
    }


    @XmlElementDecl(namespace = "http://jalrovel.dk/maternityfolder/2020/11/", name = "errors")
    public JAXBElement<ErrorsType> createErrors(ErrorsType value) {
        return new JAXBElement<ErrorsType>(_Errors_QNAME, ErrorsType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://jalrovel.dk/maternityfolder/2020/11/", name = "pathwayId")
    public JAXBElement<PathwayIdType> createPathwayId(PathwayIdType value) {
        return new JAXBElement<PathwayIdType>(_PathwayId_QNAME, PathwayIdType.class, null, value);
    }


    /**
     * templateName has no binding class; it is declared directly as a string element, so the
     * wrapper's declared type is String.
     */
    @XmlElementDecl(namespace = "http://jalrovel.dk/maternityfolder/2020/11/", name = "templateName")
    public JAXBElement<String> createTemplateName(String value) {
        return new JAXBElement<String>(_TemplateName_QNAME, String.class, null, value);
    }


    @XmlElementDecl(namespace = "http://jalrovel.dk/maternityfolder/2020/11/", name = "activityReference")
    public JAXBElement<ActivityReferenceType> createActivityReference(ActivityReferenceType value) {
        return new JAXBElement<ActivityReferenceType>(_ActivityReference_QNAME, ActivityReferenceType.class, null, value);
    }


    /**
     * document reuses DocumentIdType, the same type held in the care-plan document list, here as
     * its own global element.
     */
    @XmlElementDecl(namespace = "http://jalrovel.dk/maternityfolder/2020/11/", name = "document")
    public JAXBElement<DocumentIdType> createDocument(DocumentIdType value) {
        return new JAXBElement<DocumentIdType>(_Document_QNAME, DocumentIdType.class, null, value);
    }
}
