/*
 * Builds HL7 v3 coded values, each a new object from the shared ObjectFactory with only the given
 * attributes set. CE codes go through createCECode; NPU, SNOMED and MDC codes go through the
 * private createCD, which sets code, system and display name but no code system name. A
 * null-flavored SNOMED code carries only the flavor, with no code or system.
 */
package dk.lansabex.nsp.cdagenerator.maternity.common;

import dk.lansabex.nsp.maternity.cdadefinitions.CodeSystem;

import org.hl7.v3.CD;
import org.hl7.v3.CE;
import org.hl7.v3.ObjectFactory;
import org.hl7.v3.StatusCode;

/**
 * Builds coded values (CD, CE and status codes).
 */
public class CodeGenerator {
    /**
     * Written as a literal OID here, while LOINC, NPU and MDC systems come from CodeSystem.
     */
    private static final String SNOMED = "2.16.840.1.113883.6.96";

    private final ObjectFactory o;

    public CodeGenerator(ObjectFactory o) {
        this.o = o;
    }

    public CE createCECode(String code, String codeSystem, String displayName) {
        return createCECode(code, codeSystem, displayName, null);
    }

    /**
     * Null arguments are set as null, so a three-argument call leaves the code system name empty.
     */
    public CE createCECode(String code, String codeSystem, String displayName, String codeSystemName) {
        CE ce = o.createCE();
        ce.setCode(code);
        ce.setCodeSystem(codeSystem);
        ce.setDisplayName(displayName);
        ce.setCodeSystemName(codeSystemName);
        return ce;
    }

    /**
     * LOINC codes get neither a display name nor a system name.
     */
    public CE createLoincCode(String code) {
        return createCECode(code, CodeSystem.LOINC, null);
    }

    public CD createNpuCode(String code, String displayName) {
        return createCD(code, CodeSystem.NPU_TERMINOLOGY, displayName);
    }

    public CD createSnomedCode(String code, String displayName) {
        return createCD(code, SNOMED, displayName);
    }

    public CD createSnomedCode(NullFlavor nullFlavor) {
        CD cd = o.createCD();
        cd.getNullFlavors().add(nullFlavor.getCode());
        return cd;
    }

    /**
     * MDC code for a dynamic (device-measured) observation.
     */
    public CD createMDCDynamicCode() {
        // The code is the literal MDC_DYNAMIC, not a measurement-specific code.
        return createCD("MDC_DYNAMIC", CodeSystem.MDC_DYNAMIC, null);
    }

    public StatusCode createStatusCode(String code) {
        StatusCode statusCode = o.createStatusCode();
        statusCode.setCode(code);
        return statusCode;
    }

    private CD createCD(String code, String codeSystem, String displayName) {
        CD cd = o.createCD();
        cd.setCode(code);
        cd.setCodeSystem(codeSystem);
        cd.setDisplayName(displayName);
        return cd;
    }
}
