/*
 * Keeps cal_task and cal_progress records in step for one calculation run, identified by
 * calnumber. Within a run, the main task row has ismaintask "1" and sub-tasks "0", all with
 * tasktype "A". A sub-task's final status depends on the main task's status, and sub-tasks past
 * the retry limit move themselves, their progress records and the main task to status "D".
 */
package kd.fi.calx.algox.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CalculateOutHelper {

	/**
	 * Sets the end time and derives the final status from the main task. With main status "E" or
	 * "F", a sub-task in "B" or "C" becomes "E" and any other status is kept. With no main task or
	 * any other main status, the sub-task becomes "A".
	 */
	public static void setSubTaskFinalStatus(DynamicObject taskInfo) {
		if (taskInfo == null) {
			return;
		}

		taskInfo.set("endtime", TimeServiceHelper.now());
		// 获取主任务状态
		String calNumber = taskInfo.getString("calnumber");
		QFilter mainTaskFilter = new QFilter("calnumber", QCP.equals, calNumber);
		mainTaskFilter.and("ismaintask", QCP.equals, "1");
		mainTaskFilter.and("tasktype", QCP.equals, "A");
		DynamicObject mainTask = QueryServiceHelper.queryOne("cal_task", "id,status", mainTaskFilter.toArray());
		if (mainTask != null && ("E".equals(mainTask.getString("status")) || "F".equals(mainTask.getString("status")))) {
			String subStatus = taskInfo.getString("status");
			if ("B".equals(subStatus) || "C".equals(subStatus)) {
				taskInfo.set("status", "E");
			}
		} else {
			taskInfo.set("status", "A");
		}

		// The save runs in a new transaction, so it commits on its own, separate from any
		// transaction the caller has open.
		try (TXHandle tx = TX.requiresNew()) {
			SaveServiceHelper.save(new DynamicObject[] {taskInfo});
		}
	}

	/**
	 * 将重试次数已达上限的子任务及其进度标记为失败，并将主任务标记为失败
	 */
	public static void handleExceededSubTasks(String calNumber, int retrytimes, QFilter statusFilter) {
		QFilter exceedFilter = new QFilter("calnumber", QCP.equals, calNumber);
		// A sub-task counts as exceeded once its times reach retrytimes, e.g. times 3 with
		// retrytimes 3; the caller's statusFilter narrows this further.
		exceedFilter.and("times", QCP.large_equals, retrytimes);
		exceedFilter.and("tasktype", QCP.equals, "A");
		exceedFilter.and("ismaintask", QCP.equals, "0");
		exceedFilter.and(statusFilter);
		DynamicObject[] exceededSubTasks = BusinessDataServiceHelper.load("cal_task", "id,status,progress_id",
			exceedFilter.toArray());
		if (exceededSubTasks == null || exceededSubTasks.length == 0) {
			return;
		}
		Set<Long> failureProgressIds = new HashSet<>(16);
		for (DynamicObject subTask : exceededSubTasks) {
			subTask.set("status", "D");
			Long progressId = subTask.getLong("progress_id");
			// The Set removes duplicates, so sub-tasks sharing a progress record cause one update.
			failureProgressIds.add(progressId);
		}
		SaveServiceHelper.save(exceededSubTasks);
		// The main task is marked before the progress records are loaded and saved.
		markMainTaskFailed(calNumber);
		// 更新进度为失败
		DynamicObject[] progressInfos = BusinessDataServiceHelper.load("cal_progress", "progress,entry.status,entry.time",
			new QFilter("id", QCP.in, failureProgressIds).toArray());
		for (DynamicObject progressInfo : progressInfos) {
			// Progress is forced to 100 and every entry row to "D", so a failed run still shows as
			// finished.
			progressInfo.set("progress", 100);
			DynamicObjectCollection entry = progressInfo.getDynamicObjectCollection("entry");
			for (DynamicObject entryRow : entry) {
				entryRow.set("status", "D");
			}
		}
		SaveServiceHelper.save(progressInfos);
	}

	/**
	 * 将当前任务对应的主任务状态标记为失败
	 */
	public static void markMainTaskFailed(String calNumber) {
		QFilter mainTaskFilter = new QFilter("calnumber", QCP.equals, calNumber);
		mainTaskFilter.and("ismaintask", QCP.equals, "1");
		mainTaskFilter.and("tasktype", QCP.equals, "A");
		// Main tasks already in "D" are skipped, so no needless save happens.
		mainTaskFilter.and("status", QCP.not_equals, "D");
		DynamicObject[] mainTasks = BusinessDataServiceHelper.load("cal_task", "id,status", mainTaskFilter.toArray());
		if (mainTasks == null || mainTasks.length <= 0) {
			return;
		}
		for (DynamicObject mainTask : mainTasks) {
			mainTask.set("status", "D");
		}
		SaveServiceHelper.save(mainTasks);
	}

	/**
	 * 校验主任务状态，如果主任务已终止则将子任务设为终止
	 *
	 * @param calNumber         任务编号
	 * @param subTaskInfo       子任务信息
	 * @return  如果主任务已终止返回true，否则返回false
	 */
	public static boolean checkAndCloseSubTaskIfMainClosed(String calNumber, DynamicObject subTaskInfo) {
		if (StringUtils.isEmpty(calNumber) || subTaskInfo == null) {
			return false;
		}
		QFilter mainTaskFilter = new QFilter("calnumber", QCP.equals, calNumber);
		mainTaskFilter.and("ismaintask", QCP.equals, "1");
		mainTaskFilter.and("tasktype", QCP.equals, "A");
		DynamicObject mainTask = BusinessDataServiceHelper.loadSingle("cal_task", "id,status", mainTaskFilter.toArray());
		if (mainTask != null) {
			String mainStatus = mainTask.getString("status");
			// On a main status of "E" or "F", the sub-task is set to "E" and saved at once; true
			// tells the caller to stop working on it.
			if ("E".equals(mainStatus) || "F".equals(mainStatus)) {
				subTaskInfo.set("status", "E");
				SaveServiceHelper.save(new DynamicObject[] {subTaskInfo});
				return true;
			}
		}
		return false;
	}
}
