// Stand-in for the host API: the grid of an entry.
package kd.bos.form.control;

public class EntryGrid extends AbstractGrid {
}
