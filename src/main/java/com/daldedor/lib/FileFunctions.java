package com.daldedor.lib;

import android.content.Context;

import java.io.File;

public class FileFunctions {
    /**
     * Takes the filename of an existing file on the phone and the filename of a new file.
     * Deletes the existing file then rename the new file as the old file's filename.
     *
     * @param strExistingFilename Filename of existing file.
     * @param strNewFilename Filename of the new file to rename as the old filename.
     * @param objContext The context.
     * @return True if the file has now been replaced. False if either existing file could not be deleted or new file could not be renamed old file's name.
     */
    public static boolean replaceExistingWithNew(String strExistingFilename, String strNewFilename, Context objContext) {
        // Both file names are resolved inside getFilesDir(), not as absolute paths.
        boolean blnReturnVal = true;

        File objFileDir = objContext.getFilesDir();

        File objOldFile = new File (objFileDir, strExistingFilename);
        // A missing existing file is not an error and goes straight to the rename. If the delete
        // fails, false is returned and the new file is left untouched.
        if (objOldFile.exists() && !objOldFile.delete()) {
            blnReturnVal = false;
        } else {
            File objNewFile = new File(objFileDir, strNewFilename);
            // The old file may already be deleted at this point, so a false result can mean
            // neither file remains under the old name.
            blnReturnVal = objNewFile.renameTo(objOldFile);
        }

        return blnReturnVal;
    }
}
