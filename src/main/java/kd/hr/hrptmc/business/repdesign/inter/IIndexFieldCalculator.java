/*
 * Declares no methods, so implementing it adds no behaviour.
 */
package kd.hr.hrptmc.business.repdesign.inter;

public interface IIndexFieldCalculator {
}
