/*
 * A form plugin lets the user pick a cost account and period, then either start file-data
 * generation or update through GenDataDispatcher, or remove the data files uploaded earlier.
 * registerListener wires up the three buttons and the two lookup fields. The lookup handlers
 * narrow the cost-account list by enabled system-control entries and by user permission, and
 * narrow the period list by the chosen cost account. click reads both selections from the model,
 * so they need to be filled in before a button is pressed.
 */
package kd.fi.file.gen;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.calx.algox.helper.PeriodHelper;

/**
 * 文件数据生成插件
 */
public class GenDataWizardPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private final static Log logger = LogFactory.getLog(GenDataWizardPlugin.class);
    /**
     * 注册按钮和F7监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("gen", "clearserpath", "update");
        this.addF7Listener(this, "costaccount", "period");
    }

    /**
     * Attaches the listener to each named field that resolves to a control; names with no control
     * are skipped.
     */
    public void addF7Listener(BeforeF7SelectListener form, final String... f7Name) {
        BasedataEdit f7 = null;
        for (int i = 0, len = f7Name.length; i < len; i++) {
            f7 = this.getControl(f7Name[i]);
            if(f7 != null) {
                f7.addBeforeF7SelectListener(form);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Routes on the field name, so only period and costaccount get a filter, each from its own
        // helper.
        String key = e.getProperty().getName();
        if("period".equals(key)) {
            beforeF7Select4Period(e);
        } else if("costaccount".equals(key)) {
            beforeF7Select4Costacc(e);
        }
    }

    /**
     * 生成或更新数据；其他按钮清除服务器文件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Any key other than gen or update, which among the registered buttons is clearserpath,
        // takes the delete branch.
        if(!("gen".equalsIgnoreCase(key) || "update".equalsIgnoreCase(key))){
            DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
            DynamicObject period = (DynamicObject) this.getModel().getValue("period");
            QFilter filter = new QFilter("costaccount.id", "=", costAccount.getLong("id"));
            filter.and("period.id", "=", period.getLong("id"));
            DataSet data =  QueryServiceHelper.queryDataSet("",
                    "calx_datafile", "id,entry.remotepath as remotepath", filter.toArray(), null);
            FileService service = FileServiceFactory.getAttachmentFileService();

            //先删除服务器上的文件
            for(Row row: data){
                if(row.getString("remotepath") != null && !row.getString("remotepath").isEmpty() && row.getString("remotepath").contains("cal/calculate")){
                    service.delete(row.getString("remotepath"));
                }
            }
            // 再删除表中的文件数据
            DeleteServiceHelper.delete("calx_datafile", filter.toArray());

        }else{
            try {
                DynamicObject period = (DynamicObject) this.getModel().getValue("period");
                DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
                int batchmatsize = (Integer) this.getModel().getValue("matsize");
                int rowsize = (Integer) this.getModel().getValue("rowsize");
                GenDataContext context = new GenDataContext();
                context.setEndDate(period.getDate("enddate"));
                context.setStartDate(period.getDate("begindate"));
                context.setCostAccountId(costAccount.getLong("id"));
                context.setPeriodId(period.getLong("id"));
                // Encodes the period as periodyear*100 + periodnumber, so period 7 becomes the
                // year followed by 07; this matches the integer period that the main task parses.
                context.setPeriod(period.getInt("periodyear") * 100 + period.getInt("periodnumber"));
                context.setBatchmatsize(batchmatsize);
                context.setRowsize(rowsize);

                GenDataDispatcher dispatcher = new GenDataDispatcher(context);
                // The button key is passed as the operation number, so gen regenerates and update
                // runs the update scheme.
                dispatcher.dispatch(key);
            } catch (Exception e) {
                // Any exception from reading the selections or dispatching is logged and shown to
                // the user rather than propagated.
                logger.info("生成数据出现异常==>{}", e);
                this.getView().showMessage(String.format(ResManager.loadKDString("生成数据过程发生异常：==>【%1$s】", "GenDataWizardPlugin_1", "fi-calx-algox", new Object[0]), e.getMessage()));
            }
        }

    }

    /**
    * 生成期间过滤
    */
    private void beforeF7Select4Period(BeforeF7SelectEvent e) {
        // 期间 根据核算业务单元过滤
        DynamicObject costAcct = (DynamicObject) this.getModel().getValue("costaccount");
        // With no cost account chosen, the period list opens unfiltered.
        if (costAcct != null) {
            QFilter q = PeriodHelper.getCostAccountNextPeriodQf(costAcct);
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        }
    }

    /**
     * 根据用户权限过滤核算业务单元
     */
    private void beforeF7Select4Costacc(BeforeF7SelectEvent e) {
        List<Long> orgs = getAllPermOrgs();
        DynamicObjectCollection sysEntitys = QueryServiceHelper.query("cal_sysctrlentity",
                "entry.costaccount", new QFilter[]{new QFilter("entry.isenabled", "=", true)});
        // Only cost accounts enabled in some system-control entry are offered; the set collapses
        // duplicates across entries.
        Set<Long> costaccSet = new HashSet<>(32);
        for(DynamicObject sysEntity : sysEntitys) {
            costaccSet.add(sysEntity.getLong("entry.costaccount"));
        }
        QFilter accFilter = new QFilter("id", "in", costaccSet);
        // A null list means the user holds permission on all organizations, so no calorg condition
        // is added.
        if(orgs != null) {
            accFilter.and("calorg", "in", orgs);
        }

        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(accFilter);
    }

    private List<Long> getAllPermOrgs() {
        Long userId = Long.valueOf(RequestContext.get().getUserId());

        String appInnerId = AppMetadataCache.getAppInfo("cal").getId();

        HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, appInnerId, "cal_balance_recal","4730fc9f000025ae");
        // Returning null instead of a list is how full access is signalled to
        // beforeF7Select4Costacc.
        if (!rs.hasAllOrgPerm()) {
            return rs.getHasPermOrgs();
        } else {
            return null;
        }
    }

}
