/*
 * Self-update for the running jar. checkForUpdate downloads the version text into version.txt in
 * the working directory; on completion checkVersion compares it with the manifest version, and if
 * it is newer update downloads the new jar into smartecg-new.jar. After that download, restart
 * launches the installer jar with -update and exits. Downloads are reactive, so each call returns
 * at once and the next step runs only from the completion callback; errors are logged and stop the
 * chain.
 */
package cmc.ecg.driver;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;

@Service
@Configuration
public class UpdateService {

    private static final Logger log = LoggerFactory.getLogger(UpdateService.class);

    /**
     * Both URLs are injected from the application properties under the ecg prefix.
     */
    @Value("${ecg.download-driver-url}")
    private String downloadDriverUrl;
    @Value("${ecg.download-version-url}")
    private String downloadVersionUrl;

    public void checkForUpdate() {
        log.info("Checking for update");
        downloadFile(downloadVersionUrl, "version.txt", this::checkVersion);
    }

    private void checkVersion() {
        try {
            String currentVersion = getClass().getPackage().getImplementationVersion();
            String newVersion = new String(Files.readAllBytes(Paths.get("version.txt"))).trim();
            log.info("Current version: {}. Version from update server: {}", currentVersion, newVersion);
            if (isNewer(newVersion, currentVersion)) {
                update();
            }
        } catch (IOException e) {
            log.error("Could not read version from file", e);
        }
    }

    private void update() {
        log.info("Updating");
        downloadFile(downloadDriverUrl, "smartecg-new.jar", this::restart);
    }

    /**
     * Nothing is requested until subscribe at the end; the file is created if missing and
     * truncated when opened, so a shorter download leaves no bytes from an older file, and each
     * written buffer is released back to its pool.
     */
    private void downloadFile(String url, String fileName, Runnable onComplete) {
        Flux<DataBuffer> dataBufferFlux = WebClient.create(url)
                .get()
                .accept(MediaType.APPLICATION_OCTET_STREAM)
                .retrieve()
                .bodyToFlux(DataBuffer.class);

        try {
            if (Files.notExists(Paths.get(fileName))) {
                Files.createFile(Paths.get(fileName));
            }

            SeekableByteChannel channel = Files.newByteChannel(Paths.get(fileName), StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING);
            DataBufferUtils.write(
                dataBufferFlux,
                channel
            )
                .map(DataBufferUtils::release)
                // Closed before onComplete, so the installer finds the jar complete and unlocked.
                .doOnTerminate(() -> {
                    try {
                        channel.close();
                    } catch (IOException e) {
                        log.error("Could not close file", e);
                    }
                })
                .doOnComplete(onComplete)
                .doOnError(e -> log.error("Error when downloading file", e))
                .subscribe();

        } catch (IOException e) {
            log.error("Could not write file", e);
        }
    }

    private void restart() {
        try {
            // The java binary and the installer jar are resolved relative to the working
            // directory; the process exits only after the installer has been started.
            Runtime.getRuntime().exec("jre\\bin\\java -jar ecg-driver-installer.jar -update");
            System.exit(0);
        } catch (IOException e) {
            log.error("Could not run update process");
        }
    }

    /**
     * Compares numeric components left to right: "1.10.0" against "1.9.5" returns true because 10
     * > 9, while "1.2" against "1.2.1" returns false. Any component that is not an integer makes
     * the result false.
     */
    private boolean isNewer(String newVersion, String currentVersion) {
        String[] newVersionParsed = newVersion.split("\\.");
        String[] currentVersionParsed = currentVersion.split("\\.");
        int newInt, currentInt;

        for (int i = 0; i < Math.min(newVersionParsed.length, currentVersionParsed.length); i++) {
            try {
                newInt = Integer.parseInt(newVersionParsed[i]);
                currentInt = Integer.parseInt(currentVersionParsed[i]);
                if (newInt != currentInt) {
                    return newInt > currentInt;
                }
            } catch (NumberFormatException e) {
                log.warn("Could not parse version");
                return false;
            }
        }
        // Equal up to the shorter one, so a version with more components is the newer.
        return newVersionParsed.length > currentVersionParsed.length;
    }
}
