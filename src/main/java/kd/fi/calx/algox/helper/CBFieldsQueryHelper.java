/*
 * Builds, for each entity, the comma-separated select list of calculation fields, standard fields
 * first and configured extension fields after, leaving out fields the entity lacks. The field set
 * is fixed in the constructor; each entity's list is built on first request and kept in a map of
 * this instance.
 */
package kd.fi.calx.algox.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;

/**
 * 核算单据（成本记录、成本调整单、余额等）的核算字段查询串。
 * <p>
 * 核算字段是核算组织和库存维度（库存组织、货主、仓库、批号、项目……），再加上成本计算范围、成本账簿上配置的
 * 扩展维度字段。成本账簿和物料由调用方自己取，不在其中。每个字段按它在实体上的位置取：表头字段直接取，
 * 分录字段取为“分录.字段 as 字段”，所以各实体查出的列名一致、列序一致，可以合并。实体上没有的字段不取。
 * <p>
 * 配置的维度在构造时读一次，同一实例内不再变化。
 */
public class CBFieldsQueryHelper {

    /**
     * 标准核算字段，顺序决定查询列的顺序。
     */
    private static final String[] BASE_CAL_FIELDS = {"calorg", "storageorgunit", "ownertype", "owner", "assist",
            "lot", "warehouse", "location", "invtype", "invstatus", "project", "mversion", "configuredcode",
            "tracknumber", "wbs", "profitcenter"};

    /**
     * 核算字段：标准字段在前，扩展维度字段在后
     */
    private final Set<String> calFields = new LinkedHashSet<>(32);

    /**
     * 配置的分摊依据与核算维度字段
     */
    private final String[] caldimensionAndDivideBasisFields;

    /**
     * 实体 → 核算字段查询串
     */
    private final Map<String, String> entityCalFieldsCache = new HashMap<>(16);

    public CBFieldsQueryHelper() {
        // One read of the configured dimensions feeds both the extension fields and the array
        // returned later.
        Set<String> dims = CommonSettingHelper.getDivideBasisAndCalDimensionFields();
        calFields.addAll(Arrays.asList(BASE_CAL_FIELDS));
        // The linked set drops an extension field that repeats a standard one, which keeps its
        // earlier place.
        calFields.addAll(CommonSettingHelper.getExFieldSet(dims));
        caldimensionAndDivideBasisFields = dims.toArray(new String[0]);
    }

    /**
     * 实体的全部核算字段查询串。
     *
     * @param entityNumber 实体标识，如 cal_costrecord、cal_costrecord_subentity、cal_costadjustbill、cal_balance
     * @return 逗号分隔的查询字段，分录字段带别名
     */
    public String getAllCalFields(String entityNumber) {
        return entityCalFieldsCache.computeIfAbsent(entityNumber, this::buildCalFields);
    }

    /**
     * 成本计算范围、成本账簿上配置的全部分摊依据与核算维度字段（去重）。
     */
    public String[] getCaldimensionAndDivideBasisFields() {
        // A copy, so callers cannot change the held array.
        return caldimensionAndDivideBasisFields.clone();
    }

    private String buildCalFields(String entityNumber) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        StringBuilder select = new StringBuilder();
        for (String field : calFields) {
            String path = getFieldPath(entityType, field);
            if (path == null) {
                continue;
            }
            if (select.length() > 0) {
                select.append(',');
            }
            select.append(path);
        }
        // Empty when the entity has none of the fields.
        return select.toString();
    }

    /**
     * 字段在实体上的查询路径：表头字段为字段名，分录字段为“分录.字段 as 字段”；没有该字段时为 null。
     */
    private static String getFieldPath(MainEntityType entityType, String field) {
        IDataEntityProperty prop = entityType.findProperty(field);
        // A field found on the entity but under an entry falls through to the entry search below.
        if (prop != null && !(prop.getParent() instanceof EntryType)) {
            return field;
        }
        // The first entry in property order that has the field is used; a field lot in an entry
        // named e gives "e.lot as lot".
        for (IDataEntityProperty p : entityType.getProperties()) {
            if (p instanceof ICollectionProperty && ((ICollectionProperty) p).getItemType() instanceof EntryType
                    && ((ICollectionProperty) p).getItemType().findProperty(field) != null) {
                return p.getName() + "." + field + " as " + field;
            }
        }
        return null;
    }
}
