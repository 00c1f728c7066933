/*
 * Appends one string column, dysortlistid, to each row, with its value chosen by groupno. A null
 * groupno gives the domain id and a groupno of 0 or more gives that number as text. For -1, a
 * stored positive sortlistid wins, and otherwise a material#costaccount#periodid#calrange key is
 * built. getResultRowMeta appends the matching field, so values and layout stay aligned.
 */
package kd.fi.calx.algox.matrix.function;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.util.ArrayUtils;

public class DealSortIdFunction extends FlatMapFunction {
    private final CommonInfo commonInfo;
    private RowMeta rowMeta;
    public DealSortIdFunction(CommonInfo commonInfo, RowMeta rowMeta) {
        this.rowMeta = rowMeta;
        this.commonInfo =commonInfo;
    }

    @Override
    public void flatMap(RowX rowX, Collector collector) {
        //分组计算域编号
        Long groupNo = rowX.getLong(rowMeta.getFieldIndex("groupno"));
        // Stays empty for a groupno below -1.
        String sortListId = "";
        if (groupNo == null){
            sortListId = rowX.getString(rowMeta.getFieldIndex("domainid"));
        }else if (groupNo > -1L) {
            sortListId = groupNo.toString();
        }else if (groupNo == -1L){
            // 核算域ID为 物料ID#核算账簿ID#周期ID#计算范围
            Long material = rowX.getLong(rowMeta.getFieldIndex("material"));
            Long costAccount = rowX.getLong(rowMeta.getFieldIndex("costaccount"));
            Long periodId = rowX.getLong(rowMeta.getFieldIndex("periodid"));
            Long calRange = rowX.getLong(rowMeta.getFieldIndex("calrange"));
            // Material 5, account 7, period 9 and range 2 give "5#7#9#2"; a null part is written
            // as "null" by string concatenation.
            sortListId = material + "#" + costAccount + "#" + periodId + "#" + calRange;
            Long dbSortListId = rowX.getLong(rowMeta.getFieldIndex("sortlistid"));
            if (dbSortListId != null && dbSortListId > 0){
                sortListId = dbSortListId.toString();
            }
        }
        collector.collect(new RowX(ArrayUtils.concatAll(rowX.values(), new Object[][]{{sortListId}})));
    }

    @Override
    public RowMeta getResultRowMeta() {
        // The new field goes last, at the same position as the value flatMap appends.
        return new RowMeta(ArrayUtils.concatAll(rowMeta.getFields(), new Field[][]{{new Field("dysortlistid", DataType.StringType)}}));
    }
}
