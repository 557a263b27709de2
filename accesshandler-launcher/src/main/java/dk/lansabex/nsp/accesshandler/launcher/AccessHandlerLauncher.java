/*
 * Starts the NSP access handler as its host would: embedded Undertow 2.3 with one servlet
 * deployment standing for a protected service, at /service. Undertow finds the access handler
 * through its META-INF/services entry. The CRA database is an in-memory H2 database, made from the
 * access handler's schema and bound in JNDI under the name cra.properties gives. JTP-H tokens are
 * checked with the key in target/launcher/jtph.p12, made on first start, whose CRL is registered
 * in the CRA; a bearer token signed with it is printed at start. DGWS and OIO-IDWS requests are
 * checked in the test federation (NSP_TEST_FEDERATION=true), which trusts the certificate authority
 * of the test identity provider stand-in, made on first start in target/nsp-test-idp with its CRL
 * in the CRA; it also issues the key OIO-IDWS responses are signed with (security.properties).
 */
package dk.lansabex.nsp.accesshandler.launcher;

import dk.nsp.test.idp.vault.LocalCertificateAuthority;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentInfo;
import io.undertow.servlet.api.DeploymentManager;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Properties;
import java.util.logging.Logger;

import javax.naming.InitialContext;

import org.h2.jdbcx.JdbcDataSource;

public class AccessHandlerLauncher {

    private static final Logger LOG = Logger.getLogger(AccessHandlerLauncher.class.getName());
    private static final String TEST_FEDERATION_ROOT = "dk.sosi.seal.pki.SOSITestFederation.root";

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("launcher.port", 8080);

        LauncherKey key = LauncherKey.loadOrCreate(Path.of("target", "launcher", "jtph.p12"));
        LocalCertificateAuthority ca = LocalCertificateAuthority.instance();
        if (System.getProperty(TEST_FEDERATION_ROOT) == null) {
            System.setProperty(TEST_FEDERATION_ROOT, ca.certificateFile().toString());
        }
        ca.keystore("accesshandler-launcher.p12", "CN=Access handler launcher, SERIALNUMBER=CVR:30808460-FID:11882233, O=NSP test // CVR:30808460, C=DK");
        bindCraDatabase(key.getCrlUrl(), LocalCertificateAuthority.CRL_URL);

        DeploymentInfo deployment = Servlets.deployment()
                .setClassLoader(AccessHandlerLauncher.class.getClassLoader())
                .setContextPath("/service")
                .setDeploymentName("service.war")
                .setDisplayName("Protected service")
                .addServlet(Servlets.servlet("caller", CallerServlet.class).addMapping("/*"));
        DeploymentManager manager = Servlets.defaultContainer().addDeployment(deployment);
        manager.deploy();

        Undertow server = Undertow.builder()
                .addHttpListener(port, "localhost")
                .setHandler(Handlers.path(Handlers.redirect("/service")).addPrefixPath("/service", manager.start()))
                .build();
        server.start();

        LOG.info("Access handler launcher listening on http://localhost:" + port + "/service");
        System.out.println("JTP-H bearer token (valid one hour): " + key.issueToken());
        System.out.println("DGWS and OIO-IDWS requests: mvn -q -pl accesshandler-launcher exec:exec@client");
    }

    /** The CRA database (tables crl, revoked, caintermediate), with the given CRLs in it. */
    private static void bindCraDatabase(String... crlUrls) throws Exception {
        System.setProperty("java.naming.factory.initial", LauncherNamingContextFactory.class.getName());

        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:mem:cra;DB_CLOSE_DELAY=-1;MODE=MySQL");
        try (Connection connection = dataSource.getConnection()) {
            try (InputStream schema = AccessHandlerLauncher.class.getClassLoader().getResourceAsStream("drop-create-cra-db.sql")) {
                connection.createStatement().execute(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
            }
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO crl (url, lastmodified, nextupdate) VALUES (?, ?, ?)")) {
                long now = System.currentTimeMillis();
                for (String crlUrl : crlUrls) {
                    insert.setString(1, crlUrl);
                    insert.setLong(2, now);
                    insert.setLong(3, now + 24L * 60 * 60 * 1000);
                    insert.executeUpdate();
                }
            }
        }

        Properties cra = new Properties();
        try (InputStream in = AccessHandlerLauncher.class.getClassLoader().getResourceAsStream("cra.properties")) {
            cra.load(in);
        }
        new InitialContext().bind(cra.getProperty("datasource"), dataSource);
    }
}
