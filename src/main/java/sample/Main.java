/*
 * Starts the app by loading the layout from sample.fxml, whose controller is Controller, into a
 * fixed-size window with a custom icon.
 */
package sample;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class Main extends Application {

    @Override
    public void start(Stage primaryStage) throws Exception{
        Parent root = FXMLLoader.load(getClass().getResource("sample.fxml"));
        primaryStage.setTitle("Hash校验 - 示例软件 https://www.sample-soft.example");
        primaryStage.setMaximized(false); // 不最大化
        primaryStage.setResizable(false); // 禁止调整大小
        // The scene is fixed at 471 by 313 pixels, and the stage cannot be resized.
        primaryStage.setScene(new Scene(root, 471, 313));
        Image ico = new Image(getClass().getResourceAsStream("resource/ico.png"));
        primaryStage.getIcons().add(ico);
        primaryStage.show();
    }


    public static void main(String[] args) {
        launch(args);
    }
}
