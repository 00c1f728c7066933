/*
 * Runs the negative unit price adjustment for the last layer on one accounting org and cost
 * account, optionally limited to chosen materials. Changing the org clears the cost account, and
 * the account F7 offers only the accounts that are enabled for that org in the system control
 * entity. On btnok, beforeDoOperation cancels the operation if the org or account is missing;
 * afterDoOperation then builds a DiffAllocParamter from the form and calls DiffAllocServiceNew.
 * The cal database parameter diffalloc_is_debug is set to true for the run and reset to false in a
 * finally block.
 */
package kd.fi.calx.algox.diff.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.diff.DiffAllocServiceNew;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.ParamsHelper;

public class NegativeAdjustPlugin extends AbstractFormPlugin implements BeforeF7SelectListener{
    private static final Log logger = LogFactory.getLog(NegativeAdjustPlugin.class);
    private static final String FIELD_CALORG = "calorg";
    private static final String FIELD_COSTACCOUNT = "costaccount";
    private static final String FIELD_MATERIALS = "materials";
    private static final String OP_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit costAccountEdit = getView().getControl(FIELD_COSTACCOUNT);
        // This plugin handles the cost account F7 itself, through beforeF7Select.
        costAccountEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldName = e.getProperty().getName();
        if(FIELD_CALORG.equals(fieldName)){
            // The account choices depend on the org, so a new org clears any account chosen
            // earlier.
            getModel().setValue(FIELD_COSTACCOUNT, null);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // 某个特定字段的beforeselect
        String sourceField = event.getProperty().getName();
        if (FIELD_COSTACCOUNT.equals(sourceField)){
            DynamicObject calorg =  (DynamicObject) getModel().getValue(FIELD_CALORG);
            // With no org selected, the F7 opens without any extra filter.
            if(calorg == null){
                return;
            }
            Long calorgId = calorg.getLong("id");
            // 先查询系统设置的生效的成本账簿
            QFilter q = new QFilter("org", "=", calorgId);
            q.and(new QFilter("entry.isenabled", "=", true));
            // Collects the cost accounts on enabled entries of the org's system control records;
            // the set removes duplicates.
            DynamicObjectCollection sysEntitys = QueryServiceHelper.query("cal_sysctrlentity", "entry.costaccount", q.toArray());
            // 组装账簿过滤条件
            Set<Long> costAccountIds = new HashSet<>(16);
            for(DynamicObject info:sysEntitys){
                costAccountIds.add(info.getLong("entry.costaccount"));
            }

            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            // The list filter is replaced, not added to, so the F7 shows only these accounts or,
            // in the else case, none.
            if(!costAccountIds.isEmpty()){
                QFilter filter1 = new QFilter("id", "in", costAccountIds);
                showParameter.getListFilterParameter().setFilter(filter1);
            }
            else{
                // 生效的成本账簿不存在时，清空列表中的数据
                showParameter.getListFilterParameter().setFilter(new QFilter("id", "=", 0L));
            }
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        if(OP_OK.equals(operateKey)){
            // Cancelling stops the operation, so buildParam only runs once both the org and the
            // account are set.
            if(!validateRequiredFields()){
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if(OP_OK.equals(operateKey)){
            try {
                // The flag is set before the run and reset in finally, so it returns to false
                // whether the run succeeds or fails.
                DB.execute(DBRoute.of("cal"),
                    "update t_cal_dbparam set fvalue='true' where fkey ='diffalloc_is_debug'");
                DiffAllocParamter param = buildParam();
                // 负单价调整参数
                param.setManualAdjustment(true);
                DiffAllocServiceNew service = new DiffAllocServiceNew();
                service.negativeUnitPriceAdjustForLastLayer(param);
                getView().showSuccessNotification(ResManager.loadKDString("负单价调整执行完成。", "NegativeAdjustPlugin_2", "fi-calx-algox", new Object[0]));
            } catch (KDBizException e) {
                logger.error("负单价调整出现业务异常", e);
                getView().showErrorNotification(e.getMessage());
            } catch (Exception e) {
                logger.error("负单价调整出现异常", e);
                getView().showErrorNotification(ResManager.loadKDString("负单价调整执行异常，请联系管理员。", "NegativeAdjustPlugin_3", "fi-calx-algox", new Object[0]));
            } finally {
                DB.execute(DBRoute.of("cal"),
                    "update t_cal_dbparam set fvalue='false' where fkey ='diffalloc_is_debug'");
            }
        }
    }

    private DiffAllocParamter buildParam() {
        DynamicObject costAccount = (DynamicObject)getModel().getValue(FIELD_COSTACCOUNT);
        Long costAccountId = costAccount.getLong("id");
        DynamicObject calorg = (DynamicObject)getModel().getValue(FIELD_CALORG);
        Long calOrgId = calorg.getLong("id");
        DiffAllocParamter param = new DiffAllocParamter();
        // Marks the run as last layer and uses the current time in milliseconds as the batch info.
        param.setLastLayer(true);
        param.setBatchInfo(String.valueOf(System.currentTimeMillis()));
        // The org's diffalloccols app parameter is applied only when it is present and not empty.
        Object diffAllocDims = ParamsHelper.getAppParam(calOrgId, "diffalloccols");
        if(diffAllocDims!=null && !diffAllocDims.toString().isEmpty()){
            param.setAllocDims(diffAllocDims.toString());
        }
        // The equation dimensions are read from the database parameter for this org id.
        param.setEquationSetDims(CalDbParamServiceHelper.getString(CalDbParamConstant.EQUATION_DIMS, calOrgId.toString()));
        // 分配方案固定0
        Set<Object> matIdSet = getMaterialSet();
        // The entry key is the account id plus "@0", e.g. account 5001 gives "5001@0"; the
        // material set is null when no material is chosen, and initMatIdSet is set only for a
        // non-empty set.
        param.addEntry(costAccountId + "@0", matIdSet, new HashSet<>(), new ArrayList<>(1));
        if (matIdSet != null && !matIdSet.isEmpty()) {
            param.getEntityEntry().get(costAccountId + "@0").setInitMatIdSet(matIdSet);
        }

        // 成本账簿主核算公式缺省精度
        DynamicObject costAccountInfo = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.id",
            new QFilter("id", "=", costAccountId).toArray());
        if(costAccountInfo != null){
            DynamicObject currencyDyc = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency.amtprecision",
                new QFilter("id", "=", costAccountInfo.getLong("calpolicy.id")).toArray());
            if(currencyDyc != null){
                param.setPrecision(currencyDyc.getInt("currency.amtprecision"));
            }
        }
        return param;
    }

    private Set<Object> getMaterialSet() {
        DynamicObjectCollection materialsCol = (DynamicObjectCollection)getModel().getValue(FIELD_MATERIALS);
        // Returns null rather than an empty set when no material is selected.
        if(materialsCol == null || materialsCol.isEmpty()){
            return null;
        }
        Set<Object> matIdSet = new HashSet<>(materialsCol.size());
        for(DynamicObject material:materialsCol){
            // Each row of the multi-select material field gives its base data id from
            // fbasedataid_id.
            matIdSet.add(material.getLong("fbasedataid_id"));
        }
        return matIdSet;
    }

    /**
     * The org is checked before the account, so only the first missing field is reported.
     */
    private boolean validateRequiredFields() {
        DynamicObject calorg = (DynamicObject)getModel().getValue(FIELD_CALORG);
        if(calorg == null){
            getView().showErrorNotification(ResManager.loadKDString("核算组织不能为空。", "NegativeAdjustPlugin_0", "fi-calx-algox", new Object[0]));
            return false;
        }
        DynamicObject costaccount = (DynamicObject)getModel().getValue(FIELD_COSTACCOUNT);
        if(costaccount == null){
            getView().showErrorNotification(ResManager.loadKDString("成本账簿不能为空。", "NegativeAdjustPlugin_1", "fi-calx-algox", new Object[0]));
            return false;
        }
        return true;
    }
}
