/*
 * Writes one difference allocation report record per allocation dimension key and emits one result
 * row per key with the bill ids and the material. The reducer sums this run's amounts, keeping
 * target bill rows apart from outbound rows, and collects the cost domains of the outbound rows.
 * saveRpt then adds the rate inputs that DealGenDiffParamService holds per domain, summed over
 * those domains. Each reduce call saves its record at once, before its row is collected.
 */
package kd.fi.calx.algox.diff.function;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.calx.algox.diff.DiffAllocDataFactory;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.diff.DiffRateCalcService;
import kd.fi.calx.algox.diff.model.DealGenDiffParamService;
import kd.fi.calx.algox.util.CommonUtils;

/**
 * 生成差异分摊结果表(calx_diffallocrpt)。
 * <p>
 * One group is one allocation dimension key; its rows are those of DealInBillToRowFunction, the
 * outbound shares and, marked isinbill, the target bill shares. One report record is saved per
 * key: the key's dimensions and dimension key column (dimskeycol, as the negative unit price pass
 * builds it), the allocation time, the quantities and differences the rates were built from
 * (opening and inbound differences, differences of outbound bills kept from earlier runs, inbound,
 * outbound, fixed outbound and transferred-in quantities of its cost domain) and what this run
 * allocated out and passed on to target bills. The key's result row carries the ids of the bills
 * its rows hold, in the job's result layout.
 */
public class DealGenDiffAllocRptFunction extends DealBaseFunction {

    private static final long serialVersionUID = -6426113627745580164L;

    private static final String RPT_ENTITY = "calx_diffallocrpt";

    /**
     * The same three leading columns, in the same order, as the result layout of
     * DealInBillToRowFunction.
     */
    public static final RowMeta targetRowMeta = new RowMeta(new Field[] {
            new Field("stdcostdiffbillids", DataType.StringType),
            new Field("costadjustbillids", DataType.StringType),
            new Field("materialid", DataType.LongType)});

    /**
     * Source of the per-domain maps the report sums; read only in saveRpt.
     */
    private DealGenDiffParamService diffParamService;

    public DealGenDiffAllocRptFunction(RowMeta rowMeta, DiffAllocParamter allocParam, Map<String, BigDecimal> rateData,
            DealGenDiffParamService diffParamService) {
        super(rowMeta, allocParam, rateData);
        this.diffParamService = diffParamService;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return targetRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        // Linked sets drop ids repeated across rows and keep the order in which they were first
        // seen.
        Set<String> stdBillIds = new LinkedHashSet<>(16);
        Set<String> adjBillIds = new LinkedHashSet<>(16);
        Set<String> domains = new LinkedHashSet<>(4);
        BigDecimal allocDiff = BigDecimal.ZERO;
        BigDecimal transOutDiff = BigDecimal.ZERO;
        RowX firstRow = null;
        for (RowX row : rows) {
            if (firstRow == null) {
                firstRow = row;
            }
            // Rows other than a material's first carry empty text here, which addIds skips.
            addIds(stdBillIds, row.get(rowMeta.getFieldIndex("stdcostdiffbillids")));
            addIds(adjBillIds, row.get(rowMeta.getFieldIndex("costadjustbillids")));
            BigDecimal amount = BigDecimal.ZERO;
            // A row's amount is its sum over all difference types; for a target bill row these are
            // its shares, which DealInBillToRowFunction writes into diffType_X.
            for (String diffType : DIFF_TYPES) {
                amount = amount.add(getAmount(row, "diffType_" + diffType));
            }
            // Target bill rows count only as passed-on difference and add no domain, so the domain
            // sums cover the outbound side alone; a group made only of target rows saves zero for
            // all of them.
            if (Boolean.TRUE.equals(getRowValue(row, "isinbill"))) {
                transOutDiff = transOutDiff.add(amount);
                continue;
            }
            allocDiff = allocDiff.add(amount);
            String costDomain = getRowValue(row, "costDomain").toString();
            int index = costDomain.indexOf(SPLIT_TAG);
            // Keeps the part before the first SPLIT_TAG, the domain without its subelement, so
            // several subelements of one domain are summed once; a value without the tag is taken
            // whole.
            domains.add(index < 0 ? costDomain : costDomain.substring(0, index));
        }
        // An empty group saves nothing and emits nothing.
        if (firstRow == null) {
            return;
        }
        saveRpt(firstRow, domains, allocDiff, transOutDiff);

        // Ids are comma joined in first-seen order; the material is that of the first row, as is
        // every dimension the record takes.
        RowX result = new RowX(targetRowMeta.getFieldCount());
        result.set(0, String.join(",", stdBillIds));
        result.set(1, String.join(",", adjBillIds));
        result.set(2, getRowValue(firstRow, "material"));
        collector.collect(result);
    }

    private void saveRpt(RowX row, Set<String> domains, BigDecimal allocDiff, BigDecimal transOutDiff) {
        DynamicObject rpt = BusinessDataServiceHelper.newDynamicObject(RPT_ENTITY);
        // A fresh id from the table's id generator, one per record.
        rpt.set("id", DBServiceHelper.genLongIds("t_calx_diffallocrpt", 1)[0]);
        rpt.set("calorg", getRowValue(row, "calorg"));
        rpt.set("costaccount", getRowValue(row, "costaccount"));
        rpt.set("period", getRowValue(row, "periodid"));
        rpt.set("material", getRowValue(row, "material"));
        rpt.set("dimskeycol", getValuesKeyCol(row));
        rpt.set("alloctime", TimeServiceHelper.now());
        rpt.set("taskid", allocParam.getTaskId());
        // Each map is summed over the same domain set, and a null map counts as zero.
        rpt.set("begindiff", sumDiffs(diffParamService.getPeriodBeginDiffMap(), domains));
        rpt.set("inputdiff", sumDiffs(diffParamService.getPeriodInputDiffMap(), domains));
        rpt.set("fixedoutputdiff", sumDiffs(diffParamService.getCrossPeriodOutputDiffMap(), domains));
        rpt.set("inputqty", sumQtys(diffParamService.getPeriodIntputQtyMap(), domains));
        rpt.set("outputqty", sumQtys(diffParamService.getPeriodOutputQtyMap(), domains));
        rpt.set("fixedoutputqty", sumQtys(diffParamService.getPeriodFixedOutputQtyMap(), domains));
        rpt.set("transinqty", sumTransInQtys(diffParamService.getTransInQtyWithDmMap(), domains));
        rpt.set("allocdiff", allocDiff);
        rpt.set("transoutdiff", transOutDiff);
        SaveServiceHelper.save(new DynamicObject[] {rpt});
    }

    /**
     * Differences kept as "domain@subelement@type", summed over the domains' keys.
     */
    private static BigDecimal sumDiffs(Map<String, BigDecimal> diffMap, Set<String> domains) {
        BigDecimal total = BigDecimal.ZERO;
        if (diffMap == null) {
            return total;
        }
        for (Map.Entry<String, BigDecimal> diff : diffMap.entrySet()) {
            int index = diff.getKey().indexOf(SPLIT_TAG);
            // index > 0 also skips keys that start with the tag, whose domain part would be empty.
            // With domains {D1}, the key D1, tag, S1, tag, T counts, and a key beginning with D2
            // does not.
            if (index > 0 && domains.contains(diff.getKey().substring(0, index)) && diff.getValue() != null) {
                total = total.add(diff.getValue());
            }
        }
        return total;
    }

    /**
     * Quantities kept per domain.
     */
    private static BigDecimal sumQtys(Map<String, BigDecimal> qtyMap, Set<String> domains) {
        BigDecimal total = BigDecimal.ZERO;
        if (qtyMap == null) {
            return total;
        }
        for (String domain : domains) {
            // Domains missing from the map add nothing.
            BigDecimal qty = qtyMap.get(domain);
            if (qty != null) {
                total = total.add(qty);
            }
        }
        return total;
    }

    /**
     * Transferred quantities kept as "source domain@target domain", summed for the domains as
     * targets.
     */
    private static BigDecimal sumTransInQtys(Map<String, BigDecimal> transMap, Set<String> domains) {
        BigDecimal total = BigDecimal.ZERO;
        if (transMap == null) {
            return total;
        }
        for (Map.Entry<String, BigDecimal> trans : transMap.entrySet()) {
            // The target domain is the part after the last tag, so for a key D0, tag, D1 the
            // quantity counts toward D1; a key without the tag gives -1 and is skipped.
            int index = trans.getKey().lastIndexOf(SPLIT_TAG);
            if (index >= 0 && domains.contains(trans.getKey().substring(index + 1)) && trans.getValue() != null) {
                total = total.add(trans.getValue());
            }
        }
        return total;
    }

    /**
     * The dimension key column: the listed system dimensions of the allocation dimensions (with
     * material), in sorted name order, their values concatenated without a separator, hashed.
     */
    private String getValuesKeyCol(RowX row) {
        StringBuilder costDomainStr = new StringBuilder();
        for (String field : DiffRateCalcService.getDomainDims(DiffAllocDataFactory.getDiffAllocDims(allocParam))) {
            // StringBuilder.append writes a null value as the text "null", so an empty dimension
            // still changes the key.
            costDomainStr.append(row.get(rowMeta.getFieldIndex(field)));
        }
        return CommonUtils.getSHA256Base64Str(costDomainStr.toString());
    }

    /**
     * Adds the ids of a comma separated list, skipping blank parts.
     */
    private static void addIds(Set<String> ids, Object idList) {
        if (idList == null) {
            return;
        }
        // split keeps the blank parts of empty text or of ",,", and trimming comes before the
        // test, so " 12 " and "12" count as one id.
        for (String id : idList.toString().split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(id.trim());
            }
        }
    }
}
