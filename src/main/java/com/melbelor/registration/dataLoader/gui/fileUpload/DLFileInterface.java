/*
 * Describes an uploaded file by its size and name, and writes its content to a given file.
 */
package com.melbelor.registration.dataLoader.gui.fileUpload;

import java.io.File;

public interface DLFileInterface {
    public long getSize();
    public String getName();
    public void write(File f) throws Exception;
}
