/*
 * Boots the Spring application with scheduled tasks enabled, so component scanning, web endpoints
 * and timed jobs all start from this one entry point.
 */
package cmc.ecg.driver;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class Application {

    public static void main(String[] args) {
        // Not headless, since Tray needs AWT's SystemTray.
        new SpringApplicationBuilder(Application.class).headless(false).run(args);
    }
}
