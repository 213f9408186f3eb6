/*
 * Helpers and a manual runner that work the app as a user would under Robolectric. press fills the
 * input and clicks "="; then, through waitFor, it waits for a new result, a new toast or a new
 * dialog, whichever comes first. The tests of this package use both helpers. run feeds each
 * expression from the system property, answers any root dialog with its first choice, prints every
 * result and saves a screenshot of the window.
 */
package com.drarilix.complexcalc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app and evaluates each expression of -Dexpr, separated by ";", as a user would:
 * mvn -B test -Dtest=Try -Dexpr="2+3;√-4". Left out of the default test run.
 */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class Try
{
	/**
	 * Types the expression, presses "=" and waits until a result, an error or a root dialog shows.
	 */
	public static void press( MainActivity activity, String expression ) throws InterruptedException
	{
		// Counts and the latest dialog are taken before clicking, so any change afterwards shows
		// the calculation has answered.
		int results = activity.results.size(), toasts = ShadowToast.shownToastCount();
		Dialog dialog = ShadowAlertDialog.getLatestDialog();
		activity.<android.widget.EditText> findViewById( R.id.input ).setText( expression );
		activity.findViewById( R.id.equals ).performClick();
		waitFor( () -> activity.results.size() > results || ShadowToast.shownToastCount() > toasts
				|| ShadowAlertDialog.getLatestDialog() != dialog );
	}

	public static void waitFor( java.util.function.BooleanSupplier done ) throws InterruptedException
	{
		// Polls every 10 ms for up to 20 s, idling the main looper each round so runnables posted
		// to the UI thread actually run. On timeout it returns without failing, leaving the check
		// to the caller's assertions.
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end;)
		{
			Thread.sleep( 10 );
			shadowOf( Looper.getMainLooper() ).idle();
		}
	}

	@Test
	public void run() throws Exception
	{
		MainActivity activity = Robolectric.buildActivity( MainActivity.class ).setup().get();
		// A limit of -1 keeps empty pieces, so an unset property still yields one empty
		// expression, which ends in an error toast.
		for (String expression : System.getProperty( "expr", "" ).split( ";", -1 ))
		{
			int toasts = ShadowToast.shownToastCount(), results = activity.results.size();
			Dialog dialog = ShadowAlertDialog.getLatestDialog();
			press( activity, expression );
			if (ShadowAlertDialog.getLatestDialog() != dialog)
			{
				ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
				// Roots are numbered from 1 for reading; the first is then picked.
				for (int k = 0; k < list.getCount(); k++) System.out.println( "  root " + (k + 1) + ": " + list.getItemAtPosition( k ) );
				shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).clickOnItem( 0 );
				waitFor( () -> activity.results.size() > results );
			}
			if (ShadowToast.shownToastCount() > toasts) System.out.println( "\"" + expression + "\"  error: " + ShadowToast.getTextOfLatestToast() );
		}
		for (CalcResult r : activity.results)
			System.out.println( r.expression + "  =  " + r.getTextualRepresentation() + "  |  " + r.representations.get( 1 ).getText() );

		View root = activity.getWindow().getDecorView();
		// The decor view is drawn at its laid-out size into a bitmap and saved as PNG under
		// target.
		Bitmap bitmap = Bitmap.createBitmap( root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888 );
		root.draw( new Canvas( bitmap ) );
		try (FileOutputStream out = new FileOutputStream( "target/screen.png" ))
		{
			bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
		}
		System.out.println( "screen: target/screen.png" );
	}
}
