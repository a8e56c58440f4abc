package vn.dralevia.android.tv.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * Whole-file text storage in UTF-8: used to back up and restore the my-area files and the keyword
 * conditions file as one string.
 */
public final class FileStorage {

	private FileStorage() {
	}

	/**
	 * Returns the whole content of the file as UTF-8 text.
	 */
	public static String read(File file) throws IOException {
		Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
		try {
			StringBuilder sb = new StringBuilder();
			char[] buffer = new char[4096];
			int count;
			while ((count = reader.read(buffer)) != -1) {
				sb.append(buffer, 0, count);
			}
			return sb.toString();
		} finally {
			reader.close();
		}
	}

	/**
	 * Replaces the content of the file with the text, in UTF-8. A failed write is only logged,
	 * and false is returned.
	 */
	public static boolean write(String text, File file) {
		try {
			Writer writer = new OutputStreamWriter(new FileOutputStream(file, false), "UTF-8");
			try {
				writer.write(text);
			} finally {
				writer.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
