/*
 * Keeps the user's settings in a properties file named after the app in the home directory. The
 * file is read once when an instance is created. Every setter stores one value and then rewrites
 * the whole file, so no separate save call is needed. Getters fall back to defaults for absent
 * keys.
 */
package ch.evvero.pm.anamorphit;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

public class AppPreferences {

  private static final String SRC_DIR = "SrcDir";
  private static final String TGT_DIR = "TgtDir";
  private static final String OUT_DIR = "Out";
  private static final String MAX_ANGLE = "MaxAngle";
  private static final String MIN_RADIUS = "MinRadius";
  private static final String IMG_SIZE = "ImgSize";
  public static final String DEFAULT_OUT_DIR = "out";
  private static final String LICENSE_KEY = "LicenseKey";
  public static final int DEFAULT_MAX_ANGLE = 240;
  public static final int DEFAULT_TGT_IMG_SIZE = 4200;
  public static final int DEFAULT_MIN_RADIUS = 500;


  private MyProperties prefs;
  private String userDir = System.getProperty("user.home");
  private File file;
  private static AppPreferences instance;


  /**
   * Each call builds a new instance that rereads the file and replaces the static one.
   */
  public static AppPreferences create(String appName) {
    instance = new AppPreferences(appName);
    return instance;
  }

  // private > because Singleton
  private AppPreferences(String appName) {

    this.file = new File(userDir, appName + ".settings");
    prefs = new MyProperties(file);
  }


  class MyProperties extends Properties {

    private File f;

    public MyProperties(File f) {
      this.f = f;
      // A missing file only prints a notice; the set stays empty, so every getter returns its
      // default until the first put creates the file.
      try (FileReader reader = new FileReader(f)) {
        this.load(reader);
      } catch (FileNotFoundException e) {
        System.out.println("Settings " + f.getAbsolutePath() + " not yet found.");
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    public void store() {
      try (FileWriter writer = new FileWriter(f)) {
        this.store(writer, "");
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    /**
     * Reads through the outer prefs field, which refers to this same object once construction has
     * finished.
     */
    public String get(String key, String dflt) {
      return prefs.getProperty(key, dflt);
    }

    public void put(String key, String value) {
      prefs.setProperty(key, value);
      this.store();

    }

    /**
     * The stored text must be a plain integer; anything else makes Integer.valueOf throw
     * NumberFormatException.
     */
    public int getInt(String key, int dflt) {
      return Integer.valueOf(get(key, "" + dflt));
    }

    public void putInt(String key, int value) {
      prefs.setProperty(key, "" + value);
      this.store();
    }
  }


  public String getSourceDir() {
    return prefs.get(SRC_DIR, userDir);
  }

  public void setSourceDir(String sourceDir) {
    prefs.put(SRC_DIR, sourceDir);
  }

  public String getTargetDir()  { return prefs.get(TGT_DIR, ""); }

  public void setTargetDir(String targetDir) {
    prefs.put(TGT_DIR, targetDir);
  }

  public int getImgSize() {
    return prefs.getInt(IMG_SIZE, DEFAULT_TGT_IMG_SIZE);
  }

  public void setImgSize(int imgSize) {
    prefs.putInt(IMG_SIZE, imgSize);
  }

  public int getMaxAngle() {
    return prefs.getInt(MAX_ANGLE, DEFAULT_MAX_ANGLE);
  }

  public void setMaxAngle(int maxAngle) {
    prefs.putInt(MAX_ANGLE, maxAngle);
  }

  public int getMinRadius() {
    return prefs.getInt(MIN_RADIUS, DEFAULT_MIN_RADIUS);
  }

  public void setMinRadius(int minRadius) {
    prefs.putInt(MIN_RADIUS, minRadius);
  }

  public String getOutDir() {
    return prefs.get(OUT_DIR, DEFAULT_OUT_DIR);
  }

  public String getSettingsFile() {
    return file.getAbsolutePath();
  }

  public void setLicenseKey(String lk) {
    prefs.put(LICENSE_KEY, lk);
  }

  public String getLicenseKey() {
    // The default text does not pass AppVersion.check, because its tail is not a number, so an
    // unset key counts as unlicensed.
    return prefs.get(LICENSE_KEY, "freeVersion");
  }

}
