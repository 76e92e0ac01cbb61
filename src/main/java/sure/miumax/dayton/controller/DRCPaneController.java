/*
 * Binds the dynamic range compressor panel's controls to a DRCModel: the checkbox is tied two-way
 * to enable and, when off, disables all four text fields, each of which is bound two-way to a text
 * property of the model. Every field filters edits through a TextFormatter and commits by calling
 * the model's matching confirm method on Enter or on losing focus. A DRCCurveGrid for the same
 * model fills the grid pane.
 */
package sure.miumax.dayton.controller;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.StackPane;

import sure.miumax.dayton.component.DRCCurveGrid;
import sure.miumax.dayton.controller.utils.AbstractFxmlPanelController;
import sure.miumax.dayton.model.DRCModel;
import sure.miumax.dayton.model.enums.Command;

public class DRCPaneController extends AbstractFxmlPanelController {
    
    private final DRCModel model;
    
    @FXML
    private CheckBox enable;
    @FXML
    private StackPane grid;
    @FXML
    private TextField threshold, ratio, attack, release;

    public DRCPaneController(DRCModel model) {
        // The resource path is absolute, so resolving it through CurvePaneController's class still
        // finds the DRC pane's FXML.
        super(CurvePaneController.class.getResource("/fxml/DRCPane.fxml"), null);
        this.model = model;
    }

    @FXML
    public void reset() {
        // Invoked from the FXML; the defaults go straight through the model setters, bypassing the
        // text formatters and confirm methods.
        model.setEnable(true);
        model.setThreshold(0);
        model.setRatio(100);
        model.setAttack(1);
        model.setRelease(1000);
    }

    @Override
    protected void controllerDidLoadFxml() {
        // The checkbox label depends on the model's command: OUT_PlayDRC shows Stereo, any other
        // command shows Mono.
        enable.setText(model.getCommand().equals(Command.OUT_PlayDRC)? "Stereo": "Mono");
        enable.selectedProperty().bindBidirectional(model.enableProperty());
        grid.getChildren().add(new DRCCurveGrid(model));
        threshold.disableProperty().bind(model.enableProperty().not());
        threshold.textProperty().bindBidirectional(model.thresholdTextProperty());
        threshold.setTextFormatter(new TextFormatter<>(change -> {
            // Accepts an optional minus, up to two integer digits and an optional point with up to
            // two decimals, so -12.5 or .75 pass while 123 or 1.234 are rejected. A rejected
            // change keeps its range but loses its inserted text, so pure deletions always go
            // through.
            if (change.getText().matches("[0-9-.]*") && change.getControlNewText().matches("^(-)?(\\d{1,2})?((\\.)(\\d{0,2}))?")) {
                return change;
            } else {
                change.setText("");
                return change;
            }
        }));
        threshold.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                model.confirmThreshold();
            }
        });
        // Leaving the field also confirms, so text typed without pressing Enter is still committed
        // when focus moves elsewhere.
        threshold.focusedProperty().addListener((ov, wasFocused, isFocused) -> {
            if (!isFocused) {
                model.confirmThreshold();
            }
        });
        ratio.disableProperty().bind(model.enableProperty().not());
        ratio.textProperty().bindBidirectional(model.ratioTextProperty());
        ratio.setTextFormatter(new TextFormatter<>(change -> {
            // Only 1 to 4 digits are accepted, so typed values run from 0 to 9999 with no sign or
            // decimals; clearing the field still works since a deletion has no text to strip.
            if (change.getText().matches("[0-9]*") && change.getControlNewText().matches("[0-9]{1,4}")) {
                return change;
            } else {
                change.setText("");
                return change;
            }
        }));
        ratio.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                model.confirmRatio();
            }
        });
        ratio.focusedProperty().addListener((ov, wasFocused, isFocused) -> {
            if (!isFocused) {
                model.confirmRatio();
            }
        });
        attack.disableProperty().bind(model.enableProperty().not());
        attack.textProperty().bindBidirectional(model.attackTextProperty());
        attack.setTextFormatter(new TextFormatter<>(change -> {
            // Same digit rule as ratio, so attack is limited to whole numbers up to 9999.
            if (change.getText().matches("[0-9]*") && change.getControlNewText().matches("[0-9]{1,4}")) {
                return change;
            } else {
                change.setText("");
                return change;
            }
        }));
        attack.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                model.confirmAttack();
            }
        });
        attack.focusedProperty().addListener((ov, wasFocused, isFocused) -> {
            if (!isFocused) {
                model.confirmAttack();
            }
        });
        release.disableProperty().bind(model.enableProperty().not());
        release.textProperty().bindBidirectional(model.releaseTextProperty());
        release.setTextFormatter(new TextFormatter<>(change -> {
            // Same digit rule as ratio and attack, so release is limited to whole numbers up to
            // 9999.
            if (change.getText().matches("[0-9]*") && change.getControlNewText().matches("[0-9]{1,4}")) {
                return change;
            } else {
                change.setText("");
                return change;
            }
        }));
        release.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                model.confirmRelease();
            }
        });
        release.focusedProperty().addListener((ov, wasFocused, isFocused) -> {
            if (!isFocused) {
                model.confirmRelease();
            }
        });
    }
}
