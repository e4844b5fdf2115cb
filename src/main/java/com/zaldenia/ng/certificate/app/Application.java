/*
 * Entry point that turns the command-line arguments into a Command through CommandBuilder and runs
 * it. When no argument names a command, it falls back to help.
 */
package com.zaldenia.ng.certificate.app;

public class Application {

  private String[] arguments = null;

  public static void main(String[] args) {
    Application application = new Application(args);
    try {
      application.execute();
    } catch (Exception e) {
      // Checked failures from building or running a command end the program as an unchecked
      // RuntimeException. One example is a trailing --password with no value.
      throw new RuntimeException(e);
    }
  }

  public Application(String[] arguments) {
    this.arguments = arguments;
  }

  private void execute() throws Exception {
    Command command = CommandBuilder.build(this.arguments);
    if (command == null) {
      System.out.println("Syntax error");
      // Help gets the same arguments, so its constructor parses the shared options again.
      command = new HelpCommand(this.arguments);
    }
    command.execute();
  }
}
