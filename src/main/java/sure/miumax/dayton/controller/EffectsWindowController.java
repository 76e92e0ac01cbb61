/*
 * Builds a modal effects settings window whose controls are bound to the single shared effects
 * model obtained from AppModel, so edits here change that model directly. The base class loads the
 * FXML and creates the stage, then calls back into controllerDidCreateStage and
 * controllerDidLoadFxml. Each numeric field follows the same pattern: it is disabled while its
 * section's enable flag is off, its text is bound both ways to a text property of the model, a
 * formatter limits what can be typed, and the model's matching confirm method runs on Enter or
 * when the field loses focus. The reset handlers write default values back into the model.
 */
package sure.miumax.dayton.controller;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import sure.miumax.dayton.controller.utils.AbstractFxmlWindowController;
import sure.miumax.dayton.model.AppModel;
import sure.miumax.dayton.model.EffectsModel;

public class EffectsWindowController extends AbstractFxmlWindowController {
    @FXML
    private CheckBox lrSwapEnable;
    @FXML
    private CheckBox nsEnable;
    @FXML
    private TextField nsRatio;
    @FXML
    private TextField nsThreshold;
    @FXML
    private TextField nsAttack;
    @FXML
    private TextField nsRelease;
    @FXML
    private CheckBox vbEnable;
    @FXML
    private TextField vbFrequency;
    @FXML
    private TextField vbIntensity;
    @FXML
    private CheckBox vbBassEnhanced;
    @FXML
    private CheckBox v3dEnable;
    @FXML
    private TextField v3dIntensity;
    @FXML
    private CheckBox subPhaseEnable;


    /**
     * Set once from the application-wide singleton, so every effects window and any other reader
     * of AppModel see the same state.
     */
    private final EffectsModel model;

    public EffectsWindowController(Stage stage) {
        super(EffectsWindowController.class.getResource("/fxml/EffectsWindow.fxml"), null, stage);
        model = AppModel.getInstance().getEffectsModel();
    }

    @FXML
    public void resetNs() {
        model.setNsEnable(true);
        model.setRatio(3);
        model.setNsThreshold(-45.0);
        model.setAttack(5);
        model.setRelease(500);
    }

    @FXML
    public void resetVb() {
        model.setVirtualBassEnable(true);
        model.setVbFrequency(100);
        model.setVbIntensity(35);
        model.setVbBassEnhanced(true);
    }

    @FXML
    public void resetV3d() {
        model.setV3dEnable(true);
        model.setV3dIntensity(50);
    }

    @Override
    protected void controllerDidCreateStage() {
        // The base class creates the stage first, so it must run before the stage is configured
        // here.
        super.controllerDidCreateStage();
        var stage = getStage();
        // Application-modal blocks input to the application's other windows until this one closes.
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(false);
        stage.getIcons().add(new Image(EffectsWindowController.class.getResource("/pic/icon.png").toExternalForm()));
    }

    @Override
    protected void controllerDidLoadFxml() {
        // Bidirectional bindings make the control reflect the model's current value on open and
        // push each user change straight back to the model.
        lrSwapEnable.selectedProperty().bindBidirectional(model.LRSwapEnableProperty());

        nsEnable.selectedProperty().bindBidirectional(model.nsEnableProperty());

        // Bound to the negated flag, so unticking the noise suppression checkbox greys out this
        // field with no extra listener.
        nsRatio.disableProperty().bind(model.nsEnableProperty().not());
        nsRatio.textProperty().bindBidirectional(model.ratioTextProperty());
        // The formatter keeps an edit only if the inserted text is digits and the whole resulting
        // text is one to five digits; otherwise it clears just the inserted text. Deletions insert
        // nothing and therefore still apply, so the field can become empty: clearing "3" leaves
        // "".
        nsRatio.setTextFormatter(new TextFormatter<String>((TextFormatter.Change change) -> {
            if (change.getText().matches("[0-9]*") && change.getControlNewText().matches("[0-9]{1,5}")) {
                return change;
            }
            change.setText("");
            return change;
        }));
        // Typing only updates the bound text property; the value is committed to the model through
        // confirmRatio on Enter here or on focus loss below.
        nsRatio.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                model.confirmRatio();
            }
        });
        // newValue is the new focus state, so false means the field has just lost focus.
        nsRatio.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                model.confirmRatio();
            }
        });

        nsThreshold.disableProperty().bind(model.nsEnableProperty().not());
        nsThreshold.textProperty().bindBidirectional(model.nsThresholdTextProperty());
        nsThreshold.setTextFormatter(new TextFormatter<String>((TextFormatter.Change change) -> {
            // Accepts an optional leading minus, up to two integer digits and up to two decimals.
            // For example "-45.5" passes, while "-123" fails on the third digit and its insertion
            // is dropped. Every part is optional, so "-" or "." alone also pass.
            if (change.getText().matches("[0-9-.]*") && change.getControlNewText().matches("^(-)?(\\d{1,2})?((\\.)(\\d{0,2}))?")) {
                return change;
            }
            change.setText("");
            return change;
        }));
        nsThreshold.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                model.confirmNsThreshold();
            }
        });
        nsThreshold.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                model.confirmNsThreshold();
            }
        });

        nsAttack.disableProperty().bind(model.nsEnableProperty().not());
        nsAttack.textProperty().bindBidirectional(model.attackTextProperty());
        // Attack and release take one to four digits, so the longest accepted entry is "9999".
        nsAttack.setTextFormatter(new TextFormatter<String>((TextFormatter.Change change) -> {
            if (change.getText().matches("[0-9]*") && change.getControlNewText().matches("[0-9]{1,4}")) {
                return change;
            }
            change.setText("");
            return change;
        }));
        nsAttack.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                model.confirmAttack();
            }
        });
        nsAttack.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                model.confirmAttack();
            }
        });

        nsRelease.disableProperty().bind(model.nsEnableProperty().not());
        nsRelease.textProperty().bindBidirectional(model.releaseTextProperty());
        nsRelease.setTextFormatter(new TextFormatter<String>((TextFormatter.Change change) -> {
            if (change.getText().matches("[0-9]*") && change.getControlNewText().matches("[0-9]{1,4}")) {
                return change;
            }
            change.setText("");
            return change;
        }));
        nsRelease.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                model.confirmRelease();
            }
        });
        nsRelease.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                model.confirmRelease();
            }
        });

        vbEnable.selectedProperty().bindBidirectional(model.virtualBassEnableProperty());

        vbFrequency.disableProperty().bind(model.virtualBassEnableProperty().not());
        vbFrequency.textProperty().bindBidirectional(model.vbFrequencyTextProperty());
        // Frequency and intensity take one to three digits; "100" is accepted, and a fourth digit
        // is dropped.
        vbFrequency.setTextFormatter(new TextFormatter<String>((TextFormatter.Change change) -> {
            if (change.getText().matches("[0-9]*") && change.getControlNewText().matches("[0-9]{1,3}")) {
                return change;
            }
            change.setText("");
            return change;
        }));
        vbFrequency.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                model.confirmVbFrequency();
            }
        });
        vbFrequency.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                model.confirmVbFrequency();
            }
        });

        vbIntensity.disableProperty().bind(model.virtualBassEnableProperty().not());
        vbIntensity.textProperty().bindBidirectional(model.vbIntensityTextProperty());
        vbIntensity.setTextFormatter(new TextFormatter<String>((TextFormatter.Change change) -> {
            if (change.getText().matches("[0-9]*") && change.getControlNewText().matches("[0-9]{1,3}")) {
                return change;
            }
            change.setText("");
            return change;
        }));
        vbIntensity.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                model.confirmVbIntensity();
            }
        });
        vbIntensity.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                model.confirmVbIntensity();
            }
        });

        // The bass-enhanced checkbox is gated by the virtual bass flag just like the numeric
        // fields above it.
        vbBassEnhanced.disableProperty().bind(model.virtualBassEnableProperty().not());
        vbBassEnhanced.selectedProperty().bindBidirectional(model.vbBassEnhancedProperty());

        v3dEnable.selectedProperty().bindBidirectional(model.v3dEnableProperty());

        v3dIntensity.disableProperty().bind(model.v3dEnableProperty().not());
        v3dIntensity.textProperty().bindBidirectional(model.v3dIntensityTextProperty());
        v3dIntensity.setTextFormatter(new TextFormatter<String>((TextFormatter.Change change) -> {
            if (change.getText().matches("[0-9]*") && change.getControlNewText().matches("[0-9]{1,3}")) {
                return change;
            }
            change.setText("");
            return change;
        }));
        v3dIntensity.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                model.confirmV3dIntensity();
            }
        });
        v3dIntensity.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                model.confirmV3dIntensity();
            }
        });

        // The sub-phase checkbox has no gating field and is not touched by any reset handler.
        subPhaseEnable.selectedProperty().bindBidirectional(model.subPhaseProperty());
    }

    @Override
    public void onCloseRequest(WindowEvent event) {
        closeWindow();
    }
}
