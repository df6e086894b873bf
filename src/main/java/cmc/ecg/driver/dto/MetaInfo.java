/*
 * Carries a source type, its sampling rate fs, a version and a status.
 */
package cmc.ecg.driver.dto;

import lombok.Data;

@Data
public class MetaInfo {

    private SourceType source;

    private int fs;

    private String version;

    private boolean status;
}
