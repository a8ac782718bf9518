/*
 * Text helpers: a check that strings are non-empty, a copy of plain text to the system clipboard,
 * and a styled string built from a format resource.
 */
package cn.m4399.operate;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.util.Pair;

public final class ClipboardUtil {
    private ClipboardUtil() {
    }

    public static boolean isAllNotEmpty(CharSequence... texts) {
        // Stops at the first null or empty text; a call with no texts at all gives true.
        for (CharSequence text : texts) {
            if (TextUtils.isEmpty(text)) {
                return false;
            }
        }
        return true;
    }

    public static void copy(String text) {
        ClipboardManager clipboard = (ClipboardManager) AppContext.get().getSystemService(Context.CLIPBOARD_SERVICE);
        // The text serves as both the clip's label and its content.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }

    /**
     * Formats the string resource with the parts' texts, in order, and gives each part its styles.
     */
    @SafeVarargs
    public static CharSequence styled(int fmtRes, Pair<String, CharacterStyle[]>... parts) {
        Object[] texts = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            texts[i] = parts[i].first;
        }
        SpannableString styled = new SpannableString(ResUtil.format(fmtRes, texts));
        // from moves past each match, so equal part texts style successive occurrences; for
        // example, parts a and a in %1$s-%2$s style positions 0 and 2.
        int from = 0;
        for (Pair<String, CharacterStyle[]> part : parts) {
            int start = styled.toString().indexOf(part.first, from);
            // A part that is not found stays unstyled and from does not move; indexOf can also
            // match the resource's own text first.
            if (start < 0) {
                continue;
            }
            from = start + part.first.length();
            for (CharacterStyle style : part.second) {
                styled.setSpan(style, start, from, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return styled;
    }
}
