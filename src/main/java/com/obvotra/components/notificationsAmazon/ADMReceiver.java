/*
 * Hands this app's ADM broadcasts to the ADMMessageHandler service and logs each time the receiver
 * is constructed.
 */
package com.obvotra.components.notificationsAmazon;

import com.amazon.device.messaging.ADMMessageReceiver;
import com.obvotra.components.utils.Utils;

public class ADMReceiver extends ADMMessageReceiver {
	public ADMReceiver() {
		super(com.obvotra.components.notificationsAmazon.ADMMessageHandler.class );
		Utils.log_i("RECEIVER","entro al rec original");
	}
}
