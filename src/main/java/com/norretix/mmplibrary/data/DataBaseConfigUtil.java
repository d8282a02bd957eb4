package com.norretix.mmplibrary.data;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import java.io.File;

public class DataBaseConfigUtil extends OrmLiteConfigUtil {
    /**
     * Run standalone to regenerate ormlite_config.txt after DAO annotations change.
     */
    public static void main(String[] args) throws Exception {
        String fileName = "ormlite_config.txt";
        // Run from src/main. The app shares that tree, so only the library's sources are searched.
        writeConfigFile(new File(findRawDir(new File(".")), fileName), new File("java/com/norretix"));
    }
}
