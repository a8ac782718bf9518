/*
 * Checks that, once the SDK is started, ResUtil turns resource names into ids and ids into values,
 * that an unknown name yields 0, and that an SDK layout inflates with its views.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResUtilTest {

    @Test
    public void namesGiveIdsAndIdsGiveValues() {
        // ResUtil and AppContext need the context that init sets.
        TestKit.startSdk();

        assertEquals("Cancel", ResUtil.getString(ResUtil.stringId("m4399_ope_cancel")));
        assertEquals(0xffbbbbbb, ResUtil.getColor(ResUtil.color("m4399_rec_color_gray_bbbbbb")));
        assertNotEquals(0, ResUtil.styleId("m4399.Theme.Dialog.Base"));
        assertEquals(0, ResUtil.stringId("m4399_no_such_name"));

        View page = AppContext.inflate(ResUtil.layoutId("m4399_ope_support_fragment_html"));
        assertNotNull(page.findViewById(ResUtil.id("m4399_id_tv_html_title")));
    }
}
