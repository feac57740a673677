/*
 * Holds a body stream with its MIME type and encoding; handleSpecialUrl reads the stream and
 * renders it.
 */
package cn.zalnevik.web;

import java.io.InputStream;

public class ResourceResponse {

    public InputStream stream;
    public String mimeType;
    public String encoding;

    public ResourceResponse(InputStream stream, String mimeType, String encoding) {
        this.stream = stream;
        this.mimeType = mimeType;
        this.encoding = encoding;
    }
}
