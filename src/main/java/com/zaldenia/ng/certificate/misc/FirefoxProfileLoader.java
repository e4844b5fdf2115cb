/*
 * Finds the Firefox profiles directory for the running operating system and parses its
 * profiles.ini into FirefoxProfile objects, keyed by section number, during construction. The
 * parser reads line by line as a small state machine: section headers switch the state, and key
 * lines are applied only inside profile sections. Afterwards the map, the current profile and the
 * directory are read through getters, and parsing does not run again.
 */
package com.zaldenia.ng.certificate.misc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirefoxProfileLoader {
  
  private static final Logger logger = LoggerFactory.getLogger(FirefoxProfileLoader.class);
  
  /**
   * Keys are the numbers from the [ProfileN] headers, not the read order, so gaps are possible,
   * and HashMap iteration order is not guaranteed.
   */
  private Map<Integer, FirefoxProfile> profiles = new HashMap<Integer, FirefoxProfile>();
  private FirefoxProfile currentProfile = null;
  /**
   * Ends with a path separator, so profiles.ini can be appended directly.
   */
  private String profilesHome = null;
  
  public FirefoxProfileLoader() throws Exception {
    
    String userHome = System.getProperty("user.home");
    if (OS.isLinux()) {
      profilesHome = userHome + "/.mozilla/firefox/";
    } else if (OS.isMac()) {
      profilesHome = userHome + "/Library/Application Support/Firefox/";
    } else if (OS.isWindows()) {
      // On Windows the base folder comes from RegeditQuery instead of the user.home property.
      RegeditQuery rq = new RegeditQuery();
      String userAppData = rq.getCurrentUserPersonalFolderPath();
      profilesHome = userAppData + "\\Mozilla\\Firefox\\";
    } else {
      throw new Exception("Unknown Operating System " + OS.getOS());
    }
    parseProfiles(profilesHome);
  }
  
  private static enum ParserState {
    unk, // Nothing or unknown
    general, // [General] 
    profile // [Profile0], [Profile1]
  }
  
  private void parseProfiles(String profilesHome) throws Exception {
    String profilesIniPath = profilesHome + "profiles.ini";
    File profilesConfig = new File(profilesIniPath);
    // A missing file is logged and thrown, so construction fails.
    if (!profilesConfig.exists()) {
      logger.error("Firefox profiles.ini not found at " + profilesIniPath);
      throw new Exception("Firefox profiles.ini not found at " + profilesIniPath);
    }
    ParserState state = ParserState.unk;
    try (BufferedReader br = new BufferedReader(new FileReader(profilesConfig))) {
      String line = "";
      // Stays -1 until the first profile header; lines before that header are never in the profile
      // state, so this value is not used as a key.
      int profileIndex = -1;
      while ((line = br.readLine()) != null) {
        int beginIndex, endIndex;
        // "[General]" must match the whole line, while any line containing "[Profile" starts a
        // profile section. Its number lies between "[Profile" and the first "]": "[Profile2]"
        // gives 2, and a non-numeric one throws NumberFormatException. Any other section, such
        // as [Install...], is unknown.
        if (line.equals("[General]")) {
          state = ParserState.general;
          continue;
        } else if (line.contains("[Profile")) {
          state = ParserState.profile;
          beginIndex = line.indexOf("[Profile") + "[Profile".length();
          endIndex = line.indexOf("]");
          profileIndex = Integer.parseInt(line.substring(beginIndex, endIndex));
          continue;
        } else if (line.startsWith("[")) {
          state = ParserState.unk;
          continue;
        }
        switch (state) {
        case profile :
          // A profile is created on the first line read inside its section, even a blank one, so a
          // header followed directly by another header adds no entry.
          FirefoxProfile profile = profiles.get(profileIndex);
          if (profile == null) {
            profile = new FirefoxProfile(); 
            profiles.put(profileIndex, profile);
            // The first profile is current until a profile with a Default line is read.
            if (currentProfile == null) {
              currentProfile = profile;
            }
          }
          // Each line goes to the first key it contains, checked in the order Name, Path,
          // IsRelative, Default. The value starts one character past the key to skip the equals
          // sign, so Path=abc.default sets the path to abc.default.
          if (line.contains("Name")) {
            beginIndex = line.indexOf("Name") + "Name".length() + 1;
            profile.setName(line.substring(beginIndex));
          } else if (line.contains("Path")) {
            beginIndex = line.indexOf("Path") + "Path".length() + 1;
            profile.setPath(line.substring(beginIndex));
          } else if (line.contains("IsRelative")) {
            beginIndex = line.indexOf("IsRelative") + "IsRelative".length() + 1;
            String isRelative = line.substring(beginIndex);
            // Only the exact text 1 counts as true; IsRelative=0 or any other value gives false.
            profile.setRelative(isRelative.equals("1"));
          } else if (line.contains("Default")) {
             beginIndex = line.indexOf("Default") + "Default".length() + 1;
             String lastSelected = line.substring(beginIndex);
             profile.setLastSelected(lastSelected.equals("1"));
             // currentProfile is the last profile with a Default line, whatever its value, or
             // the first profile if none has one.
             currentProfile = profile;
          }
          break;  
        // Lines in [General] and in unknown sections are read and dropped.
        case general :
        default : 
        }
      }
    }
  }
  
  /**
   * Null when profiles.ini has no profile section containing any line.
   */
  public FirefoxProfile getCurrentProfile() throws Exception {
    return currentProfile;
  }
  
  /**
   * Returns the loader's own map, so changes made by a caller are seen by later calls.
   */
  public Map<Integer, FirefoxProfile> getProfiles() {
    return profiles;
  }
  
  public String getProfilesHome () {
    return this.profilesHome;
  }
}
