// Stand-in for the host platform's AlgoX entry point (kd.bos.algox), written for this project's callers.
package kd.bos.algox;

/** Opens job sessions; jobs run in this process. */
public final class AlgoX {
    private AlgoX() {
    }

    public static JobSession createSession(String name, String title) {
        return new JobSession(name, title);
    }
}
