/*
 * Owns the app's edition state and its shared dialogs. The constructor creates the preferences,
 * derives the licensed flag from the stored key and fills the bindable title and status line
 * texts; entering a valid key updates all three. Other code gates actions through processIfAllowed
 * or processIfAllowedElseInfo, which recheck the stored key on every call. It also uses the helper
 * dialogs, each styled with the theme and window icon.
 */
package ch.evvero.pm.anamorphit;

import java.util.Optional;

import javafx.application.HostServices;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

public class AppVersion {

  private static final String APP_NAME = "AnaMorph-It";
  private static final String APP_PLUS = "plus";
  private static final String APP_LITE = "lite";
  private static final String VERSION = "V1.2.0";
  private static final String SUBTITLE = AppLang.getString("app.subtitle");
  private static final String WEB = "www.anamorph-demo.example";
  private static final String AUTHOR = "Jane Doe © 2020";
  private static final String LICENSE = "https://shop.anamorph-demo.example/de/produkte/anamorphit-lizenz-4523.html";

  /**
   * Public properties that views can bind to; refreshTitle is the only code here that sets them.
   */
  public SimpleStringProperty title = new SimpleStringProperty();
  public SimpleStringProperty statusLine = new SimpleStringProperty();

  private SimpleBooleanProperty licensed = new SimpleBooleanProperty();

  private String theme;
  private AppPreferences prefs;


  public AppVersion(String theme) {
    this.theme = theme;
    // Must run before isLicensed, which reads the key through prefs.
    prefs = AppPreferences.create(APP_NAME);
    licensed.set(isLicensed());
    refreshTitle();
  }

  private void refreshTitle() {
    title.set(getTitle());
    statusLine.set(getStatusLine());

  }

  public AppPreferences getPreferences() {
    return prefs;
  }

  private String getAppName() {
    if (isLicensed())
      return APP_NAME + " " + APP_PLUS;
    else
      return APP_NAME + " " + APP_LITE;
  }

  /**
   * Always names the plus edition whatever the stored key is; the printable template uses it.
   */
  public static String getStatusLineLicensed() {
    return APP_NAME + " " + APP_PLUS + " " + VERSION + ", " + SUBTITLE + ", " + WEB;
  }

  private String getStatusLine() {
    return getTitle() + ", " + SUBTITLE + ", " + WEB;
  }

  private String getTitle() {
    return getAppName() + " " + VERSION;
  }

  private final boolean isLicensed() {
    return check(prefs.getLicenseKey());
  }

  // A key is valid when its first hex digit equals the remaining number modulo 17
  public static boolean check(String licenseKey) {

    // Any failure is caught and yields false, such as a null, empty or one-character key or a
    // non-numeric tail. A remainder of 16 or a negative one can never equal a single hex digit, so
    // such numbers never pass.
    try {
      int prefix = Integer.parseInt(licenseKey.substring(0, 1), 16);
      int number = Integer.parseInt(licenseKey.substring(1));

      return  (number % 17) == prefix;

    }
    catch (Exception e) {
      return false;
    }
  }

  void showInformationDialog(HostServices hostServices) {


    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
    alert.setTitle(AppLang.getString("info.title"));
    alert.setHeaderText(getTitle() + "\n" + SUBTITLE);
    alert.setContentText( WEB + "\n" + AUTHOR + "\n\nJava Version: " + SystemInfo.javaVersion() +
                                                  "\nJavaFX Version: " + SystemInfo.javafxVersion() +
                                                  "\n" + AppLang.getString("settings.title") + ": \n" + prefs.getSettingsFile());
    alert.setGraphic(new ImageView(this.getLargeIcon()));

    setThemeAndIcon(alert.getDialogPane());

    ButtonType buttonLicense = new ButtonType("Upgrade");
    ButtonType buttonOk = new ButtonType("Ok");

    // Licensed users see only Ok; others also get Upgrade, which opens the license page through
    // hostServices.
    if (isLicensed())
       alert.getButtonTypes().setAll(buttonOk);
    else
       alert.getButtonTypes().setAll(buttonLicense, buttonOk);


    Optional<ButtonType> result = alert.showAndWait();
    // Only Upgrade triggers an action; Ok just closes the dialog.
    if (result.get() == buttonLicense) {
        hostServices.showDocument(LICENSE);
    } else if (result.get() == buttonOk) {

    }

  }

  public TextInputDialog namingDialog() {
    // Returned unshown, so the caller decides when to show it and how to read the entered name.
    TextInputDialog dialog = new TextInputDialog("");
    dialog.setTitle(AppLang.getString("naming.title"));
    dialog.setHeaderText(AppLang.getString("naming.header"));
    dialog.setContentText(AppLang.getString("naming.prompt"));

    setThemeAndIcon(dialog.getDialogPane());

    return dialog;
  }


  void showUnlicensedDialog() {
    Alert alert = new Alert(Alert.AlertType.INFORMATION);
    alert.setTitle(AppLang.getString("unlicensed.title"));
    alert.setHeaderText(AppLang.getString("unlicensed.hint"));
    alert.setContentText(AppLang.getString("unlicensed.prompt"));
    alert.setHeight(400d);
    alert.setGraphic(new ImageView(this.getLargeIcon()));

    setThemeAndIcon(alert.getDialogPane());

    alert.showAndWait();
}

  void enterLicenseKeyDialog() {
      TextInputDialog dialog = new TextInputDialog("");
      dialog.setTitle(AppLang.getString("licensekey.title"));
      dialog.setHeaderText(AppLang.getString("licensekey.header"));
      dialog.setContentText(AppLang.getString("licensekey.prompt"));

      setThemeAndIcon(dialog.getDialogPane());
      Optional<String> result = dialog.showAndWait();
      // A rejected key is never stored, so the previous key and edition stay in force; an accepted
      // key is saved, and then licensed and the texts are recomputed from the stored value.
      if (result.isPresent()) {
        if (AppVersion.check(result.get())) {
          prefs.setLicenseKey(result.get());
          licensed.set(isLicensed());
          refreshTitle();
        }
        else {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle(AppLang.getString("licensekey.title"));
            alert.setHeaderText(AppLang.getString("licensekey.error"));
            setThemeAndIcon(alert.getDialogPane());
            alert.showAndWait();
        }
      }
  }



  public SimpleBooleanProperty getLicensed() {
    return licensed;
  }

  /* Helper to initialize a new Image */
  public Image getIcon() {
      // Each call loads a new Image from the classpath root.
      return new Image(getClass().getResource("/app-icon.png").toExternalForm());
  }

  public Image getLargeIcon() {
    return new Image(getClass().getResource("/app-icon@3x.png").toExternalForm());
  }

  /**
   * Both gates read the key from the preferences each time instead of the licensed property; this
   * one shows the unlicensed notice when the key fails, while processIfAllowed silently skips the
   * action.
   */
  public void processIfAllowedElseInfo(Runnable r) {
    if (isLicensed()) r.run();
    else showUnlicensedDialog();
  }

  public void processIfAllowed(Runnable r) {
    if (isLicensed()) r.run();
  }

  /**
   * The pane is already inside its dialog's window before it is shown, so the cast and the icon
   * addition work at setup time.
   */
  private void setThemeAndIcon(DialogPane pane) {
    pane.getStylesheets().add(theme);
    Stage stage = (Stage) pane.getScene().getWindow();
    stage.getIcons().add(this.getIcon());
  }

}
