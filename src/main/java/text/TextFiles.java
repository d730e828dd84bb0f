package text;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

/** Kotlin File.readText and File.writeText. */
public abstract class TextFiles {

    /** Kotlin File.readText: the whole file decoded with the charset. */
    public static String readText(File file, Charset charset) throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), charset)) {
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[8192];
            int read;
            while ((read = reader.read(buffer)) >= 0) {
                sb.append(buffer, 0, read);
            }
            return sb.toString();
        }
    }

    /** Kotlin File.writeText: replaces the file's content with the encoded text. */
    public static void writeText(File file, String text, Charset charset) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(charset));
        }
    }
}
