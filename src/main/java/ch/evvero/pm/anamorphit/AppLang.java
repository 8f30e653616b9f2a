/*
 * Returns the app's localized texts from the lang resource bundle, which is loaded once when the
 * class is initialized.
 */
package ch.evvero.pm.anamorphit;

import java.util.ResourceBundle;

public class AppLang {

 private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("lang");

 public static String getString(String key) {
     return RESOURCE_BUNDLE.getString(key);
 }

}
