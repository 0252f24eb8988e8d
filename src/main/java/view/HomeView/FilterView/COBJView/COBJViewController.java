/*
 * Builds the sub-panel of filter controls shown for BMI packs: four choice boxes of catalog tags
 * and two price fields, loaded from FXML with this object as both root and controller. Each choice
 * box lists labels made from one fixed tag array. Picking a label stores its tag number in tag and
 * empties the other three boxes, so only one tag is active at a time. Typing in the price fields
 * updates min and max and schedules a delayed refresh. Each refresh builds a new Filter from the
 * current fields and passes it to the owning FilterViewController, which adds its search, status
 * and category settings.
 */
package view.HomeView.FilterView.COBJView;

import java.io.IOException;
import java.util.HashMap;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import model.Filter;
import model.PackType;

import utils.GlobalValues;
import utils.Translate;

import view.HomeView.FilterView.FilterViewController;

public class COBJViewController extends VBox{

    /**
     * Receives every Filter this panel builds. It is assigned before any listener is attached, so
     * no callback can run while it is null.
     */
    private FilterViewController filterViewController;

    @FXML private ChoiceBox<String> ch_SS;
    @FXML private ChoiceBox<String> ch_EE;
    @FXML private ChoiceBox<String> ch_PA;
    @FXML private ChoiceBox<String> ch_LD;
    @FXML private TextField tf_Min;
    @FXML private TextField tf_Max;

    /**
     * Tag numbers offered in ch_EE, in display order. Translate.getCatalogTag turns each one into
     * a label.
     */
    private int[] listEE = new int[]{
        161, 162, 163, 164, 165, 166, 167, 168, 169, 170, 171, 172, 173, 174, 175, 176, 177, 178,
        179, 456, 457, 458, 968, 969, 970, 1122
    };

    private int[] listPA = new int[]{
        180, 181, 182, 183, 184, 185, 186, 187, 188, 189, 190, 191, 192, 193, 913, 920, 966, 967,
        972, 973
    };

    private int[] listLD= new int[]{
        194, 195, 196, 197, 198, 199, 200, 201, 202, 203, 204, 205, 206, 207, 208, 209, 231, 252,
        310, 785, 823, 824, 964, 965, 978, 979, 1228, 1246, 1496
    };

    private int[] listSS = new int[]{
        210, 211, 212, 213, 214, 215, 216, 217, 218, 219, 220, 221, 222, 223, 224, 225, 226, 227,
        228, 229, 230, 914, 916, 917, 962, 963, 971, 1071, 1072, 1123, 1126
    };

    /**
     * Maps each displayed label back to its tag number across all four boxes. The "-" entry is
     * never stored, which is how the listeners tell a reset from a real choice.
     */
    private HashMap<String,Integer> reverseMap = new HashMap<>();

    /**
     * Current price bounds from the text fields. 0 stands for an empty field and is never sent,
     * because updateFilter sets a bound only when its field has text.
     */
    private int min = 0;
    private int max = 0;
    /**
     * Selected catalog tag, or 0 when none is chosen. Only a nonzero value is written to the
     * Filter.
     */
    private int tag = 0;

    public COBJViewController(FilterViewController filterViewController){
        // Loading with this as root and controller injects the @FXML fields into this instance.
        // This must happen before setupChoiceBoxes and setupListener, which use those fields.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/HomeView/FilterView/COBJView/COBJView.fxml"));
        loader.setResources(GlobalValues.bundle);
        loader.setRoot(this);
        loader.setController(this);

        try {
            loader.load();
        } catch (IOException e) {
            // A load failure is only printed, and construction goes on.
            System.out.println(e.getMessage()+" "+e.getCause());
        }

        this.filterViewController = filterViewController;
        setupChoiceBoxes();

        setupListener();
    }

    /**
     * Fills each box from its tag array. The label is the catalog tag text with that box's prefix
     * removed by String.replace, so a text of BuyCatEE_X is shown as X and maps back to its
     * number. A final "-" entry in each box is the reset choice.
     */
    private void setupChoiceBoxes(){
        reverseMap.clear();
        for(int item : listEE){
            String v = Translate.getCatalogTag(item);
            v = v.replace("BuyCatEE_","");
            reverseMap.put(v,item);
            ch_EE.getItems().add(v);
        }
        ch_EE.getItems().add("-");

        for(int item : listPA){
            String v = Translate.getCatalogTag(item);
            v = v.replace("BuyCatPA_","");
            reverseMap.put(v,item);
            ch_PA.getItems().add(v);
        }
        ch_PA.getItems().add("-");

        for(int item : listSS){
            String v = Translate.getCatalogTag(item);
            v = v.replace("BuyCatSS_","");
            reverseMap.put(v,item);
            ch_SS.getItems().add(v);
        }
        ch_SS.getItems().add("-");

        for(int item : listLD){
            String v = Translate.getCatalogTag(item);
            v = v.replace("BuyCatLD_","");
            reverseMap.put(v,item);
            ch_LD.getItems().add(v);
        }
        ch_LD.getItems().add("-");
    }


    /**
     * The four choice-box listeners are the same apart from the box they watch and keep.
     */
    private void setupListener() {
        ch_EE.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                // Index -1 arrives when clearAllChoices sets a box's value to null. Ignoring it
                // stops the clearing of the other boxes from re-entering this logic and resetting
                // tag.
                if(newValue.intValue() != -1){
                    int index = (int) newValue;
                    String stValue = ch_EE.getItems().get(index);

                    // A label found in reverseMap selects its tag and clears the other three
                    // boxes. Anything else, such as the "-" entry, clears all four boxes and
                    // resets tag to 0.
                    if(reverseMap.containsKey(stValue)){
                        System.out.println("Value: "+reverseMap.get(stValue));
                        tag = reverseMap.get(stValue);
                        clearAllChoices(ch_EE);
                    }else{
                        clearAllChoices(null);
                    }
                }
            }
        });

        ch_SS.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                if(newValue.intValue() != -1){
                    int index = (int) newValue;
                    String stValue = ch_SS.getItems().get(index);

                    if(reverseMap.containsKey(stValue)){
                        System.out.println("Value: "+reverseMap.get(stValue));
                        tag = reverseMap.get(stValue);
                        clearAllChoices(ch_SS);
                    }else{
                        clearAllChoices(null);
                    }
                }
            }
        });

        ch_PA.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                if(newValue.intValue() != -1){
                    int index = (int) newValue;
                    String stValue = ch_PA.getItems().get(index);

                    if(reverseMap.containsKey(stValue)){
                        System.out.println("Value: "+reverseMap.get(stValue));
                        tag = reverseMap.get(stValue);
                        clearAllChoices(ch_PA);
                    }else{
                        clearAllChoices(null);
                    }
                }
            }
        });

        ch_LD.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                if(newValue.intValue() != -1){
                    int index = (int) newValue;
                    String stValue = ch_LD.getItems().get(index);

                    if(reverseMap.containsKey(stValue)){
                        System.out.println("Value: "+reverseMap.get(stValue));
                        tag = reverseMap.get(stValue);
                        clearAllChoices(ch_LD);
                    }else{
                        clearAllChoices(null);
                    }
                }
            }
        });

        // A parsable integer becomes min, a 0 blanks the field, and any other text restores the
        // previous value.
        tf_Min.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if(newValue.length() != 0){
                    try{
                        min = Integer.parseInt(newValue);
                        // Blanking the field fires this listener again with empty text, which sets
                        // min to 0 and schedules its own refresh.
                        if(min == 0)
                            tf_Min.setText("");

                        updateMinMax(min,max);
                    }catch (Exception e){
                        // Parsing fails for input such as "12a" or a lone "-". Setting the old
                        // text, e.g. "12", back fires the listener again with a valid value.
                        tf_Min.setText(oldValue);
                    }
                }else{
                    // An empty field means no lower bound. A refresh is still scheduled so that
                    // the earlier bound is dropped.
                    min = 0;
                    updateMinMax(min,max);
                }

            }
        });

        // Same rules as tf_Min, applied to max.
        tf_Max.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if(newValue.length() != 0){
                    try{
                        max = Integer.parseInt(newValue);
                        if(max == 0)
                            tf_Max.setText("");

                        updateMinMax(min,max);
                    }catch (Exception e){
                        tf_Max.setText(oldValue);
                    }
                }else{
                    max = 0;
                    updateMinMax(min,max);
                }
            }
        });
    }

    // Updates the filter only if min/max are unchanged after a short delay
    private void updateMinMax(int nMin, int nMax){
        // The values are captured at the keystroke. After 800 ms on a background thread, the
        // comparison runs on the FX thread, where min and max are written. Typing 1 and then 15
        // quickly starts two checks: the first sees min as 15 rather than 1 and does nothing, and
        // the second calls updateFilter once.
        Thread thread = new Thread(() ->{
            try{
                Thread.sleep(800);
                Platform.runLater(() ->{
                    if(nMin == min && nMax == max){
                        updateFilter();
                    }
                });
            }catch (Exception e){}
        });
        thread.start();
    }

    /**
     * Passing null empties all four boxes and also clears tag. The emptied boxes report index -1,
     * which their listeners skip.
     */
    private void clearAllChoices(ChoiceBox<String> in){
        if(!(in == ch_EE)) ch_EE.valueProperty().setValue(null);
        if(!(in == ch_PA)) ch_PA.valueProperty().setValue(null);
        if(!(in == ch_SS)) ch_SS.valueProperty().setValue(null);
        if(!(in == ch_LD)) ch_LD.valueProperty().setValue(null);
        if(in == null) tag = 0;
        updateFilter();
    }

    /**
     * A new Filter is built on each call, so a cleared tag or price bound simply disappears from
     * the next filter.
     */
    private void updateFilter(){
        Filter f = new Filter();
        f.setPackType(PackType.BMI);

        // A bound is set only when its field has non-blank text, so the 0 held for an empty field
        // never limits prices.
        if(!(tf_Min.getText().trim().length() == 0))
            f.setPrice_Min(min);
        if(!(tf_Max.getText().trim().length() == 0))
            f.setPrice_Max(max);

        if(!(tag == 0))
            f.setCobjTag(tag);

        // Handed over through Platform.runLater, so setFilter runs on the FX thread after the
        // current event handling finishes.
        Platform.runLater(() ->{
            filterViewController.setFilter(f);
        });

    }




}
