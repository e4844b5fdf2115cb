package com.zaldenia.ng.certificate.misc;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Reads folders of the current Windows user from the registry through the reg command; it can
 * only run on Windows.
 */
public class RegeditQuery {

  private static final String SHELL_FOLDERS =
      "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders";

  private static final String REG_SZ = "REG_SZ";

  /**
   * Returns the current user's roaming application-data folder (the AppData shell folder).
   */
  public String getCurrentUserPersonalFolderPath() throws Exception {
    // reg prints the value as a line of name, type and data; the folder is whatever follows the
    // REG_SZ type.
    Process process = new ProcessBuilder("reg", "query", SHELL_FOLDERS, "/v", "AppData").start();
    try (BufferedReader reader =
        new BufferedReader(new InputStreamReader(process.getInputStream()))) {
      String line;
      while ((line = reader.readLine()) != null) {
        int index = line.indexOf(REG_SZ);
        if (index != -1) {
          // trim drops the spaces reg puts between the type and the path.
          return line.substring(index + REG_SZ.length()).trim();
        }
      }
    }
    // Reached when no output line names REG_SZ. The exit code of reg is not checked, so a failed
    // query also ends here.
    throw new Exception("AppData folder not found in " + SHELL_FOLDERS);
  }
}
