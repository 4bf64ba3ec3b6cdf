// Stand-in for the host platform's data-sync business type SPI (kd.bos.dts), written for this project's callers.
package kd.bos.dts.business.spi;

/**
 * A business type under which data-sync configurations are registered.
 */
public interface DtsBusinessType {

    String getBusinessTypeCode();

    String getBusinessTypeName();
}
