package com.dranenex.rayyanstudio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads an address to a file over HttpURLConnection (the app's own, not Android's
 * DownloadManager).
 */
public class DownloadManager {
    public interface DownloadListener {
        /** How many bytes between two onProgress calls. */
        int getProgressInterval();

        void setTotalBytes(long totalBytes);

        /** Returns true when the download should stop. */
        boolean onProgress(long progressBytes);
    }

    /**
     * Refuses an HTTP error or a listed content type with an IOException. Progress is reported
     * every interval and once at the end; a stopped or failed download leaves no file behind.
     */
    public static void download(String fromUri, File to, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code >= 400) throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            String contentType = connection.getContentType();
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);

            listener.setTotalBytes(connection.getContentLength());
            int interval = Math.max(1, listener.getProgressInterval());
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                long next = interval;
                boolean stopped = false;
                for (int n; !stopped && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (done >= next) {
                        next = done + interval;
                        stopped = listener.onProgress(done);
                    }
                }
                complete = !stopped && !listener.onProgress(done);
            } finally {
                in.close();
                out.close();
                if (!complete) to.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
