/*
 * Supplies the extension fields configured in the common settings, and turns field lists into
 * query select strings against a bill's metadata. An instance copies the configured set once in
 * its constructor and filters it per bill in getEntityExInfos. getSelectFieldsStr is static and
 * works on any comma separated field list.
 */
package kd.fi.calx.algox.diff.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.calx.algox.diff.EntityExInfo;
import kd.fi.calx.algox.helper.CommonSettingHelper;

/**
 * 扩展字段帮助类：取公共设置中的扩展字段，以及按单据元数据拼接查询字段。
 */
public class ExFieldHelper {

    /**
     * 公共设置中配置的扩展字段
     */
    private final List<String> exFieldSet;

    public ExFieldHelper() {
        Set<String> exFields = CommonSettingHelper.getExFieldSet();
        // A null setting gives an empty list, so callers can iterate without a null check; the
        // order is that of the set returned.
        this.exFieldSet = exFields == null ? new ArrayList<>(0) : new ArrayList<>(exFields);
    }

    /**
     * 扩展字段标识
     */
    public List<String> getExFieldSet() {
        return exFieldSet;
    }

    /**
     * 单据分录上存在的扩展字段：属性标识及数据库字段名，顺序与扩展字段一致。
     * Only fields that sit on an entry of the bill are returned, because the callers append them to
     * the entry rows and the entry insert.
     *
     * @param entityNumber 单据标识
     * @return 扩展字段信息
     */
    public List<EntityExInfo> getEntityExInfos(String entityNumber) {
        List<EntityExInfo> entityExInfos = new ArrayList<>(exFieldSet.size());
        // No configured fields means no metadata lookup at all.
        if (exFieldSet.isEmpty()) {
            return entityExInfos;
        }
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        for (String exField : exFieldSet) {
            IDataEntityProperty property = entityType.findProperty(exField);
            // A field the bill does not know, or one on the header, is dropped, so the result can
            // be shorter than the configured list.
            if (property == null || !(property.getParent() instanceof EntryType)) {
                continue;
            }
            entityExInfos.add(new EntityExInfo(property.getName(), property.getAlias()));
        }
        return entityExInfos;
    }

    /**
     * 按单据元数据拼接维度字段的查询串，字段别名为前缀加字段名。
     * An entry field is qualified with its entry name, so "material,lot" on a bill whose entry is
     * "entryentity" gives "entryentity.material as material,entryentity.lot as lot". A header field,
     * or a field the metadata does not know, is selected by its own name.
     *
     * @param entityNumber 单据标识
     * @param dims         维度字段，逗号分隔
     * @param prefix       别名前缀
     * @return 查询字段，逗号分隔，无首尾逗号
     */
    public static String getSelectFieldsStr(String entityNumber, String dims, String prefix) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        StringBuilder selectFields = new StringBuilder();
        for (String dim : dims.split(",")) {
            // Blank items from doubled or trailing commas are skipped, so "a,,b," yields only a
            // and b.
            if (dim.trim().isEmpty()) {
                continue;
            }
            // The separator is written before a field only once another field is present, which
            // keeps leading and trailing commas out.
            if (selectFields.length() > 0) {
                selectFields.append(',');
            }
            // Without metadata, or for an unknown field, the field falls back to its bare name.
            IDataEntityProperty property = entityType == null ? null : entityType.findProperty(dim);
            IDataEntityType parentType = property == null ? null : property.getParent();
            if (parentType instanceof EntryType) {
                selectFields.append(parentType.getName()).append('.');
            }
            // With prefix b_, the field material on entry entryentity gives entryentity.material
            // as b_material.
            selectFields.append(dim).append(" as ").append(prefix).append(dim);
        }
        return selectFields.toString();
    }
}
