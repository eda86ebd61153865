/*
 * Checks the DialogUtil factories on a real Robolectric activity: the loading dialog's text and
 * how it updates, which buttons close the confirm dialogs, and what their listeners receive.
 */
package com.valnofen.usermodule.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.valnofen.usermodule.R;
import com.valnofen.usermodule.ui.util.DialogUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The dialog helpers. */
@RunWith(RobolectricTestRunner.class)
public class DialogUtilTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own activity and an empty
     * clicks list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Integer> clicks = new ArrayList<>();
    /**
     * Records only the which argument, so both the order of clicks and the value each button
     * passes can be compared.
     */
    private final DialogInterface.OnClickListener record = (dialog, which) -> clicks.add(which);

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void loadingDialogShowsAndUpdatesItsText() {
        Dialog dialog = DialogUtil.getLoadingDialog(activity, "正在登录");
        dialog.show();
        assertEquals("正在登录", text(dialog, R.id.tv_dialog_login_text));
        DialogUtil.updateLoadingDialog(dialog, "正在上传");
        assertEquals("正在上传", text(dialog, R.id.tv_dialog_login_text));
    }

    @Test
    public void positiveNegativeDialogKeepsItselfOpenOnlyForPositive() {
        Dialog dialog = DialogUtil.getPositiveNegativeDialog(activity, "提示", "是否放弃修改？", "是", "否", record, record);
        dialog.show();
        assertEquals("是否放弃修改？", text(dialog, R.id.text_view_confirm_content));
        dialog.findViewById(R.id.button_confirm_positive).performClick();
        // The positive button leaves the dialog open, so closing it is left to its listener.
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.button_confirm_negative).performClick();
        assertFalse(dialog.isShowing());
        // The helper passes 0 for the positive button and 1 for the negative one.
        assertEquals(List.of(0, 1), clicks);
    }

    @Test
    public void confirmDialogCallsItsListener() {
        Dialog dialog = DialogUtil.getConfirmDialog(activity, "用户条款", "内容", "确定", record);
        dialog.show();
        assertEquals("用户条款", text(dialog, R.id.text_view_confirm_title));
        dialog.findViewById(R.id.button_confirm_positive).performClick();
        assertEquals(List.of(0), clicks);
    }
}
