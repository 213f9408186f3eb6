/*
 * Drives the real activity under Robolectric. Expressions are typed and evaluated through
 * Try.press, menus and dialogs are clicked through shadows, and results are read back from
 * results, their blocks and the toast history. Each test gets a fresh activity from its own
 * controller. The restart test pauses and destroys it so onPause saves the history, then builds a
 * second activity that must restore it. The user-definition test works on the static lists of
 * UserDefined, which it clears first.
 */
package com.drarilix.complexcalc;

import static com.drarilix.complexcalc.Try.press;
import static com.drarilix.complexcalc.Try.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Date;

import android.app.AlertDialog;
import android.widget.EditText;

import org.apache.commons.math3.complex.Complex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.drarilix.complex.Calculation;
import com.drarilix.complex.UserDefined;

@RunWith( RobolectricTestRunner.class )
public class MainActivityTest
{
	/**
	 * setup() takes the activity through create, start and resume, so its views exist before any
	 * test body runs.
	 */
	private final ActivityController< MainActivity > controller = Robolectric.buildActivity( MainActivity.class ).setup();
	private final MainActivity activity = controller.get();

	private static void assertNumber( double re, double im, Complex z )
	{
		assertEquals( re, z.getReal(), 1e-9 );
		assertEquals( im, z.getImaginary(), 1e-9 );
	}

	@Test
	public void evaluatesIntoTheHistory() throws Exception
	{
		press( activity, "(1+2i)×(3-i)" );
		assertEquals( "(1+2i)×(3-i)", activity.results.get( 0 ).expression );
		// The plain text comes from constructText: 5+5i gives 5.0+5.0i.
		assertEquals( "5.0+5.0i", activity.results.get( 0 ).getTextView().getText().toString() );

		press( activity, "" );
		assertEquals( activity.getString( R.string.error ), ShadowToast.getTextOfLatestToast() );
		// An empty input only toasts; the history still holds one entry.
		assertEquals( 1, activity.results.size() );

		// eight more threads, started before the calculation's
		Thread[] others = new Thread[8];
		for (int k = 0; k < others.length; k++)
			(others[k] = new Thread( () -> {
				try { Thread.sleep( 60000 ); } catch (InterruptedException e) {}
			} )).start();
		press( activity, "<3>√8" );
		// Three cube roots of 8 are offered; item 1 gives -1+√3i.
		assertEquals( 3, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount() );
		shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).clickOnItem( 1 );
		// The result arrives asynchronously, so the test polls for the second entry.
		waitFor( () -> activity.results.size() == 2 );
		assertNumber( -1, Math.sqrt( 3 ), activity.results.get( 1 ).number );
		// The sleepers end on interrupt, since the catch lets their run return.
		for (Thread other : others) other.interrupt();
	}

	@Test
	public void tapSwitchesBetweenPlainAndPolar() throws Exception
	{
		press( activity, "3+4i" );
		CalcResult result = activity.results.get( 0 );
		// Each click calls nextRepresentation; from plain text the first leads to polar form, the
		// second back to plain text.
		result.block.performClick();
		// Polar text holds the modulus 5.0 and atan2(4, 3) in radians.
		assertEquals( activity.getString( R.string.polar, "5.0", Double.toString( Math.atan2( 4, 3 ) ) ), result.getTextView().getText().toString() );
		result.block.performClick();
		assertEquals( "3.0+4.0i", result.getTextView().getText().toString() );
	}

	@Test
	public void clearKeepsOnlyThePinned() throws Exception
	{
		press( activity, "1+1" );
		press( activity, "2+2" );
		// The long-press listener returns true and pins the second result, 4.0.
		assertTrue( activity.results.get( 1 ).block.performLongClick() );
		shadowOf( activity ).clickMenuItem( R.id.clear );
		assertEquals( 1, activity.results.size() );
		// 1+1 is unpinned and removed, so the pinned 4.0 moves to index 0 and one block remains.
		assertEquals( "4.0", activity.results.get( 0 ).getTextualRepresentation() );
		assertTrue( activity.results.get( 0 ).isPinned() );
		assertEquals( 1, ((android.view.ViewGroup) activity.findViewById( R.id.history )).getChildCount() );
	}

	@Test
	public void historySurvivesARestart() throws Exception
	{
		press( activity, "1.5-2i" );
		press( activity, "√-9" );
		activity.results.get( 0 ).block.performLongClick();
		Date first = activity.results.get( 0 ).date, second = activity.results.get( 1 ).date;
		// pause() triggers onPause, which writes the history to the preferences the next activity
		// reads.
		controller.pause().stop().destroy();

		MainActivity restarted = Robolectric.buildActivity( MainActivity.class ).setup().get();
		// Order, expression, value, date to the millisecond and pin state all come back.
		assertEquals( 2, restarted.results.size() );
		CalcResult a = restarted.results.get( 0 ), b = restarted.results.get( 1 );
		assertEquals( "1.5-2i", a.expression );
		assertNumber( 1.5, -2, a.number );
		assertEquals( first, a.date );
		assertTrue( a.isPinned() );
		assertEquals( "√-9", b.expression );
		// √-9 comes back as 3i through the saved text 3.0i.
		assertNumber( 0, 3, b.number );
		assertEquals( second, b.date );
		assertFalse( b.isPinned() );
	}

	@Test
	public void plainTextParsesBackToTheSameNumber()
	{
		Complex[] numbers = { new Complex( 2 ), new Complex( 0, -3.5 ), new Complex( -1.5, -2 ), new Complex( 1e-5, -2e-3 ),
				new Complex( -1e-5, -2e-3 ), new Complex( 1e-5, 3 ), new Complex( 0, -2e-4 ), new Complex( Double.POSITIVE_INFINITY ), Complex.NaN };
		for (Complex z : numbers)
		{
			String text = activity.constructText( Double.toString( z.getReal() ), Double.toString( z.getImaginary() ) ).toString();
			// Round trip through the text form, including exponent notation such as 1.0E-5-0.002i
			// and ∞. Complex.equals treats any two NaN values as equal, so the NaN case passes.
			assertEquals( text, z, new CalcResult( text, new Date(), false ).number );
		}
		// Texts constructText never produces: a bare i means a coefficient of one.
		assertEquals( new Complex( 0, -1 ), new CalcResult( "-i", new Date(), false ).number );
		assertEquals( new Complex( -3, -1 ), new CalcResult( "-3-i", new Date(), false ).number );
	}

	private UserDefined define( int item, String name, String expression ) throws Exception
	{
		shadowOf( activity ).clickMenuItem( item );
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById( R.id.name )).setText( name );
		((EditText) dialog.findViewById( R.id.expression )).setText( expression );
		dialog.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
		// Runs whatever the click left queued on the main looper.
		shadowOf( android.os.Looper.getMainLooper() ).idle();
		// New definitions are appended, so the last entry of the matching list is this one.
		UserDefined defined = item == R.id.constant ? UserDefined.consts.get( UserDefined.consts.size() - 1 ) : UserDefined.funcs.get( UserDefined.funcs.size() - 1 );
		// A constant counts as ready once it has a value or has failed.
		if (defined.isConstant()) waitFor( () -> defined.getConstantValue() != null || defined.constantComputeFailed );
		return defined;
	}

	@Test
	public void userConstantsAndFunctions() throws Exception
	{
		// The lists are static and outlive a single test, so they are emptied first.
		UserDefined.consts.clear();
		UserDefined.funcs.clear();
		// k = 5, so 2k gives 10.
		define( R.id.constant, "k", "2+3" );
		press( activity, "2k" );
		define( R.id.function, "f($0,$1)", "$0×$1+1" );
		// f(2,3) = 2×3+1 = 7.
		press( activity, "f(2,3)" );
		define( R.id.function, "$0>g($1)", "$0-$1" );
		// With $0 written before the name, 2g(3) takes 2 as $0 and 3 as $1: 2-3 = -1, and 5+(-1) =
		// 4.
		press( activity, "5+2g(3)" );
		assertEquals( 3, activity.results.size() );
		assertEquals( "10.0", activity.results.get( 0 ).getTextualRepresentation() );
		assertEquals( "7.0", activity.results.get( 1 ).getTextualRepresentation() );
		assertEquals( "4.0", activity.results.get( 2 ).getTextualRepresentation() );
		define( R.id.function, "s($0)", "<1,3,x>∑(x×$0)" );
		// s(2) = 1×2 + 2×2 + 3×2 = 12, so a function body may hold a sum over its own variable.
		press( activity, "s(2)" );
		assertEquals( "12.0", activity.results.get( 3 ).getTextualRepresentation() );

		// a root dialog cancelled inside a function cancels the whole calculation
		define( R.id.function, "r($0)", "<3>√$0" );
		Calculation cal = new Calculation( "r(8)", activity );
		// Runs on a separate thread so the test thread is free to cancel the dialog.
		Thread thread = new Thread( cal );
		thread.start();
		waitFor( () -> ShadowAlertDialog.getLatestAlertDialog().isShowing() );
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		// Delivers the cancel to its listener, which reports onCancel to the calculation.
		shadowOf( android.os.Looper.getMainLooper() ).idle();
		thread.join( 10000 );
		assertTrue( cal.isCancelled() );

		// "2+" cannot be evaluated, so the constant is marked failed and given no value.
		assertTrue( define( R.id.constant, "w", "2+" ).constantComputeFailed );
		int toasts = ShadowToast.shownToastCount();
		press( activity, "2w" );
		// Using the failed constant shows one toast and adds no result.
		assertEquals( toasts + 1, ShadowToast.shownToastCount() );
		assertEquals( 4, activity.results.size() );
	}
}
