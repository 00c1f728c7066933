/*
 * Writes the decided costs back to the cost record tables. reduce passes every row through. It
 * takes each entry and sub-element pair once, sums cost per entry over all of them, and uses
 * isNeedWrite to decide which sub-element rows and entries to update. Entry updates run first and
 * detail updates after, each in batches of 1000 in its own new transaction. A failing batch is
 * rolled back, logged and rethrown as KDBizException. Batches that already committed, including
 * every entry batch when a detail batch fails, stay written.
 */
package kd.fi.calx.algox.matrix.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.Lists;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.constant.CostPriceSourceTypeEnum;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.helper.DiffSubelementsHelper;
import kd.fi.calx.algox.matrix.MatrixTypeEnum;
import kd.fi.calx.algox.matrix.helper.MatrixDesignCostHelper;

/**
 * 回写成本记录：成本子要素明细写单位成本与金额，分录写各子要素金额合计、单位成本、已计算标记与取价来源。
 * <p>
 * A sub-element row is written when its cost changed (cost differs from oricost, or oricost is
 * missing) or its cost comes from the matrix (OUT, TRANSIN, TRANSOUT). Cost adjustment rows, rows
 * of bills excluded by the bill filter and rows outside the current period are not written. An
 * entry is written when at least one of its rows is; its total sums all its rows in the group, so
 * the group must hold every sub-element row of a bill (the caller groups by a mod of the bill id).
 * Rows pass through unchanged.
 */
public class DealUpdateBillToDBFunctoin extends GroupReduceFunction {

    private static final long serialVersionUID = -2380158409716392375L;

    private static final Log logger = LogFactory.getLog(DealUpdateBillToDBFunctoin.class);

    /**
     * Parameter order is unit cost, cost, calculated flag, price source, entry id, which is the
     * order of each entryParams array.
     */
    private static final String UPDATE_COSTRECORD_ENTRY = "update t_cal_calcostrecordentry set funitactualcost = ?,factualcost = ?,"
            + "fiscalculated = ?,fcostpricesource = ? where fentryid = ?";

    /**
     * Parameter order is unit cost, cost, entry id, sub-element id, which is the order of each
     * detailParams array.
     */
    private static final String UPDATE_COSTRECORD_DETAIL = "update t_cal_costrecord_detail set funitactualcost = ?,factualcost = ? "
            + "where fentryid = ? and fcostsubelementid = ?";

    private static final int BATCH_SIZE = 1000;

    private static final int PRICE_SCALE = 10;

    private final CommonInfo commonInfo;

    private final RowMeta rowMeta;

    public DealUpdateBillToDBFunctoin(CommonInfo commonInfo, RowMeta rowMeta) {
        this.commonInfo = commonInfo;
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        MatrixDesignCostHelper helper = new MatrixDesignCostHelper();
        List<Object[]> detailParams = new ArrayList<>(16);
        // key-分录ID，value-[合计金额, 数量, 取价来源]
        Map<Long, Object[]> entryInfoMap = new LinkedHashMap<>(16);
        // Only entries named here are updated, even though entryInfoMap totals every entry in the
        // group.
        Set<Long> writeEntryIds = new HashSet<>(16);
        Set<String> writtenDetails = new HashSet<>(16);
        for (RowX row : rows) {
            collector.collect(row);
            if (!"1".equals(helper.getString(rowMeta, row, "rowtype"))) {
                continue;
            }
            Long entryId = helper.getLong(rowMeta, row, "entryid");
            Long subElementId = helper.getLong(rowMeta, row, "subelementid");
            // A repeated pair is skipped, so a sub-element is neither added to the entry total
            // twice nor written twice.
            if (!writtenDetails.add(entryId + "_" + subElementId)) {
                continue;
            }
            BigDecimal cost = helper.getBigDecimal(rowMeta, row, "cost");
            BigDecimal baseQty = helper.getBigDecimal(rowMeta, row, "baseqty");
            // Quantity and current price source come from the first row seen for the entry.
            Object[] entryInfo = entryInfoMap.computeIfAbsent(entryId, k -> new Object[] {BigDecimal.ZERO, baseQty,
                    helper.getString(rowMeta, row, "costpricesource")});
            // Summed before the write check, so sub-elements that are not rewritten still count in
            // the entry total.
            entryInfo[0] = ((BigDecimal) entryInfo[0]).add(cost);
            if (!isNeedWrite(row, helper)) {
                continue;
            }
            String priceSourceType = helper.getString(rowMeta, row, "costpricesourcetype");
            if (StringUtils.isNotEmpty(priceSourceType)) {
                // The entry's price source is merged with each written row's source type, in row
                // order.
                entryInfo[2] = CostPriceSourceTypeEnum.getCostPriceSourceValue((String) entryInfo[2], priceSourceType);
            }
            // With a zero quantity the row's own unit cost is written instead of dividing.
            BigDecimal unitCost = baseQty.signum() == 0 ? helper.getBigDecimal(rowMeta, row, "sub_unitactualcost")
                    : cost.divide(baseQty, PRICE_SCALE, RoundingMode.HALF_UP);
            detailParams.add(new Object[] {unitCost, cost, entryId, subElementId});
            writeEntryIds.add(entryId);
        }
        if (writeEntryIds.isEmpty()) {
            return;
        }
        List<Object[]> entryParams = new ArrayList<>(writeEntryIds.size());
        for (Map.Entry<Long, Object[]> entry : entryInfoMap.entrySet()) {
            if (!writeEntryIds.contains(entry.getKey())) {
                continue;
            }
            Object[] entryInfo = entry.getValue();
            BigDecimal totalCost = (BigDecimal) entryInfo[0];
            BigDecimal baseQty = (BigDecimal) entryInfo[1];
            BigDecimal unitCost = helper.getUnitPrice(totalCost, baseQty);
            // A null price source is written as a single space.
            String costPriceSource = entryInfo[2] == null ? " " : (String) entryInfo[2];
            entryParams.add(new Object[] {unitCost, totalCost, "1", costPriceSource, entry.getKey()});
        }
        DBRoute route = new DBRoute("cal");
        for (List<Object[]> batch : Lists.partition(entryParams, BATCH_SIZE)) {
            // Each batch commits on its own, so a failure undoes only the batch that failed.
            try (TXHandle handle = TX.requiresNew()) {
                try {
                    DB.executeBatch(route, UPDATE_COSTRECORD_ENTRY, batch);
                } catch (Throwable e) {
                    handle.markRollback();
                    throw e;
                }
            } catch (Throwable e) {
                logger.error("DealUpdateBillToDBFunctoin->update entry error", e);
                // Only the message goes into the KDBizException; the full cause is in the log
                // entry above.
                throw new KDBizException(e.getMessage());
            }
        }
        for (List<Object[]> batch : Lists.partition(detailParams, BATCH_SIZE)) {
            // The partition is copied into a modifiable list before it goes to
            // completeCostRecordSubentry. The indexes passed follow the detailParams layout: 2 and
            // 3 are entry and sub-element id, 0 and 1 are unit cost and cost.
            List<Object[]> detailBatch = new ArrayList<>(batch);
            try (TXHandle handle = TX.requiresNew()) {
                try {
                    // 启用成本明细压缩时先补齐缺少的明细行
                    DiffSubelementsHelper.completeCostRecordSubentry(detailBatch, 2, 3, new int[] {0, 1});
                    DB.executeBatch(route, UPDATE_COSTRECORD_DETAIL, detailBatch);
                } catch (Throwable e) {
                    handle.markRollback();
                    throw e;
                }
            } catch (Throwable e) {
                logger.error("DealUpdateBillToDBFunctoin->update detail error", e);
                throw new KDBizException(e.getMessage());
            }
        }
        logger.info("DealUpdateBillToDBFunctoin->更新成本记录分录：" + entryParams.size() + "条，明细：" + detailParams.size() + "条");
    }

    private boolean isNeedWrite(RowX row, MatrixDesignCostHelper helper) {
        String matrixType = helper.getString(rowMeta, row, "matrixtype");
        // Rows that are not calculated or not in the current period are never written.
        if (!helper.isCalculated(matrixType) || !helper.isCurrentPeriod(commonInfo, rowMeta, row)) {
            return false;
        }
        MatrixTypeEnum type = MatrixTypeEnum.getByValue(matrixType);
        // Matrix-priced rows are always written, even when the cost is unchanged.
        if (type == MatrixTypeEnum.OUT || type == MatrixTypeEnum.TRANSIN || type == MatrixTypeEnum.TRANSOUT) {
            return true;
        }
        int oriCostIdx = rowMeta.getFieldIndex("oricost", false);
        BigDecimal oriCost = oriCostIdx < 0 ? null : row.getBigDecimal(oriCostIdx);
        // compareTo ignores scale. Example: oricost 100.00 against cost 100.0 is not written,
        // while 100.00 against 101.00 is; a missing oricost, as on split child rows, is always
        // written.
        return oriCost == null || oriCost.compareTo(helper.getBigDecimal(rowMeta, row, "cost")) != 0;
    }
}
