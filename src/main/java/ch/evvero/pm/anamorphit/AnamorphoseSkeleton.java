/*
 * Draws a gray printable template on a JavaFX canvas: a fan of nine concentric arcs crossed by
 * nine radial spokes around a center near the top, then below it an 8 by 8 square grid with the
 * licensed status line printed just above it. Every shape is shifted by half the margin, so the
 * 1200-wide drawing sits centered on the 1220-wide canvas.
 */
package ch.evvero.pm.anamorphit;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.shape.ArcType;
import javafx.scene.text.Font;

class AnamorphoseSkeleton {


    public Canvas node() {

        final double LINE_WIDTH = 2d;
        final int WIDTH = 1200;
        final int HEIGHT = 1600;
        final double MARGIN = 20d;
        final double OFFSET_X = MARGIN / 2;
        final double OFFSET_Y = MARGIN / 2;
        // The arc center lies 600 from the left and 600 from the top, before the half margin is
        // added, so the outer radius of 600 reaches the drawing's side edges.
        final double CENTER_X = WIDTH / 2d;
        final double CENTER_Y = CENTER_X;

        final double outerRadius = CENTER_Y;
        final double innerRadius = 168d;
        final double startsAt = -30d;
        final double endsAt = 180d + 30d;
        final double step = 30d;

        Canvas canvas = new Canvas(WIDTH + MARGIN, HEIGHT);

        GraphicsContext gc = canvas.getGraphicsContext2D();

        gc.setLineWidth(LINE_WIDTH);
        gc.setStroke(Color.GRAY);

        // The radius grows by (600 - 168) / 8 = 54 per pass, giving nine arcs from 168 to 600;
        // each spans 240 degrees, starting 30 degrees below the right horizontal.
        for (double r1 = innerRadius; r1 <= outerRadius; r1 += (outerRadius - innerRadius) / 8) {
            gc.strokeArc(OFFSET_X + outerRadius - r1, OFFSET_Y + outerRadius - r1, r1 * 2, r1 * 2, startsAt, endsAt - startsAt, ArcType.OPEN);
        }

        // Angles are negated because the canvas y axis points down while arc angles run
        // counterclockwise; stepping from -210 to 30 by 30 yields nine spokes that meet the arc
        // ends.
        for (double angle = -endsAt; angle <= -startsAt; angle += step) {
            double theta = Math.toRadians(angle);
            gc.strokeLine(
                    innerRadius * Math.cos(theta) + CENTER_X + OFFSET_X,
                    innerRadius * Math.sin(theta) + CENTER_Y + OFFSET_Y,
                    outerRadius * Math.cos(theta) + CENTER_X + OFFSET_X,
                    outerRadius * Math.sin(theta) + CENTER_Y + OFFSET_Y);
        }

        final double rectTop = CENTER_Y + 400;
        final double rectHeight = 560;
        final double rectWidth = 560;

        double deltaY = rectHeight / 8;
        double deltaX = rectWidth / 8;

        final double rectLeft = CENTER_X - (rectWidth / 2);

        // The grid starts at y = 1000 and is 560 square in steps of 70, so nine lines each way end
        // at 1560, inside the 1600 canvas height; rectLeft 320 centers it.
        for (double r = 0d; r <= rectHeight; r += deltaY) {
            gc.strokeLine(rectLeft + OFFSET_X, rectTop + r, rectLeft + rectWidth + OFFSET_X, rectTop + r);
        }

        for (double s = 0d; s <= rectWidth; s += deltaX) {
            gc.strokeLine(rectLeft + s + OFFSET_X, rectTop, rectLeft + s + OFFSET_X, rectTop + rectHeight);
        }

        Font f = Font.font("sansserif", 18);
        gc.setFont(f);
        gc.fillText(AppVersion.getStatusLineLicensed(), rectLeft + OFFSET_X, CENTER_Y + 350, rectWidth);

        return canvas;
    }

}
