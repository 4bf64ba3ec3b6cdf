// Stand-in for the host platform's form show types (kd.bos.form), written for this project's callers.
package kd.bos.form;

public enum ShowType {
    Modal,
    MainNewTabPage
}
