/*
 * Downloads the client bundle for a given version in a cancellable background task and reveals the
 * saved archive. The URL is built from a base that a system property can override, the version and
 * the current OS; one request that does not follow redirects then resolves the real archive URL,
 * whose last path segment, renamed, becomes the file name under the user's Downloads folder.
 * Dialogs and the file reveal are posted back to the UI thread with invokeLater because the task
 * runs off it.
 */
package com.zenbevio.versioncontrol.utils;

import com.intellij.ide.actions.RevealFileAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.util.io.HttpRequests;
import com.zenbevio.versioncontrol.i18n.Localization;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

public class Downloader {
    private static final String CLIENT_BUNDLE_BASE_URL = "https://www.plasticscm.com/download/clientbundle/";
    public static final String BASE_URL_PROPERTY = "versioncontrol.clientBundleUrl";

    public static void downloadCmBundle(@NotNull Project project, @NotNull String version) {
        String url = getDownloadUrl(version);

        ProgressManager.getInstance().run(new Task.Backgroundable(project, Localization.bind("cm.download.title"), true) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                try {
                    indicator.setIndeterminate(false);
                    indicator.setText(Localization.bind("cm.download.progress", version));

                    String downloadUrl = resolveDownloadRedirect(url);
                    String fileName = extractFileNameFromUrl(downloadUrl);

                    // Example: a resolved URL ending in /bundle.tar.gz?k=v is saved as
                    // bundle.tar.gz in the Downloads folder of the user's home directory.
                    Path downloadPath = Path.of(System.getProperty("user.home"), "Downloads", fileName);
                    HttpRequests.request(downloadUrl)
                            .productNameAsUserAgent()
                            .saveToFile(downloadPath.toFile(), indicator);

                    // Runs only after saveToFile returns, so a download that throws never reaches
                    // the reveal.
                    ApplicationManager.getApplication().invokeLater(() -> {
                        RevealFileAction.openFile(downloadPath.toFile());
                    });
                } catch (IOException e) {
                    // Only IOException is caught here; its message is shown on the UI thread
                    // against the project.
                    ApplicationManager.getApplication().invokeLater(() -> {
                        Messages.showErrorDialog(project,
                                Localization.bind("error.cm.download", e.getMessage()),
                                Localization.bind("dialog.title.plastic"));
                    });
                }
            }
        });
    }

    private static String resolveDownloadRedirect(String url) throws IOException {
        URL requestUrl = URI.create(url).toURL();
        HttpURLConnection connection = (HttpURLConnection)
                requestUrl.openConnection();
        try {
            // Redirects are not followed so the Location header can be read instead of fetching
            // the archive body.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("GET");
            connection.connect();

            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_MOVED_TEMP
                    || status == HttpURLConnection.HTTP_MOVED_PERM
                    || status == HttpURLConnection.HTTP_SEE_OTHER) {
                String newUrl = connection.getHeaderField("Location");
                // A missing or relative Location, like any other status, falls through to using
                // the original URL.
                if (newUrl != null && newUrl.startsWith("http")) {
                    if (hasKnownArchiveExtension(newUrl)) {
                        return newUrl;
                    } else {
                        // Windows bundles are zip, others tar.gz; the suffix is appended with its
                        // dot.
                        String ext = SystemInfo.isWindows ? ".zip" : ".tar.gz";
                        return newUrl + ext;
                    }
                }
            }
            return url;
        } finally {
            connection.disconnect();
        }
    }

    private static String getDownloadUrl(String version) {
        // The system property points the download at another server, such as one on this machine.
        String baseUrl = System.getProperty(BASE_URL_PROPERTY, CLIENT_BUNDLE_BASE_URL);
        // Example: version 11.0 with the default base gives the base followed by
        // 11.0/client-windows on Windows; macOS and every other system take the client-macos and
        // client-linux forms.
        if (SystemInfo.isWindows) {
            return String.format("%s%s/client-windows", baseUrl, version);
        } else if (SystemInfo.isMac) {
            return String.format("%s%s/client-macos", baseUrl, version);
        } else { // Linux
            return String.format("%s%s/client-linux", baseUrl, version);
        }
    }

    private static boolean hasKnownArchiveExtension(String url) {
        return url.endsWith(".zip") || url.endsWith(".tar.gz");
    }

    private static String extractFileNameFromUrl(String url) {
        // The query string is cut first so a signed URL like .../bundle.zip?sig=x yields
        // bundle.zip, the text after the last slash.
        String urlWithoutParams = url.contains("?") ?
                url.substring(0, url.indexOf('?')) : url;

        String fileName = urlWithoutParams.substring(
                urlWithoutParams.lastIndexOf('/') + 1);

        // String.replace swaps every occurrence of the marker text, not just the first.
        return fileName.replace("PlasticSCM", "unity-vcs");
    }
}
