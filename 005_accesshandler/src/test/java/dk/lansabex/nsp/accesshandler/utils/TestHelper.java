/*
 * Provides in-memory H2 databases and a mocked JNDI context for tests. After
 * setupInitialContextFactory installs this class as the JVM's initial context factory, every new
 * InitialContext calls getInitialContext. That call opens a fresh database, loads the schema from
 * a classpath script and seeds CRL and intermediate-certificate rows. It then returns a Mockito
 * Context whose lookup of "test" yields a DataSource that hands back that connection.
 * restoreInitialContextFactory must follow to put back the earlier setting, which is kept in a
 * static field shared by all callers.
 */
package dk.lansabex.nsp.accesshandler.utils;

import static org.junit.jupiter.api.Assertions.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import dk.nsp.test.idp.vault.LocalCertificateAuthority;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
import javax.sql.DataSource;

import org.h2.Driver;

public class TestHelper implements InitialContextFactory {
    /**
     * The counter is appended to the database name, so successive calls open test0, test1 and so
     * on, each a separate in-memory database.
     */
    private static final AtomicInteger db = new AtomicInteger(0);

    /**
     * @return a jdbc connection to a fresh h2 in-memory db. The h2 database is unique to the connection.
     * @throws SQLException
     */
    public static Connection getDatabaseConnection() throws SQLException {
        Driver.load();
        // MODE=MySQL makes H2 accept MySQL syntax.
        return DriverManager.getConnection("jdbc:h2:mem:test" + db.getAndIncrement() + ";MODE=MySQL");
    }

    /**
     * @param connection The jdbc connection to use for datasource
     * @return an initial context with a test datasource bound to "test"
     */
    public static Context mockInitialContext(Connection connection) throws SQLException, IOException, NamingException {
        DataSource datasource = mock(DataSource.class);
        // The mock returns the very same Connection on every getConnection call, so closing it in
        // one place closes it for every user of the context.
        when(datasource.getConnection()).thenReturn(connection);
        Context context = mock(Context.class);
        // Only the name "test" is stubbed; any other lookup gets Mockito's default for Object,
        // which is null.
        when(context.lookup("test")).thenReturn(datasource);
        return context;
    }

    /**
     * Needs drop-create-cra-db.sql on the classpath to define the crl and caintermediate tables;
     * each statement runs on its own new Statement.
     */
    public static void initCRADatabase(Connection connection) throws SQLException, IOException {
        connection.createStatement().execute(readFile("drop-create-cra-db.sql"));
        // Each CRL row gets lastmodified set to the current epoch milliseconds and nextupdate
        // about one second later, for example 5000 and 6000, so nextupdate passes shortly after
        // seeding.
        connection.createStatement().execute("INSERT INTO crl (url, lastmodified, nextupdate) VALUES ('http://test.crl.oces.certifikat.dk/oces.crl', " + System.currentTimeMillis() + ", " + (System.currentTimeMillis() + 1000) + ");");
        connection.createStatement().execute("INSERT INTO crl (url, lastmodified, nextupdate) VALUES ('http://crl.systemtest19.trust2408.com/systemtest19.crl', " + System.currentTimeMillis() + ", " + (System.currentTimeMillis() + 1000) + ");");
        connection.createStatement().execute("INSERT INTO crl (url, lastmodified, nextupdate) VALUES ('http://ca1.cti-gov.dk/oces/root/crl/root.crl', " + System.currentTimeMillis() + ", " + (System.currentTimeMillis() + 1000) + ");");
        connection.createStatement().execute("INSERT INTO crl (url, lastmodified, nextupdate) VALUES ('http://ca1.cti-gov.dk/oces/issuing/1/crl/issuing.crl', " + System.currentTimeMillis() + ", " + (System.currentTimeMillis() + 1000) + ");");
        // The CRL of the test identity provider's certificate authority, made on this machine
        try (PreparedStatement insert = connection.prepareStatement("INSERT INTO crl (url, lastmodified, nextupdate) VALUES (?, ?, ?)")) {
            insert.setString(1, LocalCertificateAuthority.CRL_URL);
            insert.setLong(2, System.currentTimeMillis());
            insert.setLong(3, System.currentTimeMillis() + 1000);
            insert.executeUpdate();
        }

        // Seeds one intermediate certificate stored as a Base64 string, with lastmodified set one
        // second ahead of now.
        connection.createStatement().execute("INSERT INTO caintermediate (url, certificate, lastmodified) VALUES ('http://ca1.cti-gov.dk/oces/issuing/1/cacert/issuing.cer', 'MIIGYTCCBBWgAwIBAgIUc01wpi5SHNF8ZEyZoJAOHVngYa4wQQYJKoZIhvcNAQEKMDSgDzANBglghkgBZQMEAgMFAKEcMBoGCSqGSIb3DQEBCDANBglghkgBZQMEAgMFAKIDAgFAMGIxJDAiBgNVBAMMG0RlbiBEYW5za2UgU3RhdCBPQ0VTIHJvZC1DQTETMBEGA1UECwwKVGVzdCAtIGN0aTEYMBYGA1UECgwPRGVuIERhbnNrZSBTdGF0MQswCQYDVQQGEwJESzAeFw0yMTAzMTIwNzQyNTlaFw0zMTAzMTAwNzQyNThaMGsxLTArBgNVBAMMJERlbiBEYW5za2UgU3RhdCBPQ0VTIHVkc3RlZGVuZGUtQ0EgMTETMBEGA1UECwwKVGVzdCAtIGN0aTEYMBYGA1UECgwPRGVuIERhbnNrZSBTdGF0MQswCQYDVQQGEwJESzCCAaIwDQYJKoZIhvcNAQEBBQADggGPADCCAYoCggGBANOLofW5cEL4GKGtDfVb75BI+UXI5nl/gnoi1CJcsirR+07jFP4x7mSZe/Olr0z1M3boTVaLCtdZurqR6AysVI9z9ymzE8zCLxE5U1x3ay/x/0J0iTxpqHqDhSF0OH+Ymb1vgp+9ta6kPweSdG+WjJL+5xkeynGP2Zd80O2RusLAjx7s7b8sR73ImevflENJXNAJwL6MQrx4wiTZYdPOVOSyWKTMHnBJ0MTinPyFxIv8zfbpJ2w8I+/YNTzI9EsXDDdBpQ4+asKxA4qZY/1+OQbVTGgMTNQKl7GireR2R+cTobGiD4zzd/7mt12/gQDkjOFtSVCuOfCU82EKilEysrnKhqFgtyGzUgRQ0PFePdI8DS50popRVtNlKKo17eE3P2GlFr9SIm9U48GN10Eb1q+X+K1OjmNJBUVYVHF3fxC2iPySLbwkS2DSj/A6fBznj/FkIGL1BzcG+DQPimsqKDZoIBm5SBOmi4ujoTxi+4w7h6uLyUt3D3vsPL1yUkl+qQIDAQABo4IBHDCCARgwEgYDVR0TAQH/BAgwBgEB/wIBADAfBgNVHSMEGDAWgBQ53N7e0JAmR6Dgxm5JfybyqS/2GzBzBggrBgEFBQcBAQRnMGUwOwYIKwYBBQUHMAKGL2h0dHA6Ly9jYTEuY3RpLWdvdi5kay9vY2VzL3Jvb3QvY2FjZXJ0L3Jvb3QuY2VyMCYGCCsGAQUFBzABhhpodHRwOi8vY2ExLmN0aS1nb3YuZGsvb2NzcDA9BgNVHR8ENjA0MDKgMKAuhixodHRwOi8vY2ExLmN0aS1nb3YuZGsvb2Nlcy9yb290L2NybC9yb290LmNybDAdBgNVHQ4EFgQUfyif2XGZQuJ159c1di5NCCVtdl4wDgYDVR0PAQH/BAQDAgEGMEEGCSqGSIb3DQEBCjA0oA8wDQYJYIZIAWUDBAIDBQChHDAaBgkqhkiG9w0BAQgwDQYJYIZIAWUDBAIDBQCiAwIBQAOCAgEAuJcPSd3E6SqABGEckwvdF0W0TrScGglvOyyX5Sx7jChPy1FFJS8vxgoqd8CYoXhzzRzuaTLLWE0P7sz51sZJKGMMA4p+f7/h4ftzfEON1359fckE/SK5RA9IDdzVmiKxDoi8bAO/CyO/mXnZm0WFdtsU7OGgHCwAItIjNLanSnRijazcwsNfxNJoh99S6dAV/GGzo9NMPIRrLNG3IZboPbQe07MT/DFeHP7/xA5KxB2SdnPTfFevulJOARq4Fv+rThaSp+j67AhmzI6qrIj8r4GlCyr3+EI474ieZeiiClMtT+DbHpPPfDMvNk1DYOqWNRi4warsDXhVkhXdGZrAP6OE3hnVbS94q5B7FhwugFl5XzSu06F3s3BLHrEbMCff2QZuGtf2xZIMRlWO8tivguxM2KLJYewGbOuMuk1SQcB22fF0NQH2yzqnW6DFTGORDgYfy8IJItv82IQxKiS7/FMaoMp3mLyqb9dNrgRyvnxwMuzLiVBDSJX0Hf78Nx/MwFvdbLawzdi9Fro9EWJ1hzjfJMZTiCP7my/E5UJMj/Sjce3jLep25c4pu8qrY7PC6o4OqICOkLJAVNL1TU+OVpKnUd7flWBOA4rHaR0dZY+OC/ZQhymMgT6Zg+Yj6d3cNwh8tiJTlCUYSlX27NP2HGhjZ5OlyHcOXtvQ3VlJhI4=', " + (System.currentTimeMillis() + 1000) + ");");
    }

    private static String readFile(String fileName) throws IOException {
        // getResourceAsStream returns null for a missing resource, which makes the reader
        // construction fail; because no charset is given, the script is read with the platform
        // default charset.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(TestHelper.class.getClassLoader().getResourceAsStream(fileName)));
        StringBuilder sb = new StringBuilder();
        String line = bufferedReader.readLine();
        while (line != null) {
            // Lines are joined again with '\n', so the whole script reaches execute as one string
            // that ends with a newline.
            sb.append(line).append('\n');
            line = bufferedReader.readLine();
        }
        return sb.toString();
    }

    /**
     * Holds the factory setting found when setupInitialContextFactory ran; null means no setting
     * existed.
     */
    private static String namingFactory;

    public static void setupInitialContextFactory() {
        namingFactory = System.getProperty("java.naming.factory.initial");
        // Pair each setup with one restore before the next setup, because a second setup would
        // overwrite the saved value with this class's own name.
        System.setProperty("java.naming.factory.initial", TestHelper.class.getCanonicalName());
    }

    public static void restoreInitialContextFactory() {
        // The property is cleared instead of being set to null, because System.setProperty rejects
        // a null value.
        if (namingFactory != null) {
            System.setProperty("java.naming.factory.initial", namingFactory);
        } else {
            System.clearProperty("java.naming.factory.initial");
        }
    }

    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
        try {
            // The environment argument is ignored; every InitialContext built while this factory
            // is installed gets its own new database, so contexts never share data.
            Connection connection = getDatabaseConnection();
            initCRADatabase(connection);
            return mockInitialContext(connection);
        } catch (Exception e) {
            e.printStackTrace(System.err);
            fail(e.getMessage());
        }
        // fail always throws, so this line is never reached; it is there only because the method
        // must return a value on every path.
        return null;
    }
}
