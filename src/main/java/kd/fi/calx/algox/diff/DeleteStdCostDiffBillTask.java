/*
 * Removes bills of the entity named by the task's "entity" entry, using bill ids read as a JSON
 * list from one cal_taskparam record. The parameter row is read through a DataSet, and the rest of
 * the work runs under a sharding hint that limits fid to those ids on one physical table. On the
 * first run every id goes to unaudit; on a retry the bills are grouped by current billstatus into
 * audited, submitted and other. The groups are unaudited and deleted, unsubmitted and deleted, and
 * deleted directly, in that order. A failing step throws KDException and skips the groups after
 * it.
 */
package kd.fi.calx.algox.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.calx.algox.util.JsonUtils;

/**
 * 标准成本差异单/成本调整单后台删除任务，单据实体由参数entity指定
 */
public class DeleteStdCostDiffBillTask extends AbstractTask {
	/**
	 * 日志对象
	 */
	private static final Log logger = LogFactory.getLog(DeleteStdCostDiffBillTask.class);

	/**
	 * 定时任务执行方法，按单据状态反审核/反提交后删除单据
	 * 
	 * @param requestContext 请求上下文
	 * @param map 参数
	 * @throws KDException kdexception
	 */
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		logger.info("taskID:" + this.taskId + "_DeleteStdCostDiffBillTask begin");
		Long taskParamId = JsonUtils.jsonToObj(map.get("paramid").toString(), Long.class);
		// The "entity" entry must be present. Its value is the entity used for the status query,
		// both operations and every delete.
		String entityNum = map.get("entity").toString();
		// If no row matches, billIds stays null and the method returns early. If several rows
		// match, the last row's values win.
		DataSet params = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".execute",
				"cal_taskparam", "param_tag,retrycount",
				new QFilter[] {new QFilter("id", "=", taskParamId)}, null);
		List billIds = null;
		int retryCount = 0;
		for (Row row : params) {
			billIds = SerializationUtils.fromJsonString(row.getString("param_tag"), List.class);
			retryCount = row.getInteger("retrycount");
		}

		// An empty id list also returns here, before any sharding hint is set.
		if (billIds == null || billIds.isEmpty()) {
			return;
		}
		// 指定表名进行分表
		String tableName = "cal_stdcostdiffbill".equals(entityNum)
				? "t_cal_stdcostdiff"
				: "t_cal_costadjustbill";
		// 设置分表键值，减少扫表范围
		try (ShardingHintContext ctx = ShardingHintContext.createAndSet(tableName,
				new ShardingHintContext.ShardingHintCondition[] {
						new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, billIds)})) {
			// Everything in this block runs while the hint is active. Try-with-resources closes
			// the hint even when a KDException is thrown below. Any entity other than
			// cal_stdcostdiffbill maps to t_cal_costadjustbill.
			List<Long> noAuditBillIds = new ArrayList<>(billIds.size());
			List<Long> auditBillIds = new ArrayList<>(billIds.size());
			List<Long> submitBillIds = new ArrayList<>(billIds.size());
			// 重试时按单据状态分类
			if (retryCount > 0) {
				QFilter filter = new QFilter("id", "in", billIds);
				// On a retry, ids of bills that no longer exist return no row, so they land in no
				// list and are skipped.
				DataSet billDataSet = QueryServiceHelper.queryDataSet(
						this.getClass().getName() + ".execute", entityNum,
						"id,billstatus", new QFilter[] {filter}, null);
				for (Row row : billDataSet) {
					if ("C".equals(row.getString("billstatus"))) {
						// 已审核
						auditBillIds.add(row.getLong("id"));
					} else if ("B".equals(row.getString("billstatus"))) {
						// 提交状态
						submitBillIds.add(row.getLong("id"));
					} else {
						// Any status other than C or B, including null, is deleted without an
						// unaudit or unsubmit.
						noAuditBillIds.add(row.getLong("id"));
					}
				}
			} else {
				// 首次执行，全部按已审核处理
				auditBillIds = billIds;
			}
			long begin = System.currentTimeMillis();
			OperateOption option = OperateOption.create();
			option.setVariableValue("ishasright", "true");
			// 差异分摊标识
			option.setVariableValue("diffAlloc", "true");
			// The same option, with these three variables set to "true", is passed to both
			// operations.
			option.setVariableValue("ignoreValidation", "true");
			OperationResult result;
			if (!auditBillIds.isEmpty()) {
				// 先执行反审核
				result = OperationServiceHelper.executeOperate("unaudit", entityNum,
						auditBillIds.toArray(), option);
				// Only successfully unaudited ids are deleted. If at least one succeeds, the
				// others stay in place silently.
				List<Object> successIds = result.getSuccessPkIds();
				if (successIds != null && !successIds.isEmpty()) {
					// 反审核成功再删除
					QFilter deleFilter = new QFilter("id", "in", successIds);
					DeleteServiceHelper.delete(entityNum, deleFilter.toArray());
				} else {
					// This branch is reached only when unaudit succeeded for no id. Every message
					// is collected, and the overall result message is added last.
					List<String> errors =
							new ArrayList<>(result.getAllErrorOrValidateInfo().size());
					String voucherError =
							ResManager.loadKDString("单据下已有生成凭证的合并单",
									"CalDiffBill4VoucherValidator_0",
									"fi-cal-opplugin", new Object[0]);
					Boolean isIgnore = Boolean.FALSE;
					for (IOperateInfo operatorInfo : result.getAllErrorOrValidateInfo()) {
						// One message containing the voucher text is enough to suppress the
						// exception for the whole batch, so the method continues to the other
						// groups.
						if (operatorInfo.getMessage().contains(voucherError)) {
							isIgnore = Boolean.TRUE;
						}
						errors.add(operatorInfo.getMessage());
					}
					errors.add(result.getMessage());
					// 特殊提示不作任何处理
					if (!isIgnore) {
						throw new KDException(errors.toString());
					}
				}
			}
			// 提交状态的反提交
			if (!submitBillIds.isEmpty()) {
				result = OperationServiceHelper.executeOperate("unsubmit", entityNum,
						submitBillIds.toArray(), option);
				// Bills that were unsubmitted are deleted before the result is checked, so a
				// partial failure removes them and still throws.
				List<Object> successIds = result.getSuccessPkIds();
				if (successIds != null && !successIds.isEmpty()) {
					QFilter deleFilter = new QFilter("id", "in", successIds);
					DeleteServiceHelper.delete(entityNum, deleFilter.toArray());
				}
				List<String> errors = new ArrayList<>(result.getAllErrorOrValidateInfo().size());
				if (!result.isSuccess()) {
					for (IOperateInfo operatorInfo : result.getAllErrorOrValidateInfo()) {
						errors.add(operatorInfo.getMessage());
					}
					errors.add(result.getMessage());
					throw new KDException(errors.toString());
				}
			}
			// 删除暂存态
			if (!noAuditBillIds.isEmpty()) {
				QFilter deleFilter = new QFilter("id", "in", noAuditBillIds);
				DeleteServiceHelper.delete(entityNum, deleFilter.toArray());
			}
			long end = System.currentTimeMillis();
			// The logged size is the full parameter list, not the number actually deleted.
			logger.info("--------------DeleteStdCostDiffBillTask->delete lot adjBillList size:"
					+ billIds.size());
			logger.info("--------------DeleteStdCostDiffBillTask->delete lot adjBillList time:"
					+ (end - begin));
			logger.info("DeleteStdCostDiffBillTask end");
		}
	}
}
