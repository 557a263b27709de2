/*
 * Maps the lowercase type segment of the subject URN to a constant, and tells the security context
 * which views to build.
 */
package dk.lansabex.nsp.accesshandler.security.jtph;

public enum JtphUserType {
    Person("person"), Professional("professional"), System("system");

    private final String value;

    JtphUserType(String value) {
        this.value = value;
    }

    /**
     * True for Person and Professional, which drives whether an acting user is built.
     */
    public boolean isUser() {
        return this == Person || this == Professional;
    }

    public boolean hasOrganization() {
        return this == System || this == Professional;
    }

    /**
     * Matching is exact and case-sensitive. An unknown text returns null, which parseSubject
     * treats as an invalid subject.
     */
    public static JtphUserType match(String type) {
        if (type.equals(Person.value)) {
            return Person;
        } else if (type.equals(Professional.value)) {
            return Professional;
        } else if (type.equals(System.value)) {
            return System;
        }
        return null;
    }
}
