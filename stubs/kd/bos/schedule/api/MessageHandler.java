// Stand-in for the host platform's scheduler message handler (kd.bos.schedule), written for this project's tasks.
package kd.bos.schedule.api;

/**
 * Receives the messages of a running job. The project's tasks only return it (or null).
 */
public interface MessageHandler {
}
