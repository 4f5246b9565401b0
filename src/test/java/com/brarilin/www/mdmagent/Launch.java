/*
 * A single test that serves as a command-line entry point. It reads its settings from system
 * properties, drives MainActivity through Host, and only reports what it saw, asserting nothing. A
 * run fails only when something throws.
 */
package com.brarilin.www.mdmagent;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The program's start: `mvn -q test -Dtest=Launch [-Dintent='intent:...'] [-Dpush=... -Dmessage=...]`.
 * It builds MainActivity from the launcher intent, or from the given intent: URI, lets the host run
 * the app until it settles, delivers a GCM push when one is given (its push magic, or MSG_ONLY),
 * then prints the screen in front and saves target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void launch() throws Exception {
		String uri = System.getProperty("intent");
		// An empty property counts as absent and gives the launcher intent; a URI that fails to
		// parse throws and ends the run.
		Intent intent = (uri != null && uri.length() > 0)
				? Intent.parseUri(uri, Intent.URI_INTENT_SCHEME)
				: new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Host host = new Host();
		// Whatever the URI names, the target becomes MainActivity in this package; the action,
		// data and extras the URI carried stay on the intent.
		intent.setClassName(host.app, MainActivity.class.getName());
		host.start(intent);
		String push = System.getProperty("push");
		if (push != null && push.length() > 0) {
			// setPackage keeps the broadcast inside the app. The message extra is null when no
			// message property is given.
			host.broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(host.app.getPackageName())
					.putExtra("mdm", push).putExtra("message", System.getProperty("message")));
		}
		host.print(System.out);
		// The path is relative to the working directory.
		System.out.println("Screenshot: " + host.screenshot(new File("target/launch.png")));
	}
}
