/*
 * Supplies a fixed, hard-coded security context for development, where every ticket, message,
 * user, organisation, client and patient value comes from the nested Development classes. The
 * provider returns itself as its SecurityContext. Each getter resolves its value in two layers: a
 * per-thread value set through a setThread method wins, and otherwise the process-wide value set
 * through the matching setGlobal method is used. Both layers live in static fields, so all
 * instances share them. Setting a thread value to null makes the getter fall back to the global
 * one again.
 */
package dk.lansabex.nsp.security;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.w3c.dom.Element;

public class DevelopmentSecurityProvider extends SecurityProvider implements SecurityContext {

    /**
     * The time window is fixed when the instance is created: created and valid-from are one minute
     * before construction, and valid-to is one minute after. The global default is built during
     * class initialisation, so its getValidTo lies one minute past class load, yet isValid returns
     * true at any time.
     */
    private static final class DevelopmentTicket implements Ticket {
        /**
         * Captured once per instance, and every time getter derives from it, so repeated calls
         * return the same instants.
         */
        private final ZonedDateTime now = ZonedDateTime.now();

        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        public Federation getFederation() {
            return Federation.Development;
        }

        @Override
        public Optional<String> getAudience() {
            return Optional.of("Http://nsp");
        }

        @Override
        public Optional<ZonedDateTime> getCreated() {
            return Optional.of(now.minus(1, ChronoUnit.MINUTES));
        }

        @Override
        public Optional<ZonedDateTime> getValidFrom() {
            return Optional.of(now.minus(1, ChronoUnit.MINUTES));
        }

        @Override
        public Optional<ZonedDateTime> getValidTo() {
            return Optional.of(now.plus(1, ChronoUnit.MINUTES));
        }

        @Override
        public Optional<String> createRequestWithContext(Element requestBody, Element... headers) {
            // Never builds a request, so callers always get an empty result here.
            return Optional.empty();
        }

        @Override
        public Optional<Purpose> getPurpose() {
            return Optional.of(Purpose.Emergency);
        }
    }

    /**
     * Each getter draws a new random UUID on every call, so two calls on the same message will not
     * match, and the identifier and conversation identifier are unrelated.
     */
    private static final class DevelopmentMessage implements Message {
        @Override
        public Optional<String> getIdentifier() {
            return Optional.of(UUID.randomUUID().toString());
        }

        @Override
        public Optional<String> getConversationIdentifier() {
            return Optional.of(UUID.randomUUID().toString());
        }

        @Override
        public Optional<String> getAction() {
            return Optional.of(UUID.randomUUID().toString());
        }
    }

    /**
     * A fixed healthcare-professional user identified in CPR format, which backs both the
     * acting-user and principal-user defaults as separate instances; credentials are built anew on
     * each call.
     */
    private static final class DevelopmentUser implements User {

        /**
         * Carries authorisation and education codes but no national or unverified role;
         * power-of-attorney privileges come back as an empty set rather than an absent value.
         */
        private static final class DevelopmentCredentials implements Credentials {
            @Override
            public Optional<String> getAuthorizationCode() {
                return Optional.of("NS362");
            }

            @Override
            public Optional<String> getEducationCode() {
                return Optional.of("7170");
            }

            @Override
            public Optional<String> getNationalRole() {
                return Optional.empty();
            }

            @Override
            public Optional<String> getUnverifiedRole() {
                return Optional.empty();
            }

            @Override
            public Set<String> getPowerOfAttorneyPrivileges() {
                return Collections.emptySet();
            }

            @Override
            public Optional<BlurringInstructions> getBlurringInstructions() {
                return Optional.of(new DevelopmentBlurringInstructions());
            }

            private static final class DevelopmentBlurringInstructions implements BlurringInstructions {

                @Override
                public Set<Organisation> getBlurredOrganisations() {
                    // Builds a new mutable set holding one fresh DevelopmentOrganisation on every
                    // call, so a caller that modifies the result does not affect later calls.
                    return new HashSet<>(Arrays.asList(
                        new DevelopmentOrganisation()));
                }

                @Override
                public String getSalt() {
                    return "0123456789ABCDEF";
                }
            }
        }

        @Override
        public UserType getUserType() {
            return UserType.HealthcareProfessional;
        }

        @Override
        public PersonIdentifierFormat getIdentifierFormat() {
            return PersonIdentifierFormat.CPR;
        }

        @Override
        public String getIdentifier() {
            return "0102732379";
        }

        @Override
        public Optional<String> getGivenName() {
            return Optional.of("Anders Holm");
        }

        @Override
        public Optional<String> getSurname() {
            return Optional.of("Lund");
        }

        @Override
        public Optional<Credentials> getCredentials() {
            return Optional.of(new DevelopmentCredentials());
        }

        @Override
        public Optional<PersistentUniqueKey> getPersistentUniqueKey() {
            // PersistentUniqueKey has a single abstract method, so the lambda supplies value(),
            // which returns the same constant string every time.
            return Optional.of(() -> "CVR:25450442-RID:40252666".toString());
        }

        @Override
        public Optional<Relation> getRelation() {
            return Optional.empty();
        }

        @Override
        public Optional<Integer> getAge() {
            return Optional.empty();
        }
    }

    /**
     * Identified in CVR format; this type is both the global organisation default and the only
     * entry in the blurring set.
     */
    private static final class DevelopmentOrganisation implements Organisation {

        @Override
        public OrganisationIdentifierFormat getIdentifierFormat() {
            return OrganisationIdentifierFormat.CVR;
        }

        @Override
        public String getIdentifier() {
            return "46837428";
        }

        @Override
        public Optional<String> getName() {
            return Optional.of("Statens Serum Institut");
        }

        @Override
        public String getCountry() {
            return "DK";
        }
    }

    /**
     * The identifier format is returned as a plain string, as the Patient interface declares it,
     * not as an enum.
     */
    private static final class DevelopmentPatient implements Patient {

        @Override
        public String getIdentifier() {
            return "0205756078";
        }

        @Override
        public String getIdentifierFormat() {
            return "1.2.208.176.1.2&ISO";
        }
    }

    private static final class DevelopmentClient implements Client {

        @Override
        public Optional<String> getName() {
            return Optional.of("Development Systems ltd.");
        }

        @Override
        public Optional<PersistentUniqueKey> getPersistentUniqueKey() {
            return Optional.of(() -> "CVR:46837428-UID:27910135".toString());
        }
    }

    /**
     * Prints a warning to standard error on every call, then returns this instance, so the
     * provider itself answers all context queries.
     */
    @Override
    public SecurityContext getSecurityContext() {
        System.err.println("WARNING: This NSP Security Provider must not be used in test or production environments. It is only for development");
        return this;
    }

    /**
     * Process-wide defaults, pre-filled with the development values. AtomicReference makes a value
     * set on one thread visible to getters on every other thread. If a global is set to null, the
     * matching getter returns an empty Optional unless the calling thread has its own value.
     */
    private static AtomicReference<Ticket> globalTicket = new AtomicReference<>(new DevelopmentTicket());
    private static AtomicReference<Message> globalMessage = new AtomicReference<>(new DevelopmentMessage());
    private static AtomicReference<User> globalActingUser = new AtomicReference<>(new DevelopmentUser());
    private static AtomicReference<User> globalPrincipalUser = new AtomicReference<>(new DevelopmentUser());
    private static AtomicReference<Organisation> globalOrganisation = new AtomicReference<>(new DevelopmentOrganisation());
    private static AtomicReference<Client> globalClient = new AtomicReference<>(new DevelopmentClient());

    // Thread-local values take precedence over the global defaults
    private static ThreadLocal<Ticket> threadTicket = new ThreadLocal<>();
    /**
     * Thread values start unset on every thread, so the getters use the globals until a setThread
     * method is called. A ThreadLocal value stays for the life of the thread, so a reused thread
     * keeps it until it is set again.
     */
    private static ThreadLocal<Message> threadMessage = new ThreadLocal<>();
    private static ThreadLocal<User> threadActingUser = new ThreadLocal<>();
    private static ThreadLocal<User> threadPrincipalUser = new ThreadLocal<>();
    private static ThreadLocal<Organisation> threadOrganisation = new ThreadLocal<>();
    private static ThreadLocal<Client> threadClient = new ThreadLocal<>();

    @Override
    public Optional<Ticket> getTicket() {
        // Checks the calling thread's ticket first, and a null there, whether never set or set to
        // null, falls through to the global. Example: with no thread ticket the default
        // DevelopmentTicket is returned, and after setThreadTicket(t) this thread alone gets t.
        Ticket ticket = threadTicket.get();
        if (ticket == null) {
            ticket = globalTicket.get();
        }
        return Optional.ofNullable(ticket);
    }

    /**
     * Replaces the default for every thread that has no thread ticket, including threads that are
     * already running.
     */
    public void setGlobalTicket(final Ticket ticket) {
        globalTicket.set(ticket);
    }

    /**
     * Affects only the calling thread; passing null restores the fallback to the global ticket.
     */
    public void setThreadTicket(final Ticket ticket) {
        threadTicket.set(ticket);
    }

    @Override
    public Optional<Message> getMessage() {
        Message message = threadMessage.get();
        if (message == null) {
            message = globalMessage.get();
        }
        return Optional.ofNullable(message);
    }

    public void setGlobalMessage(final Message message) {
        globalMessage.set(message);
    }

    public void setThreadMessage(final Message message) {
        threadMessage.set(message);
    }

    @Override
    public Optional<User> getActingUser() {
        User user = threadActingUser.get();
        if (user == null) {
            user = globalActingUser.get();
        }
        return Optional.ofNullable(user);
    }

    public void setGlobalActingUser(final User user) {
        globalActingUser.set(user);
    }

    public void setThreadActingUser(final User user) {
        threadActingUser.set(user);
    }

    @Override
    public Optional<User> getPrincipalUser() {
        // The acting and principal user have separate slots, so overriding one leaves the other at
        // its own value.
        User user = threadPrincipalUser.get();
        if (user == null) {
            user = globalPrincipalUser.get();
        }
        return Optional.ofNullable(user);
    }

    public void setGlobalPrincipalUser(final User user) {
        globalPrincipalUser.set(user);
    }

    public void setThreadPrincipalUser(final User user) {
        threadPrincipalUser.set(user);
    }

    @Override
    public Optional<Organisation> getOrganisation() {
        Organisation organisation = threadOrganisation.get();
        if (organisation == null) {
            organisation = globalOrganisation.get();
        }
        return Optional.ofNullable(organisation);
    }

    public void setGlobalOrganisation(final Organisation organisation) {
        globalOrganisation.set(organisation);
    }

    public void setThreadOrganisation(final Organisation organisation) {
        threadOrganisation.set(organisation);
    }

    @Override
    public Optional<Client> getClient() {
        Client client = threadClient.get();
        if (client == null) {
            client = globalClient.get();
        }
        return Optional.ofNullable(client);
    }

    @Override
    public Optional<Patient> getPatient() {
        // Unlike the other getters, the patient has no thread or global slot: a new
        // DevelopmentPatient is returned on every call and cannot be overridden.
        return Optional.of(new DevelopmentPatient());
    }

    public void setGlobalClient(final Client client) {
        globalClient.set(client);
    }

    /**
     * Like the other setThread methods, this sets only the calling thread's client, and null falls
     * back to the global client.
     */
    public void setThreadClient(final Client client) {
        threadClient.set(client);
    }
}
