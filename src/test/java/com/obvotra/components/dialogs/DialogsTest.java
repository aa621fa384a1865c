/*
 * Exercises the library's dialogs on one plain Activity: the server picker, the two policy texts,
 * the subscription and item lock prompts, generic alerts, one-time hints and the full version
 * lock. Each check reads the latest AlertDialog that Robolectric recorded, presses a button
 * through the press helper, which idles the main looper so dismissals and started activities take
 * effect, and then inspects the dialog text or the next intent the activity started.
 * Constants.ServerPage is static state shared with the server picker, so the test sets it first.
 */
package com.obvotra.components.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obvotra.components.R;
import com.obvotra.components.utils.Constants;
import com.obvotra.components.utils.ServerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * JUnit makes a new test object for each test method, so each test gets a fresh Activity.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idling after the click lets the dialog's dismiss and any activity start happen before the
     * caller checks them.
     */
    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    @Test
    public void aPickedServerBecomesTheServerPage() {
        // Draws generated view ids until one leaves a remainder of 1 when divided by 13, so the
        // ids given to the picker's buttons continue from there and not from 1.
        while (View.generateViewId() % 13 != 1) { } // other views took generated ids: the group's don't start at 1
        // Starting from index 3 means a pick of index 0 shows up as a change.
        Constants.ServerPage = Constants.serversList[3];
        // A one-element array lets the lambda record that the callback ran, since a lambda cannot
        // assign to a local variable.
        boolean[] ran = {false};
        ServerDialog d = new ServerDialog(activity, () -> ran[0] = true);
        d.show();
        // The first child of the scroll container is taken to be the RadioGroup holding one button
        // per server.
        RadioGroup group = (RadioGroup) ((ViewGroup) d.findViewById(R.id.scroll_servers)).getChildAt(0);
        group.getChildAt(0).performClick();
        // The pick only counts once OK is pressed, which both stores the server and runs the
        // callback.
        d.findViewById(R.id.serverlist_ok).performClick();
        assertEquals(Constants.serversList[0], Constants.ServerPage);
        assertTrue(ran[0]);
    }

    @Test
    public void policyDialogsLinkThePrivacyPageAndCredits() {
        new PolicyDialog().showPolicyDialog(activity, "Policy", "We use", "our policy", "Thanks to", "Back");
        AlertDialog d = latest();
        TextView message = (TextView) d.findViewById(android.R.id.message);
        URLSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class);
        // The first link in the message must point at the privacy page.
        assertEquals("http://privacy.example/privacy.html", links[0].getURL());
        // The visible text joins the intro, the policy link text and the thank-you line, followed
        // by a fixed list of credits.
        assertEquals("We use, our policy. Thanks to Imagemagick, GIMP, G'MIC.", message.getText().toString());
        // LinkMovementMethod is what makes the link respond to taps inside the message.
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
        press(d, AlertDialog.BUTTON_NEUTRAL);
        assertFalse(d.isShowing());

        // The second variant joins intro and link without a comma and lists different credits,
        // while still using the last argument as the neutral button label.
        new PolicyDialog().showPixanimPolicyDialog(activity, "Policy", "We use", "our policy", "Thanks to", "Back");
        assertEquals("We use our policy. Thanks to MotionLoops, Downloops, Freeloops.", text(latest()));
        assertEquals("Back", latest().getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
    }

    @Test
    public void subscriptionOffersTheNextScreenOrNothing() {
        // The negative button starts nothing, while the positive button starts the class passed
        // in, here the test class itself.
        SubscriptionDialog.show(activity, DialogsTest.class);
        assertEquals("Subscribers only", shadowOf(latest()).getTitle().toString());
        press(latest(), AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());
        SubscriptionDialog.show(activity, DialogsTest.class);
        press(latest(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(DialogsTest.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // With null as the second argument the lock dialog still shows its fixed text and closes
        // on the positive button.
        ItemLockDialog.show(activity, null);
        assertEquals("This item is only available to subscribers.", text(latest()));
        press(latest(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(latest().isShowing());
    }

    @Test
    public void alertsHintsAndFullVersion() {
        GenericAlertDialog.alert("Oops", "It failed", activity);
        assertEquals("Oops", shadowOf(latest()).getTitle().toString());
        assertEquals("It failed", text(latest()));
        // An empty title stays empty, and the only button reads OK.
        SubscriptionDialog.alert("", "Bought", activity);
        assertEquals("", shadowOf(latest()).getTitle().toString());
        assertEquals("OK", latest().getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());

        // The hint's message is the two texts separated by a blank line.
        Hinter.hinter_dialog(activity, "hint_paint", "Paint", "Drag", "Pinch");
        AlertDialog hint = latest();
        assertEquals("Drag\n\nPinch", text(hint));
        // A second call with the same key builds no new dialog, so the latest recorded dialog is
        // still the first one.
        Hinter.hinter_dialog(activity, "hint_paint", "Paint", "Drag", "Pinch");
        assertSame(hint, latest());

        // The positive button opens the given store address with ACTION_VIEW.
        FullVersionDialog.showLockedDialog(activity, "market://details?id=com.lanritro.full", "Locked");
        assertEquals("Locked", text(latest()));
        press(latest(), AlertDialog.BUTTON_POSITIVE);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.lanritro.full", market.getDataString());
    }
}
