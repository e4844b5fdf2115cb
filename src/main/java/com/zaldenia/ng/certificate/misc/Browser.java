package com.zaldenia.ng.certificate.misc;

public class Browser {

  private String browserUserAgent = null;

  /**
   * The browser instance
   */
  private static Browser browser;

  /**
   * Constructor
   */
  private Browser() {

  }

  /**
   * Returns the singleton instance.
   * 
   * @return
   */
  public static Browser getInstance() {
    // Created on the first call. The user agent lives on this shared instance, so setUserAgent
    // affects every caller.
    if (browser == null) {
      browser = new Browser();
    }

    return browser;
  }

  /**
   * Checks if the current browser is internet explorer
   * 
   * @return
   */
  public boolean isIExplorer() {

    // Case-insensitive substring match on "explorer" or "msie"; false until a user agent is set.
    return (this.browserUserAgent != null && (this.browserUserAgent
        .toLowerCase().indexOf("explorer") > -1 || this.browserUserAgent
        .toLowerCase().indexOf("msie") > -1));
  }
  
  /**
   * Checks if the current browser is firefox
   * 
   * @return
   */
  public boolean isFirefox() {

    return (this.browserUserAgent != null && this.browserUserAgent
        .toLowerCase().indexOf("firefox") > -1);
  }

  public void setUserAgent(String browserUserAgent) {

    this.browserUserAgent = browserUserAgent;
  }

  public String getUserAgent() {

    return this.browserUserAgent;
  }
}
