package cn.m4399.operate.addiction.anti;

import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A text view whose lines are justified to both edges.
 */
public class AlignTextView extends TextView {

    public AlignTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the text in the colour of the resource colorRes, padded by verticalDp above and below
     * and horizontalDp left and right.
     */
    public void setAlignedText(String text, int colorRes, int verticalDp, int horizontalDp) {
        int v = dp(verticalDp);
        int h = dp(horizontalDp);
        setPadding(h, v, h, v);
        setTextColor(getResources().getColor(colorRes));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
        }
        setText(text);
    }

    /**
     * Adds spacingDp between lines.
     */
    public void setLineSpacing(int spacingDp) {
        setLineSpacing(dp(spacingDp), 1.0f);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
