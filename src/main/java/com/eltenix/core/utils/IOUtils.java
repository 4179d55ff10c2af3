/*
 * Persists SDK state as Java-serialized objects and strings in the app's private files directory.
 * Serialized storages live at files/<name>1, or at files/<appKey>/<name>1 when perApp is set. Load
 * and delete check the flat path first and then fall back to the app-key path. Every public method
 * is synchronized on the class, so these methods never run at the same time as each other. A
 * missing, empty, corrupt or wrongly typed file makes loadStorage build a fresh instance instead
 * of failing, provided the type has a public no-argument constructor.
 */
package com.eltenix.core.utils;

import android.content.Context;

import com.eltenix.core.logic.ReferralState;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.log.CoreLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

public class IOUtils {
	public static final String TAG = "IOUtils";
	/**
	 * Appended to every storage file name, so "state" is stored as "state1". Changing it means
	 * files written under the old suffix are no longer found.
	 */
	public static final String VERSION_STORAGE = "1";

	public static boolean isStorageExist(Context context, String fileName) {
		// Checks only the flat path, not the files/<appKey>/ subdirectory used when perApp is set.
		if(new File(context.getFilesDir().getAbsolutePath() + File.separator + fileName + VERSION_STORAGE).exists()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Сохранение в приватную директорию приложения
	 * если  perApp == false - сохранится по пути /data/data/%package_name%/files/%name%
	 * иначе /data/data/%package_name%/files/%appKey%/%name%
	 */
	public synchronized static boolean saveStorage(Context context, Object serializable, String name, boolean perApp) {
		CoreLog.d("ElteNix", "Start save " + name);
		
		if (serializable == null) {
			CoreLog.d("ElteNix", name + ": nothing to save");
			return false;
		}
		
		// Example: name "state", perApp true and app key "K" give <filesDir>/K/state1; with perApp
		// false the path is <filesDir>/state1.
		File file = new File(context.getFilesDir().getAbsolutePath() + File.separator + (perApp ? SDKClient.getInstance().getApplicationKey() + File.separator : "") + name + VERSION_STORAGE);
		// The parent directory is created before the stream is opened, because FileOutputStream
		// cannot create a file in a missing directory.
		new File(context.getFilesDir().getAbsolutePath() + File.separator + (perApp ? SDKClient.getInstance().getApplicationKey() + File.separator : "")).mkdirs();
		
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// fos is null when opening failed above; the method then skips writing and returns false.
		if (fos != null) {
			ObjectOutputStream oos = null;
			
			try {
				oos = new ObjectOutputStream(fos);
				oos.writeObject(serializable);
				// reset() clears the stream's record of objects already written. True is returned
				// only after writeObject has completed without an IOException.
				oos.reset();
				
				return true;
			} catch (IOException e) {
				CoreLog.e("ElteNix", e.getMessage());
			} finally {
				// This block also runs after the true return, closing the file stream and then the
				// object stream.
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				if (oos != null) {
					try {
						oos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Восстановление приватной директории приложения
	 * если  perApp == false - восстановится по пути /data/data/%package_name%/files/%name%
	 * иначе /data/data/%package_name%/files/%appKey%/%name%
	 */
	public synchronized static <T> T loadStorage(Context context, Class<T> resultType, String name, boolean perApp) {
		CoreLog.d("ElteNix", "Start load " + name);
		
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			// The flat path is tried first whatever perApp says, so a file stored there earlier is
			// read even when perApp is true.
			File file = new File(context.getFilesDir().getAbsolutePath() + File.separator + name + VERSION_STORAGE);
			if (file.exists()) {
				fis = new FileInputStream(file);
			} else {
				new File(context.getFilesDir().getAbsolutePath() + File.separator + (perApp ? SDKClient.getInstance().getApplicationKey() + File.separator : "")).mkdirs();
				file = new File(context.getFilesDir().getAbsolutePath() + File.separator + (perApp ? SDKClient.getInstance().getApplicationKey() + File.separator : "") + name + VERSION_STORAGE);
				// If neither path holds a file, an empty file is created and a fresh instance is
				// returned. A later load finds that empty file and again falls through to a fresh
				// instance via the available() check.
				if (!file.exists()) {
					file.createNewFile();
					return createInstance(resultType);
				} 	
				fis = new FileInputStream(file);
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return createInstance(resultType);
		} catch (Exception e2) {
			e2.printStackTrace();
			return createInstance(resultType);
		}
		
		Object serializable = null;
		try {
			// An empty file has nothing available, which leaves serializable null.
			if (fis.available() > 0) {
				ois = new ObjectInputStream(fis);
				serializable = ois.readObject();
			}
		} catch (Exception e) {
			// Read and deserialization errors are only logged, and they also leave serializable
			// null.
			CoreLog.e("ElteNix", e.getMessage());
		} finally {
			try {
				if (ois != null)
					ois.close();
				fis.close();
			} catch (IOException e) {
				CoreLog.e("ElteNix", e.getMessage());
			}
		}
		
		try {
			if(serializable == null)
				return createInstance(resultType);
			// A stored object of another type throws ClassCastException. The catch below answers
			// it with a fresh instance instead of an exception.
			return resultType.cast(serializable);
		} catch (ClassCastException e) {
			return createInstance(resultType);
		}
	}
	
	/**
	 * Создание экземпляра класса
	 */
	private static <T> T createInstance(Class<T> resultType) {
		CoreLog.d("ElteNix", "Create new " + resultType.getName());
		try {
			// Needs a public no-argument constructor. If there is none, or the constructor throws,
			// the error is logged and null is returned, and callers of loadStorage receive that
			// null.
			return resultType.getConstructor().newInstance();
		} catch (InstantiationException e) {
			CoreLog.e("ElteNix", "", e);
		} catch (IllegalAccessException e) {
			CoreLog.e("ElteNix", "", e);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Сохранение строки в приватной директории приложения
	 */
	public synchronized static void saveString(Context context,String name,String str){
		
		OutputStream outputStream = null;
		ObjectOutputStream oos = null;
		
		try
		{
		    // Writes files/<name> with no version suffix and no app-key directory, replacing
		    // earlier content. Failures are only logged, so callers cannot tell whether the write
		    // succeeded.
		    outputStream = context.openFileOutput(name, Context.MODE_PRIVATE);
		    oos = new ObjectOutputStream(outputStream);
		    oos.writeObject(str);
		}
		catch (IOException e)
		{
			CoreLog.e("ElteNix", "Couldn't open " + name + VERSION_STORAGE + " for writing");
		    e.printStackTrace();
		}
		finally
		{
		    try
		    {
		    	if(oos != null) {
		    		oos.close();
		    	}
		    	
		    	if (outputStream != null) {
		    		outputStream.close();
		        }
		    }
		    catch (IOException e)
		    {
		    	CoreLog.e("ElteNix", "IOException while cleaning up");
		        e.printStackTrace();
		    }
		}
	}
	
	/**
	 * Считывание строки из приватной директории приложения
	 */
	public synchronized static String loadString(Context context,String name){
		// getFileStreamPath resolves the same files/<name> location that saveString writes to.
		File file = context.getFileStreamPath(name);
		return loadString(file);
	}
	
	/**
	 * Удаление строки из приватной директории приложения
	 */
	public synchronized static boolean deleteString(Context context,String name){
		File file = context.getFileStreamPath(name);
		// Returns false when the file did not exist or could not be removed.
		return file.delete();
	}
	
	/**
	 * Считывание строки из файла
	 */
	public synchronized static String loadString(File file){
		// Stays null unless the file holds a serialized String. A missing file, a corrupt stream
		// or another object type is logged and gives null.
		String result = null;
	    FileInputStream fis = null;
	    ObjectInputStream ois = null;
	    

	    try {
	        fis = new FileInputStream(file);
	        ois = new ObjectInputStream(fis);
	        Object readObject = ois.readObject();
	        if(readObject != null && readObject instanceof String) {
	        	result = (String)readObject;
	        }
	        
	    } catch (FileNotFoundException e) {
	    	CoreLog.e("ElteNix", "Couldn't open " + file.getName());
	    } catch (StreamCorruptedException e) {
	    	CoreLog.e("ElteNix", "StreamCorruptedException");
	    } catch (IOException e) {
	        CoreLog.e("ElteNix", "IOException while reading");
	    } catch (ClassNotFoundException e) {
	        CoreLog.e("ElteNix", "ClassNotFoundException");
	    } finally {
	    	try {
	    		if (ois != null)
	    			ois.close();
	    		if (fis != null)
	    			fis.close();
	    	} catch (IOException e) {
	    		CoreLog.e("ElteNix", "IOException while cleaning up", e);
	    	}
	    }
	    
	    return result;
	}

	public synchronized static boolean deleteStorage(Context context, String name) {
		String filesDirPath = context.getFilesDir().getAbsolutePath();
		String applicationKey = SDKClient.getInstance().getApplicationKey();
		File storageFile = new File(filesDirPath + File.separator + name + VERSION_STORAGE);
		// The app-key path is tried whenever the flat one is missing, whichever way the storage
		// was saved. False means neither file exists or the delete failed.
		if (!storageFile.exists()) {
			CoreLog.d("ElteNix", "Old storage not found, try delete new...");
			storageFile = new File(filesDirPath + File.separator + applicationKey + File.separator + name + VERSION_STORAGE);
		}
		if (storageFile.exists()) {
			return storageFile.delete();
		}
		return false;
	}
	
	/**
	 * Загрузка хранилища из приватной директории приложения
	 * по пути /data/data/%package_name%/files/%name%;
	 * при версии 1 значение дочитывается из старого файла b1
	 */
	public synchronized static ReferralState loadDataStorage(Context context) {
		// Always loads from the flat path. Only a state whose version is 1 goes on to read a value
		// from the legacy file.
		ReferralState dataStorage = loadStorage(context, ReferralState.class, ReferralState.STORAGE_NAME, false);

		if(dataStorage.getVersion() != 1)
			return dataStorage;
		
		FileInputStream fis = null;
		try {
			
			// The legacy file's name is "b" followed by the storage version. If it is missing, the
			// exception is caught below and the loaded state is returned unchanged.
			File file = new File(context.getFilesDir().getAbsolutePath() + File.separator + "b" + VERSION_STORAGE);

			fis = new FileInputStream(file);
			// The buffer is sized to the bytes available when the file is opened, so one read
			// normally fills it; the loop ends once read returns -1.
			byte[] bytes = new byte[fis.available()];

			int readCount = 0;
			while (readCount != -1) {
				readCount = fis.read(bytes);
				String s = bytesToHex(bytes);
				// the 8 hex digits (one int) right after the "7870" marker, which starts on a byte
				int p = s.indexOf("7870");
				while (p % 2 == 1)
					p = s.indexOf("7870", p + 1);
				// Example: a hex dump containing "...78700000002a..." gives parseHex("0000002a") =
				// 42. Eight digits above 7fffffff make parseInt throw, and the outer catch then
				// skips the update; so does a file without the marker.
				if (p != -1)
					dataStorage.setMigratedValue(parseHex(s.substring(p + 4, p + (4 + 8))));
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return dataStorage;
	}
	
	private static final String HEX_DIGITS[] = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"};

	private static int parseHex(String val) {
		// Integer.parseInt with radix 16 accepts both letter cases; values beyond the int range
		// throw NumberFormatException.
		return Integer.parseInt(val.toUpperCase(Locale.getDefault()), 16);
	}
	
	private static String byteToHex(byte b) {
	    // The byte is sign-extended to an int before shifting, so the mask is required. For byte
	    // -1, (0xffffffff >>> 4) & 0xf = 15, giving "ff" instead of an out-of-range index.
	    return HEX_DIGITS[(b >>> 4) & 0xf] + HEX_DIGITS[b & 0xf];
	}

	private static String bytesToHex(byte[] bytes) {
		int capacity = bytes != null ? bytes.length * 2 : 0;
		// Null or empty input returns an empty string instead of throwing.
		if(capacity == 0)
			return "";
		final StringBuilder hex = new StringBuilder(capacity);
		for (int i = 0; i < bytes.length; i++) {
	    	hex.append(byteToHex(bytes[i]));
	    }
		return hex.toString();
	}
}
