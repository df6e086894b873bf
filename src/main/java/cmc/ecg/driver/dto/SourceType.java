package cmc.ecg.driver.dto;

/**
 * Types of ECG-sensors which can be used as data sources inside this application.
 */
public enum SourceType {

    ek12t,

    ek12t_mock,

    ek12t_file,

    bionet,

    pe1201a,

    btl,

    /**
     * {@link cmc.ecg.driver.source.axion.AxionConnection}
     */
    axion,

    fastecg,

    fastecg_amp,

    miniecg,

    sapa,

    ucard,

    recorded_signal;

    public int getFs() {
        // Returns the sampling rate in hertz; unlisted sources, ek12t types and ucard, default to
        // 400.
        switch (this) {
            case bionet: return 100;
            case pe1201a: return 1000;
            case fastecg:
            case fastecg_amp: return 1000;
            case btl:
            case miniecg:
            case sapa: return 500;
            case axion: return 800;
            // A value of zero here means no fixed rate is defined for this source.
            case recorded_signal: return 0;
            default: return 400;
        }
    }
}
