/*
 * Parses KEY:value lines into a map, returning null when the file can't be read or any line, blank
 * ones included, has nothing after its first colon; text after a second colon is dropped.
 */
package sample;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

public class ReadTxtByBufferedReader {

    public static HashMap read(String filePath) {
        HashMap<String, String> r=new HashMap<>();
        try (BufferedReader br = new BufferedReader(new FileReader(filePath))) {
            String line;
            while ((line = br.readLine()) != null) {
                // 处理读取到的每一行数据
                //获取前面的值作为键,后面的值作为值
                r.put(line.split(":")[0],line.split(":")[1]);
            }
        } catch (IOException | ArrayIndexOutOfBoundsException e) {
            return null;
        }
        return r;
    }
}
