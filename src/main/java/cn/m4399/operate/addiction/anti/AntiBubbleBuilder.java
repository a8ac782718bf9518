/*
 * Builds and shows the anti-addiction bubble banner. createBubble inflates the banner layout and
 * fills its text view. The text is either plain HTML or, through applyBannerText, HTML followed by
 * a tappable link that calls the caller's listener. It then picks timed or tap dismissal and shows
 * the banner with a set width and horizontal offset.
 */
package cn.m4399.operate.addiction.anti;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.BubbleInfo;
import cn.m4399.operate.ActionEntity;
import cn.m4399.operate.ClipboardUtil;
import cn.m4399.operate.DeviceEncoder;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.component.BannerNotice;

/**
 * Builds the anti-addiction bubble banner.
 */
class AntiBubbleBuilder {

    static BannerNotice createBubble(final BubbleInfo bubbleInfo, final View.OnClickListener listener) {
        final BannerNotice notice = BannerNotice.newInstance();
        final Activity activity = DeviceEncoder.getInstance().getActivity();

        final View view = AppContext.inflate(ResUtil.layout("m4399_ope_banner_anti_bubble"));
        notice.setView(view);

        final TextView content = (TextView) view.findViewById(ResUtil.id("m4399_ope_id_banner_content"));
        final String text = bubbleInfo.text;
        // Set displaying text.
        if (!ClipboardUtil.isAllNotEmpty(bubbleInfo.action.url, bubbleInfo.action.text)) {
            // Unless the check on the action's url and text passes, there is nothing to link, so
            // only the HTML body is shown.
            content.setText(Html.fromHtml(text));
        } else {
            final ActionEntity action = bubbleInfo.action;
            // The link is first laid out inline. The posted check below may redo it on its own
            // line.
            applyBannerText(true, content, action, text, listener);
            // This runs after the view is laid out. Before that, getLayout can be null and the
            // line count is 0.
            content.post(new Runnable() {
                @Override
                public void run() {
                    // Move the link to a new line when the last line is too short.
                    if (content.getLineCount() > 1) {
                        Layout lineLayout = content.getLayout();
                        // Line ends are cumulative character offsets, so the difference is the
                        // length of the last line. Example: ends of 20 and 22 give a gap of 2,
                        // which is below 4, so the link is rebuilt on a new line. Ends of 20 and
                        // 30 leave it inline.
                        int gap = lineLayout.getLineEnd(content.getLineCount() - 1)
                                - lineLayout.getLineEnd(content.getLineCount() - 2);
                        if (gap < 4) {
                            // applyBannerText resets the whole text first, so this replaces the
                            // inline version instead of adding a second link.
                            applyBannerText(false, content, action, text, listener);
                        }
                    }
                }
            });
        }

        if (bubbleInfo.duration > 0) {
            // Dismiss automatically after the given seconds.
            notice.setCountdown(bubbleInfo.countdownText, bubbleInfo.duration * 1000L, false);
        } else {
            // Otherwise dismiss on click.
            notice.setNegativeAction(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notice.dismiss();
                }
            });
        }

        // The banner is shifted right by the screen's left offset only when the configured
        // orientation is landscape. Otherwise it starts at x 0.
        notice.setWidth(activity.getResources().getDimensionPixelOffset(ResUtil.dimen("m4399_ope_banner_width")))
                .setOffsetX(OperateCenter.getInstance().getConfig().getOrientation()
                        == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? ScreenOffsets.getLeftOffset(activity) : 0)
                .show(true);

        return notice;
    }

    /**
     * Sets and displays banner text.
     */
    private static void applyBannerText(boolean sameLine, TextView content, ActionEntity action,
                                        String text, final View.OnClickListener listener) {
        // An ideographic space separates the text from the clickable link.
        content.setText(Html.fromHtml(text));
        content.append("\u3000");
        // A transparent highlight stops the pressed link from drawing a colored box.
        content.setHighlightColor(DeviceEncoder.getInstance().getContext()
                .getResources().getColor(android.R.color.transparent));
        SpannableStringBuilder spanned = new SpannableStringBuilder(action.text);
        spanned.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                listener.onClick(widget);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // Because super is not called, the default link styling is left out, so the link
                // is not underlined and takes only this color.
                ds.setColor(ResUtil.getColor(ResUtil.color("m4399_ope_color_ffa92d")));
            }
        }, 0, action.text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (!sameLine) {
            // Start the link on a new line.
            content.append("\n");
        }
        content.append(spanned);
        // Make the link span clickable.
        content.setMovementMethod(LinkMovementMethod.getInstance());
    }

}
