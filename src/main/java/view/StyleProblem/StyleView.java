package view.StyleProblem;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.AnchorPane;

/* Never shown: it only carries the stylesheets of one theme part, listed in /view/StyleProblem/<name>.fxml. */
public class StyleView extends AnchorPane {

    public StyleView(String name){
        // No bundle is set, so these FXML files can't use %keys.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/StyleProblem/" + name + ".fxml"));
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException | IllegalStateException e) {
            System.out.println("[STYLE]: " + name + " " + e.getMessage() + " " + e.getCause());
        }
    }
}
