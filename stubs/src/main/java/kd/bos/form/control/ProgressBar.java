// Stand-in for the host API: a progress bar. While started, the form host calls its listeners' onProgress, one tick at a
// time, until it is stopped.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;
    private int percent;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
        shows("PROGRESSBAR " + getKey() + " started at " + percent);
    }

    public void stop() {
        started = false;
        shows("PROGRESSBAR " + getKey() + " stopped");
    }

    public boolean isStarted() {
        return started;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getPercent() {
        return percent;
    }

    /** One tick of a started bar: asks the listeners for the progress. */
    public void tick() {
        ProgressEvent e = new ProgressEvent(this);
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            l.onProgress(e);
        }
        percent = e.getProgress();
    }
}
