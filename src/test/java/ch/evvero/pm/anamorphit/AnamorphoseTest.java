package ch.evvero.pm.anamorphit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;

import org.junit.jupiter.api.Test;

class AnamorphoseTest {

    private static final int WHITE = Color.WHITE.getRGB();

    /** 100x100 source: top half red, bottom half blue, left quarter of the top green. */
    private static BufferedImage source() {
        BufferedImage src = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = src.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 100, 50);
        g.setColor(Color.BLUE);
        g.fillRect(0, 50, 100, 50);
        g.setColor(Color.GREEN);
        g.fillRect(0, 0, 25, 50);
        return src;
    }

    @Test
    void mapsRadiusToRowsAndMirroredAngleToColumns() {
        // 200x200 target: centre (100,100), maxR 100, minR 20, fan of 240 degrees.
        BufferedImage tgt = new Anamorphose(200, 200, 240, 20).process(source());
        assertEquals(WHITE, tgt.getRGB(2, 2), "outside the maximal radius");
        assertEquals(WHITE, tgt.getRGB(105, 100), "inside the minimal radius");
        assertEquals(WHITE, tgt.getRGB(100, 160), "below the fan");
        assertEquals(Color.RED.getRGB(), tgt.getRGB(100, 10), "outer radius, straight up: top centre");
        assertEquals(Color.BLUE.getRGB(), tgt.getRGB(100, 75), "inner radius: bottom rows");
        // Right of the centre reads the left of the source, left of the centre its mirror.
        assertEquals(Color.GREEN.getRGB(), tgt.getRGB(160, 130), "right side: left quarter");
        assertEquals(Color.RED.getRGB(), tgt.getRGB(40, 130), "left side: right of the source");
    }

    @Test
    void transparentSourceKeepsWhiteAndHalfDiscStaysInSource() {
        BufferedImage clear = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
        assertEquals(WHITE, new Anamorphose(200, 200, 240, 20).process(clear).getRGB(100, 10));
        // A fan of exactly 180 degrees reaches phi = 90 on the centre row.
        BufferedImage tgt = new Anamorphose(200, 200, 180, 20).process(source());
        assertEquals(Color.RED.getRGB(), tgt.getRGB(40, 99));
        assertEquals(WHITE, tgt.getRGB(40, 120));
    }

    @Test
    void customTypeSourceIsMorphed() {
        // Grey with alpha, as ImageIO reads such a PNG: its type is TYPE_CUSTOM.
        ComponentColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY),
                true, false, Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
        BufferedImage grey = new BufferedImage(cm, cm.createCompatibleWritableRaster(100, 100), false, null);
        Graphics2D g = grey.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, 100, 100);
        assertEquals(Color.BLACK.getRGB(), new Anamorphose(200, 200, 240, 20).process(grey).getRGB(100, 10));
    }
}
