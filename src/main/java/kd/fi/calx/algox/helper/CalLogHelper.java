/*
 * Writes every row of a DataSet to the info log as field=value pairs, but only when the
 * DIFFALLOC_IS_DEBUG calculation parameter is on; otherwise it returns at once without touching
 * the data.
 */
package kd.fi.calx.algox.helper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.calx.algox.constant.CalDbParamConstant;

/**
 * 核算调试日志：只在差异分摊调试参数（DIFFALLOC_IS_DEBUG）打开时输出数据集内容。
 */
public class CalLogHelper {

    private static final Log logger = LogFactory.getLog(CalLogHelper.class);

    private CalLogHelper() {
    }

    /**
     * 逐行输出数据集内容。读取的是数据集的副本，调用方之后仍可继续使用原数据集。
     *
     * @param desc    日志前缀
     * @param dataSet 要输出的数据集
     */
    public static void printLog(String desc, DataSet dataSet) {
        if (dataSet == null || !CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DIFFALLOC_IS_DEBUG)) {
            return;
        }
        // Names and values are matched by position, so fields a,b with values 1,2 and prefix X log
        // as "Xa=1,b=2", followed by "Xrows=1" after the loop.
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        DataSet copy = dataSet.copy();
        try {
            int count = 0;
            for (Row row : copy) {
                StringBuilder sb = new StringBuilder(desc);
                for (int i = 0; i < fieldNames.length; i++) {
                    sb.append(i == 0 ? "" : ",").append(fieldNames[i]).append('=').append(row.get(i));
                }
                logger.info(sb.toString());
                count++;
            }
            logger.info(desc + "rows=" + count);
        } finally {
            // The copy is closed even when logging throws, so it never outlives the call.
            copy.close();
        }
    }
}
