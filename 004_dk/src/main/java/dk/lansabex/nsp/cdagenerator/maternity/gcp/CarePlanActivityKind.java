package dk.lansabex.nsp.cdagenerator.maternity.gcp;

/**
 * Kind of a planned activity: the HL7 FHIR care plan activity kinds (code system
 * 2.16.840.1.113883.4.642.3.145). The constant name is the code.
 */
public enum CarePlanActivityKind {
    Appointment("Appointment"),
    CommunicationRequest("CommunicationRequest"),
    DeviceRequest("DeviceRequest"),
    MedicationRequest("MedicationRequest"),
    NutritionOrder("NutritionOrder"),
    Task("Task"),
    ServiceRequest("ServiceRequest"),
    VisionPrescription("VisionPrescription");

    private final String display;

    CarePlanActivityKind(String display) {
        this.display = display;
    }

    public String getCode() {
        return name();
    }

    public String getDisplay() {
        return display;
    }

    /**
     * Case-insensitive; null or an unknown code gives null.
     */
    public static CarePlanActivityKind fromCode(String code) {
        for (CarePlanActivityKind kind : values()) {
            if (kind.name().equalsIgnoreCase(code)) {
                return kind;
            }
        }
        return null;
    }
}
