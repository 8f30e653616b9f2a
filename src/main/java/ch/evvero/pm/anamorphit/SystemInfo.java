/*
 * Reads the Java and JavaFX versions from system properties, null if unset.
 */
package ch.evvero.pm.anamorphit;

public class SystemInfo {

  public static String javaVersion() {
    return System.getProperty("java.version");
  }

  public static String javafxVersion() {
    return System.getProperty("javafx.version");
  }

}
