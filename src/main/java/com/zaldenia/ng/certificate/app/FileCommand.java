/*
 * Prints the full X.509 text of the certificates in every store the factory returns. Before
 * reading, any PKCS12 store is given the password and file from --password and --file.
 */
package com.zaldenia.ng.certificate.app;

import com.zaldenia.ng.certificate.Certificate;
import com.zaldenia.ng.certificate.store.CertificateStore;
import com.zaldenia.ng.certificate.store.CertificateStoreFactory;
import com.zaldenia.ng.certificate.store.PKCS12CertificateStore;

import java.util.List;

public class FileCommand extends DefaultCommand implements Command {
  
  public FileCommand(String[] arguments) throws Exception {
    super(arguments);
  }

  /* (non-Javadoc)
   * @see com.zaldenia.ng.certificate.app.Command#execute()
   */
  @Override
  public void execute() throws Exception {
    // The PKCS12 store reads --file; its value is printed before every certificate of every store.
    CertificateStoreFactory factory = CertificateStoreFactory.getInstance(true);
    List<CertificateStore> stores = factory.getStores();
    for (CertificateStore store : stores) {
      // Only PKCS12 stores receive the options; other stores are read as the factory built them.
      if (store instanceof PKCS12CertificateStore) {
        PKCS12CertificateStore pkcs12Store = (PKCS12CertificateStore)store;
        // Options that were not given reach the store as null.
        pkcs12Store.setPassword(getPassword());
        pkcs12Store.setPath(getFile());
        // Validation runs only when --validate or -v was given; otherwise it is skipped.
        pkcs12Store.setSkipValidation(!getValidate());
      }
      List<Certificate> certificates = store.getCertificates();
      for (Certificate certificate : certificates) {
        System.out.println("===> FILE: " + getFile());
        System.out.println(certificate.getX509Certificate());
      }
    }
  }

}
