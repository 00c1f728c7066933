/*
 * Reduces each group of cost rows into one matrix cost-calculation result. Rows that carry a cost
 * account are folded into a MatrixAfterCalDomainInfo in arrival order, and the first such row also
 * builds the CalOutRptHolder header. After the loop, element costs are totalled into total cost,
 * costs of uncalculated bills are deducted, and end-of-period differences are adjusted. The domain
 * info and header then go to MatrixRptManager when the shared CommonInfo asks for results to be
 * written. Every step finds fields by name through the same input RowMeta.
 */
package kd.fi.calx.algox.matrix.function;

import java.util.Date;
import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.matrix.MatrixEndCostDiffAdjHelper;
import kd.fi.calx.algox.matrix.MatrixRptManager;
import kd.fi.calx.algox.matrix.obj.MatrixAfterCalDomainInfo;
import kd.fi.calx.algox.report.CalOutRptHolder;
import kd.fi.calx.algox.report.RptStatus;

public class DealMatrixRptFunction extends GroupReduceFunction {

    /**
     * Input row layout, which is also returned unchanged as the result layout; every field lookup
     * in this class goes through it by name.
     */
    private final RowMeta rowMeta;

    /**
     * Run-wide settings passed on to the domain info, the end-difference helper and the report
     * manager, including the parameter cache, calc number, write flag and cost end date.
     */
    private final CommonInfo commonInfo;

    public DealMatrixRptFunction(CommonInfo commonInfo, RowMeta rowMeta) {
        this.rowMeta = rowMeta;
        this.commonInfo = commonInfo;
    }

    @Override
    public void reduce(Iterable<RowX> iter, Collector collector) {
        Iterator<RowX> it = iter.iterator();

        CalOutRptHolder holder = null;
        // 矩阵计算中需要用到的域单据信息
        MatrixAfterCalDomainInfo matrixDomainInfo = new MatrixAfterCalDomainInfo();
        // 设置行元数据，方便用时根据字段名获取索引
        matrixDomainInfo.setRowMeta(rowMeta);
        // Holds the last non-null billid among kept rows, since later rows overwrite earlier ones;
        // it stays null if no kept row has one.
        Long billId = null;
        // Largest detail id among kept rows, starting at 0 so a null id counts as 0; for example
        // ids 12, null and 30 give 30.
        Long maxDtlBillId = 0L;
        while (it.hasNext()) {
            RowX row = it.next();
            // A row without a cost account is dropped before it can change the bill id, the
            // largest detail id or the domain info.
            Long accountId = row.getLong(rowMeta.getFieldIndex("costaccount"));
            // 核算账簿不存在则直接跳过
            if (accountId == null) continue;
            // 单据ID不为null则赋值
            if (row.getLong(rowMeta.getFieldIndex("billid")) != null) {
                billId = row.getLong(rowMeta.getFieldIndex("billid"));
            }
            // The id column is optional: the non-throwing lookup returns -1 when the layout lacks
            // it, and maxDtlBillId then stays 0.
            if (rowMeta.getFieldIndex("id", false) > -1) {
                Long curDtlBillId = row.getLong(rowMeta.getFieldIndex("id"));
                curDtlBillId = curDtlBillId == null ? 0L : curDtlBillId;
                maxDtlBillId = Math.max(maxDtlBillId, curDtlBillId);
            }
            // 初始化header和域信息
            if (holder == null) {
                // The header and the basic domain info come from the first kept row alone; later
                // rows never change them.
                holder = createHeader(row);
                // 设置基本信息
                matrixDomainInfo.setMatrixComInfo(matrixDomainInfo, row);
            }
            // 设置价格型信息
            matrixDomainInfo.setPriceInfo(commonInfo, row);
            // 设置汇总成本信息
            matrixDomainInfo.setMatrixSumCostInfo(matrixDomainInfo, row);
            // 未计算单据处理
            matrixDomainInfo.setMatrixNotCalInfo(commonInfo, matrixDomainInfo, row);
            // 设置单据分录信息
            matrixDomainInfo.addBillDtl(commonInfo, row);
            // 设置核算域的异常类型
            matrixDomainInfo.setRptErrorType(row);
        }
        // A group with no kept rows yields no header, no end-difference adjustment and no report.
        if (holder == null) return;
        // 成本要素汇总到总成本
        matrixDomainInfo.calEleCost2SumCost();
        // 扣减之前未计算单据
        matrixDomainInfo.endSubNotCalBill(commonInfo);
        // The end-difference adjustment runs only after element costs are totalled and
        // uncalculated bills deducted, so it works on the adjusted domain info.
        MatrixEndCostDiffAdjHelper matrixEndCostAdjHelper = new MatrixEndCostDiffAdjHelper();
        matrixEndCostAdjHelper.setCommonInfo(commonInfo);
        // With the detail-report parameter on, a null or zero bill id falls back to the largest
        // detail id, so billid null with ids 12 and 30 gives 30. With it off, the collected billId
        // is passed as is, and may be null.
        Boolean writeDtlRpt = (Boolean) commonInfo.getParamCache().getParamValue(CalDbParamConstant.MATRIX_WRITE_DTLRPT);
        if(writeDtlRpt){
            billId = billId == null || billId.equals(0L) ? maxDtlBillId : billId;
        }
        // 期末差额调整
        matrixEndCostAdjHelper.dealEndDiff(matrixDomainInfo,billId);
        // 不写入结果则不生成成本计算结果
        if(!commonInfo.isWriteRpt()) return;
        // The report is built only when the run writes results, but the end-difference adjustment
        // above has run either way.
        MatrixRptManager matrixRptManager = new MatrixRptManager();
        matrixRptManager.setCommonInfo(commonInfo);
        matrixRptManager.setRowMeta(rowMeta);
        matrixRptManager.setMatrixDomainInfo(matrixDomainInfo);
        matrixRptManager.setRptHoder(holder);
        matrixRptManager.writeRpt();
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    /**
     * Builds the report header from one row plus run-level values held in commonInfo.
     */
    private CalOutRptHolder createHeader(RowX row) {
        CalOutRptHolder holder = new CalOutRptHolder();
        holder.setCalOrgID(row.getLong(rowMeta.getFieldIndex("calorg")));
        holder.setCostAccountID(row.getLong(rowMeta.getFieldIndex("costaccount")));
        holder.setPeriodID(row.getLong(rowMeta.getFieldIndex("periodid")));
        holder.setMaterialID(row.getLong(rowMeta.getFieldIndex("material")));
        holder.setDivideBasisID(row.getLong(rowMeta.getFieldIndex("divideBasis")));
        holder.setCalDimensionID(row.getLong(rowMeta.getFieldIndex("calDimension")));
        holder.addDivideBasisValue(row.getString(rowMeta.getFieldIndex("divideBasisValue")));
        holder.setCalDimensionValue(row.getString(rowMeta.getFieldIndex("calDimensionValue")));
        holder.setCalNumber(commonInfo.getCalNumber());
        String calDimensionStr = row.getString(rowMeta.getFieldIndex("calDimensionStr"));
        String calDimensionValue = row.getString(rowMeta.getFieldIndex("calDimensionValue"));
        if (!StringUtils.isEmpty(calDimensionStr) && !StringUtils.isEmpty(calDimensionValue)) {
            // Names and values are paired by position. For example, "assist,project" with "12_34"
            // sets assist 12 and project 34. Other names are skipped, and an empty value leaves
            // that field unset, as does the no-value marker "#".
            String[] names = calDimensionStr.split(",");
            String[] values = calDimensionValue.split("_");
            for (int i = 0; i < names.length; i++) {
                if (!StringUtils.isEmpty(names[i])) {
                    // split drops trailing empty values
                    String value = i < values.length ? values[i] : null;
                    if ("assist".equals(names[i])) {
                        if (!StringUtils.isEmpty(value) && !"#".equals(value)) {
                            holder.setAssistId(Long.parseLong(value));
                        }
                    }else if ("configuredcode".equals(names[i])) {
                        if (!StringUtils.isEmpty(value) && !"#".equals(value)) {
                            holder.setConfiguredcodeId(Long.parseLong(value));
                        }
                    }else if ("project".equals(names[i])) {
                        if (!StringUtils.isEmpty(value) && !"#".equals(value)) {
                            holder.setProjectId(Long.parseLong(value));
                        }
                    }else if ("tracknumber".equals(names[i])) {
                        if (!StringUtils.isEmpty(value) && !"#".equals(value)) {
                            holder.setTracknumberId(Long.parseLong(value));
                        }
                    }
                }
            }
        }
        // Every header built here gets account type "A", success status and the matrix flag.
        holder.setAccountType("A");
        holder.setCalStatus(RptStatus.SUCESS);
        // A null calculation range is stored as 0.
        Long calRange = row.getLong(rowMeta.getFieldIndex("calrangeid"));
        calRange = calRange == null ? 0L : calRange;
        holder.setCalRangeID(calRange);
        holder.setMatrix(true);
        boolean costEndDateEnable = commonInfo.isCostatenddateenable();
        holder.setCostatenddateenable(costEndDateEnable);
        // The cost end date is copied only when the feature is enabled; otherwise the header keeps
        // only the disabled flag.
        if (costEndDateEnable == true){
            Date costEndDate = commonInfo.getCostatenddate();
            holder.setCostatenddate(costEndDate);
        }
        return holder;
    }
    public RowMeta getRowMeta(){
        return rowMeta;
    }
}
