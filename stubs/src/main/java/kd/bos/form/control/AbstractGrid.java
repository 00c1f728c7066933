// Stand-in for the host API: a grid showing entry rows; it keeps the cell styles it is given.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.CellStyle;

public class AbstractGrid extends Control {
    private final List<CellStyle> cellStyles = new ArrayList<>();

    public void setCellStyle(List<CellStyle> styles) {
        cellStyles.clear();
        cellStyles.addAll(styles);
        shows("CELLSTYLE " + getKey() + " " + styles);
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }
}
