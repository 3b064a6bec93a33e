/*
 * Saves one quick-note text file under /sdcard/QuickNote and reads it back. One constructor writes
 * a note to the named file and the other reads it into a string. Both constructors build the same
 * path, create the parent directory if it is missing, and create an empty file if none exists. So
 * reading a note that was never written creates the file and gives an empty string.
 */
package com.galnovio.freshface.ui.widgets.quicknote;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class FileHandler {
	private File f;
	private String fullString;
	
	//Writes a file with note and name
	public FileHandler(String FILE_NAME, String note) {
		 f = new File("/sdcard/QuickNote/"+FILE_NAME);
		 // If the directory is missing and cannot be created, the constructor returns without
		 // writing and without raising an error.
		 if(f.getParentFile().exists()||f.getParentFile().mkdirs()){
		 try{
			 if(f.exists() || f.createNewFile()){
				 FileWriter fw = new FileWriter(f);
				 PrintWriter pw = new PrintWriter(fw);
				 // println adds a line break after the note, and the reading constructor strips
				 // that break again.
				 pw.println(note);
				 pw.close();
			 }
		 }catch(IOException ioe){
 		 	ioe.printStackTrace();
		 }
		 }
	}

	//Reads a file and keeps its contents as a string
	public FileHandler(String FILE_NAME) {
		BufferedReader br = null;
		 f = new File("/sdcard/QuickNote/"+FILE_NAME); 
		 if(f.getParentFile().exists()||f.getParentFile().mkdirs()){
		 // Set before the try, so an IO failure still leaves an empty string; if the directory
		 // cannot be made, fullString stays null.
		 fullString = "";
		 try {
			if(f.exists() || f.createNewFile()){
			FileReader fr = new FileReader(f);
			br = new BufferedReader(fr);
			String inLine;
			StringBuilder textString = new StringBuilder();
			while ((inLine = br.readLine()) != null) {
				
				textString.append(inLine);
				textString.append('\n');
				
			}
			
			// drop the trailing line break
			if (textString.length() > 0) {
				// Each line read gets a '\n', so "a\nb" written as "a\nb\n" reads back as "a\nb\n"
				// and loses its last break here, giving "a\nb".
				textString.deleteCharAt(textString.length()-1);
			}
			fullString = textString.toString() ;
			
			}} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (br != null) {
					try {
						br.close();
					}catch (IOException e){
		 	 	    }
				}
	 	}
		 }
	}

 public synchronized String getFullString(){
	 return fullString;
 }
	public File getF() {
		return f;
	}
}
