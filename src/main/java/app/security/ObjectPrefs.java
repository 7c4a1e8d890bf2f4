/*
 * Stores Serializable objects in a private SharedPreferences file as Base64 text of their
 * Java-serialized form, and reads them back. putObject serializes and then encodes, getObject
 * decodes and then deserializes, and remove or a null object deletes the key. All three methods
 * open the same preferences file name, so a value written by one is seen by the others. Writes go
 * through the nested helper, which calls apply() when the Editor has it and commit() otherwise.
 */
package app.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

abstract public class ObjectPrefs {

	// 從SharePreference取回物件
	public static Object getObject(Context context, String key) {
		Object object = null;
		SharedPreferences prefs = context.getSharedPreferences("share_date",Context.MODE_PRIVATE);
		try {
			String objectStr = prefs.getString(key, "");
			
			// A missing key returns the "" default, so an absent entry gives null without any
			// decoding.
			if(objectStr == null || objectStr.equals("")) return object;
			byte[] objectByte = Base64.decode(objectStr.getBytes(), Base64.DEFAULT);
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(objectByte);
			ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
			// Any failure here, such as bad Base64, corrupt bytes or an unknown class, is caught
			// below and gives null, so a caller cannot tell a missing entry from an unreadable
			// one.
			object = objectInputStream.readObject();
			byteArrayInputStream.close();
			objectInputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return object;
	}

	// 清除特定物件或值
	public static void remove(Context context, String key) {
		SharedPreferences prefs = context.getSharedPreferences("share_date", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(key);
		EditorCompat.applyEditor(editor);
	}

	// 將Object類別放入SharedPreference
	public static void putObject(Context context, String key, Serializable object) {
		SharedPreferences prefs = context.getSharedPreferences("share_date", Context.MODE_PRIVATE);
		if(object == null){
			// A null object clears the key instead of storing anything, so a later getObject
			// returns null.
			EditorCompat.applyEditor(prefs.edit().remove(key));
			return;
		}
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		ObjectOutputStream objectOutputStream;
		String objectValue = null;
		try {
			objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
			objectOutputStream.writeObject(object);
			byte[] objectByte = byteArrayOutputStream.toByteArray();
			
			// Base64.DEFAULT inserts line breaks in long output, and getObject decodes with the
			// same flag.
			objectValue = new String(Base64.encode(objectByte, Base64.DEFAULT));
			
			byteArrayOutputStream.close();
			objectOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			// When serialization fails, nothing is written and any earlier value under the key
			// stays in place.
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, objectValue);
		EditorCompat.applyEditor(editor);
	}
	
	abstract static class EditorCompat {
		  /**
		   * This lookup runs once, when the class loads. A null result sends every write to
		   * commit().
		   */
		  private static final Method applyMethod = findApplyMethod();

		  private static Method findApplyMethod() {
		    try {
		      Class<SharedPreferences.Editor> cls = SharedPreferences.Editor.class;
		      return cls.getMethod("apply");
		    } catch (NoSuchMethodException unused) {
		      // fall through
		    }
		    return null;
		  }

		  // Uses apply() when available, otherwise falls back to commit()
		  public static void applyEditor(SharedPreferences.Editor editor) {
		    try {
		      if (applyMethod != null) {
		        // apply() updates memory at once and writes to disk in the background.
		        applyMethod.invoke(editor);
		        return;
		      }
		    } catch (IllegalArgumentException ignored) {
		      // fall through
		    } catch (IllegalAccessException ignored) {
		      // fall through
		    } catch (InvocationTargetException ignored) {
		      // fall through
		    }
		    
		    // Reached when apply() is absent or the reflective call throws; commit() blocks until
		    // the write ends.
		    editor.commit();
		  }		  
	}



}
