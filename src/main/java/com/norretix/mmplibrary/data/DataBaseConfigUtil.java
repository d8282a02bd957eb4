package com.norretix.mmplibrary.data;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

public class DataBaseConfigUtil extends OrmLiteConfigUtil {
    /**
     * Run standalone to regenerate ormlite_config.txt after DAO annotations change.
     */
    public static void main(String[] args) throws Exception {
        String fileName = "ormlite_config.txt";
        writeConfigFile(fileName);
    }
}
