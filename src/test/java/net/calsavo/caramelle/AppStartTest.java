/*
 * Launches the app the way the launcher would and checks that the main screen with its right
 * status field comes up. It then prints the visible view tree to standard output, along with any
 * dialog that is showing.
 */
package net.calsavo.caramelle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app the way the launcher does and prints what its screen holds (run.sh start).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
	@Test
	public void launcherStartsMainScreen() throws Exception
	{
		Activity main = TestSupport.launch();
		assertEquals(MainActivity.class, main.getClass());
		assertNotNull(main.findViewById(R.id.main_status_right));

		System.out.println("Screen of " + main.getClass().getSimpleName() + ":");
		print(main.getWindow().getDecorView(), "  ");
		// On a first launch a dialog may be up. getLatestAlertDialog gives null when no dialog was
		// built, so the print is guarded for both cases.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing())
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
		TestSupport.fix(TestSupport.LAT, TestSupport.LON);
	}

	/**
	 * Walks the tree depth first: each visible view prints one line with its simple class name
	 * (and quoted text for a TextView), then its children two spaces deeper.
	 */
	private static void print(View view, String indent)
	{
		// A hidden or gone view is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) return;
		String text = (view instanceof TextView) ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + text);
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
		}
	}
}
