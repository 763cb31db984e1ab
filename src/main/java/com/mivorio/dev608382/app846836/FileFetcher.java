package com.mivorio.dev608382.app846836;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP GET of a uri into a file. The body is written beside the target and renamed once complete,
 * so a rejected, failed or stopped fetch leaves no file at the target.
 */
public final class FileFetcher {
    public interface ProgressListener {
        void setTotalBytes(long totalBytes);

        int getProgressThreshold();

        /** Returns true to stop the fetch. */
        boolean onProgress(long cumulativeBytes);
    }

    /**
     * Returns true once the whole body is in toFile, false when the listener stopped the fetch.
     * A response whose MIME type is listed as unacceptable, or an HTTP error, throws IOException.
     */
    public static boolean fetch(String fromUri, File toFile, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        File partFile = new File(toFile.getPath() + ".part");
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String mimeType = connection.getContentType();
            if (mimeType != null && unacceptableMimeTypes != null) {
                mimeType = mimeType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (unacceptable.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
                    }
                }
            }
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            long threshold = Math.max(listener.getProgressThreshold(), 1);
            long nextReport = threshold;
            long cumulativeBytes = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    cumulativeBytes += count;
                    if (cumulativeBytes >= nextReport) {
                        nextReport = cumulativeBytes + threshold;
                        if (listener.onProgress(cumulativeBytes)) {
                            return false;
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (listener.onProgress(cumulativeBytes)) {
                return false;
            }
            toFile.delete();
            if (!partFile.renameTo(toFile)) {
                throw new IOException("Unable to write " + toFile);
            }
            return true;
        } finally {
            partFile.delete();
            connection.disconnect();
        }
    }
}
