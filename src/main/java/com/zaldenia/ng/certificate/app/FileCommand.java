package com.zaldenia.ng.certificate.app;

import com.zaldenia.ng.certificate.Certificate;
import com.zaldenia.ng.certificate.store.CertificateStore;
import com.zaldenia.ng.certificate.store.CertificateStoreFactory;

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
    // Prints the --file value (null when absent) before every certificate of every store.
    CertificateStoreFactory factory = CertificateStoreFactory.getInstance(true);
    List<CertificateStore> stores = factory.getStores();
    for (CertificateStore store : stores) {
      List<Certificate> certificates = store.getCertificates();
      for (Certificate certificate : certificates) {
        System.out.println("===> FILE: " + getFile());
        System.out.println(certificate.getX509Certificate());
      }
    }
  }

}
