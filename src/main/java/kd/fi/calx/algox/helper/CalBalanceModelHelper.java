/*
 * Chooses between the two balance entities from a calculation parameter and lists the dimension
 * fields of the new balance. getDimFields and getDimField build the list anew on each call from a
 * fresh CBFieldsQueryHelper, which reads the configured dimensions again.
 */
package kd.fi.calx.algox.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;

/**
 * 余额模型。
 * <p>
 * 新余额模型的存货核算余额是 cal_bal（按成本要素、成本子要素分行，数量、成本字段为 baseqty_bal、actualcost_bal），
 * 旧模型是 cal_balance。用哪种由核算参数（cal_dbparam）决定，未设置时为新模型。
 * <p>
 * 新余额的维度是成本账簿、物料，加上核算字段中除核算组织以外、余额上也有的字段；核算组织随成本账簿确定。
 */
public class CalBalanceModelHelper {

    /**
     * 新余额模型的参数键
     */
    private static final String BALANCE_NEWMODEL = "balance_newmodel";

    private static final String NEW_BALANCE = "cal_bal";

    private static final String OLD_BALANCE = "cal_balance";

    private static final String COST_ELEMENT_FIELDS = "costelement,costsubelement";

    private CalBalanceModelHelper() {
    }

    /**
     * 是否新余额模型
     */
    public static boolean isNewBalance() {
        String value = CalDbParamServiceHelper.getString(BALANCE_NEWMODEL, null);
        // Only an unset or blank value means the new model; any other text that is not "true" in
        // any case selects the old one.
        return value == null || value.trim().isEmpty() || Boolean.parseBoolean(value.trim());
    }

    /**
     * 当前余额模型的余额实体。
     *
     * @param entityNumber true 返回实体标识，false 返回实体的物理表名
     */
    public static String getBalanceEntityName(boolean entityNumber) {
        String entity = isNewBalance() ? NEW_BALANCE : OLD_BALANCE;
        if (entityNumber) {
            return entity;
        }
        // The alias of the entity metadata serves as the table name.
        return EntityMetadataCache.getDataEntityType(entity).getAlias();
    }

    /**
     * 新余额的维度字段：成本账簿在前，其后是 {@link #getDimField()}。
     *
     * @param withCostElement 是否带上成本要素、成本子要素
     * @return 逗号分隔的字段名
     */
    public static String getDimFields(boolean withCostElement) {
        // costaccount always leads, and the cost element fields come last when asked for.
        StringBuilder fields = new StringBuilder("costaccount");
        for (String field : getDimField()) {
            fields.append(',').append(field);
        }
        if (withCostElement) {
            fields.append(',').append(COST_ELEMENT_FIELDS);
        }
        return fields.toString();
    }

    /**
     * 新余额中成本账簿以外的维度字段：物料，加上核算字段中除核算组织以外、余额实体上有的字段。
     */
    public static List<String> getDimField() {
        List<String> dimFields = new ArrayList<>(32);
        dimFields.add("material");
        String calFields = new CBFieldsQueryHelper().getAllCalFields(NEW_BALANCE);
        // Example: "calorg,lot,e.lot2 as lot2" yields material, lot, lot2; calorg is left out,
        // repeats are dropped, and an empty list leaves only material.
        for (String select : calFields.split(",")) {
            String field = select.trim();
            // cal_bal keeps its dimensions on the header, but an aliased entry path is read by its alias.
            int asIndex = field.toLowerCase().lastIndexOf(" as ");
            // Lowercasing lets " AS " match too; the alias after it is kept.
            if (asIndex >= 0) {
                field = field.substring(asIndex + 4).trim();
            }
            if (!field.isEmpty() && !"calorg".equals(field) && !dimFields.contains(field)) {
                dimFields.add(field);
            }
        }
        return dimFields;
    }
}
