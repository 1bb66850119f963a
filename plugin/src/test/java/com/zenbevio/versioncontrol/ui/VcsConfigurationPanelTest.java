/*
 * Two tests drive the VCS settings page through DialogWrapper's test handler, which receives the
 * shown dialog and returns its exit code. Controls are found in the content panel by type and by
 * localized text. The first test tries a missing and a real cm executable, runs the connection
 * test, unticks the checkbox and saves. It then saves a new path alone and checks that the path
 * survives reopening the project. The second test serves a redirect and a bundle from a local HTTP
 * server and checks that the download link saves the bundle under user.home's Downloads folder.
 */
package com.zenbevio.versioncontrol.ui;

import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.ui.HyperlinkLabel;
import com.sun.net.httpserver.HttpServer;
import com.zenbevio.versioncontrol.PlasticTestHost;
import com.zenbevio.versioncontrol.application.PlasticVcs;
import com.zenbevio.versioncontrol.i18n.Localization;
import com.zenbevio.versioncontrol.plastic.PlasticSettings;
import com.zenbevio.versioncontrol.utils.Downloader;
import org.junit.jupiter.api.Test;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J3: the settings page tests the client executable and the connection and keeps path and flag; J4: the download link. */
class VcsConfigurationPanelTest {
    /**
     * PATH entries are scanned in order for the first executable named cm. If there is none,
     * orElseThrow fails class initialization and every test here errors; an unset PATH fails as
     * well.
     */
    private static final String CM = Stream.of(System.getenv("PATH").split(File.pathSeparator))
            .map(dir -> new File(dir, "cm")).filter(File::canExecute).findFirst().orElseThrow().getAbsolutePath();

    @Test
    void settingsPageTestsClientAndKeepsPathAndFlag() throws Exception {
        List<String> shown = new ArrayList<>();
        // Message dialogs are answered with OK and their text recorded, so the connection test's
        // result can be asserted.
        Messages.setTestDialog(message -> { shown.add(message); return Messages.OK; });
        try (PlasticTestHost host = new PlasticTestHost()) {
            DialogWrapper.setTestDialogHandler(dialog -> {
                TextFieldWithBrowseButton path = PlasticTestHost.find(dialog.getContentPanel(), TextFieldWithBrowseButton.class, f -> true);
                JButton test = button(dialog, "cm.path.test");
                JTextArea error = PlasticTestHost.find(dialog.getContentPanel(), JTextArea.class, a -> true);
                // The version label is picked as the JLabel with empty text, so this lookup must
                // happen before a successful test fills it.
                JLabel version = PlasticTestHost.find(dialog.getContentPanel(), JLabel.class, l -> l.getText().isEmpty());
                path.setText(new File(host.root, "cm").getPath());
                test.doClick();
                // Testing the executable finishes in the background, so the test waits until the
                // error shows and the button is enabled again.
                waitFor(() -> error.isVisible() && test.isEnabled());
                // Binding an empty argument yields the message's fixed text, and startsWith lets
                // any detail follow it.
                assertTrue(error.getText().startsWith(Localization.bind("error.test.cm", "")), error.getText());

                path.setText(CM);
                test.doClick();
                waitFor(() -> !version.getText().isEmpty() && test.isEnabled());
                // The version comes from the cm found on PATH, so a different client version fails
                // this assertion.
                assertEquals(Localization.bind("cm.uvcs.version", "11.0.16.9901"), version.getText());
                button(dialog, "cm.path.test.connection").doClick();
                // Only this message is recorded, which shows that the executable tests above
                // reported in the panel and not through Messages.
                assertEquals(List.of(Localization.bind("cm.path.ok")), shown);
                // Unticking the checkbox and closing with OK is what leaves the VCS disabled, as
                // checked just below.
                PlasticTestHost.find(dialog.getContentPanel(), JCheckBox.class, b -> true).setSelected(false);
                return DialogWrapper.OK_EXIT_CODE;
            });
            // editConfigurable returns true because the handler closes the dialog with OK.
            assertTrue(ShowSettingsUtil.getInstance().editConfigurable(host.project, PlasticVcs.getInstance(host.project).getConfigurable()));
            assertFalse(PlasticVcs.getInstance(host.project).isEnabled());

            // Left off, a new path alone is saved without a connection error.
            String otherCm = new File(new File(CM).getParentFile(), "./cm").getPath();
            // Clearing the list lets the next assertion see only the second dialog's messages.
            shown.clear();
            DialogWrapper.setTestDialogHandler(dialog -> {
                // otherCm names the same file as CM through "./cm", so the text changes while the
                // executable does not.
                PlasticTestHost.find(dialog.getContentPanel(), TextFieldWithBrowseButton.class, f -> true).setText(otherCm);
                return DialogWrapper.OK_EXIT_CODE;
            });
            assertTrue(ShowSettingsUtil.getInstance().editConfigurable(host.project, PlasticVcs.getInstance(host.project).getConfigurable()));
            // With the flag off, saving a new path shows no message, so no connection test or
            // error follows.
            assertEquals(List.of(), shown);

            host.reopen();
            // The exact "./cm" string is expected after reopening, so the path is stored as typed,
            // not normalized.
            assertEquals(otherCm, PlasticSettings.getSettings(host.project).getCmExePath());
        }
    }

    @Test
    void downloadLinkSavesRecommendedBundle() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://localhost:" + server.getAddress().getPort();
        List<String> requested = new ArrayList<>();
        // Each requested path is recorded. Paths not under /files/ get a 302 pointing at the
        // bundle, and paths under /files/ get a 200 with the body "bundle".
        server.createContext("/", exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            boolean bundle = exchange.getRequestURI().getPath().startsWith("/files/");
            if (!bundle)
                exchange.getResponseHeaders().add("Location", base + "/files/client-bundle.tar.gz");
            byte[] body = bundle ? "bundle".getBytes(StandardCharsets.UTF_8) : new byte[0];
            // A length of -1 tells HttpServer that no body follows, which suits the empty
            // redirect; the bundle sends its 6 bytes.
            exchange.sendResponseHeaders(bundle ? 200 : 302, body.length == 0 ? -1 : body.length);
            // Closing the body stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String home = System.getProperty("user.home");
        try (PlasticTestHost host = new PlasticTestHost()) {
            // user.home is moved under host.root, so the bundle lands in host.root/Downloads; the
            // finally block restores it.
            System.setProperty("user.home", host.root.getPath());
            // The downloader requests base + "/bundle/" plus a version and a client name, then
            // follows the redirect, giving the two paths asserted below.
            System.setProperty(Downloader.BASE_URL_PROPERTY, base + "/bundle/");
            DialogWrapper.setTestDialogHandler(dialog -> {
                HyperlinkLabel link = PlasticTestHost.find(dialog.getContentPanel(), HyperlinkLabel.class, l -> true);
                assertEquals(Localization.bind("cm.download.link"), link.getLinkText());
                link.doClick();
                // Cancelling is enough here, since the link starts the download itself and nothing
                // needs saving.
                return DialogWrapper.CANCEL_EXIT_CODE;
            });
            ShowSettingsUtil.getInstance().editConfigurable(host.project, PlasticVcs.getInstance(host.project).getConfigurable());
            // The download runs as a background task and must finish before the requests and the
            // file are checked.
            host.waitForTasks();
            assertEquals(List.of("/bundle/11.0.16.9901/client-linux", "/files/client-bundle.tar.gz"), requested);
            assertEquals("bundle", Files.readString(new File(host.root, "Downloads/client-bundle.tar.gz").toPath()));
        } finally {
            // The server stops with no delay, and both properties are restored even if an
            // assertion failed.
            server.stop(0);
            System.setProperty("user.home", home);
            System.clearProperty(Downloader.BASE_URL_PROPERTY);
        }
    }

    private static JButton button(DialogWrapper dialog, String key) {
        // The first JButton whose text equals the localized text for the key is returned.
        return PlasticTestHost.find(dialog.getContentPanel(), JButton.class, b -> b.getText().equals(Localization.bind(key)));
    }

    /**
     * Polls up to 300 times at 100 ms, about 30 s, and returns silently on timeout so that the
     * following assertion reports the failure. Interruption is rethrown unchecked because the
     * dialog handler lambdas that call this declare no exceptions.
     */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
    }
}
