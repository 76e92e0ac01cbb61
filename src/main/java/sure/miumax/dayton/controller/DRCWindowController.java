/*
 * Builds a modal, fixed-size window that shows two DRC panes in one row, one for the stereo DRC
 * model and one for the mono model of the shared AppModel. The base class loads the FXML and then
 * calls the two hooks below to set up the stage and fill the host box.
 */
package sure.miumax.dayton.controller;

import javafx.fxml.FXML;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import sure.miumax.dayton.controller.utils.AbstractFxmlWindowController;
import sure.miumax.dayton.model.AppModel;

public class DRCWindowController extends AbstractFxmlWindowController {
    private final DRCPaneController stereoDRC, monoDRC;

    @FXML
    private HBox host;

    public DRCWindowController(Stage stage) {
        super(DRCWindowController.class.getResource("/fxml/DRCWindow.fxml"), null, stage);
        // Each pane wraps a different model, so edits in one never reach the other.
        stereoDRC = new DRCPaneController(AppModel.getInstance().getStereoDrcModel());
        monoDRC = new DRCPaneController(AppModel.getInstance().getMonoDrcModel());
    }

    @Override
    protected void controllerDidCreateStage() {
        super.controllerDidCreateStage();
        Stage stage = getStage();
        // APPLICATION_MODAL blocks input to every other window of the application until this one
        // closes.
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(false);
        stage.getIcons().add(new Image(DRCWindowController.class.getResource("/pic/icon.png").toExternalForm()));
    }

    /**
     * Stereo is added before mono, so the HBox places stereo on the left.
     */
    @Override
    protected void controllerDidLoadFxml() {
        // Populate and make a row
        host.getChildren().addAll(stereoDRC.getPanelRoot(), monoDRC.getPanelRoot());
    }

    @Override
    public void onCloseRequest(WindowEvent event) {
        closeWindow();
    }
}
