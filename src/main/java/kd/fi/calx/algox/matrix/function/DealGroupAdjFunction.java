/*
 * Turns the group-adjustment differences on a reduce group into posted cost adjustment bills.
 * reduce passes every row through and groups the rows that carry a difference by entry id. It then
 * builds one CostAdjustInfo per entry, with one adjusted cost per sub-element. flushCostAdjust
 * runs once at the end over all bills of the group. It saves them, reloads them by id, audits
 * them, checks the result, and then updates the balance. Besides rowMeta, the only state is
 * commonInfo, which supplies the sub-element map and the balance calculator.
 */
package kd.fi.calx.algox.matrix.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.calx.algox.CostSubElement;
import kd.fi.calx.algox.accounttype.CostAdjustInfo;
import kd.fi.calx.algox.function.CostAdjustDeleteFunction;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.matrix.helper.MatrixDesignCostHelper;

/**
 * 按成本域处理归并组调整：不能改写成本的归并组目标单（已生成凭证），其应有成本与单据成本的差额
 * （groupadjcost）按分录生成成组单据调整的成本调整单，各成本子要素一行，保存、审核并更新余额。
 * <p>
 * Rows pass through unchanged. Adjustment bills of this kind (create type F) from an earlier run
 * are deleted at the start of the calculation, so each run posts the current differences once.
 */
public class DealGroupAdjFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 3051826409473016524L;

    private static final Log logger = LogFactory.getLog(DealGroupAdjFunction.class);

    /**
     * Used both to look up the metadata for reloading and as the entity of the audit operation, so
     * the two always name the same entity.
     */
    private static final String COSTADJUST_ENTITY = "cal_costadjust_subentity";

    private final CommonInfo commonInfo;

    private final RowMeta rowMeta;

    public DealGroupAdjFunction(CommonInfo commonInfo, RowMeta rowMeta) {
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
        // LinkedHashMap keeps entries in first-seen order, so bills are built and saved in input
        // order. All rows of one entry end up on the same bill.
        Map<Long, List<RowX>> entryAdjRowsMap = new LinkedHashMap<>(8);
        for (RowX row : rows) {
            // Collected before any filtering, so every input row reaches the output whether or not
            // it leads to an adjustment.
            collector.collect(row);
            BigDecimal groupAdjCost = helper.getBigDecimal(rowMeta, row, "groupadjcost");
            // Rows with a zero difference, and rows whose rowtype is not "1" (including a null
            // rowtype), create no adjustment.
            if (groupAdjCost.signum() == 0 || !"1".equals(helper.getString(rowMeta, row, "rowtype"))) {
                continue;
            }
            entryAdjRowsMap.computeIfAbsent(helper.getLong(rowMeta, row, "entryid"), k -> new ArrayList<>(4)).add(row);
        }
        if (entryAdjRowsMap.isEmpty()) {
            return;
        }
        List<CostAdjustInfo> adjustInfos = new ArrayList<>(entryAdjRowsMap.size());
        for (Map.Entry<Long, List<RowX>> entry : entryAdjRowsMap.entrySet()) {
            List<RowX> adjRows = entry.getValue();
            RowX firstRow = adjRows.get(0);
            // A queuetype of "1" gives an out-type call; any other value, null included, gives an
            // in-type call.
            String callBillType = "1".equals(helper.getString(rowMeta, firstRow, "queuetype"))
                    ? CostAdjustInfo.CALLTYPE_OUT : CostAdjustInfo.CALLTYPE_IN;
            // The head id comes from the first row. The entry id is the map key, which every row
            // in the list shares.
            CostAdjustInfo adjustInfo = CostAdjustInfo.createCostAdjustByRecord(helper.getLong(rowMeta, firstRow, "id"),
                    entry.getKey(), callBillType, CostAdjustInfo.CREATETYPE_GROUPBILL, null);
            for (RowX row : adjRows) {
                // A sub-element missing from the commonInfo map is skipped, so its difference is
                // not posted at all.
                CostSubElement subElement = commonInfo.getElementMap().get(helper.getLong(rowMeta, row, "subelementid"));
                if (subElement == null) {
                    continue;
                }
                adjustInfo.setAdjustCost(subElement, helper.getBigDecimal(rowMeta, row, "groupadjcost"));
            }
            // An entry whose bill reports an empty entry, for example because every sub-element
            // was skipped, is not saved.
            if (!adjustInfo.isEmptyEntry()) {
                adjustInfos.add(adjustInfo);
            }
        }
        flushCostAdjust(adjustInfos);
    }

    /**
     * 保存并审核成本调整单，审核成功后按分录更新余额
     */
    private void flushCostAdjust(List<CostAdjustInfo> adjustInfos) {
        if (adjustInfos.isEmpty()) {
            return;
        }
        List<DynamicObject> adjustBills = new ArrayList<>(adjustInfos.size());
        List<Long> entryIds = new ArrayList<>(adjustInfos.size());
        // Set of ids passed to the reload, so a repeated id is loaded once.
        Set<Object> adjustIds = new HashSet<>(adjustInfos.size());
        for (CostAdjustInfo adjustInfo : adjustInfos) {
            adjustBills.add(adjustInfo.getCostAdjustBill());
            entryIds.add(adjustInfo.getCostAdjustEntryId());
        }
        // All bills go to the database in one save call.
        SaveServiceHelper.save(adjustBills.toArray(new DynamicObject[0]));
        for (DynamicObject adjustBill : adjustBills) {
            // Ids are read only after the save call has returned.
            adjustIds.add(adjustBill.getLong("id"));
        }
        // The audit runs on bills freshly loaded by id, not on the in-memory objects that were
        // just saved.
        DynamicObject[] auditBills = BusinessDataServiceHelper.load(adjustIds.toArray(),
                EntityMetadataCache.getDataEntityType(COSTADJUST_ENTITY));
        OperationResult opResult = OperationServiceHelper.executeOperate("audit", COSTADJUST_ENTITY, auditBills,
                CostAdjustDeleteFunction.createOperateOption());
        CostAdjustDeleteFunction.checkOperateResult(opResult);
        // The balance update comes only after the operation result has been checked. It receives
        // the adjustment entry ids collected in the same order as the bills.
        commonInfo.getBalanceCalculator().updateBalance4CostAdjust(entryIds.toArray());
        logger.info("DealGroupAdjFunction->成组单据调整单：" + adjustIds);
    }
}
