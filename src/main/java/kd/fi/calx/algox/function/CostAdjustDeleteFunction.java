/*
 * Runs once per group of rows of one cost adjustment bill and reads the bill id, status, entry ids
 * and account types from those rows. When any entry's account type maps to a non-zero running
 * mode, it deletes that bill. Audited bills are first unaudited through the operation service, and
 * their entries' balances are updated through the BalanceCalculator before the delete. Its two
 * static helpers build the operation options and turn a failed OperationResult into a
 * KDBizException.
 */
package kd.fi.calx.algox.function;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.calx.algox.balance.BalanceCalculator;

/**
 * 删除需重新生成的成本调整单（按成本调整单ID分组）
 * <p>
 * A bill is deleted when one of its entries has an account type whose running mode is non-zero,
 * that is an account type taking part in this calculation. An audited bill is unaudited first and
 * the balances of its entries are updated before the bill is removed. One row with the bill id is
 * emitted per deleted bill.
 */
public class CostAdjustDeleteFunction extends GroupReduceFunction {

    private static final long serialVersionUID = -5482364731952027375L;

    private static final Log log = LogFactory.getLog(CostAdjustDeleteFunction.class);

    /**
     * Entity used both for the unaudit operation and for the delete.
     */
    private static final String COSTADJUST_ENTITY = "cal_costadjust_subentity";

    private final RowMeta rowMeta;

    private final RowMeta resultMeta;

    private final BalanceCalculator balanceCalculator;

    private final Map<String, Integer> runningModeMap;

    public CostAdjustDeleteFunction(RowMeta rowMeta, BalanceCalculator balanceCalculator,
            Map<String, Integer> runningModeMap) {
        this.rowMeta = rowMeta;
        this.balanceCalculator = balanceCalculator;
        this.runningModeMap = runningModeMap;
        // The single long column matches the one-element rows collected in reduce.
        this.resultMeta = new RowMeta(new Field[]{new Field("id", DataType.LongType)});
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        int idIdx = rowMeta.getFieldIndex("id");
        int entryIdIdx = rowMeta.getFieldIndex("entryid");
        int accountTypeIdx = rowMeta.getFieldIndex("accounttype");
        int billStatusIdx = rowMeta.getFieldIndex("billstatus");
        Iterator<RowX> it = rows.iterator();
        // Every row of the group overwrites billId and billStatus, so the values kept are those of
        // the last row.
        Long billId = null;
        String billStatus = null;
        boolean needDelete = false;
        // A bill repeats its entry ids once per sub-element row, so they are collected in a set.
        Set<Long> entryIds = new HashSet<>(16);
        while (it.hasNext()) {
            RowX row = it.next();
            billId = row.getLong(idIdx);
            billStatus = row.getString(billStatusIdx);
            entryIds.add(row.getLong(entryIdIdx));
            Integer runningMode = runningModeMap.get(row.getString(accountTypeIdx));
            // An account type missing from the map, or mapped to 0, never triggers deletion; if
            // every entry maps to 0, the bill is kept and nothing is emitted.
            if (runningMode != null && runningMode.intValue() != 0) {
                needDelete = true;
            }
        }
        // An empty group leaves billId null and emits nothing.
        if (billId == null || !needDelete) {
            return;
        }
        // 已审核的调整单先反审核，再按分录回冲余额
        if ("C".equals(billStatus)) {
            // checkOperateResult throws when the unaudit fails, so the balance update and delete
            // are then skipped.
            unauditCostAdjust(billId);
            // The entry ids are passed as an Object[] of Long values.
            balanceCalculator.updateBalance4CostAdjust(entryIds.toArray());
        }
        DeleteServiceHelper.delete(COSTADJUST_ENTITY, new QFilter[]{new QFilter("id", "=", billId)});
        log.info("CostAdjustDeleteFunction->删除成本调整单：" + billId + "，分录" + entryIds.size() + "条");
        // Only deleted bills produce a row, so downstream sees just the ids that were removed.
        collector.collect(new RowX(new Object[]{billId}));
    }

    /**
     * Unaudits with the options of {@link #createOperateOption()}. Balances are handled by the
     * balance calculator.
     */
    private void unauditCostAdjust(Long billId) {
        OperationResult opResult = OperationServiceHelper.executeOperate("unaudit", COSTADJUST_ENTITY,
                new Object[]{billId}, createOperateOption());
        // This turns a failed unaudit into an exception that stops this group's processing.
        checkOperateResult(opResult);
    }

    /**
     * Options of the operations the calculation runs on cost adjustment bills: the operation
     * plug-ins, permission and validation checks are turned off, as the calculation audits the
     * bills it creates.
     */
    public static OperateOption createOperateOption() {
        // A fresh option is built on each call, so callers never share variable settings.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignoreop", "true");
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("ignoreValidation", "true");
        return option;
    }

    /**
     * On failure the top message and every error or validation message are joined, one per line,
     * into the exception.
     */
    public static void checkOperateResult(OperationResult opResult) {
        if (!opResult.isSuccess()) {
            StringBuilder errorMsg = new StringBuilder();
            // The resource key loads the localized text, and %1$s is filled with the operation's
            // top-level message.
            String msg = String.format(ResManager.loadKDString("出库核算失败：%1$s",
                    "CostAdjustDeleteFunction_2", "fi-calx-algox"), opResult.getMessage());
            errorMsg.append(msg);
            errorMsg.append('\n');
            for (IOperateInfo error : opResult.getAllErrorOrValidateInfo()) {
                errorMsg.append(error.getMessage());
                errorMsg.append('\n');
            }
            throw new KDBizException(errorMsg.toString());
        }
    }
}
