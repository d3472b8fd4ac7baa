/*
 * Keeps a capped directory of files named timestamp, underscore, key and ".log", e.g.
 * "1400000000000_wifi.log". save() adds a key's file or re-timestamps an existing one, and deletes
 * the first name in sorted order once the cap is reached. keys() lists the names sorted, get()
 * reads one by name or by key, and getKeyLastOccurrence() parses the timestamp back out of a name.
 */
package es.talvera.android.oneclick.util;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;

public class FileCache {
	
	private int maxSpace;
	private File dir;
	private static String fileExtension = ".log";
	
	public FileCache(String cacheDir, int cacheMaxSpace){
		this.maxSpace = cacheMaxSpace;
		this.dir = new File(cacheDir);
		if(!this.dir.exists()){
			dir.mkdirs();
		}
	}

	public boolean save(String key, String stringToSave) throws IOException {
		File newFile = new File(this.dir.getCanonicalPath(),System.currentTimeMillis() + "_" + key + fileExtension);
		String[] files = this.dir.list();
		Arrays.sort(files);
		for(String file : files){
			// A matching key renames that file to the new timestamp and returns; its old content
			// stays and stringToSave is not written.
			if(getKeyFromFilename(file).equalsIgnoreCase(key)){
				if(new File(this.dir.getCanonicalPath() + "/" + file).renameTo(newFile)){
					return true;
				}
				throw new IOException("Can't move to " + newFile.getCanonicalPath());
			}
		}
		FileUtils.writeByteArrayToFile(newFile,stringToSave.getBytes());
		// The count was taken before the write, so with maxSpace 3 and three files present the new
		// one makes four and files[0], the first by name, is deleted.
		if(files.length >= this.maxSpace){
			File oldestFile = new File(dir,files[0]);
			if(!oldestFile.delete()){
				throw new IOException("Can't remove " + oldestFile.getCanonicalPath());
			}
		}
		return true;
	}
	
	public String[] keys(){
		String[] files = dir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
			    return filename.endsWith(fileExtension);
			}
		});
		Arrays.sort(files);
		return files;
	}

	public String get(String key) throws IOException {
		String ret = null;
		String[] files = this.dir.list();
		if(files != null){
			for(String file : files){
				// Returns the file with this whole name (as keys() gives) or with this key, as save()
				// matches it, so "wifi" does not match "wifi2".
				if(file.equals(key) || getKeyFromFilename(file).equalsIgnoreCase(key)){
					ret = FileUtils.readFileToString(new File(dir,file));
					break;
				}
			}
		}
		return ret;
	}

	private static String getKeyFromFilename(String filename){
		return filename.substring(filename.indexOf("_") + 1, filename.indexOf(fileExtension));
	}

	public long getKeyLastOccurrence(String key){
		// Takes a whole filename as keys() returns it, not a bare key: "1400000000000_wifi.log"
		// gives 1400000000000.
		return Long.parseLong(key.substring(0, key.indexOf("_")));
	}
	
}
