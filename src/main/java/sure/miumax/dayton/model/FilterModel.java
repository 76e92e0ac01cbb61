/*
 * Holds the ten filter bands of one equaliser, keyed 0 to 9, plus an observable filter mode and
 * the index of the band in focus. Changing the mode re-initialises every band through the mode
 * listener. reset() then loads that mode's default bands. bypass() only disables the bands and
 * keeps their settings. All of bypass, reset and initModel set the focus back to -1, its initial
 * value.
 */
package sure.miumax.dayton.model;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import sure.miumax.dayton.model.enums.Command;
import sure.miumax.dayton.model.enums.FilterType;

public class FilterModel {
    /**
     * Filled once in the constructor and never re-keyed, so reset can use each key as an index
     * into its frequency table.
     */
    private final Map<Integer, FilterItemModel> items;
    private StringProperty filterMode;
    private IntegerProperty focusIndex;

    public FilterModel() {
        items = new HashMap<>();
        items.put(0,new FilterItemModel(0));
        items.put(1,new FilterItemModel(1));
        items.put(2,new FilterItemModel(2));
        items.put(3,new FilterItemModel(3));
        items.put(4,new FilterItemModel(4));
        items.put(5,new FilterItemModel(5));
        items.put(6,new FilterItemModel(6));
        items.put(7,new FilterItemModel(7));
        items.put(8,new FilterItemModel(8));
        items.put(9,new FilterItemModel(9));
    }

    public Map<Integer, FilterItemModel> getItems() {
        return items;
    }

    public FilterItemModel getFilterItem(int index){
        return getItems().get(index);
    }

    /**
     * Leaves type, frequency, Q and gain untouched, so re-enabling a band restores its earlier
     * shape.
     */
    public void bypass() {
        setFocusIndex(-1);
        items.forEach((integer, filterItemModel) -> {
            filterItemModel.setEnable(false);
        });
    }

    /**
     * Modes other than the two handled cases change only the focus index; the arrow cases do not
     * fall through.
     */
    public void reset() {
        setFocusIndex(-1);
        switch (getFilterMode()){
            case Command.OUT_PlayEQ->{
                // Key 0 gets 31 and key 9 gets 16000, each band roughly an octave above the last.
                final int[] FREQ = new int[]{31,62,125,250,500,1000,2000,4000,8000,16000};
                items.forEach((integer, filterItemModel) -> {
                    filterItemModel.setEnable(true);
                    filterItemModel.setType(FilterType.PEAKING);
                    filterItemModel.setFrequency(FREQ[integer]);
                    filterItemModel.setQ(724);
                    filterItemModel.setGain(0);
                });
            }
            case Command.OUT_RecEQ->{
                items.forEach((integer, filterItemModel) -> {
                    // Only bands 2 and 3 stay active, both as low-pass filters at 220, while the
                    // other eight are disabled peaking bands at 200.
                    if (integer != 2 && integer != 3){
                        filterItemModel.setEnable(false);
                        filterItemModel.setType(FilterType.PEAKING);
                        filterItemModel.setFrequency(200);
                    }else {
                        filterItemModel.setEnable(true);
                        filterItemModel.setType(FilterType.LOW_PASS);
                        filterItemModel.setFrequency(220);
                    }

                    filterItemModel.setQ(724);
                    filterItemModel.setGain(0);
                });
            }
            default -> {
            }
        }
    }


    public void initModel(){
        setFocusIndex(-1);
        items.forEach((integer, filterItemModel) -> filterItemModel.initModel());
    }

    /**
     * Created on first access, so the mode listener exists from then on; the listener runs only
     * when the value actually changes, so setting the current mode again keeps the bands.
     */
    public StringProperty filterModeProperty() {
        if (filterMode == null) {
            filterMode = new SimpleStringProperty(Command.OUT_PlayEQ);
            filterMode.addListener((observable, oldValue, newValue) -> {
                initModel();
            });
        }
        return filterMode;
    }

    public void setFilterMode(String filterMode) {
        filterModeProperty().setValue(filterMode);
    }

    public String getFilterMode() {
        return filterModeProperty().getValue();
    }

    /**
     * Not created by the constructor; the getter and setter both go through here, so it always
     * exists before use.
     */
    public IntegerProperty focusIndexProperty() {
        if (focusIndex == null) {
            focusIndex = new SimpleIntegerProperty(-1);
        }
        return focusIndex;
    }

    public void setFocusIndex(int focusIndex) {
        focusIndexProperty().setValue(focusIndex);
    }

    public int getFocusIndex() {
        return focusIndexProperty().getValue();
    }

}
