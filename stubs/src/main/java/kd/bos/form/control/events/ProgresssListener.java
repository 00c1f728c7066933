// Stand-in for the host API: receives the ticks of a ProgressBar.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent event);
}
