package com.zaldenia.ng.certificate.app;

public interface Command {
  
  /**
   * Most names, prefixed with "--", are the flags CommandBuilder matches.
   */
  public static enum Name {
    help, // Show Help
    env, // Show Environment
    stores, // Show Certificate Stores  
    certificates, // Show Certificates
    show, // Show one certificate
    file, // Load from PKCS12 file
    firefox, // Firefox Store
  }
  
  public void execute() throws Exception;
}
