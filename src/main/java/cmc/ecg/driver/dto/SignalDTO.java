/*
 * Pairs a source type with the names of its recorded signal files.
 */
package cmc.ecg.driver.dto;

import java.util.List;

import lombok.Data;

@Data
public class SignalDTO {

    private SourceType sourceType;

    private List<String> files;
}
