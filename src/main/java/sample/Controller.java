/*
 * JavaFX controller that hashes a chosen or dropped file and checks the result against values the
 * user types in or imports. selectFile and handleDragDropped call stopFile to cancel any running
 * task, then call startLoadFile. startLoadFile shows the file's path, name and size, and runs a
 * FileHashUtil on a daemon thread with the progress bar bound to it. On success, the three hashes
 * are stored in Md5, SHA1 and CRC32. bdFile compares those fields with the text fields, and dcFile
 * exports them. The export button stays disabled while a task is running.
 */
package sample;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Window;

public class Controller {
	@FXML
	private TextArea showInfoArea;//信息面板
	@FXML
	private ImageView showTypeImageMd5;//MD5对比 图片
	@FXML
	private ImageView showTypeImageSHA1;//SHA1对比 图片
	@FXML
	private ImageView showTypeImageCRC32;//CRC32对比 图片
	@FXML
	private TextField md5TFD;//MD5值输入面板
	@FXML
	private TextField sha1TFD;//SHA1值输入面板
	@FXML
	private TextField crc32TFD;//CRC32值输入面板
	@FXML
	private ProgressBar progressBar;//进度条
	@FXML
	private Button xzBtn;//导出按钮
	/**
	 * Md5, SHA1 and CRC32 hold the last successful results as uppercase hex; the success handler
	 * overwrites them, bdFile compares against them and dcFile exports them, so before any file is
	 * hashed both use these initial strings.
	 */
	private String Md5="125";
	private String SHA1="666";
	private String CRC32="999";

	/**
	 * The task currently hashing, or null; stopFile cancels and clears it, and startLoadFile
	 * replaces it.
	 */
	private FileHashUtil fileHashUtil;
	private Thread thread;


	@FXML
	private void handleDragOver(DragEvent event) {
		// 处理文件拖动事件，检查拖动事件是否包含文件。
		if (event.getDragboard().hasFiles()) {
			// 如果包含文件，则接受复制操作。
			event.acceptTransferModes(TransferMode.COPY);
		}
		// Consuming keeps the event from reaching parent nodes; a drop is only offered here when a
		// COPY transfer was accepted above.
		event.consume();
	}

	@FXML
	private void handleDragDropped(DragEvent event) {
		// 处理文件放下事件，获取拖动的文件列表。
		Dragboard dragboard = event.getDragboard();
		boolean success = false;
		// Only the first dropped file is hashed and any others are ignored; the old task is
		// cancelled first so its success handler cannot overwrite the new file's results.
		if (dragboard.hasFiles()) {
			List<File> files = dragboard.getFiles();

			// 获取拖动文件的路径并打印。
			if (!files.isEmpty()) {
				File file = files.get(0);
				String filePath = file.getAbsolutePath();
				System.out.println("Dropped file: " + filePath);
				stopFile();
				startLoadFile(file);
				success = true;
			}
		}
		// Tells the drag source whether the drop was used; it stays false when the dragboard held
		// no files or an empty list.
		event.setDropCompleted(success);
		event.consume();
	}

	@FXML
	private void selectFile() {
		// 创建文件选择器，设置标题和文件过滤器
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Select File");
		fileChooser.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter("All Files", "*.*")
		);

		// 获取当前窗口
		Window window = showTypeImageMd5.getScene().getWindow();

		// 显示文件选择对话框
		File selectedFile = fileChooser.showOpenDialog(window);

		if (selectedFile != null) {
			stopFile();
			startLoadFile(selectedFile);
		}
	}

	@FXML
	private void loadFile() {
		// 创建文件选择器，设置标题和文件过滤器
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Select File");
		fileChooser.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter("All Files", "*.txt*")
		);

		// 获取当前窗口
		Window window = showTypeImageMd5.getScene().getWindow();

		// 显示文件选择对话框
		File selectedFile = fileChooser.showOpenDialog(window);

		if (selectedFile != null) {
			String filePath = selectedFile.getAbsolutePath();
			// 读取导入文件中的哈希值
			HashMap r = ReadTxtByBufferedReader.read(filePath);
			if(r==null || r.get("MD5")==null || r.get("SHA1")==null || r.get("CRC32")==null){
			    //弹出消息提示框
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                // 设置消息框标题
                alert.setTitle("提示");
                // 清除默认标题
                alert.setHeaderText(null);
                // 设置消息框内容
                alert.setContentText("文件错误");
                // 显示消息框
                alert.showAndWait();
                //中断
                return;
            }
			md5TFD.setText(r.get("MD5").toString());
			sha1TFD.setText(r.get("SHA1").toString());
			crc32TFD.setText(r.get("CRC32").toString());
            System.out.println(r);
		}
	}

	@FXML
    private void bdFile(){
		// At least one field must be non-empty; each empty field is skipped and keeps whatever
		// image it showed before.
		if(md5TFD.getText().equals("") && sha1TFD.getText().equals("") && crc32TFD.getText().equals("")){
			//弹出消息提示框
			Alert alert = new Alert(Alert.AlertType.INFORMATION);
			// 设置消息框标题
			alert.setTitle("提示");
			// 清除默认标题
			alert.setHeaderText(null);
			// 设置消息框内容
			alert.setContentText("请在下方输入值或导入再进行比对");
			// 显示消息框
			alert.showAndWait();
			//中断
			return;
		}
		if(!md5TFD.getText().equals("")){
			// This is an exact, case-sensitive compare against uppercase hex, so typing abc12
			// where ABC12 was computed shows no.png.
			if(md5TFD.getText().equals(Md5)) {
				showTypeImageMd5.setImage(new Image(getClass().getResourceAsStream("resource/ok.png")));
			}else{
				showTypeImageMd5.setImage(new Image(getClass().getResourceAsStream("resource/no.png")));
			}
		}
		if(!sha1TFD.getText().equals("")){
			if(sha1TFD.getText().equals(SHA1)) {
				showTypeImageSHA1.setImage(new Image(getClass().getResourceAsStream("resource/ok.png")));
			}else{
				showTypeImageSHA1.setImage(new Image(getClass().getResourceAsStream("resource/no.png")));
			}
		}
		if(!crc32TFD.getText().equals("")){
			if(crc32TFD.getText().equals(CRC32)) {
				showTypeImageCRC32.setImage(new Image(getClass().getResourceAsStream("resource/ok.png")));
			}else{
				showTypeImageCRC32.setImage(new Image(getClass().getResourceAsStream("resource/no.png")));
			}
		}
	}



	@FXML
	private void dcFile(){
		Window window = showTypeImageMd5.getScene().getWindow();
		// 创建目录选择器
		DirectoryChooser directoryChooser = new DirectoryChooser();

		// 设置初始目录
		directoryChooser.setInitialDirectory(new File(System.getProperty("user.home")));

		// 获取用户选择的目录
		File selectedDirectory = directoryChooser.showDialog(window);

		if (selectedDirectory != null) {
			// 用户选择了目录，获取目录路径
			String directoryPath = selectedDirectory.getAbsolutePath();

			// 在选择的目录下创建输出文件
			String filePath = directoryPath + "/output.txt";
			// Lines are joined with \r\n in the same KEY:value form loadFile parses, so an
			// exported file imports back; Files.write creates output.txt or overwrites an existing
			// one.
			String content="MD5:"+Md5+"\r\nSHA1:"+SHA1+"\r\nCRC32:"+CRC32;


			// 使用Files.write()将内容写入文件
			try {
				Path path = Paths.get(filePath);
				Files.write(path, content.getBytes(StandardCharsets.UTF_8));
				Alert alert = new Alert(Alert.AlertType.INFORMATION);
				// 设置消息框标题
				alert.setTitle("提示");
				// 清除默认标题
				alert.setHeaderText(null);
				// 设置消息框内容
				alert.setContentText("导出成功");
				// 显示消息框
				alert.showAndWait();
			} catch (IOException e) {
				e.printStackTrace();
				Alert alert = new Alert(Alert.AlertType.INFORMATION);
				alert.setTitle("提示");
				alert.setHeaderText(null);
				alert.setContentText("导出失败");
				alert.showAndWait();
			}
		}
	}

	//加载前中断
	@FXML
	private void stopFile(){
		if(fileHashUtil!=null) {
			fileHashUtil.cancel();//中断哈希校验线程
			xzBtn.setDisable(false);
			fileHashUtil=null;
		}
	}

	private void startLoadFile(File selectedFile){
        // s is shared with the handlers below, which append the hash lines or a failure line after
        // the path, name and size lines written here.
        StringBuilder s=new StringBuilder();
        //禁用导出按钮
        xzBtn.setDisable(true);
        String filePath = selectedFile.getAbsolutePath();
        String fileName = selectedFile.getName();
        long fileSize = selectedFile.length(); // 获取文件大小（字节）
        //清空信息面板
        showInfoArea.setText("");
        //设置文件路径
        s.append("文件路径："+filePath+"\n");
        //设置文件名称
        s.append("文件名称："+fileName+"\n");
        //设置文件大小
        s.append("文件大小："+fileSize+"bytes\n");
        showInfoArea.setText(s.toString());

        fileHashUtil = new FileHashUtil(filePath);
        // The bar follows updateProgress calls from the worker thread; it is rebound to each new
        // task.
        progressBar.progressProperty().bind(fileHashUtil.progressProperty());

        thread = new Thread(fileHashUtil);
        // A daemon thread does not keep the JVM running after the window closes mid-hash.
        thread.setDaemon(true);
        thread.start();

        // Attaching handlers after start still works: this method runs on the FX thread, and Task
        // posts its state changes there, so they cannot be handled before this method returns.
        fileHashUtil.setOnSucceeded(event -> {
            // 任务成功后获取计算结果
            HashMap value = fileHashUtil.getValue();

            // 在UI线程中执行更新操作
            Platform.runLater(() -> {

                // call puts all three keys into the map before returning it, so these lookups find
                // values.
                Md5=value.get("MD5").toString();
                SHA1=value.get("SHA1").toString();
                CRC32=value.get("CRC32").toString();

                //追加md5值
                s.append("MD5:"+Md5+"\n");
                //追加SHA1值
                s.append("SHA1:"+SHA1+"\n");
                //追加crc32值
                s.append("CRC32:"+CRC32+"\n");
                //追加后将面板重新赋值
                showInfoArea.setText(s.toString());

                //恢复导出按钮使用
                xzBtn.setDisable(false);
            });
        });

        // On failure, such as an unreadable file, a failure line replaces the hash lines and
        // export is re-enabled, while Md5, SHA1 and CRC32 keep the previous file's values.
        fileHashUtil.setOnFailed(event -> {
            //读取失败时提示并恢复导出按钮使用
            s.append("文件读取失败\n");
            showInfoArea.setText(s.toString());
            xzBtn.setDisable(false);
        });

        fileHashUtil.setOnCancelled(event -> {
            System.out.println("任务取消了");
        });

    }
}
