package cn.m4399.operate.aga.anti.view;

import android.text.Editable;

/**
 * A rule of a ConstraintEditText for an addition (typed or pasted) at a position of the text.
 */
public abstract class InputConstraint {

    /**
     * Whether the rule applies to this addition; all do unless overridden.
     */
    public boolean isValid(Editable text, int position, String added) {
        return true;
    }

    /**
     * The string resource of the refusal, or 0 when the addition is accepted.
     */
    public abstract int errorRes(Editable text, int position, String added);
}
