/*
 * Checks the expression grammar by running Calculation synchronously on the test thread, with a
 * Robolectric activity as provider. assertValue compares both parts of the result within 1e-12.
 * assertFails requires a failure whose exception class matches exactly, so a subclass would not
 * pass.
 */
package com.drarilix.complex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.commons.math3.complex.Complex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.drarilix.complexcalc.MainActivity;

@RunWith( RobolectricTestRunner.class )
public class CalculationTest
{
	private final MainActivity activity = Robolectric.buildActivity( MainActivity.class ).setup().get();

	private Calculation run( String expression )
	{
		Calculation cal = new Calculation( expression, activity );
		// run() is called directly, so the result is ready when it returns, with no callback or
		// extra thread involved.
		cal.run();
		return cal;
	}

	private void assertValue( String expression, double re, double im )
	{
		Calculation cal = run( expression );
		assertTrue( expression + " failed: " + cal.getException(), cal.isSucceeded() );
		assertEquals( expression, re, cal.getResult().getReal(), 1e-12 );
		assertEquals( expression, im, cal.getResult().getImaginary(), 1e-12 );
	}

	private void assertFails( String expression, Class< ? extends RuntimeException > type )
	{
		Calculation cal = run( expression );
		assertTrue( expression + " gave " + (cal.isSucceeded() ? cal.getResult() : null), cal.isFailed() && !cal.isSucceeded() );
		assertEquals( expression, type, cal.getException().getClass() );
	}

	@Test
	public void evaluatesByTheGrammarsRules()
	{
		// degrees, minutes and seconds
		assertValue( "30°15", 0.5279620987282847, 0 );
		// 30 + 15/60 + 36/3600 = 30.26 degrees, which is 0.52814 radians; in the line above, 30.25
		// degrees gives 0.52796. A trailing ° changes nothing.
		assertValue( "30°15°36", 0.5281366316534841, 0 );
		assertValue( "30°15°36°", 0.5281366316534841, 0 );
		// powers: a signed exponent on a complex base, powers of i, left to right
		assertValue( "i^-1", 0, -1 );
		assertValue( "(1+i)^-2", 0, -0.5 );
		assertValue( "2^-3", 0.125, 0 );
		// Left to right: (2^3)^2 = 64, not 2^9.
		assertValue( "2^3^2", 64, 0 );
		// precedence and signs
		assertValue( "2+3×4", 14, 0 );
		assertValue( "8÷2×2", 8, 0 );
		assertValue( "5-2+1", 4, 0 );
		// The power binds tighter than the leading minus: -(2^2).
		assertValue( "-2^2", -4, 0 );
		assertValue( "2×-3", -6, 0 );
		assertValue( "(1+2i)×(3-i)", 5, 5 );
		// constants as coefficients, roots and postfix operators
		assertValue( "2πi", 0, 2 * Math.PI );
		assertValue( "√-4", 0, 2 );
		assertValue( "√-(-4)", 2, 0 );
		// The same root of 8 that MainActivityTest picks as dialog item 1 for <3>√8, namely
		// -1+√3i.
		assertValue( "<2,3>√8", -1, Math.sqrt( 3 ) );
		assertValue( "5!", 120, 0 );
		assertValue( "(1+i)*", 1, -1 );
		// The remainder keeps the dividend's sign: -7 mod 3 is -1.
		assertValue( "-7mod3", -1, 0 );
		// functions: complex results from real arguments, two arguments, a NaN outside the domain
		assertValue( "ln(-1)", 0, Math.PI );
		assertValue( "sign(3+4i)", 0.6, 0.8 );
		assertValue( "log(2,8)", 3, 0 );
		assertTrue( run( "lnΓ(i)" ).getResult().isNaN() );
		Calculation called = new Calculation( "lnΓ(i)", activity );
		called.runOnSucceedOnUIThread( () -> {}, activity );
		// call() returns the value directly and also gives NaN here.
		assertTrue( called.call().isNaN() );
		// sums and products over a variable
		assertValue( "<1,10,x>∑(x^2)", 385, 0 );
		assertValue( "<1,3,x>∑(2x)", 12, 0 );
		assertValue( "<1,5,n>Π(n)", 120, 0 );
		// Summing the token x over 1 to 3 gives 1+2+3 = 6; the product of x×x gives 1·4·9 = 36.
		assertEquals( new Complex( 6 ), ComplexMath.summa( new String[] { "x" }, 1, 3, 0, 0, new double[0], new Complex[0], "x", activity ) );
		assertEquals( new Complex( 36 ), ComplexMath.product( new String[] { "x", "×", "x" }, 1, 3, 0, 0, new double[0], new Complex[0], "x", activity ) );

		assertFails( "", IllegalStateException.class );
		assertFails( "2+", ArrayIndexOutOfBoundsException.class );
		assertFails( "1,2", NullPointerException.class );
		// Exactly RuntimeException; here 2 stands where the sum's variable name goes.
		assertFails( "<1,3,2>∑(x)", RuntimeException.class );
	}
}
