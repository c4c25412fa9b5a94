/*
 * Every read goes through the one static AssetsReader, so setAssetsReader must run first or the
 * first open throws NullPointerException. Each call opens the asset anew and closes it before
 * returning: IniReader rescans the file for each lookup, getFileSize reads it to the end to count
 * bytes, and readFile skips forward to its offset, so the stream needs no seek support.
 */
package com.melmerio.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads the calling app's assets through the reader that the app hands in.
 */
public class UpdateFileReader {
	public static class AssetsFileReader {
		private static AssetsReader assetsReader = null;
		public static void setAssetsReader(AssetsReader reader){
			assetsReader = reader;
		}
		// What an Android app gets from its asset manager.
		public interface AssetsReader{
			public InputStream open(String fileName) throws IOException;
		}
	}

	/**
	 * An ini asset: [SECTION] lines and key=value lines, blanks around them trimmed.
	 */
	static class IniReader {
		private String fileName;
		IniReader(String fileName){
			this.fileName = fileName;
		}
		// null when the section or key is absent, or the asset can't be read
		String getValue(String section,String key){
			String current = null;
			String line;
			try(BufferedReader reader = new BufferedReader(new InputStreamReader(AssetsFileReader.assetsReader.open(fileName), "UTF-8"))){
				while((line=reader.readLine())!=null){
					line = line.trim();
					int eq = line.indexOf('=');
					if(line.startsWith("[")&&line.endsWith("]")){
						current = line.substring(1, line.length()-1).trim();
					}else if(section.equals(current)&&eq>0&&key.equals(line.substring(0, eq).trim())){
						return line.substring(eq+1).trim();
					}
				}
			}catch(IOException e){
			}
			return null;
		}
	}

	// The asset's length in bytes, 0 when it can't be opened.
	static int getFileSize(String fileName){
		int size=0,n;
		byte[] buf = new byte[4096];
		try(InputStream in = AssetsFileReader.assetsReader.open(fileName)){
			while((n=in.read(buf))>0){
				size+=n;
			}
		}catch(IOException e){
			return 0;
		}
		return size;
	}
	static int readFile(String fileName,byte[] buf,int pos,int len){
		return readFile(fileName,buf,0,pos,len);
	}
	// Reads up to len bytes from offset pos of the asset into buf from index since. Returns the
	// count read, or a value <= 0 when nothing could be read.
	static int readFile(String fileName,byte[] buf,int since,int pos,int len){
		int count=0,n;
		try(InputStream in = AssetsFileReader.assetsReader.open(fileName)){
			while(pos>0){
				// skip may move fewer bytes than asked, so it loops; a skip of 0, as at the end of
				// the asset, returns 0 before anything is read.
				long skipped = in.skip(pos);
				if(skipped<=0){
					return 0;
				}
				pos-=skipped;
			}
			while(count<len&&(n=in.read(buf, since+count, len-count))>0){
				count+=n;
			}
		}catch(IOException e){
			// -1 separates an open or read failure from the 0 given when pos lies past the end.
			return -1;
		}
		return count;
	}
}
