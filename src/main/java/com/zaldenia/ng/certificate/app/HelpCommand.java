/*
 * Prints a fixed usage summary and ignores its arguments. It is also the fallback when no argument
 * names a command.
 */
package com.zaldenia.ng.certificate.app;

public class HelpCommand extends DefaultCommand implements Command {
  
  public HelpCommand(String[] arguments) throws Exception {
    // The superclass still parses the shared options, so a trailing --file with no value throws
    // even here.
    super(arguments);
  }

  @Override
  public void execute() {
    System.out.println("Certificate Management Tool");
    System.out.println("  --help          Show help");
    System.out.println("  --env           Show environment properties");
    System.out.println("  --stores        Show certificate stores");
    System.out.println("  --certificates  Show certificates");
    System.out.println("  --file          Show file");
  }

}
