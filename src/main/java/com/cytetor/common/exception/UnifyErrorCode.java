package com.cytetor.common.exception;

/**
 * 统一错误码
 */
public enum UnifyErrorCode {
    /**
     * 未知失败
     */
    UNKNOW_FAIL
}
