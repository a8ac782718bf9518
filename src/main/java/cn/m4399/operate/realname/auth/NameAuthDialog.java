/*
 * Shows the name and ID-number form built from an AuthInfo reply. bindContent fills in the title
 * and legal text, the labels, the sample tip and the optional foreign link. The positive button is
 * enabled only while both fields hold text. Tapping the sample name or ID in the tip copies it and
 * briefly highlights it. As an AlCloseDialog, the dialog also closes on the local close broadcast;
 * back or the negative button cancels it.
 */
package cn.m4399.operate.realname.auth;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.m4399.operate.AuthSession;
import cn.m4399.operate.ClipboardUtil;
import cn.m4399.operate.DeviceEncoder;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.SimpleTextWatcher;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ToastUtil;
import cn.m4399.operate.addiction.anti.AlignTextView;
import cn.m4399.operate.aga.anti.view.AlignSpanHelper;
import cn.m4399.operate.aga.anti.view.IdCardNameEditText;
import cn.m4399.operate.aga.anti.view.IdCardSerialEditText;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsDialog;

public class NameAuthDialog extends AlCloseDialog {
  private final AuthInfo info;

  public NameAuthDialog(Activity activity, final AuthInfo info, AbsDialog.Options builder) {
    // The negative button takes its label from info.cancelButton. Pressing it cancels the dialog
    // rather than dismissing it, so any cancel listener runs.
    super(activity, builder.layout(ResUtil.getLayoutId("m4399_ope_aga_addiction_auth"))
        .width(ResUtil.getDimen("m4399_ope_name_auth_dialog_width")).cancelable(true)
        .negative(info.cancelButton.name, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
          }
        }));

    // bindForeignLink needs the owner activity later to start the web page.
    setOwnerActivity(activity);
    // Outside touches do nothing; the dialog closes through the buttons, back or the close
    // broadcast.
    setCanceledOnTouchOutside(false);

    this.info = info;
  }

  private void bindTitleAndContent() {
    AlignTextView title = (AlignTextView) findViewById(ResUtil.getViewId("m4399_ope_id_atv_title"));
    AlignTextView content = (AlignTextView) findViewById(ResUtil.getViewId("m4399_ope_id_atv_content"));

    title.setAlignedText(info.title, ResUtil.getColor("m4399_ope_color_666666"), 6, 16);
    content.setTextSize(12);
    content.setLineSpacing(12);
    content.setAlignedText(info.lawContent, ResUtil.getColor("m4399_ope_color_888888"), 3, 14);
  }

  private void scrollToBottom() {
    final ScrollView scrollView = (ScrollView) findViewById(ResUtil.getViewId(
        "m4399_ope_id_scroll"));
    // Posted so the scroll runs after layout, when the scroll view knows its content height.
    scrollView.post(new Runnable() {
      public void run() {
        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
      }
    });
  }

  private void bindNameAndId() {
    TextView name = (TextView) findViewById(ResUtil.getViewId("m4399_ope_id_tv_name"));
    TextView id = (TextView) findViewById(ResUtil.getViewId("m4399_ope_id_tv_id"));

    int orientation = OperateCenter.getInstance().getConfig().getOrientation();
    boolean isVertical = orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;

    // Portrait configurations append two full-width spaces to the name label. This uses the
    // configured orientation, not the current screen.
    String nameStr = isVertical ? info.labelName + "\u3000\u3000" : info.labelName;
    name.setText(nameStr);
    id.setText(info.labelIdCard);
  }

  private void watchInputs() {
    final TextView positiveBtn = (TextView) findViewById(ResUtil.getViewId("m4399_id_tv_positive"));
    // Starts disabled. The one watcher below re-checks both fields whenever either of them
    // changes.
    positiveBtn.setEnabled(false);
    final IdCardNameEditText nameEdt = (IdCardNameEditText) findViewById(ResUtil.getViewId("m4399_ope_id_edt_name"));
    final IdCardSerialEditText idEdt = (IdCardSerialEditText) findViewById(ResUtil.getViewId("m4399_ope_id_edt_id"));

    SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        super.afterTextChanged(s);
        positiveBtn.setEnabled(!TextUtils.isEmpty(nameEdt.getText())
            && !TextUtils.isEmpty(idEdt.getText()));
      }
    };

    nameEdt.addTextChangedListener(textWatcher);
    idEdt.addTextChangedListener(textWatcher);
  }

  private void bindTip() {
    TextView tips = (TextView) findViewById(ResUtil.getViewId("m4399_ope_id_tv_tip"));
    String msg = DeviceEncoder.instance().getSession().useSimpleTip ? info.demoTips.update
        : info.demoTips.add;
    String realname = info.demoTips.demoRealname;
    String idcard = info.demoTips.demoIdcard;

    // INVISIBLE keeps the tip's space in the layout when there is no message.
    tips.setVisibility(TextUtils.isEmpty(msg) ? View.INVISIBLE : View.VISIBLE);

    if (TextUtils.isEmpty(msg)) return;

    // Without the sample name in the message there is nothing to make clickable, so the plain text
    // is shown.
    if (TextUtils.isEmpty(realname) || !msg.contains(realname)) {
      tips.setText(msg);
      return;
    }

    // Splits at the first occurrence of the sample name. For example, with msg "e.g. Li Lei 1234",
    // name "Li Lei" and ID "1234": the prefix is "e.g. ", the remainder is "Li Lei 1234", and the
    // spans fall at 0–6 and 7–11, counted within the remainder.
    String prefix = msg.substring(0, msg.indexOf(realname));
    // Outside landscape the samples start on a new line.
    if (getContext().getResources()
        .getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
      prefix += "\n";
    }
    msg = msg.substring(msg.indexOf(realname));
    SpannableString spannable = new SpannableString(msg);

    highlightSpan(realname, msg, spannable, prefix);
    highlightSpan(idcard, msg, spannable, prefix);

    appendSpan(tips, prefix, spannable);
    tips.setMovementMethod(AlignSpanHelper.movementMethod());
  }

  private void highlightSpan(String field, String msg,
                             SpannableString spannable, String prefix) {
    // Only the first occurrence is made clickable; a field that is not in the remainder gets no
    // span.
    if (msg.contains(field)) {
      int start = msg.indexOf(field);
      int end = start + field.length();
      ClickableSpan span = new ClickableAuthSpan(this, field, spannable, start, end, prefix);

      spannable.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
  }

  private void appendSpan(TextView textView, String prefix, SpannableString spannable) {
    // Rebuilds the whole text from the prefix and the spannable. The click and reset paths call
    // this again so that span changes are redrawn.
    textView.setText(prefix);
    textView.append(spannable);
  }

  private void bindForeignLink() {
    final TextView foreignText = (TextView) findViewById(ResUtil.getViewId("m4399_ope_id_tv_foreign"));
    // An empty or null link name hides the link.
    foreignText.setVisibility(TextUtils.isEmpty(info.authLink.name) ? View.GONE : View.VISIBLE);
    foreignText.setText(info.authLink.name);

    foreignText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        DeviceEncoder encoder = DeviceEncoder.instance();
        AuthSession session = encoder.getSession();

        // The link URL is a format string, filled with the user id, token and app key in that
        // order.
        AbsActivity.builder(getOwnerActivity(), OperateActivity.class)
            .fragment(ForeignFragment.class)
            .arg("HtmlFragment.KEY_ENTRY_URL",
                String.format(info.authLink.url, session.userId,
                    session.token, encoder.getConfig().appKey))
            .start();
      }
    });
  }

  @Override
  protected void bindContent() {
    bindTitleAndContent();
    scrollToBottom();

    bindNameAndId();
    watchInputs();
    bindTip();
    bindForeignLink();
  }

  @Override
  public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
    // Back is consumed on both down and up but cancels only on up, so one press cancels once and
    // never reaches the default handler.
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      if (event.getAction() == KeyEvent.ACTION_UP) {
        cancel();
      }

      return true;
    }

    return super.dispatchKeyEvent(event);
  }

  /**
   * A clickable sample value. start and end are offsets into the spannable, and prefix is kept so
   * the full text can be rebuilt after each change.
   */
  static class ClickableAuthSpan extends ClickableSpan {
    final String text;
    final SpannableString spannable;
    final int start;
    final int end;
    final String prefix;
    final NameAuthDialog dialog;

    ClickableAuthSpan(NameAuthDialog dialog, String text, SpannableString spannable,
                      int start, int end, String prefix) {
      this.dialog = dialog;
      this.text = text;
      this.spannable = spannable;
      this.start = start;
      this.end = end;
      this.prefix = prefix;
    }

    @Override
    public void onClick(@NonNull View widget) {
      // Copies the sample value. Pasting it into the name field later still goes through that
      // field's paste check.
      ClipboardUtil.copy(text);

      ToastUtil.show(ResUtil.getString(ResUtil.getStringId("m4399_ope_copy_success")));
      // Highlights.
      spannable.setSpan(new BackgroundColorSpan(dialog.getContext().getResources().getColor(
          ResUtil.getColor("m4399_ope_selector_spannable_click"))), start, end,
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      // The widget is the tip TextView; resetting its text makes the new background span show.
      dialog.appendSpan((TextView) widget, prefix, spannable);

      // Keep highlighting for 1 second, then remove highlights.
      ((TextView) widget).postDelayed(new HighlightResetTask((TextView) widget), 1000);
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
      super.updateDrawState(ds);
      // Replaces the default link look with gray text and no underline.
      ds.setColor(dialog.getContext().getResources().getColor(ResUtil.getColor("m4399_rec_color_gray_bbbbbb")));
      ds.setUnderlineText(false);
    }

    /**
     * Runs 1000 ms after a click, on the tip view's message queue. It holds the view so it can
     * redraw it.
     */
    class HighlightResetTask implements Runnable {
      final TextView view;

      HighlightResetTask(TextView view) {
        this.view = view;
      }

      @Override
      public void run() {
        // Recovers highlights.
        spannable.setSpan(new BackgroundColorSpan(Color.TRANSPARENT), start,
            end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        dialog.appendSpan(view, prefix, spannable);
      }
    }
  }
}
