/*
 * Drives the command-line tool end to end through Fixtures.run, which calls Application.main and
 * returns what it printed, and checks the text of each command. Key stores and exported
 * certificates are made with keytool in one temporary folder shared by the whole class. Only the
 * --stores and --file tests carry an @Order; under OrderAnnotation the unannotated tests run after
 * them.
 */
package com.zaldenia.ng.certificate.app;

import static com.zaldenia.ng.certificate.Fixtures.PASSWORD;
import static com.zaldenia.ng.certificate.Fixtures.pkcs12;
import static com.zaldenia.ng.certificate.Fixtures.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldenia.ng.certificate.Fixtures;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The commands, run through Application. The stores are singletons for the JVM and a PKCS12 store
 * that fails to load keeps its last list, so --stores' failing cases run first.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ApplicationTest {

  /**
   * Heading that every usage text is expected to begin with.
   */
  private static final String USAGE = "Certificate Management Tool";

  /**
   * Static, so one folder serves every test of the class; JUnit deletes it after the last one.
   */
  @TempDir
  static File dir;

  /**
   * answerPinDialogs returns at once when the answering thread is already running, so each test
   * class in the same JVM can call it safely before any command opens a PIN dialog.
   */
  @BeforeAll
  static void answerPinDialogs() {
    Fixtures.answerPinDialogs();
  }

  @Test
  void helpPrintsTheUsageAndAnUnknownFlagIsASyntaxError() throws Exception {
    String help = run("--help");
    assertTrue(help.startsWith(USAGE), help);
    assertFalse(help.contains("Syntax error"));

    // An unknown flag is expected to print Syntax error on its own line, followed by the same
    // usage text.
    String unknown = run("--unknown");
    assertTrue(unknown.startsWith("Syntax error" + System.lineSeparator() + USAGE), unknown);
  }

  @Test
  void envPrintsTheSystemProperties() throws Exception {
    assertTrue(run("--env").contains("os.name=" + System.getProperty("os.name")));
  }

  @Test
  void showParsesPemAndDerFiles() throws Exception {
    // Without -rfc keytool exports binary DER, so the -v pass, which only adds verbosity, yields
    // the DER file while -rfc yields PEM text; the flag also names each file.
    File store = pkcs12(dir, "show", "CN=Show Test, C=ES");
    for (String format : new String[] { "-rfc", "-v" }) {
      File file = new File(dir, "show" + format);
      Fixtures.exec(Fixtures.keytool(), "-exportcert", "-alias", Fixtures.ALIAS, "-keystore", store.getPath(),
          "-storepass", PASSWORD, "-file", file.getPath(), format);
      assertTrue(run("--show", file.getPath()).contains("Subject: CN=Show Test, C=ES"), format);
    }

    String missing = new File(dir, "missing.pem").getPath();
    // A missing file is expected to surface as a RuntimeException whose cause holds the not-found
    // message, hence getCause.
    Exception e = assertThrows(RuntimeException.class, () -> run("--show", missing));
    assertEquals(missing + " not found.", e.getCause().getMessage());
  }

  @Test
  @Order(1)
  void storesListThePkcs12FileThatOpens() throws Exception {
    // expired starts two years back with 365 days of validity, so it ran out about a year before
    // the test.
    String good = pkcs12(dir, "good", "CN=Stores Test, C=ES").getPath();
    String expired = pkcs12(dir, "expired", "CN=Expired Test, C=ES", "-startdate", "-2y").getPath();
    String none = "Name: PKCS12, Certificates: 0";

    // Wrong password, absent file, and the expired file with -v are each expected to show an empty
    // PKCS12 store.
    assertTrue(run("--stores", "-f", good, "-p", "wrong").contains(none));
    assertTrue(run("--stores", "-f", new File(dir, "absent.p12").getPath(), "-p", PASSWORD).contains(none));
    assertTrue(run("--stores", "-f", expired, "-p", PASSWORD, "-v").contains(none));

    // With -s the output is expected to carry the file's path and the certificate's subject.
    String listed = run("--stores", "-f", good, "-p", PASSWORD, "-s");
    assertTrue(listed.contains("Name: PKCS12, Certificates: 1, Path: " + good), listed);
    assertTrue(listed.contains("CN=Stores Test"), listed);
    assertTrue(run("--stores", "-f", expired, "-p", PASSWORD).contains("Name: PKCS12, Certificates: 1"));
  }

  @Test
  @Order(2)
  void fileListsTheCertificateOfThePkcs12File() throws Exception {
    // keytool -importcert then adds the CA as a trusted certificate entry under alias ca beside
    // the key entry me, so the file holds two entries but one key certificate.
    String file = pkcs12(dir, "file", "CN=File Test, C=ES").getPath();
    // A CA certificate entry beside the key entry is not the key's certificate.
    String ca = new File(dir, "ca.crt").getPath();
    Fixtures.exec(Fixtures.keytool(), "-exportcert", "-alias", Fixtures.ALIAS, "-keystore",
        pkcs12(dir, "ca", "CN=File CA, C=ES").getPath(), "-storepass", PASSWORD, "-file", ca);
    Fixtures.exec(Fixtures.keytool(), "-importcert", "-noprompt", "-alias", "ca", "-file", ca, "-keystore", file,
        "-storepass", PASSWORD);
    String output = run("--file", file, "-p", PASSWORD);
    // The certificate is expected after the file's header, which opens that file's listing.
    int header = output.indexOf("===> FILE: " + file);
    assertTrue(header >= 0, output);
    assertTrue(output.indexOf("CN=File Test") > header, output);
  }
}
