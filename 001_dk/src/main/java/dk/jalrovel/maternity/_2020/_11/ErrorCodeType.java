package dk.jalrovel.maternity._2020._11;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for errorCodeType.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="errorCodeType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="BLOCKED"/>
 *     &lt;enumeration value="ERROR"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "errorCodeType")
@XmlEnum
public enum ErrorCodeType {

    BLOCKED,
    ERROR;

    /**
     * Wire values equal the constant names, "BLOCKED" and "ERROR".
     */
    public String value() {
        return name();
    }

    /**
     * valueOf is case-sensitive. It throws IllegalArgumentException for an unknown value and
     * NullPointerException for null.
     */
    public static ErrorCodeType fromValue(String v) {
        return valueOf(v);
    }

}
