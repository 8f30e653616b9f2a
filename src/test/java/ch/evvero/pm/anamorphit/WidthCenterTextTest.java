/*
 * Draws WidthCenterText's legend, with a status line wider than the image, onto a white 800x800
 * image. It then checks that the changed pixels lie in the lower half, stay inside both edges, and
 * are centred.
 */
package ch.evvero.pm.anamorphit;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class WidthCenterTextTest {

    @Test
    void legendIsCentredAtTheBottomAndShrunkToTheWidth() {
        BufferedImage img = new BufferedImage(800, 800, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 800, 800);
        new WidthCenterText("AnaMorph-It lite V1.2.0, a status line far wider than the image", "photo").process(img);
        // Tracks the topmost row and the leftmost and rightmost columns of any pixel that is not
        // white.
        int top = 800, left = 800, right = -1;
        for (int y = 0; y < 800; y++) {
            for (int x = 0; x < 800; x++) {
                if (img.getRGB(x, y) != Color.WHITE.getRGB()) {
                    top = Math.min(top, y);
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        assertTrue(top > 400, "drawn in the lower half, from row " + top);
        assertTrue(left > 0 && right < 799, "inside the width: " + left + ".." + right);
        // The integer midpoint of the drawn span must lie within 16 pixels of column 400.
        assertTrue(Math.abs((left + right) / 2 - 400) < 16, "centred: " + left + ".." + right);
    }
}
