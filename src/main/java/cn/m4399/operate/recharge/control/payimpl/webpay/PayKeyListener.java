/*
 * Intercepts the back key on the payment web dialog. A single back release asks the user to
 * confirm leaving instead of cancelling the dialog. The negative button only closes the prompt.
 * The positive button hands off to CancelConfirmListener, which cancels the web dialog and reports
 * the leave.
 */
package cn.m4399.operate.recharge.control.payimpl.webpay;

import android.content.DialogInterface;
import android.view.KeyEvent;

import cn.m4399.operate.ResUtil;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

class PayKeyListener implements DialogInterface.OnKeyListener {
    final NormalPayWebDialog dialog;

    PayKeyListener(NormalPayWebDialog dialog) {
        this.dialog = dialog;
    }

    public boolean onKey(final DialogInterface dialogInterface, int keyCode,
                         KeyEvent keyEvent) {
        // Only the first ACTION_UP of the back key, while the dialog is still open, is handled.
        // Returning false lets every other key event keep its default behaviour.
        if (keyCode != KeyEvent.KEYCODE_BACK || keyEvent.getAction() != KeyEvent.ACTION_UP || keyEvent.getRepeatCount() != 0
                || dialog.closed) {
            return false;
        }
        AbsDialog.Options options = new AbsDialog.Options().title(ResUtil.stringId("m4399_rec_pay_web_promot")).negative(ResUtil.stringId("m4399_rec_pay_web_cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
            }
        })
                .positive(ResUtil.stringId("m4399_rec_pay_web_ok"), new CancelConfirmListener(this, dialogInterface));
        new ConfirmDialog(dialog.getActivity(), options, ResUtil.getString(ResUtil.stringId("m4399_rec_pay_web_message"))).show();
        // Consuming the event stops the back key from cancelling the web dialog behind the prompt.
        return true;
    }
}
