// Stand-in for the host platform's SDK module type (kd.sdk), written for this project's callers.
package kd.sdk.module;

/**
 * Implemented by a class annotated with SdkModule.
 */
public interface Module {
}
