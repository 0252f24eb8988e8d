/*
 * Makes one row of the column list: a label naming a CCListType, a check box, and up and down
 * buttons that move the choice within the shared ListView. Moving swaps the type and check state
 * with the neighbouring item instead of moving the nodes, so each item keeps its index in the
 * list. Labels are set through Platform.runLater, with their texts read from the resource bundle.
 */
package view.MSGView.ModList.TypeItem;

import java.io.IOException;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;

import model.Enums.CCListType;

import utils.GlobalValues;

public class CCListTypeItem extends VBox {

    @FXML
    private Label l_name;

    @FXML
    private CheckBox checkBox;

    @FXML
    private Button bt_Up;

    @FXML
    private Button bt_Down;

    private CCListType type;

    /**
     * The shared list this item belongs to; the buttons find the neighbouring item through it.
     */
    private ListView<CCListTypeItem> activeList;

    /**
     * The FXML load must run before buttonSetup, which sets handlers on the injected buttons.
     */
    public CCListTypeItem(CCListType type, ListView<CCListTypeItem> activeList){
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/MSGView/ModList/TypeItem/CCListTypeItemView.fxml"));
        loader.setResources(GlobalValues.bundle);
        loader.setRoot(this);
        loader.setController(this);

        try {
            loader.load();
        } catch (IOException e) {
            System.out.println(e.getMessage()+" "+e.getCause());
        }
        this.activeList = activeList;
        this.type = type;

        // The label is filled later on the JavaFX thread, after type has been set above.
        Platform.runLater(this::displayName);

        buttonSetup();
    }

    public CCListType getType() {
        return type;
    }

    /**
     * Also relabels the row, which the up and down handlers rely on when they swap types.
     */
    public void setType(CCListType type) {
        this.type = type;
        Platform.runLater(this::displayName);
    }

    private void buttonSetup(){
        CCListTypeItem item = this;

        bt_Up.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // The index is looked up at click time; the top item, or one not in the list, does
                // nothing.
                int index = activeList.getItems().indexOf(item);
                if(index==-1||index==0){
                    return;
                }
                CCListTypeItem cur = activeList.getItems().get(index);
                CCListTypeItem swap = activeList.getItems().get(index-1);
                // Type and check state are saved first so they can be given to the neighbour after
                // cur takes the neighbour's values.
                CCListType tmpType = cur.getType();
                boolean tmpStatus = cur.getCheckBoxStatus();
                cur.setType(swap.getType());
                cur.setCheckBoxStatus(swap.getCheckBoxStatus());
                swap.setType(tmpType);
                swap.setCheckBoxStatus(tmpStatus);
            }
        });

        bt_Down.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                int index = activeList.getItems().indexOf(item);
                // The last item, or one not in the list, has nothing below it to swap with.
                if(index==-1||index==activeList.getItems().size()-1){
                    return;
                }
                CCListTypeItem cur = activeList.getItems().get(index);
                CCListTypeItem swap = activeList.getItems().get(index+1);
                CCListType tmpType = cur.getType();
                boolean tmpStatus = cur.getCheckBoxStatus();
                cur.setType(swap.getType());
                cur.setCheckBoxStatus(swap.getCheckBoxStatus());
                swap.setType(tmpType);
                swap.setCheckBoxStatus(tmpStatus);
            }
        });
    }

    /**
     * Chooses the bundle key for the current type; a type without a case gives an empty label.
     */
    private void displayName(){
        String value="";
        switch (type){
            case NAME:{
                value = GlobalValues.bundle.getString("save_mod_list_selector_name");
                break;
            }
            case TYPE:{
                value = GlobalValues.bundle.getString("save_mod_list_selector_type");
                break;
            }
            case CATEGORY:{
                value = GlobalValues.bundle.getString("save_mod_list_selector_category");
                break;
            }
            case NODE:{
                value = GlobalValues.bundle.getString("save_mod_list_selector_node");
                break;
            }
            case SEARCH:{
                value = GlobalValues.bundle.getString("save_mod_list_selector_search");
                break;
            }
            case FILETYPE:{
                value = GlobalValues.bundle.getString("save_mod_list_selector_ftype");
                break;
            }
            case FOLDER:{
                value = GlobalValues.bundle.getString("save_mod_list_selector_folder");
            }
        }
        l_name.setText(value);
    }

    public void setCheckBoxStatus(boolean state){
        checkBox.setSelected(state);
    }

    /**
     * Disables Up on the first item and Down on the last, and disables both on an item missing
     * from the list. It is called once after the list is filled, and swaps change only the
     * contents of items, not their indexes.
     */
    public void checkButtons(){
        int index = activeList.getItems().indexOf(this);
        int size = activeList.getItems().size();
        if(index<0){
            bt_Down.setDisable(true);
            bt_Up.setDisable(true);
        }
        else if(index==0){
            bt_Down.setDisable(false);
            bt_Up.setDisable(true);
        }
        else if(index==size-1){
            bt_Down.setDisable(true);
            bt_Up.setDisable(false);
        }
        else{
            bt_Down.setDisable(false);
            bt_Up.setDisable(false);
        }
    }

    public boolean getCheckBoxStatus(){
        return checkBox.isSelected();
    }
}
