/*
 * Reports a failed remote call, optionally with a numeric error code in Code.
 */
package com.brivanex;

public class RestResultException extends Exception {
	private static final long serialVersionUID = -1385660320576036839L;
	/**
	 * 错误代码
	 */
	public int Code;
	
	public RestResultException() {
		super();
	}
	
	public RestResultException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
    public RestResultException(String error, int code){
    	super(error);
    	Code = code;
    }
    
    public RestResultException(Throwable throwable, int code){
    	super(throwable);
    	Code = code;
    }	
    	
	public RestResultException(String detailMessage) {
		super(detailMessage);
	}
	public RestResultException(Throwable throwable) {
		super(throwable);
	}
	public RestResultException(String detailMessage, Throwable throwable,int code) {
		super(detailMessage, throwable);
		Code = code;
	}	
}
