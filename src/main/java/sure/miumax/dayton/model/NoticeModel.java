/*
 * Holds a notice message and a done flag as lazily created JavaFX properties. The text starts
 * empty and the flag starts false, so reading either before any set gives those defaults.
 */
package sure.miumax.dayton.model;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class NoticeModel {
    private StringProperty notice;
    private BooleanProperty noticeDone;

    public StringProperty noticeProperty() {
        if (notice == null) {
            notice = new SimpleStringProperty("");
        }
        return notice;
    }

    public void setNotice(String notice) {
        noticeProperty().setValue(notice);
    }

    public String getNotice() {
        return noticeProperty().getValue();
    }

    public BooleanProperty noticeDoneProperty() {
        if (noticeDone == null) {
            noticeDone = new SimpleBooleanProperty(false);
        }
        return noticeDone;
    }

    public void setNoticeDone(boolean noticeDone) {
        noticeDoneProperty().setValue(noticeDone);
    }

    /**
     * Returns the flag boxed as a Boolean, taken from the property's current value.
     */
    public Boolean getNoticeDone() {
        return noticeDoneProperty().getValue();
    }
}
