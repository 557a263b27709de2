/*
 * Stand-in for SEAL's SubjectRelations11DomBuilder: writes verified subject relations (version
 * 1.1) as SubjectRelations11Impl reads them: <SubjectRelations Version="1.1"> holding one
 * <VerifiedRelation RelationType=".." RelatedPersonID=".." RelatedPersonIDType=".." [RelatedPersonAge=".."]/>
 * per relation; an unknown person ID is left out.
 */
package dk.sosi.seal.model;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SubjectRelations11DomBuilder {

    private final SubjectRelations11Impl subjectRelations;

    public SubjectRelations11DomBuilder(SubjectRelations11Impl subjectRelations) {
        this.subjectRelations = subjectRelations;
    }

    public Document build() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().newDocument();
            Element relations = (Element) document.appendChild(document.createElementNS(null, "SubjectRelations"));
            relations.setAttribute("Version", "1.1");
            for (SubjectRelations11Impl.VerifiedRelation relation : subjectRelations.getVerifiedRelations()) {
                Element element = (Element) relations.appendChild(document.createElementNS(null, "VerifiedRelation"));
                element.setAttribute("RelationType", relation.getRelationType().name());
                if (relation.getRelatedPersonID() != null) {
                    element.setAttribute("RelatedPersonID", relation.getRelatedPersonID());
                }
                element.setAttribute("RelatedPersonIDType", relation.getRelatedPersonIDType().name());
                relation.getRelatedPersonAge().ifPresent(age -> element.setAttribute("RelatedPersonAge", String.valueOf(age)));
            }
            return document;
        } catch (ParserConfigurationException e) {
            throw new ModelException("No XML parser", e);
        }
    }
}
