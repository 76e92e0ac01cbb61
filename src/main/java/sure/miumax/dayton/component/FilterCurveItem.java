/*
 * A small numbered button marks one filter's frequency and gain on the curve pane. It is
 * positioned through the controller's frequency and gain transforms, treating the model's gain as
 * hundredths of a unit. Dragging it moves the button and writes the new values back to the model.
 * Model listeners move it when the values change elsewhere, and dispose detaches them.
 */
package sure.miumax.dayton.component;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.Button;

import sure.miumax.dayton.controller.CurvePaneController;
import sure.miumax.dayton.model.AppModel;
import sure.miumax.dayton.model.FilterItemModel;

public class FilterCurveItem extends Button {
    private final CurvePaneController controller;

    private final FilterItemModel model;

    double mark_x, mark_y;
    double start_x, start_y;

    private ChangeListener<Number> frequencyListener, gainListener;

    public FilterCurveItem(CurvePaneController controller, FilterItemModel model) {
        super();
        this.controller = controller;
        this.model = model;
        init();
    }

    public void init() {
        // The model index is zero-based; the label shows it plus one.
        setText(model.getIndex() + 1 + "");
        setPrefSize(15, 20);
        setLayoutX(controller.transformFrequencyToX(model.getFrequency()) - prefWidth(-1) / 2);
        // Gain is stored in hundredths, so 350 is plotted as 3.5. Layout coordinates are the
        // top-left corner, hence the half-size offset to centre the button on the point.
        setLayoutY(controller.transformGainToY(model.getGain() / 100.0) - prefHeight(-1) / 2);
        setAlignment(Pos.CENTER);
        // Clicks register only on the button's visible shape, not its whole bounding box.
        setPickOnBounds(false);

        // Pressing stores the starting layout position and screen position, so drags can work from
        // screen-space offsets. It also makes this filter the focused one.
        setOnMousePressed(event -> {
            mark_x = getLayoutX();
            mark_y = getLayoutY();
            start_x = event.getScreenX();
            start_y = event.getScreenY();

            AppModel.getInstance().getFilterModel().setFocusIndex(model.getIndex());
        });

        setOnMouseDragged(event -> {
            // Drag events that the platform still treats as part of a stationary press are
            // ignored.
            if (!event.isStillSincePress()) {
                double offset_x = event.getScreenX() - start_x;
                double offset_y = event.getScreenY() - start_y;

                double x = mark_x + offset_x;
                double y = mark_y + offset_y;

                this.setLayoutX(x);
                this.setLayoutY(y);

                // The button centre is converted back to values. Frequency is truncated to an int
                // and gain to hundredths, so for example 3.456 is stored as 345.
                this.model.setFrequency((int) controller.transformXToFrequency(x + this.getWidth() / 2));
                this.model.setGain((int) (controller.transformYToGain(y + this.getHeight() / 2) * 100));

                // After the truncated values are written, the button snaps to their exact
                // position.
                reLayout();
            }
        });

        visibleProperty().bind(model.enableProperty());

        // Keeps the button in place when frequency or gain is changed from outside the drag.
        frequencyListener = (observable, oldValue, newValue) ->
                setLayoutX(controller.transformFrequencyToX(newValue.intValue()) - getWidth() / 2);
        gainListener = (observable, oldValue, newValue) ->
                setLayoutY(controller.transformGainToY(newValue.doubleValue() / 100) - getHeight() / 2);
        model.frequencyProperty().addListener(frequencyListener);
        model.gainProperty().addListener(gainListener);

    }

    /**
     * Must be called when the item is discarded; otherwise the model's properties keep referencing
     * this button.
     */
    public void dispose() {
        model.frequencyProperty().removeListener(frequencyListener);
        model.gainProperty().removeListener(gainListener);
    }

    private void reLayout() {
        setLayoutX(controller.transformFrequencyToX(model.getFrequency()) - prefWidth(-1) / 2);
        setLayoutY(controller.transformGainToY(model.getGain() / 100.0) - prefHeight(-1) / 2);
    }
}
