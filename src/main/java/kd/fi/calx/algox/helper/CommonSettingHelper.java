/*
 * Reads settings shared across the calculation. cal_commonsetting gives the business types that
 * skip balance updates and the fallback out-bound cost adjustment bill type. Enabled calculation
 * ranges and cost accounts give comma-separated dimension and divide-basis field names. addFields
 * parses those strings into ordered sets, getDivideBasisAndCalDimensionFields merges them, and
 * getExFieldSet removes the standard fields. setExFieldValue then copies the remaining fields from
 * a source entry to a target entry, finding each field on the header or on an entry through
 * findProperty. Every public getter queries the database on each call.
 */
package kd.fi.calx.algox.helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核算公共设置。
 * <ul>
 * <li>核算通用设置（cal_commonsetting）：不更新余额的业务类型、默认的出库成本调整单单据类型；</li>
 * <li>成本计算范围（cal_bd_calrange）与成本账簿（cal_bd_costaccount）上配置的分摊依据、核算维度字段；</li>
 * <li>扩展维度字段：配置的分摊依据、核算维度中不属于标准维度的字段，生成单据时按字段名从源单带到新单。</li>
 * </ul>
 */
public class CommonSettingHelper {

    private static final String COMMON_SETTING = "cal_commonsetting";

    /**
     * 标准维度字段。单据生成时已逐个赋值，不属于扩展字段。
     */
    private static final List<String> STANDARD_DIM_FIELDS = Arrays.asList("calorg", "costaccount", "material",
            "storageorgunit", "ownertype", "owner", "assist", "lot", "warehouse", "location", "invtype", "invstatus",
            "project", "mversion", "configuredcode", "tracknumber", "wbs", "profitcenter", "calrange", "caldimension");

    private CommonSettingHelper() {
    }

    /**
     * 不更新余额的业务类型。这些业务类型的单据不参与期初余额与出库核算。
     *
     * @return 业务类型id，未设置时为空集合
     */
    public static Set<Long> getNotUpdBalBizType() {
        // Null and 0 ids are skipped, so the result holds only nonzero ids.
        Set<Long> bizTypeIds = new HashSet<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(CommonSettingHelper.class.getName(), COMMON_SETTING,
                "notupdbalbiztype.fbasedataid as biztype", null, null)) {
            for (Row row : dataSet) {
                Long bizTypeId = row.getLong("biztype");
                if (bizTypeId != null && bizTypeId != 0L) {
                    bizTypeIds.add(bizTypeId);
                }
            }
        }
        return bizTypeIds;
    }

    /**
     * 通用的出库成本调整单单据类型，核算组织未设置应用参数时使用。
     *
     * @return 单据类型；未设置时为 null
     */
    public static DynamicObject getCostAdjustOutBillType() {
        // Every setting record is loaded, and the first one that has a bill type wins; with
        // several such records, the load order decides.
        DynamicObject[] settings = BusinessDataServiceHelper.load(COMMON_SETTING, "id,costadjustoutbilltype", null);
        for (DynamicObject setting : settings) {
            DynamicObject billType = setting.getDynamicObject("costadjustoutbilltype");
            if (billType != null) {
                return billType;
            }
        }
        return null;
    }

    /**
     * 启用的成本计算范围所用的全部核算维度字段（影响匹配因素）。
     *
     * @return 逗号分隔、去重的字段名
     */
    public static String getCalDimensionStr() {
        // LinkedHashSet keeps first-seen order and drops duplicates across ranges, so "lot,owner"
        // and "owner,project" give "lot,owner,project".
        Set<String> fields = new LinkedHashSet<>(16);
        QFilter filter = new QFilter("enable", "=", Boolean.TRUE);
        addFields(fields, "cal_bd_calrange", "caldimension.caldimension as dims", filter);
        return String.join(",", fields);
    }

    /**
     * 成本账簿与启用的成本计算范围所用的全部分摊依据字段。
     *
     * @return 逗号分隔、去重的字段名
     */
    public static String getDivideBasisStr() {
        // Cost account fields come first, then range fields that are not already present.
        Set<String> fields = new LinkedHashSet<>(16);
        addFields(fields, "cal_bd_costaccount", "dividebasis.dividebasis as dims", new QFilter("enable", "=", Boolean.TRUE));
        addFields(fields, "cal_bd_calrange", "dividebasis.dividebasis as dims", new QFilter("enable", "=", Boolean.TRUE));
        return String.join(",", fields);
    }

    /**
     * 配置的全部分摊依据与核算维度字段（去重，分摊依据在前）。
     */
    public static Set<String> getDivideBasisAndCalDimensionFields() {
        Set<String> fields = new LinkedHashSet<>(16);
        // Both strings are split again because the getters join with commas; an empty string
        // splits to one blank name, which is dropped, so no settings gives an empty set.
        for (String dims : new String[] {getDivideBasisStr(), getCalDimensionStr()}) {
            for (String field : dims.split(",")) {
                String name = field.trim();
                if (!name.isEmpty()) {
                    fields.add(name);
                }
            }
        }
        return fields;
    }

    /**
     * 扩展维度字段：配置的分摊依据和核算维度中不属于标准维度的字段。
     */
    public static Set<String> getExFieldSet() {
        return getExFieldSet(getDivideBasisAndCalDimensionFields());
    }

    /**
     * 维度字段中不属于标准维度的字段，顺序不变。
     *
     * @param dimFields {@link #getDivideBasisAndCalDimensionFields()} 取得的字段
     */
    public static Set<String> getExFieldSet(Set<String> dimFields) {
        // Works on a copy so the caller's set stays unchanged, and removal keeps the order of what
        // remains.
        Set<String> exFields = new LinkedHashSet<>(dimFields);
        exFields.removeAll(STANDARD_DIM_FIELDS);
        return exFields;
    }

    /**
     * 把源单分录上的扩展维度字段值带到目标单分录上。
     *
     * @see #setExFieldValue(Set, MainEntityType, MainEntityType, DynamicObject, DynamicObject)
     */
    public static void setExFieldValue(MainEntityType targetType, MainEntityType srcType, DynamicObject targetEntry,
            DynamicObject srcEntry) {
        // Recomputes the field set, with its queries, on every call; when handling many entries,
        // pass a precomputed set to the other overload.
        setExFieldValue(getExFieldSet(), targetType, srcType, targetEntry, srcEntry);
    }

    /**
     * 把源单上的扩展维度字段值带到目标单上。字段可以在表头也可以在分录上：表头字段从分录所属的单据上读或写。
     * 源单或目标单没有的字段跳过。
     *
     * @param exFieldSet  扩展字段
     * @param targetType  目标单实体
     * @param srcType     源单实体
     * @param targetEntry 目标单分录
     * @param srcEntry    源单分录
     */
    public static void setExFieldValue(Set<String> exFieldSet, MainEntityType targetType, MainEntityType srcType,
            DynamicObject targetEntry, DynamicObject srcEntry) {
        if (exFieldSet == null || exFieldSet.isEmpty() || targetEntry == null || srcEntry == null) {
            return;
        }
        for (String field : exFieldSet) {
            // A field must exist on both entities; otherwise it is skipped instead of failing.
            IDataEntityProperty srcProp = findProperty(srcType, field);
            IDataEntityProperty targetProp = findProperty(targetType, field);
            if (srcProp == null || targetProp == null) {
                continue;
            }
            // Header fields are read from and written to the parent bill of the entry; if that
            // parent is null, the field is skipped.
            DynamicObject src = srcProp.getParent() instanceof EntryType ? srcEntry : srcEntry.getParent();
            DynamicObject target = targetProp.getParent() instanceof EntryType ? targetEntry : targetEntry.getParent();
            if (src == null || target == null) {
                continue;
            }
            // The value is read and written under the same field name, so the name must match on
            // both entities.
            target.set(field, src.get(field));
        }
    }

    /**
     * 在表头和单据体上找字段。
     */
    private static IDataEntityProperty findProperty(MainEntityType type, String field) {
        // Header fields are checked first; only then is each entry collection searched in property
        // order, and the first entry type that has the field wins.
        IDataEntityProperty prop = type.findProperty(field);
        if (prop != null) {
            return prop;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            // Only collections whose item type is an EntryType are searched; other collection
            // properties are ignored.
            if (p instanceof ICollectionProperty && ((ICollectionProperty) p).getItemType() instanceof EntryType) {
                IDataEntityProperty entryProp = ((ICollectionProperty) p).getItemType().findProperty(field);
                if (entryProp != null) {
                    return entryProp;
                }
            }
        }
        return null;
    }

    /**
     * 读出配置的维度字段串（逗号分隔）并拆成字段名加入集合。
     */
    private static void addFields(Set<String> fields, String entity, String select, QFilter filter) {
        // Each returned row carries one comma-separated string under the alias dims; null strings
        // are skipped and names are trimmed.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(CommonSettingHelper.class.getName(), entity, select,
                filter.toArray(), null)) {
            for (Row row : dataSet) {
                String dims = row.getString("dims");
                if (dims == null) {
                    continue;
                }
                for (String field : dims.split(",")) {
                    String name = field.trim();
                    if (!name.isEmpty()) {
                        fields.add(name);
                    }
                }
            }
        }
    }
}
