/*
 * Drives the outbound cost calculation form. Before the "distributcal" operation it runs three
 * checks in order: group cost data status, conflicting FIFO options, and real-time moving average
 * mixed with other methods. It then passes the form's data entity to
 * CalculateOutCostTaskDispatcher. The dispatcher's timestamp (concurrent mode) or first task id is
 * kept in the page cache, where the progress button later reads it back. Field-change handlers
 * keep each entry row consistent: the cost account sets the period and organisation, and the
 * material range and material group exclude each other. F7 handlers narrow the cost account and
 * calculation range lists, and the bill number filter round-trips through a modal form that
 * returns a serialized FilterCondition.
 */
package kd.fi.calx.formplugin.calculate.out;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.diff.helper.GroupCostDataHelper;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.PeriodHelper;
import kd.fi.calx.algox.helper.PermissionHelper;

/**
 * Registered as its own BeforeF7SelectListener on five basedata fields; beforeF7Select tells them
 * apart by property name.
 */
public class CalculateOutCostPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Field key used both to register the F7 listener and to match it in beforeF7Select;
     * propertyChanged clears the same field using the literal "calrange".
     */
    private String CAL_RANGE = "calrange";

    /**
     * Acts only on "distributcal". The first check that fails cancels the operation and returns,
     * so the user sees one message per attempt.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("distributcal".equals(operateKey)) {
            int size = this.getModel().getEntryRowCount("entry");

            //校验所选成本账簿的集团成本数据是否发生变动
            List<Long> costAccountIds = new ArrayList<Long>(16);
            // Rows with no cost account are skipped, so the id list can be shorter than the entry
            // row count.
            for (int i = 0; i < size; i++) {
                DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount", i);
                if (costAccount != null) {
                    costAccountIds.add(costAccount.getLong("id"));
                }
            }
            StringBuilder errorNumberSb = new StringBuilder();
            // A false result means at least one ledger's group data has changed, and the builder
            // then holds the affected numbers. The builder's last character is cut off before it
            // goes into the message, so a trailing "A01,A02," would show as "A01,A02".
            boolean doallocFlag = GroupCostDataHelper.checkGroupDataStatus(costAccountIds, errorNumberSb);
            if (!doallocFlag) {
                String errorNumber = "";
                if (errorNumberSb.length() > 0) {
                    errorNumber = errorNumberSb.substring(0, errorNumberSb.length() - 1);
                }
                // The operation is cancelled whatever the answer. Dispatch from this path happens
                // only in confirmCallBack, and only when the user picks No.
                ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("updateGroupCostData", this);
                String msg = String.format(ResManager.loadKDString("“%1$s”账簿数据发生变动，是否重新获取法人账数据？",
                        "DiffAllocWizardPlugin_28", "fi-calx-algox"), errorNumber);
                this.getView().showConfirm(msg, null, MessageBoxOptions.YesNo, null, callBackListener, null, "");
                args.setCancel(true);
                return;
            }
            //先进先出法（月末）跟先进先出法（实时）不能同时选
            String fifoPeriodType = this.getModel().getDataEntity().getString("fifo_period");
            String fifoType = this.getModel().getDataEntity().getString("fifo");
            // "0" means the method is not selected, so the check blocks only when both FIFO
            // variants are set; for example "1" and "1" cancels, while "0" and "1" passes.
            if (!"0".equals(fifoPeriodType) && !"0".equals(fifoType)) {
                getView().showTipNotification(ResManager.loadKDString("为确保成本计算一致，计算设置->计算方法中“先进先出法（月末）”和“先进先出法（实时）”两种计价方法不可以同时计算",
                        "CalculateOutCostPlugin_42", "fi-calx-algox"));
                args.setCancel(true);
                return;
            }
            //A、B类核算时，选择“实时移动平均法”，则不能同时勾选其它计价方法
            String calModel = CalDbParamServiceHelper.getString(CalDbParamConstant.CALC_MODEL, null);
            DynamicObject calOutDyc = this.getModel().getDataEntity(true);
            if (calOutDyc != null) {
                int weightavg = calOutDyc.getInt("weightavg");
                int spprice = calOutDyc.getInt("spprice");
                int movedavg = calOutDyc.getInt("movedavg");
                int fifo = calOutDyc.getInt("fifo");
                int fifo_period = calOutDyc.getInt("fifo_period");
                // Example: model "B" with movedavg 1 and weightavg 1 is rejected, while model "B"
                // with only movedavg 1, or any model other than A or B, passes.
                if (("A".equals(calModel) || "B".equals(calModel)) && movedavg != 0 && (weightavg != 0 || spprice != 0 || fifo != 0 || fifo_period != 0)) {
                    getView().showTipNotification(ResManager.loadKDString("出库核算界面不允许同时选实时移动和其它计价方法。",
                            "CalculateOutCostPlugin_41", "fi-calx-algox"));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * Runs only after beforeDoOperation let "distributcal" through. The dispatcher is built from
     * the full data entity including entries, and the query scheme must be set before dispatch()
     * so the tasks use it.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        String opKey = event.getOperateKey();
        if ("distributcal".equals(opKey)) {
            // 执行分配核算后生成对应的计算任务
            // 将单据传递给调度器
            DynamicObject calOutDyc = this.getModel().getDataEntity(true);
            CalculateOutCostTaskDispatcher dispatcher = new CalculateOutCostTaskDispatcher(calOutDyc);
            Long querySchemeId = new QuerySchemeHolder(getView()).getCurSchemeId();
            dispatcher.setQuerySchemeId(querySchemeId);
            dispatcher.dispatch();
            // A null flag counts as non-concurrent. Concurrent runs cache the batch timestamp,
            // which showProgressList matches against the task calnumber. Otherwise only the first
            // task id is cached and its progress page opens at once with type "0".
            Boolean isConcurrency = (Boolean) getModel().getValue("isconcurrency");
            if (isConcurrency != null && isConcurrency) {
                Long timestamp = dispatcher.getTimestamp();
                this.getPageCache().put("timestamp", timestamp.toString());
            } else {
                List<String> calTaskIds = dispatcher.getCalTaskIds();
                String calTaskId = calTaskIds.get(0);
                this.getPageCache().put("taskid", calTaskId);
                // 弹出进度页面
                showProgress(calTaskId, "0");
            }
            // 进入后台计算，提示用户。
            OperationResult result = event.getOperationResult();
            result.setMessage(ResManager.loadKDString("出库核算已进入后台运算，请稍后查看计算结果。",
                    "CalculateOutCostPlugin_7", "fi-calx-algox"));
            // 显示查看进度按钮
            this.getView().setVisible(true, new String[]{"bar_viewprogress"});
        }
    }

    /**
     * Reached after beforeDoOperation cancelled "distributcal" over changed group data. Answering
     * No keeps the existing data and dispatches exactly as afterDoOperation does. A notification
     * replaces setMessage because no operation result exists here.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        MessageBoxResult result = e.getResult();
        if (e.getCallBackId().equals("updateGroupCostData") && MessageBoxResult.No.equals(result)) {
            // 执行分配核算后生成对应的计算任务
            // 将单据传递给调度器
            DynamicObject calOutDyc = this.getModel().getDataEntity(true);
            CalculateOutCostTaskDispatcher dispatcher = new CalculateOutCostTaskDispatcher(calOutDyc);
            Long querySchemeId = new QuerySchemeHolder(getView()).getCurSchemeId();
            dispatcher.setQuerySchemeId(querySchemeId);
            dispatcher.dispatch();
            Boolean isConcurrency = (Boolean) getModel().getValue("isconcurrency");
            if (isConcurrency != null && isConcurrency) {
                Long timestamp = dispatcher.getTimestamp();
                this.getPageCache().put("timestamp", timestamp.toString());
            } else {
                List<String> calTaskIds = dispatcher.getCalTaskIds();
                String calTaskId = calTaskIds.get(0);
                this.getPageCache().put("taskid", calTaskId);
                // 弹出进度页面
                showProgress(calTaskId, "0");
            }
            // 进入后台计算，提示用户。
            this.getView().showSuccessNotification(ResManager.loadKDString("出库核算已进入后台运算，请稍后查看计算结果。",
                    "CalculateOutCostPlugin_7", "fi-calx-algox"));
            // 显示查看进度按钮
            this.getView().setVisible(true, new String[]{"bar_viewprogress"});
        }
    }

    /**
     * Runs after the model is bound. It hides the progress button and resets the changed flag, so
     * loading values does not mark the page as modified.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 隐藏查看进度按钮
        this.getView().setVisible(false, new String[]{"bar_viewprogress"});
        this.getView().getModel().setDataChanged(false);

        Boolean desigoutweightedavgat = (Boolean) getModel().getValue("desigoutweightedavgat");
        Boolean coverdesigoutcost = (Boolean) getModel().getValue("coverdesigoutcost");
        // The two cost options exclude each other: whichever is set on load disables the other,
        // matching what propertyChanged enforces on later edits.
        if (desigoutweightedavgat) {
            getView().setEnable(Boolean.FALSE, new String[]{"coverdesigoutcost"});
        }
        if (coverdesigoutcost) {
            getView().setEnable(Boolean.FALSE, new String[]{"desigoutweightedavgat"});
        }

        // The end-date field stays editable only while its enabling checkbox is ticked.
        Boolean costatenddateenable = (Boolean) getModel().getValue("costatenddateenable");
        if (!costatenddateenable) {
            getView().setEnable(Boolean.FALSE, new String[]{"costatenddate"});
        }
    }

    /**
     * Wires the five F7 fields to beforeF7Select, both toolbars to itemClick, and the bill number
     * text field to click, which opens the filter dialog.
     */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit calRange = this.getControl(CAL_RANGE);
        calRange.addBeforeF7SelectListener(this);

        BasedataEdit costAccount = this.getControl("costaccount");
        costAccount.addBeforeF7SelectListener(this);

        BasedataEdit materialfrom = this.getControl("materialfrom");
        materialfrom.addBeforeF7SelectListener(this);

        BasedataEdit materialto = this.getControl("materialto");
        materialto.addBeforeF7SelectListener(this);

        BasedataEdit materialgroup = this.getControl("materialgroup");
        materialgroup.addBeforeF7SelectListener(this);

        this.addItemClickListeners("toolbarap");
        this.addItemClickListeners("itemsbar");
        this.addClickListeners("billnofilter");
    }

    /**
     * Dispatches on the changed field's name. Most branches write while the model is in init mode
     * between beginInit and endInit, then refresh each touched field with updateView.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String opKey = e.getProperty().getName();
        if (opKey.equals("costaccount")) {
            ChangeData[] changeDataArray = e.getChangeSet();
            // Only the first change is used, so a change to the cost account is handled for one
            // row at a time.
            int rowIndex = changeDataArray[0].getRowIndex();
            //成本账簿变化时将计算范围清空
            DynamicObject costaccountInfo = (DynamicObject) getModel().getEntryRowEntity("entry", rowIndex).getDynamicObject("costaccount");
            getModel().beginInit();
            if (costaccountInfo == null) {
                getModel().setValue("period", null, rowIndex);
                getModel().setValue("calorg", null, rowIndex);
            } else {

                // No current period means the ledger is not initialised. endInit is called before
                // throwing so the model is not left in init mode.
                DynamicObject currentInfo = PeriodHelper.getCurrentPeriod(costaccountInfo.getLong("id"));
                if (currentInfo == null) {
                    // 选择的成本账簿\"XXX\"尚未初始化完成，不能参与出库核算
                    String msg = String.format(ResManager.loadKDString("成本账簿“%1$s”尚未初始化完成，不能参与出库核算。",
                            "CalculateOutCostPlugin_17", "fi-calx-algox"), costaccountInfo.getString("name"));
                    getModel().endInit();
                    throw new KDBizException(msg);
                }
                getModel().setValue("period", currentInfo.getLong("id"), rowIndex);
                getModel().setValue("calorg", costaccountInfo.getDynamicObject("calorg"), rowIndex);
            }
            // The calculation range is cleared on every cost account change, because
            // beforeF7Select limits ranges to the row's own cost account.
            getModel().setValue("calrange", null, rowIndex);
            getView().updateView("calrange", rowIndex);
            getView().updateView("period", rowIndex);
            getView().updateView("begindate", rowIndex);
            getView().updateView("enddate", rowIndex);
            getView().updateView("calorg", rowIndex);
            // 更新校验项目物料期初检查的状态；
            if (needCheckPreCost()){
                setCheckItemEnable();
            }
            getModel().endInit();
        } else if (opKey.equals("cbxwriterpt")) {  //勾选写报表时 勾选启用报表 反之亦然
            boolean cbxwriterpt = getModel().getDataEntity().getBoolean("cbxwriterpt");
            getModel().beginInit();
            if (cbxwriterpt) {
                getModel().getDataEntity().set("cbxwriteerrrpt", true);
                this.getView().setEnable(Boolean.TRUE, new String[]{"cbxwriteerrrpt"});
            } else {
                getModel().getDataEntity().set("cbxwriteerrrpt", false);
                this.getView().setEnable(Boolean.FALSE, new String[]{"cbxwriteerrrpt"});
            }
            getModel().endInit();
            getView().updateView("cbxwriteerrrpt");
        } else if (opKey.equals("materialfrom")) {
            ChangeData[] changeSet = e.getChangeSet();
            if (changeSet != null && changeSet.length > 0) {
                // Material-from is multi-select; materialFromChange decides whether material-to
                // stays usable.
                materialFromChange(changeSet[0].getRowIndex());
            }
        } else if (opKey.equals("materialgroup")) {
            // A material group and a material range exclude each other: choosing a group clears
            // both range ends, and choosing material-to or material-from clears the group.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            getModel().beginInit();
            getModel().setValue("materialfrom", null, rowIndex);
            getModel().setValue("materialto", null, rowIndex);
            getModel().endInit();

            getView().updateView("materialfrom", rowIndex);
            getView().updateView("materialto", rowIndex);
        } else if (opKey.equals("materialto")) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            getModel().beginInit();
            getModel().setValue("materialgroup", null, rowIndex);
            getModel().endInit();
            getView().updateView("materialgroup", rowIndex);
        } else if (opKey.equals("desigoutweightedavgat")) {
            // Ticking this option clears and disables the other; unticking only re-enables the
            // other and leaves it unticked. The next branch mirrors this the other way round.
            boolean desigoutweightedavgat = getModel().getDataEntity().getBoolean("desigoutweightedavgat");
            getModel().beginInit();
            if (desigoutweightedavgat) {
                getModel().getDataEntity().set("coverdesigoutcost", false);
                this.getView().setEnable(Boolean.FALSE, new String[]{"coverdesigoutcost"});
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[]{"coverdesigoutcost"});
            }
            getModel().endInit();
            getView().updateView("coverdesigoutcost");
        } else if (opKey.equals("coverdesigoutcost")) {
            boolean desigoutweightedavgat = getModel().getDataEntity().getBoolean("coverdesigoutcost");
            getModel().beginInit();
            if (desigoutweightedavgat) {
                getModel().getDataEntity().set("desigoutweightedavgat", false);
                this.getView().setEnable(Boolean.FALSE, new String[]{"desigoutweightedavgat"});
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[]{"desigoutweightedavgat"});
            }
            getModel().endInit();
            getView().updateView("desigoutweightedavgat");
        } else if (opKey.equals("costatenddateenable")) {
            // Enabling fills an empty date with yesterday's date and keeps an existing one;
            // disabling clears the date.
            boolean costatenddateenable = getModel().getDataEntity().getBoolean("costatenddateenable");
            getModel().beginInit();
            if (costatenddateenable) {
                this.getView().setEnable(Boolean.TRUE, new String[]{"costatenddate"});
                Object costatenddate = getModel().getValue("costatenddate");
                if (costatenddate == null) {
                    // 默认带出前一天的结账日期
                    Calendar calendar = Calendar.getInstance();
                    // Example: on the 1st of a month, adding -1 DATE rolls back to the last day of
                    // the previous month.
                    calendar.add(Calendar.DATE, -1);
                    Date previousDay = calendar.getTime();
                    getModel().setValue("costatenddate", previousDay);
                }
            } else {
                this.getView().setEnable(Boolean.FALSE, new String[]{"costatenddate"});
                getModel().getDataEntity().set("costatenddate", null);
            }
            getModel().endInit();
            getView().updateView("costatenddate");
        } else if ("billnofilter".equals(opKey)) {
            // Clearing the text by hand also drops the stored filter JSON, so the dialog does not
            // reopen with the old condition.
            String filter = (String) this.getModel().getValue(opKey);
            if (StringUtils.isEmpty(filter)) {
                this.getModel().setValue("billnofilterjson_tag", null);
            }
        }
    }

    /**
     * Example: two materials selected clears material-to and locks it for this row. One material
     * copies that same material into material-to, making a single-item range. None clears it. The
     * material group is cleared in every case.
     */
    private void materialFromChange(int rowIndex) {
        DynamicObject entry = (DynamicObject) this.getModel().getEntryEntity("entry").get(rowIndex);
        DynamicObjectCollection materialFrom = entry.getDynamicObjectCollection("materialfrom");
        int size = materialFrom.size();
        getModel().beginInit();
        getModel().setValue("materialgroup", null, rowIndex);
        if (size > 1) {
            getModel().setValue("materialto", null, rowIndex);
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"materialto"});
        } else {

            if (materialFrom.size() == 1) {
                getModel().setValue("materialto", (materialFrom.get(0).getDynamicObject("fbasedataid")).getPkValue());
            } else {
                getModel().setValue("materialto", null);
            }
            this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"materialto"});
        }
        getModel().endInit();
        getView().updateView("materialto", rowIndex);
        getView().updateView("materialgroup", rowIndex);
    }


    /**
     * Narrows the list shown by each F7 field before it opens; a missing cost account on the row
     * stops the calculation range F7 with an error.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String sourceID = event.getProperty().getName();
        int rowIndex = event.getRow();
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        if (CAL_RANGE.equals(sourceID)) {
            DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount", rowIndex);
            if (costAccount == null) {
                throw new KDBizException(ResManager.loadKDString("请先录入成本账簿。", "CalculateOutCostPlugin_6",
                        "fi-calx-algox"));
            }
            // Only ranges of the row's cost account with status "C" and enable "1" are offered.
            QFilter qf = new QFilter("costaccount.id", QCP.equals, costAccount.getPkValue());

            qf.and(new QFilter("status", QCP.equals, "C"));
            qf.and(new QFilter("enable", QCP.equals, "1"));
            showParameter.getListFilterParameter().setFilter(qf);
        } else if ("costaccount".equals(sourceID)) {
            // 需要进行组织权限过滤

            Long userId = Long.valueOf(RequestContext.get().getUserId());
            // A null org list adds no organisation filter; a non-null list restricts system
            // control rows to those organisations.
            List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_out_calculate", "47150e89000000ac");

            {
                QFilter q = new QFilter("entry.costaccount.enable", QCP.equals, "1");
                q.and("entry.isenabled", QCP.equals, true);
                if (list != null) {
                    q.and(new QFilter("org", QCP.in, list));
                }
                // Cost account ids are collected from enabled system control entries whose cost
                // account is enabled; the set removes duplicates across organisations.
                DynamicObjectCollection sysEntitys = QueryServiceHelper.query("cal_sysctrlentity", "entry.costaccount", q.toArray());
                Set<Long> endInitCostAccountIds = new HashSet<Long>(16);
                for (DynamicObject info : sysEntitys) {
                    endInitCostAccountIds.add(info.getLong("entry.costaccount"));
                }
                // If nothing qualifies, the filter id = -1 makes the list show no rows instead of
                // every cost account.
                QFilter qf = new QFilter("id", QCP.equals, -1L);
                if (!endInitCostAccountIds.isEmpty()) {
                    qf = new QFilter("id", QCP.in, endInitCostAccountIds);
                }
                showParameter.getListFilterParameter().setFilter(qf);
            }
        } else if ("materialfrom".equals(sourceID) || "materialto".equals(sourceID)) {
            // For the material fields the list also includes records that are not approved; no
            // extra filter is set.
            showParameter.setShowApproved(false);
            showParameter.getListFilterParameter();
        }

    }

    /**
     * Open-all and close-all toggle every check item and then reapply the lock on the material
     * opening-balance item.
     */
    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        if ("bar_viewprogress".equals(e.getItemKey())) {
            viewProgress();
        } else if ("openall".equals(e.getItemKey())) {
            changeCheckEntryStatus(true);
            setCheckItemEnable();
        } else if ("closeall".equals(e.getItemKey())) {
            changeCheckEntryStatus(false);
            setCheckItemEnable();
        }
    }

    /**
     * Reads the current concurrency flag, so the choice follows the checkbox at click time. A null
     * flag here would fail on unboxing.
     */
    private void viewProgress() {
        // 并发计算时弹出任务批次列表，非并发只弹出任务进度
        Boolean isConcurrency = (Boolean) getModel().getValue("isconcurrency");
        if (isConcurrency) {
            showProgressList();
        } else {
            String taskId = this.getPageCache().get("taskid");
            showProgress(taskId, "1");
        }
    }

    /**
     * The cached timestamp is null when no concurrent dispatch has happened in this page session.
     */
    private void showProgressList() {
        // 弹出任务进度列表
        String timestamp = this.getPageCache().get("timestamp");
        if (timestamp == null) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到计算任务。",
                    "CalculateOutCostPlugin_13", "fi-calx-algox"));
            return;
        }
        // Existence is checked first so an empty list is not opened; the same filter then scopes
        // the task list page.
        QFilter calTaskFilter = new QFilter("calnumber", QCP.equals, timestamp);
        calTaskFilter.and("tasktype", QCP.equals, "A");
        DynamicObjectCollection progressInfo = QueryServiceHelper.query("cal_task", "id",
                calTaskFilter.toArray());
        if (progressInfo == null || progressInfo.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到计算任务。",
                    "CalculateOutCostPlugin_13", "fi-calx-algox"));
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("cal_task");
        showParameter.getListFilterParameter().setFilter(calTaskFilter);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * The cached id must be numeric, since it is parsed with Long.valueOf. Type "0" marks a page
     * opened right after dispatch, and "1" one opened from the view-progress button.
     */
    private void showProgress(String taskId, String type) {
        // 弹出任务进度
        if (taskId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到计算任务。",
                    "CalculateOutCostPlugin_13", "fi-calx-algox"));
            return;
        }
        DynamicObject progressInfo = QueryServiceHelper.queryOne("cal_progress", "id",
                new QFilter("taskid", QCP.equals, Long.valueOf(taskId)).toArray());
        if (progressInfo == null) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到计算任务。",
                    "CalculateOutCostPlugin_13", "fi-calx-algox"));
            return;
        }
        BillShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("cal_progress");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setPkId(progressInfo.get("id"));
        showParameter.setCustomParam("type", type);
        showParameter.setCustomParam("taskId", taskId);
        this.getView().showForm(showParameter);
    }


    /**
     * Every row takes the new state, except rows with an empty number or CALOUT-ITEM-06. Those
     * change only when needCheckPreCost is false, so a required opening-balance check keeps its
     * current tick.
     */
    private void changeCheckEntryStatus(boolean isOpen) {
        DynamicObjectCollection checkEntry = getModel().getEntryEntity("checkentry");
        for (DynamicObject item : checkEntry) {
            String number = item.getString("checkitem.number");
            if (StringUtils.isEmpty(number) || ("CALOUT-ITEM-06".equals(number))) {
                // 如果参数控制了删除了期初调整单，则不取消勾选校验项目--物料期初检查；
                if (!needCheckPreCost()) {
                    item.set("ischeck",isOpen);
                }
            } else {
                item.set("ischeck",isOpen);
            }
        }
        getView().updateView("checkentry");
    }

    /**
     * Returns true at the first entry row whose organisation has deleteprecostadj true or unset
     * (null). Rows without an organisation are skipped, so a form with no organisations returns
     * false. Example: with a first row false and a second row null, the result is true.
     */
    private boolean needCheckPreCost(){
        boolean needCheckPreCost = false;
        int mainRowCount = this.getModel().getEntryRowCount("entry");
        for (int i = 0; i < mainRowCount; i++) {
            DynamicObject entry = (DynamicObject) this.getModel().getEntryEntity("entry").get(i);
            Long calOrgId = entry.getDynamicObject("calorg") == null ? null : entry.getDynamicObject("calorg").getLong("id");
            if (calOrgId !=null) {
                AppParam appParam = new AppParam("/KIUHEXROK3D", "10", calOrgId, 0L);
                Boolean deleteprecostadj = (Boolean) SystemParamServiceHelper.loadAppParameterFromCache(appParam, "deleteprecostadj");
                if (deleteprecostadj == null || deleteprecostadj ) {
                    needCheckPreCost = true;
                    return  needCheckPreCost;
                }
            }
        }
        return needCheckPreCost;
    }
    /**
     * Only the CALOUT-ITEM-06 row changes its editable state, and needCheckPreCost is evaluated
     * again for that row; every row's ischeck cell is refreshed.
     */
    private void setCheckItemEnable() {
        // 根据成本核算组织的参数配置，如果删除期初调整单，则“物料期初检查”不可选。
        int entryRowCount = getModel().getEntryRowCount("checkentry");
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject entry = (DynamicObject) this.getModel().getEntryEntity("checkentry").get(i);
            String checkItemNumber = entry.getDynamicObject("checkitem") == null ? null : entry.getDynamicObject("checkitem").getString("number");
            getModel().beginInit();

            if (checkItemNumber != null && checkItemNumber.length() != 0 ){
                if ("CALOUT-ITEM-06".equals(checkItemNumber)) {
                    if (needCheckPreCost()) {
                        getView().setEnable(Boolean.FALSE, i, new String[]{"ischeck"});
                    } else {
                        getView().setEnable(Boolean.TRUE, i, new String[]{"ischeck"});
                    }
                }
            }
            getModel().endInit();
            getView().updateView("ischeck", i);
        }
    }


    /**
     * Only the bill number text field opens the modal filter. The previous JSON is passed in so
     * the dialog can reload it, and the field key is the callback action id that closedCallBack
     * matches.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String fieldKey = source.getKey();

        if (source instanceof TextEdit && "billnofilter".equals(fieldKey)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("cal_billfilter");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            String filterstr = (String) this.getModel().getValue(fieldKey + "json_tag");
            showParameter.getCustomParams().put("entityNumber", "cal_costrecord_subentity");
            showParameter.getCustomParams().put("billfilterstr", filterstr);
            showParameter.getCustomParams().put("filtertype", "billnofilter");
            showParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * A null return means the dialog was closed without a result, and both fields are left as they
     * were. An empty filter clears the description and the JSON. Otherwise the JSON is parsed,
     * turned into readable text, and both are stored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String fieldKey = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }

        if ("billnofilter".equals(fieldKey)) {
            Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
            if (returnData == null || StringUtils.isEmpty((String) returnDataMap.get("filter"))) {
                this.getModel().setValue(fieldKey, "");
                this.getModel().setValue(fieldKey + "json_tag", "");
                return;
            }

            String filter = (String) returnDataMap.get("filter");
            FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(filter, FilterCondition.class);
            CRCondition condition = new CRCondition();
            condition.setFilterCondition(filterCondition);
            String exprTran = tranFormula(condition, "cal_costrecord_subentity");
            // 描述字段长度500 做友好提示
            exprTran = exprTran.length() > 500 ? exprTran.substring(0, 500) + "..." : exprTran;
            this.getModel().setValue(fieldKey, exprTran);
            this.getModel().setValue(fieldKey + "json_tag", filter);
        }
    }

    /** 解析filterCondition条件 */
    private String tranFormula(CRFormula formulaObj, String entityNumber) {
        // Returns "" when there is no condition or it has no filter rows. Index 1 of the built
        // script array is the readable description; the list holds at most that one entry, so the
        // localized "and" joiner only matters if more are added.
        MainEntityType mainType = null;
        mainType = MetadataServiceHelper.getDataEntityType(entityNumber);
        FilterCondition filterCondition = ((CRCondition)formulaObj).getFilterCondition();
        if (filterCondition == null || filterCondition.getFilterRow().size() <= 0) {
            return "";
        }
        FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
        String[] scripts = filterBuilder.buildFilterScript();
        List<String> descs = new ArrayList();
        if (StringUtils.isNotEmpty(scripts[1])) {
            descs.add(scripts[1]);
        }

        return String.join(ResManager.loadKDString("且", "CalculateOutCostPlugin_27", "fi-calx-algox"), descs);
    }
}
