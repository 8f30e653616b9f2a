/*
 * A JavaFX window that lists the images of a chosen folder as thumbnails on the left and shows a
 * morphed result on the right. Selecting a thumbnail reads the file into srcImage and sets
 * sourceFileName, which enables the morph button. Morphing runs ImgProcessor on a worker thread,
 * which calls Anamorphose.process(srcImage) while a progress overlay covers the disabled layout;
 * on success the legend is drawn in and the result shown. Print and save use tgtImage, or the
 * view's image when the grid is shown and tgtImage is null. The chosen folders are written back to
 * AppPreferences.
 */
package ch.evvero.pm.anamorphit;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import javax.imageio.ImageIO;

/**
 * GUI application for creating anamorphose image of given input image.
 * @see Anamorphose
 */
public class AnaMorphIt extends Application {
    
    private static final int APP_WIDTH = 800;
    private static final int APP_HEIGHT = 600; 
    private static final int LIST_WIDTH = 200; 
    private static final int LIST_IMG_HEIGHT = 200; 
    private static final int LIST_IMG_WIDTH = 200; 
    private static final String DARK_THEME_CSS = "dark-theme.css"; 
    /**
     * Glob for Files.newDirectoryStream; only the listed spellings match where the file system
     * compares names case-sensitively, so there photo.Jpg is skipped.
     */
    private static final String IMG_FILE_EXTENSIONS = "*.{jpg,jpeg,png,JPG,JPEG,PNG}";

    /**
     * Owner window for the choosers and printing; it is set at the end of start, so the handlers
     * must not run before that.
     */
    private Window appWindow;
    /** Source image from disk and morphed result (null while the grid is shown). */
    private BufferedImage srcImage, tgtImage;
    /**
     * Whether its image is null decides if print and save are enabled.
     */
    private ImageView morphedImgView;
    private ListView<Path> imagesListView;
    /**
     * Backing list of the thumbnail list; folder and refresh replace its whole content.
     */
    private ObservableList<Path> items = FXCollections.observableArrayList();

    /**
     * Directory whose images were last loaded; the folder chooser opens here and refresh reloads
     * it.
     */
    private SimpleObjectProperty<File> sourceDir = new SimpleObjectProperty<>();
    private SimpleStringProperty
      sourceFileName     = new SimpleStringProperty(),
      sourceFileSize     = new SimpleStringProperty(),
      targetDirName      = new SimpleStringProperty(),
      targetFileName     = new SimpleStringProperty(),
      targetFileSize     = new SimpleStringProperty();

    private StackPane root;
    private AppPreferences appPrefs;
    private AppVersion appVersion;
    /** Text drawn onto the morphed image. */
    private String legend;

    /**
     * Builds the whole window once. appPrefs must be set before setSourceDir and setTargetDirName,
     * because both compare against it.
     */
    @Override public void start(Stage stage) throws IOException {
        appVersion = new AppVersion(DARK_THEME_CSS);
        appPrefs = appVersion.getPreferences();

        // Only the directory is restored; items stays empty until the folder or refresh button
        // loads it.
        setSourceDir(new File(appPrefs.getSourceDir()));
        setTargetDirName(appPrefs.getTargetDir());
        // Null names leave the labels empty and keep morph disabled through its
        // sourceFileName.isNull() binding.
        sourceFileName.set(null);
        sourceFileSize.set(null);
        targetFileName.set(null);
        targetFileSize.set(null);
        
        // The selection listener uses morphedImgView, which is only created in createImageView
        // below. With the list still empty, no selection can fire before then.
        imagesListView = createImagesList();
        imagesListView.setMinWidth(LIST_WIDTH);

        Label srcDirLabel = new Label();
        srcDirLabel.textProperty().bind(sourceDir.asString());
        Label srcFileNameLabel = new Label();
        srcFileNameLabel.textProperty().bind(sourceFileName);
        Label srcFileSizeLabel = new Label();
        srcFileSizeLabel.textProperty().bind(sourceFileSize);
        Label targetDirNameLabel = new Label();
        targetDirNameLabel.textProperty().bind(targetDirName);
        Label targetFileNameLabel = new Label();
        targetFileNameLabel.textProperty().bind(targetFileName);
        Label targetFileSizeLabel = new Label();
        targetFileSizeLabel.textProperty().bind(targetFileSize);

        VBox sourcesBox = new VBox(10, createSourcesButtons(), srcDirLabel, srcFileNameLabel, srcFileSizeLabel, imagesListView);
        VBox.setVgrow(imagesListView, Priority.ALWAYS);
        sourcesBox.setPadding(new Insets(10));

        ScrollPane imageScrollPane = createImageView();
        VBox morphedImagesBox = new VBox(10, createMorphedButtons(), targetDirNameLabel, targetFileNameLabel, targetFileSizeLabel, imageScrollPane);
        VBox.setVgrow(imageScrollPane, Priority.ALWAYS);
        morphedImagesBox.setPadding(new Insets(10));

        // status line
        Label statusLabel = new Label();
        statusLabel.textProperty().bind(appVersion.statusLine);
        statusLabel.setPadding(new Insets(0, 10, 5, 10));
        
        // Argument order is center, top, right, bottom, left, so the sources box sits on the left
        // and the status line at the bottom.
        BorderPane borderPane = new BorderPane(morphedImagesBox, null, null, statusLabel, sourcesBox);
        // A StackPane lets the morph handler lay a progress box over the layout; that handler
        // relies on this BorderPane staying child 0.
        root = new StackPane(borderPane);
		Scene scene = new Scene(root, APP_WIDTH, APP_HEIGHT);
		scene.getStylesheets().add(DARK_THEME_CSS);
        stage.titleProperty().bind(appVersion.title);
        stage.getIcons().add(appVersion.getIcon());
		stage.setScene(scene);
		appWindow = stage.getScene().getWindow();
		stage.show();
	}
	
    /**
     * Binding the fit size to the pane's size scales the image to the visible area with its aspect
     * ratio kept.
     */
    private ScrollPane createImageView() {
        morphedImgView = new ImageView();
        morphedImgView.setPreserveRatio(true);
        ScrollPane pane = new ScrollPane();
        pane.setContent(morphedImgView);
        pane.setCenterShape(true);
        morphedImgView.fitWidthProperty().bind(pane.widthProperty());
        morphedImgView.fitHeightProperty().bind(pane.heightProperty());
        return pane;
    }

    /**
     * List of source images.
     * When image in list clicked it becomes 'morphable'.
     * @return list of source images
     */
    private ListView<Path> createImagesList() {
        ListView<Path> imgListView = new ListView<>();
        imgListView.setItems(items);
        // The target is cleared first on every selection change, so a result made from the
        // previous source can no longer be printed or saved under the new one.
        imgListView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, imgPath) -> {
            morphedImgView.setImage(null);
            tgtImage = null;
            targetFileName.set(null);
            targetFileSize.set(null);
            
            if(imgPath == null) {
                sourceFileName.set(null);
                sourceFileSize.set(null);
        
            } else {
                File imgFile = imgPath.toFile();
                try {
                    // The file is read on the FX thread, so a large image blocks the window until
                    // it is loaded.
                    srcImage = ImageIO.read(imgFile);
                    // ImageIO.read gives null when no reader knows the file.
                    if(srcImage == null) throw new IOException("No image reader for " + imgFile);
                    sourceFileName.set(imgFile.getName());
                    // The size is in whole kilobytes, for example a 4000x3000 file of 2,560,000
                    // bytes shows "4000x3000 2500 kBytes".
                    sourceFileSize.set(srcImage.getWidth() + "x" + srcImage.getHeight() + " " + (imgFile.length()/1024) + " kBytes");
                } catch (IOException e1) {
                    // The failed file is not the source any more, so morph is disabled again.
                    sourceFileName.set(null);
                    sourceFileSize.set(null);
                    showErrorDialog("error.fileLoadErrorMessage", imgFile.getAbsolutePath());
                }
            }
        });

        // Each cell keeps a single ImageView and swaps its image when reused for another path.
        imgListView.setCellFactory(param -> new ListCell<Path>() {
            final ImageView imageView = new ImageView();
    
            @Override
            public void updateItem(Path name, boolean empty) {
                super.updateItem(name, empty);
                setAlignment(Pos.CENTER);
                if (empty) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText(null);
                    // The thumbnail is scaled to fit 200x200 with its ratio kept, not smoothed,
                    // and loaded in the background, so the cell can appear before the picture
                    // does.
                    imageView.setImage(new Image(name.toUri().toString(), LIST_IMG_WIDTH, LIST_IMG_HEIGHT, true, false, true));
                    setGraphic(imageView);
                }
            }
        });
        return imgListView;
    }

    /**
     * Browse for directory with images -> list on the left.
     * @return container
     */
    private HBox createSourcesButtons() {
        Button folderButton = createButton("folder-image.png", AppLang.getString("button.folder"));
        folderButton.setOnAction(event -> {
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setTitle(AppLang.getString("directorychooser.title"));
            chooser.setInitialDirectory(sourceDir.get());
            File selectedDirectory = chooser.showDialog(appWindow);
            if(selectedDirectory != null) {
                items.clear();
                // Items are replaced before the directory is stored, and a cancelled chooser
                // returns null and changes neither.
                items.addAll(loadSources(selectedDirectory.toPath()));
                setSourceDir(selectedDirectory);
            }
        });
        Button refreshButton = createButton("reload.png", AppLang.getString("button.refresh")); 
        refreshButton.setOnAction(event -> {
            items.clear();
            // Reloads the stored directory. At startup that is the directory from the preferences.
            items.addAll(loadSources(sourceDir.get().toPath()));
        });
        Button gridButton = createButton("grid.png", AppLang.getString("button.grid")); 
        gridButton.setOnAction(event -> {
            appVersion.processIfAllowedElseInfo(() -> {
                // Shows a snapshot of the skeleton grid. Setting tgtImage to null afterwards marks
                // that the view holds the grid, which save and print check.
                setMorphedImageAndLabel("anamorphose-grid.png", new AnamorphoseSkeleton().node().snapshot(null, null));
                tgtImage = null;                
            });
        });
        return new HBox(20, folderButton, refreshButton, gridButton);
    }

    /**
     * Morphing -> right side.
     * @return container
     */
    private HBox createMorphedButtons() {
        Button morphButton = createButton("play-circle.png", AppLang.getString("button.morph")); // -> processing dialog
        // Morph stays disabled until a source image has been read successfully.
        morphButton.disableProperty().bind(sourceFileName.isNull());
        morphButton.setOnAction(event -> {
            // processing dlg
            legend = sourceFileName.get();
            appVersion.processIfAllowed(() -> {
                Optional<String> optText = appVersion.namingDialog().showAndWait();
                if(optText.isPresent()) legend = optText.get();
            });
            // processing worker
            ProgressIndicator indicator = new ProgressIndicator();
            VBox progressBox = new VBox(indicator);
            progressBox.setAlignment(Pos.CENTER);
            Node borderPane = root.getChildren().get(0);
            // Disabling the layout blocks further clicks until one of the two handlers below
            // enables it again.
            borderPane.setDisable(true);
            root.getChildren().add(progressBox);
            
            // The target is square, and both sides come from the same image size preference.
            int tgtImgWidth = appPrefs.getImgSize();
            int tgtImgHeight = appPrefs.getImgSize();
            double maxPhi = appPrefs.getMaxAngle();
            int minR = appPrefs.getMinRadius();
            // A new service per click, so each run gets a fresh task with the current settings.
            ImgProcessor processor = new ImgProcessor(tgtImgWidth, tgtImgHeight, maxPhi, minR);
            indicator.visibleProperty().bind(processor.runningProperty());
            indicator.progressProperty().bind(processor.progressProperty());
            // Service handlers run on the FX thread, so updating the view and the overlay here
            // needs no extra hand-off.
            processor.setOnSucceeded(new EventHandler<>() {
                @Override
                public void handle(WorkerStateEvent workerStateEvent) {
                    tgtImage = processor.getValue();
                    // The worker's result is replaced by a copy carrying the status text and the
                    // legend, and that copy is what save and print use.
                    tgtImage = new WidthCenterText(appVersion.statusLine.get(), legend).process(tgtImage);
                    setMorphedImageAndLabel(createOutputFilename(sourceFileName.get()), toFXImage(tgtImage));
                    
                    // hide progress
                    root.getChildren().remove(progressBox);
                    borderPane.setDisable(false);
                }
            });
            // On failure the overlay is removed, input re-enabled and the error shown.
            processor.setOnFailed(new EventHandler<>() {
                @Override
                public void handle(WorkerStateEvent workerEvent) {
                    // hide progress
                    root.getChildren().remove(progressBox);
                    borderPane.setDisable(false);
                    showErrorDialog("error.morphErrorMessage", String.valueOf(processor.getException()));
                }
            });
            // restart begins a run of this new service, and its task calls Anamorphose on the
            // worker thread.
            processor.restart();
        });
        
        Button printButton = createButton("printer.png", AppLang.getString("button.print"));
        printButton.disableProperty().bind(morphedImgView.imageProperty().isNull());
        printButton.setOnAction(event -> print());

        Button saveButton = createButton("image-move.png", AppLang.getString("button.save"));
        // Print and save follow the view, so they work for a morphed result and for the grid
        // alike.
        saveButton.disableProperty().bind(morphedImgView.imageProperty().isNull());
        saveButton.setOnAction(event -> {
            appVersion.processIfAllowedElseInfo(() -> {
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle(AppLang.getString("filechooser.title"));
                    fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Image Files", "*.png", "*.jpg", "*.gif"));
                    File actDir = null;
                    // With no target directory yet, the dialog opens in the source directory from
                    // the preferences.
                    if(targetDirName.get().isBlank()) actDir = new File(appPrefs.getSourceDir()); 
                    else actDir = new File(targetDirName.get()); 
                    fileChooser.setInitialDirectory(actDir);
                    fileChooser.setInitialFileName(targetFileName.get());
                    File file = fileChooser.showSaveDialog(appWindow);
                    if(file != null) {
                        // The chosen folder is stored even if writing then fails, so the next save
                        // opens there.
                        setTargetDirName(file.getParent());
                        try {
                        // The format comes from the chosen name, for example out.png gives "png";
                        // a name without a dot gives "", which no writer takes, so the error is
                        // shown.
                        String ext = getFileExtension(file);
                        // tgtImage is null while the grid is shown, so the view's FX image is
                        // converted for writing.
                        // ImageIO.write gives false when no writer takes the extension and image.
                        boolean written;
                        if(tgtImage == null) {
                                written = ImageIO.write(SwingFXUtils.fromFXImage(morphedImgView.getImage(), null), ext, file);
                            } else {
                                written = ImageIO.write(tgtImage, ext, file);
                            }
                        if(!written) showErrorDialog("error.fileLoadErrorMessage", file.getAbsolutePath());
                    } catch (IOException e) {
                            showErrorDialog("error.fileLoadErrorMessage", file.getAbsolutePath());
                    }
                }
            });
        });
        // An empty growing pane pushes the following buttons to the right edge.
        Pane spring = new Pane();
        HBox.setHgrow(spring, Priority.ALWAYS);
        spring.setMinSize(10, 1);

        Button keyButton = createButton("key.png", AppLang.getString("button.key"));
        // The key button is disabled as soon as the license property is true.
        keyButton.disableProperty().bind(appVersion.getLicensed());
        keyButton.setOnAction(event -> {
            appVersion.enterLicenseKeyDialog();
        });
        Button settingsButton = createButton("cog.png", AppLang.getString("button.settings"));
        settingsButton.setOnAction(event -> {
            AppPreferencesDlg appPrefsDlg = new AppPreferencesDlg(appPrefs, appVersion.getIcon(), DARK_THEME_CSS);
            appPrefsDlg.showDialog();
        });
        Button infoButton = createButton("information.png", AppLang.getString("button.info"));
        infoButton.setOnAction(event -> appVersion.showInformationDialog(getHostServices()));
        Button closeButton = createButton("close-box.png", AppLang.getString("button.exit"));
        closeButton.setOnAction(event -> Platform.exit());
        return new HBox(20, morphButton, printButton, saveButton, spring, keyButton, settingsButton, infoButton, closeButton);
    }

    /**
     * The size label uses the FX image's double sizes, so a 1000-pixel square shows as
     * "1000.0x1000.0".
     */
    private void setMorphedImageAndLabel(String fName, Image morphedImg) {
        morphedImgView.setImage(morphedImg);
        targetFileName.set(fName);
        targetFileSize.set(morphedImg.getWidth() + "x" + morphedImg.getHeight());
    }

    private void showErrorDialog(String contentTextKey, String contentArg) {
        Alert a = new Alert(Alert.AlertType.ERROR);
        a.setTitle(AppLang.getString("error.oops"));
        a.setHeaderText(AppLang.getString(contentTextKey));
        a.setContentText(contentArg);
        a.getDialogPane().getStylesheets().add(DARK_THEME_CSS);
        ((Stage)a.getDialogPane().getScene().getWindow()).getIcons().add(appVersion.getIcon());
        a.showAndWait();
    }

    /**
     * Copies ARGB pixel by pixel, column by column. A null image gives null.
     */
    private Image toFXImage(BufferedImage image) {
        WritableImage wr = null;
        if (image != null) {
            wr = new WritableImage(image.getWidth(), image.getHeight());
            PixelWriter pw = wr.getPixelWriter();
            for (int x = 0; x < image.getWidth(); x++) {
                for (int y = 0; y < image.getHeight(); y++) {
                    pw.setArgb(x, y, image.getRGB(x, y));
                }
            }
        }
        return wr;
    }
    
    /**
     * With no dot the name is kept as it is, for example "photo" stays "photo".
     */
    private String createOutputFilename(String oldName) {
        String outName = oldName;
        // The suffix goes before the last dot, for example "my.photo.jpg" becomes "my.photo-morphed.jpg".
        if(oldName.contains(".")) outName = oldName.replaceFirst("\\.([^.]*)$", "-morphed.$1");
        return outName;
    }

    private Button createButton(String imgFileName, String tooltipText) {
        Button button = new Button();
        button.setGraphic(new ImageView(getImage(imgFileName))); 
        Tooltip tooltip = new Tooltip(tooltipText);
        // A 400 ms delay shows the tooltip sooner than JavaFX's default.
        tooltip.setShowDelay(Duration.millis(400));
        button.setTooltip(tooltip);
        return button;
    }
    
    /**
     * Paths are returned in the directory stream's order, unsorted. If listing fails, the paths
     * found so far are returned, possibly none.
     */
    private List<Path> loadSources(Path dirPath) {
        final List<Path> imgPaths = new ArrayList<>();
        try {
            try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(dirPath, IMG_FILE_EXTENSIONS)) {
                dirStream.forEach(path -> {
                    imgPaths.add(path);
                });
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return imgPaths;
    }

    /**
     * Paint morphed image onto paper.
     */
    private void print() {
        // A morphed result is printed at its full size from a fresh ImageView. The grid has no
        // BufferedImage, so the scaled view itself is printed.
        try {
            if(tgtImage != null) {
                new Printing().printImage(new ImageView(toFXImage(tgtImage)), appWindow);
            } else {
                new Printing().printImage(morphedImgView, appWindow);
            }
        } catch (PrintingException e1) {
            showErrorDialog("error.printing", AppLang.getString("error.printingMessage") + "\n" + e1.getMessage());
        }
    }

    /**
     * The preference is written only when the absolute path differs, so setting the same directory
     * again stores nothing.
     */
    private void setSourceDir(File dir) {
        sourceDir.set(dir);
        if(!dir.getAbsolutePath().equals(appPrefs.getSourceDir())) appPrefs.setSourceDir(sourceDir.get().getAbsolutePath());
    }

    /**
     * As with the source directory, the preference is written only when the name changes.
     */
    private void setTargetDirName(String dirName) {
        targetDirName.set(dirName);
        if(!dirName.equals(appPrefs.getTargetDir())) appPrefs.setTargetDir(dirName);
    }

    /**
     * A plain name with no URL scheme is looked up on the classpath, which is how the button icons
     * and the stylesheet are found.
     */
    private Image getImage(String resourceName) { return new Image(resourceName); }

    /**
     * @param f opened file
     * @return file name extension or empty string if not set
     */
    private String getFileExtension(File f) {
        // Only the last dot counts, for example "a.b.png" gives "png" and ".png" gives "png".
        String ext = "";
        String fileName = f.getName();
        int lastDotPosition = fileName.lastIndexOf(".");
        if (lastDotPosition == -1) ext = "";
            else ext = fileName.substring(lastDotPosition + 1);
        return ext;
    }

    /**
     * Background time consuming task, calculating morphed image.
     */
    public class ImgProcessor extends Service<BufferedImage> {
        /**
         * Size of the target image in pixels, passed on to Anamorphose.
         */
        private int width;
        private int height;
        /**
         * Full opening angle from the preferences; Anamorphose halves it.
         */
        private double maxPhi;
        /**
         * Inner radius in pixels; target pixels at or inside it stay white.
         */
        private int minR;

        
        public ImgProcessor(int tgtImgWidth, int tgtImgHeight, double maxPhi, int minR) {
            this.width = tgtImgWidth;
            this.height = tgtImgHeight;
            this.maxPhi = maxPhi;
            this.minR = minR;
        }

        @Override protected Task<BufferedImage> createTask() {
            return new Task<BufferedImage>() {
                // Runs on the worker thread, so it must not touch the scene graph; a thrown
                // exception makes the service fail and calls the onFailed handler.
                @Override protected BufferedImage call() throws Exception {
                    return new Anamorphose(width, height, maxPhi, minR).process(srcImage);
                }
            };
        }
    }

    public static void main(String[] args) {
        // Starts the JavaFX runtime, which creates this class and calls start on the FX thread.
        launch(args);
    }

}
