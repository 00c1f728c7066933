/*
 * Works out which dimensions a retro-active adjustment is split by, then builds the data and bills
 * that carry it out. getRetroActiveRuleMap finds the enabled adjustment rule for an org and book
 * and turns it into dimension sets and a rule filter. getOutCostRecordDataSet reads past outbound
 * cost records with those sets, groups them per dimension value and reduces each group.
 * getCalRetroActiveInfoListMap turns the resulting rows into CalRetroActiveInfo lists keyed by
 * caldimensionvalue, and getBalanceSetQty adds the balance end quantity to inbound rows. The info
 * objects then fill new or existing cost adjust bills through getRetroActiveCostAdjustBill and the
 * two setAdjustBill methods.
 */
package kd.fi.calx.algox.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.calx.algox.BalanceDimFieldParser;
import kd.fi.calx.algox.CalRetroActiveInfo;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.function.PrevCalRetroActiveFieldReduceFunction;
import kd.fi.calx.algox.function.PrevCaldimensionFieldMapFunction;

/**
 * Stateless: every member is static, and the only class-level data is the fixed list of cost
 * record fields that getOutCostRecordDataSet always selects.
 */
public class CalRetroActiveHelper {


    /** 所有需要 入库成本记录实体单据字段 */
    private static final String[] allCostRecordFields = new String[] { "billtype", "customer", "adminorg",
            "storageorgunit", "assist", "lot", "warehouse", "location", "invtype", "invstatus", "ownertype", "owner",
            "project", "tracknumber", "configuredcode", "productline", "wbs", "requiretype", "ecostcenter", "billno",
            "profitcenter", "cprofitcenter", "bizentityobject", "calrange", "caldimension","balancecustomer","bizbillid" };

    /**
     *
     * 获取事后单价自定义规则
     *
     * @param mulcalorg
     *            核算组织
     * @param mulbooktype
     *            成本账簿
     * @return 核算组织_账簿 与规则维度的映射
     */
    public static Map<String, Map<String, Set<String>>> getRetroActiveRuleMap(Long mulcalorg, Long mulbooktype) {
        // Looks for enabled cal_retroactive_adju_rule records in up to four tries and stops at the
        // first try that loads anything: org and book both match, org matches with book empty,
        // book matches with org empty, then both empty. Each loaded rule becomes an inner map with
        // the keys muladjustsumkey, muloutsumkey and redataranfilter.
        Map<String, Map<String, Set<String>>> retroActiveRuleMap = new HashMap<>();
        QFilter qcommonFilter = new QFilter("enable", "=", "1");
        // A null or zero id for either org or book returns an empty map without querying, so the
        // generic empty-org, empty-book rule is not used in that case.
        if (mulcalorg == null || mulcalorg == 0 || mulbooktype == null || mulbooktype == 0){
            return retroActiveRuleMap;
        }
        // 先查询账簿和核算组织都匹配的
        QFilter qFilter = new QFilter("mulcalorg.fbasedataid", "=", mulcalorg);
        // The org condition, the book condition and enable=1 are all added to the one filter, so a
        // rule must meet all three.
        qFilter.and("mulbooktype.fbasedataid", "=", mulbooktype);
        qFilter.and(qcommonFilter);
        DynamicObject[] priceschemes =
                BusinessDataServiceHelper.load("cal_retroactive_adju_rule", "muladjustsumkey,muloutsumkey,redataranfilterjson_tag",
                        new QFilter[] {qFilter});

        // 再查询账簿为空,核算组织匹配，如若匹配到，跳出
        if (null == priceschemes || priceschemes.length == 0) {
            // This try only runs when the exact match loaded nothing, so a rule with the right org
            // and no book wins over one with no org and the right book.
            qFilter = new QFilter("mulcalorg.fbasedataid", "=", mulcalorg);
            qFilter.and("mulbooktype.fbasedataid", "is null",null);
            qFilter.and(qcommonFilter);
            priceschemes = BusinessDataServiceHelper.load("cal_retroactive_adju_rule",
                    "muladjustsumkey,muloutsumkey,redataranfilterjson_tag", new QFilter[] { qFilter });

            // 再查询账簿匹配，核算组织为空，如若匹配到，跳出
            if (null == priceschemes || priceschemes.length == 0) {
                qFilter = new QFilter("mulcalorg.fbasedataid", "is null", null);
                qFilter.and("mulbooktype.fbasedataid", "=", mulbooktype);
                qFilter.and(qcommonFilter);
                priceschemes = BusinessDataServiceHelper.load("cal_retroactive_adju_rule",
                        "muladjustsumkey,muloutsumkey,redataranfilterjson_tag", new QFilter[] { qFilter });
                // 再查询账簿和核算组织为空
                if (null == priceschemes || priceschemes.length == 0) {
                    // The last try takes rules with neither org nor book set, used only when none
                    // of the three narrower tries found a rule.
                    qFilter = new QFilter("mulcalorg.fbasedataid", "is null", null);
                    qFilter.and("mulbooktype.fbasedataid", "is null",null);
                    qFilter.and(qcommonFilter);
                    priceschemes =
                            BusinessDataServiceHelper.load("cal_retroactive_adju_rule", "muladjustsumkey,muloutsumkey,redataranfilterjson_tag",
                                    new QFilter[] {qFilter});
                }
            }

        }

        // Every rule is stored under the same key built from the two input ids, so when one try
        // loads several rules the map ends with a single entry holding the rule handled last.
        if (priceschemes != null && priceschemes.length > 0) {
            for (DynamicObject dynamicObject : priceschemes) {
                // 获取实际单价事后维度
                Map<String, Set<String>> map = new HashMap<String, Set<String>>(16);
                String muladjustsumkey = dynamicObject.getString("muladjustsumkey");
                Set<String> muladjustsumkeySet = new HashSet<>(16);
                // The comma list is split and blank pieces are dropped, then material is added.
                // For example "lot,,warehouse" gives {lot, warehouse, material}. A null or empty
                // field leaves the set empty, without material.
                if (muladjustsumkey != null && !muladjustsumkey.isEmpty()) {
                    String[] muladjustsumkeys = muladjustsumkey.split(",");
                    if (muladjustsumkeys != null && muladjustsumkeys.length > 0) {
                        for (String muladjustsum : muladjustsumkeys) {
                            if (!StringUtils.isEmpty(muladjustsum)) {
                                muladjustsumkeySet.add(muladjustsum);
                            }
                        }
                        // 固定添加物料维度
                        muladjustsumkeySet.add("material");
                    }
                }
                map.put("muladjustsumkey", muladjustsumkeySet);

                // 获取待减销重事后维度
                String muloutsumkey = dynamicObject.getString("muloutsumkey");
                Set<String> muloutsumkeySet = new HashSet<>(16);
                // Same parsing as the adjust keys: blank pieces are skipped and material is added
                // only when the field has text, so "owner" gives {owner, material}.
                if (muloutsumkey != null && !StringUtils.isEmpty(muloutsumkey)) {
                    String[] muloutsumkeys = muloutsumkey.split(",");
                    if (muloutsumkeys != null && muloutsumkeys.length > 0) {
                        for (String muloutsum : muloutsumkeys) {
                            if (!StringUtils.isEmpty(muloutsum)) {
                                muloutsumkeySet.add(muloutsum);
                            }
                        }
                        // 固定添加物料维度
                        muloutsumkeySet.add("material");
                    }
                }
                map.put("muloutsumkey", muloutsumkeySet);
                // The key uses the ids the caller asked for, not the ids stored on the rule, so a
                // rule found through a fallback try is still filed under the caller's org_book
                // pair.
                String key = mulcalorg + "_" + mulbooktype;
                // 配置规则过滤器
                String redataranfilterjson_tag = dynamicObject.getString("redataranfilterjson_tag");
                Set<String> redataranfilterSet = new HashSet<>(16);
                // The filter JSON is stored as read, so it can be null or empty.
                // getOutCostRecordDataSet skips entries that StringUtils.isEmpty reports as empty.
                redataranfilterSet.add(redataranfilterjson_tag);
                map.put("redataranfilter", redataranfilterSet);
                retroActiveRuleMap.put(key, map);
            }
        }
        return retroActiveRuleMap;
    }

    /**
     * 获取入库成本记录实体数据集合
     * 
     * @param muladjustsumkeySet
     *            实际单价事后维度
     * @param muloutsumkeySets
     *            待减销重事后维度
     * @param costaccountId
     *            成本账簿id
     * @param redataranfilterSets
     *            配置规则过滤器，用于剔除改变存量数据的记录
     * @param minBookDate
     *            单据最小入账时间;第一次初始化是为空
     * @param calRangeId
     *            计价范围
     * @param materialSet
     *            物料集合
     * @return
     */
    public static DataSet getOutCostRecordDataSet(Set<String> muladjustsumkeySet, Set<String> muloutsumkeySets,
            Long costaccountId, Set<String> redataranfilterSets, Date minBookDate, Long calRangeId, Set<Long> materialSet) {
        // 入库成本记录实体需要的字段集合
        Set<String> allNeedCostRecordFieldSet = new HashSet<>(16);
        // allNeedCostRecordFieldSet holds only the fixed record fields. allCostRecordFieldSet
        // later also takes every group key and becomes the select list.
        Set<String> allCostRecordFieldSet = new HashSet<>(16);
        // 查询的出库记录用成本记录单信息字段 group同字段
        for (String field : allCostRecordFields) {
            allNeedCostRecordFieldSet.add(field);
        }
        allCostRecordFieldSet.addAll(allNeedCostRecordFieldSet);
        // 待减销重的groupby的字段的拼装
        Set<String> allGroupKeySet = new HashSet<>(16);
        // The group key string is built from the union of both dimension sets, so a key present in
        // both, such as material, appears once.
        StringBuilder allGroupKeySb = new StringBuilder();
        if (muladjustsumkeySet != null && !muladjustsumkeySet.isEmpty()) {
            allGroupKeySet.addAll(muladjustsumkeySet);
        }
        // 待减销重字段也是group的维度之一
        if (muloutsumkeySets != null && !muloutsumkeySets.isEmpty()) {
            allGroupKeySet.addAll(muloutsumkeySets);
        }
        // Keys are appended in HashSet iteration order, each followed by a comma.
        // caldimensionvalue is appended last before the string is split for groupBy.
        for (String allGroupKey : allGroupKeySet) {
            allGroupKeySb.append(allGroupKey).append(",");
        }
        // group后要展示的字段
        allCostRecordFieldSet.addAll(allGroupKeySet);
        // 需要groupmax的差异字段
        Set<String> diffMaxPSet = new HashSet<>(16);
        // Fixed fields that are not group keys go into diffMaxPSet and are carried through the
        // grouping with maxP on id. For example, with group keys {lot, material}, lot is grouped,
        // while warehouse and billno land in diffMaxPSet.
        for (String allCostRecordField : allNeedCostRecordFieldSet) {
            // 去除group字段
            if (allGroupKeySet.contains(allCostRecordField)) {
                continue;
            }
            diffMaxPSet.add(allCostRecordField);
        }
        StringBuilder costRecordSb = new StringBuilder();
        // 分录字段需要加上entry.前缀
        MainEntityType detailEntityType = MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity");
        // Each select field is looked up on cal_costrecord_subentity metadata. Head fields are
        // selected by name, and entry fields are selected as "entry.x as x", so the dataset column
        // has the plain name either way. A field whose parent is neither type is left out of the
        // select.
        for (String costRecordField : allCostRecordFieldSet) {
            if (detailEntityType.findProperty(costRecordField).getParent() instanceof MainEntityType) {
                costRecordSb.append(costRecordField).append(",");
            } else if (detailEntityType.findProperty(costRecordField).getParent() instanceof EntryType) {
                costRecordSb.append("entry.").append(costRecordField).append(" as ").append(costRecordField).append(",");
            }
        }
        // 固定加上用于标识记录是属于哪个维度的字段caldimensionvalue
        costRecordSb.append("'0' as caldimensionvalue,id,entry.baseqty as baseqty,entry.material.group.longnumber as materialgrouplnum,id as targetid");
        // Every row starts with caldimensionvalue '0' so the column exists for the map step and
        // the grouping. targetid repeats id so that one copy is max-aggregated while id remains
        // the first argument of every maxP.
        String costRecordSelectStr = costRecordSb.toString();
        // 出库过滤条件
        QFilter recordFilter = new QFilter("issplitcreate", "=", Boolean.FALSE);// 剔除拆分单据
        recordFilter.and("billstatus", "=", "C");// 剔除不成功的单据
        recordFilter.and("calbilltype", "=", "OUT");// 出库单据
        recordFilter.and("isinitbill", "=", Boolean.FALSE);// 剔除初始化单据

        recordFilter.and("costaccount", "=", costaccountId);
        // 计价范围过滤
        if (calRangeId != null) {
            // Calc range and material limits are optional. A null range or a null or empty
            // material set adds no condition.
            recordFilter.and("entry.calrange", "=", calRangeId);
        }
        // 物料过滤
        if (materialSet != null && !materialSet.isEmpty()) {
            recordFilter.and("entry.material", "in", materialSet);
        }
        // 只取当前期间开始日期之前的单据
        DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costaccountId);
        // The upper bound is strict: anything booked on or after the current period's begin date
        // is left out. Without a current period there is no upper bound.
        if (currentPeriod != null) {
            Date beginDate = currentPeriod.getDate("begindate");
            recordFilter.and("bookdate", "<", beginDate);
        }
        // 最小入账时间之后的
        if (minBookDate != null) {
            // The lower bound is inclusive. A null minBookDate, as on the first initialisation,
            // reads all earlier history.
            recordFilter.and("bookdate", ">=", minBookDate);
        }
        // 初始化的单据不再考虑
        recordFilter.and("isinitbill", "=", Boolean.FALSE);
        // 将过滤条件加入列表中
        List<QFilter> allFilters = new ArrayList<>(16);
        allFilters.add(recordFilter);
        // 规则过滤器事后减销重过滤条件
        List<QFilter> redataranFilters = new ArrayList<>(16);
        // Each non-empty rule JSON is deserialised to a FilterCondition and built against the cost
        // record entity's metadata into one QFilter.
        if (redataranfilterSets != null && !redataranfilterSets.isEmpty()) {
            for (String redataranfilterjson : redataranfilterSets) {
                if (!StringUtils.isEmpty(redataranfilterjson)) {
                    FilterCondition filterCondition =
                            (FilterCondition)SerializationUtils.fromJsonString(redataranfilterjson, FilterCondition.class);
                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("cal_costrecord_subentity");
                    FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
                    filterBuilder.buildFilter();
                    QFilter billnofilter = filterBuilder.getQFilter();
                    redataranFilters.add(billnofilter);
                }
            }
        }
        // 原有的记录减销重过滤
        DataSet allOutRecordSet =
                QueryServiceHelper.queryDataSet(CalRetroActiveHelper.class.getName(), "cal_costrecord_subentity",
                        costRecordSelectStr, allFilters.toArray(new QFilter[0]), null);
        // 去除改变存量数据的记录
        if (!redataranFilters.isEmpty()) {
            // The rule filters are passed together with the base filters, so this query returns
            // the ids of records matching both. The left join on id followed by the null check
            // then keeps only main rows without such a match, which removes the records the rule
            // filters select.
            redataranFilters.addAll(allFilters);
            DataSet redataranRecordSet =
                    QueryServiceHelper.queryDataSet(CalRetroActiveHelper.class.getName(), "cal_costrecord_subentity", "id as redataranid",
                            redataranFilters.toArray(new QFilter[0]), null);
            // The join output lists all main columns plus redataranid, so the null test can tell
            // matched rows from unmatched ones before the extra column is dropped.
            allOutRecordSet = allOutRecordSet.leftJoin(redataranRecordSet).on("id", "redataranid")
                    .select(allOutRecordSet.getRowMeta().getFieldNames(), new String[] {"redataranid"}).finish();
            allOutRecordSet = allOutRecordSet.filter("redataranid is null");
            // 剔除redataranid字段
            allOutRecordSet = allOutRecordSet.select(allOutRecordSet.getRowMeta().getFieldNames());
        }
        // 用于取自定义规则的事后维度值
        allOutRecordSet =
                allOutRecordSet.map(new PrevCaldimensionFieldMapFunction(allOutRecordSet.getRowMeta(), costaccountId, muladjustsumkeySet));

        // 最后规则要减销重的数据
        String allGroupKeyStr = allGroupKeySb.append("caldimensionvalue").toString();
        // Rows are grouped by every dimension key plus caldimensionvalue, with baseqty summed and
        // the largest targetid kept. For example, two records sharing lot, material and
        // caldimensionvalue with baseqty 3 and 5 become one row with baseqty 8.
        GroupbyDataSet groupbyDataSet = allOutRecordSet.groupBy(allGroupKeyStr.split(",")).max("targetid").sum("baseqty");
        // Each chained maxP call adds one non-group field, taken with reference to id, so grouped
        // rows still carry billtype, billno, bizbillid and the other fixed fields.
        for (String diffMaxP : diffMaxPSet) {
            groupbyDataSet = groupbyDataSet.maxP("id", diffMaxP);
        }
        allOutRecordSet = groupbyDataSet.finish();
        // A second grouping on caldimensionvalue alone gives each dimension value's grouped rows
        // to PrevCalRetroActiveFieldReduceFunction, built from the grouped row meta. The method
        // returns the reducer's output.
        allOutRecordSet = allOutRecordSet.groupBy(new String[] {"caldimensionvalue"}).reduceGroup(new PrevCalRetroActiveFieldReduceFunction(allOutRecordSet.getRowMeta()));
        return allOutRecordSet;
    }

    /**
     * 获取入库成本记录实体行，维度关联成对象存在列表
     *
     * @param allOutRecordSet
     *            待减销重入库成本记录实体行
     * @param calOrgId
     *            核算组织表示id
     */
    public static Map<String, List<CalRetroActiveInfo>> getCalRetroActiveInfoListMap(DataSet allOutRecordSet, Long calOrgId) {
        // 事后维度与行map映射
        Map<String, List<CalRetroActiveInfo>> calRetroActiveInfoListMap = new HashMap<>(16);
        // One CalRetroActiveInfo is built per row and appended to the list for its
        // caldimensionvalue in row order, so a value with three rows yields a list of three.
        for (Row row : allOutRecordSet) {
            String caldimensionKey = row.getString("caldimensionvalue");
            CalRetroActiveInfo calRetroActiveInfo = new CalRetroActiveInfo();
            Long billtypeId = row.getLong("billtype");
            // A null or zero billtype falls back to the costsumbilltype app parameter read for
            // calOrgId. If that parameter is also null, billtype is left unset on the info.
            if (billtypeId == null || billtypeId == 0L) {
                DynamicObject billType = (DynamicObject)SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", calOrgId, 0L,
                    "costsumbilltype");
                if (billType != null) {
                    calRetroActiveInfo.setBilltype(billType.getLong("id"));
                }
            } else {
                calRetroActiveInfo.setBilltype(billtypeId);
            }
            calRetroActiveInfo.setCustomer(row.getLong("customer"));
            calRetroActiveInfo.setAdminorg(row.getLong("adminorg"));
            calRetroActiveInfo.setStorageorgunit(row.getLong("storageorgunit"));
            calRetroActiveInfo.setAssist(row.getLong("assist"));
            calRetroActiveInfo.setLot(row.getString("lot"));
            calRetroActiveInfo.setWarehouse(row.getLong("warehouse"));
            calRetroActiveInfo.setLocation(row.getLong("location"));
            calRetroActiveInfo.setInvtype(row.getLong("invtype"));
            calRetroActiveInfo.setInvstatus(row.getLong("invstatus"));
            calRetroActiveInfo.setOwnertype(row.getString("ownertype"));
            calRetroActiveInfo.setOwner(row.getLong("owner"));
            calRetroActiveInfo.setProject(row.getLong("project"));
            calRetroActiveInfo.setTracknumber(row.getLong("tracknumber"));
            calRetroActiveInfo.setConfiguredcode(row.getLong("configuredcode"));
            calRetroActiveInfo.setProductline(row.getLong("productline"));
            calRetroActiveInfo.setWbs(row.getLong("wbs"));
            calRetroActiveInfo.setRequiretype(row.getLong("requiretype"));
            calRetroActiveInfo.setEcostcenter(row.getLong("ecostcenter"));
            calRetroActiveInfo.setBillno(row.getString("billno"));
            calRetroActiveInfo.setProfitcenter(row.getLong("profitcenter"));
            calRetroActiveInfo.setCprofitcenter(row.getLong("cprofitcenter"));
            calRetroActiveInfo.setBizentityobject(row.getString("bizentityobject"));
            // The incoming rows must carry a ratio column in addition to the record fields.
            calRetroActiveInfo.setRatio(row.getBigDecimal("ratio"));
            // The record's bizbillid is stored as the invbillid, which the adjust bill builders
            // later write to the entry's invbillid.
            calRetroActiveInfo.setInvbillid(row.getLong("bizbillid"));
            // Lists are created on first use of a key. Putting the list back on every row is
            // harmless because it is the same object.
            List<CalRetroActiveInfo> caldimensionList = calRetroActiveInfoListMap.get(caldimensionKey);
            if (null == caldimensionList) {
                caldimensionList = new ArrayList<>(16);
            }
            caldimensionList.add(calRetroActiveInfo);
            calRetroActiveInfoListMap.put(caldimensionKey, caldimensionList);
        }
        return calRetroActiveInfoListMap;
    }

    /**
     *
     * 根据入库成本记录生成成本调整单
     *
     * @param row
     *            带减销重的入库成本记录对象
     * @param result
     *            入库成本记录对象的对象化表示
     * @param srcCostAdjustInfo
     *            源成本调整单头实体
     * @param inAdjBillIdSet
     *            已处理的源成本调整单id集合
     * @param srcCostAdjustEntry
     *            源成本调整单入库实体
     * @param adjustamt
     *            调整金额
     * @return 减销重后需要添加的成本调整单信息
     */
    public static DynamicObject getRetroActiveCostAdjustBill(Row row, CalRetroActiveInfo result,
            DynamicObject srcCostAdjustInfo, Set<Long> inAdjBillIdSet, DynamicObject srcCostAdjustEntry,
            BigDecimal adjustamt) {
        // 成本调整单头
        DynamicObject costAdjustBill = BusinessDataServiceHelper.newDynamicObject("cal_costadjust_subentity");
        // 核算组织
        costAdjustBill.set("calorg", row.getLong("calorg"));
        // 账簿
        costAdjustBill.set("costaccount", row.getLong("costaccount"));
        // 单据编号
        String number = createBillNo(costAdjustBill,
            String.valueOf(srcCostAdjustInfo.getDynamicObject("calorg").getPkValue()));
        // calorg and costaccount are filled before the bill is handed to the code rule in
        // createBillNo. The org passed for numbering is the source adjust bill's calorg primary
        // key, not the row's calorg.
        costAdjustBill.set("billno", number);
        // 记账日期，取源成本调整单的记账日期
        costAdjustBill.set("bookdate", srcCostAdjustInfo.getDate("bookdate"));
        // 单据状态
        costAdjustBill.set("billstatus", "B");
        // 业务类型
        costAdjustBill.set("biztype", "B");
        // 单据类型:从记录单上面获取
        costAdjustBill.set("billtype", result.getBilltype());
        // 币别
        costAdjustBill.set("currency", srcCostAdjustInfo.get("currency"));
        // 往来对象类型
        costAdjustBill.set("cstype", "bd_customer");// 默认客户
        // 往来对象
        costAdjustBill.set("custsupplier", result.getCustomer());
        // 管理组织
        costAdjustBill.set("adminorg", result.getAdminorg());
        // 填充创建和修改人
        Date date = TimeServiceHelper.now();
        // creator, modifier and auditor all get the current user, and their dates get the same
        // single timestamp. The source bill id is then added to inAdjBillIdSet, which the caller
        // shares across calls.
        Long userId = RequestContext.get().getCurrUserId();
        // 创建人
        costAdjustBill.set("creator", userId);
        // 创建日期
        costAdjustBill.set("createtime", date);
        // 修改人
        costAdjustBill.set("modifier", userId);
        // 修改日期
        costAdjustBill.set("modifytime", date);
        // 审核人
        costAdjustBill.set("auditor", userId);
        // 审核日期
        costAdjustBill.set("auditdate", date);
        // 生成方式
        costAdjustBill.set("createtype", "V");
        // 差异处理方式
        costAdjustBill.set("difftype", "B");
        // 是否凭证
        costAdjustBill.set("isvoucher", false);
        // 凭证号
        costAdjustBill.set("vouchernum", "");
        // 是否影响结存成本
        costAdjustBill.set("isupdatecost", true);
        // 记录本批处理的源成本调整单id
        inAdjBillIdSet.add(srcCostAdjustInfo.getLong("id"));

        // 成本调整单实体
        DynamicObject costAdjustEntry = costAdjustBill.getDynamicObjectCollection("entryentity").addNew();
        // 物料
        costAdjustEntry.set("material", srcCostAdjustEntry.get("material"));
        // ！存放的是调整金额
        costAdjustEntry.set("adjustamt", adjustamt);
        // 关键属性填充当前获取到的记录中
        // *库存组织
        Long storageorgunit = result.getStorageorgunit();
        // Each starred dimension comes from the result first and is replaced by the source adjust
        // entry's value when the result holds null or 0, or an empty string for lot and ownertype.
        // For example, a result warehouse of 0 with a source warehouse of 55 gives 55.
        costAdjustEntry.set("storageorgunit", storageorgunit);
        if (null == storageorgunit || storageorgunit == 0L) {
            costAdjustEntry.set("storageorgunit", srcCostAdjustEntry.get("storageorgunit"));
        }
        // *辅助属性
        Long assist = result.getAssist();
        costAdjustEntry.set("assist", assist);
        if (null == assist || assist == 0L) {
            costAdjustEntry.set("assist", srcCostAdjustEntry.get("assist"));
        }
        // 批号
        String lot = result.getLot();
        costAdjustEntry.set("lot", lot);
        // lot is a string, so the fallback to the source entry is tested with StringUtils.isEmpty
        // instead of a zero check.
        if (StringUtils.isEmpty(lot)) {
            costAdjustEntry.set("lot", srcCostAdjustEntry.get("lot"));
        }
        // 基本单位
        costAdjustEntry.set("baseunit", srcCostAdjustEntry.get("baseunit"));
        // *仓库
        Long warehouse = result.getWarehouse();
        costAdjustEntry.set("warehouse", warehouse);
        if (null == warehouse || warehouse == 0L) {
            costAdjustEntry.set("warehouse", srcCostAdjustEntry.get("warehouse"));
        }
        // *仓位
        Long location = result.getLocation();
        costAdjustEntry.set("location", location);
        if (null == location || location == 0L) {
            costAdjustEntry.set("location", srcCostAdjustEntry.get("location"));
        }
        // *库存类型
        Long invtype = result.getInvtype();
        costAdjustEntry.set("invtype", invtype);
        if (null == invtype || invtype == 0L) {
            costAdjustEntry.set("invtype", srcCostAdjustEntry.get("invtype"));
        }
        // *库存状态
        Long invstatus = result.getInvstatus();
        costAdjustEntry.set("invstatus", invstatus);
        if (null == invstatus || invstatus == 0L) {
            costAdjustEntry.set("invstatus", srcCostAdjustEntry.get("invstatus"));
        }
        // *货主类型
        String ownertype = result.getOwnertype();
        costAdjustEntry.set("ownertype", ownertype);
        // ownertype also falls back on an empty string. Cost centers, profit centers and the inv
        // fields below have no fallback and take the result's value even when it is null.
        if (StringUtils.isEmpty(ownertype)) {
            costAdjustEntry.set("ownertype", srcCostAdjustEntry.get("ownertype"));
        }
        // *货主
        Long owner = result.getOwner();
        costAdjustEntry.set("owner", owner);
        if (null == owner || owner == 0L) {
            costAdjustEntry.set("owner", srcCostAdjustEntry.get("owner"));
        }
        // *项目号
        Long project = result.getProject();
        costAdjustEntry.set("project", project);
        if (null == project || project == 0L) {
            costAdjustEntry.set("project", srcCostAdjustEntry.get("project"));
        }
        // *跟踪号
        Long tracknumber = result.getTracknumber();
        costAdjustEntry.set("tracknumber", tracknumber);
        if (null == tracknumber || tracknumber == 0L) {
            costAdjustEntry.set("tracknumber", srcCostAdjustEntry.get("tracknumber"));
        }
        // *配置编码
        Long configuredcode = result.getConfiguredcode();
        costAdjustEntry.set("configuredcode", configuredcode);
        if (null == configuredcode || configuredcode == 0L) {
            costAdjustEntry.set("configuredcode", srcCostAdjustEntry.get("configuredcode"));
        }
        // *产线
        Long productline = result.getProductline();
        costAdjustEntry.set("productline", productline);
        if (null == productline || productline == 0L) {
            costAdjustEntry.set("productline", srcCostAdjustEntry.get("productline"));
        }
        // WBS
        Long wbs = result.getWbs();
        costAdjustEntry.set("wbs", wbs);
        if (null == wbs || wbs == 0L) {
            costAdjustEntry.set("wbs", srcCostAdjustEntry.get("wbs"));
        }
        // 需求类型
        Long requiretype = result.getRequiretype();
        costAdjustEntry.set("requiretype", requiretype);
        if (null == requiretype || requiretype == 0L) {
            costAdjustEntry.set("requiretype", srcCostAdjustEntry.get("requiretype"));
        }

        // 费用中心
        costAdjustEntry.set("ecostcenter", result.getEcostcenter());
        // 利润中心
        costAdjustEntry.set("profitcenter", result.getProfitcenter());
        // 承担利润中心
        costAdjustEntry.set("cprofitcenter", result.getCprofitcenter());
        // 来源单据编号
        costAdjustEntry.set("srcbillnum", srcCostAdjustInfo.get("billno"));
        // 来源单据明细序号
        costAdjustEntry.set("srcentryseq", srcCostAdjustEntry.get("srcentryseq"));
        // 计价范围
        costAdjustEntry.set("calrange", srcCostAdjustEntry.get("calrange"));
        // 计价维度
        costAdjustEntry.set("caldimension", srcCostAdjustEntry.get("caldimension"));
        // 入库单据业务日期
        costAdjustEntry.set("invbizdate", srcCostAdjustEntry.get("invbizdate"));
        // 审核日期
        costAdjustEntry.set("invauditdate", srcCostAdjustEntry.get("invauditdate"));
        // 入库单据类型
        costAdjustEntry.set("invbilltype", result.getBilltype());
        // 入库单据编号
        costAdjustEntry.set("invbillnum", result.getBillno());
        // 入库单据Id
        costAdjustEntry.set("invbillid", result.getInvbillid());
        // 入库单据明细序号
        costAdjustEntry.set("inventryseq", srcCostAdjustEntry.get("inventryseq"));
        // 来源单据对应业务实体
        costAdjustEntry.set("invbizentityobject", result.getBizentityobject());
        // 来源id
        costAdjustEntry.set("srcbillid", srcCostAdjustInfo.get("id"));
        // 来源分录id
        costAdjustEntry.set("srcbillentryid", srcCostAdjustEntry.get("id"));
        // 来源实体类型成本调整单
        costAdjustEntry.set("srcbilltype", 986031578352241664L);
        // The src fields point at the source adjust bill and its entry, and srcbizentityobject
        // names the cost adjust entity to match.
        costAdjustEntry.set("srcbizentityobject", "cal_costadjust_subentity");
        // 顺序类型
        costAdjustEntry.set("queuetype", "0");
        // The bill is only built in memory and returned. Saving it is left to the caller.
        return costAdjustBill;
    }

    /**
     * 获取流水号
     *
     * @param bill
     *            当前单据
     * @param orgId
     *            组织id
     * @return 流水号
     */
    private static String createBillNo(DynamicObject bill, String orgId) {
        // Asks the code rule of cal_costadjust_subentity for a number for this bill and org. A
        // null, empty or blank answer is replaced by the string of System.currentTimeMillis().
        String billNo = CodeRuleServiceHelper.getNumber("cal_costadjust_subentity", bill, orgId);
        if (kd.bos.util.StringUtils.isEmpty(billNo) || "".equals(billNo.trim())) {
            // 编码规则未取到编号时以当前时间戳作为编号
            billNo = String.valueOf(System.currentTimeMillis());
        }
        return billNo;
    }

    /**
     * 获取结存期末数量
     *
     * @param calRangeId
     *            计价范围
     * @param costaccountId
     *            账簿id
     * @param inAllAdjustSet
     *            入库减销重数据集
     * @param materialEntryIds
     *            物料id
     * @param joinDims
     *            关联维度
     * @param muladjustsumkeySet
     *            实际单价事后维度
     * @return 结存期末数量加入后的入库成本记录实体
     */
    public static DataSet getBalanceSetQty(Long calRangeId, Long costaccountId, DataSet inAllAdjustSet,
            Set<Long> materialEntryIds, String[] joinDims, Set<String> muladjustsumkeySet) {
        // 维度字段列表
        Set<String> dimFields = new BalanceDimFieldParser().getDimFields();
        // The balance query is limited to this cost account and, when given, to the listed
        // material ids and the calc range.
        QFilter filter = new QFilter("costaccount", "=", costaccountId);
        if (materialEntryIds != null && materialEntryIds.size() > 0) {
            filter.and("material", "in", materialEntryIds);
        }
        // 记账期间前一期
        DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costaccountId);
        if (currentPeriod != null) {
            // The period is packed as year*100 + period number, so period 7 of year N is N*100+7.
            // These numbers sort in period order while period numbers stay below 100.
            int periodNum = currentPeriod.getInt("periodyear") * 100 + currentPeriod.getInt("periodnumber");
            // period below the current one and endperiod at or above it selects balance rows
            // opened earlier that are still in force at the current period. Without a current
            // period no period limit applies.
            filter.and("period", "<", Integer.valueOf(periodNum));
            filter.and("endperiod", ">=", Integer.valueOf(periodNum));
        }
        // 计价范围
        if (calRangeId != null) {
            filter.and("calrange", "=", calRangeId);
        }
        // The new balance model reads cal_bal and first collapses cost element rows. The old model
        // reads cal_balance as is.
        String balanceEntity = CalBalanceModelHelper.isNewBalance() ? "cal_bal" : "cal_balance";
        DataSet balanceSet =
                QueryServiceHelper.queryDataSet(CalRetroActiveHelper.class.getName(), balanceEntity, getBalanceBizField(dimFields),
                        filter.toArray(), null);
        if (CalBalanceModelHelper.isNewBalance()) {
            balanceSet = groupIgnoreElement(balanceSet, dimFields);
        }
        // The same map function and dimension set used for the outbound records are applied here,
        // so caldimensionvalue is derived the same way on both sides of the join.
        balanceSet = balanceSet.map(new PrevCaldimensionFieldMapFunction(balanceSet.getRowMeta(), costaccountId, muladjustsumkeySet));
        // 取所有期间结存数据，按照 事后维度单独分组，取结存期末数量
        balanceSet = balanceSet.groupBy(joinDims).sum("periodendqty").finish();
        // The left join keeps every inbound row. Rows without a matching balance get a null
        // periodendqty.
        JoinDataSet joinDataSet = inAllAdjustSet.join(balanceSet, JoinType.LEFT);
        joinDataSet = joinOnSelectDims(joinDataSet, joinDims);
        // The result has the inbound columns plus periodendqty. Every name in joinDims must exist
        // in both datasets, because the join uses it on both sides.
        inAllAdjustSet = joinDataSet.select(inAllAdjustSet.getRowMeta().getFieldNames(), new String[] {"periodendqty"}).finish();
        return inAllAdjustSet;
    }

    /**
     * 获取结存相关字段
     *
     * @param dimFields
     *            维度字段列表
     * @return 结存相关字段
     */
    private static String getBalanceBizField(Set<String> dimFields) {
        // The select list has every balance dimension, then calrange and period, with period
        // repeated as periodid. The end quantity gets the alias periodendqty, read from
        // baseqty_bal in the new model. materialgrouplnum, a constant caldimensionvalue of '0' and
        // calorg complete it.
        StringBuilder select = new StringBuilder();
        for (String dimField : dimFields) {
            select.append(dimField).append(",");
        }
        if (CalBalanceModelHelper.isNewBalance()) {
            select.append("calrange,period,period as periodid,baseqty_bal as periodendqty");
        } else {
            select.append("calrange,period,period as periodid,periodendqty");
        }
        select.append(",material.group.longnumber as materialgrouplnum,'0' as caldimensionvalue,calorg");
        return select.toString();
    }

    /**
     * 结存中忽略成本要素维度
     *
     * @param balanceSet
     *            结存数据集
     * @param dimFields
     *            结存维度列表
     * @return 忽略了成本要素维度的结存数据
     */
    private static DataSet groupIgnoreElement(DataSet balanceSet, Set<String> dimFields) {
        // costelement and costsubelement are left out of the grouping, so rows that differ only by
        // cost element collapse into one.
        StringBuilder groupFields = new StringBuilder();
        for (String dimField : dimFields) {
            if (!"costsubelement".equals(dimField) && !"costelement".equals(dimField)) {
                groupFields.append(dimField).append(",");
            }
        }
        groupFields.append("calrange,period,periodid,materialgrouplnum,caldimensionvalue,calorg");
        GroupbyDataSet groupByDataSet = balanceSet.groupBy(groupFields.toString().split(","));
        // 是否结存数据压缩，true：聚合，false：取最大值
        Boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
        if (balCompress) {
            groupByDataSet = groupByDataSet.sum("periodendqty");
        } else {
            groupByDataSet = groupByDataSet.max("periodendqty");
        }
        // ",periodendqty" is appended to the same builder after groupBy has used it, so the final
        // select lists the group columns followed by the quantity.
        balanceSet = groupByDataSet.finish().select(groupFields.append(",periodendqty").toString().split(","));
        return balanceSet;
    }

    /**
     * 入库减销重和结存按维度字段join
     *
     * @param joinDataSet
     *            入库减销重数据集
     * @param joinDims
     *            结存维度
     * @return join后数据集
     */
    private static JoinDataSet joinOnSelectDims(JoinDataSet joinDataSet, String[] joinDims) {
        // Adds one equality condition per entry of joinDims, using the same column name on both
        // sides. An empty array adds no condition.
        for (String joinDim : joinDims) {
            joinDataSet = joinDataSet.on(joinDim, joinDim);
        }
        return joinDataSet;
    }

    /**
     * 根据入库成本记录所对应的出库成本记录初始化成本调整单所需行信息
     * 
     * @param costAdjustBillEntry
     *            每条入库成本记录第一次初始化的成本调整单分录信息对应当前处理的减销重的入库成本记录的列表
     * @param result
     *            入库成本记录对象的对象化表示
     */
    public static void setAdjustBillEntryByCalRetro(DynamicObject costAdjustBillEntry, CalRetroActiveInfo result) {
        // A null result leaves the entry untouched. Unlike getRetroActiveCostAdjustBill, the
        // starred dimensions are written only when the result holds a non-null, non-zero or
        // non-empty value, so values already on the entry survive. The cost and profit centers and
        // the inv fields at the end are always written, even when null.
        if (result != null) {
            // *库存组织
            Long storageorgunit = result.getStorageorgunit();
            if (storageorgunit != null && storageorgunit != 0L) {
                costAdjustBillEntry.set("storageorgunit", storageorgunit);
            }
            // *辅助属性
            Long assist = result.getAssist();
            if (assist != null && assist != 0L) {
                costAdjustBillEntry.set("assist", assist);
            }
            // 批号
            String lot = result.getLot();
            if (!StringUtils.isEmpty(lot)) {
                costAdjustBillEntry.set("lot", lot);
            }
            // *仓库
            Long warehouse = result.getWarehouse();
            if (warehouse != null && warehouse != 0L) {
                costAdjustBillEntry.set("warehouse", warehouse);
            }
            // *仓位
            Long location = result.getLocation();
            if (location != null && location != 0L) {
                costAdjustBillEntry.set("location", location);
            }
            // *库存类型
            Long invtype = result.getInvtype();
            if (invtype != null && invtype != 0L) {
                costAdjustBillEntry.set("invtype", invtype);
            }
            // *库存状态
            Long invstatus = result.getInvstatus();
            if (invstatus != null && invstatus != 0L) {
                costAdjustBillEntry.set("invstatus", invstatus);
            }
            // *货主类型
            String ownertype = result.getOwnertype();
            if (!StringUtils.isEmpty(ownertype)) {
                costAdjustBillEntry.set("ownertype", ownertype);
            }
            // *货主
            Long owner = result.getOwner();
            if (owner != null && owner != 0L) {
                costAdjustBillEntry.set("owner", owner);
            }
            // *项目号
            Long project = result.getProject();
            if (project != null && project != 0L) {
                costAdjustBillEntry.set("project", project);
            }
            // *跟踪号
            Long tracknumber = result.getTracknumber();
            if (tracknumber != null && tracknumber != 0L) {
                costAdjustBillEntry.set("tracknumber", tracknumber);
            }
            // *配置编码
            Long configuredcode = result.getConfiguredcode();
            if (configuredcode != null && configuredcode != 0L) {
                costAdjustBillEntry.set("configuredcode", configuredcode);
            }
            // *产线
            Long productline = result.getProductline();
            if (productline != null && productline != 0L) {
                costAdjustBillEntry.set("productline", productline);
            }
            // wbs
            Long wbs = result.getWbs();
            if (wbs != null && wbs != 0L) {
                costAdjustBillEntry.set("wbs", wbs);
            }
            // 需求类型
            Long requiretype = result.getRequiretype();
            if (requiretype != null && requiretype != 0L) {
                costAdjustBillEntry.set("requiretype", requiretype);
            }

            // 费用中心
            costAdjustBillEntry.set("ecostcenter", result.getEcostcenter());
            // 利润中心
            costAdjustBillEntry.set("profitcenter", result.getProfitcenter());
            // 承担利润中心
            costAdjustBillEntry.set("cprofitcenter", result.getCprofitcenter());
            // 入库单据类型
            costAdjustBillEntry.set("invbilltype", result.getBilltype());
            // 入库单据编号
            costAdjustBillEntry.set("invbillnum", result.getBillno());
            // 入库单据id
            costAdjustBillEntry.set("invbillid", result.getInvbillid());
            // 来源单据对应业务实体
            costAdjustBillEntry.set("invbizentityobject", result.getBizentityobject());
        }
    }

    /**
     * 根据入库成本记录所对应的出库成本记录初始化成本调整单所需头信息
     *
     * @param costAdjustBill
     *            每条入库成本记录第一次初始化的成本调整单对应当前处理的减销重的入库成本记录的列表
     * @param result
     *            入库成本记录对象的对象化表示
     */
    public static void setAdjustBillHeadByCalRetro(DynamicObject costAdjustBill, CalRetroActiveInfo result) {
        // 入库成本记录不为空时
        if (result != null) {
            // 往来对象
            costAdjustBill.set("custsupplier", result.getCustomer());
            // 管理组织
            costAdjustBill.set("adminorg", result.getAdminorg());
            // 单据类型
            costAdjustBill.set("billtype", result.getBilltype());
        }
    }
}
