// Stand-in for the host API: how a form opens.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage
}
