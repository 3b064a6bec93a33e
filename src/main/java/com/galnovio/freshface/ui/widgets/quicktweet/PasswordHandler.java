/*
 * Stores one string, used for a password or a username, as a single Base64 line in a file under
 * the app's data directory, and reads it back. The writing constructor encodes the UTF-8 bytes and
 * writes them as one line. The reading constructor joins all lines, decodes them and builds UTF-8
 * text again.
 */
package com.galnovio.freshface.ui.widgets.quicktweet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.codec.binary.Base64;

public class PasswordHandler {
	private File f;
	private String fullString, FILE_NAME, password;

	public PasswordHandler(String FILE_NAME, String password) {
		this.FILE_NAME = FILE_NAME;
		this.password = password;
		f = new File("/data/data/com.galnovio.freshface/" + FILE_NAME);
		try {
			FileWriter fw = new FileWriter(f);
			PrintWriter pw = new PrintWriter(fw);
			String encoded;
			byte[] b = password.getBytes("UTF-8");
			b = Base64.encodeBase64(b);
			encoded = new String(b, "UTF-8");
			// println adds a line break; readLine removes it, so the joined text is exactly the
			// encoded string.
			pw.println(encoded);
			pw.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	public PasswordHandler(String FILE_NAME) {
		this.FILE_NAME = FILE_NAME;
		f = new File("/data/data/com.galnovio.freshface/" + FILE_NAME);
		try {
			// If the file cannot be opened, the exception is caught before fullString is set, and
			// getFullString returns null.
			FileReader fr = new FileReader(f);
			BufferedReader br = new BufferedReader(fr);
			String inLine;
			fullString = "";
			while ((inLine = br.readLine()) != null) {

				fullString += inLine;
			}
			byte[] c = fullString.getBytes("UTF-8");
			byte[] decoded;
			decoded = Base64.decodeBase64(c);
			fullString = new String(decoded, "UTF-8");
			br.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

	}

	public synchronized String getFullString() {
		return fullString;
	}

	public File getF() {
		return f;
	}
}
