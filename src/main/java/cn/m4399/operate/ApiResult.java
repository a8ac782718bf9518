package cn.m4399.operate;

/**
 * The result of an SDK request: a code, a success flag, a message and the data.
 */
public class ApiResult<T> {
    public static final int OK = 200;
    public static final int CODE_SUCCESS = OK;
    public static final int INVALID = 607;
    public static final ApiResult<Void> SUCCESS = new ApiResult<>(OK, true, "");

    private final int code;
    private final boolean success;
    private final String message;
    private final T data;

    public ApiResult(int code, boolean success, String message, T data) {
        this.code = code;
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public ApiResult(int code, boolean success, String message) {
        this(code, success, message, null);
    }

    public ApiResult(int code, boolean success, int msgResId) {
        this(code, success, ResUtil.getString(msgResId));
    }

    /** Success only when the code is OK. */
    public ApiResult(int code, T data) {
        this(code, code == OK, "", data);
    }

    public ApiResult(ApiResult<?> other, T data) {
        this(other.code, other.success, other.message, data);
    }

    /** Code, success and message of the other result, with no data. */
    public ApiResult(ApiResult<?> other) {
        this(other, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public int getCode() {
        return code;
    }

    public int code() { return getCode(); }

    public String getMessage() {
        return message;
    }

    public String message() { return getMessage(); }

    public T getData() {
        return data;
    }

    public T data() { return getData(); }
}
