/*
 * Shows a modal dialog for editing three numeric morph settings: image size, maximum angle and
 * minimum radius. The fields are prefilled from the stored preferences, and each default is shown
 * beside its field. On OK the result converter packs the field values into a Results holder, and
 * each value is written back through the preferences. Cancel or closing leaves them unchanged. An
 * icon and a stylesheet are applied when supplied.
 */
package ch.evvero.pm.anamorphit;

import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.util.converter.IntegerStringConverter;

public class AppPreferencesDlg  {

  private AppPreferences prefs;
  private Image icon;
  private String theme;

  public AppPreferencesDlg(AppPreferences prefs) {
    this.prefs = prefs;
  }

  /**
   * Icon and theme may be null; showDialog then skips them.
   */
  public AppPreferencesDlg(AppPreferences prefs, Image icon,  String theme) {
    this.prefs = prefs;
    this.icon = icon;
    this.theme = theme;

  }

  private static class Results {
    int imgSize;
    int maxAngle;
    int minRadius;

    public Results(int imgSize, int maxAngle, int minRadius) {
      this.imgSize = imgSize;
      this.maxAngle = maxAngle;
      this.minRadius = minRadius;
    }
  }

  public void showDialog() {

    Dialog<Results> dialog = new Dialog<>();
    dialog.setTitle(AppLang.getString("settings.title"));
    dialog.setHeaderText(AppLang.getString("settings.description"));

    DialogPane pane = dialog.getDialogPane();

    pane.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

    Label imgSizeLabel = new Label(AppLang.getString("morph.imgSize"));
    Label imgSizeDefaultLabel = new Label("Default " + AppPreferences.DEFAULT_TGT_IMG_SIZE);
    TextField imgSizeField = new TextField();
    // The value is later read back as raw text through toInt, not from the formatter.
    imgSizeField.setTextFormatter(new TextFormatter<Integer>(new IntegerStringConverter()));
    imgSizeField.setText(prefs.getImgSize()+"");

    Label maxAngleLabel = new Label(AppLang.getString("morph.maxAngle"));
    Label maxAngleDefaultLabel = new Label("Default " + AppPreferences.DEFAULT_MAX_ANGLE);
    TextField maxAngleField = new TextField();
    maxAngleField.setTextFormatter(new TextFormatter<Integer>(new IntegerStringConverter()));
    maxAngleField.setText(prefs.getMaxAngle()+"");

    Label minRadiusLabel = new Label(AppLang.getString("morph.minRadius"));
    Label minRadiusDefaultLabel = new Label("Default " + AppPreferences.DEFAULT_MIN_RADIUS);
    TextField minRadiusField = new TextField();
    minRadiusField.setTextFormatter(new TextFormatter<Integer>(new IntegerStringConverter()));
    minRadiusField.setText(prefs.getMinRadius()+"");

    GridPane gridPane = new GridPane();
    gridPane.setHgap(10);
    gridPane.setVgap(10);
    gridPane.setPadding(new Insets(20, 150, 10, 10));

    gridPane.add(imgSizeLabel, 0, 0);
    gridPane.add(imgSizeField, 1, 0);
    gridPane.add(imgSizeDefaultLabel, 2, 0);

    gridPane.add(maxAngleLabel, 0, 1);
    gridPane.add(maxAngleField, 1, 1);
    gridPane.add(maxAngleDefaultLabel, 2, 1);

    gridPane.add(minRadiusLabel, 0, 2);
    gridPane.add(minRadiusField, 1, 2);
    gridPane.add(minRadiusDefaultLabel, 2, 2);

    pane.setContent(gridPane);

    if (icon != null) {
      // The dialog pane already belongs to the dialog's stage at this point, so the icon can be
      // attached before the dialog is shown.
      Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
      stage.getIcons().add(icon);
    }

    if (theme != null) {
      pane.getStylesheets().add(theme);
    }

    // Deferred so that the focus request runs after the dialog is on screen, rather than before
    // showAndWait displays it.
    Platform.runLater(() -> imgSizeField.requestFocus());

    // OK yields a Results object; any other button returns null, which showAndWait turns into an
    // empty Optional, so nothing is saved.
    dialog.setResultConverter(dialogButton -> {
      if (dialogButton == ButtonType.OK) {
        return new Results(toInt(imgSizeField, prefs.getImgSize()),
                           toInt(maxAngleField, prefs.getMaxAngle()),
                           toInt(minRadiusField, prefs.getMinRadius()));
      }
      return null;
    });

    Optional<Results> result = dialog.showAndWait();

    // No range checks are made, so zero or negative numbers are stored as typed; each setter
    // rewrites the settings file, so OK writes it three times.
    result.ifPresent(results -> {

      prefs.setImgSize(results.imgSize);
      prefs.setMaxAngle(results.maxAngle);
      prefs.setMinRadius(results.minRadius);
    });



  }

  /** The field's number, or the stored value when the field is empty or not a number. */
  private static int toInt(TextField field, int stored) {
    // For example, "" or "12a" throws NumberFormatException and falls to the catch, while "4000"
    // returns 4000.
    try {
      return Integer.valueOf(field.getText());
    } catch (NumberFormatException e) {
      return stored;
    }
  }
}
