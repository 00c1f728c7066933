/*
 * Builds, saves and reads back price-fetch log records for cost calculation. buildEntryIdValueMap
 * loads the enabled cost ranges and builds a select list from the document entity's metadata. It
 * then queries one document entry and turns each row into a map of log field values.
 * buildCostPriceLogByResult or buildFailCostPriceLogByResult merge a calculation result into such
 * a map and copy it into new log entities, and saveCalCostLogDys adds price type and currency and
 * saves them in batches in a new transaction. The value maps are mutable and shared: both result
 * builders write into the map they are given, so later calls see those keys.
 */
package kd.fi.calx.algox.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.CostPriceResultInfo;
import kd.fi.calx.algox.accounttype.LocalRow;
import kd.fi.calx.algox.function.AccountTypeContext;

public class CostPriceLogHelper {
    /**
     * Entity key for every object created by buildCostPriceLog; querySuccessPriceSource queries
     * the same key written as a literal.
     */
    private static final String LOG_ENTITY = "cal_getcostprice_log";

    // 公共查询字段，分录字段默认以 entry 为前缀
    private static final String SELECT_FIELDS =
            "id," +
            "calorg," +
            "costaccount," +
            "entry.material as material," +
            "billno," +
            "billtype," +
            "storageorgunit," +
            "entry.calrange as calrange," +
            "entry.caldimension as caldimension," +
            "bookdate," +
            "entry.id as eid," +
            "entry.caldimension.caldimension as caldimensionstr," +
            "costaccount.dividebasis as dividebasis," +
            "costaccount.dividebasis.dividebasis as dividebasisstr";

    /**
     * 构建 entryId（单据分录 ID）到 批价日志参数 的映射。
     * 调整单类实体从 entryentity 分录取数，其余实体从 entry 分录取数。
     *
     * @param calEntity 计算单据实体标识（如 cal_costadjust_subentity、cal_costadjustbill、其他）
     * @param entryId   单据分录 ID
     * @param id        主表 ID（过滤条件）
     * @param pricetype 批价类型
     * @return Map key=entryId, value=Map of 参数名到值的映射
     */
    public static Map<Long, Map<String, Object>> buildEntryIdValueMap(String calEntity,Long entryId,Long id,String pricetype) {
        Map<Long, Map<String, Object>> result = new HashMap<>(16);
        // A null or zero entry id returns the empty map without loading cost ranges or running any
        // query.
        if(entryId==null||entryId==0L){
            return result;
        }

        // 调整单类实体的分录为 entryentity，其余为 entry
        boolean isAdjust = "cal_costadjust_subentity".equals(calEntity) || "cal_costadjustbill".equals(calEntity);
        // The prefix is used both in the filter and to rewrite the entry columns of the select
        // list, so the two always match.
        String entryPrefix = isAdjust ? "entryentity" : "entry";

        QFilter filter=new QFilter(entryPrefix+".id","=",entryId);
        if(id != null){
            filter.and("id", "=", id);
        }
        // Cost ranges are loaded again on every call; nothing is cached between calls.
        return queryAndBuildValueMap(calEntity,entryPrefix,filter,pricetype,buildCalRangeInfo());
    }

    /**
     * 查询批价信息并构建 entryId→值映射 结果。
     *
     * @param calEntity 计算单据实体标识
     * @param entryPrefix 明细分录前缀
     * @param filter 查询过滤条件
     * @param pricetype 批价类型
     * @param calRangeInfo 成本范围描述
     */
    private static Map<Long, Map<String, Object>> queryAndBuildValueMap(String calEntity,String entryPrefix,QFilter filter,String pricetype,CalRangeInfo calRangeInfo) {
        Map<Long, Map<String,Object>> result=new HashMap<>(16);
        // 根据实体元数据动态构建查询字段
        try (DataSet ds = QueryServiceHelper.queryDataSet(CostPriceLogHelper.class.getName(),calEntity,
                buildSelectFields(calRangeInfo.dimensionFieldSet,entryPrefix,calEntity),filter.toArray(),null)){
           // Row metadata is passed down so buildDimValueStr can tell which configured columns
           // were actually selected.
           RowMeta rowMeta = ds.getRowMeta();
           while (ds.hasNext()){
               Row row = ds.next();
               Long eid = row.getLong("eid");
               Map<String, Object> valueMap = buildBillsynValueMap(row, rowMeta, pricetype,calRangeInfo.rangeEmptyEntrysMap);
               // Keyed by entry id, so if the query returns several rows for the same eid, the
               // last row read replaces the earlier ones.
               result.put(eid, valueMap);
           }
        }
        return result;
    }

    /**
     * 从单行记录构建批价日志参数值映射对象 Map。
     */
    public static Map<String,Object> buildBillsynValueMap(Row row,RowMeta rowMeta,String pricetype,Map<Long, ?> rangeEmptyEntrysMap) {
        // Each key must be a property name of the log entity, because buildCostPriceLog sets every
        // key directly; renaming a key changes which log field is written.
        Map<String,Object> valueMap=new HashMap<>(16);
        valueMap.put("calorg",row.getLong("calorg"));
        valueMap.put("costaccount",row.getLong("costaccount"));
        valueMap.put("materiel",row.getLong("material"));
        valueMap.put("pricebillno",row.getString("billno"));
        valueMap.put("srcbilltype",row.getLong("billtype"));
        valueMap.put("storageorgunit",row.getLong("storageorgunit"));
        valueMap.put("calrange",row.getLong("calrange"));
        valueMap.put("caldimension",row.getLong("caldimension"));
        // The caldimensionstr column holds a comma-separated list of field keys, which
        // buildDimValueStr turns into this row's "+"-joined values.
        valueMap.put("caldimensionstr",buildDimValueStr(row,rowMeta,row.getString("caldimensionstr")));

        // 分摊因素
        Long calrange = row.getLong("calrange");
        // rangeEmptyEntrysMap only ever holds true, so containsKey alone marks a cost range whose
        // definition has no detail entries; the lookup uses the row's calrange value.
        if(rangeEmptyEntrysMap != null && rangeEmptyEntrysMap.containsKey(calrange)){
            // 成本范围未维护明细分录：按账簿分摊因素拼接取值
            valueMap.put("dividebasis",row.getLong("dividebasis"));
            valueMap.put("dividebasisstr", buildDimValueStr(row,rowMeta,row.getString("dividebasisstr")));
        } else {
            // 其余情况分摊因素取值显示为空
            valueMap.put("dividebasis",row.getLong("dividebasis"));
            valueMap.put("dividebasisstr", emptyLabel());
        }
        valueMap.put("bookdate",row.getDate("bookdate"));
        // The timestamp is taken when the map is built, not when the log is saved;
        // querySuccessPriceSource picks the newest record by this field.
        valueMap.put("pricedatatime",new Date());
        valueMap.put("pricetype", pricetype);
        valueMap.put("pricebillid",row.getLong("id"));
        valueMap.put("pricebillentryid",row.getLong("eid"));
        return valueMap;
    }


    /**
     * 根据字段key列表，从 algo Row 中提取值并拼接为字符串。
     * <p>
     * 处理逻辑：
     * 1. 从 algo Row 中直接读取字段值。
     * 2. 对于基础资料字段，按字段分组 ID 批量加载实体，取名称或编号。
     * 3. 空值用空标签替代。
     * </p>
     *
     * @param row         查询结果行
     * @param rowMeta     查询结果的行元数据
     * @param fieldKeys   逗号分隔的字段key列表
     * @return 用 + 连接的字符串，无值时用空标签填充
     */
    private static String buildDimValueStr(Row row, RowMeta rowMeta, String fieldKeys) {
        // A null or empty field list yields the empty label for the whole string.
        if (StringUtils.isEmpty(fieldKeys)) {
            return emptyLabel();
        }
        String[] fields = fieldKeys.split(",");

        // 从 Row 提取基础资料字段值，按字段分组 ID（用于批量加载）
        MainEntityType balEntityType=MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity");
        Map<String, Set<Object>> baseDataIdMap = new HashMap<>(8);
        for (String field : fields) {
            field = field.trim();
            // "assist" is left out of batch loading; it is printed as a raw id in the second pass.
            if (field.isEmpty() || "assist".equals(field)) {continue;}
            if (balEntityType == null) {continue;}
            IDataEntityProperty property=balEntityType.findProperty(field);
            if(!(property instanceof BasedataProp)){
                //排除非基础资料字段
                continue;
            }
            // Returns null when the column was not selected, so such fields are skipped here and
            // shown as the empty label below.
            Object val = getRowValue(row, rowMeta, field);
            // Zero ids are treated like missing values and never loaded.
            if (val == null || Long.valueOf(0L).equals(val)) {
                continue;
            }
            // Ids are grouped per field so each field's base data entity is loaded with one call.
            baseDataIdMap.computeIfAbsent(field, k -> new HashSet<>()).add(val);
        }

        // 批量加载基础资料实体
        Map<Object, DynamicObject> objCache = new HashMap<>(16);
        if (balEntityType != null) {
            for(Map.Entry<String, Set<Object>> entry:baseDataIdMap.entrySet()){
                String field=entry.getKey();
                IDataEntityProperty property=balEntityType.findProperty(field);
                if (!(property instanceof BasedataProp)) {
                    continue;
                }
                String entity=((BasedataProp) property).getBaseEntityId();
                // The owner field always loads from bos_org, whatever base entity its property
                // declares.
                if ("owner".equals(field)) {
                    entity = "bos_org";
                }
                objCache.putAll(BusinessDataServiceHelper.loadFromCache(
                        entry.getValue().toArray(), entity));
            }
        }

        // 拼接字段值
        StringBuilder sb = new StringBuilder();
        // Second pass over every field in the original order, basedata or not. For example, with
        // "material,lot", material id 100 named "Steel" and a plain lot value "L1", the result is
        // "Steel+L1".
        for (String field : fields) {
            field = field.trim();
            if (field.isEmpty()) {continue;}
            // The separator goes in before every field after the first, so skipped values still
            // keep their position as the empty label.
            if (sb.length() > 0) {
                sb.append("+");
            }

            IDataEntityProperty property = balEntityType != null ? balEntityType.findProperty(field) : null;
            Object val = getRowValue(row, rowMeta, field);

            if (property instanceof BasedataProp) {
                // 基础资料字段：从缓存查实体取 number/name
                if (val == null || Long.valueOf(0L).equals(val)) {
                    sb.append(emptyLabel());
                    continue;
                }
                // A String "0" passes the Long zero check above, so the conversion here still
                // catches a zero id and prints the empty label.
                if ("assist".equals(field)) {
                    Long id = toLong(val);
                    sb.append(id.equals(0L) ? emptyLabel() : id);
                    continue;
                }
                Long id = toLong(val);
                DynamicObject obj = objCache.get(id);
                // An id that did not load is printed as the number itself rather than dropped.
                if (obj == null) {
                    sb.append(id);
                    continue;
                }
                // 跟踪号、配置号取 number，其余取 name
                if ("tracknumber".equals(field) || "configuredcode".equals(field)) {
                    sb.append(obj.get("number"));
                } else {
                    String baseEntity = ((BasedataProp) property).getBaseEntityId();
                    MainEntityType baseEntityType = MetadataServiceHelper.getDataEntityType(baseEntity);
                    // The name property comes from the base entity's metadata, with "name" used
                    // when none is declared.
                    String nameField = baseEntityType instanceof BasedataEntityType
                            ? ((BasedataEntityType) baseEntityType).getNameProperty() : null;
                    if (StringUtils.isEmpty(nameField)) {
                        nameField = "name";
                    }
                    sb.append(obj.get(nameField));
                }
            } else {
                // 非基础资料字段：直接拼接（日期等类型自动 toString）
                sb.append(val == null ? emptyLabel() : val);
            }
        }
        return sb.toString();
    }

    /**
     * 根据计算结果和参数值Map，批量构建批价日志 DynamicObject 对象列表。
     */
    public static List<DynamicObject> buildCostPriceLogByResult(CostPriceResultInfo result, Map<String,Object> valueMap, long startTime){
        List<DynamicObject> list = new ArrayList<>(16);
        // A null or empty map returns an empty list before the result is read at all.
        if(valueMap==null || valueMap.isEmpty()){
            return list;
        }
        // These puts write into the caller's map, so the caller's map keeps these keys afterwards.
        valueMap.put("priceobject", result.getPriceobject());
        valueMap.put("pricescheme", result.getPriceschemeId());
        valueMap.put("pricedimension", result.getPricedimension());
        valueMap.put("srcbillno", result.getSrcBillno());
        valueMap.put("srcbilldatetime",result.getSrcBookdate());
        // "su" is the status that querySuccessPriceSource filters on.
        valueMap.put("pricestatus", "su");
        valueMap.put("pricesource", result.getSrcPriceName());
        valueMap.put("pricetimes", startTime);
        valueMap.put("traceid", RequestContext.get().getTraceId());
        valueMap.put("servicepoint", CacheKeyUtil.getAcctId());
        valueMap.put("log_tag", null);
        valueMap.put("log", null);
        // 按成本子要素拆分多行（每行一个金额）
        Map<Long, BigDecimal> costSubElementUnitcostMap=result.getCostSubElementUnitcostMap();
        for(Map.Entry<Long, BigDecimal> entry:costSubElementUnitcostMap.entrySet()){
            // Each row gets its own copy so the per-row keys never reach the shared map.
            Map<String,Object> rowMap=new HashMap<>(valueMap);
            rowMap.put("costsubelement",entry.getKey());
            rowMap.put("priceamount",entry.getValue());
            // rowMap is never empty here, so buildCostPriceLog always returns an object.
            DynamicObject log=buildCostPriceLog(rowMap);
            if(log!=null){
                list.add(log);
            }
        }
        return list;
    }

    /**
     * 构建批价失败的批价日志 DynamicObject 对象列表。
     * 失败时设置 pricestatus="fa"，并记录错误信息（log 字段超过 200 字符时截断）。
     */
    public static List<DynamicObject> buildFailCostPriceLogByResult(CostPriceResultInfo result, Long entryId,
                                                                    Map<Long,Map<String,Object>> entryId_valueMap,String pricesource){
        List<DynamicObject> list=new ArrayList<>(16);
        // A null or zero entry id returns an empty list before the request context is read.
        if(entryId==null||entryId==0L){
            return list;
        }
        String traceId=RequestContext.get().getTraceId();
        String servicePoint=CacheKeyUtil.getAcctId();
        // A null or empty error message becomes "" so the length check cannot fail.
        String errMsg = StringUtils.isEmpty(result.getErrMsg()) ? "" : result.getErrMsg();
        // A 250-character message keeps its first 200 characters plus "...", 203 in total; log_tag
        // keeps the full text.
        String errMsgTrunc = errMsg.length() > 200 ? errMsg.substring(0, 200)+ "..." : errMsg;
        // Expects the map built by buildEntryIdValueMap for this entry; with no map, no failure
        // log is produced.
        Map<String,Object> valueMap = entryId_valueMap.get(entryId);
        if(valueMap==null||valueMap.isEmpty()){
            return list;
        }
        valueMap.put("pricescheme", result.getPriceschemeId());
        valueMap.put("pricedimension", result.getPricedimension());
        valueMap.put("pricestatus", "fa");
        valueMap.put("traceid", traceId);
        valueMap.put("servicepoint", servicePoint);
        valueMap.put("priceobject", result.getPriceobject());
        // The source bill time is cleared, because a failed fetch has no source bill.
        valueMap.put("srcbilldatetime",null);
        valueMap.put("log_tag", errMsg);
        valueMap.put("log", errMsgTrunc);
        // With no pricesource given, the map keeps any pricesource that an earlier
        // buildCostPriceLogByResult call wrote into the same shared map; otherwise the key stays
        // absent.
        if(!StringUtils.isEmpty(pricesource)){
            valueMap.put("pricesource", pricesource);
        }
        DynamicObject log=buildCostPriceLog(valueMap);
        if(log!=null){
            list.add(log);
        }
        return list;
    }

    /**
     * 根据参数Map构建批价日志 DynamicObject，将 Map 中的键值对批量设置到动态实体对象中。
     */
    public static DynamicObject buildCostPriceLog(Map<String,Object> valueMap) {
        // Returns null for a null or empty map; both result builders drop null.
        if(valueMap==null || valueMap.isEmpty()){
            return null;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        for(Map.Entry<String, Object> entry:valueMap.entrySet()){
            // Every map entry becomes a property value, with no filtering of keys.
            dynamicObject.set(entry.getKey(), entry.getValue());
        }
        return dynamicObject;
    }

    /**
     * 构建成本范围描述信息（包含空明细标记和动态维度字段集合）。
     *
     * <p>查询已启用的成本范围定义（cal_bd_calrange），收集两类元数据：
     * <ul>
     *   <li>rangeEmptyEntrysMap：成本范围 masterid → entry为空标记（true 表示未维护明细）</li>
     *   <li>dimensionFieldSet：所有分摊因素（dividebasis）和影响匹配因素（caldimension）字段并集</li>
     * </ul></p>
     *
     * @return CalRangeInfo 包含 rangeEmptyEntrysMap 和 dimensionFieldSet
     */
    private static CalRangeInfo buildCalRangeInfo() {
        // Holds only true values; a range with detail entries is simply absent.
        Map<Long, Boolean> rangeEmptyEntrysMap = new HashMap<>();
        Set<String> dimensionFieldSet = new HashSet<>();
        QFilter q = new QFilter("enable", "=", true);
        DynamicObject[] calRangeDys = BusinessDataServiceHelper
                .load("cal_bd_calrange", "masterid,entry,dividebasis,dividebasis.dividebasis,caldimension,caldimension.caldimension", q.toArray());
        for (DynamicObject calRangeDy : calRangeDys) {
            // Keyed by master id, so a document row's calrange matches only when it stores this
            // master id.
            long masterId = calRangeDy.getLong("masterid");
            // 明细分录
            DynamicObjectCollection entrys = calRangeDy.getDynamicObjectCollection("entry");
            if (entrys == null || entrys.isEmpty()) {
                // putIfAbsent keeps the first mark when several loaded ranges share a master id.
                rangeEmptyEntrysMap.putIfAbsent(masterId, true);
            }
            // 分摊因素字段集合
            DynamicObject dividebasis = calRangeDy.getDynamicObject("dividebasis");
            if (dividebasis != null) {
                // Field keys from all ranges are merged into one set, so the select list covers
                // the union of every configured factor.
                splitAndAdd(dividebasis.getString("dividebasis"), dimensionFieldSet);
            }
            // 影响匹配因素字段集合
            DynamicObject caldimension = calRangeDy.getDynamicObject("caldimension");
            if (caldimension != null) {
                splitAndAdd(caldimension.getString("caldimension"), dimensionFieldSet);
            }
        }
        return new CalRangeInfo(rangeEmptyEntrysMap, dimensionFieldSet);
    }

    /**
     * 构建 DataSet 查询的 select 字段列表。
     * <p>
     * 基础字段：id, calorg, costaccount, material, billno, billtype,
     *          storageorgunit, calrange, caldimension, bookdate, eid, caldimensionstr,
     *          dividebasis, dividebasisstr
     * </p>
     * <p>
     * 额外字段：成本范围定义（dimensionFieldSet）中配置的字段，在计算单据实体上存在时追加到 select 中；
     * 分录字段加上分录前缀。
     * </p>
     * <p>
     * 分录字段的 select 前缀由 {@code entryPrefix} 决定；非 entry 前缀时单据类型取固定值。
     * </p>
     */
    private static String buildSelectFields(Set<String> dimensionFieldSet,String entryPrefix,String calEntity) {
        // 根据 entryPrefix 替换基础字段表达式中的 entry. 前缀
        String baseFields;
        // Ordinary documents use the constant unchanged; only the adjustment entities need
        // rewriting.
        if ("entry".equals(entryPrefix)) {
            baseFields = SELECT_FIELDS;
        } else {
            StringBuilder fieldSb = new StringBuilder();
            for (String seg : SELECT_FIELDS.split(",")) {
                if (fieldSb.length() > 0) {
                    fieldSb.append(",");
                }
                String trimmed = seg.trim();
                // entry.xxx 字段替换为 分录前缀.xxx
                if (trimmed.startsWith("entry.")) {
                    // For example, "entry.caldimension.caldimension as caldimensionstr" becomes
                    // "entryentity.caldimension.caldimension as caldimensionstr", keeping the
                    // alias so the rows read the same.
                    fieldSb.append(seg.replace("entry.", entryPrefix + "."));
                } else if("billtype".equals(trimmed)){
                    //单据类型取固定值
                    fieldSb.append("986031578352241664 as billtype");
                } else {
                    // 非分录字段直接拼接
                    fieldSb.append(seg);
                }
            }
            baseFields = fieldSb.toString();
        }
        StringBuilder sb = new StringBuilder(baseFields);
        // Alias names already in the select list, so a configured field with the same name is not
        // added twice.
        Set<String> existing = new HashSet<>(Arrays.asList("id", "calorg", "costaccount", "material", "billno", "billtype",
                "storageorgunit", "calrange", "caldimension", "bookdate", "eid","caldimensionstr","dividebasis","dividebasisstr"));

        // 追加成本范围中配置的维度字段
        if (dimensionFieldSet.isEmpty()) {
            return sb.toString();
        }
        // Dimension fields are checked against the queried document entity, unlike
        // buildDimValueStr, which uses the cost record sub-entity.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(calEntity);
        for (String field : dimensionFieldSet) {
            if (existing.contains(field)) {
                continue;
            }
            IDataEntityProperty property = entityType.findProperty(field);
            // A field this entity lacks gets no column, and buildDimValueStr then shows it as the
            // empty label.
            if (property == null) {continue;}
            // Entry fields are aliased to the bare field key, so getRowValue can find them by the
            // same key used in caldimensionstr.
            if(property.getParent() instanceof EntryType){
                // 分录字段加上分录前缀
                sb.append(",").append(entryPrefix).append(".").append(field).append(" as ").append(field);
            }else{
                // 非分录字段直接拼接
                sb.append(",").append(field);
            }
            existing.add(field);
        }
        return sb.toString();
    }

     // 成本范围信息：成本范围ID→明细分录为空标记 + 动态维度字段集合（影响匹配因素+分摊因素并集）
    private static class CalRangeInfo {
        /**
         * Master ids of enabled cost ranges without detail entries, each mapped to true.
         */
        final Map<Long, Boolean> rangeEmptyEntrysMap;
        /**
         * Union of the dividebasis and caldimension field keys from all enabled ranges.
         */
        final Set<String> dimensionFieldSet;
        CalRangeInfo(Map<Long, Boolean> rangeEmptyEntrysMap, Set<String> dimensionFieldSet) {
            this.rangeEmptyEntrysMap = rangeEmptyEntrysMap;
            this.dimensionFieldSet = dimensionFieldSet;
        }
    }

    private static void splitAndAdd(String str, Set<String> set) {
        // Null or empty input adds nothing.
        if (StringUtils.isEmpty(str)) {return;}
        // Pieces are trimmed and blanks dropped; for example, "material, lot,," adds only material
        // and lot.
        for (String s : str.split(",")) {
            String trimmed = s.trim();
            if (!trimmed.isEmpty()) {
                set.add(trimmed);
            }
        }
    }
    /** 从 valueMap 取 Long 值 */
    private static Long getLong(Map<String, Object> map, String key) {
        Object val = map.get(key);
        // Any non-Long value, including a numeric String, yields null.
        return val instanceof Long ? (Long) val : null;
    }
    /** 将 Row 中的值（可能是 Long 或 String 类型）转为 Long */
    private static Long toLong(Object val) {
        // Non-Long values are parsed from their text, so a non-numeric value throws
        // NumberFormatException.
        return val instanceof Long ? (Long) val : Long.valueOf(val.toString());
    }
    /** 从 Row 读取字段值，字段未在查询结果中时返回 null */
    private static Object getRowValue(Row row, RowMeta rowMeta, String field) {
        // A negative index means the column was not selected; checking first lets missing fields
        // come back as null.
        return rowMeta.getFieldIndex(field, false) < 0 ? null : row.get(field);
    }
    /** 获取空标签描述（"空"的国际化文本） */
    private static String emptyLabel() {
        // The localized label is looked up again on each call.
        return ResManager.loadKDString("空", "CalculateOutCostListPlugin_0", "fi-cal-formplugin");
    }
    /**
     * 将批价日志 DynamicObject 集合持久化到批价日志表。
     *
     * 处理要点：
     * 1. 根据日志中的 costaccount 查询核算账簿核算政策的币种，补充到日志对象
     * 2. 在 REQUIRES_NEW 独立事务中保存
     * 3. 分批保存（每批超过 1000 条即保存一次）
     *
     * @param calCostLogDys 批价日志 DynamicObject 集合
     * @param pricetype 批价类型
     */
    public static void saveCalCostLogDys(Set<DynamicObject> calCostLogDys,String pricetype) {
        // An empty set returns before any query or transaction is opened.
        if (calCostLogDys.isEmpty()) {
            return;
        }

        // 预加载核算账簿 → 币种映射（按 costaccount 去重批量查询）
        Set<Long> costAccountIds = new HashSet<>(16);
        for (DynamicObject logDy : calCostLogDys) {
            Long costAccountId = logDy.getLong("costaccount");
            // Null and zero account ids are left out, so those logs get no currency.
            if (costAccountId != null && costAccountId != 0L) {
                costAccountIds.add(costAccountId);
            }
        }

        Map<Long, Long> costAccountCurrencyMap = new HashMap<>(16);
        if(!costAccountIds.isEmpty()){
            // One query fetches the currency of all distinct accounts.
            QFilter filter = new QFilter("id", "in", costAccountIds);
            try(DataSet ds = QueryServiceHelper.queryDataSet(CostPriceLogHelper.class.getName(),"cal_bd_costaccount",
                    "id,calpolicy.currency as currency",filter.toArray(),null)){
                while (ds.hasNext()){
                    Row row = ds.next();
                    costAccountCurrencyMap.put(row.getLong("id"), row.getLong("currency"));
                }
            }
        }

        // 为每条日志赋批价类型和币种
        for (DynamicObject logDy : calCostLogDys) {
            // A non-empty pricetype overrides the value on every log; otherwise each log keeps its
            // own.
            if(pricetype!=null && !StringUtils.isEmpty(pricetype)){
                logDy.set("pricetype", pricetype);
            }
            Long costAccountId = logDy.getLong("costaccount");
            Long currencyId = costAccountCurrencyMap.get(costAccountId);
            // Logs whose account has no currency, or currency zero, keep their currency field
            // unchanged.
            if (currencyId != null && currencyId != 0L) {
                logDy.set("currency", currencyId);
            }
        }

        // 在独立事务中分批保存
        try (TXHandle ignore = TX.requiresNew()) {
            List<DynamicObject> batchList = new ArrayList<>(16);
            for (DynamicObject logDy : calCostLogDys) {
                batchList.add(logDy);
                // A batch is saved once it passes 1000 entries, so batches hold 1001 logs; 2500
                // logs are saved as 1001, 1001 and 498 in the set's iteration order.
                if (batchList.size() > 1000) {
                    SaveServiceHelper.save(batchList.toArray(new DynamicObject[0]));
                    batchList = new ArrayList<>(16);
                }
            }
            // Saves the remainder that never reached the threshold.
            if (!batchList.isEmpty()) {
                SaveServiceHelper.save(batchList.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * 查询指定单据分录最近一次批价成功记录的单价来源（pricesource）。
     *
     * @param priceBillId   批价单据主表ID
     * @param priceBillEntryId 批价单据分录ID
     * @param calOrgId      核算组织ID
     * @param materialId    物料ID（可为空，空时不作为筛选条件）
     * @param priceobject   批价对象
     * @return 最近一次成功批价的单价来源字符串（pricesource），无数据返回null
     */
    public static String querySuccessPriceSource(Long priceBillId, Long priceBillEntryId, Long calOrgId,
                                                 Long materialId, String priceobject) {
        // Without both a document id and an entry id, no query runs and null is returned.
        if(priceBillId == null || priceBillId == 0L || priceBillEntryId == null || priceBillEntryId == 0L){
            return null;
        }
        QFilter filter = new QFilter("pricebillid", "=", priceBillId)
                .and("pricebillentryid", "=", priceBillEntryId)
                .and("calorg", "=", calOrgId)
                .and("priceobject", "=", priceobject)
                .and("pricestatus", "=", "su");
        // Material narrows the match only when it is non-null and non-zero.
        if(materialId != null && materialId != 0L){
            filter.and("materiel", "=", materialId);
        }
        try(DataSet ds = QueryServiceHelper.queryDataSet(CostPriceLogHelper.class.getName(),
                "cal_getcostprice_log", "pricesource", filter.toArray(), "pricedatatime desc", 1)){
            if(ds.hasNext()){
                Row row = ds.next();
                return row.getString("pricesource");
            }
        }
        return null;
    }

    /**
     * 开启返工且为返工行时，将最近一次成功批价的单价来源追加到单据类型文本后。
     * <ul>
     *   <li>条件：ctx.enableRework()、queuetype=1 且行为返工行</li>
     *   <li>从批价日志（cal_getcostprice_log）最近一次批价成功记录取 pricesource</li>
     * </ul>
     */
    public static String appendPriceSourceIfRework(AccountTypeContext ctx, LocalRow row, String billtypestr) {
        // Returns the text unchanged unless rework is enabled, the queue type is "1" and the row
        // is a rework row; a null context also returns it unchanged.
        if(ctx==null || !ctx.enableRework() || !"1".equals(row.getQueuetype()) || !row.isIsrework()){
            return billtypestr;
        }
        // 批价对象为 K，按单据主表+分录查询
        String pricesource = querySuccessPriceSource(row.getHeadid(),row.getEntryId(),row.getCalOrgId(),row.getMaterial(),"K");
        if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(pricesource)){
            // For example, "X" with pricesource "P1" becomes "X(P1)"; an empty pricesource leaves
            // the text unchanged.
            billtypestr += "(" + pricesource + ")";
        }
        return billtypestr;
    }
}
