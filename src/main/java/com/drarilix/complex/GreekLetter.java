/*
 * Greek letters and the summation sign as named public string fields, so other code can refer to
 * these symbols by name. The fields are static but not final, so an assignment anywhere changes
 * the symbol for every reader.
 */
package com.drarilix.complex;

public class GreekLetter {
	public static String SMALL_ALPHA = "α";
	public static String SMALL_BETA = "β";
	public static String SMALL_GAMMA = "γ";
	public static String SMALL_DELTA = "δ";
	public static String SMALL_EPSILON = "ε";
	public static String SMALL_ZETA = "ζ";
	public static String SMALL_ETA = "η";
	public static String SMALL_THETA = "θ";
	public static String SMALL_IOTA = "ι";
	public static String SMALL_KAPPA = "κ";
	public static String SMALL_LAMBDA = "λ";
	public static String SMALL_MU = "μ";
	public static String SMALL_XI = "ξ";
	public static String SMALL_PI = "π";
	public static String SMALL_RHO = "ρ";
	/**
	 * FINAL_SIGMA and SMALL_SIGMA are distinct characters, as are SMALL_PHI and
	 * SMALL_ALTERNATE_PHI.
	 */
	public static String FINAL_SIGMA = "ς";
	public static String SMALL_SIGMA = "σ";
	public static String SMALL_TAU = "τ";
	public static String SMALL_UPSILON = "υ";
	public static String SMALL_PHI = "φ";
	public static String SMALL_ALTERNATE_PHI = "ϕ";
	public static String SMALL_PSI = "ψ";
	public static String SMALL_OMEGA = "ω";
	public static String CAPITAL_GAMMA = "Γ";
	public static String CAPITAL_DELTA = "Δ";
	public static String CAPITAL_THETA = "Θ";
	public static String CAPITAL_LAMBDA = "Λ";
	public static String CAPITAL_XI = "Ξ";
	public static String CAPITAL_PI = "Π";
	public static String CAPITAL_PHI = "Φ";
	public static String CAPITAL_PSI = "Ψ";
	public static String CAPITAL_OMEGA = "Ω";
	/**
	 * SUMMA is the n-ary summation sign, a different character from a capital sigma.
	 */
	public static String SUMMA = "∑";

	public static String SMALL_DIGAMMA = "ϝ";
	public static String CAPITAL_DIGAMMA = "Ϝ";
}
