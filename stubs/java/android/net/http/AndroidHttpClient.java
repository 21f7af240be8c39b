// Stand-in for android.net.http.AndroidHttpClient, which left the Android SDK with API 23 and is
// absent from android-all: the one member the app calls, getCompressedEntity. The entity classes
// come from Apache HttpClient 4.5 on the class path.
package android.net.http;

import android.content.ContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;

public final class AndroidHttpClient {

    /** Bodies of at least this many bytes are sent gzip-compressed. */
    private static final long MIN_GZIP_BYTES = 256;

    private AndroidHttpClient() {
    }

    /**
     * Wraps data in an entity: gzip-compressed with Content-Encoding "gzip" when it has at least
     * MIN_GZIP_BYTES bytes, else as it is. The resolver is not read; the threshold
     * is fixed.
     */
    public static AbstractHttpEntity getCompressedEntity(byte[] data, ContentResolver resolver) throws IOException {
        if (data.length < MIN_GZIP_BYTES) {
            return new ByteArrayEntity(data);
        }
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(compressed)) {
            gzip.write(data);
        }
        ByteArrayEntity entity = new ByteArrayEntity(compressed.toByteArray());
        entity.setContentEncoding("gzip");
        return entity;
    }
}
