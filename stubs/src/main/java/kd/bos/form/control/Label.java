// Stand-in for the host API: a label; its text is what the view shows.
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        shows("LABEL " + getKey() + "=" + text);
    }
}
