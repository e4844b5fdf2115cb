/*
 * Lists each certificate store the factory returns: the store's info line, then the pretty name of
 * each of its certificates, indented two spaces. No password, file or validation option is set on
 * any store here, unlike the stores and file commands.
 */
package com.zaldenia.ng.certificate.app;

import com.zaldenia.ng.certificate.Certificate;
import com.zaldenia.ng.certificate.store.CertificateStore;
import com.zaldenia.ng.certificate.store.CertificateStoreFactory;

import java.util.List;

public class CertificatesCommand extends DefaultCommand implements Command {
  
  public CertificatesCommand(String[] arguments) throws Exception {
    super(arguments);
  }

  @Override
  public void execute() throws Exception {
    CertificateStoreFactory factory = CertificateStoreFactory.getInstance(true);
    List<CertificateStore> stores = factory.getStores();
    for (CertificateStore store : stores) {
      System.out.println(store.getInfo());
      List<Certificate> certificates = store.getCertificates();
      for (Certificate certificate : certificates) {
        System.out.println("  " + certificate.getPrettyName());
      }
    }
  }

}
