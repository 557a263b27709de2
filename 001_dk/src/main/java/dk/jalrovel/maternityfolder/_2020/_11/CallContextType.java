/*
 * JAXB binding for the caller context of a request: a patient id, a callerSor value and an
 * optional consent override flag, written as child elements in propOrder sequence.
 */
package dk.jalrovel.maternityfolder._2020._11;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "callContextType", propOrder = {
        "patientId",
        "callerSor",
        "consentOverride"
})
public class CallContextType {

    @XmlElement(required = true)
    protected String patientId;
    @XmlElement(required = true)
    protected String callerSor;
    // A boxed Boolean with no required flag, so null means the element is absent rather than
    // false; isConsentOverride returns that null as is, so callers that unbox it must check first.
    protected Boolean consentOverride;

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String value) {
        this.patientId = value;
    }

    public String getCallerSor() {
        return callerSor;
    }

    public void setCallerSor(String value) {
        this.callerSor = value;
    }

    public Boolean isConsentOverride() {
        return consentOverride;
    }

    public void setConsentOverride(Boolean value) {
        this.consentOverride = value;
    }

}
