package com.garsanex.android.xgen;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Saves a dictionary to a file in the app's files folder and reads it back. The values are
 * serialized as they are, so nested maps keep their Integer keys.
 */
public class SaveHelpers
{
    public static void saveDictToPath(Context context, HashMap<String, Object> dict, String fileName)
    {
        File file = new File(context.getFilesDir(), fileName);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(dict);
        } catch (Exception e) {
            Log.e("XGEN", "SaveHelpers-> cannot save " + file, e);
        }
    }

    /** null when the file is missing or unreadable. */
    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> readSaveDictFromPath(Context context, String fileName)
    {
        File file = new File(context.getFilesDir(), fileName);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (HashMap<String, Object>) in.readObject();
        } catch (Exception e) {
            Log.e("XGEN", "SaveHelpers-> cannot read " + file, e);
            return null;
        }
    }
}
