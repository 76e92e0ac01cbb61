/*
 * Builds a panel's root node lazily on the first request and caches it for later calls.
 */
package sure.miumax.dayton.controller.utils;

import javafx.scene.Parent;

public abstract class AbstractPanelController {
    private Parent panelRoot; // A JavaFX container.

    protected AbstractPanelController() {
    }

    public Parent getPanelRoot() {
        if (panelRoot == null) {
            // makePanel must call setPanelRoot, or the next assert fails when assertions are
            // enabled.
            makePanel();
            assert panelRoot != null;
        }

        return panelRoot;
    }

    protected abstract void makePanel();

    protected final void setPanelRoot(Parent panelRoot) {
        assert panelRoot != null; // panelRoot must not be null
        this.panelRoot = panelRoot;
    }
}
