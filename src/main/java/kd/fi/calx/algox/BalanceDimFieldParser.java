/*
 * Builds the ordered set of balance dimension fields from the current balance model once per
 * instance, trimmed and lower-cased, and turns that set into a select-field string for a given
 * bill entity. Only the constructor reads the balance model, so a parser reflects the model as it
 * was when it was created. getDetailDimFields reads entity metadata on every call and decides for
 * each dimension whether to take it from the bill head or from the named entry.
 */
package kd.fi.calx.algox;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.fi.calx.algox.helper.CalBalanceModelHelper;

/**
 * 解析余额（结存）模型的维度字段，并拼出从单据取这些维度的查询字段。
 * <p>
 * 维度取自当前余额模型（CalBalanceModelHelper.getDimField），去掉核算组织、核算范围和期间：
 * 调用方在结存查询、分组和关联时另行追加这三个字段，维度里再带上会出现重复字段。
 */
public class BalanceDimFieldParser {

    /**
     * Names are checked against this set only after they are trimmed and lower-cased, so its
     * entries must stay lower-case.
     */
    private static final Set<String> NOT_DIM_FIELDS = new LinkedHashSet<>(4);

    static {
        NOT_DIM_FIELDS.add("calorg");
        NOT_DIM_FIELDS.add("calrange");
        NOT_DIM_FIELDS.add("period");
    }

    private final Set<String> dimFields;

    public BalanceDimFieldParser() {
        Collection<String> balanceDims = CalBalanceModelHelper.getDimField();
        Set<String> fields = new LinkedHashSet<>(16);
        if (balanceDims != null) {
            for (String field : balanceDims) {
                if (StringUtils.isEmpty(field)) {
                    continue;
                }
                // Because the name is normalized before the exclusion check, " CalOrg " is still
                // dropped; names that differ only in case collapse into the first occurrence.
                String name = field.trim().toLowerCase();
                if (!name.isEmpty() && !NOT_DIM_FIELDS.contains(name)) {
                    fields.add(name);
                }
            }
        }
        // The set is read-only, so callers of getDimFields cannot change the set that later select
        // strings are built from.
        this.dimFields = Collections.unmodifiableSet(fields);
    }

    /**
     * @return 余额维度字段，按余额模型中的顺序
     */
    public Set<String> getDimFields() {
        return dimFields;
    }

    /**
     * 成本调整单（cal_costadjust_subentity）分录上的维度查询字段。
     *
     * @see #getDetailDimFields(String, String)
     */
    public String getCostAdjustFields() {
        return getDetailDimFields("cal_costadjust_subentity", "entryentity");
    }

    /**
     * 从单据取维度的查询字段，形如 "costaccount as costaccount,entryentity.material as material,"。
     * <p>
     * 单据头上有的维度直接取单据头字段，其余的取分录字段；每个字段后都带逗号，调用方直接在后面追加其他字段。
     *
     * @param entityName 单据实体
     * @param entryName  分录标识
     * @return 维度查询字段；没有维度时为空串
     */
    public String getDetailDimFields(String entityName, String entryName) {
        MainEntityType headType = EntityMetadataCache.getDataEntityType(entityName);
        StringBuilder select = new StringBuilder();
        for (String dimField : dimFields) {
            if (isHeadField(headType, entryName, dimField)) {
                select.append(dimField);
            } else {
                select.append(entryName).append('.').append(dimField);
            }
            // Aliasing every field to the bare dimension name gives the same result column whether
            // the value comes from the head or the entry, e.g. entryentity.material as material.
            select.append(" as ").append(dimField).append(',');
        }
        return select.toString();
    }

    /**
     * 维度在单据头上且不在分录上时取单据头字段。
     */
    private boolean isHeadField(MainEntityType headType, String entryName, String field) {
        // If the entity is unknown or the field is not on the head, the field is read from the
        // entry.
        if (headType == null || headType.findProperty(field) == null) {
            return false;
        }
        IDataEntityProperty entryProp = headType.findProperty(entryName);
        if (entryProp instanceof ICollectionProperty) {
            DynamicObjectType entryType = ((ICollectionProperty) entryProp).getItemType();
            // A field that is on both the head and the entry is read from the entry; if entryName
            // is not a collection property, the head field is used.
            return entryType == null || entryType.findProperty(field) == null;
        }
        return true;
    }
}
