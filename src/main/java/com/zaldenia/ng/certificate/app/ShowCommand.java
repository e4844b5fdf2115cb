/*
 * Handles --show: it takes a file path from the arguments, parses that file as one X.509
 * certificate and prints the certificate's text form.
 */
package com.zaldenia.ng.certificate.app;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class ShowCommand extends DefaultCommand implements Command {
  
  public ShowCommand(String[] arguments) throws Exception {
    super(arguments);
  }

  /* (non-Javadoc)
   * @see com.zaldenia.ng.certificate.app.Command#execute()
   */
  @Override
  public void execute() throws Exception {
    File certFile = null;
    // Every argument without -- counts as a path and must exist, and the last such argument is the
    // one read. Short flags and option values count too, so --show -p pw cert.pem requires files
    // named -p and pw.
    for (String argument : getArguments()) {
      // Ignore --commands
      if (argument.indexOf("--") != -1) continue;
      // The test finds -- anywhere in the token, so a path such as a--b.pem is skipped as well.
      String filename = argument;
      certFile = new File(filename);
      if (!certFile.exists()) {
        throw new Exception(filename + " not found.");
      }
    }
    if (certFile == null) {
      throw new Exception("Syntax error: --show filename");
    }
    byte[] encodedData = Files.readAllBytes(Paths.get(certFile.getAbsolutePath()));
    InputStream in = new ByteArrayInputStream(encodedData);
    // CertificateFactory accepts DER or PEM input, and only the first certificate in the file is
    // read.
    CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
    X509Certificate cert = (X509Certificate)certFactory.generateCertificate(in);
    System.out.println(cert);
  }

}
