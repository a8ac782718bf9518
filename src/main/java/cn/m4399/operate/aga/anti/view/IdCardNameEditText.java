/*
 * A name-entry field that installs two constraints on ConstraintEditText. One is a size limit in
 * which each character in the wide range counts as two. The other is a character whitelist that
 * each inserted chunk must match.
 */
package cn.m4399.operate.aga.anti.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import cn.m4399.operate.ResUtil;

/**
 * To input a valid name.
 */
public class IdCardNameEditText extends ConstraintEditText {
  private static final String CHINESE_CHAR_REGEX = "[\u0391-\uFFE5]";
  public static final String NAME_REGEX = "^[A-Za-z\\u4e00-\\u9fa5|']+$";

  public IdCardNameEditText(Context context, AttributeSet attrs) {
    this(context, attrs, android.R.attr.editTextStyle);
  }

  public IdCardNameEditText(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    setInputType(InputType.TYPE_CLASS_TEXT);
  }

  private InputConstraint[] constraints() {
    return new InputConstraint[] {
        new InputConstraint() {
          @Override
          public int errorRes(Editable text, int position, String added) {
            // Counts all existing text plus the addition, ignoring any selection. For example, 14
            // wide characters (28) plus one more (2) make 30 and pass; one further character makes
            // 32 and is rejected.
            return byteLength(text.toString()) + byteLength(added) > 30
                ? ResUtil.getStringId("m4399_ope_bind_id_real_name_max")
                    : 0;
          }
        }, new InputConstraint() {
          @Override
          public int errorRes(Editable text, int position, String added) {
            // Only the added chunk is matched, against the characters listed in the class
            // (including '|' and the apostrophe). An empty addition does not match and is
            // rejected.
            return added.matches(NAME_REGEX)
                ? 0
                    : ResUtil.getStringId("m4399_ope_bind_id_real_name_limit");
          }
        }
    };
  }

  private static int byteLength(String string) {
    int length = 0;
    for (int i = 0; i < string.length(); ++i) {
      length += string.substring(i, i + 1).matches(CHINESE_CHAR_REGEX) ? 2 : 1;
    }
    return length;
  }

  @Override
  public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
    // Fresh constraints are set before the superclass call, so the superclass sees a non-empty
    // array and wraps the connection.
    setConstraints(constraints());
    return super.onCreateInputConnection(outAttrs);
  }
}
