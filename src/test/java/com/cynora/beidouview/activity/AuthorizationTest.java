/*
 * Drives the authorization screens end to end under Robolectric. Each test registers fresh users
 * through RequestBuilder, logs in through Runs, and clicks through AuthorizationActivity and the
 * screens it opens. It then checks list rows, field errors and toasts. Robolectric does not carry
 * one activity's result back to the activity that started it, so the helpers wait for a screen to
 * finish and pass its result code and intent to the opener by hand through
 * shadowOf(...).receiveResult. Login state lives in the static Settings fields, which some tests
 * set directly to act as another account without going through the login screen.
 */
package com.cynora.beidouview.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cynora.beidouview.R;
import com.cynora.beidouview.Runs;
import com.cynora.beidouview.api.HttpRequest;
import com.cynora.beidouview.api.MonitorApi;
import com.cynora.beidouview.api.RequestBuilder;
import com.cynora.beidouview.config.Settings;
import com.cynora.beidouview.util.SecurityUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import standin.AppStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Authorizations: granted to me, granted by me, grant, edit, revoke, self-authorize, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationTest {
    /**
     * Every user made by newUser shares this password, so open() can log any of them in.
     */
    private static final String PASSWORD = "pw-i9";
    /**
     * Counts calls to newUser within the run, so two users created in the same millisecond still
     * get different names.
     */
    private static int serial;

    /** A new user on the stand-in, registered through the app's own request. */
    private static String newUser() throws Exception {
        // Called before the register request so the server the app talks to is up.
        AppStart.server();
        // For example, at millisecond 1700 with serial already at 2 the name is "i9_1700_3".
        String name = "i9_" + System.currentTimeMillis() + "_" + (++serial);
        // Registration has to succeed here, or the later login in open() would fail in a less
        // obvious place.
        assertEquals(Boolean.TRUE, RequestBuilder.buildRegisterRequest(new HttpRequest(), name, PASSWORD, "test").getResult());
        return name;
    }

    /** From the start: login, the Functions tab's authorization button, the loaded list screen. */
    private static AuthorizationActivity open(String user, String password) throws Exception {
        // Runs.next is given the current screen and the class expected next, and hands back that
        // next activity.
        Activity main = Runs.next(Runs.login(user, password), MainActivity.class);
        main.findViewById(R.id.button_home_authorization).performClick();
        // The list only has rows once its first request is done, so open() waits for that before
        // returning.
        return loaded(Runs.next(main, AuthorizationActivity.class));
    }

    /**
     * Waits until the screen's progressDialog field is cleared, which these tests take as the end
     * of its request, and returns the same activity so calls can be chained.
     */
    private static <T extends TemplateActivity> T loaded(T activity) {
        Runs.until(() -> activity.progressDialog == null);
        return activity;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Clicks the first view whose text matches the label. If no view matches, found is empty and
     * get(0) throws.
     */
    private static void tab(Activity a, String label) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** The row of a list whose text starts with the user, or null. */
    private static LinearLayout row(Activity a, int listId, String user) {
        LinearLayout list = a.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            LinearLayout data = (LinearLayout) list.getChildAt(i);
            // The newline after the user keeps one name from matching another that merely starts
            // with it, such as "..._1" against "..._12".
            if (text(data).startsWith("用户: " + user + "\n")) {
                return data;
            }
        }
        return null;
    }

    /**
     * The info text is the row's last child, so the lookup does not depend on how many action
     * views come before it.
     */
    private static String text(LinearLayout row) {
        return ((TextView) row.getChildAt(row.getChildCount() - 1)).getText().toString();
    }

    /**
     * Child 0 of a row holds the action views. Index 0 is the delete label and index 1 is the edit
     * label, as the grant test asserts.
     */
    private static View action(LinearLayout row, int index) {
        return ((LinearLayout) row.getChildAt(0)).getChildAt(index);
    }

    /** Add on the list screen: fills the form, picks the terminal in the selector, saves. */
    private static void grant(AuthorizationActivity auth, String user, int operateId, String terminal, String start, String end) {
        auth.findViewById(R.id.auth_add_button).performClick();
        AuthorizationEditActivity edit = Runs.next(auth, AuthorizationEditActivity.class);
        type(edit, R.id.auth_edit_user_input, user);
        ((RadioButton) edit.findViewById(operateId)).performClick();
        edit.findViewById(R.id.auth_edit_select_button).performClick();
        // The selector loads its terminal list with a request, so the radio buttons exist only
        // after loaded() returns.
        TerminalSelectorActivity selector = loaded(Runs.next(edit, TerminalSelectorActivity.class));
        RadioGroup group = selector.findViewById(R.id.terminal_selector_group);
        // Clicks every button whose text equals the terminal. If none matches, nothing is picked
        // and the assert below fails.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (((RadioButton) group.getChildAt(i)).getText().toString().equals(terminal)) {
                group.getChildAt(i).performClick();
            }
        }
        selector.findViewById(R.id.terminal_selector_ok_button).performClick();
        // Passes the selector's result to the form by hand; without this the terminal field would
        // stay empty.
        shadowOf(edit).receiveResult(selector.getIntent(), shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        assertEquals(terminal, ((EditText) edit.findViewById(R.id.auth_edit_terminal_input)).getText().toString());
        type(edit, R.id.auth_edit_start_input, start);
        type(edit, R.id.auth_edit_end_input, end);
        save(auth, edit);
    }

    /** Saves the form and hands its result back to the list screen, which reloads. */
    private static void save(AuthorizationActivity auth, AuthorizationEditActivity edit) {
        edit.findViewById(R.id.auth_edit_save_button).performClick();
        Runs.until(edit::isFinishing);
        // 100 is the result code these screens set when a save succeeds.
        assertEquals(100, shadowOf(edit).getResultCode());
        // Handing the result to the list is what makes it reload; loaded() then waits for that
        // reload.
        shadowOf(auth).receiveResult(edit.getIntent(), 100, shadowOf(edit).getResultIntent());
        loaded(auth);
    }

    @Test
    public void grantedToMeListedAdminSeesText() throws Exception {
        // The grant is made by a preset account rather than through the UI, so this test checks
        // only the "granted to me" side.
        String me = newUser();
        // zhangsan grants the new user, through the app's own request
        Settings.loginUserName = "zhangsan";
        Settings.loginUserPassword = SecurityUtils.encrypt("zs123456");
        // The valid flag is true and the period runs from the epoch start to a fixed later
        // instant, so the grant counts as current.
        assertEquals(Boolean.TRUE, RequestBuilder.buildSaveAuthRequest(new HttpRequest(), me, "监控+通信", "BD100003", true,
                new java.util.Date(0), new java.util.Date(4102444800000L), "test").getResult());

        AuthorizationActivity auth = open(me, PASSWORD);
        assertEquals("用户: zhangsan\n操作: 监控+通信\n终端: BD100003", text(row(auth, R.id.auth_my_data_layout, "zhangsan")));
        // For a user who is not an admin, the explanatory text stays hidden.
        assertEquals(View.INVISIBLE, auth.findViewById(R.id.auth_comments).getVisibility());

        // u/u/ic answers false for an admin: the list gives way to the "admin can manage all" text
        Settings.loginUserName = "admin";
        Settings.loginUserPassword = SecurityUtils.encrypt("admin123");
        // Settings already name the admin account, so the screen is built directly instead of
        // going through the login screen.
        AuthorizationActivity admin = loaded(Robolectric.buildActivity(AuthorizationActivity.class).setup().get());
        assertEquals(View.INVISIBLE, admin.findViewById(R.id.auth_my_layout).getVisibility());
        TextView comments = admin.findViewById(R.id.auth_comments);
        assertEquals(View.VISIBLE, comments.getVisibility());
        assertEquals(admin.getString(R.string.admin_can_manage_all), comments.getText().toString());
    }

    @Test
    public void grantShowsInMyGrantsWithTheRights() throws Exception {
        String grantee = newUser();
        AuthorizationActivity auth = open("zhangsan", "zs123456");
        // Switching tabs starts a new request, which the following loaded() waits out.
        tab(auth, "我授出的授权");
        loaded(auth);
        assertEquals(View.VISIBLE, auth.findViewById(R.id.auth_others_layout).getVisibility());
        assertEquals(View.INVISIBLE, auth.findViewById(R.id.auth_my_layout).getVisibility());

        // operate_2 is expected to appear in the row with the label asserted just below.
        grant(auth, grantee, R.id.auth_edit_operate_2, "BD100003", "2025-03-01 08:30:00", "2079-12-31 18:00:00");
        LinearLayout row = row(auth, R.id.auth_others_data_layout, grantee);
        assertEquals("用户: " + grantee + "\n操作: 监控+围栏\n终端: BD100003", text(row));
        assertEquals("删除", ((TextView) action(row, 0)).getText().toString());
        assertEquals("编辑", ((TextView) action(row, 1)).getText().toString());

        // the label's rights hold on the stand-in: fence and monitor, not communication
        Settings.loginUserName = grantee;
        // The checks below run as the grantee, reusing the static login fields.
        Settings.loginUserPassword = SecurityUtils.encrypt(PASSWORD);
        assertEquals("BD100003", MonitorApi.getTerminalNames(new HttpRequest(), "fence", "test").getResult());
        assertEquals("", MonitorApi.getTerminalNames(new HttpRequest(), "communicate", "test").getResult());

        // Switching back shows that the two tab layouts swap visibility in both directions.
        tab(auth, "我获得的授权");
        loaded(auth);
        assertEquals(View.VISIBLE, auth.findViewById(R.id.auth_my_layout).getVisibility());
        assertEquals(View.INVISIBLE, auth.findViewById(R.id.auth_others_layout).getVisibility());
    }

    @Test
    public void grantFormRefusesBadFields() throws Exception {
        AuthorizationActivity auth = open("zhangsan", "zs123456");
        auth.findViewById(R.id.auth_add_button).performClick();
        AuthorizationEditActivity edit = Runs.next(auth, AuthorizationEditActivity.class);
        // The start date is left empty and the end date lacks a time, so both date fields should
        // be refused along with the empty user and terminal fields.
        type(edit, R.id.auth_edit_start_input, "");
        type(edit, R.id.auth_edit_end_input, "2080-06-12");
        edit.findViewById(R.id.auth_edit_save_button).performClick();
        String invalid = edit.getString(R.string.message_invalid_data);
        for (int id : new int[]{R.id.auth_edit_user_input, R.id.auth_edit_terminal_input, R.id.auth_edit_start_input, R.id.auth_edit_end_input}) {
            // Prefixing "" turns a null error into the text "null", so a missing error fails the
            // assert instead of throwing.
            assertEquals(invalid, "" + ((EditText) edit.findViewById(id)).getError());
        }
        assertEquals(invalid, ShadowToast.getTextOfLatestToast());   // no operation chosen
        assertFalse(edit.isFinishing());

        // a well-formed form for a user the server does not know is refused there
        type(edit, R.id.auth_edit_user_input, "i9_nobody_" + System.currentTimeMillis());
        ((RadioButton) edit.findViewById(R.id.auth_edit_operate_1)).performClick();
        edit.findViewById(R.id.auth_edit_select_button).performClick();
        // Stands in for the selector screen: the started intent is answered with a result carrying
        // only the terminal extra.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), 100, new Intent().putExtra("terminal", "BD100001"));
        type(edit, R.id.auth_edit_start_input, "2025-03-01 08:30:00");
        type(edit, R.id.auth_edit_end_input, "2080-06-12 23:59:59");
        edit.findViewById(R.id.auth_edit_save_button).performClick();
        // The request is sent only once the local checks pass; waiting for its progress dialog to
        // clear makes sure the failure toast has been shown.
        loaded(edit);
        assertEquals(edit.getString(R.string.message_failure), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void editLocksUserAndTerminalKeepsDates() throws Exception {
        String grantee = newUser();
        AuthorizationActivity auth = open("zhangsan", "zs123456");
        grant(auth, grantee, R.id.auth_edit_operate_1, "BD100001", "2025-03-01 08:30:00", "2079-12-31 18:00:00");
        // State carried between passes: the operation and valid flag the next edit should open
        // with.
        int checked = R.id.auth_edit_operate_1;
        boolean valid = true;
        // Each pass edits the same grant. Pass one expects operate_1 and valid true, then saves
        // operate_5 with valid false. Pass two expects those values, then saves operate_6 with
        // valid true.
        for (int id : new int[]{R.id.auth_edit_operate_5, R.id.auth_edit_operate_6}) {
            action(row(auth, R.id.auth_others_data_layout, grantee), 1).performClick();
            AuthorizationEditActivity edit = Runs.next(auth, AuthorizationEditActivity.class);
            assertEquals(checked, ((RadioGroup) edit.findViewById(R.id.auth_edit_operate_selector)).getCheckedRadioButtonId());
            CheckBox validCheck = edit.findViewById(R.id.auth_edit_valid_check);
            assertEquals(valid, validCheck.isChecked());
            // Toggles the flag so the next pass can check that the stored value changed.
            validCheck.performClick();
            valid = !valid;
            checked = id;
            EditText user = edit.findViewById(R.id.auth_edit_user_input);
            EditText terminal = edit.findViewById(R.id.auth_edit_terminal_input);
            assertEquals(grantee, user.getText().toString());
            assertFalse(user.isEnabled());
            assertEquals("BD100001", terminal.getText().toString());
            assertFalse(terminal.isEnabled());
            // With the user and terminal locked, the button that would open the selector is
            // hidden.
            assertEquals(View.INVISIBLE, edit.findViewById(R.id.auth_edit_select_button).getVisibility());
            // unchanged dates come back as they were typed, edit after edit
            assertEquals("2025-03-01 08:30:00", ((EditText) edit.findViewById(R.id.auth_edit_start_input)).getText().toString());
            assertEquals("2079-12-31 18:00:00", ((EditText) edit.findViewById(R.id.auth_edit_end_input)).getText().toString());
            ((RadioButton) edit.findViewById(id)).performClick();
            // save() hands the result to the list and waits for it to reload before the row is
            // read.
            save(auth, edit);
            // The finished form's views can still be read, so the expected label comes from the
            // radio button that was saved.
            String operate = ((RadioButton) edit.findViewById(id)).getText().toString();
            assertEquals("用户: " + grantee + "\n操作: " + operate + "\n终端: BD100001", text(row(auth, R.id.auth_others_data_layout, grantee)));
        }
    }

    @Test
    public void revokeAfterConfirm() throws Exception {
        String grantee = newUser();
        AuthorizationActivity auth = open("zhangsan", "zs123456");
        grant(auth, grantee, R.id.auth_edit_operate_4, "BD100003", "2025-03-01 08:30:00", "2079-12-31 18:00:00");

        // Action 0 is the delete label; clicking it opens a confirmation dialog before anything is
        // sent.
        action(row(auth, R.id.auth_others_data_layout, grantee), 0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancelling leaves the grant in place.
        assertNotNull(row(auth, R.id.auth_others_data_layout, grantee));

        action(row(auth, R.id.auth_others_data_layout, grantee), 0).performClick();
        // Clears earlier toasts so the wait below can only be ended by the toast from this delete.
        ShadowToast.reset();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Runs.until(() -> ShadowToast.getTextOfLatestToast() != null);   // the dialog posts its clicks
        loaded(auth);
        assertEquals(auth.getString(R.string.message_success), ShadowToast.getTextOfLatestToast());
        // Once the reload is done, the revoked grant has no row left.
        assertNull(row(auth, R.id.auth_others_data_layout, grantee));
    }

    @Test
    public void selfAuthorizeWithCode() throws Exception {
        String me = newUser();
        AuthorizationActivity auth = open(me, PASSWORD);
        // A fresh user has no grants yet, so the "granted to me" list starts empty.
        assertEquals(0, ((LinearLayout) auth.findViewById(R.id.auth_my_data_layout)).getChildCount());
        auth.findViewById(R.id.auth_self_button).performClick();
        AuthorizationSelfActivity self = Runs.next(auth, AuthorizationSelfActivity.class);
        EditText terminal = self.findViewById(R.id.auth_self_terminal_input);
        EditText code = self.findViewById(R.id.auth_self_code_input);
        // Both fields are empty, so both are marked as required and no request is made.
        self.findViewById(R.id.auth_self_ok_button).performClick();
        assertEquals(self.getString(R.string.message_field_required), "" + terminal.getError());
        assertEquals(self.getString(R.string.message_field_required), "" + code.getError());

        terminal.setText("BD100002");
        code.setText("WRONG1");
        self.findViewById(R.id.auth_self_ok_button).performClick();
        // A wrong code sends a request that fails; the screen stays open and shows the failure
        // toast.
        loaded(self);
        assertEquals(self.getString(R.string.message_fail_authorize), ShadowToast.getTextOfLatestToast());
        assertFalse(self.isFinishing());

        code.setText("R4T8W1");   // BD100002's right_code in server-data.json
        self.findViewById(R.id.auth_self_ok_button).performClick();
        // A correct code makes the screen finish with result code 100, which is handed to the list
        // below.
        Runs.until(self::isFinishing);
        assertEquals(100, shadowOf(self).getResultCode());
        assertEquals(self.getString(R.string.message_terminal_authorized), ShadowToast.getTextOfLatestToast());
        shadowOf(auth).receiveResult(self.getIntent(), shadowOf(self).getResultCode(), shadowOf(self).getResultIntent());
        loaded(auth);
        // The new row names the user themselves as the one who granted it.
        assertEquals("用户: " + me + "\n操作: 管理\n终端: BD100002", text(row(auth, R.id.auth_my_data_layout, me)));
    }
}
