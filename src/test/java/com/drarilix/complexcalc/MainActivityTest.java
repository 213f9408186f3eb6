package com.drarilix.complexcalc;

import static com.drarilix.complexcalc.Try.press;
import static com.drarilix.complexcalc.Try.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.apache.commons.math3.complex.Complex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith( RobolectricTestRunner.class )
public class MainActivityTest
{
	private final MainActivity activity = Robolectric.buildActivity( MainActivity.class ).setup().get();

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
		assertEquals( "5.0+5.0i", activity.results.get( 0 ).getTextView().getText().toString() );

		press( activity, "" );
		assertEquals( activity.getString( R.string.error ), ShadowToast.getTextOfLatestToast() );
		assertEquals( 1, activity.results.size() );

		press( activity, "<3>√8" );
		assertEquals( 3, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount() );
		shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).clickOnItem( 1 );
		waitFor( () -> activity.results.size() == 2 );
		assertNumber( -1, Math.sqrt( 3 ), activity.results.get( 1 ).number );
	}
}
