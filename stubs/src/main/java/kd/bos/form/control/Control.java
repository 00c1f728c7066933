// Stand-in for the host API: a control of a form, known by its key.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {
    private String key;
    private IFormView view;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** Tells the form host what this control now shows. */
    protected void shows(String what) {
        if (view instanceof kd.bos.standin.FormHost) {
            ((kd.bos.standin.FormHost) view).show(what);
        }
    }
}
