package com.melbelor.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Keeps the data loaded by get of a URL.
 * The Content-Type is retrieved and stored as type.
 */
public class BinaryURLContent {

    private final String type;
    private final byte[] data;

    public BinaryURLContent(URL url) throws IOException {
        final URLConnection con = url.openConnection();
        // Null when the connection reports no Content-Type.
        this.type = con.getContentType();
        final InputStream in = con.getInputStream();
        this.data = IOUtil.streamToByte(in);
    }

    public byte[] getData() {
        // A copy, so callers cannot change the stored bytes.
        return data.clone();
    }

    public String getType() {
        return type;
    }
}
