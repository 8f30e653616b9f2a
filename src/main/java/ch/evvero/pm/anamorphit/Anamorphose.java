package ch.evvero.pm.anamorphit;

import static java.lang.Math.atan;
import static java.lang.Math.round;
import static java.lang.Math.sqrt;
import static java.lang.Math.toDegrees;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javafx.beans.property.SimpleIntegerProperty;

/**
 * Calculates of the transformation and the interpolation of the source image into the target image.
 *  
 * @see AnamorphoseSkeleton
 * @see WidthCenterText
 * @see AnaMorphIt.ImgProcessor#createTask
 */
class Anamorphose {
    /** Target image width (pixels) */
    private int tgtWidth;
    /** Target image height (pixels) */
    private int tgtHeight;
    /** Maximal radius line from skeleton to top image edge (pixels) */
    private int maxR;
    /** Minimal radius line from skeleton to top image edge (pixels) */
    private int minR;

    /** Vertical middle of image and skeleton (pixels) */
    private int mid;
    /** Horizontal center line (pixels) */
    private int midY;
    
    /** Source image (perhaps square with one edge == 2*PI*(maxR-minr), and other edge == maxR-minR */
    private BufferedImage srcImage;
    /** Target image (one half is transferred to the other half by mirror symmetric method on center line) */
    private BufferedImage tgtImage;
    /** Maximal half angle */
    private double maxPhi = 110;
    private SimpleIntegerProperty progress = new SimpleIntegerProperty();

    
    /**
     * maxAngle is the full opening, so maxPhi is half of it: 220 gives 110. maxR is half the
     * width, so the fan reaches the side edges.
     */
    public Anamorphose(int tgtWidth, int tgtHeight, double maxAngle, int minRadius) {
        this.tgtWidth = tgtWidth;
        this.tgtHeight = tgtHeight;
        this.mid = tgtWidth/2;
        this.midY = tgtHeight/2;
        this.maxR = mid;
        this.minR = minRadius;
        this.maxPhi = maxAngle/2;
        this.progress.set(0);
    }

    public SimpleIntegerProperty getProgressProperty() {
        return progress;
    }

    /**
     * Build anamorphose version of srcImage.
     * Take each pixel from tgtImage, calculate its position into srcImage, and write color of srcImage through transformation.
     *  
     * @param srcImage image to morph
     * @return the same image distorted and centered on given background. Size of resulting image is given by Anamorphose constructor.
     */
    public BufferedImage process(BufferedImage srcImage) {
        this.srcImage = srcImage;
        // The target uses the source's image type so pixels can be copied unchanged. A custom type,
        // for example of a 16-bit PNG, cannot be created, so ARGB takes its place.
        tgtImage = new BufferedImage(tgtWidth, tgtHeight,
                srcImage.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : srcImage.getType());
        // set white background
        Graphics2D g2d = tgtImage.createGraphics();
        g2d.setColor(Color.WHITE);
        g2d.fillRect(0, 0, tgtWidth, tgtHeight);
        g2d.dispose();
        
        // Only the right half, from mid onward, is visited; processPixel fills the left half by
        // mirroring.
        for(int i=0; i < tgtHeight; i++) {
            progress.set(100*i/tgtHeight);
            for(int j=mid; j < tgtWidth; j++) {
                processPixel(j, i);
            }
        }
        return tgtImage;
    }

    /**
     * Interpolate.
     * For the second half of tgtImage.
     * 
     * @param srcImage image to morph
     * @param tgtImage image receiving transformation
     * @return the same image but with anamorphose of srcImage fill in
     */
    public BufferedImage process(BufferedImage srcImage, BufferedImage tgtImage) {
        this.srcImage = srcImage;
        this.tgtImage = tgtImage;
        
        for(int i=0; i < tgtHeight; i++) {
            for(int j=mid; j < tgtWidth; j++) {
                processPixel(j, i);
            }
        }
        return tgtImage;
    }

    /**
     * Process one pixel of the second half.
     * First calculate the radius and angle.
     * Then copy color to symmetric pixel in the first half. 
     * 
     * @param tgtX
     * @param tgtY
     */
    private void processPixel(int tgtX, int tgtY) {
        // Coordinates relative to the center, with y pointing up: x is never negative here.
        int x = tgtX - mid;
        int y = - tgtY + midY;
        double r = calcRadiusR(x, y);
        if(isInRadiusLimits(r)) {
            double phi = calcAnglePhi(x, y);
            if(isInAngleLimits(phi)) {
                if(x == 0 && y < 0) System.out.println("tgtX == 0");
                // The right pixel reads at -phi and its mirror at +phi. The right half of the
                // target therefore samples the left half of the source.
                transferColor(tgtX, tgtY, r, -phi);
                transferColor(mid-x, tgtY, r, +phi);
            }
        }
    }
    
    /**
     * Calculate the source coordinates from radius and angle.
     * @param tgtX
     * @param tgtY
     * @param radius line from center to top edge (in pixels)
     * @param angle left line from middle is negative, on the right is positive
     */
    private void transferColor(int tgtX, int tgtY, double radius, double angle) {
        int argb = srcImage.getRGB(srcX(angle), srcY(radius));
        Color color = new Color(argb, true);
        // Fully transparent source pixels leave the white background.
        if(color.getAlpha() == 0) return;
        tgtImage.setRGB(tgtX, tgtY, color.getRGB());
    }
    
    /**
     * For x >= 0, calcAngleA returns 0..180, never negative, so only the upper bound is checked.
     * It is strict, so srcX stays below the source width.
     */
    private boolean isInAngleLimits(double angle) { return angle < maxPhi; }

    private boolean isInRadiusLimits(double radius) {
        // Strict bounds keep srcY strictly between 0 and the source height.
        return radius < maxR && radius > minR;
    }

    /**
     * Calculate the radius in the anamorphose. for symmetrical methods.
     * @param dx the distance from the center in the x direction
     * @param dy the distance from the center in the y direction
     * @return radius line border from center to top edge (in pixels)
     */
    private double calcRadiusR(int dx, int dy) { return sqrt(dx * dx + dy * dy); }
    
    /**
     * The angle of the first quadrant.
     * @param dx the distance from the center in the x direction
     * @param dy the distance from the center in the y direction
     * @return angle in degrees
     */
    private double calcAngleA(int dx, int dy) {
        // Measured clockwise from straight up. For example (100,100) gives 45, (100,0) gives 90,
        // (100,-100) gives 135, and (0,-1) gives 180.
        double angle = 0;
        if(dx == 0) {
            angle = (dy > 0) ? 0 : 180;
        } else {
            angle = toDegrees(atan(((double)dy)/dx));
            if(dx > 0) { 
                angle = 90 - angle;
            } else { // negative dx
                angle = 0;
            }
        }
        return angle;
    }
    
    /**
     * Calculate the angle in the anamorphose. for symmetrical methods.
     * @param dx the distance from the center in the x direction
     * @param dy the distance from the center in the y direction
     * @return angle in degrees
     */
    private double calcAnglePhi(int dx, int dy) { return calcAngleA(dx, dy); }
    
    /**
     * Source image is by convention square, where one edge corresponds to 2* pi * (maxR-minr), 
     * and other edge corresponds to maxR-minR (identical with size of tgtImgWidth)
     * @param phi in degrees corresponds to x coordinate
     * @return position in pixels on source image
     */
    private int srcX(double phi) {
        int midX = srcImage.getWidth()/2;
        // Maps -maxPhi..maxPhi onto 0..2*midX. For example, width 1000, maxPhi 110 and phi -55
        // give -250+500=250.
        return (int)((phi*midX)/maxPhi) + midX;
    }

    /**
     * Source image is by convention square, where one edge corresponds to 2* pi * (maxR-minr), 
     * and other edge corresponds to maxR-minR (identical with size of tgtImgWidth)
     * @param r radius line from center of skeleton to top edge (in pixels)
     * @return position in pixels on source image
     */
    private int srcY(double r) {
        // maxR maps to row 0 and minR to the full height. For example, maxR 500, minR 150, height
        // 700 and r 325 give 350.
        return (int)(((r-maxR)/(minR-maxR))*srcImage.getHeight());
    }

    /**
     * Recursive search for font, where given text fits into given size.
     * @param requiredWidth max allowed width for the text
     * @param font start font
     * @param text for which font is search
     * @return best fitting font
     */
    private Font findMatchingFont(int requiredWidth, Font font, String text) {
        // get the dimensions of the string based on the font's current size and the drawing context
        int actualWidth = (int)round(font.getStringBounds(text, new FontRenderContext(null, true, true)).getWidth());
        Font derivedFnt = font;
        
        // If the current string width is larger than what can be accommodated 
        // then resize the font by reducing it in order to fit within the width constraints
        if(actualWidth > requiredWidth) {
            // Shrinks to 80% per step until the text fits, for example 60, 48, 38.4.
            derivedFnt = findMatchingFont(requiredWidth, font.deriveFont(font.getSize2D()*0.8f), text);            
        }
        return derivedFnt;
    }
    
    /**
     * Draw bold legend string into header above the top edge of the target image.
     * @param imageWidth
     * @param yMid vertical pixel on the middle of image
     * @param text string to show
     */
    public void centerString(int imageWidth, int yMid, String text) {
        Font font = findMatchingFont(imageWidth, new Font("SansSerif", Font.BOLD, 60), text);
        // Calculate the bounds of the text using the fitted font
        FontRenderContext renderContext = new FontRenderContext(null, true, true);
        Rectangle2D imgBounds = font.getStringBounds(text, renderContext);
        
        int textWidth = (int)round(imgBounds.getWidth());
        int textHeight = (int)round(imgBounds.getHeight());
        int textXMinus = (int)round(imgBounds.getX());
        int pixelsCenter = imageWidth/2 - textWidth/2;
        // Baseline two text heights above yMid.
        int pixelsBaseLine = yMid - 2*textHeight;

        // Subtracting the bounds' x offset makes the visible glyphs, not the origin, centered.
        int x = pixelsCenter - textXMinus;
        int y = pixelsBaseLine;
        // Draw the text
        Graphics2D g2d = tgtImage.createGraphics();
        g2d.setColor(Color.DARK_GRAY);
        g2d.setFont(font);
        g2d.drawString(text, x, y);
        g2d.dispose();
    }
    
    public static void main(String[] args) {
        // Prints phi for dx=100 as dy runs from 100 down to -100, that is 45 through 90 to 135.
        Anamorphose ana = new Anamorphose(1000, 1000,  220, 150);
        for(int y = 100; y >= -100; y--) {
            printAlfa(ana, 100, y);
        }
    }
    
    private static void printAlfa(Anamorphose ana, int x, int y) {
        System.out.println("dx="+x+", dy="+y+", alfa="+ana.calcAngleA(x, y));
    }
}
