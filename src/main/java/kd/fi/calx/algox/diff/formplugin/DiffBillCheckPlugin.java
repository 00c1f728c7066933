/*
 * Checks standard cost difference bills by their numbers: when btnok is clicked, it reads a
 * comma-separated list of numbers, queries each bill's entries together with their sub-entries,
 * and compares each entry's adjust amount with the sum of its sub-entry adjust amounts. It shows
 * either a success message or the invbillnum and id of each entry that does not match.
 */
package kd.fi.calx.algox.diff.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.calx.algox.helper.JsonEntryServiceHelper;

public class DiffBillCheckPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(DiffBillCheckPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok is registered, and click handles only that key.
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if("btnok".equalsIgnoreCase(key)){
            try {
                String billNos = (String)this.getModel().getValue("billnos_tag");
                // A null or whitespace-only input stops the check with a prompt.
                if(billNos == null || billNos.trim().isEmpty()) {
                    this.getView().showMessage(ResManager.loadKDString("请输入单据编号", "DiffBillCheckPlugin_0", "fi-calx-algox", new Object[0]));
                    return;
                }

                // 拆分单据编号字符串为数组
                String[] billNoArr = billNos.split(",");

                // 查询标准成本差异单分录信息
                String selectFields = "entryentity.id as entryid,entryentity.adjustamt as adjustamt,entryentity.invbillnum as invbillnum,entryentity.subentryentity.sub_adjustamt as sub_adjustamt";
                // The parts are used exactly as split, e.g. "A1,A2" queries A1 and A2.
                QFilter filter = new QFilter("billno", "in", billNoArr);

                // The loop below treats each row as one sub-entry paired with its parent entry's
                // fields, so those entry fields repeat across rows.
                DataSet dataSet = JsonEntryServiceHelper.queryJsonSubEntryDataSet(
                        "DiffBillCheckPlugin.click",
                        "cal_stdcostdiffbill",
                        selectFields,
                        "entryentity.subentryentity",
                        filter.toArray(),
                        null
                );

                if(dataSet == null || dataSet.isEmpty()) {
                    this.getView().showMessage(ResManager.loadKDString("未查询到对应的标准成本差异单", "DiffBillCheckPlugin_1", "fi-calx-algox", new Object[0]));
                    return;
                }

                // 按分录id汇总调整金额与明细差异金额
                Map<Long, BigDecimal> adjustAmtMap = new HashMap<>();
                Map<Long, BigDecimal> detailTotalMap = new HashMap<>();
                Map<Long, String> entryId2InvBillNumMap = new HashMap<>();
                // putIfAbsent keeps the first row's entry-level values, and merge adds up the sub
                // amounts, with nulls counted as zero; e.g. entry 7 with adjustamt 100 and sub
                // rows 60 and 40 totals 100 and passes, while 60 and 30 totals 90 and fails.
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    long entryId = row.getLong("entryid");
                    String invBillNum = row.getString("invbillnum");
                    BigDecimal adjustAmt = row.getBigDecimal("adjustamt");
                    BigDecimal subAdjustAmt = row.getBigDecimal("sub_adjustamt");
                    entryId2InvBillNumMap.putIfAbsent(entryId, invBillNum);
                    adjustAmtMap.putIfAbsent(entryId, adjustAmt != null ? adjustAmt : BigDecimal.ZERO);
                    detailTotalMap.merge(entryId, subAdjustAmt != null ? subAdjustAmt : BigDecimal.ZERO, BigDecimal::add);
                }
                // The dataset is closed once all rows have been read, and only the maps are used
                // after this.
                dataSet.close();

                // 校验分录金额
                List<String> mismatchBillNos = new ArrayList<>();
                for (Map.Entry<Long, BigDecimal> e : adjustAmtMap.entrySet()) {
                    long entryId = e.getKey();
                    BigDecimal adjustAmt = e.getValue();
                    BigDecimal detailTotalAmt = detailTotalMap.getOrDefault(entryId, BigDecimal.ZERO);
                    // compareTo ignores scale, so 100.00 and 100 count as equal.
                    if (adjustAmt.compareTo(detailTotalAmt) != 0) {
                        String invBillNum = entryId2InvBillNumMap.get(entryId);
                        mismatchBillNos.add("invBillNo:"+invBillNum+"entryId:"+entryId);
                    }
                }
                if (mismatchBillNos.isEmpty()) {
                    this.getView().showMessage(ResManager.loadKDString("校验通过，所有分录的调整金额与结转明细差异金额一致", "DiffBillCheckPlugin_4", "fi-calx-algox", new Object[0]));
                } else {
                    // Each mismatch is listed as invBillNo followed by entryId, and this message
                    // is not localised.
                    this.getView().showMessage("diffInfo BillNos:" + mismatchBillNos);
                }
            } catch (Exception ex) {
                throw ex;
            }
        }

    }

}
