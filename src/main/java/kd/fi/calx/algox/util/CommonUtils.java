/*
 * Shared helpers for cost calculation: the database route for direct SQL, the full log text of an
 * exception, a fixed-length digest key for long text, and the query path of a field in an entity.
 * The field path search walks the entity's property tree recursively through its entry
 * collections.
 */
package kd.fi.calx.algox.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.util.ExceptionUtils;

/**
 * 核算公共工具
 */
public class CommonUtils {

    /**
     * 存货核算数据库路由
     */
    private static final String CAL_DB_ROUTE = "cal";

    private CommonUtils() {
    }

    /**
     * 存货核算库的路由，直接执行 SQL 时使用
     */
    public static DBRoute getCalDBRouteKey() {
        // Builds a new route object on every call.
        return new DBRoute(CAL_DB_ROUTE);
    }

    /**
     * 异常的日志信息：异常消息及完整堆栈，用于写入进度和任务的错误信息
     */
    public static String getLogMessage(Throwable e) {
        return ExceptionUtils.getExceptionStackTraceMessage(e);
    }

    /**
     * 文本的 SHA-256 摘要，以 Base64 表示。
     *
     * Used to turn a long cost domain key into a short key of fixed length (44 characters). The
     * text is read as UTF-8, so equal texts always give equal keys.
     */
    public static String getSHA256Base64Str(String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // A null str throws NullPointerException here. SHA-256 must be present on every Java
            // platform, so the catch below should not be reached.
            byte[] hash = digest.digest(str.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 字段在实体中的查询路径。
     *
     * A field of the head is returned as it is; a field of an entry is prefixed with the entry's
     * name, and a field of a sub-entry with both names. For example, the cost record's billno gives
     * "billno" and its material gives "entry.material". A field not found anywhere is returned
     * unchanged.
     *
     * @param entityName 实体编码
     * @param fieldName  字段名
     * @return 查询路径
     */
    public static String getFieldPath(String entityName, String fieldName) {
        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType(entityName);
        String path = findFieldPath(entityType, fieldName);
        return path == null ? fieldName : path;
    }

    private static String findFieldPath(DynamicObjectType type, String fieldName) {
        IDataEntityProperty property = type.findProperty(fieldName);
        // A collection property with that name is an entry, not a field, so the search continues
        // into the entries.
        if (property != null && !(property instanceof ICollectionProperty)) {
            return fieldName;
        }
        // The search is depth-first in property order: the first entry or sub-entry that holds the
        // field wins, so a name used in two entries resolves to the earlier one.
        for (IDataEntityProperty entryProperty : type.getProperties()) {
            if (!(entryProperty instanceof ICollectionProperty)) {
                continue;
            }
            DynamicObjectType itemType = ((ICollectionProperty) entryProperty).getItemType();
            String path = findFieldPath(itemType, fieldName);
            if (path != null) {
                // Each level of nesting puts its entry name in front, giving entry.subentry.field.
                return entryProperty.getName() + "." + path;
            }
        }
        // Null tells getFieldPath to fall back to the bare field name.
        return null;
    }
}
