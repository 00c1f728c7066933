/*
 * Writes stop or resume flags for one valuation method to `cal_stopsyncsetting`, one row for each
 * combination of organization, cost account and material. Existing rows are loaded once, indexed
 * by a composite key, updated in place, and saved in a single batch. New rows are created only
 * when stopping. The ids of all saved rows can be collected for the caller.
 */
package kd.fi.calx.algox.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 停止同步调整设置（cal_stopsyncsetting）。
 * <p>
 * 实时计价（移动平均、先进先出）的核算组织在单据审核时同步生成成本调整单。出库核算运行期间要停止这种同步调整，
 * 核算完成后再恢复。设置按 核算组织 + 成本账簿 + 计价方法 + 物料 一行记录是否停止；成本账簿、物料为 0
 * 表示该核算组织下的全部成本账簿、全部物料。
 */
public class StopSyncSettingModifyHelper {

    private static final String ENTITY = "cal_stopsyncsetting";

    /**
     * Zero stands for "all". It replaces null or empty account and material inputs, and `refId`
     * maps a missing reference on a stored row to it, so the two forms meet on the same key.
     */
    private static final Long ALL = 0L;

    /**
     * 停止或恢复同步调整。
     *
     * @param calOrgIds      核算组织id
     * @param costAccountIds 成本账簿id；null 表示核算组织下全部成本账簿
     * @param accountType    计价方法（AccountTypeEnum 的值）
     * @param materialIds    物料id；null 表示全部物料
     * @param settingIds     写入的设置行id会加到此集合中
     * @param isStop         true 停止同步调整，false 恢复
     */
    public void modifySetting(Set<Long> calOrgIds, Set<Long> costAccountIds, String accountType, Set<Long> materialIds,
            Set<Long> settingIds, boolean isStop) {
        if (calOrgIds == null || calOrgIds.isEmpty()) {
            return;
        }
        // A null or empty input collapses to the single key 0, so one all-accounts row is written
        // instead of one row per account.
        Set<Long> accounts = costAccountIds == null || costAccountIds.isEmpty() ? Collections.singleton(ALL) : costAccountIds;
        Set<Long> materials = materialIds == null || materialIds.isEmpty() ? Collections.singleton(ALL) : materialIds;

        // 已有的设置行，按 核算组织#成本账簿#物料 索引
        QFilter filter = new QFilter("calorg", "in", calOrgIds);
        filter.and("accounttype", "=", accountType);
        // Loads every row for these organizations and this method regardless of account or
        // material; the combinations are matched in memory afterwards.
        DynamicObject[] existSettings = BusinessDataServiceHelper.load(ENTITY,
                "id,calorg,costaccount,accounttype,material,isstop,modifier,modifytime", filter.toArray());
        Map<String, DynamicObject> settingMap = new HashMap<>(existSettings.length * 2 + 1);
        for (DynamicObject setting : existSettings) {
            // If two stored rows share a key, the later one overwrites the earlier in the map and
            // only it is updated.
            settingMap.put(key(refId(setting, "calorg"), refId(setting, "costaccount"), refId(setting, "material")), setting);
        }

        Long userId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        List<DynamicObject> saveSettings = new ArrayList<>(16);
        // For example, two organizations, null accounts and materials {5, 6} give four keys:
        // o1#0#5, o1#0#6, o2#0#5 and o2#0#6.
        for (Long calOrgId : calOrgIds) {
            for (Long costAccountId : accounts) {
                for (Long materialId : materials) {
                    DynamicObject setting = settingMap.get(key(calOrgId, costAccountId, materialId));
                    if (setting == null) {
                        // Nothing to restore for a setting that was never stopped.
                        if (!isStop) {
                            continue;
                        }
                        setting = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                        setting.set("calorg_id", calOrgId);
                        setting.set("costaccount_id", costAccountId);
                        setting.set("accounttype", accountType);
                        setting.set("material_id", materialId);
                    }
                    // Rows that are found are saved even when `isstop` already holds the requested
                    // value, so `modifier` and `modifytime` are refreshed on every call.
                    setting.set("isstop", isStop);
                    setting.set("modifier_id", userId);
                    setting.set("modifytime", now);
                    saveSettings.add(setting);
                }
            }
        }
        if (saveSettings.isEmpty()) {
            return;
        }
        SaveServiceHelper.save(saveSettings.toArray(new DynamicObject[0]));
        // `settingIds` is filled only after the save, and it receives both updated and newly
        // created rows.
        if (settingIds != null) {
            for (DynamicObject setting : saveSettings) {
                settingIds.add(Long.valueOf(setting.getPkValue().toString()));
            }
        }
    }

    /**
     * Composite key in the form organization#account#material, built from each `Long`'s string
     * form.
     */
    private static String key(Long calOrgId, Long costAccountId, Long materialId) {
        return calOrgId + "#" + costAccountId + "#" + materialId;
    }

    /**
     * Reads the reference's "_id" column and turns its text into a `Long`.
     */
    private static Long refId(DynamicObject setting, String property) {
        Object id = setting.get(property + "_id");
        return id == null ? ALL : Long.valueOf(id.toString());
    }
}
