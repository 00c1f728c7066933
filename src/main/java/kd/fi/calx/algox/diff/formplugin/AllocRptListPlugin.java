/*
 * Drives the list of difference carry-forward results, choosing the filter defaults and the rows
 * shown from either the wizard's parameters or the user's later filter choices. When the list is
 * opened from the wizard, initialize marks the page as a first load. On that first load,
 * filterContainerInit fills the org and cost account defaults from the wizard entries; on later
 * loads it takes them from the cached org list. filterContainerSearchClick caches newly chosen
 * orgs, drops the cost account filter and re-runs filterContainerInit with the saved init args, so
 * the container must be initialised before any search. The page cache keys isFirst, isChange,
 * calorg and costaccount carry state between these events, and setFilter and the cost account F7
 * read them as well.
 */
package kd.fi.calx.algox.diff.formplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.diff.DiffAllocParamterEntry;

/**
 * 差异结转单入口表单插件。
 * 根据差异结转向导内容，刷新差异结转单列表，包括过滤、查询等操作。
 */
public class AllocRptListPlugin extends AbstractListPlugin {

    /**
     * Set by filterContainerInit and reused by filterContainerSearchClick to rebuild the filter
     * columns; it stays null until the container has been initialised once.
     */
    private FilterContainerInitArgs filterContainerInitArgs;

    @Override
    public void initialize() {
        super.initialize();
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // The custom param is compared with the string "true"; only then is isFirst cached, and
        // filterContainerInit and setFilter both branch on that value.
        if (Boolean.TRUE.toString().equals(listShowParameter.getCustomParam("isFromRrd"))) {
            this.getPageCache().put("isFirst", Boolean.TRUE.toString());
        }
    }

    /**
     * 过滤条件初始化事件
     * 根据第一页的参数，设置核算组织和成本账簿的初始值
     */
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Fetched once here so that wizard entries for orgs the user cannot access are skipped
        // below.
        List<Long> hasPermOrgIds = getAllPermOrgs();
        List<Object> orgIds = new ArrayList<>(16);
        List<Object> costAccount = new ArrayList<>(16);

        // 不是第一次加载的判断 不是从分录选择的判断
        if (!(Boolean.TRUE.toString().equals(this.getPageCache().get("isFirst"))
            && !Boolean.TRUE.toString().equals(this.getPageCache().get("isChange")))) {
            // This branch runs unless this is the wizard's first load and no search has set
            // isChange yet, so the orgs come from the cached calorg JSON.
            String calorgId = this.getPageCache().get("calorg");
            // A missing cache or a list holding one blank string means no org was chosen, so every
            // permitted org is used as a string, e.g. permitted [101, 102] gives ["101", "102"].
            if (calorgId == null || "[\"\"]".equals(calorgId)) {
                for (Long orgId : getAllPermOrgs()) {
                    orgIds.add(String.valueOf(orgId));
                }
            } else {
                // Entries may be strings or numbers, because a search click caches the raw filter
                // values or the Long ids from getAllPermOrgs.
                orgIds = SerializationUtils.fromJsonString(calorgId, List.class);
            }
        }else{
            ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
            String param = (String) listShowParameter.getCustomParam("param");
            DiffAllocParamter allocParam = SerializationUtils.fromJsonString(param, DiffAllocParamter.class);
            // Each permitted wizard entry adds its org and cost account at the same position in
            // the two lists, so an org with two entries appears twice.
            for (Map.Entry<String, DiffAllocParamterEntry> entry : allocParam.getEntityEntry().entrySet()) {
                // 过滤出用户有权限的核算组织中
                if (hasPermOrgIds.contains(entry.getValue().getCalOrgId())) {
                    orgIds.add(String.valueOf(entry.getValue().getCalOrgId()));
                    costAccount.add(String.valueOf(entry.getValue().getCostAccountId()));
                    // The cache is rewritten after each accepted entry and ends up holding the
                    // whole list; if no entry is permitted, calorg is not written.
                    this.getPageCache().put("calorg", SerializationUtils.toJsonString(orgIds));
                }
            }
        }

        this.filterContainerInitArgs = args;
        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        // Columns are visited from last to first, and only the cost account and org columns are
        // changed.
        for (int i = (filterColumns.size() - 1); i >= 0; i--) {
            FilterColumn filterColumn = filterColumns.get(i);
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            if ("costaccount.name".equals(commonFilterColumn.getFieldName())) {
                // Replacing the list here means an org column visited later sees this fallback org
                // rather than an empty list.
                if (orgIds.isEmpty()) {
                    orgIds = new ArrayList<>(1);
                    orgIds.add(RequestContext.getOrCreate().getOrgId());
                }
                // 根据选择的组织查成本账簿
                resetCostAccount(commonFilterColumn, orgIds, costAccount);
            } else if ("calorg.name".equals(commonFilterColumn.getFieldName())) {
                // The org filter becomes multi-select, and its old defaults are cleared before the
                // new org list is applied.
                commonFilterColumn.setMulti(true);
                commonFilterColumn.getDefaultValues().clear();
                if (orgIds.isEmpty()) {
                    commonFilterColumn.setDefaultValue(String.valueOf(RequestContext.getOrCreate().getOrgId()));
                } else {
                    commonFilterColumn.setDefaultValues(orgIds);
                }

            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
        super.filterContainerSearchClick(e);

        // From now on filterContainerInit reads the cache instead of the wizard parameters, and
        // setFilter takes its other branch.
        this.getPageCache().put("isChange", Boolean.TRUE.toString());
        Map<String, List<Map<String, List<Object>>>> filterValues = e.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
        if (customfilter == null || customfilter.isEmpty()) {
            return;
        }
        // Only the first field name of the current common filter is checked, so the rebuild runs
        // only when the org filter was the one changed.
        Map<String, List<Object>> map = e.getSearchClickEvent().getCurrentCommonFilter();
        List<Object> names = map.get("FieldName");
        if (String.format("%s.id", "calorg").equals(names.get(0) + "")) {
            List<Object> vals = map.get("Value");
            // An empty selection caches every permitted org id as a number, which the F7 and init
            // code parse back.
            if (vals != null && vals.size() >= 1) {
                this.getPageCache().put("calorg", SerializationUtils.toJsonString(vals));
            } else {
                this.getPageCache().put("calorg", SerializationUtils.toJsonString(getAllPermOrgs()));
            }
            // 清空成本账簿
            this.getPageCache().remove("costaccount");
            // The stale cost account filter is removed before the columns are rebuilt, and init
            // then reloads the accounts for the new orgs from the cache.
            AllocRptListPlugin.deleteCustomFilter(e, "costaccount.id");
            this.filterContainerInit(this.filterContainerInitArgs);
        }
    }

    /**
     * 移除指定的过滤field
     */
    public static void deleteCustomFilter(FilterContainerSearchClickArgs args, String filterField) {
        // 判断移除的过滤条件不能为空
        if (StringUtils.isBlank(filterField)) {
            // With a blank field name there is nothing to match, so the filter values are left
            // untouched.
            return;
        }
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        List customFilters = filterValues.get("customfilter");

        if (customFilters != null) {
            // Scanning from the end makes removal by index safe; only the last entry whose
            // FieldName list contains the field is removed, and the loop then stops.
            for (int i = customFilters.size() - 1; i >= 0; i--) {
                Map filterMap = (Map) customFilters.get(i);

                if (((List) filterMap.get("FieldName")).contains(filterField)) {
                    customFilters.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * 根据选择的核算组织，查询成本账簿，更新过滤条件中的成本账簿下拉值
     */
    private void resetCostAccount(CommonFilterColumn commonFilterColumn, List<Object> orgIds, List<Object> costAccount) {
        // Old options are cleared first, so if the query finds no account the column is left with
        // no options and keeps its old defaults.
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        List<ComboItem> comboItems = getCostAccountComboItemListBy(orgIds);
        if (comboItems == null || comboItems.isEmpty()) {
            return;
        }
        commonFilterColumn.setComboItems(comboItems);
        ComboItem item = comboItems.get(0);
        // The defaults are the wizard's cost accounts, which are empty on loads that do not come
        // from the wizard, while the cache gets the first option, which is the main account by the
        // query order.
        commonFilterColumn.setDefaultValues(costAccount);
        this.getPageCache().put("costaccount", (String) item.getValue());
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);

        // 根据选择的核算组织，过滤成本账簿
        if (!"costaccount.id".equals(args.getFieldName())) {
            return;
        }

        // The blank-cache rule matches filterContainerInit, so an unset org filter limits the F7
        // to all permitted orgs.
        List<Long> orgIds = new ArrayList<>(16);
        String calOrgId = this.getPageCache().get("calorg");
        if (calOrgId == null || "[\"\"]".equals(calOrgId)) {
            orgIds.addAll(getAllPermOrgs());
        } else {
            // 缓存中的组织可能是字符串或数字
            List<Object> orgIdList = SerializationUtils.fromJsonString(calOrgId, List.class);
            for (Object id : orgIdList){
                // Going through String accepts both forms, e.g. "101" and 101 both become 101L.
                orgIds.add(Long.valueOf(String.valueOf(id)));
            }
        }

        QFilter filter = new QFilter("calorg", "in", orgIds);
        args.addCustomQFilter(filter);
    }

    /**
     * 根据核算组织查询成本账簿下拉选项
     */
    private List<ComboItem> getCostAccountComboItemListBy(List<Object> orgIds) {
        QFilter filter;
        // Ids are converted to Long for the IN filter; an empty list falls back to calorg > 0,
        // which puts no limit on the org.
        if (!orgIds.isEmpty()) {
            List<Long> orgIdsLong = new ArrayList<>(orgIds.size());
            for (Object orgid : orgIds) {
                orgIdsLong.add(Long.valueOf(orgid.toString()));
            }
            filter = new QFilter("calorg", "in", orgIdsLong);
        } else {
            filter = new QFilter("calorg", ">", 0L);
        }

        // Only enabled accounts with status "C" are offered, listed main accounts first and then
        // by number.
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter statusFilter = new QFilter("status", "=", "C");
        DynamicObjectCollection ccs = QueryServiceHelper.query("cal_bd_costaccount", "id,name",
                new QFilter[]{filter, statusFilter, enableFilter}, "ismainaccount desc,number asc");

        // Returns null rather than an empty list; resetCostAccount checks for both.
        if (CollectionUtils.isEmpty(ccs)) {
            return null;
        }

        List<ComboItem> acctItems = new ArrayList<>();
        ccs.forEach(cc -> {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(cc.getString("name")));
            item.setValue(cc.getString("id"));

            // Duplicate items are skipped according to ComboItem's equals.
            if (!acctItems.contains(item)) {
                acctItems.add(item);
            }
        });

        return acctItems;
    }

    /**
     * 第一次请求列表数据，并且过滤条件未修改过
     */
    @Override
    public void setFilter(SetFilterEvent e) {

        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // Lists not opened from the wizard keep their normal filters.
        if (!Boolean.TRUE.toString().equals(listShowParameter.getCustomParam("isFromRrd"))) {
            return;
        }
        // After a search on a wizard-opened list the first QFilter is dropped; before any search
        // the custom QFilters are cleared instead.
        if (Boolean.TRUE.toString().equals(this.getPageCache().get("isFirst"))
            && Boolean.TRUE.toString().equals(this.getPageCache().get("isChange"))) {
            e.getQFilters().remove(0);
        } else {
            e.setCustomQFilters(new ArrayList<>());
        }
    }

    /**
     * 获取当前用户有差异结转向导权限的核算组织Ids
     *
     * @return 当前用户拥有的权限核算组织Ids
     */
    private List<Long> getAllPermOrgs() {
        // Org permission is checked against the calx_diffallocwizard form of the cal app for the
        // current user.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String appInnerId = AppMetadataCache.getAppInfo("cal").getId();

        HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(
            userId,
            appInnerId,
            "calx_diffallocwizard",
            "0EMT+DL/XQ19");

        // A user with all-org permission gets the org list from getUserOrgs instead of an explicit
        // permitted list.
        if (!rs.hasAllOrgPerm()) {
            return rs.getHasPermOrgs();
        } else {
            return PermissionServiceHelper.getUserOrgs(userId);
        }
    }
}
