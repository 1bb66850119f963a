// Stand-in for the IntelliJ platform: HTTP downloads (follows redirects, reports progress, stops when cancelled).
package com.intellij.util.io;

import com.intellij.openapi.progress.ProgressIndicator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;

public final class HttpRequests {
    public static RequestBuilder request(String url) {
        return new RequestBuilder(url);
    }

    public static final class RequestBuilder {
        private final String mUrl;
        private String mUserAgent;

        private RequestBuilder(String url) {
            mUrl = url;
        }

        public RequestBuilder userAgent(String userAgent) {
            mUserAgent = userAgent;
            return this;
        }

        public RequestBuilder productNameAsUserAgent() {
            // The user agent here is one fixed string. The platform builds it from the running
            // product's name and version.
            return userAgent("IDE-stand-in");
        }

        /** Downloads into the file (parent folders created); a failed or cancelled download leaves no file. */
        public File saveToFile(File file, ProgressIndicator indicator) throws IOException {
            URLConnection connection = URI.create(mUrl).toURL().openConnection();
            if (mUserAgent != null)
                connection.setRequestProperty("User-Agent", mUserAgent);
            if (connection instanceof HttpURLConnection http) {
                http.setInstanceFollowRedirects(true);
                int status = http.getResponseCode();
                if (status >= 400)
                    throw new IOException("Request failed with status " + status + ": " + mUrl);
            }
            long total = connection.getContentLengthLong();
            if (indicator != null)
                indicator.setIndeterminate(total <= 0);
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null)
                Files.createDirectories(parent.toPath());
            boolean done = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = Files.newOutputStream(file.toPath())) {
                byte[] buffer = new byte[64 * 1024];
                long read = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (indicator != null) {
                        indicator.checkCanceled();
                        if (total > 0)
                            indicator.setFraction((double) (read += n) / total);
                    }
                    out.write(buffer, 0, n);
                }
                done = true;
            } finally {
                if (!done)
                    Files.deleteIfExists(file.toPath());
            }
            return file;
        }
    }
}
