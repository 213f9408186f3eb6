/*
 * A user-defined constant or function. A function's full name has the form "aux,…>name(args,…)",
 * and its name and variable counts are parsed from that text. A constant keeps only a name, with
 * its value evaluated on a separate thread through Calculation, whose callbacks store the result
 * or set a failure flag. The static lists hold the defined constants and functions for all code to
 * share.
 */
package com.drarilix.complex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.complex.Complex;

public class UserDefined {
	public static List<UserDefined> consts = new ArrayList<UserDefined>();
	public static List<UserDefined> funcs = new ArrayList<UserDefined>();
	/**
	 * Volatile because the callbacks write it on the UI thread while other threads read it.
	 */
	public volatile boolean constantComputeFailed = false;
	private Exception excep;
	private Complex computedValue;
	private final boolean isConst;
	private String full_name;
	private String value;
	private String name;
	public Map<String, Object> data = new HashMap<String, Object>();

	/**
	 * A constant takes the string as its name and leaves full_name null; a function parses it
	 * through setFullName.
	 */
	public UserDefined(boolean isConst, String full_name) {
		this.isConst = isConst;
		if (isConst)
			this.name = full_name;
		else
			this.setFullName(full_name);
	}

	public boolean isConstant() {
		return isConst;
	}

	public String getName() {
		return this.name;
	}

	public String getFunctionsFullName() {
		if (isConst)
			throw new IllegalStateException();
		return full_name;
	}

	/**
	 * Counts the comma-separated entries before the first '>', so "a,b>f(x)" gives 2; with no '>'
	 * or for a constant the result is 0.
	 */
	public int getNumberOfAuxVariables() {
		int ind, num = 0;
		if (!isConst)
			if ((ind = full_name.indexOf(">")) != -1) {
				String n = full_name.substring(0, ind);
				num = 1;
				while (n.contains(",")) {
					n = n.replaceFirst(",", "");
					++num;
				}
			}
		return num;
	}

	/**
	 * Counts commas from the first '(' to the end plus one, so "f(x,y)" gives 2 and "f()" gives 1;
	 * with no '(' the result is 0.
	 */
	public int getNumberOfNormalVariables() {
		int ind, num = 0;
		if (!isConst)
			if ((ind = full_name.indexOf("(")) != -1) {
				String n = full_name.substring(ind);
				num = 1;
				while (n.contains(",")) {
					n = n.replaceFirst(",", "");
					++num;
				}
			}
		return num;
	}

	public String getExpression() {
		return value;
	}

	public Complex getConstantValue() {
		if (!isConst)
			throw new IllegalStateException();
		return computedValue;
	}

	public UserDefined setName(String newName) {
		this.name = newName;
		// Keeps the text through '>' and from '(' onward, so renaming "a>f(x)" to g gives
		// "a>g(x)"; with no '>' the prefix is empty.
		if (!isConst)
			this.full_name = full_name.substring(0, full_name.indexOf(">") + 1)
					+ name
					+ full_name.substring(full_name.indexOf("(") == -1 ? full_name
							.length() : full_name.indexOf("("));
		return this;
	}

	public UserDefined setExpression(String newValue) {
		this.value = newValue;
		return this;
	}

	public UserDefined setComputedValue(Complex computedValue) {
		this.computedValue = computedValue;
		return this;
	}

	public UserDefined setValue(String newValue, Complex computedValue) {
		this.setExpression(newValue);
		// The computed value is stored only for a constant and only when non-null; otherwise the
		// earlier value stays.
		if (isConst && computedValue != null)
			this.setComputedValue(computedValue);
		return this;
	}

	/**
	 * Returns true at once; the value arrives later, when a callback sets computedValue or
	 * constantComputeFailed. Both callbacks are registered before the thread starts, so they are
	 * in place before the calculation can finish.
	 */
	public boolean calculateValue(Calculation.UserInterfaceProvider act){
			final Calculation cal = new Calculation(getExpression(), act);
			cal.runOnFailedOnUIThread(new Runnable(){
				public void run(){
					constantComputeFailed = true;
				}}, act);
			cal.runOnSucceedOnUIThread(new Runnable(){
				public void run(){
					constantComputeFailed = false;
					computedValue = cal.getResult();
				}}, act);
			Thread th = new Thread(cal);
			th.start();
			
			return true;
	}
	
	public UserDefined setFullName(String newFullFunctionName) {
		if (isConst)
			throw new IllegalStateException();
		this.full_name = newFullFunctionName;
		// The name is the text between the first '>' and the first '(' or the end, so "a,b>f(x)"
		// gives "f".
		this.name = full_name.substring(full_name.indexOf(">") + 1, full_name
				.indexOf("(") == -1 ? full_name.length() : full_name
				.indexOf("("));
		return this;
	}

	public int numberOfCharsInName() {
		return this.name.length();
	}

	public Exception getConstantComputeException() {
		return excep;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((full_name == null) ? 0 : full_name.hashCode());
		result = prime * result + (isConst ? 1231 : 1237);
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UserDefined other = (UserDefined) obj;
		if (isConst != other.isConst)
			return false;
		if (full_name == null) {
			if (other.full_name != null)
				return false;
		} else if (!full_name.equals(other.full_name))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		return true;
	}

}
