/*
 * Holds the CDAValue wrappers of an observation's values and picks one by the exact runtime class
 * of its HL7 value. From the chosen value it extracts a name, address, integer, string, code,
 * qualifier or identifier. Every typed getter goes through getCDAValueByType, which returns the
 * first value whose class equals the requested class.
 */
package dk.lansabex.nsp.maternity.observationreader;

import dk.lansabex.nsp.maternity.CDAUtils;

import java.util.LinkedList;
import java.util.List;

import org.hl7.v3.AD;
import org.hl7.v3.ANY;
import org.hl7.v3.CD;
import org.hl7.v3.ED;
import org.hl7.v3.II;
import org.hl7.v3.INT;
import org.hl7.v3.PN;
import org.hl7.v3.ST;

/**
 *  CDA observation nodes can have 1..n / 1..* Value (org.hl7.v3.ANY) nodes
 *  this class provides access to the different types in a typesafe way
 */
public class CDAMultiValue
{
  List<CDAValue> values = null;

  public CDAMultiValue(List<CDAValue> values)
  {
    // A null list is replaced by an empty one, so every lookup returns null instead of failing.
    this.values = (values != null ? values : new LinkedList<>());
  }

  public List<CDAValue> getValues()
  {
    return values;
  }

  private CDAValue getCDAValueByType(Class<? extends ANY> clazz)
  {
    for (CDAValue value : values)
    {
      // Exact class equality, not instanceof: a value whose class is a subclass of CD does not
      // match CD.class.
      if (value != null && value.getValue() != null && value.getValue().getClass().equals(clazz))
      {
        return value;
      }
    }

    return null;
  }

  private ANY getValueByType(Class<? extends ANY> clazz)
  {
    CDAValue value = getCDAValueByType(clazz);
    return (value != null ? value.getValue() : null);
  }

  public PN getPersonName()
  {
    return (PN) getValueByType(PN.class);
  }

  public String getPersonNameString() {
    return CDAUtils.readNameAsString(getPersonName());
  }

  public AD getAddress() {
    return (AD) getValueByType(AD.class);
  }

  public Integer getInteger() {
    INT value = (INT) getValueByType(INT.class);

    if (value != null && value.getValue() != null) {
      return value.getValue().intValue();
    }

    return null;
  }

  /**
   * ST is preferred and ED is used only when no ST exists. The text comes from the string the
   * CDAValue extracted at construction.
   */
  public String getStringValue() {
    CDAValue value = getCDAValueByType(ST.class);
    if (value == null) {
      value = getCDAValueByType(ED.class);
    }

    return (value != null ? value.getStringValue() : null);
  }

  public String getCodeValue() {
    CD code = (CD) getValueByType(CD.class);

    return (code != null ? code.getCode(): null);
  }

  /**
   * Only the first qualifier of the first CD value is returned.
   */
  public String getQualifierValue() {
    CDAValue value = getCDAValueByType(CD.class);
    if (value != null) {
      List<String> qualifiers = value.getQualifierValue();
      if (qualifiers != null && !qualifiers.isEmpty()) {
        return qualifiers.get(0);
      }
    }

    return null;
  }

  public String getIdentifierValue() {
    II value = (II) getValueByType(II.class);

    // Returns the extension, whereas CDAValue itself stores the root of an II.
    return (value != null ? value.getExtension(): null);
  }
}
