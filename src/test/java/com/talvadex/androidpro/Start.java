/*
 * Opens the sign-in activity through a started Host under Robolectric and prints its title and
 * visible widgets, walking the view tree depth first.
 */
package com.talvadex.androidpro;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a user does, with Robolectric as the host (README: mvn -B -q test -Dtest=Start),
 * and prints the screen that it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		Host host = new Host(true);
		host.start();
		print(host.open(host.mainframe, SignInActivity.class));
	}

	static void print(Activity activity) {
		System.out.println("== " + activity.getTitle() + " ==");
		// Starts at the content frame, which holds the activity's layout without the window decor.
		print(activity.findViewById(android.R.id.content));
	}

	private static void print(View view) {
		// An invisible or gone view ends the walk here, so its children are skipped even when they
		// are visible.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Subclasses are tested before their bases (CompoundButton and EditText before Button and
		// TextView), so a checked box labelled Remember prints "[x] Remember"; views outside these
		// types print nothing.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
		}
		else if (view instanceof CompoundButton)
			System.out.println((((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + ((TextView) view).getText());
		else if (view instanceof EditText)
			System.out.println(((EditText) view).getHint() + ": " + ((EditText) view).getText());
		else if (view instanceof Button)
			System.out.println("[ " + ((Button) view).getText() + " ]");
		else if (view instanceof TextView)
			System.out.println(((TextView) view).getText());
	}
}
