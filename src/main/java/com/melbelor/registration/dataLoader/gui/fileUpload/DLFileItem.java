package com.melbelor.registration.dataLoader.gui.fileUpload;

import java.io.File;

import org.apache.commons.fileupload.FileItem;

/**An uploaded file as the data loader handler needs it; no file uploaded gives size 0.*/
public class DLFileItem implements DLFileInterface {
    private final FileItem item;

    public DLFileItem(FileItem item) {
        this.item = item;
    }

    @Override
    public long getSize() {
        return item == null ? 0 : item.getSize();
    }

    @Override
    public String getName() {
        return item.getName();
    }

    @Override
    public void write(File f) throws Exception {
        item.write(f);
    }
}
