/*
 * Fetches a remote properties file naming the latest release and reports it on the SWT UI thread.
 * run() builds the file name, downloads and parses the properties, then compares "version.value"
 * with AppContext.getVersion() through isNewer, which reads both strings with getVersionFields. A
 * newer version, or any version while debug logging is on, opens an UpdateDialog; otherwise an
 * information box opens only if showNoUpdatesInfo is set. Both dialogs are queued with asyncExec,
 * so run() may execute on a background thread.
 */
package it.ralnelio.cm.platform;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* Check for new version.
*/
public final class VersionChecker implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(VersionChecker.class);

    private final Image icon;
    private final String appName;
    private final String fileNameFormat;
    /**
     * When false, finding no newer version ends the check silently.
     */
    private final boolean showNoUpdatesInfo;

    public VersionChecker(Image systemIcon, String applicationName, String versionFileNameFormat,
            boolean showNoUpdateInfo) {
        icon = systemIcon;
        appName = applicationName;
        fileNameFormat = versionFileNameFormat;
        showNoUpdatesInfo = showNoUpdateInfo;
    }

    @Override
    public void run() {
        // The pattern's first argument is "_it" when the default locale's language is Italian and
        // empty otherwise, so the remote file is chosen by language.
        String remoteFile = MessageFormat.format(fileNameFormat,
                Locale.getDefault().getLanguage().equalsIgnoreCase(Locale.ITALIAN.getLanguage()) ? "_it" : "");

        final URL url;
        final HttpURLConnection con;
        // A failure to build the URL or open the connection ends the check silently, with no
        // dialog even if showNoUpdatesInfo is set.
        try {
            url = new URL(PlatformUtil.getString("website.filePath", remoteFile));
            con = (HttpURLConnection) url.openConnection();
        } catch (IOException ex) {
            logger.info("Error connecting to remote service: {}", ex.getMessage());
            return;
        }

        final Properties properties = new Properties();
        // Properties.load leaves the reader open, so it is closed here.
        try (InputStreamReader reader = new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (UnknownHostException ex) {
            // This handler must precede the IOException one, since UnknownHostException is a
            // subclass.
            logger.warn("Cannot check for new versions: host is unreachable.");
            return;
        } catch (IOException ex) {
            logger.info("Error checking for new versions: {}", ex.getMessage());
            return;
        }

        final String latestVersion = properties.getProperty("version.value");
        // A missing or empty "version.value" leads to the no-update branch.
        if (latestVersion != null && !latestVersion.isEmpty()
                && (isNewer(latestVersion) || logger.isDebugEnabled())) {
            // Chooses the "version.url.mac" link on the cocoa platform and "version.url.win" on
            // any other.
            final boolean isCocoa = SWT.getPlatform().equals("cocoa");
            Display.getDefault().asyncExec(() -> {
                Shell shell = Display.getDefault().getActiveShell();
                if (shell == null) {
                    shell = new Shell(Display.getDefault());
                }
                final UpdateDialog dlg = new UpdateDialog(shell, icon, appName, latestVersion,
                        properties.getProperty("version.description"),
                        properties.getProperty(isCocoa ? "version.url.mac" : "version.url.win"));
                dlg.open();
            });
        } else {
            if (showNoUpdatesInfo) {
                Display.getDefault().asyncExec(() -> {
                    Shell shell = Display.getDefault().getActiveShell();
                    if (shell == null) {
                        shell = new Shell(Display.getDefault());
                    }
                    final MessageBox dlg = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
                    dlg.setText(PlatformUtil.getString("noUpdate.title"));
                    dlg.setMessage(PlatformUtil.getString("noUpdate.message"));
                    dlg.open();
                });
            }
        }
    }

    /**
     * Compares major, then minor, then the third field: current 2.9.5 against latest 2.10.0 gives
     * true, since the majors match and 10 > 9. Any parse failure, including a version with fewer
     * than two fields, is logged and counts as not newer.
     */
    private boolean isNewer(String latestVersion) {
        try {
            final int[] current = getVersionFields(AppContext.getVersion());
            final int[] latest = getVersionFields(latestVersion);
            return latest[0] > current[0]
                    || ((latest[0] == current[0]) && (latest[1] > current[1]))
                    || ((latest[0] == current[0]) && (latest[1] == current[1]) && (latest[2] > current[2]));
        } catch (Exception ex) {
            logger.warn(null, ex);
            return false;
        }
    }

    /**
     * Splits on dots and hyphens: "2.10.0-beta" gives [2, 10, 0] and "3.1" gives [3, 1, 0].
     * "1.2.rc" gives [1, 2, 0] because a non-numeric third field falls back to 0. The first two
     * fields must parse, or the exception reaches isNewer.
     */
    private int[] getVersionFields(String versionString) {
        final String[] fields = versionString.split("[-.]");
        int third = 0;
        if (fields.length > 2) {
            try {
                third = Integer.parseInt(fields[2]);
            } catch (NumberFormatException ex) {
                // Ignore
            }
        }
        return new int[] {Integer.parseInt(fields[0]), Integer.parseInt(fields[1]), third};
    }
}
