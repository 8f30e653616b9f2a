/*
 * Drives the real AnaMorphIt window through TestFX, with each test starting on a fresh temporary
 * home. That home holds a picture folder and a settings file, and user.home is pointed at it
 * before the application is launched. Helpers find buttons by their localized tooltip, click them,
 * and pick up the dialog that opens. Dialogs that open after asynchronous work are awaited before
 * use. morphed() chains refresh, selection and morph, and the print and save tests build on it.
 */
package ch.evvero.pm.anamorphit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import javafx.application.Application;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/** Each job of the window, through the real application in a temporary home. */
class AnaMorphItTest extends FxRobot {

    /**
     * A new directory for every test; it becomes user.home, so the application's settings file
     * lives here.
     */
    @TempDir Path home;
    /**
     * The folder that the SrcDir entry of the settings names.
     */
    private Path pics;
    private Stage stage;
    private Application app;

    @BeforeEach
    void start() throws Exception {
        pics = Files.createDirectory(home.resolve("pics"));
        // A 60x40 image, red on top and blue below, so the morph test can tell which source rows
        // land at which radius.
        BufferedImage src = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = src.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 60, 20);
        g.setColor(Color.BLUE);
        g.fillRect(0, 20, 60, 20);
        ImageIO.write(src, "png", pics.resolve("photo.png").toFile());
        // The same picture as a JPEG with the .jpeg extension, which the listing must also accept.
        ImageIO.write(src, "jpg", pics.resolve("b.jpeg").toFile());
        // A non-image file that the refresh test expects to be left out.
        Files.writeString(pics.resolve("notes.txt"), "no image");
        // ImgSize=200 makes the morphed image 200x200, which morphed() uses to find its view and
        // the size label checks.
        Files.writeString(home.resolve("AnaMorph-It.settings"),
                "SrcDir=" + pics + "\nImgSize=200\nMinRadius=20\n");
        // Set before setupApplication so that the launched app finds the settings written above;
        // the property is JVM-wide and is not restored.
        System.setProperty("user.home", home.toString());
        stage = FxToolkit.registerPrimaryStage();
        app = FxToolkit.setupApplication(AnaMorphIt.class);
    }

    @AfterEach
    void stop() throws Exception {
        // Cleaning up the application and stages lets the next test launch a new instance on a
        // clean stage.
        FxToolkit.cleanupApplication(app);
        FxToolkit.cleanupStages();
    }

    /**
     * The tooltip is looked up through AppLang for the key, so this follows the active language;
     * query() fails the test when no button carries that tooltip.
     */
    private Button button(String key) {
        String tip = AppLang.getString(key);
        return lookup(n -> n instanceof Button && ((Button) n).getTooltip() != null
                && tip.equals(((Button) n).getTooltip().getText())).query();
    }

    private boolean labelShows(String text) {
        // tryQuery turns a missing label into false rather than an error, which lets this serve as
        // a waitFor condition.
        return lookup(n -> n instanceof Labeled && text.equals(((Labeled) n).getText())).tryQuery().isPresent();
    }

    /** Clicks the button of the given key and gives the dialog that it opens. */
    private DialogPane dialogOf(String key) {
        clickOn(button(key));
        // Assumes exactly one dialog pane is showing.
        return lookup(".dialog-pane").queryAs(DialogPane.class);
    }

    /**
     * buttonText is the button's visible text, such as "OK", or "Ok" in the info dialog.
     */
    private void closeDialog(DialogPane pane, String buttonText) {
        clickOn(from(pane).lookup(buttonText).queryButton());
    }

    /** The settings dialog's fields, top to bottom: image size, maximal angle, minimal radius. */
    private List<TextField> settingsFields(DialogPane pane) {
        // Sorting by GridPane row index gives a fixed top-to-bottom order whatever order the
        // lookup returns; each field needs a row index set.
        return from(pane).lookup(".text-field").queryAllAs(TextField.class).stream()
                .sorted(Comparator.comparing(GridPane::getRowIndex)).collect(Collectors.toList());
    }

    private DialogPane awaitDialog() throws Exception {
        // Polls up to 20 seconds for a dialog with a button and throws on timeout; this is for
        // dialogs raised by work that is not finished when the click returns.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> lookup(".dialog-pane .button").tryQuery().isPresent());
        return lookup(".dialog-pane").queryAs(DialogPane.class);
    }

    private ListView<Path> refreshedList() {
        // Refreshing first makes the list show the files now in the folder, including any written
        // after start.
        clickOn(button("button.refresh"));
        return lookup(".list-view").queryListView();
    }

    private void selectPhoto() {
        ListView<Path> list = refreshedList();
        // interact runs the selection on the FX thread and waits for the resulting events to
        // settle.
        interact(() -> list.getSelectionModel().select(pics.resolve("photo.png")));
    }

    private Image morphed() throws Exception {
        selectPhoto();
        clickOn(button("button.morph"));
        // The morph finishes asynchronously; the output name photo-morphed.png appearing in a
        // label marks its end.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> labelShows("photo-morphed.png"));
        // Of all the image views, the one whose image is 200 wide is the result, since 200 is the
        // ImgSize from the settings.
        return lookup(n -> n instanceof ImageView && ((ImageView) n).getImage() != null
                && ((ImageView) n).getImage().getWidth() == 200).queryAs(ImageView.class).getImage();
    }

    @Test
    void startShowsLiteTitleStatusLineAndStoredFolder() {
        // Without a licence, the title names the lite edition.
        assertEquals("AnaMorph-It lite V1.2.0", stage.getTitle());
        assertTrue(lookup(n -> n instanceof Labeled && ((Labeled) n).getText() != null
                && ((Labeled) n).getText().startsWith("AnaMorph-It lite V1.2.0, ")).tryQuery().isPresent());
        // The SrcDir read from the settings file is shown as a label.
        assertTrue(labelShows(pics.toString()));
    }

    @Test
    void refreshListsOnlyTheImagesOfTheStoredFolder() {
        List<String> names = refreshedList().getItems().stream()
                .map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
        // notes.txt is absent. The names are sorted so the check does not depend on listing order.
        assertEquals(List.of("b.jpeg", "photo.png"), names);
    }

    @Test
    void selectShowsNameAndSizeAndEnablesMorph() throws Exception {
        // Written after start but before the refresh inside selectPhoto, so it still shows up in
        // the list.
        Files.writeString(pics.resolve("broken.png"), "no image");
        assertTrue(button("button.morph").isDisabled());
        selectPhoto();
        assertTrue(labelShows("photo.png"));
        // The 60x40 pixel size, plus the small PNG's length rounded down to 0 kBytes.
        assertTrue(labelShows("60x40 0 kBytes"));
        assertFalse(button("button.morph").isDisabled());

        // A file that is no image shows the error and leaves no source to morph.
        ListView<Path> list = lookup(".list-view").queryListView();
        // asyncFx starts the selection on the FX thread without waiting for it, so the test goes
        // on to await the error dialog it raises.
        WaitForAsyncUtils.asyncFx(() -> list.getSelectionModel().select(pics.resolve("broken.png")));
        DialogPane pane = awaitDialog();
        assertEquals(AppLang.getString("error.fileLoadErrorMessage"), pane.getHeaderText());
        closeDialog(pane, "OK");
        // The name of the photo selected before is no longer shown.
        assertFalse(labelShows("photo.png"));
        assertTrue(button("button.morph").isDisabled());
    }

    @Test
    void morphShowsTheAnamorphoseOfTheSource() throws Exception {
        Image img = morphed();
        assertTrue(labelShows("200.0x200.0"));
        // White outside the fan and inside the minimal radius, the source's rows along the radius.
        assertEquals(javafx.scene.paint.Color.WHITE, img.getPixelReader().getColor(2, 2));
        // With a 200-pixel image, the centre is (100,100). The corner (2,2) lies beyond the
        // maximal radius, and the centre lies within the minimal radius of 20.
        assertEquals(javafx.scene.paint.Color.WHITE, img.getPixelReader().getColor(100, 100));
        // (180,100) is 80 pixels from the centre, near the outer radius, which reads the red top
        // rows. (130,100) is 30 pixels out, near the minimal radius, and reads the blue bottom
        // rows.
        assertEquals(javafx.scene.paint.Color.RED, img.getPixelReader().getColor(180, 100));
        assertEquals(javafx.scene.paint.Color.BLUE, img.getPixelReader().getColor(130, 100));

        // A morph that fails, here for an image size of 0, shows its error.
        DialogPane settings = dialogOf("button.settings");
        TextField size = settingsFields(settings).get(0);
        // An image size of 0 saved through the settings dialog makes the next morph fail.
        interact(() -> size.setText("0"));
        closeDialog(settings, "OK");
        // The photo is still selected from morphed(), so the morph button stays enabled.
        clickOn(button("button.morph"));
        DialogPane pane = awaitDialog();
        assertEquals(AppLang.getString("error.morphErrorMessage"), pane.getHeaderText());
        closeDialog(pane, "OK");
    }

    @Test
    void gridIsBehindTheLicenceAndDrawsTheSkeleton() throws Exception {
        DialogPane pane = dialogOf("button.grid");
        assertEquals(AppLang.getString("unlicensed.hint"), pane.getHeaderText());
        closeDialog(pane, "OK");
        // The skeleton node is built and snapshotted on the FX thread outside the locked button.
        // It is 1220 wide, and (610,10) lies on its top centre.
        Image grid = WaitForAsyncUtils.asyncFx(() -> new AnamorphoseSkeleton().node().snapshot(null, null)).get();
        assertEquals(1220, grid.getWidth());
        assertEquals(javafx.scene.paint.Color.GRAY, grid.getPixelReader().getColor(610, 10));
    }

    @Test
    void printWithoutPrinterShowsThePrinterError() throws Exception {
        // Printing needs a morphed image first. The test relies on no printer being reachable, so
        // the print error appears.
        morphed();
        DialogPane pane = dialogOf("button.print");
        assertEquals(AppLang.getString("error.printing"), pane.getHeaderText());
        closeDialog(pane, "OK");
    }

    @Test
    void saveIsBehindTheLicence() throws Exception {
        morphed();
        DialogPane pane = dialogOf("button.save");
        assertEquals(AppLang.getString("unlicensed.hint"), pane.getHeaderText());
        closeDialog(pane, "OK");
    }

    @Test
    void wrongLicenceKeyWarnsAndStaysLite() {
        DialogPane pane = dialogOf("button.key");
        clickOn(from(pane).lookup(".text-field").queryAs(TextField.class)).write("123");
        closeDialog(pane, "OK");
        // The warning shows straight after OK, so no waiting is needed.
        DialogPane warning = lookup(".dialog-pane").queryAs(DialogPane.class);
        assertEquals(AppLang.getString("licensekey.error"), warning.getHeaderText());
        closeDialog(warning, "OK");
        assertEquals("AnaMorph-It lite V1.2.0", stage.getTitle());
        // The key button stays enabled, so another key can be tried.
        assertFalse(button("button.key").isDisabled());
    }

    @Test
    void settingsAreStoredAndReadBackAndDefaultWithoutFile() throws Exception {
        DialogPane pane = dialogOf("button.settings");
        List<TextField> fields = settingsFields(pane);
        // The values follow the order of settingsFields: image size, maximal angle, minimal
        // radius.
        List<String> values = List.of("300", "200", "50");
        for (int i = 0; i < 3; i++) {
            TextField field = fields.get(i);
            String value = values.get(i);
            interact(() -> field.setText(value));
        }
        closeDialog(pane, "OK");
        // A new AppPreferences reads the stored file back from the temporary home rather than from
        // the dialog.
        AppPreferences prefs = AppPreferences.create("AnaMorph-It");
        assertEquals(List.of(300, 200, 50), List.of(prefs.getImgSize(), prefs.getMaxAngle(), prefs.getMinRadius()));

        // An emptied field keeps its stored value while the others are saved.
        DialogPane again = dialogOf("button.settings");
        List<TextField> changed = settingsFields(again);
        interact(() -> {
            // The emptied size field must keep the stored 300, while the angle changes to 100.
            changed.get(0).setText("");
            changed.get(1).setText("100");
        });
        closeDialog(again, "OK");
        prefs = AppPreferences.create("AnaMorph-It");
        assertEquals(List.of(300, 100, 50), List.of(prefs.getImgSize(), prefs.getMaxAngle(), prefs.getMinRadius()));

        // A new home without a settings file gives the defaults 4200, 240 and 500.
        System.setProperty("user.home", Files.createDirectory(home.resolve("empty")).toString());
        prefs = AppPreferences.create("AnaMorph-It");
        assertEquals(List.of(4200, 240, 500), List.of(prefs.getImgSize(), prefs.getMaxAngle(), prefs.getMinRadius()));
    }

    @Test
    void infoShowsVersionsAndSettingsFile() {
        DialogPane pane = dialogOf("button.info");
        String text = pane.getContentText();
        // Compared against the running JVM's own java.version property.
        assertTrue(text.contains("Java Version: " + System.getProperty("java.version")));
        // Expects that exact JavaFX runtime, so running on another JavaFX release fails this
        // check.
        assertTrue(text.contains("JavaFX Version: 21.0.12"));
        assertTrue(text.contains(new File(home.toFile(), "AnaMorph-It.settings").getAbsolutePath()));
        closeDialog(pane, "Ok");
    }
}
