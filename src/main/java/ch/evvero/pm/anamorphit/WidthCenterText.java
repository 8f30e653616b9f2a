/*
 * Writes a product line and an optional name line onto an existing image, each centered
 * horizontally near the bottom in dark gray bold sans-serif. process records the image and its
 * size, draws both lines and then sets progress to 100. The font for each line starts at 60 points
 * and shrinks until the line fits the image width.
 */
package ch.evvero.pm.anamorphit;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javafx.beans.property.SimpleIntegerProperty;

class WidthCenterText {

  private int width;
  private int height;
  private BufferedImage image;
  private SimpleIntegerProperty progress = new SimpleIntegerProperty();
  private String product;
  private String name;


  public WidthCenterText(String product, String name) {
    this.progress.set(0);
    this.product = product;
    this.name = name;
  }

  public WidthCenterText(String product) {
    this(product, null);
  }

  public SimpleIntegerProperty getProgressProperty() {
    return this.progress;
  }


  public BufferedImage process(BufferedImage image) {
    this.image = image;
    width = image.getWidth();
    height = image.getHeight();


    centerWidthString(product, -1);
    if (name != null) centerWidthString(name, -2);
    this.progress.set(100);

    return image;
  }


  // Shrinks the font by 20% per step until the text fits the given width
  private Font findMatchingFont(int width, Font font, String text) {


    // For example, text 1500 wide at 60 points in a 1000-wide image shrinks to 48 points (1200
    // wide) and then to 38.4 points (960 wide), which fits.
    int txtWidth =(int) Math.round(font.getStringBounds(
                                    text,
                                    new FontRenderContext(null, true, true)
                                   ).getWidth());



    if (txtWidth > width)
      return findMatchingFont(width, font.deriveFont(font.getSize2D() * .8f), text);
    else
      return font;
  }

  /**
   * Needs process to have set image, width and height first.
   */
  public void centerWidthString(String text, int row) {

    Font font = new Font("SansSerif", Font.BOLD, 60);

    font = findMatchingFont(width, font, text);


    Rectangle2D bounds = font.getStringBounds(text,
                                              new FontRenderContext(null, true, true));

    int textWidth = (int) Math.round(bounds.getWidth());
    int textHeight = (int) Math.round(bounds.getHeight());
    // Subtracting the bounds' x offset removes the glyphs' left bearing, so the visible text
    // rather than its origin is centered.
    int offset = (int) Math.round(bounds.getX());


    int txtPos = (width / 2) - (textWidth / 2) - offset;

    Graphics2D g2d = image.createGraphics();
    g2d.setColor(Color.DARK_GRAY);
    g2d.setFont(font);
    // Row -1 puts the baseline two text heights above the bottom and row -2 four; the heights come
    // from each line's own font.
    g2d.drawString(text, txtPos, height + 2 * textHeight * row);
    g2d.dispose();


  }

}
