/*
 * Declares the read-only view of a request's security information: a ticket with its validity
 * window and federation, the message identifiers, the acting and principal users, the
 * organisation, the calling client and the patient. Every top-level getter returns an Optional, so
 * an implementation can report any part as absent. The nested interfaces describe each part, with
 * their own enums for classification.
 */
package dk.lansabex.nsp.security;

import java.time.ZonedDateTime;
import java.util.Optional;
import java.util.Set;

import org.w3c.dom.Element;

public interface SecurityContext {

    Optional<Ticket> getTicket();

    Optional<Message> getMessage();

    Optional<User> getActingUser();

    Optional<User> getPrincipalUser();

    Optional<Organisation> getOrganisation();

    Optional<Client> getClient();

    /** Empty where the security protocol names no patient. */
    default Optional<Patient> getPatient() { return Optional.empty(); }

    interface Ticket {
        boolean isValid();
        Federation getFederation();
        Optional<String> getAudience();
        Optional<ZonedDateTime> getCreated();
        Optional<ZonedDateTime> getValidFrom();
        Optional<ZonedDateTime> getValidTo();
        /**
         * Accepts a body element plus any number of header elements; the result is an Optional
         * string, so an implementation may produce nothing.
         */
        Optional<String> createRequestWithContext(Element requestBody, Element... headers);
        /** Empty where the ticket states no purpose. */
        default Optional<Purpose> getPurpose() { return Optional.empty(); }

        public static enum Federation {
            Development,
            Test,
            Production
        }

        public static enum Purpose {
            Treatment,
            Emergency
        }
    }

    interface Message {
        Optional<String> getIdentifier();
        Optional<String> getConversationIdentifier();
        Optional<String> getAction();
    }

    /**
     * Identity is split into a mandatory identifier with its format, plus an optional name,
     * credentials, key, relation and age.
     */
    interface User {
        UserType getUserType();
        PersonIdentifierFormat getIdentifierFormat();
        String getIdentifier();
        Optional<String> getGivenName();
        Optional<String> getSurname();
        Optional<Credentials> getCredentials();
        Optional<PersistentUniqueKey> getPersistentUniqueKey();
        Optional<Relation> getRelation();
        Optional<Integer> getAge();

        public static enum UserType {
            HealthcareProfessional,
            Citizen,
            EuropeanHealthcareProfessional
        }

        public static enum PersonIdentifierFormat {
            CPR,
            Foreign
        }

        public static interface Credentials {
            Optional<String> getAuthorizationCode();
            Optional<String> getEducationCode();
            Optional<String> getNationalRole();
            Optional<String> getUnverifiedRole();
            /**
             * Returns a Set rather than an Optional, so having no privileges is expressed as an
             * empty set.
             */
            Set<String> getPowerOfAttorneyPrivileges();
            Optional<BlurringInstructions> getBlurringInstructions();

            /**
             * Pairs the organisations to blur with a salt string; neither is declared Optional, so
             * an implementation returns both directly.
             */
            interface BlurringInstructions {
                Set<Organisation> getBlurredOrganisations();
                String getSalt();
            }
        }

        public static enum Relation {
            ProxyHolder,
            ChildCustodyHolder,
            Guardian,
            Principal,
            Child,
            Ward
        }
    }

    interface Organisation {
        OrganisationIdentifierFormat getIdentifierFormat();
        String getIdentifier();
        Optional<String> getName();
        /** The CVR, SOR and SHAK registers are Danish. */
        default String getCountry() { return "DK"; }

        public static enum OrganisationIdentifierFormat {
            CVR,
            SOR,
            SHAK,
            FOREIGN
        }
    }

    interface Client {
        Optional<String> getName();
        Optional<PersistentUniqueKey> getPersistentUniqueKey();
    }

    /**
     * Has a single abstract method, so implementations can be lambdas supplying value().
     */
    public interface PersistentUniqueKey {
        String value();
    }

    /**
     * The identifier format is a plain String, unlike the enum formats used for users and
     * organisations.
     */
    public interface Patient {
        String getIdentifier();
        String getIdentifierFormat();
    }
}
