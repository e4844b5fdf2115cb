/*
 * A command whose execute writes out every system property of the running JVM; the constructor
 * only hands its arguments to DefaultCommand.
 */
package com.zaldenia.ng.certificate.app;

import java.util.Properties;

public class EnvCommand extends DefaultCommand implements Command {

  public EnvCommand(String[] arguments) throws Exception {
    super(arguments);
  }

  @Override
  public void execute() throws Exception {
    // Prints the JVM's system properties, one name=value a line.
    Properties properties = System.getProperties();
    // stringPropertyNames gives only String keys and values, in no fixed order, so the printed
    // order can differ between runs.
    for (String name : properties.stringPropertyNames()) {
      System.out.println(name + "=" + properties.getProperty(name));
    }
  }

}
