package com.zentenor.video.core;

import lombok.Data;

/**
 * The body of every answer: code 200 with the data on success, code 500 with the message on failure.
 */
@Data
public class ResponseResult {
    private int code;
    private String msg;
    private Object data;

    private ResponseResult(int code, String msg, Object data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    /**
     * Uses the fixed success message; call the two-argument form to send another text.
     */
    public static ResponseResult success(Object data) {
        return new ResponseResult(200, "操作成功", data);
    }

    public static ResponseResult success(String msg, Object data) {
        return new ResponseResult(200, msg, data);
    }

    /**
     * Failure never carries data, so callers read only msg.
     */
    public static ResponseResult failed(String msg) {
        return new ResponseResult(500, msg, null);
    }
}
