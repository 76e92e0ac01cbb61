/*
 * Draws a dynamic-range-compressor transfer chart on a canvas: a 10-by-10 grid labelled from 0 dB
 * down to -90 dB on both axes, and a two-segment green line built from the model's threshold and
 * ratio. The constructor builds the canvas and registers listeners. Size changes go through
 * resize, which fits the pane and canvas before redrawing. Threshold or ratio changes redraw
 * straight away at the current canvas size.
 */
package sure.miumax.dayton.component;

import java.util.Objects;

import javafx.geometry.Insets;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import sure.miumax.dayton.model.DRCModel;

public class DRCCurveGrid extends Region {

    private static final double PREFERRED_WIDTH = 210;
    private static final double PREFERRED_HEIGHT = 210;

    private final DRCModel model;
    private Canvas canvas;
    private GraphicsContext ctx;
    private Pane pane;

    public DRCCurveGrid(DRCModel model) {
        this.model = model;
        initGraphics();

        // Any width or height change resizes the canvas to the preferred size and repaints it,
        // because a resized canvas does not redraw itself.
        widthProperty().addListener(observable -> resize());
        heightProperty().addListener(observable -> resize());

        // These listeners only repaint and do not resize, so they depend on the canvas already
        // having its size.
        model.thresholdProperty().addListener((observable, oldValue, newValue) -> this.drawGrid());
        model.ratioProperty().addListener((observable, oldValue, newValue) -> this.drawGrid());
    }

    private void initGraphics() {
        setPrefSize(PREFERRED_WIDTH, PREFERRED_HEIGHT);

        canvas = new Canvas(PREFERRED_WIDTH, PREFERRED_HEIGHT);
        ctx = canvas.getGraphicsContext2D();

        pane = new Pane(canvas);

        getChildren().setAll(pane);
    }


    private void drawGrid() {
        Text text = new Text();

        // Sizes come from the preferred size, not the laid-out size. Grid spacing is fixed at 20
        // px per 10 dB, which is 2 px per dB, whatever the size.
        double width = prefWidth(-1);
        double height = prefHeight(-1);

        // At the 210 px default this leaves a plot from x 20 to 200 and from y 10 to 190. Ten
        // lines spaced 20 px apart cover 0 to -90 dB.
        Insets padding = new Insets(10, 10, 20, 20);

        // requireNonNull throws a NullPointerException if the font resource is not on the
        // classpath. The font is reloaded on every redraw.
        Font font =
                Font.loadFont(
                        Objects.requireNonNull(getClass().getResource("/fonts/Roboto-Thin.ttf"))
                                .toExternalForm(),
                        10);

        text.setFont(font);
        ctx.setFont(font);

        ctx.clearRect(0, 0, width, height);

        // draw grid line (horizontal)
        for (int i = 0; i < 10; i++) {
            ctx.setStroke(Paint.valueOf("#68686830"));
            ctx.setLineWidth(1);
            ctx.strokeLine(
                    padding.getLeft(), padding.getTop() + (i * 20), width - padding.getRight(), padding.getTop() + (i * 20));

            // The rows run downward from 0dB at the top, so row 3 is labelled -30.
            String markText = i == 0 ? "0dB" : String.valueOf(-10 * i);
            text.setText(markText);
            ctx.setStroke(Paint.valueOf("#686868"));
            ctx.strokeText(markText,
                    0,
                    padding.getTop() + (i * 20) + text.prefHeight(-1) / 2);
        }

        // draw grid line (vertical)
        ctx.setLineWidth(1);
        for (int i = 0; i < 10; i++) {
            ctx.setStroke(Paint.valueOf("#68686830"));
            ctx.setLineWidth(1);
            ctx.strokeLine(
                    padding.getLeft() + (i * 20), padding.getTop(),
                    padding.getLeft() + (i * 20), height - padding.getBottom()
            );
            // The columns run the other way: -90 at the left edge and 0dB in the last column at x
            // 200.
            String markText = i == 9 ? "0dB" : String.valueOf(-10 * (9 - i));
            text.setText(markText);
            ctx.setStroke(Paint.valueOf("#686868"));
            ctx.strokeText(
                    markText,
                    padding.getLeft() + (i * 20) - text.prefWidth(-1) / 2,
                    height - 5
            );
        }


        // draw line
        ctx.setStroke(Paint.valueOf("#09FF00"));
        ctx.setLineWidth(1);
        double point1x = padding.getLeft();
        double point1y = height - padding.getBottom();

        // The threshold point lies on the 1:1 diagonal, measured from the -90 dB corner. For
        // example, a threshold of -30 gives (20+120, 190-120), which is (140, 70).
        double point2x = padding.getLeft() + (model.getThreshold() + 90) * 2;
        double point2y = height - padding.getBottom() - (model.getThreshold() + 90) * 2;
        double point3x = width - padding.getRight();
        // Above the threshold, output rises 1/ratio dB per input dB. With ratio 4, the last 60 px
        // of input climb 15 px, so the line ends at (200, 55).
        double point3y = point2y - (point3x - point2x) / model.getRatio();

        ctx.strokeLine(point1x, point1y, point2x, point2y);
        ctx.strokeLine(point2x, point2y, point3x, point3y);
    }

    private void resize() {
        double width = prefWidth(-1);
        double height = prefHeight(-1);

        // Drawing is skipped until both preferred dimensions are positive.
        if (width > 0 && height > 0) {

            pane.setMaxSize(width, height);
            pane.setPrefSize(width, height);

            canvas.setWidth(width);
            canvas.setHeight(height);

            drawGrid();
        }

    }
}
