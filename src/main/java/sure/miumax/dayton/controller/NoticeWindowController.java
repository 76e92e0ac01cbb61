/*
 * Shows a transparent, application-modal notice window centred over its owner stage. Its label
 * tracks the model's notice text, and its button stays disabled until the model's done flag turns
 * true, then closes the window. Setup runs through the inherited hooks for FXML loading, scene
 * creation and stage creation.
 */
package sure.miumax.dayton.controller;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.paint.Paint;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import sure.miumax.dayton.controller.utils.AbstractFxmlWindowController;
import sure.miumax.dayton.model.NoticeModel;

public class NoticeWindowController extends AbstractFxmlWindowController {

    private final NoticeModel model;

    @FXML
    private Label textLabel;
    @FXML
    private Button doneButton;

    public NoticeWindowController(Stage owner, NoticeModel model) {
        super(MainWindowController.class.getResource("/fxml/NoticeWindow.fxml"), null, owner);

        this.model = model;
    }

    @Override
    public void openWindow() {
        super.openWindow();

        Stage stage = getStage();
        Window owner = stage.getOwner();
        // Sizing must come first so the width and height used for centring are real; e.g. owner
        // x=100, width 800, stage width 300 gives x=100+250=350.
        stage.sizeToScene();
        stage.setX(owner.getX() + (owner.getWidth() - stage.getWidth()) / 2);
        stage.setY(owner.getY() + (owner.getHeight() - stage.getHeight()) / 2);
    }

    @Override
    protected void controllerDidCreateScene() {
        super.controllerDidCreateScene();

        // A clear fill plus the transparent stage style leaves only the FXML content visible.
        getScene().setFill(Paint.valueOf("#00000000"));
    }

    @Override
    protected void controllerDidCreateStage() {
        super.controllerDidCreateStage();

        Stage stage = getStage();
        // Style and modality can only be set before the stage is first shown, hence this hook.
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.initModality(Modality.APPLICATION_MODAL);
    }

    @Override
    protected void controllerDidLoadFxml() {
        textLabel.textProperty().bind(model.noticeProperty());
        doneButton.disableProperty().bind(model.noticeDoneProperty().not());
        doneButton.setOnAction(event -> closeWindow());
    }

    @Override
    public void onCloseRequest(WindowEvent event) {
        // intercept
    }
}
