/*
 * A plain mutable bean with one field per column and a getter and setter for each, and no
 * validation or conversion in between. Fields left unset stay null, except retrytimes, which stays
 * 0. The Date getters and setters hand over the same object they hold, so a caller that changes a
 * returned Date changes this row too.
 */
package kd.fi.file.parquet.write.async;

import java.util.Date;

/**
 * 异步写入状态：t_file_async_status 的一行，由 {@link AsyncWriteStatusManager} 读写。
 */
public class AsyncWriteStatusDTO {
	private String id;
	private String bizid;
	private String bizentity;
	private String fields;
	private String optype;
	private String status;
	/**
	 * A primitive int, so a row built without a retry count reads as 0 rather than null.
	 */
	private int retrytimes;
	private String errmsg;
	private Date createtime;
	private Date updatetime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBizid() {
		return bizid;
	}

	public void setBizid(String bizid) {
		this.bizid = bizid;
	}

	public String getBizentity() {
		return bizentity;
	}

	public void setBizentity(String bizentity) {
		this.bizentity = bizentity;
	}

	public String getFields() {
		return fields;
	}

	public void setFields(String fields) {
		this.fields = fields;
	}

	public String getOptype() {
		return optype;
	}

	public void setOptype(String optype) {
		this.optype = optype;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getRetrytimes() {
		return retrytimes;
	}

	public void setRetrytimes(int retrytimes) {
		this.retrytimes = retrytimes;
	}

	public String getErrmsg() {
		return errmsg;
	}

	public void setErrmsg(String errmsg) {
		this.errmsg = errmsg;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}

	public Date getUpdatetime() {
		return updatetime;
	}

	public void setUpdatetime(Date updatetime) {
		this.updatetime = updatetime;
	}
}
