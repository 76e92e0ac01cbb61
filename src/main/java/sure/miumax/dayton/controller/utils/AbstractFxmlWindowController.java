/*
 * Loads an FXML scene on first request and wraps it in an owned Stage, creating each once and
 * caching it. Because getStage calls getScene, the hooks run in this order: controllerDidLoadFxml,
 * controllerDidCreateScene, then controllerDidCreateStage. openWindow and closeWindow both go
 * through getStage, so whichever is called first builds the whole chain.
 */
package sure.miumax.dayton.controller.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public abstract class AbstractFxmlWindowController {
    private final URL fxml;
    private final ResourceBundle resources;
    private final Stage owner;
    private Scene scene;
    private Stage stage;

    protected AbstractFxmlWindowController(URL fxml) {
        // With null resources and a null owner, FXML is loaded without a resource bundle and the
        // stage has no owner window.
        this(fxml, null, null);
    }

    protected AbstractFxmlWindowController(URL fxml, ResourceBundle resources, Stage owner) {
        this.fxml = fxml;
        this.resources = resources;
        this.owner = owner;
    }

    public Scene getScene() {
        if (scene == null) {
            FXMLLoader loader = new FXMLLoader(fxml, resources);
            loader.setController(this);
            Parent root;
            try {
                root = loader.load();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // Runs before the Scene exists, so the hook can use injected nodes but not the scene;
            // if loading throws, scene stays null and the next call tries again.
            controllerDidLoadFxml();
            scene = new Scene(root);
            controllerDidCreateScene();
        }
        return scene;
    }

    public Stage getStage() {
        if (stage == null) {
            stage = new Stage();
            stage.initOwner(owner);
            stage.setScene(getScene());
            stage.setOnCloseRequest(this::onCloseRequest);
            controllerDidCreateStage();
        }
        return stage;
    }

    public void openWindow() {
        getStage().show();
        getStage().toFront();
    }

    public void closeWindow() {
        getStage().close();
    }

    protected abstract void controllerDidLoadFxml();

    protected void controllerDidCreateScene() {
    }

    protected void controllerDidCreateStage() {
    }

    public abstract void onCloseRequest(WindowEvent event);
}
