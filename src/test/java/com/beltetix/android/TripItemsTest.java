/*
 * Robolectric tests that drive the trip screen's items page against the stub server from
 * AppTestBase. itemsPage opens a trip from a main list on page 3 and waits for it to load. rows,
 * rowsText and items then read the page's rows and the server's stored items, while addPayable,
 * choosePart and ok work the add dialogs as a user would. The tests cover listing, removal by long
 * press, check-in and check-out times, adding each kind of item in the user's units and currency,
 * stock limits, failed saves and the signature flow through SignatureActivity. Some tests change
 * the stub server's state or the static LUser.Token in place and put the values back afterwards.
 */
package com.beltetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.beltetix.android.fragments.TripItemsFragment;
import com.beltetix.android.utils.AmazonUtils;
import com.beltetix.android.utils.LUser;
import com.simplify.ink.InkView;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TripItemsTest extends AppTestBase {
    /** The trip screen opened from the main list on its items page (page 3). */
    private static ActivityController<TripActivity> itemsPage(MainActivity main, int list, String name) {
        // The extra picks the pager page before setup, so fragments.get(3) is the items fragment
        // that every helper below reads.
        Intent intent = tripIntent(main, list, name).putExtra("view_pager_index", 3);
        // setup() runs the activity through create, start and resume; the fragment's view may
        // still come later, which is why the wait below checks getView() for null first.
        ActivityController<TripActivity> controller = Robolectric.buildActivity(TripActivity.class, intent).setup();
        TripActivity trip = controller.get();
        // loaded: the items shown and the signature list answered (it fails in a fresh process
        // that lists before GetAmazonAwsSettings has answered)
        waitFor("items and signature list", () -> trip.fragments.get(3).getView() != null
                && !trip.fragments.get(3).getView().findViewById(R.id.tvNoData).isShown()
                && !((SwipeRefreshLayout) trip.fragments.get(3).getView().findViewById(R.id.swipeRefresh)).isRefreshing());
        return controller;
    }

    private static ViewGroup rows(TripActivity trip) {
        // The item rows are the direct children of llExpenses, and the helpers below count and
        // index them by child position.
        return trip.fragments.get(3).getView().findViewById(R.id.llExpenses);
    }

    /** Each row as "name|value;". */
    private static String rowsText(TripActivity trip) {
        // A distance row has an empty name, so it reads as "|12  mi;", with the spacing exactly as
        // the page renders it.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < rows(trip).getChildCount(); i++) {
            View row = rows(trip).getChildAt(i);
            text.append(((TextView) row.findViewById(R.id.tvName)).getText()).append('|')
                    .append(((TextView) row.findViewById(R.id.tvValue)).getText()).append(';');
        }
        return text.toString();
    }

    private static List<JSONObject> items(int tripId, int type) {
        // Filters the stub server's stored items by trip id and item type, so assertions check
        // what was saved rather than what the page shows; an empty list means nothing of that type
        // remains.
        return com.beltetix.stub.State.where(server.state.items, it -> it.optInt("tripId") == tripId && it.optInt("itemtype") == type);
    }

    /** Taps the add button and picks that entry of the payables list; the dialog it opens. */
    private static AlertDialog addPayable(TripActivity trip, int entry) {
        // The add button opens the payables list, and entry is an index into that list: the tests
        // below use 7 for distance, 6 for time, 0 for parking and 3 for a part.
        trip.findViewById(R.id.fabAddExpense).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        // After clickOnItem, the latest alert dialog is the one the chosen entry opened, not the
        // list itself.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Picks the part in the part dialog and types the quantity, leaving the field as the user does. */
    private static void choosePart(AlertDialog dialog, int part, String quantity) {
        // OK starts out disabled, so seeing it disabled shows the dialog has finished setting up
        // before the spinner is touched.
        waitFor("OK disabled until a part is picked", () -> !dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((SearchableSpinner) dialog.findViewById(R.id.spiName)).setSelection(part);
        // Picking a part fills edtName later rather than at once, so the wait below has to pass
        // before the quantity is typed.
        EditText name = dialog.findViewById(R.id.edtName);
        waitFor("part chosen", () -> name.getText().length() > 0);
        EditText value = dialog.findViewById(R.id.edtValue);
        // Focusing, typing and then clearing focus takes the field through the same focus changes
        // a user causes, so anything tied to leaving the field runs before OK is pressed.
        value.requestFocus();
        value.setText(quantity);
        value.clearFocus();
    }

    @Test
    public void listShowsEachKindRemovesByLongPressAndSetsCheckTimes() {
        // This trip is id 995 on the stub server, the id that the server checks below filter on.
        TripActivity trip = itemsPage(login(), R.string.previous, "Line cleaning").get();
        waitFor("rows", () -> rows(trip).getChildCount() == 4);
        // Four rows in order: a distance with no name, a named time item, a payable in dollars,
        // and a part with its quantity.
        assertEquals("|12  mi;Travel|0h 45min;Parking|$8.50;CPL-100|x 2;", rowsText(trip));
        assertEquals("Coupler washer", ((TextView) rows(trip).getChildAt(3).findViewById(R.id.tvDescription)).getText().toString());

        // The long press on the third row, the parking payable, asks for confirmation in an
        // appcompat dialog, so ShadowDialog fetches it instead of ShadowAlertDialog.
        rows(trip).getChildAt(2).performLongClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("row removed", () -> rows(trip).getChildCount() == 3);
        assertEquals("|12  mi;Travel|0h 45min;CPL-100|x 2;", rowsText(trip));
        // No type 5 item is left for the trip, which shows that the removal reached the server and
        // not just the page.
        assertTrue(items(995, 5).isEmpty());

        // a new check-in or check-out time replaces the trip's one
        View page = trip.fragments.get(3).getView();
        // The first 11 characters of the stored check-in timestamp hold its day and the separator
        // before the clock, so each new time is expected on the same day with only the clock
        // changed.
        String day = items(995, 1).get(0).optString("at").substring(0, 11);
        // Each row holds the view to tap, the item type saved, then the hour and minute to pick:
        // 8:30 for check-in, then 17:05 for check-out.
        int[][] times = {{R.id.llCheckInItem, 1, 8, 30}, {R.id.llCheckOutItem, 2, 17, 5}};
        for (int[] time : times) {
            page.findViewById(time[0]).performClick();
            waitFor("time picker", () -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog && ShadowDialog.getLatestDialog().isShowing());
            TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateTime(time[2], time[3]);
            ok(picker);
            // For check-out this expects the check-in's day followed by "17:05:00", zero-padded by
            // the format.
            waitFor("time saved", () -> items(995, time[1]).get(0).optString("at").equals(day + String.format("%02d:%02d:00", time[2], time[3])));
            // Exactly one item of the type remains, so the new time replaced the old one instead
            // of being added beside it.
            assertEquals(1, items(995, time[1]).size());
        }
    }

    @Test
    public void addDistanceTimePayableAndPartInTheUsersUnitsAndCurrency() throws Exception {
        server.state.user(102).put("tech_accepted_terms_date", "2024-01-01T00:00:00");
        // The second account sees its rows in km and EUR, while the default account in the first
        // test sees mi and $.
        TripActivity trip = itemsPage(login("tester2@demo.example", "TEST_PASSWORD"), R.string.next, "Line cleaning").get();
        assertEquals(View.VISIBLE, trip.findViewById(R.id.fabAddExpense).getVisibility());

        // Entry 7 opens a dialog whose whole content view is the number field, which is why
        // shadowOf(distance).getView() is cast to EditText.
        AlertDialog distance = addPayable(trip, 7);
        ((EditText) shadowOf(distance).getView()).setText("25");
        ok(distance);
        // This trip starts with no rows, so the distance alone gives "|25  km;".
        waitFor("distance row", () -> rowsText(trip).equals("|25  km;"));

        // Entry 6 first offers a list of time kinds; item 0 is shown as "Regular" and opens a
        // duration picker.
        shadowOf(addPayable(trip, 6)).clickOnItem(0);
        TimePickerDialog duration = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        duration.updateTime(2, 15);
        // Picking 2 hours and 15 minutes is rendered as "2h 15min".
        ok(duration);
        waitFor("time row", () -> rowsText(trip).equals("|25  km;Regular|2h 15min;"));

        AlertDialog parking = addPayable(trip, 0);
        ((EditText) parking.findViewById(R.id.edtValue)).setText("12.5");
        ok(parking);
        // 12.5 is shown with two decimals, followed by the user's currency code.
        waitFor("payable row", () -> rowsText(trip).endsWith("Regular|2h 15min;Parking|12.50 EUR;"));

        AlertDialog part = addPayable(trip, 3);
        // Spinner position 1 is the part listed as FCT-200, and a quantity of 3 is rendered as "x
        // 3".
        choosePart(part, 1, "3");
        ok(part);
        waitFor("part row", () -> rowsText(trip).endsWith("Parking|12.50 EUR;FCT-200|x 3;"));
        assertEquals("Faucet assembly", ((TextView) rows(trip).getChildAt(3).findViewById(R.id.tvDescription)).getText().toString());
        // Each added item makes one save call, so distance, time, parking and part make four.
        assertEquals(4, server.callsTo("AddOrUpdateRecurringTripItem").size());
    }

    @Test
    public void fixedRowsSaveWhatIsPickedAndAFailedSaveIsTold() {
        // The controller is kept so that the screen can be recreated at the end of this test.
        ActivityController<TripActivity> controller = itemsPage(login(), R.string.previous, "Line cleaning");
        TripActivity trip = controller.get();
        waitFor("rows", () -> rows(trip).getChildCount() == 4);
        View page = trip.fragments.get(3).getView();

        // a cleared distance saves nothing
        page.findViewById(R.id.llDistance).performClick();
        AlertDialog distance = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(distance).getView()).setText("");
        // The cleared distance is confirmed; the call count checked later shows that it sent no
        // save.
        ok(distance);

        // the drive time, tapped after a named time item, is saved without that name
        rows(trip).getChildAt(1).performClick();
        // Confirming the Travel row's editor is one of the two save calls counted below; the
        // drive-time row then opens its own editor.
        ok(ShadowAlertDialog.getLatestAlertDialog());
        page.findViewById(R.id.llDriveTime).performClick();
        ok(ShadowAlertDialog.getLatestAlertDialog());
        // Two type 4 items follow: the named one that was already there and the drive time just
        // added.
        waitFor("drive time saved", () -> items(995, 4).size() == 2);
        // The drive-time item comes second with an empty name, so the editor opened before it did
        // not pass its name on.
        assertEquals("", items(995, 4).get(1).optString("name"));

        // a distance that does not reach the server is told
        Runnable online = offline();
        try {
            page.findViewById(R.id.llDistance).performClick();
            distance = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(distance).getView()).setText("30");
            ok(distance);
            // The failure is shown as a toast with the app's request_sent_error text.
            waitFor("failure told", () -> trip.getString(R.string.request_sent_error).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            online.run();
        }
        // Only two saves arrived, the Travel edit and the drive time: the cleared distance sent
        // nothing and the offline one never reached the server.
        assertEquals(2, server.callsTo("AddOrUpdateRecurringTripItem").size());

        // a check-in picker restored with the recreated screen still saves its time
        page.findViewById(R.id.llCheckInItem).performClick();
        waitFor("time picker", () -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog && ShadowDialog.getLatestDialog().isShowing());
        // The first picker is kept so that the wait below can tell the picker rebuilt after
        // recreate() apart from it.
        TimePickerDialog before = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // recreate() destroys and rebuilds the activity as a configuration change does, and the
        // test expects the open picker to come back from saved state.
        controller.recreate();
        waitFor("restored picker", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 45);
        ok(picker);
        // Only the clock part is checked, since the day stays the trip's own.
        waitFor("time saved", () -> items(995, 1).get(0).optString("at").endsWith("07:45:00"));
    }

    @Test
    public void itemDialogRefusesAQuantityAboveTheLocalStock() {
        TripActivity trip = itemsPage(login(), R.string.previous, "Line cleaning").get();
        waitFor("rows", () -> rows(trip).getChildCount() == 4);

        // 2 of the 3 tower kits in stock: the page's own count drops to 1, so 2 more are refused
        AlertDialog first = addPayable(trip, 3);
        // Spinner position 2 is the tower kit, with 3 in local stock; asking for 2 stays within
        // that, so no error is set.
        choosePart(first, 2, "2");
        assertNull(((EditText) first.findViewById(R.id.edtValue)).getError());
        ok(first);
        // A fifth row shows that the first kit was added.
        waitFor("part row", () -> rows(trip).getChildCount() == 5);

        AlertDialog second = addPayable(trip, 3);
        choosePart(second, 2, "2");
        // The error is already on the field straight after typing, before OK is pressed.
        assertEquals("Current inventory is 1", ((EditText) second.findViewById(R.id.edtValue)).getError().toString());
        ok(second);
        // Pressing OK anyway does not save; a toast explains the refusal.
        waitFor("refusal", () -> "Quantity greater than inventory count".equals(ShadowToast.getTextOfLatestToast()));
        // Only the first kit reached the server.
        assertEquals(1, server.callsTo("AddOrUpdateRecurringTripItem").size());
    }

    @Test
    public void aSignatureThatFailsToUploadOrConfirmCanBeSentAgain() throws Exception {
        TripActivity trip = itemsPage(login(), R.string.previous, "Line cleaning").get();
        trip.findViewById(R.id.fabWrite).performClick();
        // nextStarted takes the intent that fabWrite started SignatureActivity with, and start
        // builds that activity from it.
        SignatureActivity sign = start(SignatureActivity.class, nextStarted(SignatureActivity.class));
        View loading = sign.findViewById(R.id.llLoading);
        SwipeRefreshLayout refresh = sign.findViewById(R.id.swipeRefresh);
        // The signature text and at least one item row being shown mark the overview as loaded.
        waitFor("overview", () -> sign.findViewById(R.id.tvSignText).isShown() && ((ViewGroup) sign.findViewById(R.id.llExpenses)).getChildCount() > 0);

        // the store refuses the upload
        String key = server.state.aws.optString("S3AccessKey");
        // With a changed access key the stub store refuses the upload; the old key is saved so it
        // can be put back afterwards.
        server.state.aws.put("S3AccessKey", "rotated");
        sign.findViewById(R.id.btnSend).performClick();
        // The loading view hides again and refreshing stops, so the screen is ready for another
        // send.
        waitFor("upload refused", () -> loading.getVisibility() == View.GONE);
        assertFalse(refresh.isRefreshing());
        server.state.aws.put("S3AccessKey", key);

        // the server refuses the confirmation
        String token = LUser.Token;
        // An unknown token makes the confirmation call fail, and the server's error text comes
        // back as the toast.
        LUser.Token = "expired";
        sign.findViewById(R.id.btnSend).performClick();
        waitFor("confirmation refused", () -> "Invalid or expired token".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, loading.getVisibility());
        // Neither failure closes the screen or marks trip 995 as invoiced.
        assertFalse(refresh.isRefreshing() || sign.isFinishing() || server.state.trip(995).optBoolean("invoiced"));

        LUser.Token = token;
        // With the real token back, the third send goes through, closing the screen and invoicing
        // the trip.
        sign.findViewById(R.id.btnSend).performClick();
        waitFor("confirmed and closed", sign::isFinishing);
        assertTrue(server.state.trip(995).optBoolean("invoiced"));
    }

    @Test
    public void signatureIsCollectedShownAndRemoved() {
        ActivityController<TripActivity> controller = itemsPage(login(), R.string.previous, "Line cleaning");
        TripActivity trip = controller.get();
        TripItemsFragment items = (TripItemsFragment) trip.fragments.get(3);
        View page = items.getView();
        // A trip that has not been signed starts with hasSignature false.
        assertFalse(items.hasSignature);

        trip.findViewById(R.id.fabWrite).performClick();
        Intent intent = nextStarted(SignatureActivity.class);
        // The trip screen is paused while the signing screen covers it and is resumed once signing
        // has ended.
        controller.pause();
        ActivityController<SignatureActivity> signing = Robolectric.buildActivity(SignatureActivity.class, intent).setup();
        SignatureActivity sign = signing.get();
        // SignatureActivity opens by asking for the signer's name in a dialog whose view is the
        // text field.
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(nameDialog).getView()).setText("Pat Smith");
        ok(nameDialog);
        waitFor("name", () -> ((TextView) sign.findViewById(R.id.tvPersonName)).getText().toString().equals("Pat Smith"));

        InkView ink = sign.findViewById(R.id.inkSignature);
        // Three events that share one down time form a single stroke from down to up, giving the
        // ink view something to save.
        long t = SystemClock.uptimeMillis();
        ink.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 40, 0));
        ink.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 120, 90, 0));
        ink.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 220, 50, 0));
        sign.findViewById(R.id.btnSend).performClick();
        waitFor("confirmed and closed", sign::isFinishing);
        // 500 is the result code the test expects the signing screen to finish with.
        assertEquals(500, shadowOf(sign).getResultCode());
        // The image is stored under the trip's signature prefix, followed by the signer's name and
        // ".png".
        String key = AmazonUtils.getSignaturesSufix(trip.trip) + "Pat Smith.png";
        byte[] png = server.s3.get(key).data;
        // Bytes 1 to 3 of a PNG file read "PNG", so this checks that the stored data is a PNG
        // image.
        assertEquals("PNG", new String(png, 1, 3));
        assertEquals(1, server.callsTo("ConfirmSignatureAndMakeInvoice").size());
        assertTrue(server.state.trip(995).optBoolean("invoiced"));

        // Resuming the trip screen lets its items page pick up the new signature.
        controller.resume();
        // The parent of ivSignature is the block that is shown or hidden as a whole.
        View signature = (View) page.findViewById(R.id.ivSignature).getParent();
        waitFor("signature shown", () -> signature.getVisibility() == View.VISIBLE && items.hasSignature);
        // Once the trip is signed, tapping a row shows a snackbar with the signed_text string.
        rows(trip).getChildAt(0).performClick();
        waitFor("signed note", () -> {
            TextView note = trip.findViewById(com.google.android.material.R.id.snackbar_text);
            return note != null && note.getText().toString().equals(trip.getString(R.string.signed_text));
        });

        // Delete asks for confirmation in an appcompat dialog; confirming hides the block, clears
        // hasSignature and removes the image from the stub store.
        page.findViewById(R.id.ivDelete).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("signature removed", () -> signature.getVisibility() == View.GONE && !items.hasSignature);
        assertNull(server.s3.get(key));
    }
}
