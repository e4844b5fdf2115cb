/*
 * Mutable holder for one profile section of Firefox's profiles.ini, filled setter by setter as
 * FirefoxProfileLoader reads the section's Name, Path, IsRelative and Default lines. Fields
 * missing from the section keep null or false.
 */
package com.zaldenia.ng.certificate.misc;

public class FirefoxProfile {

  private String name;
  private String path;
  private boolean relative;
  private boolean lastSelected;
  
  public void setName(String name) {
    this.name = name;
  }
  
  public void setPath(String path) {
    this.path = path;
  }
  
  public void setRelative(boolean relative) {
    this.relative = relative;
  }
  
  public void setLastSelected(boolean lastSelected) {
    this.lastSelected = lastSelected;
  }
  
  public String getName() {
    return this.name;
  }
  
  public String getPath() {
    return this.path;
  }
  
  public boolean isRelative() {
    return this.relative;
  }
  
  public boolean isLastSelected () {
    return this.lastSelected;
  }
}
