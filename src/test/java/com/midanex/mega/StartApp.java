/*
 * Starts the local API server, opens LoginActivity under Robolectric and prints the API URL, the
 * screen's title and a text outline of what it shows. print walks the view tree depth first and
 * lists fields with their hints, buttons and any non-empty text, skipping hidden views with all
 * their children.
 */
package com.midanex.mega;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the stand-in API server on 127.0.0.1, points the app at it,
 * opens the launcher activity under Robolectric and prints what its first screen shows. Not a test
 * (surefire runs it only when asked for with -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	static {
		TestSupport.server();
	}

	@Test
	public void start() {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The condition is true at once, so idleUntil idles the main looper once and returns,
		// letting start-up work already posted run before printing.
		TestSupport.idleUntil(() -> true, 1000);
		System.out.println("API server: " + System.getProperty("mega.api.url"));
		System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
		print(activity.getWindow().getDecorView(), "  ");
	}

	private static void print(View view, String indent) {
		// A hidden view returns here, so none of its children is printed either.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof EditText) {
			EditText edit = (EditText) view;
			System.out.println(indent + "[field] " + edit.getHint() + ": \"" + edit.getText() + "\"");
		} else if (view instanceof Button) {
			System.out.println(indent + "[button] " + ((Button) view).getText());
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				// Children keep the parent's indent, so the outline comes out flat.
				print(group.getChildAt(i), indent);
			}
		}
	}
}
