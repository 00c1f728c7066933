// Stand-in for the host API: the kinds of confirm box.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
