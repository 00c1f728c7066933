/*
 * Reads the field names of a data set directly from its row meta and returns the array that
 * RowMeta.getFieldNames gives.
 */
package kd.fi.calx.algox.util;

import kd.bos.algox.DataSetX;

/**
 * 数据集工具
 */
public class DataSetUtil {

    private DataSetUtil() {
    }

    /**
     * 取数据集的全部字段名，按行结构中的顺序。
     *
     * Used as the left-side select list of a join, so the joined data set keeps every field of
     * the given one under its own name.
     */
    public static String[] getAllFieldStr(DataSetX dataSetX) {
        return dataSetX.getRowMeta().getFieldNames();
    }
}
