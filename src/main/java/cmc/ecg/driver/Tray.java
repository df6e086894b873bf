/*
 * Puts an icon with a three-item menu in the desktop system tray at startup when the platform
 * supports one. The image is read from the classpath, scaled to the tray's icon size and given a
 * tooltip carrying the manifest version. The menu items start an update check through
 * UpdateService, open the local settings page in the default browser, or end the process. Image
 * and tray failures are only logged, so the application keeps running without an icon.
 */
package cmc.ecg.driver;

import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.IOException;
import java.net.URI;

import javax.annotation.PostConstruct;
import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.stereotype.Component;
import org.springframework.util.FileCopyUtils;

@Component
public class Tray {

    private static final Logger log = LoggerFactory.getLogger(Tray.class);

    @Autowired
    private UpdateService updateService;
    @Autowired
    private ResourcePatternResolver resourcePatternResolver;

    @PostConstruct
    public void createTrayIcon() {
        if (!SystemTray.isSupported()) {
            log.info("System tray is not supported");
            return;
        }
        try {
            SystemTray tray = SystemTray.getSystemTray();
            PopupMenu popupMenu = new PopupMenu();
            // The resource is read fully into a byte array before ImageIcon decodes it, so no
            // stream stays open.
            Image trayImage = new ImageIcon(FileCopyUtils.copyToByteArray(
                resourcePatternResolver
                    .getResource("classpath:/trayicon.png")
                    .getInputStream()
            )).getImage();
            Dimension trayIconSize = tray.getTrayIconSize();
            // Scaling to the size the tray reports keeps a larger source image from being cropped
            // or misdrawn by the tray.
            TrayIcon trayIcon = new TrayIcon(
                trayImage.getScaledInstance(trayIconSize.width, trayIconSize.height, Image.SCALE_SMOOTH),
                    "SmartECG Driver " + getClass().getPackage().getImplementationVersion());
            MenuItem checkForUpdateItem = new MenuItem("Check for update");
            MenuItem settingsItem = new MenuItem("Settings");
            MenuItem exitItem = new MenuItem("Exit");

            checkForUpdateItem.addActionListener(l -> updateService.checkForUpdate());
            settingsItem.addActionListener(l -> {
                try {
                    // Without desktop support the click does nothing; errors from the browser
                    // launch are only logged.
                    if (Desktop.isDesktopSupported()) {
                        Desktop.getDesktop().browse(new URI("https://localhost:20000"));
                    }
                } catch (Exception e) {
                    log.info("Settings page could not be opened");
                }
            });
            // System.exit runs the JVM shutdown hooks, which lets the Spring context close before
            // the process ends.
            exitItem.addActionListener(l -> System.exit(0));
            popupMenu.add(checkForUpdateItem);
            popupMenu.add(settingsItem);
            popupMenu.add(exitItem);
            trayIcon.setPopupMenu(popupMenu);
            tray.add(trayIcon);
        } catch (IOException e) {
            log.error("Tray icon image could not be loaded");
        } catch (AWTException e) {
            log.error("Tray icon could not be added");
        }
    }
}
