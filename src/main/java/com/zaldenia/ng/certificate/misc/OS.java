package com.zaldenia.ng.certificate.misc;

/**
 * Operating system and architecture of the running JVM, read from the os.name and os.arch system
 * properties.
 */
public class OS {

  /**
   * Platform keys of the native library lists.
   */
  public static enum Names {
    Linux_x86_32,
    Linux_x86_64,
    Win9x_x86_32,
    Win9x_x86_64
  }

  public static String getOS() {
    return System.getProperty("os.name");
  }

  /**
   * Each check matches the start of os.name ignoring case, so names like "Windows 10" or "Mac OS
   * X" count.
   */
  public static boolean isLinux() {
    return getOS().toLowerCase().startsWith("linux");
  }

  public static boolean isMac() {
    return getOS().toLowerCase().startsWith("mac");
  }

  public static boolean isWindows() {
    return getOS().toLowerCase().startsWith("windows");
  }

  public static boolean isWindowsSystem() {
    return isWindows();
  }

  /**
   * True when the running JVM is 64-bit (amd64, x86_64, aarch64...); a 32-bit Java on a 64-bit
   * system reports a 32-bit os.arch.
   */
  public static boolean is64BitsArch() {
    // An os.arch such as "x86" or "i386" holds no "64" and gives false.
    return System.getProperty("os.arch").contains("64");
  }
}
