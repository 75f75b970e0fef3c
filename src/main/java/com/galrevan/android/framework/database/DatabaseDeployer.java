/*
 * Copies a database bundled as a class-path resource to a file on the device, once: if the target
 * file already exists, its path is returned untouched. The save path's first folder may be the
 * {$ExternalStorage} placeholder, which is swapped for the external storage directory; any other
 * path is used as given.
 */
package com.galrevan.android.framework.database;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DatabaseDeployer {

	public static final String EXTERNAL_STORAGE = "ExternalStorage";
	public static final String APPLICATION_STORAGE = "ApplicationStorage";
	
	public static String deploy(String input, String output) throws DatabaseDeployerException, IOException {
		File outputFile = new File(output);
		String outputFileName = outputFile.getName();
		String path = outputFile.getParent();
		if(path == null)
			throw new DatabaseDeployerException("save path error, please check settings");
		// Example: "{$ExternalStorage}/app/data/main.db" gives name main.db, folders
		// {$ExternalStorage}, app and data, subPath app/data, and a target of app/data/main.db
		// under the external directory.
		String[] folders = path.split("/");
		if(folders.length == 0)
			throw new DatabaseDeployerException("save path can't be root, please check settings");
		String subPath = "";
		if(folders.length > 1) {
			subPath = path.replace(folders[0] + "/", "");
		}
		String saveAt;
		if(folders[0].equals("{$" + DatabaseDeployer.EXTERNAL_STORAGE + "}")) {
			if(Environment.MEDIA_REMOVED.equals(Environment.getExternalStorageState()))
				throw new DatabaseDeployerException("SD Card has been remove");
			saveAt = String.format("%s/%s", Environment.getExternalStorageDirectory(), subPath);
		} else {
			saveAt = String.format("%s", new File(path));
		}
		File saveFolder = new File(saveAt);
		if(!saveFolder.exists())
			if(!saveFolder.mkdirs())
				throw new DatabaseDeployerException("mkdir fail");
		
		File saveFile = new File(saveFolder, outputFileName);
		// An existing copy is never overwritten, so changes to the resource reach only a device
		// without the file.
		if(saveFile.exists()) {
			return saveFile.toString();
		}
		InputStream databaseFile = DatabaseDeployer.class.getResourceAsStream(input);
		if(databaseFile == null)
			throw new DatabaseDeployerException("db file not exists");
		byte[] buffer = new byte[1024];
		int length;
		FileOutputStream os = new FileOutputStream(saveFile);
		try {
			// read returns -1 at end of stream, which ends the copy.
			while((length = databaseFile.read(buffer, 0, 1024)) >= 0) {
				os.write(buffer, 0, length);
			}
		} catch (IOException e) {
			// A partial copy is removed, so the next call copies again.
			os.close();
			saveFile.delete();
			throw e;
		} finally {
			databaseFile.close();
			os.close();
		}
		return saveFile.toString();
	}
	
}
