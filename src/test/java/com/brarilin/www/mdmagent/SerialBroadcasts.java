/*
 * A Robolectric shadow of the framework context that replaces only the two-argument
 * sendOrderedBroadcast; the other ordered-broadcast overloads keep Robolectric's own handling.
 */
package com.brarilin.www.mdmagent;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Android delivers a receiver's broadcasts one after another. Robolectric gives a receiver's
 * pending ordered broadcast the result of any broadcast that reaches it first, and fails; so the
 * host sends the app's ordered broadcasts (no receiver here uses their results) as plain ones.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class SerialBroadcasts extends ShadowContextImpl {

	@Implementation
	@Override
	protected void sendOrderedBroadcast(Intent intent, String receiverPermission) {
		// Ordered delivery and any result are dropped here, but the receiver permission is still
		// passed on.
		sendBroadcast(intent, receiverPermission);
	}
}
