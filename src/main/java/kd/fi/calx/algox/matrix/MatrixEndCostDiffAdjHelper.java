/*
 * Books a small leftover ending cost of a matrix cost domain as a cost adjustment, and moves that
 * cost into outbound cost. dealEndDiff asks dealDiff whether an adjustment was booked. dealDiff
 * checks the ending quantity, the element ending costs and two organization parameters, then
 * builds a CostAdjustInfo from the record bill or adjustment bill named by billId. It fills one
 * cost per element and hands the result to flushCostAdjust to save, audit and update balances. All
 * parameter, element and balance access goes through commonInfo, so setCommonInfo must run before
 * dealEndDiff.
 */
package kd.fi.calx.algox.matrix;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.calx.algox.CostSubElement;
import kd.fi.calx.algox.ParamCache;
import kd.fi.calx.algox.accounttype.CostAdjustInfo;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.matrix.obj.MatrixAfterCalDomainInfo;

public class MatrixEndCostDiffAdjHelper {
    /**
     * Shared calculation context that supplies the parameter cache, the cost element map and the
     * balance calculator; it is null until setCommonInfo is called.
     */
    private CommonInfo commonInfo;

    /**
     * 处理结存差异
     * @param billId 记录单或者调整单
     */
    public void dealEndDiff(MatrixAfterCalDomainInfo matrixRptInfo, Long billId) {
        /*计算调整*/
        boolean isAdjEndDiff = dealDiff(matrixRptInfo, billId);
        // Only after a booked adjustment is ending cost moved to outbound cost. For example, an
        // ending cost of 0.03 and an outbound cost of 100 become an outbound cost of 100.03 and an
        // ending cost of 0.
        if (isAdjEndDiff) {
            /*差异在阈值内已调整，结存转入出库，结存均为0*/
            matrixRptInfo.setTotalOutCost(matrixRptInfo.getTotalOutCost().add(matrixRptInfo.getTotalEndCost()));
            // The same move is made per element. An element with no outbound entry starts from
            // zero through getBigDecimalNotNull.
            for (Map.Entry<Long, BigDecimal> eleIdEndCost : matrixRptInfo.getEleIdEndCostMap().entrySet()) {
                BigDecimal outCost = matrixRptInfo.getEleIdOutCostMap().get(eleIdEndCost.getKey());
                outCost = getBigDecimalNotNull(outCost);
                outCost = outCost.add(eleIdEndCost.getValue());
                matrixRptInfo.getEleIdOutCostMap().put(eleIdEndCost.getKey(), outCost);
                // setValue writes through the entry, so the report's own ending-cost map is zeroed
                // in place.
                eleIdEndCost.setValue(BigDecimal.ZERO);
            }
            // Runs only after every element map has been updated, so it sees the moved amounts.
            matrixRptInfo.calEleCost2SumCost();
        }
    }

    private boolean dealDiff(MatrixAfterCalDomainInfo matrixRptInfo, Long billId) {
        // Without a source bill there is nothing to attach an adjustment to, so the report is left
        // unchanged.
        if (billId == null || billId.equals(0L)) {
            return false;
        }
        Map<Long, BigDecimal> eleIdEndCostMap = matrixRptInfo.getEleIdEndCostMap();

        Long calOrgId = matrixRptInfo.getCalOrgId();
        BigDecimal currentTotalQty = matrixRptInfo.getTotalEndQty();
        BigDecimal currentTotalCost = matrixRptInfo.getTotalEndCost();
        Long accountId = matrixRptInfo.getAccountId();
        String domainKey = matrixRptInfo.getDomainKey();

        // 1 成本要素不都为0
        boolean hasEleNotZero = false;
        // An empty map, or one whose values are all zero, leaves hasEleNotZero false, and then no
        // adjustment is made.
        for (BigDecimal subCost : eleIdEndCostMap.values()) {
            if (BigDecimal.ZERO.compareTo(subCost) != 0) {
                hasEleNotZero = true;
                break;
            }
        }
        boolean isAdjEndDiff = false;
        // 2 结存数量为0且结存金额在差异范围内
        BigDecimal diffRange = getDiffRange(calOrgId);
        // Example: with quantity 0, total cost -0.05 and a range of 0.1, abs(-0.05) ≤ 0.1, so the
        // cost is adjusted. With quantity 1 nothing is adjusted, whatever the cost.
        boolean isAdj = BigDecimal.ZERO.compareTo(currentTotalQty) == 0 && hasEleNotZero && currentTotalCost.abs().compareTo(diffRange) <= 0;
        // 3 参数允许生成差异调整单
        String adjDiff = getCreateDiffBillType(calOrgId);
        // Only the exact value "no" disables adjustment; null or any other value enables it.
        boolean enableAdjDiff = !"no".equals(adjDiff);
        if (enableAdjDiff && isAdj && billId != null && !billId.equals(0L)) {
            CostAdjustInfo adjustInfo = null;
            // The cost record is tried first and the adjustment bill is the fallback. If neither
            // has an entry for this domain, false is returned and the maps stay as they are.
            adjustInfo = createCostAdjustByRecord(billId, domainKey);
            if (adjustInfo == null) {
                adjustInfo = createCostAdjustByAdjust(billId, domainKey);
            }
            if (adjustInfo == null) {
                return false;
            }
            // Each element's ending cost becomes its adjust cost. Elements that getElementMap does
            // not return are skipped.
            for (Map.Entry<Long, BigDecimal> entry : eleIdEndCostMap.entrySet()) {
                Long elementId = entry.getKey();
                BigDecimal totalCost = entry.getValue();
                CostSubElement subElement = getElementMap(accountId).get(elementId);
                if (subElement == null) {
                    continue;
                }
                adjustInfo.setAdjustCost(subElement, totalCost);
            }
            flushCostAdjust(adjustInfo);
            isAdjEndDiff = true;
            // The adjustment detail is added to the report only after flushCostAdjust has returned
            // without throwing.
            matrixRptInfo.addBillDtlByAdj(commonInfo, adjustInfo);
        }
        return isAdjEndDiff;
    }

    private BigDecimal getDiffRange(Long calOrgId) {
        Object diffrangeOj = commonInfo.getParamCache().getParamValue(calOrgId, "diffrange");
        // The parameter is read through its string form, so a value of "0.01" gives 0.01.
        BigDecimal diffrangeqty = new BigDecimal(String.valueOf(diffrangeOj));
        return diffrangeqty;
    }

    private String getCreateDiffBillType(Long calOrgId) {
        ParamCache param = commonInfo.getParamCache();
        String creatediffbilltype = (String)param.getParamValue(calOrgId, "creatediffbilltype");
        return creatediffbilltype;
    }

    private void flushCostAdjust(CostAdjustInfo adjustInfo) {
        Set<DynamicObject> adjustDyInfos = new HashSet<>(0);
        Map<Object,List<Long>> periodAdjustInfoMap = new HashMap<>(16);
        // With an empty entry, nothing is saved, audited or rebalanced.
        if (adjustInfo.isEmptyEntry()) {
            return;
        }
        adjustDyInfos.add(adjustInfo.getCostAdjustBill());
        // Entry ids are grouped by the bill's period so that balances are updated once per period.
        // Here there is only one bill, so there is one group.
        Object period = adjustInfo.getCostAdjustBill().get("period");
        periodAdjustInfoMap.putIfAbsent(period, new ArrayList<>());
        List<Long> adjustInfoList = periodAdjustInfoMap.get(period);
        adjustInfoList.add(adjustInfo.getCostAdjustEntryId());
        // Saving comes first so the bill has an id, and the bill is then reloaded by that id for
        // the audit operation.
        SaveServiceHelper.save(adjustDyInfos.toArray(new DynamicObject[0]));
        Set<Long> adjustIdSet = new HashSet<>(16);
        for(DynamicObject info : adjustDyInfos) {
            adjustIdSet.add(info.getLong("id"));
        }
        DynamicObject[] auditAdjustDyInfos = BusinessDataServiceHelper.load(
            adjustIdSet.toArray(), EntityMetadataCache.getDataEntityType("cal_costadjust_subentity")
        );
        OperateOption option = OperateOption.create();
        // These three flags ask the audit operation to skip operation checks, rights checks and
        // validation.
        option.setVariableValue("ignoreop", "true");
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("ignoreValidation", "true");
        OperationResult opResult = OperationServiceHelper.executeOperate(
            "audit", "cal_costadjust_subentity", auditAdjustDyInfos, option);
        // A failed audit throws, carrying the overall message and then each error message on its
        // own line. Balances are then not updated.
        if (!opResult.isSuccess()) {
            StringBuilder errorMsg = new StringBuilder();
            String msg = String.format(ResManager.loadKDString(
                "出库核算失败：%1$s", "CostAdjustDeleteFunction_2", "fi-calx-algox"), opResult.getMessage());
            errorMsg.append(msg);
            errorMsg.append('\n');
            for (IOperateInfo error : opResult.getAllErrorOrValidateInfo()) {
                OperateInfo operror = (OperateInfo) error;
                errorMsg.append(operror.getMessage());
                errorMsg.append('\n');
            }
            throw new KDBizException(errorMsg.toString());
        }
        // Balances are updated only after a successful audit, one call per period group.
        for(List<Long> entryIdList : periodAdjustInfoMap.values()) {
            commonInfo.getBalanceCalculator().updateBalance4CostAdjust(entryIdList.toArray());
        }
    }

    protected final Map<Long, CostSubElement> getElementMap(Long costAccountId) {
        Map<Long, CostSubElement> elementMap;
        // By-element accounting uses the full shared element map. Otherwise a new map holds just
        // one entry, so only that element's cost can be adjusted.
        if (commonInfo.getParamCache().isCalByElement(costAccountId)) {
            elementMap = commonInfo.getElementMap();
        } else {
            elementMap = new HashMap<>(16);
            // 非分要素核算时只取默认成本要素 773175233367685120L
            elementMap.put(773175233367685120L, commonInfo.getElementMap().get(773175233367685120L));
        }
        return elementMap;
    }

    public void setCommonInfo(CommonInfo commonInfo) {
        this.commonInfo = commonInfo;
    }

    public CommonInfo getCommonInfo() {
        return commonInfo;
    }

    private BigDecimal getBigDecimalNotNull(BigDecimal srcValue) {
        srcValue = srcValue == null ? BigDecimal.ZERO : srcValue;
        return srcValue;
    }

    private CostAdjustInfo createCostAdjustByRecord(Long billId, String domainKey){
        CostAdjustInfo adjustInfo = null;
        QFilter billIdf = new QFilter("id", "=", billId);
        billIdf.and("entry.costdomainkey", "=", domainKey);
        Long entryId = null;
        DataSet costRecBillDs = QueryServiceHelper.queryDataSet(
            this.getClass().getName(),
            "cal_costrecord",
            "entry.id as entryid",
            billIdf.toArray(),
            null
        );
        // If several entries match, the last row's id is kept. If none match, entryId stays null
        // and no adjust info is built.
        for (Row row : costRecBillDs) {
            entryId = row.getLong("entryid");
        }
        if (entryId != null) {
            // The literals "B" and "N" are passed through to CostAdjustInfo as given, together
            // with the matched record entry.
            adjustInfo = CostAdjustInfo.createCostAdjustByRecord(billId, entryId, "B", "N", null);
        }
        return adjustInfo;
    }

    private CostAdjustInfo createCostAdjustByAdjust(Long billId, String domainKey){
        CostAdjustInfo adjustInfo = null;
        QFilter adjBillIdF = new QFilter("id", "=", billId);
        // The same lookup as for the record, made on the adjustment bill's entryentity rows for
        // this cost domain.
        adjBillIdF.and("entryentity.costdomainkey", "=", domainKey);
        DataSet costADjBillDs = QueryServiceHelper.queryDataSet(
            this.getClass().getName(),
            "cal_costadjustbill",
            "entryentity.id as entryid",
            adjBillIdF.toArray(),
            null
        );
        Long entryId = null;
        for (Row row : costADjBillDs) {
            entryId = row.getLong("entryid");
        }
        if (entryId != null) {
            adjustInfo = CostAdjustInfo.createCostAdjustByAdjust(billId, entryId, "B", "N", null);
        }
        return adjustInfo;
    }
}
