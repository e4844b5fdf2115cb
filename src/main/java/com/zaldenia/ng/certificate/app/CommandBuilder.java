package com.zaldenia.ng.certificate.app;

public class CommandBuilder {

  private String command = null;

  /**
   * Scans arguments left to right and builds the command for the first one that names a command;
   * later command flags are ignored. Returns null when none matches.
   */
  public static Command build(String[] arguments) throws Exception {
    Command command = null;
    for (String argument : arguments) {
      if (argument.equals("--" + Command.Name.help.name())) {
        command = new HelpCommand(arguments);
      } else if (argument.equals("--" + Command.Name.env.name())) {
        command = new EnvCommand(arguments);
      } else if (argument.equals("--" + Command.Name.certificates.name())) {
        command = new CertificatesCommand(arguments);
      } else if (argument.equals("--" + Command.Name.stores.name())) {
        command = new StoresCommand(arguments);
      } else if (argument.equals("--" + Command.Name.show.name())) {
        command = new ShowCommand(arguments);
      } else if (argument.equals("--" + Command.Name.file.name())) {
        command = new FileCommand(arguments);
      } else if (argument.equals("--" + Command.Name.firefox.name())) {
        command = new FirefoxCommand(arguments);
      } 
      if (command != null) return command;
    }
    return null;
  }

  /**
   * @return the command
   */
  public String getCommand() {
    return command;
  }

  /**
   * @param command the command to set
   */
  public void setCommand(String command) {
    this.command = command;
  }

}
