/*
 * Stand-in for SEAL's SubjectRelations11Impl: the verified relations (version 1.1) of a token's
 * subject to other persons, read from an element holding
 * <VerifiedRelation RelationType=".." RelatedPersonID=".." RelatedPersonIDType="CPR" RelatedPersonAge=".."/>
 * elements (the age is optional).
 */
package dk.sosi.seal.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SubjectRelations11Impl {

    public enum RelationType {
        PARENTAL_CUSTODY_HOLDER, WARD_CUSTODY_HOLDER, PARTLY_WARD_CUSTODY_HOLDER
    }

    public enum PersonIDType {
        CPR
    }

    public static class VerifiedRelation {
        private final RelationType relationType;
        private final String relatedPersonID;
        private final PersonIDType relatedPersonIDType;
        private final Integer relatedPersonAge;

        public VerifiedRelation(RelationType relationType, String relatedPersonID, PersonIDType relatedPersonIDType, int relatedPersonAge) {
            this(relationType, relatedPersonID, relatedPersonIDType, Integer.valueOf(relatedPersonAge));
        }

        public VerifiedRelation(RelationType relationType, String relatedPersonID, PersonIDType relatedPersonIDType) {
            this(relationType, relatedPersonID, relatedPersonIDType, (Integer) null);
        }

        private VerifiedRelation(RelationType relationType, String relatedPersonID, PersonIDType relatedPersonIDType, Integer relatedPersonAge) {
            this.relationType = relationType;
            this.relatedPersonID = relatedPersonID;
            this.relatedPersonIDType = relatedPersonIDType;
            this.relatedPersonAge = relatedPersonAge;
        }

        public RelationType getRelationType() {
            return relationType;
        }

        public String getRelatedPersonID() {
            return relatedPersonID;
        }

        public PersonIDType getRelatedPersonIDType() {
            return relatedPersonIDType;
        }

        public Optional<Integer> getRelatedPersonAge() {
            return Optional.ofNullable(relatedPersonAge);
        }
    }

    private final List<VerifiedRelation> verifiedRelations = new ArrayList<>();

    public SubjectRelations11Impl() {
    }

    public SubjectRelations11Impl(Element relations) {
        for (Node node = relations.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element relation && "VerifiedRelation".equals(relation.getLocalName())) {
                try {
                    verifiedRelations.add(new VerifiedRelation(RelationType.valueOf(relation.getAttribute("RelationType")),
                            relation.getAttribute("RelatedPersonID"), PersonIDType.valueOf(relation.getAttribute("RelatedPersonIDType")),
                            relation.hasAttribute("RelatedPersonAge") ? Integer.valueOf(relation.getAttribute("RelatedPersonAge")) : null));
                } catch (IllegalArgumentException e) {
                    throw new ModelException("Malformed verified relation", e);
                }
            }
        }
    }

    public void addVerifiedRelation(VerifiedRelation verifiedRelation) {
        verifiedRelations.add(verifiedRelation);
    }

    public List<VerifiedRelation> getVerifiedRelations() {
        return Collections.unmodifiableList(verifiedRelations);
    }
}
