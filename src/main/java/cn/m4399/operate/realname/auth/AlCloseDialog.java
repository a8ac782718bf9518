package cn.m4399.operate.realname.auth;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.ViewStub;
import android.widget.TextView;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

/**
 * A dialog which can be closed by a local broadcast.
 */
public class AlCloseDialog extends ActionDialog {
  private BroadcastReceiver closeReceiver;
  private LocalBroadcastManager broadcastManager;
  private CharSequence message;

  public AlCloseDialog(@NonNull Activity activity, AbsDialog.Options builder) {
    super(activity, builder);

    registerCloseReceiver(activity);
  }

  /**
   * message is assigned after the base constructor returns, so bindContent sees it only when it
   * runs after construction.
   */
  public AlCloseDialog(Activity activity, AbsDialog.Options builder, CharSequence message) {
    this(activity, builder);
    this.message = message;
  }

  /**
   * Listens for the local action "close.secondary.dialog", which ForeignFragment also sends. The
   * two strings must match.
   */
  private void registerCloseReceiver(final Activity activity) {
    broadcastManager = LocalBroadcastManager.getInstance(activity);

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("close.secondary.dialog");
    closeReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Close this dialog while its activity is alive.
        try {
          // Skips dismiss once the owner activity is no longer alive, but still unregisters. Errors
          // are only logged, so a late broadcast cannot crash the app.
          if (ActivityUtils.isAlive(activity)) {
            dismiss();
          } else {
            broadcastManager.unregisterReceiver(this);
          }
        } catch (Throwable e) {
          e.printStackTrace();
        }
      }
    };

    broadcastManager.registerReceiver(closeReceiver, intentFilter);
  }

  @Override
  protected void bindContent() {
    if (!TextUtils.isEmpty(message)) {
      // Show the add-on message.
      ViewStub viewStub = (ViewStub) findViewById(ResUtil.getViewId("m4399_component_stub_msg_view"));
      // A ViewStub can be inflated only once.
      viewStub.inflate();

      // Bind add-on content.
      TextView messageText = (TextView) findViewById(ResUtil.getViewId("m4399_component_tv_message"));
      // Lets a long message scroll inside its own view.
      messageText.setMovementMethod(new ScrollingMovementMethod());
      messageText.setText(message);
    }
  }

  @Override
  public void dismiss() {
    super.dismiss();

    // Runs on every dismiss, including one triggered by the close broadcast itself.
    if (broadcastManager != null && closeReceiver != null) {
      // To unregister.
      broadcastManager.unregisterReceiver(closeReceiver);
    }
  }
}
