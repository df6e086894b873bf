/*
 * Binds the ecg.* application properties (default source, default signal, signal input and output
 * directories) to fields, and joins a directory with a file name. Lombok @Data generates the
 * getters that ConfigService delegates to.
 */
package cmc.ecg.driver;

import cmc.ecg.driver.dto.SourceType;

import lombok.Data;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
@Data
public class ApplicationConfig {

    @Value("${ecg.source.default}")
    private SourceType defaultSource;

    @Value("${ecg.signals.defaultSignal}")
    private String defaultSignal;

    @Value("${ecg.signals.outputDirectory}")
    private String signalsOutputDirectory;

    @Value("${ecg.signals.inputDirectory}")
    private String signalsInputDirectory;

    /**
     * Joins with a forward slash, e.g. directory "signals" and file "a.dat" give "signals/a.dat".
     */
    public String getInputSignal(String file) {
        return signalsInputDirectory + "/" + file;
    }

    public String getOutputSignal(String file) {
        return signalsOutputDirectory + "/" + file;
    }
}
