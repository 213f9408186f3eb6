/*
 * Checks each polynomial solver by substituting its roots back and requiring the polynomial to
 * nearly vanish. The cases cover real and complex coefficients of degree one to four, plus a
 * leading zero that lowers the degree.
 */
package com.drarilix.complex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.commons.math3.complex.Complex;
import org.junit.Test;

public class ComplexMathTest
{
	private static Complex c( double re, double im )
	{
		return new Complex( re, im );
	}

	/**
	 * Puts each root back into the polynomial with these coefficients, highest power first, and
	 * compares what is left with the size of the terms.
	 */
	private static void assertRoots( int count, Complex[] roots, Complex... coefficients )
	{
		assertEquals( count, roots.length );
		for (Complex root : roots)
		{
			Complex value = Complex.ZERO;
			double scale = 0;
			for (Complex coefficient : coefficients)
			{
				// Horner's rule: value ends as the polynomial at the root, and scale as the same
				// sum over absolute values, an upper bound on the terms' sizes. For 1, 2, 5 and
				// root -1+2i, scale is (√5+2)·√5+5 ≈ 14.47.
				value = value.multiply( root ).add( coefficient );
				scale = scale * root.abs() + coefficient.abs();
			}
			// The tolerance grows with the terms, with a floor of 1e-7 when they are small.
			assertTrue( root + " leaves " + value, value.abs() < 1e-7 * Math.max( scale, 1 ) );
		}
	}

	private static Complex[] real( double... values )
	{
		Complex[] c = new Complex[values.length];
		for (int k = 0; k < values.length; k++)
			c[k] = new Complex( values[k] );
		return c;
	}

	@Test
	public void solversGiveRootsOfTheirPolynomials()
	{
		assertRoots( 1, new Complex[] { ComplexMath.solveFirstOrderEquation( c( 2, 1 ), c( -1, 3 ) ) }, c( 2, 1 ), c( -1, 3 ) );
		Complex[] k = real( 1, 2, 5 );
		assertRoots( 2, ComplexMath.solveSecondOrderEquation( k[0], k[1], k[2] ), k );

		for (Complex[] p : new Complex[][] { real( 1, 0, 3, -4 ), real( 1, 0, 1, 0 ), real( 1, 0, 0, -1 ), real( 2, -3, -11, 6 ),
				{ c( 1, 0 ), c( -1, 2 ), c( 3, -1 ), c( 0.5, 4 ) } })
			assertRoots( 3, ComplexMath.solveThirdOrderEquation( p[0], p[1], p[2], p[3] ), p );

		for (Complex[] p : new Complex[][] { real( 1, 0, 0, 0, -1 ), real( 1, 1, 0, 0, 0 ), real( 1, -2, -13, 14, 24 ), real( 3, 1, 4, 1, 5 ),
				{ c( 1, 1 ), c( 2, -1 ), c( 0, 3 ), c( -4, 0 ), c( 1, -2 ) } })
			assertRoots( 4, ComplexMath.solveFourthOrderEquation( p[0], p[1], p[2], p[3], p[4] ), p );

		// A leading zero drops to the next lower degree.
		k = real( 0, 0, 1, -4 );
		// 0x³+0x²+x-4 leaves x-4, so exactly one root, 4.
		assertRoots( 1, ComplexMath.solveThirdOrderEquation( k[0], k[1], k[2], k[3] ), k );
	}
}
