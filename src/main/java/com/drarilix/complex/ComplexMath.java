/*
 * Complex-valued math for an expression calculator. Gamma is computed by delegating purely real
 * arguments, by reflection, or by a Lanczos series, and digamma by recurrence toward an asymptotic
 * series. The polynomial solvers give closed-form roots up to degree four, and each hands a zero
 * leading coefficient down to the next lower degree. summa and product put each integer of a range
 * into a copy of a token array. They evaluate every copy as a separate Calculation on a thread
 * pool and combine the results in submission order.
 */
package com.drarilix.complex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.special.Gamma;
import org.apache.commons.math3.util.FastMath;

public final class ComplexMath {
	private ComplexMath() {
	}
	/**
	 * GAMMA is the Euler–Mascheroni constant, used by digamma in its expansion near zero.
	 */
	public static final double GAMMA = 0.577215664901532860606512090082,
			h = 6.62607004e-34, c = 299792458, g = 9.806, G = 6.67408e-11,
			R = 8.3144598, hbar = 1.0545718e-34;
	/**
	 * The Lanczos g used by gamma. The coefficients are tied to lanczosG = 5, so changing one
	 * without the other loses accuracy.
	 */
	private static double lanczosG = 5;

	/**
	 * coef[0] is the constant term of the series; coef[1] to coef[6] are divided by z+1 to z+6 in
	 * lanczos.
	 */
	private static Complex[] coef = new Complex[] {
			Complex.valueOf(1.000000000190015),
			Complex.valueOf(76.18009172947146),
			Complex.valueOf(-86.50532032941678),
			Complex.valueOf(24.01409824083091),
			Complex.valueOf(-1.231739572450155),
			Complex.valueOf(0.1208650973866179E-2),
			Complex.valueOf(-0.5395239384953E-5) };

	/**
	 * Computes n! by recursion that steps down by one, so the call depth grows with the argument.
	 */
	public static double factor(double factoriand) {
		try {
			// Infinity minus one stays infinity, so without this check the recursion would only
			// end in a StackOverflowError.
			if (Double.compare(factoriand, Double.POSITIVE_INFINITY) == 0)
				return Double.POSITIVE_INFINITY;
			if (factoriand < 0)
				return Double.NaN;
			// Only integers stop here. A non-integer such as 2.5 steps through 1.5 and 0.5 to
			// −0.5, which returns NaN, and that NaN carries through every outer product.
			if (factoriand == 1 || factoriand == 0)
				return 1;
			else
				return factor(factoriand - 1) * factoriand;// recursive method.
		} catch (StackOverflowError e) {
			// too deep recursion is treated as overflow
		}
		return Double.POSITIVE_INFINITY;
	}

	/**
	 * Only the series part of the Lanczos approximation: coef[0] + Σ coef[k]/(z+k) for k = 1..6.
	 * gamma multiplies it by the remaining factors.
	 */
	public static Complex lanczos(Complex z) {
		Complex cz = coef[0];
		for (int k = 1; k < coef.length; ++k) {
			Complex frac = coef[k].divide(z.add(k));
			cz = cz.add(frac);
		}
		return cz;
	}

	public static Complex gamma(Complex z) {
		// Arguments on the real axis go to Gamma.gamma on their real part.
		if (z.getImaginary() == 0)
			return Complex.valueOf(Gamma.gamma(z.getReal()));
		// Reflection Γ(z) = π / (sin(πz)·Γ(1−z)). Here 1−z has real part above 0.5, so the inner
		// call goes straight to the Lanczos branch.
		if (z.getReal() < 0.5)
			return new Complex(Math.PI)
					.divide(z.multiply(Math.PI).sin().multiply(
							gamma(Complex.ONE.subtract(z))));
		else {
			// After the shift the formula is √(2π)·t^(z+0.5)·e^(−t)·A(z) with t = z + lanczosG +
			// 0.5, which equals Γ of the unshifted argument.
			z = z.subtract(1);
			// full lanczos method
			Complex result = lanczos(z);
			// e^(−t) is taken as e raised to the complex power −t.
			result = result.multiply(Complex.valueOf(Math.E).pow(
					z.add(0.5).add(lanczosG).negate()));
			result = result.multiply(FastMath.sqrt(2 * Math.PI));
			result = result.multiply(z.add(0.5).add(lanczosG).pow(z.add(0.5)));
			return result;
		}
	}

	/**
	 * C_LIMIT is the real part from which the asymptotic series is used; S_LIMIT is the modulus
	 * below which the pole expansion is used.
	 */
	private static final double C_LIMIT = 49, S_LIMIT = 1e-5;

	public static Complex digamma(Complex x) {
		// NaN and infinite arguments are returned unchanged.
		if (x.isNaN() || x.isInfinite())
			return x;
		// Near the pole at zero, ψ(x) ≈ −1/x − γ.
		if (0 < x.abs() && x.abs() <= S_LIMIT) {
			x = x.reciprocal().negate().subtract(GAMMA);
		} else if (x.getReal() >= C_LIMIT) {
			// inv = 1/x², and the expression is ln x − 1/(2x) − 1/(12x²) + 1/(120x⁴) − 1/(252x⁶),
			// where 0.0833… is 1/12 and 0.00833… is 1/120.
			Complex inv = x.multiply(x).reciprocal();
			x = x.log()
					.subtract(x.reciprocal().multiply(0.5))
					.subtract(inv.multiply(0.08333333333333333))
					.add(
							inv.multiply(inv.multiply(inv.divide(252d).negate()
									.add(0.008333333333333333))));
		} else {
			// ψ(x) = ψ(x+1) − 1/x, recursing until the real part reaches C_LIMIT; x = 1 takes 48
			// steps, and depth grows the further x lies below 49.
			x = digamma(x.add(1)).subtract(x.reciprocal());
		}
		return x;
	}

	public static Complex asinh(Complex z) {
		// asinh z = ln(z + √(z²+1)).
		return z.add(z.pow(2).add(1).sqrt()).log();
	}

	public static Complex acosh(Complex z) {
		// acosh z = ln(z + √(z²−1)).
		return z.add(z.pow(2).subtract(1).sqrt()).log();
	}

	public static Complex atanh(Complex z) {
		// atanh z = ½·ln(1+z) − ½·ln(1−z).
		return z.add(1).log().multiply(0.5).subtract(z.negate().add(1).log().multiply(0.5));
	}

	public static Complex solveFirstOrderEquation(Complex a, Complex b) {
		// Root of a·x + b = 0.
		Complex root = b.negate().divide(a);
		return root;
	}

	public static Complex[] solveSecondOrderEquation(Complex a, Complex b,
			Complex c) {
		Complex[] roots;
		if (!a.equals(Complex.ZERO)) {
			// nthRoot(2) gives the square roots of the discriminant b² − 4ac, and each becomes (−b
			// ± √Δ)/(2a). For a=1, b=−3, c=2: Δ = 1, roots ±1, giving 2 and 1.
			List<Complex> rts = b.multiply(b)
					.subtract(a.multiply(4).multiply(c)).nthRoot(2);
			roots = new Complex[rts.size()];

			int u = 0;

			for (u = 0; u < roots.length; ++u)
				roots[u] = rts.get(u);

			Complex minusb = b.negate();

			Complex twoa = a.multiply(2);

			for (u = 0; u < roots.length; ++u)
				roots[u] = roots[u].add(minusb).divide(twoa);
		} else
			roots = new Complex[] { solveFirstOrderEquation(b, c) };
		return roots;
	}

	public static Complex[] solveThirdOrderEquation(Complex a, Complex b,
			Complex c, Complex d) {
		Complex[] roots;
		if (a.equals(Complex.ZERO))
			roots = solveSecondOrderEquation(b, c, d);
		else {
			Complex p, q;
			// Cardano form: x = t − b/(3a) turns the cubic into t³ + 3p·t + 2q = 0, with rootD =
			// √(q² + p³) below.
			p = a.multiply(c).multiply(3).subtract(b.multiply(b))
					.divide(a.multiply(a).multiply(9));
			q = b
					.multiply(b)
					.multiply(b)
					.multiply(2)
					.subtract(a.multiply(b.multiply(c)).multiply(9))
					.add(a.multiply(a).multiply(d).multiply(27))
					.divide(a.multiply(a).multiply(a).multiply(54));
			Complex rootD = q.multiply(q).add(p.multiply(p).multiply(p)).sqrt();
			// The larger of −q ± rootD goes to u, so u is zero only when both are.
			if (q.negate().add(rootD).abs() < q.negate().subtract(rootD).abs())
				rootD = rootD.negate();
			Complex u = q.negate().add(rootD);

			// An exactly zero u stays zero rather than going through pow. For x³ − 1: p = 0,
			// q = −0.5, rootD = 0.5, u = 1, v = 0, giving roots 1, eps and conj(eps).
			if (!Complex.equals(u, Complex.ZERO))
				u = u.pow(1d / 3);

			// v is the cube root of −q − rootD that makes u·v = −p; the other two belong to
			// another u.
			Complex v = Complex.equals(u, Complex.ZERO) ? Complex.ZERO : p.negate().divide(u);
			// eps is a primitive cube root of unity. Pairing u·eps with v·conj(eps) keeps their
			// product at −p, so the other two roots come from the same u.
			Complex eps = new Complex(-0.5, FastMath.sqrt(3) / 2.);
			roots = new Complex[3];
			Complex bp3a = b.divide(a.multiply(3));
			roots[0] = u.add(v).subtract(bp3a);
			roots[1] = u.multiply(eps).add(v.multiply(eps.conjugate()))
					.subtract(bp3a);
			roots[2] = u.multiply(eps.conjugate()).add(v.multiply(eps))
					.subtract(bp3a);
		}
		return roots;
	}

	public static Complex[] solveFourthOrderEquation(Complex a, Complex b,
			Complex c, Complex d, Complex e) {
		Complex[] roots;
		if (a.equals(Complex.ZERO))
			roots = solveThirdOrderEquation(b, c, d, e);
		else {
			// The depressed quartic y⁴ + p·y² + q·y + r, with x = y − b/(4a).
			Complex p = a.multiply(c).multiply(8).subtract(b.multiply(b).multiply(3))
					.divide(a.multiply(a).multiply(8));
			Complex q = b.multiply(b).multiply(b)
					.subtract(a.multiply(b).multiply(c).multiply(4))
					.add(a.multiply(a).multiply(d).multiply(8))
					.divide(a.multiply(a).multiply(a).multiply(8));
			Complex r = a.multiply(a).multiply(a).multiply(e).multiply(256)
					.add(a.multiply(b.multiply(b)).multiply(c).multiply(16))
					.subtract(b.multiply(b).multiply(b).multiply(b).multiply(3))
					.subtract(a.multiply(a).multiply(b).multiply(d).multiply(64))
					.divide(
							a.multiply(a).multiply(a).multiply(a).multiply(256));
			// Resolvent cubic z³ + (p/2)z² + ((p² − 4r)/16)z − q²/64, where 0.0625 is 1/16 and
			// 0.015625 is 1/64; its roots are the squares of the three values combined below.
			Complex[] z = solveThirdOrderEquation(Complex.ONE, p.multiply(0.5),
					p.multiply(p).multiply(0.0625).subtract(r.multiply(0.25)),
					q.multiply(q).multiply(0.015625).negate());
			roots = new Complex[4];
			// The three square roots must multiply to −q/8, so the third takes the sign that
			// comes nearer.
			Complex s2 = z[2].sqrt();
			Complex prod = z[0].sqrt().multiply(z[1].sqrt()).multiply(s2);
			if (prod.add(q.multiply(0.125)).abs() > prod.subtract(q.multiply(0.125)).abs())
				s2 = s2.negate();
			// Each root combines √z0, √z1, √z2 with signs +++, −−+, +−− or −+−, then undoes the
			// shift by b/(4a).
			Complex sub = b.divide(a.multiply(4));
			roots[0] = z[0].sqrt().add(z[1].sqrt()).add(s2)
					.subtract(sub);
			roots[1] = z[0].sqrt().negate().subtract(z[1].sqrt())
					.add(s2).subtract(sub);
			roots[2] = z[0].sqrt().subtract(z[1].sqrt()).subtract(s2)
					.subtract(sub);
			roots[3] = z[0].sqrt().negate().add(z[1].sqrt())
					.subtract(s2).subtract(sub);
		}
		return roots;
	}

	public static double binomialCoefficient(int n, int k) {
		double r = 1.;
		// These two cases return 1 before the range check, so (−2, 0) or (−3, −3) also give 1.
		if (k == n || k == 0)
			return r;
		else if (n < 0 || k < 0 || k > n) {
			r = Double.NaN;
			return r;
		}
		// Symmetry C(n,k) = C(n,n−k) shortens the loop; C(10,8) runs two steps.
		if (k > n - k)
			k = n - k;
		for (double u = 1.; u <= k; ++u)
			r *= (n + 1 - u) / u;
		return r;
	}

	/**
	 * Generalised product n(n−1)…(n−k+1)/k! for complex n; k ≤ 0 returns 1, and n = 2.5, k = 2
	 * gives 2.5·1.5/2 = 1.875.
	 */
	public static Complex binomialCoefficient(Complex n, int k) {
		Complex r;
		if (n.isNaN() || n.isInfinite())
			return Complex.NaN;
		r = Complex.ONE;
		for (int u = 1; u <= k; ++u)
			r = r.multiply(n.add(1).subtract(u).divide(u));
		return r;
	}

	public static Complex binomialCoefficient(Complex n, Complex k) {
		Complex r;
		if (n.isNaN() || k.isNaN() || n.isInfinite() || k.isInfinite())
			return Complex.NaN;
		// Γ(n+1) / (Γ(k+1)·Γ(n−k+1)), all through gamma.
		r = gamma(n.add(1));
		r = r.divide(gamma(k.add(1)).multiply(gamma(n.subtract(k).add(1))));
		return r;
	}

	/**
	 * Sums the expression over each integer value of variable in the range. The truncated from is
	 * the first value and the loop runs while the value is ≤ to, so from 1.7 and to 3.5 give 1, 2,
	 * 3. An empty range returns zero.
	 */
	public static Complex summa(String[] kifejezes, double from, double to,
			int dubind, int compind, double[] reals, Complex[] comps,
			final String variable, final Calculation.UserInterfaceProvider interruptAct) {
		long time1 = System.currentTimeMillis();
		Complex sum = Complex.ZERO;
		int j = (int) from;
		ExecutorService exec = Executors.newFixedThreadPool(interruptAct.getNumberOfCores());
		List<Future<Complex>> futures = new ArrayList<Future<Complex>>();
		int t, found = 0;

		// Token positions of the variable. Unused slots are -1, and substitution stops at the
		// first -1.
		int[] placeOfVars = new int[kifejezes.length];
		Arrays.fill(placeOfVars, -1);
		for (t = 0; t < kifejezes.length; ++t)
			if (kifejezes[t].equals(variable))
				placeOfVars[found++] = t;

		// Grows reals to dubind plus one slot per token, keeping the first dubind values; comps
		// below likewise gets half a slot per token.
		if (reals.length - dubind < kifejezes.length) {
			double[] newarr = new double[kifejezes.length + dubind];
			for (int u = 0; u < dubind; ++u)
				newarr[u] = reals[u];
			reals = newarr;
		}

		if (comps.length - compind < kifejezes.length / 2) {
			Complex[] newarr = new Complex[(kifejezes.length / 2) + compind];
			for (int u = 0; u < compind; ++u)
				newarr[u] = comps[u];
			comps = newarr;
		}
		for (; j <= to; ++j) {

			// A fresh clone per value keeps substitutions from one iteration out of the next.
			String[] kifej = kifejezes.clone();
			for (int place : placeOfVars) {
				if (place == -1)
					break;
				try {
					// If the token before the variable is a number, a "×" is appended so "2 n"
					// evaluates as a product; a variable at position 0 hits the caught index
					// exception and is left as is.
					Double.parseDouble(kifej[place - 1]);
					kifej[place - 1] += "×";
				} catch (ArrayIndexOutOfBoundsException e) {
				} catch (NumberFormatException e) {
				}
				// The value is written as Double.toString, e.g. "3.0".
				kifej[place] = Double.toString(j);
			}
			Callable<Complex> calc = new Calculation(kifej, dubind, compind,
					reals.clone(), comps.clone(), interruptAct);
			futures.add(exec.submit(calc));
		}
		// Results are added in submission order. An InterruptedException steps u back so the same
		// future is awaited again.
		for (int u = 0; u < futures.size(); ++u) {
			Future<Complex> fut = futures.get(u);
			Complex addend;
			try {
				addend = fut.get();
				sum = sum.add(addend);
			} catch (InterruptedException e) {
				--u;
			} catch (ExecutionException e) {
				// The first failing task stops the pool, and its cause is rethrown to the caller.
				exec.shutdownNow();
				throw (RuntimeException) e.getCause();
			}
		}
		exec.shutdown();
		long time2 = System.currentTimeMillis();
		// Writes the elapsed milliseconds to standard error.
		System.err.println("Exception" + (time2 - time1));
		return sum;
	}

	/**
	 * Same substitution and thread-pool evaluation as summa, but the results are multiplied.
	 */
	public static Complex product(String[] kifejezes, double from, double to,
			int dubind, int compind, double[] reals, Complex[] comps,
			String variable, Calculation.UserInterfaceProvider interruptAct) {
		long time1 = System.currentTimeMillis();
		// Starting from ONE makes an empty range give 1.
		Complex product = Complex.ONE;
		int j = (int) from;
		ExecutorService exec = Executors.newFixedThreadPool(interruptAct.getNumberOfCores());
		List<Future<Complex>> futures = new ArrayList<Future<Complex>>();
		int t, found = 0;

		int[] placeOfVars = new int[kifejezes.length];
		Arrays.fill(placeOfVars, -1);
		for (t = 0; t < kifejezes.length; ++t)
			if (kifejezes[t].equals(variable))
				placeOfVars[found++] = t;

		if (reals.length - dubind < kifejezes.length) {
			double[] newarr = new double[kifejezes.length + dubind];
			for (int u = 0; u < dubind; ++u)
				newarr[u] = reals[u];
			reals = newarr;
		}

		if (comps.length - compind < kifejezes.length / 2) {
			Complex[] newarr = new Complex[(kifejezes.length / 2) + compind];
			for (int u = 0; u < compind; ++u)
				newarr[u] = comps[u];
			comps = newarr;
		}
		for (; j <= to; ++j) {
			String[] kifej = kifejezes.clone();
			for (int place : placeOfVars) {
				if (place == -1)
					break;
				try {
					Double.parseDouble(kifej[place - 1]);
					kifej[place - 1] += "×";
				} catch (ArrayIndexOutOfBoundsException e) {
				} catch (NumberFormatException e) {
				}
				kifej[place] = Double.toString(j);
			}
			Callable<Complex> calc = new Calculation(kifej, dubind, compind,
					reals.clone(), comps.clone(), interruptAct);
			futures.add(exec.submit(calc));
		}
		for (int u = 0; u < futures.size(); ++u) {
			Future<Complex> fut = futures.get(u);
			Complex factor;
			try {
				factor = fut.get();
				product = product.multiply(factor);
			} catch (InterruptedException e) {
				--u;
			} catch (ExecutionException e) {
				exec.shutdownNow();
				throw (RuntimeException) e.getCause();
			}
		}
		exec.shutdown();
		long time2 = System.currentTimeMillis();
		System.err.println("Exception" + (time2 - time1));
		return product;
	}
}
