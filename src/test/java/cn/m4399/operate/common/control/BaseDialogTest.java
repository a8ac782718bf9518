/*
 * Checks BaseDialog and its DialogBuilder under Robolectric. After show(), each builder setting is
 * read back from the inflated views, which are found by resource name. One test sets every option,
 * then clicks both buttons and the close icon. The other checks which areas are hidden when texts,
 * titles or buttons are left out, that the builder refuses the application context, and that a
 * bare BaseDialog still shows.
 */
package cn.m4399.operate.common.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.ResUtil;
import cn.m4399.operate.TestKit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseDialogTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = TestKit.startSdk();
    }

    private static View view(BaseDialog d, String id) {
        return d.findViewById(ResUtil.id(id));
    }

    @Test
    public void builderShowsTitleWithCloseMessageAndButtons() {
        // The arrays let the lambdas record what they receive: the positive listener stores the
        // dialog it is given, and the negative one stores the which value.
        final Object[] clicked = new Object[2];
        final boolean[] dismissed = new boolean[1];
        BaseDialog dialog = new BaseDialog.DialogBuilder(activity)
                .setTitleWithClose("Notice", true)
                .setMessage("Hello")
                .setPositiveButton("OK", (d, which) -> clicked[0] = d)
                .setNegativeButton("Later", (d, which) -> clicked[1] = which)
                .setCancelable(false)
                .setSize(new Pair<>(400, 300))
                .setOnDismissListener(d -> dismissed[0] = true)
                .create();
        dialog.show();

        assertEquals("Notice", ((TextView) view(dialog, "tv_title")).getText().toString());
        TextView message = (TextView) view(dialog, "base_dialog_default_content");
        assertEquals("Hello", message.getText().toString());
        // A plain message goes into a TextView placed inside the main content area.
        assertSame(view(dialog, "base_dialog_main_content"), message.getParent());
        // The size pair becomes the width and height in the layout params of the content view's
        // first child.
        View content = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(400, content.getLayoutParams().width);
        assertEquals(300, content.getLayoutParams().height);
        assertFalse(shadowOf(dialog).isCancelable());

        // The right button carries the positive listener and the left button the negative one. The
        // negative listener receives which as 0.
        view(dialog, "base_dialog_right_btn").performClick();
        view(dialog, "base_dialog_left_btn").performClick();
        assertSame(dialog, clicked[0]);
        assertEquals(0, clicked[1]);

        // The close icon added by setTitleWithClose dismisses the dialog even though it is not
        // cancelable. The dismiss listener may run later, hence the wait.
        view(dialog, "iv_dismiss").performClick();
        assertFalse(dialog.isShowing());
        TestKit.idleUntil(() -> dismissed[0]);
    }

    @Test
    public void nullTextsHideButtonsAndMissingTitleHidesTitleArea() {
        View custom = new TextView(activity);
        BaseDialog plain = new BaseDialog.DialogBuilder(activity).setTitle("Plain").setMessageView(custom)
                .setPositiveButton("OK", null).create();
        plain.show();
        // A text title goes into the default title view inside the title area.
        assertSame(view(plain, "base_dialog_title_erea"), view(plain, "base_dialog_default_title").getParent());
        assertSame(view(plain, "base_dialog_main_content"), custom.getParent());
        assertEquals(View.GONE, view(plain, "base_dialog_left_btn").getVisibility());
        assertEquals(View.VISIBLE, view(plain, "base_dialog_right_btn").getVisibility());

        View title = new TextView(activity);
        // With no button set at all, the whole button container is GONE.
        BaseDialog titled = new BaseDialog.DialogBuilder(activity).setTitleView(title).setCancelable(true).create();
        titled.show();
        assertSame(view(titled, "base_dialog_title_erea"), title.getParent());
        assertEquals(View.GONE, view(titled, "base_dialog_ll_btns_container").getVisibility());

        BaseDialog untitled = new BaseDialog.DialogBuilder(activity).setMessage("Only text").create();
        untitled.show();
        // With no title of any kind, both the title area and the separator are GONE.
        assertEquals(View.GONE, view(untitled, "base_dialog_title_erea").getVisibility());
        assertEquals(View.GONE, view(untitled, "base_dialog_separator").getVisibility());

        // The builder's constructor throws IllegalArgumentException when given the application
        // context.
        assertThrows(IllegalArgumentException.class, () -> new BaseDialog.DialogBuilder(activity.getApplicationContext()));
        BaseDialog bare = new BaseDialog(activity, ResUtil.styleId("m4399.Theme.Dialog.Base"));
        bare.show();
        assertTrue(bare.isShowing());
    }
}
