/*
 * Builds the support page from its FXML and animates the Patreon tile on hover. In the background
 * it downloads a supporter list and shows it in a three-column grid, and it sends unlock codes to
 * SupporterUtils for checking. The constructor removes listBox, and only displaySupporter puts it
 * back once there is at least one name. Network work runs on new threads, and results come back to
 * the JavaFX thread through Platform.runLater.
 */
package view.SupportMeView;

import controller.CentralController;
import controller.NetworkController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.animation.FadeTransition;
import javafx.animation.ScaleTransition;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;
import javafx.util.Duration;

import org.json.JSONArray;

import utils.Basics;
import utils.GlobalValues;
import utils.SupporterUtils;
import utils.WebLinks;

import view.MainView.MainViewController;

public class SupportMeController extends VBox {

    public CentralController centralController;
    public MainViewController mainViewController;

    @FXML
    private VBox vPatreon, holder, listBox;

    @FXML
    private ImageView iPatreon;

    @FXML
    private Pane pPatreon;

    @FXML
    private GridPane grid;

    @FXML
    private TextField tf_code;

    @FXML
    private Button bt_code;

    public SupportMeController(MainViewController mainViewController){
        FXMLLoader fxmlLoader =
                new FXMLLoader(getClass().getResource("/view/SupportMeView/SupportMeView.fxml"));
        fxmlLoader.setResources(GlobalValues.bundle);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        // An IOException is only printed and construction carries on, so the @FXML fields would
        // still be null and the later steps would fail.
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            System.out.println(e.getMessage() + " " + e.getCause());
        }
        this.mainViewController = mainViewController;
        centralController = mainViewController.getCentralController();
        // The supporter list stays hidden until displaySupporter has at least one name to show, so
        // a failed or empty download leaves no empty box.
        holder.getChildren().remove(listBox);
        // Both tasks are queued to run after the constructor returns, in this order, so the hover
        // handlers are set before the download starts.
        Platform.runLater(this::setup);
        Platform.runLater(this::downloadSupporterList);
    }

    private void setup(){

        vPatreon.setOnMouseEntered(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                scaleTranslation(iPatreon, true, pPatreon);
            }
        });

        vPatreon.setOnMouseExited(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                scaleTranslation(iPatreon, false, pPatreon);
            }
        });

    }

    /**
     * Zooms node in or out over 200 ms and fades bg at the same time: entering scales to 1.125
     * with opacity 0.8, and leaving goes back to scale 1 with opacity 0.
     */
    private void scaleTranslation(Node node, boolean big, Node bg){
        // With smallZoom off, hovering has no visual effect at all.
        if (!GlobalValues.smallZoom) {
            return;
        }
        double to = 1;
        if (big) {
            to = 1.125;
        }
        ScaleTransition transition = new ScaleTransition();
        transition.setDuration(Duration.millis(200));
        transition.setNode(node);
        transition.setToY(to);
        transition.setToX(to);
        transition.play();

        double op = 0;
        if (big) {
            op = 0.8;
        }
        FadeTransition fadeTransition = new FadeTransition();
        fadeTransition.setNode(bg);
        fadeTransition.setToValue(op);
        fadeTransition.setDuration(Duration.millis(200));
        fadeTransition.play();
    }

    private void downloadSupporterList(){
        SupportMeController supportMeController = this;
        // Runs the download off the JavaFX thread so the UI does not block while waiting for the
        // network.
        Thread t1 = new Thread(new Runnable() {
            @Override
            public void run() {
                JSONArray obj = NetworkController.getJsonArrayFromUrls(WebLinks.supporter);
                // With no data, displaySupporter is never called and listBox stays removed.
                if(obj == null) return;
                // A set drops duplicate names, and its iteration order, not the server order,
                // decides where names land in the grid.
                Set<String> supporterList = new HashSet<>();
                for( int i = 0; i < obj.length(); i++) {
                    // An entry missing username or type, or of the wrong type, throws and is
                    // skipped without stopping the loop.
                    try {
                        String v = obj.getJSONObject(i).getString("username");
                        int type = obj.getJSONObject(i).getInt("type");
                        v = v.replaceAll("\n", " ");
                        v = v.trim();
                        String addon = "";
                        // A type of 1 marks the name with "*" (for example "alice" becomes
                        // "alice*"), a type of -1 is left out, and any other type is added without
                        // a mark.
                        if(type == 1) addon = "*";
                        if(type != -1) supporterList.add(v+addon);
                    }catch(Exception ignore){}
                }
                // Grid nodes may only be touched on the JavaFX thread, so the result is handed
                // back through runLater.
                Platform.runLater(() -> supportMeController.displaySupporter(supporterList));
            }
        });
        t1.start();
    }

    private void displaySupporter(Set<String> supporterList){
        int size = supporterList.size();
        // For example, 7 names give ceil(7 / 3.0) = 3 rows, and the last row holds a single label.
        int rows = (int) Math.ceil(size / 3.0);

        grid.getChildren().clear();
        grid.setMaxWidth(950);
        grid.setGridLinesVisible(true);
        // Column constraints are only added until there are three, so repeated calls do not keep
        // widening the grid.
        for (int colIndex = grid.getColumnCount(); colIndex < 3; colIndex++) {
            ColumnConstraints cc = new ColumnConstraints();
            cc.setHgrow(Priority.ALWAYS);
            grid.getColumnConstraints().add(cc);
        }
        for (int rowIndex = 0; rowIndex < rows; rowIndex++) {
            RowConstraints rc = new RowConstraints();
            rc.setVgrow(Priority.ALWAYS);
            grid.getRowConstraints().add(rc);
        }
        int r = grid.getRowCount();
        int c = grid.getColumnCount();

        List<String> list = new ArrayList<>(supporterList);

        int index = 0;
        // Fills the grid row by row, left to right, and stops placing labels once the list runs
        // out, which leaves trailing cells empty.
        for(int i = 0; i < r; i++){
            for(int j = 0; j < c; j++){
                if(index < list.size()){
                    Label label = new Label();
                    label.setMaxWidth(Double.MAX_VALUE);
                    label.setFont(Font.font(18));
                    label.setTextAlignment(TextAlignment.CENTER);
                    label.setAlignment(Pos.CENTER);
                    label.setText(list.get(index));
                    label.getStyleClass().add("textLightGrey");
                    label.setStyle("-fx-font-size: 14;");
                    index++;
                    grid.add(label,j,i);
                }
            }
        }

        // Shows listBox only when there is at least one name, and the contains check keeps it from
        // being added twice.
        if(list.size() != 0 && !holder.getChildren().contains(listBox)){
            holder.getChildren().add(listBox);
        }
    }

    @FXML
    void sp_PayPal(ActionEvent event) {
        mainViewController.openMessagePopUp("Thank you!",
                "My PayPal profile is not ready yet,\nbut thank you very much for wanting to\nsupport me.", "Ok");
    }

    @FXML
    void sp_Patreon(ActionEvent event) {
        Basics.openLink(WebLinks.support_re_p);
    }

    @FXML
    void checkCode(){
        // Returns silently only when the button is disabled and the field is blank. In every other
        // case the input is validated.
        if(bt_code.isDisabled() && tf_code.getText().trim().length() == 0) {
            return;
        }
        // A code must be exactly 16 characters after trimming. Anything else shows the
        // invalid-code message and goes no further.
        if(tf_code.getText().trim().length() != 16){
            mainViewController.displayMessage(GlobalValues.bundle.getString("support_unlock_invalid"), 2000, 200);
            return;
        }
        // Disables the button before the check starts so another click cannot launch a second
        // check while one is running.
        setCodeBt(true);
        String code = tf_code.getText().trim();
        SupportMeController sp = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                SupporterUtils.checkCode(code, mainViewController, sp);
            }
        }).start();
    }

    /**
     * Public so that code outside this class, such as the checker that receives this controller,
     * can turn the code button back on or off.
     */
    public void setCodeBt(boolean v){
        bt_code.setDisable(v);
    }

}
