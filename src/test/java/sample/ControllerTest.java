/*
 * Drives the JavaFX hash-checking view end to end. Before each test it loads sample.fxml into a
 * fresh scene, then fires buttons and drag events and reads back the info area, text fields and
 * result images. Every node access runs on the FX application thread through onFx, which blocks
 * the test thread until the work finishes. Hashing finishes later, so tests poll with awaitHashes
 * until a CRC32 line appears. File choosers, directory choosers and alerts are construction-mocked
 * only while a try-with-resources block is open, so the button is fired inside that block on the
 * FX thread.
 */
package sample;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.EventType;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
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
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedConstruction;

/**
 * 通过 sample.fxml 的连线，从各个处理方法开始测试程序的每项功能。
 * 文件对话框和消息框由 Mockito 在构造时替换。
 */
class ControllerTest {
    // "The quick brown fox jumps over the lazy dog" 的值，由 md5sum、sha1sum 和 gzip 算出
    static final String TEXT = "The quick brown fox jumps over the lazy dog";
    /**
     * Uppercase hex digests of TEXT, compared as exact strings against the info area, the exported
     * file and the imported fields.
     */
    static final String MD5 = "9E107D9D372BB6826BD81D3542A419D6";
    static final String SHA1 = "2FD4E1C67A2D28FCED849EE1BB76E7391B93EB12";
    static final String CRC32 = "414FA339";

    /**
     * JUnit gives each test its own directory, so written, sparse and exported files never collide
     * between tests.
     */
    @TempDir
    Path dir;
    Parent root;

    /**
     * Platform.startup may run only once per JVM, hence a static BeforeAll; disabling implicit
     * exit keeps the toolkit alive after the stage in startOpensFixedWindowWithIcon closes, so
     * later runLater calls still execute.
     */
    @BeforeAll
    static void startToolkit() {
        Platform.startup(() -> {});
        Platform.setImplicitExit(false);
    }

    @BeforeEach
    void loadView() throws Exception {
        // A new view per test stops disabled buttons, text and images leaking between tests; the
        // 471 by 313 scene matches the size asserted for the real window.
        root = onFx(() -> {
            Parent view = FXMLLoader.load(Main.class.getResource("sample.fxml"));
            new Scene(view, 471, 313);
            return view;
        });
    }

    @Test
    void startOpensFixedWindowWithIcon() throws Exception {
        Stage stage = onFx(() -> {
            Stage s = new Stage();
            new Main().start(s);
            return s;
        });
        assertTrue(stage.getTitle().startsWith("Hash校验"));
        assertFalse(stage.isResizable());
        assertEquals(471, stage.getScene().getWidth());
        assertEquals(313, stage.getScene().getHeight());
        assertEquals(1, stage.getIcons().size());
        assertNotNull(stage.getScene().lookup("#showInfoArea"));
        // Closing the stage on the FX thread; the toolkit survives because implicit exit is off.
        onFx(() -> { stage.close(); return null; });
    }

    @Test
    void selectedFileIsHashed() throws Exception {
        File file = write("fox.txt", TEXT);
        String lines = "文件路径：" + file.getAbsolutePath() + "\n文件名称：fox.txt\n文件大小：43bytes\n";
        // 64L << 20 is 67,108,864 bytes, large enough that its run is still going when fox.txt is
        // selected.
        File earlier = sparse("earlier.bin", 64L << 20);
        onFx(() -> {
            // 上一个文件仍在计算时选择新文件，旧的计算不得覆盖新结果
            select(earlier);
            select(file);
            // Immediately after selection only the path, name and size lines are present and
            // export is disabled until hashing ends.
            assertTrue(node("#xzBtn").isDisabled());
            assertEquals(lines, ((TextArea) node("#showInfoArea")).getText());
            return null;
        });
        String info = lines + "MD5:" + MD5 + "\nSHA1:" + SHA1 + "\nCRC32:" + CRC32 + "\n";
        assertEquals(info, awaitHashes());
        // Gives the earlier 64 MiB run time to finish; if it wrote its result, the next equality
        // check would fail.
        Thread.sleep(3000);
        assertEquals(info, info());
        assertFalse(node("#xzBtn").isDisabled());
        assertTrue(((ProgressBar) node("#progressBar")).getProgress() > 0);
    }

    @Test
    void dragOverAcceptsFilesOnly() throws Exception {
        // A dragboard with files is accepted for COPY; without files no transfer mode is accepted.
        assertEquals(TransferMode.COPY, drag(DragEvent.DRAG_OVER, List.of(new File("a"))).getAcceptedTransferMode());
        assertNull(drag(DragEvent.DRAG_OVER, null).getAcceptedTransferMode());
    }

    @Test
    void droppedFirstFileIsHashed() throws Exception {
        File first = write("fox.txt", TEXT);
        // Only the first dropped file is expected in the info area.
        DragEvent drop = drag(DragEvent.DRAG_DROPPED, List.of(first, write("other.txt", "hello")));
        assertTrue(drop.isDropCompleted());
        String info = awaitHashes();
        assertTrue(info.contains("文件名称：fox.txt\n"));
        assertTrue(info.contains("MD5:" + MD5 + "\n"));
        // A drop with no files must not be marked completed.
        assertFalse(drag(DragEvent.DRAG_DROPPED, null).isDropCompleted());
    }

    @Test
    void stopEndsRunAndEnablesExport() throws Exception {
        // 2L << 30 is a 2 GiB file, so the run cannot finish before Stop is fired in the same FX
        // task.
        File big = sparse("big.bin", 2L << 30);
        onFx(() -> {
            select(big);
            assertTrue(node("#xzBtn").isDisabled());
            button("停止").fire();
            return null;
        });
        assertFalse(node("#xzBtn").isDisabled());
        // Progress is sampled 200 ms after stopping and again 800 ms later; equal values show no
        // further updates arrive.
        Thread.sleep(200);
        double stoppedAt = onFx(() -> ((ProgressBar) node("#progressBar")).getProgress());
        Thread.sleep(800);
        assertEquals(stoppedAt, onFx(() -> ((ProgressBar) node("#progressBar")).getProgress()));
        assertFalse(info().contains("MD5:"));
    }

    @Test
    void importOfBadOrMissingFileShowsNotice() throws Exception {
        // The SHA1 line has no colon, which makes the import fail just like a file that does not
        // exist.
        assertEquals("文件错误", importFile(write("bad.txt", "MD5:aa\nSHA1\nCRC32:cc\n")));
        assertEquals("文件错误", importFile(dir.resolve("missing.txt").toFile()));
        // A failed import leaves the MD5 field empty.
        assertEquals("", field("#md5TFD"));
    }

    @Test
    void compareMarksEachFilledField() throws Exception {
        hash(write("fox.txt", TEXT));
        onFx(() -> {
            ((TextField) node("#md5TFD")).setText(MD5);
            ((TextField) node("#sha1TFD")).setText(SHA1.toLowerCase());
            button("比对").fire();
            return null;
        });
        // Image objects differ per load, so the top-left pixel colour stands in for identity;
        // lowercase SHA1 counts as a mismatch and the blank CRC32 field gets no image.
        assertEquals(colour("ok.png"), colour((ImageView) node("#showTypeImageMd5")));
        assertEquals(colour("no.png"), colour((ImageView) node("#showTypeImageSHA1")));
        assertNull(((ImageView) node("#showTypeImageCRC32")).getImage());
        // CRC32 以 0 开头时仍为八位
        hash(write("hello.txt", "hello world"));
        onFx(() -> {
            ((TextField) node("#crc32TFD")).setText("0D4A1185");
            button("比对").fire();
            return null;
        });
        assertEquals(colour("ok.png"), colour((ImageView) node("#showTypeImageCRC32")));
    }

    @Test
    void compareWithBlankFieldsShowsNotice() throws Exception {
        String notice = onFx(() -> {
            // With every field blank, the notice text is captured from the mocked Alert.
            try (MockedConstruction<Alert> alerts = mockConstruction(Alert.class)) {
                button("比对").fire();
                return content(alerts);
            }
        });
        assertEquals("请在下方输入值或导入再进行比对", notice);
    }

    @Test
    void exportWritesOutputThatImportsBack() throws Exception {
        hash(write("fox.txt", TEXT));
        String notice = onFx(() -> {
            // The directory dialog returns the temp directory, so output.txt is written there.
            try (MockedConstruction<DirectoryChooser> chooser = mockConstruction(DirectoryChooser.class,
                    (m, c) -> when(m.showDialog(any())).thenReturn(dir.toFile()));
                 MockedConstruction<Alert> alerts = mockConstruction(Alert.class)) {
                ((Button) node("#xzBtn")).fire();
                return content(alerts);
            }
        });
        assertEquals("导出成功", notice);
        File output = dir.resolve("output.txt").toFile();
        // Lines are separated by CRLF and the file has no trailing line break.
        assertEquals("MD5:" + MD5 + "\r\nSHA1:" + SHA1 + "\r\nCRC32:" + CRC32,
                Files.readString(output.toPath()));
        // Importing the exported file must refill all three fields with the same values.
        importFile(output);
        assertEquals(MD5, field("#md5TFD"));
        assertEquals(SHA1, field("#sha1TFD"));
        assertEquals(CRC32, field("#crc32TFD"));
    }

    // 以下为辅助方法

    private File write(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text, StandardCharsets.UTF_8).toFile();
    }

    /** 稀疏文件：大小为 size，计算需要一段时间 */
    private File sparse(String name, long size) throws Exception {
        // setLength fixes the size without writing any data, so a large input costs no test time
        // to create.
        File file = dir.resolve(name).toFile();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(size);
        }
        return file;
    }

    private MockedConstruction<FileChooser> chooseFile(File file) {
        return mockConstruction(FileChooser.class, (m, c) -> {
            // A real list lets code add extension filters to the mocked chooser.
            when(m.getExtensionFilters()).thenReturn(FXCollections.observableArrayList());
            when(m.showOpenDialog(any())).thenReturn(file);
        });
    }

    /** 在 FX 线程上调用：通过文件对话框选择文件，开始计算 */
    private void select(File file) {
        // Construction mocks apply only to the thread that creates them, and fire runs the handler
        // synchronously, so this must run on the FX thread inside the block.
        try (MockedConstruction<FileChooser> chooser = chooseFile(file)) {
            button("选择文件").fire();
        }
    }

    /** 选择文件并等待计算完成 */
    private void hash(File file) throws Exception {
        onFx(() -> {
            select(file);
            return null;
        });
        awaitHashes();
    }

    /** 导入文件，返回消息框的内容，没有消息框时返回 null */
    private String importFile(File file) throws Exception {
        return onFx(() -> {
            try (MockedConstruction<FileChooser> chooser = chooseFile(file);
                 MockedConstruction<Alert> alerts = mockConstruction(Alert.class)) {
                button("导入").fire();
                return content(alerts);
            }
        });
    }

    /**
     * Returns null when no Alert was built; otherwise it checks that the first alert was shown
     * with showAndWait and returns the first setContentText argument recorded on it.
     */
    private static String content(MockedConstruction<Alert> alerts) {
        if (alerts.constructed().isEmpty()) {
            return null;
        }
        Alert alert = alerts.constructed().get(0);
        verify(alert).showAndWait();
        return mockingDetails(alert).getInvocations().stream()
                .filter(i -> i.getMethod().getName().equals("setContentText"))
                .map(i -> (String) i.getArgument(0)).findFirst().orElse(null);
    }

    private DragEvent drag(EventType<DragEvent> type, List<File> files) throws Exception {
        Dragboard dragboard = mock(Dragboard.class);
        // hasFiles is true exactly when a file list is given, so null models a drag without files.
        when(dragboard.hasFiles()).thenReturn(files != null);
        when(dragboard.getFiles()).thenReturn(files);
        when(dragboard.getTransferModes()).thenReturn(EnumSet.of(TransferMode.COPY));
        // The test reads the accepted mode and the completion flag back from this returned event
        // after firing it at the root.
        DragEvent event = new DragEvent(type, dragboard, 0, 0, 0, 0, TransferMode.COPY, null, null, null);
        onFx(() -> { root.fireEvent(event); return null; });
        return event;
    }

    private String awaitHashes() throws Exception {
        // Polls every 20 ms for up to 10 s; the CRC32 line serves as the sign that all three
        // hashes are written.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            String text = info();
            if (text.contains("CRC32:")) {
                return text;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("哈希计算未完成");
    }

    private String info() throws Exception {
        return onFx(() -> ((TextArea) node("#showInfoArea")).getText());
    }

    private String field(String id) throws Exception {
        return onFx(() -> ((TextField) node(id)).getText());
    }

    private Node node(String id) {
        return root.lookup(id);
    }

    private Button button(String text) {
        // Searches only the root's direct children by button text, and orElseThrow fails the test
        // if no such button exists.
        return (Button) root.getChildrenUnmodifiable().stream()
                .filter(n -> n instanceof Button && ((Button) n).getText().equals(text)).findFirst().orElseThrow();
    }

    private static int colour(String resource) {
        // The reference image is loaded from the resource folder beside Controller and reduced to
        // its top-left ARGB value.
        return new Image(Controller.class.getResourceAsStream("resource/" + resource)).getPixelReader().getArgb(0, 0);
    }

    private static int colour(ImageView view) {
        return view.getImage().getPixelReader().getArgb(0, 0);
    }

    /**
     * Must not be called from the FX thread itself: the queued task could not run while get
     * blocks, so it would time out after 10 s. Failures inside the task, including assertion
     * errors, are rethrown wrapped in an ExecutionException.
     */
    private static <T> T onFx(Callable<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }
}
