package com.brivanex.vo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Acknowledgement and error body of the REST API: ret 0 is success, msg is shown to the user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RestReturn {
	/**
	 * Treat every value other than 0 as a failure.
	 */
	private int ret;
	private String msg;

	public int getRet() {
		return ret;
	}

	public void setRet(int ret) {
		this.ret = ret;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
