/*
 * Prints a banner and the info of each store from the factory. Any PKCS12 store first gets the
 * --password, --file and --validate options. Certificates are loaded and printed in full only with
 * --show-certificates or -s, each under its own separator.
 */
package com.zaldenia.ng.certificate.app;

import com.zaldenia.ng.certificate.Certificate;
import com.zaldenia.ng.certificate.store.CertificateStore;
import com.zaldenia.ng.certificate.store.CertificateStoreFactory;
import com.zaldenia.ng.certificate.store.PKCS12CertificateStore;

import java.util.List;

public class StoresCommand extends DefaultCommand implements Command {
  
  public StoresCommand(String[] arguments) throws Exception {
    super(arguments);
  }

  @Override
  public void execute() throws Exception {
    // Passes false to getInstance, where the certificates and file commands pass true.
    CertificateStoreFactory factory = CertificateStoreFactory.getInstance(false);
    List<CertificateStore> stores = factory.getStores();
    for (CertificateStore store : stores) {
      if (store instanceof PKCS12CertificateStore) {
        PKCS12CertificateStore pkcs12Store = (PKCS12CertificateStore)store;
        pkcs12Store.setPassword(getPassword());
        pkcs12Store.setPath(getFile());
        // Validation is skipped unless --validate or -v was given.
        pkcs12Store.setSkipValidation(!getValidate());
      }
      System.out.println("======================= STORE =======================");
      System.out.println(store.getInfo());
      if (getShowCertificates()) {
        List<Certificate> certificates = store.getCertificates();
        for (Certificate certificate : certificates) {
          System.out.println("-------------------- CERTIFICATE ---------------------");
          System.out.println(certificate.getX509Certificate());
        }
      }
    }
  }

}
