/*
 * Background JavaFX task that reads one file three times in a row to compute MD5, SHA-1 and CRC32
 * as uppercase hex, returned in a map keyed MD5, SHA1 and CRC32. Each pass reads 1024-byte chunks,
 * checks isCancelled before every read and reports progress through one shared byte counter.
 * Controller binds its progress bar to this task and reads the map in its success handler.
 */
package sample;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.zip.CRC32;

import javafx.concurrent.Task;

public class FileHashUtil extends Task<HashMap> {

    //计算的所有字节
    private static long totalBytesRead = 0;

    private volatile boolean running = true;

    private String filePath="";


    public FileHashUtil(String filePath) {
        this.filePath=filePath;
    }

    /**
     * 计算文件特征值MD5
     */
    public String getMD5(Path path) throws IOException, NoSuchAlgorithmException {
        MessageDigest md= MessageDigest.getInstance("MD5");
        try (FileInputStream fis = new FileInputStream(path.toFile())) {
            long fileSize = path.toFile().length(); // 获取文件大小（字节）
            byte[] buffer = new byte[1024];
            int bytesRead;
            // With a 3072-byte file, each pass adds 3 × 341 = 1023, so progress reaches 3069/3072
            // after all three passes.
            while (!isCancelled() && (bytesRead = fis.read(buffer)) != -1) {
                md.update(buffer, 0, bytesRead);
                totalBytesRead += (bytesRead/3); // 更新总共读取的字节数（三次计算各占三分之一）
                // 计算和更新进度条
                updateProgress(totalBytesRead,fileSize);
            }
        }
        return bytesToHex(md.digest()).toUpperCase();
    }

    /**
     * 计算文件特征值SHA1
     */
    public String getSHA1(Path path) throws IOException, NoSuchAlgorithmException {
        MessageDigest md= MessageDigest.getInstance("SHA-1");
        try (FileInputStream fis = new FileInputStream(path.toFile())) {
            long fileSize = path.toFile().length(); // 获取文件大小（字节）
            byte[] buffer = new byte[1024];
            int bytesRead;
            while (!isCancelled() && (bytesRead = fis.read(buffer)) != -1) {
                md.update(buffer, 0, bytesRead);
                totalBytesRead += (bytesRead/3); // 更新总共读取的字节数（三次计算各占三分之一）
                // 计算和更新进度条
                updateProgress(totalBytesRead,fileSize);

            }
        }
        return bytesToHex(md.digest()).toUpperCase();
    }

    /**
     * 计算文件特征值CRC32
     */
    public String getCRC32(Path path) throws IOException {
        CRC32 crc = new CRC32();
        try (FileInputStream fis = new FileInputStream(path.toFile())) {
            long fileSize = path.toFile().length(); // 获取文件大小（字节）
            byte[] buffer = new byte[1024];
            int bytesRead;
            while (!isCancelled() && (bytesRead = fis.read(buffer)) != -1) {
                crc.update(buffer, 0, bytesRead);
                totalBytesRead += (bytesRead/3); // 更新总共读取的字节数（三次计算各占三分之一）
                // 计算和更新进度条
                updateProgress(totalBytesRead,fileSize);
            }
        }
        // 补足前导0，保证八位
        return String.format("%08X", crc.getValue());
    }

    /**
     * 字节数组转十六进制字符串
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff removes sign extension: byte -1 becomes ff, and byte 10 becomes a,
            // which is padded to 0a below.
            String hex = Integer.toHexString(0xff & b);
            if (hex.length() == 1) {
                hexString.append('0'); // 对于单字符的十六进制值，添加前导0以确保两位。
            }
            hexString.append(hex);
        }
        return hexString.toString();
    }



    @Override
    protected HashMap call() throws Exception {
        // running is cleared only by stopTask; in that case the task completes with a null value.
        if (!running) {
            // 任务已被停止
            return null;
        }
        totalBytesRead = 0;
        HashMap<String, String> r=new HashMap<>();
        // After a cancel, each remaining pass leaves its loop before reading, so the rest of call
        // finishes quickly.
        r.put("MD5",getMD5(Paths.get(filePath)));
        r.put("SHA1",getSHA1(Paths.get(filePath)));
        r.put("CRC32",getCRC32(Paths.get(filePath)));

        return r; // 返回任务的结果
    }



    // 终止任务
    public void stopTask() {
        running=false;
        System.out.println("线程停止了");
    }

}
