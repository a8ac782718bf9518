/*
 * Describes the outcome of a recharge as a pay type, a numeric result code and three texts
 * (message, detail, tips), and carries it between Android components through Parcel. Result codes
 * are plain int constants. MESSAGES maps many of them to string resource ids, and resultMessage
 * turns a code into display text, falling back to the unknown-failure text. Two prebuilt results,
 * for a user cancel and a repeated order, are created once when the class loads. isSuccess and
 * isProcessing classify a result by its code alone.
 */
package cn.m4399.operate.recharge.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseIntArray;

import static cn.m4399.operate.ResUtil.getResId;
import static cn.m4399.operate.ResUtil.getString;

public class PayResult implements Parcelable {
    public final static int CODE_ZERO = 0;
    public final static int CODE_ONE = 1;
    public final static int CODE_SUCCESS = 9000;// 充值成功
    public final static int CODE_PROCESSING = 9001;//处理中……
    public final static int CODE_SUBMITTED = 9002;// 订单已提交
    public final static int CODE_NO_NETWORK = 3002;// 没有网络…
    public final static int CODE_FETCH_DATE_FAILED = 3003;// 网络请求失败…
    public final static int CODE_3004 = 3004;
    public final static int CODE_3008 = 3008;
    public final static int CODE_3009 = 3009;
    public final static int CODE_SYSTEM_ABNORMAL = 4000;// 系统异常
    public final static int CODE_ERROR_DATA = 4001;// 传递的数据异常
    public final static int CODE_4002 = 4002;// 订单重复提交！！！

    public final static int CODE_USER_CANCELED = 6001;// 用户取消充值
    public final static int CODE_PAY_FAILED = 6002;// 充值失败

    public final static int CODE_PAY_FAILED_ONLINE = 7001;//在线计费失败
    public final static int CODE_EXCHANGE_FAILED = 7002;//游币兑换失败
    public final static int CODE_MISSING_RESULT = 7003;//未收到充值结果
    public final static int CODE_SMS_FAILED = 7004;//短信发送失败
    public final static int CODE_UNKNOWN = 7020;//充值失败，未定义的支付结果


    public static final String KEY_REGISTER_PHONE = "REGISTERPHONE";

    /**
     * Built once during class initialization, with texts read through ResUtil at that moment. The
     * detail is null and the pay type is 68, the same value the no-argument constructor uses.
     */
    public final static PayResult USER_CANCELED = new PayResult(
        68, CODE_USER_CANCELED,
        getString(getResId("m4399_rec_result_user_canclled")), null,
        getString(getResId("m4399_rec_result_recharge_cancel")));
    /**
     * Repeated-order result with code 4002. Its tip joins the SMS hint prefix and the warm-tips
     * text, in that order.
     */
    public final static PayResult MARK_REPEAT = new PayResult(
        68,
        CODE_4002,
        getString(getResId("m4399_rec_result_mark_repeat")),
        null,
        getString(getResId("m4399_rec_sms_hint_prefix"))
            + getString(getResId("m4399_rec_result_mark_repeat_warmtips")));

    /**
     * Maps a result code to a string resource id. It is declared before the static block, so it
     * already exists when the block fills it. Codes 0, 1, 3004, 3008 and 3009 get no entry.
     */
    public final static SparseIntArray MESSAGES = new SparseIntArray();

    static {
        MESSAGES.put(CODE_NO_NETWORK, getResId("m4399_rec_result_no_network"));
        MESSAGES.put(CODE_FETCH_DATE_FAILED, getResId("m4399_rec_result_faile_fetch_online_date"));

        MESSAGES.put(CODE_SUCCESS, getResId("m4399_rec_result_success"));
        MESSAGES.put(CODE_PROCESSING, getResId("m4399_rec_result_on_process"));
        MESSAGES.put(CODE_SUBMITTED, getResId("m4399_rec_result_order_submitted_tips"));
        // Code 4009 is mapped here although no named constant holds it.
        MESSAGES.put(4009, getResId("m4399_rec_result_order_error"));
        MESSAGES.put(CODE_SYSTEM_ABNORMAL, getResId("m4399_rec_result_system_abnormal"));
        MESSAGES.put(CODE_ERROR_DATA, getResId("m4399_rec_result_error_data"));
        MESSAGES.put(CODE_4002, getResId("m4399_rec_result_mark_repeat"));

        MESSAGES.put(CODE_USER_CANCELED, getResId("m4399_rec_result_user_canclled"));
        MESSAGES.put(CODE_PAY_FAILED, getResId("m4399_rec_result_failed_pay"));
        MESSAGES.put(CODE_PAY_FAILED_ONLINE, getResId("m4399_rec_result_failed_pay_online"));
        MESSAGES.put(CODE_EXCHANGE_FAILED, getResId("m4399_rec_result_failed_exchange_youbi"));
        MESSAGES.put(CODE_MISSING_RESULT, getResId("m4399_rec_result_miss_result"));
        MESSAGES.put(CODE_SMS_FAILED, getResId("m4399_rec_result_send_sms_failed"));

        MESSAGES.put(CODE_UNKNOWN, getResId("m4399_rec_result_failed_unknown"));
    }

    private int payType, resultCode;
    private String message, detail, tips;

    /**
     * SparseIntArray.get returns 0 for a code with no entry, so, for example, 3004 reaches
     * getString with 0. Any exception from getString, for an unmapped code or otherwise, is
     * caught, and the generic unknown-failure text is returned instead.
     */
    public static String resultMessage(int code) {
        String m;
        try {
            m = getString(MESSAGES.get(code));
        } catch (Exception e) {
            m = getString(getResId("m4399_rec_result_failed_unknown"));
        }
        return m;
    }

    /**
     * Code -1 matches no constant, so a default result is neither success nor processing. Its
     * texts start empty rather than null.
     */
    public PayResult() {
        this.payType = 68;
        this.resultCode = -1;
        this.message = "";
        this.detail = "";
        this.tips = "";
    }

    public PayResult(int payType, int resultCode, String message, String detail, String tips) {
        this.payType = payType;
        this.resultCode = resultCode;
        this.message = message;
        this.detail = detail;
        this.tips = tips;
    }

    public boolean isSuccess() {
        return this.resultCode == CODE_SUCCESS;
    }

    /**
     * Both 9001 (processing) and 9002 (submitted) count as pending, while isSuccess accepts only
     * 9000.
     */
    public boolean isProcessing() {
        return this.resultCode == CODE_PROCESSING
            || this.resultCode == CODE_SUBMITTED;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getPayType() {
        return payType;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    @Override
    public String toString() {
        return "Result: ["
            + resultCode + ", "
            + message + ", "
            + payType + ", "
            + detail + ", "
            + tips + "]";
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: two ints, then message, detail
     * and tips. Changing one side without the other shifts every later field.
     */
    public PayResult(Parcel in) {
        payType = in.readInt();
        resultCode = in.readInt();
        message = in.readString();
        detail = in.readString();
        tips = in.readString();
    }

    /**
     * Required by Parcelable so the platform can rebuild PayResult objects and arrays from a
     * Parcel.
     */
    public static final Creator<PayResult> CREATOR = new Creator<PayResult>() {
        @Override
        public PayResult createFromParcel(Parcel in) {
            return new PayResult(in);
        }

        @Override
        public PayResult[] newArray(int size) {
            return new PayResult[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(payType);
        dest.writeInt(resultCode);
        dest.writeString(message);
        dest.writeString(detail);
        dest.writeString(tips);
    }
}
