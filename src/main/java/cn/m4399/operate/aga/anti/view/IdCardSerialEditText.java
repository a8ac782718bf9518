package cn.m4399.operate.aga.anti.view;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;

import cn.m4399.operate.ResUtil;

/**
 * To input an ID card number: digits, the last of 18 may be X.
 */
public class IdCardSerialEditText extends ConstraintEditText {
    private static final String SERIAL_REGEX = "^(\\d{0,18}|\\d{17}[Xx])$";

    public IdCardSerialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setConstraints(new InputConstraint() {
            @Override
            public int errorRes(Editable text, int position, String added) {
                // The text as it would be after the addition must still be a number's beginning.
                String after = new StringBuilder(text).insert(position, added).toString();
                return after.matches(SERIAL_REGEX) ? 0 : ResUtil.getStringId("m4399_ope_bind_id_card_limit");
            }
        });
    }
}
