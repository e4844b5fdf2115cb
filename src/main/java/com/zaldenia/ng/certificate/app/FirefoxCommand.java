/*
 * Handles --firefox. With --show-certificates or -s it prints the Firefox store's info. Otherwise,
 * with --show-libraries, it reports the loaded NSS3 and NSPR4 native library versions, checks each
 * against a minimum and runs an installation check. If both flags are given, the store branch
 * wins; with neither, nothing is printed.
 */
package com.zaldenia.ng.certificate.app;

import com.zaldenia.ng.certificate.store.FirefoxCertificateStore;
import com.zaldenia.ng.certificate.store.nss.Nspr4Library;
import com.zaldenia.ng.certificate.store.nss.Nss3Library;

public class FirefoxCommand extends DefaultCommand implements Command {
  
  private boolean showNssInfo = false;
  private boolean showLibraries = false;
  
  public FirefoxCommand(String[] arguments) throws Exception {
    super(arguments);
    // Looks for the two Firefox-only flags; the superclass has already parsed the shared options
    // from the same arguments.
    for (int i = 0, j = arguments.length; i < j; i++) {
      if (arguments[i].equals("--show-nssinfo")) {
        this.showNssInfo = true;
      } else if (arguments[i].equals("--show-libraries")) {
        this.showLibraries = true;
      }
    }
  }

  /* (non-Javadoc)
   * @see com.zaldenia.ng.certificate.app.Command#execute()
   */
  @Override
  public void execute() throws Exception {
    if (getShowCertificates()) {
      // The --show-nssinfo flag is passed only to the store's getInstance and has no effect in the
      // library branch.
      FirefoxCertificateStore store = FirefoxCertificateStore.getInstance(this.showNssInfo);
      String info = store.getInfo();
      System.out.println(info);
    } else if (this.showLibraries) {
      Nss3Library nss3Library = Nss3Library.load();
      String nss3Version = nss3Library.getVersion();
      // A version below the minimum prints an error but does not stop the checks that follow.
      if (!nss3Library.compliesVersionRequired("3.12")) {
        System.out.println("ERROR: NSS3 Version must be >= 3.12");
      } else {
        System.out.println("NSS3 Version: " + nss3Version);
      }
      System.out.print("Checking NSS3 installation ... ");
      // The installation check uses the reported version whether or not it met the minimum.
      boolean checkResult = nss3Library.versionCheck(nss3Version);
      System.out.println(checkResult ? "Ok" : "ERROR");
      
      Nspr4Library nspr4Library = Nspr4Library.load();
      String nspr4Version = nspr4Library.getVersion();
      if (!nspr4Library.compliesVersionRequired("4.7")) {
        System.out.println("ERROR: NSPR4 Version must be >= 4.7");
      } else {
        System.out.println("NSPR4 Version: " + nspr4Version);
      }
      System.out.print("Checking NSPR4 installation ... ");
      checkResult = nspr4Library.versionCheck(nspr4Version);
      System.out.println(checkResult ? "Ok" : "ERROR");
    }
  }

}
