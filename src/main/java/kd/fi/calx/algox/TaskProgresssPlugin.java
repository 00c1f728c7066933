/*
 * Drives a progress dialog for a calculation task and lets the user drill into step results. The
 * progress bar is wired to this plugin in registerListener, started from afterBindData, and then
 * each of its ticks calls onProgress. That method refreshes the form, reads taskid and progress
 * from the model, updates the label and buttons, and stops the bar at 100. After binding and after
 * every tick, updateStatusColor restyles the step grid. afterDoOperation handles the detail and
 * queryrpt operations by opening check results, step results or a filtered report list.
 */
package kd.fi.calx.algox;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TaskProgresssPlugin extends AbstractFormPlugin implements ProgresssListener {
	
	/**
	 * Key of the progress bar control, looked up in registerListener, start and onProgress.
	 */
	private static final String CALC_PROGRESSBAR = "progressbarap";
	/**
	 * Passed to showCheckResultByTaskId as the checktask filter value when the selected row's step
	 * id equals the value compared at 151; the next constant pairs with the value at 152.
	 */
	private static final Long CHECKBEFORETASK_ID = 1228995490352290816L;
	private static final Long CHECKAFTERTASK_ID = 1234050040448761856L;

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		ProgressBar progressBar = (ProgressBar)this.getView().getControl(CALC_PROGRESSBAR);
		// Without this registration the bar's ticks would never reach onProgress.
		progressBar.addProgressListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Both buttons stay hidden until onProgress sees progress reach 100.
		this.getView().setVisible(false, new String[]{"btn_close"});
		this.getView().setVisible(false, new String[]{"btn_queryrpt"});
		this.start();
		updateStatusColor();
	}

	@Override
	public void onProgress(ProgressEvent progressEvent) {
		// Refreshing first makes the taskid and progress read below come from current data, not
		// stale model values.
		this.getView().invokeOperation("refresh");
		int progress = 0;
		long taskId = (long)this.getModel().getValue("taskid");
		// A zero task id is treated as finished, so the bar jumps to 100 and stops on this tick.
		if(taskId == 0 ) {
			progress = 100;
		}else {
			progress = (Integer)this.getModel().getValue("progress");
		}
		progressEvent.setProgress(progress);
		if (progress == 100) {
			ProgressBar progressBar = (ProgressBar)this.getView().getControl(CALC_PROGRESSBAR);
			Label label = (Label)this.getView().getControl("labelap");
			label.setText(ResManager.loadKDString("计算完成", "TaskProgresssPlugin_4", "fi-calx-algox", new Object[0]));
			this.getView().setVisible(true, new String[]{"btn_close"});
			this.getView().setVisible(true, new String[]{"btn_queryrpt"});
			this.getView().setVisible(false, new String[]{"btn_close1"});
			// Stopping the bar ends further onProgress callbacks once the close and report buttons
			// are shown.
			progressBar.stop();
        } else {
			Label label = (Label)this.getView().getControl("labelap");
			label.setText(ResManager.loadKDString("计算进行", "TaskProgresssPlugin_3", "fi-calx-algox", new Object[0]));
        }
		// Re-run on every tick so the colors follow the status values the refresh brought in.
		updateStatusColor();
	}
	
	private void updateStatusColor() {
		AbstractGrid grid = (AbstractGrid) this.getView().getControl("entry");
		DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");
		// Each entry row contributes two styles, one for status and one for the operation column.
		List<CellStyle> csList = new ArrayList<CellStyle>(16);

		for(DynamicObject row : entry) {
			CellStyle cs = new CellStyle();
			String status = row.getString("status");
			cs.setForeColor(getColorByStatus(status));
			cs.setFieldKey("status");
			// seq is 1-based while grid rows are 0-based, so seq 3 styles grid row 2.
			cs.setRow(row.getInt("seq") - 1);
			csList.add(cs);
			//只有B或E状态的行显示操作列，其它行隐藏
			if("B".equals(status)||"E".equals(status)) {
				CellStyle cs2 = new CellStyle();
				cs2.setFieldKey("operationcolumnap");
				cs2.setRow(row.getInt("seq") - 1);
				csList.add(cs2);
			}else {
				CellStyle cs2 = new CellStyle();
				cs2.setFieldKey("operationcolumnap");
				cs2.setRow(row.getInt("seq") - 1);
				// A font size of zero hides the operation column's content on rows whose status is
				// neither B nor E.
				cs2.setFontSize(0);
				csList.add(cs2);
			}

		}
		grid.setCellStyle(csList);
	}
	
	private String getColorByStatus(String status) {
		switch(status) {
		case "A":
			return "#1BA854";

		case "B":
			return "#FB2323";

		case "C":
			return "#276FF5";

		case "D":
			return "#666666";
		case "E":
			return "#FF991C";
		// Unknown status codes get the same color as B.
		default:
			return "#FB2323";
		}
	}
	
	 private void start() {
	        ProgressBar progressBar = (ProgressBar)this.getView().getControl(CALC_PROGRESSBAR);
	        
	        // A custom parameter type of "1" swaps the opening label text; any other value,
	        // including none, keeps the default.
	        String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
	        String text = ResManager.loadKDString("开始计算", "TaskProgresssPlugin_1", "fi-calx-algox", new Object[0]);
	        if("1".equals(type)) {
	        	text = ResManager.loadKDString("开始查找任务", "TaskProgresssPlugin_2", "fi-calx-algox", new Object[0]);
	        }

	        ((Label)this.getView().getControl("labelap")).setText(text);
	        // Resetting to 0 keeps the bar from showing a previous percentage before the first
	        // tick.
	        progressBar.setPercent(0);
	        progressBar.start();
	    }

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		if("detail".equals(key)) {
			// detail acts on whichever entry row is current.
			int rowIndex = this.getModel().getEntryCurrentRowIndex("entry");
			String status = (String)this.getModel().getValue("status",rowIndex);
			Long stepId = ((DynamicObject)this.getModel().getValue("step",rowIndex)).getLong("id");
			// compareTo returning 0 means the step id equals this value, which marks the row as
			// one of the two check steps.
			boolean isBeforeCheckStep = Long.valueOf(1229515981550833664L).compareTo(stepId)==0;
			boolean isAfterCheckStep = Long.valueOf(1234070852702711808L).compareTo(stepId)==0;
			// Status D never opens anything: check steps get a "no check was run" tip and other
			// steps get the unsupported tip.
			if("D".equals(status)) {
				if(isBeforeCheckStep || isAfterCheckStep) {
					this.getView().showTipNotification(
							ResManager.loadKDString("本次未对出库核算进行合法性检查，没有检查结果。", 
									"TaskProgresssPlugin_5", "fi-calx-algox", new Object[0]));
				}else {
					this.getView().showTipNotification(
							ResManager.loadKDString("非失败状态的步骤不支持详情查看。", 
									"TaskProgresssPlugin_0", "fi-calx-algox", new Object[0]));
				}
			}else if("B".equals(status) || isBeforeCheckStep || isAfterCheckStep){
				//计算失败或者检查步骤需要弹出详情
				if(isBeforeCheckStep) {
					showCheckResultByTaskId(CHECKBEFORETASK_ID);
				}else if(isAfterCheckStep) {
					showCheckResultByTaskId(CHECKAFTERTASK_ID);
				}else {
					// An ordinary failed step opens cal_showresult modally, passing the entry id
					// as a string.
					long entryId = (long)this.getModel().getValue("entry.id",rowIndex);
					FormShowParameter parameter = new FormShowParameter();
					parameter.setAppId("calx");
					parameter.getOpenStyle().setShowType(ShowType.Modal);
					parameter.setFormId("cal_showresult");
					parameter.setCustomParam("entryid", String.valueOf(entryId));
					this.getView().showForm(parameter);
				}
			}else {
				this.getView().showTipNotification(
						ResManager.loadKDString("非失败状态的步骤不支持详情查看。",
								"TaskProgresssPlugin_0", "fi-calx-algox", new Object[0]));
			}			
		}else if("queryrpt".equals(key)) {
			Long taskid = (Long)this.getModel().getValue("taskid");
			// If the task row cannot be found the operation ends silently.
			DynamicObject taskinfo = QueryServiceHelper.queryOne("cal_task", "id,calnumber,starttime,endtime", 
					new QFilter("id", "=", taskid).toArray());
			if(taskinfo == null) {
				return;
			}
			String calnumber = taskinfo.getString("calnumber");
			Date starttime = taskinfo.getDate("starttime");
			Date endtime = taskinfo.getDate("endtime");
			// When a main task shares the calnumber, its start and end times replace this task's
			// own, widening the report window.
			DynamicObject maintaskinfo = QueryServiceHelper.queryOne("cal_task", "id,calnumber,starttime,endtime", 
					new QFilter("calnumber", "=", calnumber).and("ismaintask","=",true).toArray());
			if(maintaskinfo!=null) {
				starttime = maintaskinfo.getDate("starttime");
				endtime = maintaskinfo.getDate("endtime");
			}
			
			
			// The report is limited to the calnumber and caltime inside the window, with both ends
			// inclusive.
			QFilter filter = new QFilter("calnumber","=",calnumber);
			filter.and("caltime",">=",starttime);
			filter.and("caltime","<=",endtime);
			
			ListShowParameter param = new ListShowParameter();
			 param.setBillFormId("cal_calculateoutrpt");
			 ListFilterParameter filterParam = new ListFilterParameter();
			 filterParam.setFilter(filter);
			 param.setListFilterParameter(filterParam);

			// Each matching id is added as a link-query key, and try-with-resources closes the
			// DataSet even if iteration throws.
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_calculateoutrpt", "id",filter.toArray(), null)) {
			  for (Row row : dataSet) {
			    param.addLinkQueryPkId(row.getLong("id"));
			  }
			}
			 
			 // The list opens in a new main tab with both filter panels hidden, so the user cannot
			 // widen the preset filter.
			 param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			 param.setFormId("bos_list");
			 param.setShowFilter(false);
			 param.setShowQuickFilter(false);
			 this.getView().showForm(param);
		}
	}
	
	private void showCheckResultByTaskId(Long checkTaskId) {
		// The taskId custom parameter must hold a numeric string, or parseLong throws.
		String taskId = (String) this.getView().getFormShowParameter().getCustomParam("taskId");
		QFilter q = new QFilter("checkplan", "=", Long.parseLong(taskId));
		q.and("checktask", "=", checkTaskId);
		
		DynamicObject checkResult = QueryServiceHelper.queryOne("cal_datacheck_result", "id", q.toArray());
		// When no check result matches, nothing is opened and no message is shown.
		if (checkResult != null ) {
			BillShowParameter showParameter = new BillShowParameter();
			showParameter.setPkId(checkResult.getLong("id"));
			showParameter.setFormId("cal_datacheck_result");
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setStatus(OperationStatus.VIEW);
			this.getView().showForm(showParameter);
		
		}	
	}
}
