/*
 * Removes cost adjustment bills of entity cal_costadjust_subentity whose ids are stored as a JSON
 * list in one cal_taskparam record. On the first run every id is sent to unaudit; on a retry each
 * bill's current billstatus is queried and the ids are split into audited, submitted and other
 * groups. Audited bills are unaudited and then deleted, submitted bills are unsubmitted and then
 * deleted, and the rest are deleted directly, in that order and with one shared OperateOption. A
 * failed step throws KDException, so the groups after it are left untouched.
 */
package kd.fi.calx.algox.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.calx.algox.util.JsonUtils;

/**
 * 成本调整单后台删除任务
 */
@Deprecated
public class DeleteCostAdjustBillTask extends AbstractTask {
	/**
	 * 日志对象
	 */
	private static final Log logger = LogFactory.getLog(DeleteStdCostDiffBillTask.class);

	/**
	 * 定时任务执行方法，按单据状态反审核/反提交后删除成本调整单
	 *
	 * @param requestContext 请求上下文
	 * @param map 参数
	 * @throws KDException 异常
	 */
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		logger.info("DeleteCostAdjustBillTask begin");
		// The "paramid" entry must be present, because toString is called on it; its JSON text is
		// parsed into the Long id of the task parameter record.
		Long taskParamId = JsonUtils.jsonToObj(map.get("paramid").toString(), Long.class);
		DynamicObject[] params = BusinessDataServiceHelper.load("cal_taskparam", "param_tag,retrycount",
				new QFilter[] { new QFilter("id", "=", taskParamId) });
		// The record must exist, because params[0] is read without a check. A null or empty list
		// in param_tag skips all work below.
		List billIds = (List<Long>)SerializationUtils.fromJsonString(params[0].getString("param_tag"), List.class);
		// A value of 0 means first run, and all ids go straight to unaudit; any positive count
		// triggers the status query.
		int retryCount = params[0].getInt("retrycount");
		if (billIds != null && !billIds.isEmpty()) {
			List<Long> noAuditBillIds = new ArrayList(billIds.size());
			List<Long> auditBillIds = new ArrayList(billIds.size());
			List<Long> submitBillIds = new ArrayList(billIds.size());

			// 重试时按单据状态分类
			if (retryCount > 0) {
				// Only ids found by this query produce a row, so on a retry ids of bills that no
				// longer exist land in no list and are skipped.
				QFilter filter = new QFilter("id", "in", billIds);
				DataSet billDataSet =
						QueryServiceHelper.queryDataSet("", "cal_costadjust_subentity", "id,billstatus",
								new QFilter[] { filter }, null);
				for (Row row : billDataSet) {
					if ("C".equals(row.getString("billstatus"))) {
						// 已审核状态
						auditBillIds.add(row.getLong("id"));
						continue;
					}
					if ("B".equals(row.getString("billstatus"))) {
						// 提交状态
						submitBillIds.add(row.getLong("id"));
						continue;
					}
					// Any status other than C or B, including null, falls through to the group
					// that is deleted without an operation.
					noAuditBillIds.add(row.getLong("id"));
				}
			} else {
				// 首次执行，全部按已审核处理
				auditBillIds = billIds;
			}
			// The timing starts after the status split, so the logged time covers only the
			// operations and deletes.
			long begin = System.currentTimeMillis();
			OperateOption option = OperateOption.create();
			// The same option, with these three variables set to "true", is passed to both the
			// unaudit and the unsubmit calls.
			option.setVariableValue("ishasright", "true");
			// 差异分摊标识
			option.setVariableValue("diffAlloc", "true");
			option.setVariableValue("ignoreValidation", "true");
			OperationResult result;
			if (!auditBillIds.isEmpty()) {
				// 先执行反审核
				result = OperationServiceHelper.executeOperate("unaudit",
						"cal_costadjust_subentity", auditBillIds.toArray(), option);
				// Only ids that unaudit reports as successful are deleted. If at least one
				// succeeds, the failed ones stay in place and no error is raised.
				List<Object> successIds = result.getSuccessPkIds();
				if (successIds != null && !successIds.isEmpty()) {
					// 反审核成功再删除
					QFilter deleFilter = new QFilter("id", "in", successIds);
					DeleteServiceHelper.delete("cal_costadjust_subentity", deleFilter.toArray());
				} else {
					// This branch is reached only when no id was unaudited. Every error or
					// validation message is gathered, and the overall result message is added
					// last.
					List<String> errors = new ArrayList<>(result.getAllErrorOrValidateInfo().size());
					String voucherError =
							ResManager.loadKDString("单据下已有生成凭证的合并单",
									"CalDiffBill4VoucherValidator_0",
									"fi-cal-opplugin", new Object[0]);
					Boolean isIgnore = Boolean.FALSE;
					for (IOperateInfo operatorInfo : result.getAllErrorOrValidateInfo()) {
						// A single message containing the voucher text is enough to suppress the
						// exception for the whole batch, and the method goes on to the submitted
						// and other groups.
						if (operatorInfo.getMessage().contains(voucherError)) {
							isIgnore = Boolean.TRUE;
						}
						errors.add(operatorInfo.getMessage());
					}
					errors.add(result.getMessage());
					if (!isIgnore) {
						throw new KDException(errors.toString());
					}
				}
			}
			if (!submitBillIds.isEmpty()) {
				// 提交状态的反提交
				result = OperationServiceHelper.executeOperate("unsubmit",
						"cal_costadjust_subentity", submitBillIds.toArray(), option);
				// Bills that were unsubmitted are deleted before the result is checked, so a
				// partial failure still removes them and then throws.
				List<Object> successIds = result.getSuccessPkIds();
				if (successIds != null && !successIds.isEmpty()) {
					QFilter deleFilter = new QFilter("id", "in", successIds);
					DeleteServiceHelper.delete("cal_costadjust_subentity", deleFilter.toArray());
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
				// These bills get no status operation before they are deleted.
				DeleteServiceHelper.delete("cal_costadjust_subentity", deleFilter.toArray());
			}
			long end = System.currentTimeMillis();
			// The logged size is the full parameter list, not the number of bills actually
			// deleted.
			logger.info("--------------CAL_COSTADJUST_SUBENTITY->delete lot adjBillList size:"
					+ billIds.size());
			logger.info("--------------CAL_COSTADJUST_SUBENTITY->delete lot adjBillList time:"
					+ (end - begin));
			logger.info("CAL_COSTADJUST_SUBENTITY end");
		}
	}
}
