/*
 * Hosts the panel that starts and stops a swipe server and shows its status. The constructor loads
 * the FXML with this object as root and controller, then creates the SwipeServer with a reference
 * back to this view. The start button toggles the server through changeStatus. The server reports
 * through updateUI, which moves onto the JavaFX thread to refresh the connection flag, peer
 * address, status text and button caption. Leaving the view stops the server before the popup is
 * closed.
 */
package view.MSGView.SwipeServer;

import controller.SwipeServer;

import java.io.IOException;
import java.net.InetAddress;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

import utils.Basics;
import utils.GlobalValues;
import utils.WebLinks;

import view.MainView.MainViewController;

public class SwipeServerViewController extends HBox {

    private MainViewController mainViewController;

    private SwipeServer swipeServer;

    @FXML private TextField tf_ip;

    @FXML private Button bt_start;

    @FXML private Label l_status, l_dConnected, l_dIp;

    public SwipeServerViewController(MainViewController mainViewController){

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/view/MSGView/SwipeServer/SwipeServerView.fxml"));
        fxmlLoader.setResources(GlobalValues.bundle);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        }catch (IOException exception) {
            System.out.println(exception.getMessage() + " " + exception.getCause());
        }

        this.mainViewController = mainViewController;

        // Deferred with runLater, so the local address lookup and the enabling of the start button
        // run on the JavaFX thread after the constructor has finished.
        Platform.runLater(() -> {
            checkIP();
        });

        setup();
    }

    private void setup(){
        // setup must run after the FXML load, because bt_start is only injected by it.
        swipeServer = new SwipeServer(this);

        bt_start.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                swipeServer.changeStatus();
            }
        });
    }

    private void checkIP(){

        try {
            String s = InetAddress.getLocalHost().getHostAddress();

            tf_ip.setText(s);

            if (s.contains(".") && s.split("\\.").length == 4)
                bt_start.setDisable(false);
        }catch (Exception e){

        }
    }

    @FXML
    void goBack(){
        closeServer();
        mainViewController.closePopup();
    }

    @FXML
    void openLink(){
        Basics.openLink(WebLinks.cc_swiper_help);
    }

    private void closeServer(){
        // keepAlive is cleared first, then changeStatus is called only when the state is above
        // zero, so a server that is already stopped is not toggled back on.
        swipeServer.setKeepAlive(false);
        if(swipeServer.getState() > 0) swipeServer.changeStatus();
    }

    public void updateUI(SwipeServer server){
        // The server may call this from a non-UI thread, but JavaFX labels may only be changed on
        // the JavaFX thread.
        Platform.runLater(() -> {
            boolean isConnected = server.isConnected();
            boolean isClosed = server.isClosed();
            boolean isBound = server.isBound();

            String otherIP = server.getConnectedIp();

            if(isConnected){
                l_dConnected.setText("1");
            }else{
                l_dConnected.setText("0");
            }

            l_dIp.setText(otherIP);

            // The checks run in order: a connected, open and bound socket shows connected; failing
            // that, state 2 shows waiting; failing that, a server that is not connected shows
            // offline.
            if(isConnected && !isClosed && isBound){
                l_status.setText(GlobalValues.bundle.getString("cc_swiper_online_connected"));
            }else if(server.getState() == 2){
                l_status.setText(GlobalValues.bundle.getString("cc_swiper_online_waiting"));
            }else if(!isConnected){
                l_status.setText(GlobalValues.bundle.getString("cc_swiper_offline"));
            }else{
                l_status.setText("offline");
            }

            // Any state above zero is treated as running, so the button offers stop; state 0
            // offers start.
            if(server.getState() > 0)
                bt_start.setText(GlobalValues.bundle.getString("cc_swiper_stop_server"));
            else
                bt_start.setText(GlobalValues.bundle.getString("support_un_start_server"));

        });
    }

    public MainViewController getMainViewController() {
        return mainViewController;
    }

}
