/*
 * Filters what the user may enter: text committed by the input method and text pasted from the
 * context menu both pass through accept before they are inserted. The constraints array set by
 * setConstraints is shared state that is read on every check. The input-method path is checked
 * only if that array is non-empty when onCreateInputConnection runs, so constraints must be set
 * before the connection is created, as IdCardNameEditText does. A rejected insertion is dropped.
 */
package cn.m4399.operate.aga.anti.view;

import android.content.ClipboardManager;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.ToastUtil;

/**
 * An edit text which can filter input text.
 */
public class ConstraintEditText extends EditText implements TextView.OnEditorActionListener {
  /**
   * Null or empty means no filtering. accept reads this field at each check, so a later
   * setConstraints also affects a connection that is already wrapped.
   */
  private InputConstraint[] constraints;

  public ConstraintEditText(Context context, AttributeSet attrs) {
    this(context, attrs, android.R.attr.editTextStyle);
  }

  public ConstraintEditText(Context context, AttributeSet attrs,
                            int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    setOnEditorActionListener(this);
  }

  /**
   * Stops at the first constraint whose errorRes is positive, shows that message and rejects the
   * text. Later constraints are not asked. Zero or negative means no error. Without constraints
   * every text is accepted.
   */
  private boolean accept(CharSequence text) {
    if (constraints == null) {
      return true;
    }
    // The current text and cursor position go to each constraint, so it can judge the addition
    // against what is already there.
    Editable oldText = getText();
    int position = getSelectionStart();

    for (InputConstraint constraint : constraints) {
      // A constraint whose isValid returns false for this input is skipped and cannot reject it.
      if (!constraint.isValid(oldText, position, text.toString())) {
        continue;
      }

      int errorRes = constraint.errorRes(oldText, position, text.toString());
      if (errorRes > 0) {
        ToastUtil.show(errorRes);
        return false;
      }
    }
    return true;
  }

  @Nullable
  private String getCopied() {
    ClipboardManager clipboard = (ClipboardManager) AppContext.get()
        .getSystemService(Context.CLIPBOARD_SERVICE);
    // Only the first item of the primary clip is read. The result is null when there is no
    // clipboard service or no clip.
    if (clipboard != null && clipboard.getPrimaryClip() != null) {
      // A clip without text (e.g. a URI) has no text to check.
      CharSequence copied = clipboard.getPrimaryClip().getItemAt(0).getText();
      return copied != null ? copied.toString() : null;
    }

    return null;
  }

  @Override
  public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
    InputConnection inputConnection = super.onCreateInputConnection(outAttrs);
    // Wrapped only when constraints are non-empty at this moment; otherwise the input method
    // writes into the editor with no checks.
    return constraints != null && constraints.length > 0
        ? new ConstraintInputConnection(inputConnection, true)
        : inputConnection;
  }

  public void setConstraints(InputConstraint... constraints) {
    this.constraints = constraints;
  }

  @Override
  public boolean onTextContextMenuItem(int id) {
    String text;
    // Only paste is checked. A clip that is empty or has no text falls through to the normal
    // paste.
    if (id == android.R.id.paste && !TextUtils.isEmpty(text = getCopied())) {
      if (!accept(text)) {
        // Stopped to paste, and consume the click event of paste.
        return true;
      }
    }

    return super.onTextContextMenuItem(id);
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    // Returning false leaves the action unconsumed, so its default handling still runs.
    return false;
  }

  private class ConstraintInputConnection extends InputConnectionWrapper
      implements InputConnection {

    ConstraintInputConnection(InputConnection target, boolean mutable) {
      super(target, mutable);
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
      // Short-circuit: rejected text never reaches the wrapped connection, and false goes back to
      // the input method.
      return accept(text) && super.commitText(text, newCursorPosition);
    }
  }
}
