/*
 * Registers the package's global elements with JAXB and builds instances of its bound classes. The
 * create...Type methods and the nested-All factories only call public no-argument constructors.
 * Each @XmlElementDecl method pairs one static QName with a declared Java type and wraps the
 * caller's value in a JAXBElement under that name. JAXB finds this class through @XmlRegistry when
 * a context is built for the package. It then uses the declarations to map a root element name to
 * its type when unmarshalling, and the wrapper's name when marshalling.
 */
package dk.jalrovel.maternity._2020._11;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private final static QName _CallContext_QNAME = new QName("http://jalrovel.dk/maternity/2020/11/", "callContext");
    private final static QName _Maternitycard_QNAME = new QName("http://jalrovel.dk/maternity/2020/11/", "maternitycard");
    private final static QName _Maternitycareplan_QNAME = new QName("http://jalrovel.dk/maternity/2020/11/", "maternitycareplan");
    private final static QName _Fsk_QNAME = new QName("http://jalrovel.dk/maternity/2020/11/", "fsk");
    private final static QName _Note_QNAME = new QName("http://jalrovel.dk/maternity/2020/11/", "note");
    private final static QName _Observation_QNAME = new QName("http://jalrovel.dk/maternity/2020/11/", "observation");
    private final static QName _Pregnancycourses_QNAME = new QName("http://jalrovel.dk/maternity/2020/11/", "pregnancycourses");
    private final static QName _References_QNAME = new QName("http://jalrovel.dk/maternity/2020/11/", "references");
    private final static QName _Errors_QNAME = new QName("http://jalrovel.dk/maternity/2020/11/", "errors");
    private final static QName _DocumentIdentifier_QNAME = new QName("http://jalrovel.dk/maternity/2020/11/", "documentIdentifier");
    private final static QName _CreateMaternitycard_QNAME = new QName("http://jalrovel.dk/maternity/2020/11/", "createMaternitycard");
    private final static QName _CreateMaternitycareplan_QNAME = new QName("http://jalrovel.dk/maternity/2020/11/", "createMaternitycareplan");
    private final static QName _CreateNote_QNAME = new QName("http://jalrovel.dk/maternity/2020/11/", "createNote");
    private final static QName _CreateObservation_QNAME = new QName("http://jalrovel.dk/maternity/2020/11/", "createObservation");
    private final static QName _Document_QNAME = new QName("http://jalrovel.dk/maternity/2020/11/", "document");
    private final static QName _Pregnancy_QNAME = new QName("http://jalrovel.dk/maternity/2020/11/", "pregnancy");
    private final static QName _ActivityReference_QNAME = new QName("http://jalrovel.dk/maternity/2020/11/", "activityReference");
    private final static QName _Template_QNAME = new QName("http://jalrovel.dk/maternity/2020/11/", "template");
    private final static QName _Pregnancycourse_QNAME = new QName("http://jalrovel.dk/maternity/2020/11/", "pregnancycourse");

    /**
     * JAXB instantiates the registry reflectively, which needs a public no-argument constructor;
     * the class holds no per-instance state.
     */
    public ObjectFactory() {
    }

    /**
     * Each type factory returns a new instance with no defaults: list fields stay null until first
     * fetched through their getters, and single fields, required ones included, stay null until
     * set.
     */
    public PregnancyCoursesType createPregnancyCoursesType() {
        return new PregnancyCoursesType();
    }

    public FskType createFskType() {
        return new FskType();
    }

    public MaternitycareplanType createMaternitycareplanType() {
        return new MaternitycareplanType();
    }

    public MaternitycardType createMaternitycardType() {
        return new MaternitycardType();
    }

    public CallContextType createCallContextType() {
        return new CallContextType();
    }

    public NoteType createNoteType() {
        return new NoteType();
    }

    public ObservationType createObservationType() {
        return new ObservationType();
    }

    public ReferencesType createReferencesType() {
        return new ReferencesType();
    }

    public ErrorsType createErrorsType() {
        return new ErrorsType();
    }

    public CreateMaternitycardType createCreateMaternitycardType() {
        return new CreateMaternitycardType();
    }

    public CreateMaternitycareplanType createCreateMaternitycareplanType() {
        return new CreateMaternitycareplanType();
    }

    public CreateNoteType createCreateNoteType() {
        return new CreateNoteType();
    }

    public CreateObservationType createCreateObservationType() {
        return new CreateObservationType();
    }

    public DocumentIdType createDocumentIdType() {
        return new DocumentIdType();
    }

    public ActivityReferenceType createActivityReferenceType() {
        return new ActivityReferenceType();
    }

    public TemplateType createTemplateType() {
        return new TemplateType();
    }

    public PregnancyCourseType createPregnancyCourseType() {
        return new PregnancyCourseType();
    }

    public CreatePregnancyCourseRequest createCreatePregnancyCourseRequest() {
        return new CreatePregnancyCourseRequest();
    }

    public CreatePregnancyCourseResponse createCreatePregnancyCourseResponse() {
        return new CreatePregnancyCourseResponse();
    }

    public ReferenceType createReferenceType() {
        return new ReferenceType();
    }

    public ErrorType createErrorType() {
        return new ErrorType();
    }

    /**
     * The method names join outer and inner class names, so the four nested All types, which share
     * one simple name, get distinct factories.
     */
    public PregnancyCoursesType.All createPregnancyCoursesTypeAll() {
        return new PregnancyCoursesType.All();
    }

    public FskType.All createFskTypeAll() {
        return new FskType.All();
    }

    public MaternitycareplanType.All createMaternitycareplanTypeAll() {
        return new MaternitycareplanType.All();
    }

    public MaternitycardType.All createMaternitycardTypeAll() {
        return new MaternitycardType.All();
    }

    /**
     * Every element factory from here on follows one pattern: the QName gives the element's name,
     * the Class argument its declared type, and scope null makes it a global element usable as a
     * document root. For example, createCallContext(ctx) marshals as a callContext element in the
     * package namespace, with ctx's fields as children in their propOrder.
     */
    @XmlElementDecl(namespace = "http://jalrovel.dk/maternity/2020/11/", name = "callContext")
    public JAXBElement<CallContextType> createCallContext(CallContextType value) {
        return new JAXBElement<CallContextType>(_CallContext_QNAME, CallContextType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://jalrovel.dk/maternity/2020/11/", name = "maternitycard")
    public JAXBElement<MaternitycardType> createMaternitycard(MaternitycardType value) {
        return new JAXBElement<MaternitycardType>(_Maternitycard_QNAME, MaternitycardType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://jalrovel.dk/maternity/2020/11/", name = "maternitycareplan")
    public JAXBElement<MaternitycareplanType> createMaternitycareplan(MaternitycareplanType value) {
        return new JAXBElement<MaternitycareplanType>(_Maternitycareplan_QNAME, MaternitycareplanType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://jalrovel.dk/maternity/2020/11/", name = "fsk")
    public JAXBElement<FskType> createFsk(FskType value) {
        return new JAXBElement<FskType>(_Fsk_QNAME, FskType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://jalrovel.dk/maternity/2020/11/", name = "note")
    public JAXBElement<NoteType> createNote(NoteType value) {
        return new JAXBElement<NoteType>(_Note_QNAME, NoteType.class, null, value);
    }

    /**
     * note and observation wrap types with the same single document list; they stay distinct only
     * through their QName and declared class.
     */
    @XmlElementDecl(namespace = "http://jalrovel.dk/maternity/2020/11/", name = "observation")
    public JAXBElement<ObservationType> createObservation(ObservationType value) {
        return new JAXBElement<ObservationType>(_Observation_QNAME, ObservationType.class, null, value);
    }

    /**
     * pregnancycourses (PregnancyCoursesType) and pregnancycourse at the end (PregnancyCourseType)
     * differ by one letter; calling the wrong one marshals under the other element name and type.
     */
    @XmlElementDecl(namespace = "http://jalrovel.dk/maternity/2020/11/", name = "pregnancycourses")
    public JAXBElement<PregnancyCoursesType> createPregnancycourses(PregnancyCoursesType value) {
        return new JAXBElement<PregnancyCoursesType>(_Pregnancycourses_QNAME, PregnancyCoursesType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://jalrovel.dk/maternity/2020/11/", name = "references")
    public JAXBElement<ReferencesType> createReferences(ReferencesType value) {
        return new JAXBElement<ReferencesType>(_References_QNAME, ReferencesType.class, null, value);
    }

    /**
     * errors wraps ErrorsType; the singular ErrorType has an instance factory above but no element
     * declaration of its own.
     */
    @XmlElementDecl(namespace = "http://jalrovel.dk/maternity/2020/11/", name = "errors")
    public JAXBElement<ErrorsType> createErrors(ErrorsType value) {
        return new JAXBElement<ErrorsType>(_Errors_QNAME, ErrorsType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://jalrovel.dk/maternity/2020/11/", name = "documentIdentifier")
    public JAXBElement<String> createDocumentIdentifier(String value) {
        // Wraps a plain String, so the element carries text content only; pregnancy is the other
        // string-valued global element here.
        return new JAXBElement<String>(_DocumentIdentifier_QNAME, String.class, null, value);
    }

    /**
     * The four create elements are bound like any other: each is only a JAXBElement around its
     * Create...Type value.
     */
    @XmlElementDecl(namespace = "http://jalrovel.dk/maternity/2020/11/", name = "createMaternitycard")
    public JAXBElement<CreateMaternitycardType> createCreateMaternitycard(CreateMaternitycardType value) {
        return new JAXBElement<CreateMaternitycardType>(_CreateMaternitycard_QNAME, CreateMaternitycardType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://jalrovel.dk/maternity/2020/11/", name = "createMaternitycareplan")
    public JAXBElement<CreateMaternitycareplanType> createCreateMaternitycareplan(CreateMaternitycareplanType value) {
        return new JAXBElement<CreateMaternitycareplanType>(_CreateMaternitycareplan_QNAME, CreateMaternitycareplanType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://jalrovel.dk/maternity/2020/11/", name = "createNote")
    public JAXBElement<CreateNoteType> createCreateNote(CreateNoteType value) {
        return new JAXBElement<CreateNoteType>(_CreateNote_QNAME, CreateNoteType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://jalrovel.dk/maternity/2020/11/", name = "createObservation")
    public JAXBElement<CreateObservationType> createCreateObservation(CreateObservationType value) {
        return new JAXBElement<CreateObservationType>(_CreateObservation_QNAME, CreateObservationType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://jalrovel.dk/maternity/2020/11/", name = "document")
    public JAXBElement<DocumentIdType> createDocument(DocumentIdType value) {
        // document wraps DocumentIdType, the same type held in the document lists of
        // MaternitycareplanType, NoteType and ObservationType.
        return new JAXBElement<DocumentIdType>(_Document_QNAME, DocumentIdType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://jalrovel.dk/maternity/2020/11/", name = "pregnancy")
    public JAXBElement<String> createPregnancy(String value) {
        // MaternitycareplanType holds a list of these strings and PregnancyCoursesType a single
        // one.
        return new JAXBElement<String>(_Pregnancy_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "http://jalrovel.dk/maternity/2020/11/", name = "activityReference")
    public JAXBElement<ActivityReferenceType> createActivityReference(ActivityReferenceType value) {
        // activityReference is also a child field of ReferenceType; this global declaration lets
        // it be marshalled on its own as a root.
        return new JAXBElement<ActivityReferenceType>(_ActivityReference_QNAME, ActivityReferenceType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://jalrovel.dk/maternity/2020/11/", name = "template")
    public JAXBElement<TemplateType> createTemplate(TemplateType value) {
        return new JAXBElement<TemplateType>(_Template_QNAME, TemplateType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://jalrovel.dk/maternity/2020/11/", name = "pregnancycourse")
    public JAXBElement<PregnancyCourseType> createPregnancycourse(PregnancyCourseType value) {
        // To add a global element, create both a QName constant above and a method like this one,
        // with matching local names.
        return new JAXBElement<PregnancyCourseType>(_Pregnancycourse_QNAME, PregnancyCourseType.class, null, value);
    }

}
