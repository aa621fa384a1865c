/*
 * Shows an alert whose message is built as HTML: the caller's three text pieces are joined around
 * a link to a privacy page, followed by credit links. The message TextView is then set to follow
 * those links, and the two methods differ only in their credit links and in the separator after
 * the first piece.
 */
package com.obvotra.components.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

// ************* POLICIES INFO *******************************/
public class PolicyDialog {

	public void showPolicyDialog(Context activity, String title,
								 String policy_msg1, String policy_msg2, String policy_msg3, String button_back) {

		// Link target for the second text piece, which is wrapped in an anchor.
		String licenses_url = "http://privacy.example/privacy.html";

		String policy_msg = policy_msg1 + ", <a href="+licenses_url+">" + policy_msg2 + "</a>. "+ policy_msg3
				+ " <a href=http://www.imagemagick.org/script/index.php>Imagemagick</a>,"
				+ " <a href=http://www.gimp.org/>GIMP</a>,"
				+ " <a href=http://gmic.sourceforge.net/>G'MIC</a>.";

		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setTitle(title);
		dialog.setMessage(Html.fromHtml(policy_msg));
		// With a null listener, the neutral button only closes the dialog.
		dialog.setNeutralButton(button_back, null);
		AlertDialog policyDialog = dialog.create();
		// The message view is looked up after show(), once the dialog content exists;
		// LinkMovementMethod makes the anchors from Html.fromHtml respond to taps.
		policyDialog.show();
		((TextView)policyDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
	}

	public void showPixanimPolicyDialog(Context activity, String title,
										String policy_msg1, String policy_msg2, String policy_msg3, String button_back) {

		String licenses_url = "http://privacy.example/privacy.html";

		// The first piece is joined with a space here, where showPolicyDialog uses a comma.
		String policy_msg = policy_msg1 + " <a href="+licenses_url+">" + policy_msg2 + "</a>. "+ policy_msg3
				+ " <a href=http://www.motionloops.com/>MotionLoops</a>,"
				+ " <a href=http://www.downloops.com/>Downloops</a>,"
				+ " <a href=http://www.freeloops.tv/>Freeloops</a>.";
		
	    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setTitle(title);
		dialog.setMessage(Html.fromHtml(policy_msg));
		dialog.setNeutralButton(button_back, null);
	    AlertDialog policyDialog = dialog.create();
	    policyDialog.show();
	    ((TextView)policyDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
	}
}
