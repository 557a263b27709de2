/*
 * Wraps one HL7 observation value and, in the constructor, chooses a branch by runtime type. Each
 * branch extracts a boolean, a string, a unit for physical quantities, or the qualifier codes of
 * coded values. Getters return these precomputed fields, except getIntegerValue, which parses the
 * string on each call. Names and addresses are accepted without extracting anything, and other
 * types raise IllegalArgumentException.
 */
package dk.lansabex.nsp.maternity.observationreader;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.hl7.v3.AD;
import org.hl7.v3.ANY;
import org.hl7.v3.BIN;
import org.hl7.v3.BN;
import org.hl7.v3.CD;
import org.hl7.v3.CR;
import org.hl7.v3.EN;
import org.hl7.v3.II;
import org.hl7.v3.INT;
import org.hl7.v3.IVLTS;
import org.hl7.v3.PQ;

/**
 * CDA observation nodes can have a 1..n / 1..* Value (org.hl7.v3.ANY) node
 * this class provides access to the node within for different types in a typesafe way
 */
public class CDAValue
{
  private final ANY value;
  private       Boolean booleanValue  = null;
  private       String  stringValue   = null;
  private       String  stringUnit    = null;
  // qualifier values from coded values
  private final List<String> qualifierValue = new ArrayList<>();

  public ANY getValue()
  {
    return value;
  }

  public Boolean getBooleanValue()
  {
    return booleanValue;
  }

  /**
   * A string that is not a whole number, such as a quantity of "3.5", yields null instead of an
   * exception; "42" yields 42.
   */
  public Integer getIntegerValue() {
    try {
      return (stringValue != null ? Integer.parseInt(stringValue) : null);
    } catch (Exception ex) {
      // not a parsable integer
    }

    return null;
  }

  public String getStringValue()
  {
    return stringValue;
  }

  public String getStringUnit() {
    return stringUnit;
  }

  public List<String> getQualifierValue() {
    return qualifierValue;
  }

  public CDAValue(ANY value)
  {
    this.value = value;

    // The first instanceof that matches wins, so a subtype is handled by the earliest branch
    // naming any of its supertypes.
    if(value instanceof BN)
    {
      this.booleanValue = ((BN)value).isValue();
    }
    else if (value instanceof BIN)
    {
      final List<Serializable> content = ((BIN) value).getContent();

      // Content with more than one part, or a first part that is not a String, leaves stringValue
      // null.
      if (content.size() == 1 && content.get(0) instanceof String)
      {
        this.stringValue = (String) content.get(0);
      }
    }
    else if (value instanceof PQ)
    {
      this.stringValue = ((PQ) value).getValue();
      this.stringUnit = ((PQ) value).getUnit();
    }
    else if (value instanceof CD) {
      this.stringValue = (((CD) value).getCode());

      for (CR q : ((CD) value).getQualifiers()) {
        // Adds the code of each qualifier's value, in qualifier order.
        this.qualifierValue.add((q.getValue().getCode()));
      }
    }
    else if(value instanceof IVLTS) {
      this.stringValue = ((IVLTS) value).getValue();
    }
    else if (value instanceof INT) {
      BigInteger integer = ((INT) value).getValue();
      // A missing integer leaves the string null rather than the text "null".
      this.stringValue = (integer == null ? null : integer.toString());
    }
    else if(value instanceof EN || value instanceof AD)
    {
      // do nothing with names and addresses
    }
    else if(value instanceof II) {
      // Stores the root; CDAMultiValue.getIdentifierValue reads the extension instead.
      this.stringValue = ((II) value).getRoot();
    }
    else if(value instanceof INT) {
      this.stringValue = String.valueOf(((INT)value).getValue());
    }
    else
    {
      // A null value matches no branch, so it fails here with a NullPointerException from
      // getClass.
      throw new IllegalArgumentException("Unsupported value type " + value.getClass());
    }
  }
}
