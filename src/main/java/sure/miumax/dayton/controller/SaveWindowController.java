/*
 * Shows a transparent, application-modal dialog centered over its owner when the user closes the
 * main window with unsaved changes. It offers three choices. Exit without saving. Send the same
 * save command as the main window and exit only if the write succeeds. Or cancel, which just
 * closes the dialog.
 */
package sure.miumax.dayton.controller;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.paint.Paint;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import sure.miumax.dayton.controller.utils.AbstractFxmlWindowController;
import sure.miumax.dayton.serial.Serial;

public class SaveWindowController extends AbstractFxmlWindowController {

    @FXML
    private Button doNotSaveButton;
    @FXML
    private Button saveButton;
    @FXML
    private Button cancelButton;

    /**
     * Loads the FXML through MainWindowController's class resource lookup and passes the owner
     * stage to the base class.
     */
    public SaveWindowController(Stage owner) {
        super(MainWindowController.class.getResource("/fxml/SaveWindow.fxml"), null, owner);
    }

    @Override
    public void openWindow() {
        super.openWindow();

        Stage stage = getStage();
        Window owner = stage.getOwner();
        // The stage is sized first so its width and height are known. For example, an owner at
        // x=100 with width 800 and a dialog width of 300 puts the dialog at x=350.
        stage.sizeToScene();
        stage.setX(owner.getX() + (owner.getWidth() - stage.getWidth()) / 2);
        stage.setY(owner.getY() + (owner.getHeight() - stage.getHeight()) / 2);
    }

    @Override
    protected void controllerDidCreateScene() {
        super.controllerDidCreateScene();

        // A fully transparent scene fill, together with the TRANSPARENT stage style, leaves only
        // the FXML content visible.
        getScene().setFill(Paint.valueOf("#00000000"));
    }

    @Override
    protected void controllerDidCreateStage() {
        super.controllerDidCreateStage();

        Stage stage = getStage();
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.initModality(Modality.APPLICATION_MODAL);
    }

    @Override
    protected void controllerDidLoadFxml() {
        doNotSaveButton.setOnAction(event -> {
            closeWindow();
            Platform.exit();
        });
        saveButton.setOnAction(event -> {
            // On a failed write the dialog stays open and the application keeps running, so the
            // user can retry or cancel.
            if (Serial.getInstance().writeString("a5 5a fd 00 16 ")) {
                closeWindow();
                Platform.exit();
            }
        });
        cancelButton.setOnAction(event -> closeWindow());
    }

    @Override
    public void onCloseRequest(WindowEvent event) {
        // intercept
    }
}
