/*
 * Builds a panel's node tree from an FXML resource, with this object set as the FXML controller,
 * and stores the loaded root with setPanelRoot before the subclass hook runs.
 */
package sure.miumax.dayton.controller.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;

public abstract class AbstractFxmlPanelController extends AbstractPanelController {
    private final URL fxml;
    private final ResourceBundle resources;

    protected AbstractFxmlPanelController(URL fxml, ResourceBundle resources) {
        this.fxml = fxml;
        this.resources = resources;
    }

    @Override
    protected void makePanel() {
        FXMLLoader loader = new FXMLLoader(fxml, resources);
        loader.setController(this);
        try {
            setPanelRoot(loader.load());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Reached only after setPanelRoot succeeds, so the hook can rely on FXML-injected fields;
        // a failed load throws UncheckedIOException instead.
        controllerDidLoadFxml();
    }

    protected abstract void controllerDidLoadFxml();
}
