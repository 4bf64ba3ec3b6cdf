// Stand-in for the host platform's file path helpers (kd.bos.util), written for this project's callers.
package kd.bos.util;

/**
 * Path cleaning before the path is used to open a file.
 */
public class FileUtils {

    private FileUtils() {
    }

    /**
     * Drops characters that have no place in a path (control characters, quotes, angle brackets,
     * pipes, asterisks and question marks) and ".." parent steps; null stays null.
     */
    public static String cleanString(String path) {
        if (path == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(path.length());
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c < 0x20 || c == '"' || c == '<' || c == '>' || c == '|' || c == '*' || c == '?') {
                continue;
            }
            sb.append(c);
        }
        String cleaned = sb.toString();
        while (cleaned.contains("..")) {
            cleaned = cleaned.replace("..", "");
        }
        return cleaned;
    }
}
