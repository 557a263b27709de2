/*
 * Stand-in for SEAL's DistinguishedName: an X.500 name given as text ("CN=..., SERIALNUMBER=...,
 * O=..., C=DK"), of which callers read the subject serial number (the OCES persistent id, such as
 * "CVR:19343634-RID:1165813849809"). The attribute may be written SERIALNUMBER, Serial or by its
 * OID 2.5.4.5.
 */
package dk.sosi.seal.pki;

import java.util.Locale;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class DistinguishedName {

    private final String name;
    private final LdapName ldapName;

    public DistinguishedName(String name) {
        this.name = name;
        try {
            this.ldapName = new LdapName(name);
        } catch (InvalidNameException e) {
            throw new PKIException("Not a distinguished name: " + name, e);
        }
    }

    /** Null when the name has no serial number attribute. */
    public String getSubjectSerialNumber() {
        for (Rdn rdn : ldapName.getRdns()) {
            for (javax.naming.directory.Attribute attribute : java.util.Collections.list(rdn.toAttributes().getAll())) {
                String type = attribute.getID().toUpperCase(Locale.ROOT);
                if (type.equals("SERIALNUMBER") || type.equals("SERIAL") || type.equals("2.5.4.5") || type.equals("OID.2.5.4.5")) {
                    try {
                        return String.valueOf(attribute.get());
                    } catch (javax.naming.NamingException e) {
                        throw new PKIException("Unreadable serial number in " + name, e);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
