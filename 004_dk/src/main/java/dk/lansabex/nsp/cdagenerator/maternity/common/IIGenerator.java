/*
 * Adds two kinds of ids on top of IDGenerator: lists of root-only ids, and SOR ids under one fixed
 * root OID.
 */
package dk.lansabex.nsp.cdagenerator.maternity.common;

import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;

import java.util.ArrayList;
import java.util.List;

import org.hl7.v3.II;
import org.hl7.v3.ObjectFactory;

/**
 * IDGenerator with lists of template ids and SOR ids.
 */
public class IIGenerator extends IDGenerator {
    /**
     * Root OID of every SOR id made here.
     */
    private static final String SOR = "1.2.208.176.1.1";

    public IIGenerator(ObjectFactory o) {
        super(o);
    }

    /**
     * One II per string, each with only a root.
     */
    public List<II> createIIs(String... roots) {
        List<II> ids = new ArrayList<>();
        // Order is kept; no arguments give an empty list.
        for (String root : roots) {
            ids.add(createId(root));
        }
        return ids;
    }

    public II createSorII(String sor) {
        return createId(SOR, sor, "SOR");
    }

    public II createSorII(ServiceActor serviceActor) {
        // A null source falls back to "SOR", so an actor built with the two-argument constructor
        // gives the same id as createSorII(organizationId).
        return createId(SOR, serviceActor.getOrganizationId(),
                serviceActor.getOrganizationIdSource() != null ? serviceActor.getOrganizationIdSource() : "SOR");
    }
}
