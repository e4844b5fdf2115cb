/*
 * Base for the app's commands. The constructor scans the whole argument list once for the shared
 * options, and subclasses read them and the raw arguments through getters. Options are matched
 * wherever they appear, before or after the command flag, and unknown tokens are ignored.
 */
package com.zaldenia.ng.certificate.app;

public abstract class DefaultCommand implements Command {
  
  private String[] arguments = null;
  private String password = null;
  private String file = null;
  private boolean validate = false; // Validate certificates
  private boolean showCertificates = false; // Show certificates
  
  public DefaultCommand(String[] arguments) throws Exception {
    this.arguments = arguments;
    int i, j;
    for (i = 0, j = arguments.length; i < j; i++) {
      if (arguments[i].equals("--password") || arguments[i].equals("-p")) {
        // A value-taking option as the last argument has nothing to read, so the command fails to
        // build; for example, the arguments --show --file throw here.
        if (i + 1 >= j) throw new Exception("Syntax error");
        // The value is read but not skipped, so it is checked as a flag on the next pass as well.
        // For example, -p -v sets the password to -v and also turns validation on, and a repeated
        // option keeps its last value.
        password = arguments[i + 1];
      } else if (arguments[i].equals("--file") || arguments[i].equals("-f")) {
        if (i + 1 >= j) throw new Exception("Syntax error");
        file = arguments[i + 1];
      } 
      if (arguments[i].equals("--validate") || arguments[i].equals("-v")) {
        this.validate = true;
      }
      if (arguments[i].equals("--show-certificates") || arguments[i].equals("-s")) {
        this.showCertificates = true;
      } 
    }
  }
  
  public String[] getArguments() {
    return this.arguments;
  }
  
  public String getPassword() {
    return this.password;
  }
  
  public String getFile() {
    return this.file;
  }
  
  public boolean getValidate() {
    return this.validate;
  }
  
  public boolean getShowCertificates() {
    return this.showCertificates;
  }
  
}
