/*
 * Builds the editor row for one equalizer filter and binds its controls both ways to the
 * FilterItemModel passed in by the caller. The enable checkbox gates every control in the row. The
 * type choice also gates gain, which can only be edited for peaking filters. Frequency, Q and gain
 * fields use input formatters and commit through the model's confirm methods on Enter or focus
 * loss.
 */
package sure.miumax.dayton.controller;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.KeyCode;
import javafx.util.StringConverter;

import sure.miumax.dayton.controller.utils.AbstractFxmlPanelController;
import sure.miumax.dayton.model.FilterItemModel;
import sure.miumax.dayton.model.enums.FilterType;

public class FilterItemController extends AbstractFxmlPanelController {

    /**
     * Supplied by the creator of this row; it is not looked up here, so each row edits its own
     * filter.
     */
    private final FilterItemModel model;

    @FXML
    private CheckBox enableCheckBox;
    @FXML
    private Slider gainSlider;
    @FXML
    private ChoiceBox<FilterType> typeChoiceBox;
    @FXML
    private TextField frequencyTextField;
    @FXML
    private TextField qTextField;
    @FXML
    private TextField gainTextField;

    public FilterItemController(FilterItemModel model) {
        super(FilterItemController.class.getResource("/fxml/FilterItem.fxml"), null);
        this.model = model;
    }

    @Override
    protected void controllerDidLoadFxml() {
        // The model index is zero-based; the label is one-based, so index 0 shows "FREQ1".
        enableCheckBox.setText("FREQ" + (model.getIndex() + 1));
        enableCheckBox.selectedProperty().bindBidirectional(model.enableProperty());

        typeChoiceBox.disableProperty().bind(model.enableProperty().not());
        typeChoiceBox.valueProperty().bindBidirectional(model.typeProperty());
        // Only these four filter types can be chosen in this control.
        typeChoiceBox.getItems().setAll(FilterType.PEAKING, FilterType.HIGH_PASS, FilterType.LOW_PASS, FilterType.NOTCH);
        typeChoiceBox.setConverter(new StringConverter<>() {
            @Override
            public String toString(FilterType type) {
                // Shows each type by its getName text rather than its enum constant name.
                return type.getName();
            }

            @Override
            public FilterType fromString(String s) {
                return FilterType.valueOf(s);
            }
        });

        frequencyTextField.disableProperty().bind(model.enableProperty().not());
        frequencyTextField.textProperty().bindBidirectional(model.frequencyTextProperty());
        frequencyTextField.setTextFormatter(new TextFormatter<String>((TextFormatter.Change change) -> {
            // Accepts one to five digits, so entries up to "99999"; deletions still apply even
            // when they leave the field empty.
            if (change.getText().matches("[0-9]*") && change.getControlNewText().matches("[0-9]{1,5}")) {
                return change;
            }
            change.setText("");
            return change;
        }));
        // Editing changes only the bound text; confirmFrequency runs on Enter here or when focus
        // leaves the field.
        frequencyTextField.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                model.confirmFrequency();
            }
        });
        frequencyTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                model.confirmFrequency();
            }
        });

        qTextField.disableProperty().bind(model.enableProperty().not());
        qTextField.textProperty().bindBidirectional(model.qTextProperty());
        qTextField.setTextFormatter(new TextFormatter<String>((TextFormatter.Change change) -> {
            // Accepts up to two integer digits and up to three decimals with no sign: "0.707"
            // passes, while "100" drops its third digit. Both parts are optional, so "." alone
            // also passes.
            if (change.getText().matches("[0-9.]*") && change.getControlNewText().matches("^(\\d{1,2})?((\\.)(\\d{0,3}))?")) {
                return change;
            }
            change.setText("");
            return change;
        }));
        qTextField.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                model.confirmQ();
            }
        });
        qTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                model.confirmQ();
            }
        });

        // Enabled only when the filter is on and its type is PEAKING; for example, an enabled
        // HIGH_PASS filter leaves both gain controls disabled.
        gainSlider.disableProperty().bind(model.enableProperty().and(model.typeProperty().isEqualTo(FilterType.PEAKING)).not());
        // The slider and the text field are bound to separate gain properties of the model.
        gainSlider.valueProperty().bindBidirectional(model.gainProperty());
        gainTextField.disableProperty().bind(model.enableProperty().and(model.typeProperty().isEqualTo(FilterType.PEAKING)).not());
        gainTextField.textProperty().bindBidirectional(model.gainTextProperty());
        gainTextField.setTextFormatter(new TextFormatter<String>((TextFormatter.Change change) -> {
            // Gain may be negative: an optional minus, up to two integer digits and two decimals,
            // as in "-12.5".
            if (change.getText().matches("[0-9-.]*") && change.getControlNewText().matches("^(-)?(\\d{1,2})?((\\.)(\\d{0,2}))?")) {
                return change;
            }
            change.setText("");
            return change;
        }));
        gainTextField.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                model.confirmGain();
            }
        });
        // Losing focus commits the gain as Enter does, so tabbing away does not leave the typed
        // value uncommitted.
        gainTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                model.confirmGain();
            }
        });
    }
}
