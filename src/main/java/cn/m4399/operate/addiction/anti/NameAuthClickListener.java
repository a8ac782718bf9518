/*
 * Handles the name-auth dialog's confirm button by passing its name and ID number fields to
 * IdVerifier.verify.
 */
package cn.m4399.operate.addiction.anti;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.ResUtil;
import cn.m4399.operate.aga.anti.view.IdCardNameEditText;
import cn.m4399.operate.aga.anti.view.IdCardSerialEditText;
import cn.m4399.operate.realname.auth.IdVerifier;

class NameAuthClickListener implements DialogInterface.OnClickListener {

    final NameAuthCallback callback;
    final Activity activity;

    NameAuthClickListener(NameAuthCallback callback, Activity activity) {
        this.callback = callback;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog is read from the controller at click time; it is the one NameAuthCallback
        // stored before showing it.
        final IdCardNameEditText name = (IdCardNameEditText) callback.controller.nameAuthDialog.findViewById
                (ResUtil.id("m4399_ope_id_edt_name"));
        final IdCardSerialEditText sn = (IdCardSerialEditText) callback.controller.nameAuthDialog.findViewById
                (ResUtil.id("m4399_ope_id_edt_id"));

        IdVerifier.verify(activity, callback.controller.nameAuthDialog, name, sn,
                new NameAuthEmptyCallback());
    }

}
