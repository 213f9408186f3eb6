/*
 * Evaluates a text expression over real and complex numbers. arrayalize splits the string into
 * tokens where operand pieces and operators alternate, with "" where no operand stands, and
 * compactExpressions packs summation and product bodies into single tokens. calc reduces that
 * array in place, one innermost bracket group per pass. Each computed value is appended to the
 * reals or comps store and a reference "real<k>" or "comp<k>" takes the place of its tokens, while
 * consumed tokens become "". Each instance computes once, through run or call, and posts its
 * outcome through a UserInterfaceProvider.
 */
package com.drarilix.complex;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.special.Gamma;
import org.apache.commons.math3.util.FastMath;

/**
 * Single-use: calc refuses a second start with IllegalStateException, and run or call on an
 * instance that already holds a result or an exception records an IllegalStateException instead of
 * computing.
 */
public class Calculation implements Runnable, Callable<Complex>
{
/**
 * Host hooks used by a calculation: runOnUIThread posts the completion callbacks, while
 * getRootDialog and constructText build the dialog from which the user picks one root of an nth
 * root.
 */
public interface UserInterfaceProvider
{
	void runOnUIThread (Runnable runnable);
	
	int getNumberOfCores ();
	
	RootDialog getRootDialog (String[]items, RootDialog.Interface inter);
	
	CharSequence constructText (String real, String imag);
}

public static class InvalidArgumentCountException extends RuntimeException
{
	private static final long serialVersionUID = 5662703801635711727L;
}

/**
 * Raised when a complex value with a nonzero imaginary part reaches an operation that calc only
 * performs on reals, such as lnΓ, triΓ, toRad, toDeg, log, "!" or "°". run and call turn it into a
 * NaN result reported through the success callback rather than a failure.
 */
public static class OutOfDomainException extends RuntimeException
{
	private static final long serialVersionUID = 1061798932048310088L;
}

/**
 * Choice dialog for the roots of an nth root. calc shows it and then blocks; the Interface
 * callbacks hand the picked index or a cancel back to the blocked thread.
 */
public interface RootDialog
{
	void show ();
	void cancel ();
	
	interface Interface
	{
		void onChoose (int which);
		
		void onCancel ();
	}
}
	
/**
 * Predefined names grouped by length: row r holds names of r + 1 characters, which is how
 * arrayalize reads them, trying rows 4 down to 0 so that the longest name at a position wins. Row
 * 1 also holds the placeholders "$0" to "$9", and its length sizes the argument buffers used when
 * a user-defined function is expanded.
 */
public static final String[][] predef_func=new String[][]
{
	
	{"E", "i", "e", "R", "G", "h", "ћ", "\u03c0", "c", "\u221e", "x", "y", "z", "n", "\u0393", "\u2211", "\u03a0"}, 
	{"ln", "Im", "Re", "bc", "$0", "$1", "$2", "$3", "$4", "$5", "$6", "$7", "$8", "$9"}, 
	{"sin", "cos", "tan", "exp", "log", "arg", "mod", "abs", "ln\u0393", "di\u0393", "NaN"}, 
	{"asin", "acos", "atan", "sinh", "cosh", "tanh", "ceil", "sign", "rand", "tri\u0393"}, 
	{"asinh", "acosh", "atanh", "floor", "solve", "toDeg", "toRad","//_//"}};
	
/**
 * Token array from arrayalize, rewritten in place by calc; after the last pass exactly one
 * non-empty token must remain.
 */
private String[] arr;
/**
 * dubind and compind are the next free slots in reals and comps; a reference token carries the
 * slot index that was current when its value was stored, so the third real stored is named
 * "real2".
 */
int dubind;
int compind;
/**
 * Reference prefixes. Tests use contains rather than startsWith, so any token holding either text
 * is read as a reference, and what remains after removing the prefix is parsed as the index.
 */
private static String comp="comp";
private static String real="real";
public static boolean filter_sinpi;
public static double sinpi_min = 1e-13;
// text enclosed in //_// markers is kept as a single token
static Pattern pattern = Pattern.compile("^\\/\\/_\\/\\/(.+?)\\/\\/_\\/\\/");
/**
 * Value stores that reference tokens index into. They are only appended to, so a reference stays
 * valid for the whole run; the default sizes are the token count for reals and half of it for
 * comps.
 */
public double[] reals;
public Complex[] comps;
/**
 * Count of openers and commas found at the start of calc; calc makes tagcount + 1 passes, one per
 * group plus the top level.
 */
int tagcount;
/**
 * Set when the user cancels a root dialog or a nested user-function calculation reports a cancel;
 * calc then returns without a result and run posts onCancelled.
 */
private boolean isCancelled=false;
/**
 * Set on entry to calc, so a second evaluation of the already rewritten token array is refused.
 */
private boolean calcBegan=false;
/**
 * result is set when calc ends with one value, or to NaN after an OutOfDomainException; ex keeps
 * the exception that ended run or call. The status methods below read only these two fields.
 */
private Complex result=null;
private RuntimeException ex=null;
/**
 * Optional completion callbacks, each posted through its own provider and skipped while null.
 */
private Runnable onSucceed=null;
/**
 * Provider passed to the constructor. It builds the root dialog and its labels, is handed on to
 * nested calculations, and posts onSucceed; failedAct and cancelledAct post the other two
 * callbacks.
 */
UserInterfaceProvider act=null;
UserInterfaceProvider failedAct=null;
UserInterfaceProvider cancelledAct=null;
private Runnable onFailed=null;
private Runnable onCancelled=null;
/**
 * Watched by the root-choice wait loop in calc: set right after the dialog is shown.
 */
boolean isRootDiaShowing=false;

/**
 * Tokenizes and packs the expression, then sizes fresh stores from the token count.
 */
public Calculation (String expression, UserInterfaceProvider interruptActivity)
{
this.arr=arrayalize (expression);
arr = compactExpressions(arr);
dubind = 0;
compind = 0;
reals = new double[arr.length];
comps = new Complex[arr.length >> 1];
act = interruptActivity;
}

/**
 * Continues with an existing token array and stores, starting at the given free indices;
 * user-function expansion in calc uses it so the argument values already sit at the front of the
 * stores. A null store is allocated with the default size.
 */
public Calculation (String[] arrayalized, int dubind, int compind, double[] reals, Complex[] comps, UserInterfaceProvider interruptActivity)
{
this.arr=arrayalized;
this.dubind = dubind;
this.compind = compind;
this.reals = reals == null ? new double[arr.length] : reals;
this.comps = comps == null ? new Complex[arr.length >> 1] : comps;
act = interruptActivity;
}

/**
 * Takes an already tokenized array as given; compactExpressions is not applied here.
 */
public Calculation (String[] arrayalized, UserInterfaceProvider interruptActivity)
{
this.arr=arrayalized;
dubind = 0;
compind = 0;
reals = new double[arr.length];
comps = new Complex[arr.length >> 1];
act = interruptActivity;
}

private static String replace(String where, String what, String insteadof)
{
	return where.replace(what, insteadof);
}

/**
 * Splits an expression into tokens in two passes with the same scanning rules: the first counts
 * slots to size the array, the second fills it. Each operator or name emits the piece written
 * since the previous split, possibly "", and then itself. Example: "2+sin(3)" becomes "2", "+",
 * "", "sin", "", "(", "3", ")", "" with "" in any spare slots.
 */
public static String[] arrayalize(String c)
{
int skip = 0;
int row;

	  // Curly and square brackets become round ones, so all three kinds group alike in calc.
	  c = replace(c,"{","(");c = replace(c,"}",")");c = replace(c,"[","(");c = replace(c,"]",")");
	 
 // Spaces are removed before scanning, so digits separated only by a space join into one number.
 c=c.replaceAll(" ", "");
 
int l = c.length();
int parts = 0;

// first pass: count the tokens to size the array
tokens:
for (int j = 0; j < l; j++)
{
	// skip holds the length of the name just matched, and its remaining characters are passed over
	// here: "sin" sets skip to 3, so the two characters after 's' are skipped.
	if (skip > 1) 
	{
		skip--;
		continue;
	}
	
	// a //_// marker opens a wrapped token, not a division
	switch (pattern.matcher(c.substring(j, l)).find() ? '\0' : c.charAt(j))
	{
	// Digits and the decimal point continue the current piece and need no slot of their own.
	case '3': case '8': case '6': case '9': case '7': case '0':
	case '1': case '5': case '2': case '4':
	case '.': break;
	
	case '√':
	case '(':
	case ')':
	case '<':
	case '>':
	case '+':
	case '-':
	case '*':
	case '!':
	case '^':
	case ',':
	case '/':
	case '°':
	case '÷':
	// Each operator takes two slots: the piece before it and the operator itself.
	case '×': parts += 2; break;
	
	
	default:
	{
		  Matcher matcher = pattern.matcher(c.substring(j, l));
		        if (matcher.find())
		        {
		        	// A wrapped token takes one slot, and skip covers its full length including
		        	// both markers.
		        	parts += 1;
		            skip = matcher.group(0).length();
		        	break;
		        }
		    }
	        // Names are tried longest first, so "asinh" wins over "sinh" and "sin" at the same
	        // position. A substring running past the end throws StringIndexOutOfBoundsException,
	        // which only means this length does not fit here.
	        for (row = 4; row > -1; row--)
	        {
	        for (String	name: predef_func [row])
	        	try {if (name.equals(c.substring(j,j + row + 1))) 
	        		{parts += 2; skip = row + 1;continue tokens;}
	        	} catch (StringIndexOutOfBoundsException e) {}
	        		
	        // User-defined constants, then functions, whose name length equals the current row are
	        // tried after the predefined names of that length. A NullPointerException raised in
	        // these two loops is swallowed and the scan goes on with the next shorter row.
	        try{
                for (UserDefined func : UserDefined.consts)
                try {
               if (func.numberOfCharsInName() == row + 1 &&
                    func.getName().equals(c.substring(j, j + row + 1)))
                {
                    parts += 2;
                    skip = row + 1;continue tokens;
	        		
                }
               } catch (StringIndexOutOfBoundsException e) {}
             for (UserDefined func : UserDefined.funcs)
                    try {
                    if (func.numberOfCharsInName() == row + 1 &&
                        func.getName().equals(c.substring(j, j + row + 1)))
                    {
                        parts += 2;
                            skip = row + 1;
                    		continue tokens;
                    }
                    } catch (StringIndexOutOfBoundsException e) {}
	        	} catch (NullPointerException npe){}

	        }
	        // No name matched at any length, so the character stays part of the current piece.
	        break;
	}
	}
// One more slot for the piece after the last split.
parts += 1;

// Two spare slots are added; every slot left unwritten is set to "" before returning.
String[] arr= new String[parts + 2];
int a=0;
// pieceStart of -1 means no split has happened yet, so the current piece starts at index 0.
int pieceStart=-1;

skip = 0;

// second pass: split the expression into operands and operators
pieces:
for (int j = 0; j < l; j++)
{
	if (skip > 1) 
	{
		skip--;
		continue;
	}
	
	// a //_// marker opens a wrapped token, not a division
	switch (pattern.matcher(c.substring(j, l)).find() ? '\0' : c.charAt(j))
	{
	case '3': case '8': case '6': case '9': case '7': case '0':
	case '1': case '5': case '2': case '4':
	case '.':
		break;
	
	case '\u221A':
	case '(':
	case ')':
	case '<':
	case '>':
	case '+':
	case '-':
	case '*':
	case '!':
	case '^':
	case ',':
	case '/':
	case '°':
	case '÷':
	case '×': 
	{
		// Emit the piece since the last split, which is "" when two operators or names are
		// adjacent, then the operator, and start the next piece after it.
		arr[a++] = c.substring(pieceStart == -1 ? 0:pieceStart,j); 
		arr[a++] = Character.toString(c.charAt(j));
		pieceStart=j + 1; 
		break;
	}
	case 'E':
		// keep the minus sign of an exponent inside the number
		if (c.length() > j + 1 &&  c.charAt(j + 1) == '-')
		{j++;break;}
		// Without a following '-', E simply stays inside the current piece, so in this pass E
		// never becomes a token of its own, although the first pass counted it as a name.
		break;
	
	default:
		{
	    Matcher matcher = pattern.matcher(c.substring(j, l));
        if (matcher.find())
        {
            
            // Only the inner text of a wrapped token is stored, and scanning resumes after its
            // closing marker.
            String preserve=matcher.group(1);
            arr[a++]=preserve;
            pieceStart = j + matcher.group(0).length();
            skip = matcher.group(0).length();
            break;
         }
        
		}
		
    for (row = 4; row > -1; row--)
    {
    // Same emission as for an operator, with the matched name as the operator token; skip then
    // passes over the rest of the name.
    for (String	name: predef_func[row])
    	try {if (name.equals(c.substring(j,j + row + 1))) {arr[a++] = c.substring(pieceStart == -1 ? 0:pieceStart,j); arr[a++] = c.substring(j, j + row + 1); pieceStart=j + row + 1; skip=row + 1;continue pieces;}
    	} catch (StringIndexOutOfBoundsException e) {}
    	try {
     for (UserDefined func : UserDefined.consts)
     try {
    if (func.numberOfCharsInName() == row + 1 &&
        func.getName().equals(c.substring(j, j + row + 1)))
    {
        arr[a++] = c.substring(pieceStart == -1 ? 0:pieceStart,j);
        arr[a++] = c.substring(j, j + row + 1);
        pieceStart=j + row + 1; skip=row + 1;continue pieces;
    }
     } catch (StringIndexOutOfBoundsException e) {}
    for (UserDefined func : UserDefined.funcs)
         try {
         if (func.numberOfCharsInName() == row + 1 &&
             func.getName().equals(c.substring(j, j + row + 1)))
         {
             arr[a++] = c.substring(pieceStart == -1 ? 0:pieceStart,j);
             arr[a++] = c.substring(j, j + row + 1);
             pieceStart=j + row + 1; skip=row + 1;continue pieces;
         }
         } catch (StringIndexOutOfBoundsException e) {}
     } catch (NullPointerException npe) {}
    }
	}

	}

// The piece after the last split goes into the next free slot.
if (pieceStart == -1) pieceStart = 0;
try
{
arr[a] = c.substring(pieceStart,c.length());
}
catch (ArrayIndexOutOfBoundsException e){}

// Unused slots become "", so later equals calls and the operand searches treat them as blanks.
for (int j = 0; j < arr.length; j++)
	if (arr[j] == null) arr[j] = "";
		
return arr;
}

/**
 * For each summation, product or other listed operator token, concatenates the bracketed group
 * after it into one string stored in the slot right after the operator, and blanks the group's
 * tokens, so the body survives calc's group passes as one token. Example: "∑", "", "(", "x", "^",
 * "2", ")" becomes "∑", "(x^2)" and blanks. Afterwards a token consisting entirely of a
 * //_//-wrapped string is replaced by its inner text.
 */
public static String[] compactExpressions(String[] arr)
{
    for (int j = 0; j < arr.length; j++)
    {
        if (arr[j].equals("∑") || arr[j].equals("\u03A0") 
                || arr[j].equals("\u222B") || arr[j].equals("\u222E"))
        {
            // pack the bracketed body following the operator into one token
            String pack = "";
            // tg tracks bracket depth and the loop stops once it is back at 0; when the first
            // token after the operator is not an opener, only that one token is packed.
            int  tg =0, z=j;
            do
            {
                // Running off the end of the array ends packing with what was collected so far.
                try{z = operand2 (arr, z);}catch (ArrayIndexOutOfBoundsException e){break;}
                if (arr[z].equals("(")||arr[z].equals("<"))tg++;
                else if (arr[z].equals(")")||arr[z].equals(">"))tg--;
                pack += arr[z];
                arr[z] = "";
            }
            while (tg != 0);
            arr[j + 1] = pack;
        }
    }
    
    
    for (int j = 0; j < arr.length; j++)
    {
       
    	Matcher matcher = pattern.matcher(arr[j]);
        // The match must cover the whole token; a token that merely starts with a wrapped part is
        // left as it is.
        if (matcher.find() && matcher.group(0).equals(arr[j]))
            arr[j] = matcher.group(1);  
    }
    return arr;
}

/**
 * Evaluates the token array and stores the single remaining value in result, or sets isCancelled
 * and returns early. Each pass evaluates one group between inTag and outTag and then removes its
 * brackets, so the enclosing group later sees a plain reference where the brackets stood.
 */
private void calc(String[] arr)
{
if (calcBegan) throw new IllegalStateException();
calcBegan=true;


for (int j = 0; j < arr.length; j++)
{
	if (arr[j] == "NaN") result =Complex.NaN;
}
// Every opener and every comma counts as one group; a comma met before any opener has been counted
// aborts with a NullPointerException, which run reports as a failure.
tagcount=0;
for (int j = 0; j < arr.length; j++)
{
    if (arr[j].equals(",") && tagcount==0)
	throw new NullPointerException();
	if (arr[j].equals("(") || arr[j].equals("<") || arr[j].equals(",")) tagcount++;
}	
int inTag;
int outTag;
// each pass evaluates the innermost bracket group
for (int u=0; u <= tagcount; u++)
{
	
// Locate the innermost group: inTag ends at the last opener ("(", "<" or the token
// "(thisIsSparta") before the first closer, and outTag at that closer (")", ">" or ","). A "<<"
// left by an earlier pass is not an opener.
inTag=0;
outTag=0;

for (int j = 0;j < arr.length;j++)
{

if ((arr[j].equals("(") || arr[j].equals("<")) || (arr[j].equals("(thisIsSparta"))) 
inTag=j;

else if (arr[j].equals(")")||arr[j].equals(">")||arr[j].equals(","))
{
outTag=j; break;
}

}
// With no closer left, the final pass spans to the end of the array.
if (outTag == 0) outTag=arr.length;
for (int j = inTag; j < outTag; j++)
{
	// The imaginary unit becomes a comps entry. A complex reference or a coefficient directly
	// before it gets a trailing "×" so parseCoeff later multiplies it in: "2", "i" becomes "2×",
	// "comp0", and then comps[0] = 2i.
	if (arr[j].equals("i"))
	{

		comps[compind++]=Complex.I;
		try
		{
		int op1=operand1(arr, j);
		if (arr[op1].contains(comp))
		arr[op1]+="×";
		else if (isCoeff(arr, op1))
		arr[op1]+="×";
		
		} catch (ArrayIndexOutOfBoundsException e) {}
			catch (NumberFormatException nfe) {}

		arr[j] = comp + (compind - 1);

	}
	
	// resolveConst is nonzero only for the named constants. The constant becomes a reals entry and
	// a coefficient before it is marked with "×", so "2π" ends as a single reals entry holding 2π
	// after parseCoeff.
	if (resolveConst(arr[j])!=0)
	{
		if (isCoeff(arr, j - 1))
			arr[j - 1] +="×";
				
		reals[dubind++] = resolveConst(arr[j]);
		arr[j] = real + (dubind - 1);
	}

    // User-defined constants become comps entries by name, with the same coefficient marking.
    try {
    for (UserDefined cons : UserDefined.consts)
    { 
        if (arr[j].equals(cons.getName()))
        {
            Complex cz = cons.getConstantValue();
            if (isCoeff(arr, j - 1)) arr[j-1]+="×";
            comps[compind++] = cz;
            arr[j] = comp + (compind - 1);
        }
	} } catch (NullPointerException npe){}

}

// Prefix functions take the nearest non-empty token to their right. A complex operand is replaced
// in its own comps slot; a real operand, read from reals or parsed as a literal, gets its result
// in a new reals slot and the operand token is renamed to it. The function token is then blanked.
for (int j=inTag; j < outTag; j++)
{
	if (arr[j].equals("sin"))
	{
		int op2=operand2(arr, j);
		if (arr[op2].contains(comp))
		comps[Integer.valueOf(arr[op2].replace(comp, ""))]=comps[Integer.valueOf(arr[op2].replace(comp, ""))].sin();
		else
		{
		reals[dubind++]=FastMath.sin(arr[op2].contains(real) ? reals[Integer.valueOf
		(arr[op2].replace(real, ""))] : Double.parseDouble(arr[op2]));
		arr[op2]=real + (dubind - 1);
		}
		arr[j]="";
	}
	if (arr[j].equals("sinh"))
	{
		int op2=operand2(arr, j);
		if (arr[op2].contains(comp))
		comps[Integer.valueOf(arr[op2].replace(comp, ""))]=comps[Integer.valueOf(arr[op2].replace(comp, ""))].sinh();
		else
		{
		reals[dubind++]=FastMath.sinh(arr[op2].contains(real) ? reals[Integer.valueOf
		(arr[op2].replace(real, ""))] : Double.parseDouble(arr[op2]));
		arr[op2]=real + (dubind - 1);
		}
		arr[j]="";
	}
	if (arr[j].equals("cos"))
	{
		int op2=operand2(arr, j);
		if (arr[op2].contains(comp))
		comps[Integer.valueOf(arr[op2].replace(comp, ""))]=comps[Integer.valueOf(arr[op2].replace(comp, ""))].cos();
		else
		{
		reals[dubind++]=FastMath.cos(arr[op2].contains(real) ? reals[Integer.valueOf
		(arr[op2].replace(real, ""))] : Double.parseDouble(arr[op2]));
		arr[op2]=real + (dubind - 1);
		}
		arr[j]="";
	}
	if (arr[j].equals("cosh"))
	{
		int op2=operand2(arr, j);
		if (arr[op2].contains(comp))
		comps[Integer.valueOf(arr[op2].replace(comp, ""))]=comps[Integer.valueOf(arr[op2].replace(comp, ""))].cosh();
		else
		{
		reals[dubind++]=FastMath.cosh(arr[op2].contains(real) ? reals[Integer.valueOf
		(arr[op2].replace(real, ""))] : Double.parseDouble(arr[op2]));
		arr[op2]=real + (dubind - 1);
		}
		arr[j]="";
	}
	if (arr[j].equals("tan"))
	{
		int op2=operand2(arr, j);
		if (arr[op2].contains(comp))
		comps[Integer.valueOf(arr[op2].replace(comp, ""))]=comps[Integer.valueOf(arr[op2].replace(comp, ""))].tan();
		else
		{
		reals[dubind++]=FastMath.tan(arr[op2].contains(real) ? reals[Integer.valueOf
		(arr[op2].replace(real, ""))] : Double.parseDouble(arr[op2]));
		arr[op2]=real + (dubind - 1);
		}
		arr[j]="";
	}
	if (arr[j].equals("tanh"))
	{
		int op2=operand2(arr, j);
		if (arr[op2].contains(comp))
		comps[Integer.valueOf(arr[op2].replace(comp, ""))]=comps[Integer.valueOf(arr[op2].replace(comp, ""))].tanh();
		else
		{
		reals[dubind++]=FastMath.tanh(arr[op2].contains(real) ? reals[Integer.valueOf
		(arr[op2].replace(real, ""))] : Double.parseDouble(arr[op2]));
		arr[op2]=real + (dubind - 1);
		}
		arr[j]="";
	}
	if (arr[j].equals("asin"))
	{
		int op2=operand2(arr, j);
		if (arr[op2].contains(comp))
		comps[Integer.valueOf(arr[op2].replace(comp, ""))]=comps[Integer.valueOf(arr[op2].replace(comp, ""))].asin();
		else
		{
		reals[dubind++]=FastMath.asin(arr[op2].contains(real) ? reals[Integer.valueOf
		(arr[op2].replace(real, ""))] : Double.parseDouble(arr[op2]));
        // outside [-1, 1] the result is complex
        if (Double.compare(reals[dubind - 1], Double.NaN) == 0)
        {
            comps[compind++] = new Complex(arr[op2].contains(real) ? reals[Integer.valueOf
            (arr[op2].replace(real, ""))] : Double.parseDouble(arr[op2])).asin();
            arr[op2] = comp + (compind - 1);
        }
		else arr[op2]=real + (dubind - 1);
		}
		arr[j]="";
	}
	if (arr[j].equals("acos"))
	{
		int op2=operand2(arr, j);
		if (arr[op2].contains(comp))
		comps[Integer.valueOf(arr[op2].replace(comp, ""))]=comps[Integer.valueOf(arr[op2].replace(comp, ""))].acos();
		else
		{
		reals[dubind++]=FastMath.acos(arr[op2].contains(real) ? reals[Integer.valueOf
		(arr[op2].replace(real, ""))] : Double.parseDouble(arr[op2]));
        // Double.compare counts NaN as equal to NaN, so this test catches a NaN result that ==
        // could never detect; the value is then recomputed as a complex arccosine and the reals
        // slot just filled stays unused. The asin branch above works the same way.
        if (Double.compare(reals[dubind - 1], Double.NaN) == 0)
        {
            comps[compind++] = new Complex(arr[op2].contains(real) ? reals[Integer.valueOf
            (arr[op2].replace(real, ""))] : Double.parseDouble(arr[op2])).acos();
            arr[op2] = comp + (compind - 1);
        }
        else arr[op2]=real + (dubind - 1);
		}
		arr[j]="";
	}
	if (arr[j].equals("atan"))
	{
		int op2=operand2(arr, j);
		if (arr[op2].contains(comp))
		comps[Integer.valueOf(arr[op2].replace(comp, ""))]=comps[Integer.valueOf(arr[op2].replace(comp, ""))].atan();
		else
		{
		reals[dubind++]=FastMath.atan(arr[op2].contains(real) ? reals[Integer.valueOf
		(arr[op2].replace(real, ""))] : Double.parseDouble(arr[op2]));
		arr[op2]=real + (dubind - 1);
		}
		arr[j]="";
	}
	if (arr[j].equals("asinh"))
	{
		int op2=operand2(arr, j);
		if (arr[op2].contains(comp))
		comps[Integer.valueOf(arr[op2].replace(comp, ""))]=ComplexMath.asinh
		(comps[Integer.valueOf(arr[op2].replace(comp, ""))]);
        else
		{
		reals[dubind++]=FastMath.asinh(arr[op2].contains(real) ? reals[Integer.valueOf
		(arr[op2].replace(real, ""))] : Double.parseDouble(arr[op2]));
        arr[op2]=real + (dubind - 1);
		}
		arr[j]="";
	}
	if (arr[j].equals("acosh"))
	{
		int op2=operand2(arr, j);
		if (arr[op2].contains(comp))
		comps[Integer.valueOf(arr[op2].replace(comp, ""))]=ComplexMath.acosh
		(comps[Integer.valueOf(arr[op2].replace(comp, ""))]);
		else
		{
		// acosh of a real operand is always computed as complex, so the result is a comps entry
		// even where it is real.
		comps[compind++]=ComplexMath.acosh
		(new Complex(arr[op2].contains(real) ? reals[Integer.valueOf
		(arr[op2].replace(real, ""))] : Double.parseDouble(arr[op2]),0));
        arr[op2]=comp + (compind - 1);
		}
		arr[j]="";
	}
	if (arr[j].equals("atanh"))
	{
		int op2=operand2(arr, j);
		if (arr[op2].contains(comp))
		comps[Integer.valueOf(arr[op2].replace(comp, ""))]=ComplexMath.atanh
		(comps[Integer.valueOf(arr[op2].replace(comp, ""))]);
		else
		{
		// As with acosh, a real operand always yields a comps entry.
		comps[compind++]=ComplexMath.atanh
		(new Complex(arr[op2].contains(real) ? reals[Integer.valueOf
		(arr[op2].replace(real, ""))] : Double.parseDouble(arr[op2])));
		arr[op2]=comp + (compind - 1);
		}
		arr[j]="";
	}
	if (arr[j].equals("abs"))
	{
		int op2=operand2(arr, j);
		// abs always yields a real: the modulus of a complex operand, the absolute value
		// otherwise.
		if (arr[op2].contains(comp))
		reals[dubind++]=comps[Integer.valueOf(arr[op2].replace(comp, ""))].abs();
		else
			reals[dubind++]=FastMath.abs(arr[op2].contains(real) ? reals[Integer.valueOf
			(arr[op2].replace(real, ""))] : Double.parseDouble(arr[op2]));
		arr[op2]=real + (dubind - 1);
		arr[j]="";
	}
	if (arr[j].equals("ln"))
	{
		int op2=operand2(arr, j); double d;
		if (arr[op2].contains(comp))
		comps[Integer.valueOf(arr[op2].replace(comp, ""))]=comps[Integer.valueOf(arr[op2].replace(comp, ""))].log();
		else		
		{
		if (arr[op2].contains(real))
		d=reals[Integer.valueOf(arr[op2].replace(real, ""))];
		else d=Double.parseDouble(arr[op2]);
        // A negative real has a complex logarithm, so ln(-1) yields a comps entry with imaginary
        // part π rather than NaN.
        if (d < 0)
        {
            comps[compind++] = new Complex(arr[op2].contains(real) ? reals[Integer.valueOf
            (arr[op2].replace(real, ""))] : Double.parseDouble(arr[op2])).log();
            arr[op2] = comp + (compind - 1);
        }
		else
	    {
		    reals[dubind++]=FastMath.log(d);
		    arr[op2]=real + (dubind - 1);
	    }
		}
		arr[j]="";
	}
	if (arr[j].equals("exp"))
	{
		int op2=operand2(arr, j);
		if (arr[op2].contains(comp))
		comps[Integer.valueOf(arr[op2].replace(comp, ""))]=comps[Integer.valueOf(arr[op2].replace(comp, ""))].exp();
		else
		{
		reals[dubind++]=FastMath.exp(arr[op2].contains(real) ? reals[Integer.valueOf
		(arr[op2].replace(real, ""))] : Double.parseDouble(arr[op2]));
		arr[op2]=real + (dubind - 1);
		}
		arr[j]="";
	}
	if (arr[j].equals("∑"))
	{
		// The left side is read outward: the nearest operand must be the running variable, the
		// next is op1 and the one after it op0. Both are floored and passed to ComplexMath.summa
		// as op0 then op1, with the packed body on the right, and one more token beyond op0 is
		// blanked too. The sum lands in comps.
		int op1,op0,op2;
		op1=operand1(arr, j);
		String vari=arr[op1];
		if (isVariable(vari))arr[op1]=""; else throw new RuntimeException("No variable provided");
		op1 = operand1(arr, op1);
		op0 = operand1(arr, op1);
		op2 = operand2(arr, j);
		// The packed body is tokenized again after removing any "quiterare" text, and handed on
		// together with the variable name, the current stores and their free indices.
		String[] body= compactExpressions(arrayalize(arr[op2].replace("quiterare", "")));
		comps [compind++] = ComplexMath.summa(body, FastMath
				.floor(arr[op0].contains(real) ? reals[Integer
				        .valueOf(arr[op0].replace(real, ""))] : Double
						.parseDouble(arr[op0])), FastMath
						.floor(arr[op1].contains(real) ? reals[Integer
								.valueOf(arr[op1].replace(real, ""))]
								: Double.parseDouble(arr[op1])),dubind,compind, reals, comps,vari,act);
		arr[j]=comp+(compind-1);
		arr[op0]="";
		arr[op1]="";
		arr[op2]="";
		arr[operand1(arr, op0)]="";
	}
	// Same operand layout as the summation above, with ComplexMath.product.
	if (arr[j].equals("Π"))
	{
		int op1,op0,op2;
		op1=operand1(arr, j);
		String vari=arr[op1];
		if (isVariable(vari))arr[op1]=""; else throw new RuntimeException("No variable provided");
		op1 = operand1(arr, op1);
		op0 = operand1(arr, op1);
		op2 = operand2(arr, j);
		String[] body= compactExpressions(arrayalize(arr[op2].replace("quiterare", "")));
		comps [compind++] = ComplexMath.product(body, FastMath
				.floor(arr[op0].contains(real) ? reals[Integer
				        .valueOf(arr[op0].replace(real, ""))] : Double
						.parseDouble(arr[op0])), FastMath
						.floor(arr[op1].contains(real) ? reals[Integer
								.valueOf(arr[op1].replace(real, ""))]
								: Double.parseDouble(arr[op1])),dubind,compind, reals, comps,vari,act);
		
		arr[j]=comp+(compind-1);
		arr[op0]="";
		arr[op1]="";
		arr[op2]="";
		arr[operand1(arr, op0)]="";
	}
	// Real operands use the commons-math Gamma function, complex ones ComplexMath.gamma.
	if (arr[j].equals("Γ"))
	{
		int op2=operand2(arr, j);
		if (arr[op2].contains(comp))
		comps[Integer.valueOf(arr[op2].replace(comp, ""))]=ComplexMath.gamma(comps[Integer.valueOf(arr[op2].replace(comp, ""))]);
		else
		{
		reals[dubind++]=Gamma.gamma(arr[op2].contains(real) ? reals[Integer.valueOf
		(arr[op2].replace(real, ""))] : Double.parseDouble(arr[op2]));
		arr[op2]=real + (dubind - 1);
		}
		arr[j]="";
	}
	// Takes two operands to its right, op2 then op3. When op3 is integral the integer-k overloads
	// of ComplexMath.binomialCoefficient are used, with both arguments as ints if op2 is integral
	// too; otherwise the fully complex overload. The result always lands in comps.
	if (arr[j].equals("bc"))
	{
		int op2 = operand2(arr, j);
		int op3 = operand2(arr, op2);
		Complex kc; int ki=0; boolean isKInt;
		if (arr[op3].contains(comp))
		{kc=comps[Integer.valueOf(arr[op3].replace(comp, ""))];isKInt=isInt(kc);if (isKInt)ki=(int) kc.getReal();}
        else {double dd;
		if (arr[op3].contains(real))
		dd=reals[Integer.valueOf(arr[op3].replace(real, ""))];
		else dd=Double.parseDouble(arr[op3]);
		kc=new Complex(dd);
        isKInt=isInt(dd);
        ki=(int)Math.floor(dd);
        }
		
		arr[op3]="";
		
		if (isKInt)
		{
			if (arr[op2].contains(comp))
			{
            Complex p=comps[Integer.valueOf(arr[op2].replace(comp, ""))];
            comps[Integer.valueOf(arr[op2].replace(comp, ""))] = isInt(p) ? new Complex(ComplexMath.binomialCoefficient
            ((int) p.getReal(), ki)) : ComplexMath.binomialCoefficient(p,ki);
			}
			else
			{
			double ddd;
			if (arr[op2].contains(real))
			ddd=reals[Integer.valueOf(arr[op2].replace(real, ""))];
			else ddd=Double.parseDouble(arr[op2]);
            comps[compind++] = isInt(ddd) ? new Complex(ComplexMath.binomialCoefficient
            ((int) ddd, ki)) : ComplexMath.binomialCoefficient(new Complex(ddd),ki);
			arr[op2] = comp + (compind - 1);
			}
		}
		else
		{
		if (arr[op2].contains(comp))
		comps[Integer.valueOf(arr[op2].replace(comp, ""))]=ComplexMath.binomialCoefficient(comps[Integer.valueOf(arr[op2].replace(comp, ""))],kc);
		else
		{
		comps[compind++]=ComplexMath.binomialCoefficient(new Complex(arr[op2].contains(real) ? reals[Integer.valueOf
		(arr[op2].replace(real, ""))] : Double.parseDouble(arr[op2])), kc);
		arr[op2] = comp + (compind - 1);
		}
		}
		arr[j]="";
	}
	// A complex operand must have a zero imaginary part; its real part goes through the real
	// log-gamma, so the result is real. triΓ below follows the same rule.
	if (arr[j].equals("lnΓ"))
	{
		int op2=operand2(arr, j);
		if (arr[op2].contains(comp))
		{
		Complex cz=comps[Integer.valueOf(arr[op2].replace(comp, ""))];
        if (Double.compare(cz.getImaginary(), 0) != 0)
            throw new OutOfDomainException();
        reals[dubind++] = Gamma.logGamma(cz.getReal());
        arr[op2]=real + (dubind - 1);
		}
		else
		{
		reals[dubind++]=Gamma.logGamma(arr[op2].contains(real) ? reals[Integer.valueOf
		(arr[op2].replace(real, ""))] : Double.parseDouble(arr[op2]));
		arr[op2]=real + (dubind - 1);
		}
		arr[j]="";
	}
	if (arr[j].equals("diΓ"))
	{
		int op2=operand2(arr, j);
		if (arr[op2].contains(comp))
		comps[Integer.valueOf(arr[op2].replace(comp, ""))]=ComplexMath.digamma(comps[Integer.valueOf(arr[op2].replace(comp, ""))]);
		else
		{
		reals[dubind++]=Gamma.digamma(arr[op2].contains(real) ? reals[Integer.valueOf
		(arr[op2].replace(real, ""))] : Double.parseDouble(arr[op2]));
		arr[op2]=real + (dubind - 1);
		}
		arr[j]="";
	}
	if (arr[j].equals("triΓ"))
	{
		int op2 = operand2(arr, j);
		if (arr[op2].contains(comp))
		{
		Complex cz= comps[Integer.valueOf(arr[op2].replace(comp, ""))];
        if (Double.compare(cz.getImaginary(), 0) != 0)
            throw new OutOfDomainException();
        reals[dubind++] = Gamma.trigamma(cz.getReal());
        arr[op2]=real + (dubind - 1);
		}
		else
		{
		reals[dubind++]=Gamma.trigamma(arr[op2].contains(real) ? reals[Integer.valueOf
		(arr[op2].replace(real, ""))] : Double.parseDouble(arr[op2]));
		arr[op2]=real + (dubind - 1);
		}
		arr[j]="";
	}
	// floor of a complex value works on each part separately, so 1.5 - 0.5i becomes 1 - 1i; ceil
	// below does the same.
	if (arr[j].equals("floor"))
	{
		int op2 = operand2(arr, j);
		if (arr[op2].contains(comp))
		comps[Integer.valueOf(arr[op2].replace(comp, ""))]=new Complex
                    (FastMath.floor(comps[Integer.valueOf(arr[op2].replace(comp, ""))].getReal()),
                            FastMath.floor(comps[Integer.valueOf(arr[op2].replace(comp, ""))].getImaginary()));
		else
		{
		reals[dubind++]=FastMath.floor(arr[op2].contains(real) ? reals[Integer.valueOf
		(arr[op2].replace(real, ""))] : Double.parseDouble(arr[op2]));
		arr[op2]=real + (dubind - 1);
		}
		arr[j]="";
	}
	if (arr[j].equals("ceil"))
	{
		int op2 = operand2(arr, j);
		if (arr[op2].contains(comp))
		comps[Integer.valueOf(arr[op2].replace(comp, ""))]=new Complex
		(FastMath.ceil(comps[Integer.valueOf(arr[op2].replace(comp, ""))].getReal()),
		FastMath.ceil(comps[Integer.valueOf(arr[op2].replace(comp, ""))].getImaginary()));
		else
		{
		reals[dubind++]=FastMath.ceil(arr[op2].contains(real) ? reals[Integer.valueOf
		(arr[op2].replace(real, ""))] : Double.parseDouble(arr[op2]));
		arr[op2]=real + (dubind - 1);
		}
		arr[j]="";
	}
	// arg of a real operand is the argument of x + 0i: 0 for positive x and π for negative x.
	if (arr[j].equals("arg"))
	{
		int op2=operand2(arr, j);
		if (arr[op2].contains(comp))
		reals[dubind++]=comps[Integer.valueOf(arr[op2].replace(comp, ""))].getArgument();
	    else
		reals[dubind++]=new Complex(arr[op2].contains(real) ? reals[Integer.valueOf(arr[op2].replace(real, ""))]
		  : Double.parseDouble(arr[op2]),0).getArgument();
		arr[op2]=real + (dubind - 1);
		arr[j] = "";
	}
	// Only a complex operand is converted; a real operand token is left as it was.
	if (arr[j].equals("Re"))
	{
		int op2=operand2(arr, j);
		if (arr[op2].contains(comp))
		{
		reals[dubind++]=comps[Integer.valueOf(arr[op2].replace(comp, ""))].getReal();
		arr[op2]=real + (dubind - 1);
		}
		arr[j]="";
	}
	// A real operand has imaginary part 0.
	if (arr[j].equals("Im"))
	{
		int op2=operand2(arr, j);
		if (arr[op2].contains(comp))
		reals[dubind++]=comps[Integer.valueOf(arr[op2].replace(comp, ""))].getImaginary();
		else reals[dubind++]=0;
		arr[op2]=real + (dubind - 1);
		arr[j]="";
	}
	// Degree and radian conversion accept a complex operand only when its imaginary part is zero;
	// toDeg below does the same.
	if (arr[j].equals("toRad"))
	{
		int op2=operand2(arr, j);
		if (arr[op2].contains(comp))
		{
		Complex cp;
        cp = comps[Integer.valueOf(arr[op2].replace(comp, ""))];
        if (cp.getImaginary() != 0)
            throw new OutOfDomainException();
        reals[dubind++]=Math.toRadians(cp.getReal());
		}
		else
		reals[dubind++]=Math.toRadians(arr[op2].contains(real) ? reals[Integer.valueOf
		(arr[op2].replace(real, ""))] : Double.parseDouble(arr[op2]));
		arr[op2]=real + (dubind - 1);
		arr[j]="";
	}
	if (arr[j].equals("toDeg"))
	{
		int op2=operand2(arr, j);
		if (arr[op2].contains(comp))
		{
		Complex cp;
        cp = comps[Integer.valueOf(arr[op2].replace(comp, ""))];
        if (cp.getImaginary() != 0)
            throw new OutOfDomainException();
        reals[dubind++]=Math.toDegrees(cp.getReal());
		}
		else
		reals[dubind++]=Math.toDegrees(arr[op2].contains(real) ? reals[Integer.valueOf
		(arr[op2].replace(real, ""))] : Double.parseDouble(arr[op2]));
		arr[op2]=real + (dubind - 1);
		arr[j]="";
	}
	// sign of a nonzero complex value is z divided by its modulus, a point on the unit circle;
	// zero stays zero.
	if (arr[j].equals("sign"))
	{
		int op2=operand2(arr, j);
		if (arr[op2].contains(comp))
		{
		Complex cp; 
		cp=comps[Integer.valueOf(arr[op2].replace(comp, ""))];
		if (cp.equals(Complex.ZERO))
		comps[compind++]=Complex.ZERO;
		else
		comps[compind++]=cp.divide(cp.abs());
		arr[op2]=comp + (compind - 1);
		}
		else
		{
		reals[dubind++]=Math.signum(arr[op2].contains(real) ? reals[Integer.valueOf
		(arr[op2].replace(real, ""))] : Double.parseDouble(arr[op2]));
		arr[op2]=real + (dubind - 1);
		}
		arr[j]="";
	}
	// rand takes no operand and replaces its own token with a new reals entry.
	if (arr[j].equals("rand"))
	{
		reals[dubind++]=Math.random();
		arr[j]=real + (dubind - 1);
	}
	// Takes two operands to its right and calls FastMath.log(base, x) with the first as base, so
	// "log(2,8)" gives 3. Complex operands must have zero imaginary parts; the result replaces the
	// first operand and the second is blanked.
	if (arr[j].equals("log"))
	{
		int op2,op3; double d;
		op2=operand2(arr, j);op3=operand2(arr, op2);
		if (arr[op2].contains(comp))
			{Complex cp = comps[Integer.valueOf(arr[op2].replace(comp, ""))];
			if (cp.getImaginary() != 0)
                throw new OutOfDomainException();
            d=cp.getReal();
			}
			else
			if (arr[op2].contains(real))
			d=reals[Integer.valueOf(arr[op2].replace(real, ""))];
			else d=Double.parseDouble(arr[op2]);
		if (arr[op3].contains(comp))
		{Complex cp=comps[Integer.valueOf(arr[op3].replace(comp, ""))];
		if (cp.getImaginary() != 0)
            throw new OutOfDomainException();
        reals[dubind++]=FastMath.log(d, cp.getReal());
		}
		else
		reals[dubind++]=FastMath.log(d, arr[op3].contains(real) ? reals[Integer.valueOf
		(arr[op3].replace(real, ""))] : Double.parseDouble(arr[op3]));
		
		arr[op2]=real + (dubind - 1);
		arr[op3]="";
		arr[j]="";
	}
	try {
    // The declared form and the body are tokenized. $ placeholders left of the name in declared
    // are matched, walking outward, with values left of the name in arr; those to the right are
    // matched with values to its right. Each body occurrence is replaced by a
    // //_//-wrapped "comp<k>" or "real<k>" that refers to co or re.
    for (UserDefined func : UserDefined.funcs)
    { 
   
       if (arr[j].equals(func.getName()))
       {String[] declared=arrayalize(func.getFunctionsFullName());
       String[] body=arrayalize(func.getExpression());
       int count1 = 0, count2 = 0, rcount = 0, ccount = 0;
       // Argument buffers hold as many values as row 1 of predef_func has entries; complex
       // arguments go to co and real ones to re, each in the order found.
       Complex[] co = new Complex[predef_func[1].length];
       double[] re =  new double[predef_func[1].length];
       // substitute the arguments before the function name for its $ placeholders
       if (func.getNumberOfAuxVariables() != 0)
    	   outer:
    	   for (int i = 0; i < declared.length; i++)
    		   if (declared[i].equals(func.getName()))
    		   {
    			  int bef = i;  count1=1;
    			  for (;;)
    			  {
    				  try
    				  {
					bef=operand1(declared, bef);   
    				  }
    				  catch (ArrayIndexOutOfBoundsException e) { break outer;}
    				  if (declared[bef].contains("$"))
    				  {
    				  // count1 started at 1, so the argument for this placeholder is taken count1
    				  // - 1 non-empty tokens to the left of j in arr.
    				  count1++;
    				  int argIndex=j;
    				  for (int k=0;k<count1-1;k++)
    				  argIndex=operand1(arr,argIndex);
    				  boolean isComplex=true;
    				  if (arr[argIndex].contains(comp))
    	    		  {co[ccount++]=comps[Integer.valueOf(arr[argIndex].replace(comp, ""))];
    	    		  }
    	    		  else {re[rcount++]=arr[argIndex].contains(real) ? reals[Integer.valueOf
    	    	    		  (arr[argIndex].replace(real, ""))] : Double.parseDouble(arr[argIndex]);
    	    		  isComplex=false;
    	    		  }
    				  for (int k=0;k<body.length;k++)
    				  if (declared[bef].equals(body[k]))
    				  body[k] = "//_//" + (isComplex ? comp + (ccount - 1) : real + (rcount - 1)) + "//_//";
    				  }
    			  }
    		   }
       // substitute the arguments after the function name for its $ placeholders
       if (func.getNumberOfNormalVariables() != 0)
    	   outer:
    	   for (int i = 0; i < declared.length; i++)
    		   if (declared[i].equals(func.getName()))
    		   {
    			  // count2 counts placeholders right of the name in the same way, and the argument
    			  // is taken count2 - 1 non-empty tokens to the right of j.
    			  int bef = i;  count2=1;
    			  for (;;)
    			  {
    				  try
    				  {
    				  bef=operand2(declared, bef);
    				  }
    				  catch (ArrayIndexOutOfBoundsException e) { break outer;}
    				  if (declared[bef].contains("$"))
    				  {
    				  count2++;
    				  int argIndex=j;
    				  for (int k=0;k<count2-1;k++)
    				  argIndex=operand2(arr,argIndex);
    				  boolean isComplex=true;
    				  if (arr[argIndex].contains(comp))
    	    		  {co[ccount++]=comps[Integer.valueOf(arr[argIndex].replace(comp, ""))];
    	    		  
    	    		  }
    	    		  else {re[rcount++]=arr[argIndex].contains(real) ? reals[Integer.valueOf
    	    	    		  (arr[argIndex].replace(real, ""))] : Double.parseDouble(arr[argIndex]);
    	    		  isComplex=false;
    	    		  }
    				  for (int k=0;k<body.length;k++)
    				  if (declared[bef].equals(body[k]))
    				  body[k] = "//_//" + (isComplex ? comp + (ccount - 1) : real + (rcount - 1)) + "//_//";
    				  
    				  }
    			  }
    		   }
        Complex cz = null;
        int cpind=0;
        int reind=0;
        // The nested stores hold the arguments at the front, so the references written into the
        // body match them, followed by room for the body's own results.
        double[] dbl = new double[body.length + rcount];
        Complex[] cps = new Complex[(body.length / 2) + ccount];
        // co is copied up to its first unused slot.
        for (int k = 0; co[k] != null; k++)
            cps[cpind++] = co[k];
        for (int k = 0; k < rcount; k++)
            dbl[reind++] = re[k];
        // The nested calculation gets its own arrays, with reind and cpind pointing past the
        // arguments, and runs on its own thread. A failure there is rethrown here, and a cancel
        // there cancels this calculation too.
        Calculation cal = new Calculation (compactExpressions(body), reind, cpind, dbl, cps, act);
        Thread t=new Thread(cal); 
        t.start();
        boolean rejoin = true;
        // The join is repeated when this thread is interrupted, and also when the nested
        // calculation shows none of the three outcomes, because isWaiting is always false.
        while (rejoin)
        {
            rejoin=false;
        
        try { t.join(); } catch (InterruptedException e) { rejoin=true; continue; }
        if (cal.isSucceeded())
            cz=cal.getResult();
        else if (cal.isFailed())
            throw cal.getException();
        else if (cal.isCancelled())
        { isCancelled = true; return; }
        else if (!cal.isWaiting())
            rejoin=true;
        }
        // Blank the tokens consumed as arguments: count1 - 1 to the left and count2 - 1 to the
        // right.
        int op1 = j;
        int op2 = j;
        for (int k = 0; k < count1 - 1; k++)
        {
        	op1=operand1 (arr, op1);
        	arr[op1] = "";
        }
        for (int k = 0; k < count2 - 1; k++)
        {
        	op2=operand2(arr, op2);
        	arr[op2] = "";
        }
        comps[compind++] = cz;
        // The result goes into the empty slot right after the name when there is one, with the
        // name blanked; otherwise it replaces the name token.
        if (arr[j + 1].equals(""))
        {
        	arr[j + 1] = comp + (compind - 1);
        	arr[j] = "";

        }
        else 
        	arr[j] = comp + (compind - 1);
        	
        	
       }
       }
       } catch (NullPointerException e) {}
       
    
	}

// op1 and op0 are the two nearest non-empty tokens to the left; with fewer than two, nthRoot is
// false. Unless one of the two marked forms below matches, a plain square root of the right
// operand follows.
for (int jjj = inTag;jjj<outTag;jjj++)
	if (arr[jjj].equals("√"))
	{
	int op1=0, op2, op00=0;
    int op0=0;
    boolean indexed = true;
	boolean nthRoot = true;
    
	op2=operand2(arr, jjj);

	try
	{
    op1 = operand1(arr, jjj);
    op0 = operand1(arr, op1);
	}
	catch (ArrayIndexOutOfBoundsException e)
	{
	nthRoot = false;
	}
	
	// A leading "+" after the root sign is dropped.
	if (arr[op2].equals("+"))
	{
	arr[op2]="";op2=operand2(arr, op2);
	}
	
	boolean isMinusSign = false;
	
	if (nthRoot)
	{
	// Form "<n>√x": closing its group left "<<" before n. All n roots of x are offered in a dialog
	// and the calculating thread waits for the choice; "<3>√8" lists the three cube roots of 8.
	if (arr[op0].equals("<<"))
		{
		arr[op0]="";
		// The degree is truncated to an int, so 2.9 gives a square root.
		int rootdeg = (int) (arr[op1].contains(real) ? reals[Integer.valueOf(arr[op1].replace(real, ""))] :
			Double.parseDouble(arr[op1]));
		arr[op1]="";
		

	    if (arr[op2].equals("-")){arr[op2]="";op2=operand2(arr, op2);isMinusSign = true;}
        
        Complex co;
		if (arr[op2].contains(comp))
		co=comps[Integer.valueOf(arr[op2].replace(comp, ""))];
		else  co = Complex.valueOf(arr[op2].contains(real) ? reals[Integer.valueOf
		(arr[op2].replace(real, ""))] : Double.valueOf(arr[op2]));
		if (isMinusSign) co = co.negate();
		List<Complex> l = co.nthRoot(rootdeg);
		Complex[] cs= new Complex[l.size()];
		for (int k = 0; k < cs.length; k++) cs[k] = l.get(k);
		// the dialog callbacks find this thread by name and interrupt it
		Thread.currentThread().setName("calcThread");
		
		String[] items=new String[cs.length];
		for (int k = 0; k < cs.length; k++)
		{
		// Each item is the label constructText builds from the root's real and imaginary parts.
		items[k] = act.constructText(Double.toString(cs[k].getReal()),
				Double.toString(cs[k].getImaginary())).toString();
		}
        // The callbacks find the waiting calculation by its thread name. They store the chosen
        // root index, or "cancelled", in that name and then interrupt the thread. Every thread still
        // named "calcThread" receives the choice.
        RootDialog dial = act.getRootDialog(items, new RootDialog.Interface() {
            @Override
            public void onChoose(int which) {
                Thread[] ths = new Thread[Thread.activeCount()];
                Thread.enumerate(ths);
                for (Thread t : ths)
                    if (t != null && t.getName().equals("calcThread")) {
                        t.setName(which + "");
                        t.interrupt();
                    }
            }

            @Override
            public void onCancel() {
                Thread[] ths = new Thread[Thread.activeCount()];
                Thread.enumerate(ths);
                for (Thread t : ths)
                    if (t != null && t.getName().equals("calcThread")) {
                        t.setName("cancelled");
                        t.interrupt();
                    }
            }
        });
        // The flag is cleared before show and set afterwards; if the wait loop finds it cleared
        // after a sleep, it takes the root at index 1.
        isRootDiaShowing = false;
        dial.show();
        isRootDiaShowing = true;
        int which; Thread cur;
 
        // wait until the user picks a root; the choice arrives as the thread name
        for (;;)
        {
            try {
                // Poll every three seconds; an interrupt from a dialog callback wakes the thread
                // sooner.
                Thread.sleep(3000);
                if (!isRootDiaShowing) { which=1;break;}
            }
            catch (InterruptedException ok)
            {
                cur = Thread.currentThread();
                // An interrupt while the name is still "calcThread" carries no choice, so waiting
                // continues.
                if (cur.getName().equals("calcThread"))
                    continue;
                if (cur.getName().equals("cancelled")) {
                    isCancelled = true;
                    return;
                }
                // The callback left the chosen index in the thread name.
                which = Integer.parseInt(cur.getName());
                break;
            }

        }

		// The chosen root becomes a comps entry in the operand's slot, and the sign token is
		// blanked.
		comps[compind++]=cs[which];
		arr[jjj]="";
		arr[op2]=comp + (compind - 1);
		continue;
		} 

	// Indexed form such as "<2,3>√8": the comma splits the bracket into two groups, leaving "<<",
	// 2, 3 before the sign, so op00 is "<<", op0 the index 2 and op1 the degree 3, and the second
	// cube root of 8 is taken without a dialog.
	try
	{
	op00 = operand1(arr, op0);
	if (!arr[op00].equals("<<")) indexed = false;
	}
	catch (ArrayIndexOutOfBoundsException e)
	{
	indexed = false;
	}

	if (indexed)
	{

	arr[op00]="";
	int rootdeg=(int)(arr[op1].contains(real) ? reals[Integer.valueOf(arr[op1].replace(real, ""))] : 
                Double.parseDouble(arr[op1]));
	arr[op1]="";
	

    if (arr[op2].equals("-")){arr[op2]="";op2=operand2(arr, op2);isMinusSign = true;}
    
    Complex co;
	if (arr[op2].contains(comp))
	co=comps[Integer.valueOf(arr[op2].replace(comp, ""))];
	else  co = Complex.valueOf(arr[op2].contains(real) ? reals[Integer.valueOf
	(arr[op2].replace(real, ""))] : Double.valueOf(arr[op2]));
	if (isMinusSign) co = co.negate();
	List<Complex> l = co.nthRoot(rootdeg);
	int which = (int)(arr[op0].contains(real) ? reals[Integer.valueOf(arr[op0].replace(real, ""))] : 
        Double.parseDouble(arr[op0]));
	// which counts from 1, so 2 selects l.get(1).
	comps[compind++] = l.get(which - 1);
	arr[op0] = "";
	arr[op2] = "";
	arr[jjj] = comp + (compind - 1);
	continue;
	} 
	
	}
	
	// A "-" between the sign and its operand is consumed and recorded in isMinusSign.
	if (arr[op2].equals("-"))
	{
	arr[op2]="";
	op2=operand2(arr,op2);
	isMinusSign = true;
	}
		

	
	if (arr[op2].contains(comp))
	comps[Integer.valueOf(arr[op2].replace(comp, ""))] = isMinusSign ? comps[Integer.valueOf(arr[op2]
	  .replace(comp, ""))].sqrt().negate() : comps[Integer.valueOf(arr[op2]
	  .replace(comp, ""))].sqrt();	
	else
	{
	double d; 
	
	if (arr[op2].contains(real))
	d=reals[Integer.valueOf(arr[op2].replace(real, ""))];
	else d=Double.parseDouble(arr[op2]);
	
	if (isMinusSign) d = -d;
	
    // A negative real has the root i·sqrt(|d|), so √-4 becomes the comps entry 2i; other values
    // stay real.
    if (d < 0)
    {
    	comps[compind++] = new Complex(0, Math.sqrt(Math.abs(d)));
    	arr[op2] = comp + (compind - 1);
    }
        
    else
    {
    	reals[dubind++] = Math.sqrt(d);
    	arr[op2]=real + (dubind - 1);
    }
	}
	

	arr[jjj]="";
	}
// Powers run left to right within the group, so 2^3^2 gives (2^3)^2 = 64: the first "^" leaves
// "real0" = 8, which becomes the left operand of the second.
for (int jjj = inTag; jjj<outTag; jjj++)
	if (arr[jjj].equals("^"))
	{
		int op1,op2;
		op1= operand1(arr, jjj); op2 = operand2(arr, jjj);
		
		if (arr[op1].contains(comp))
		{
		if (arr[op2].contains(comp))
		{
			comps[compind++]=comps[Integer.valueOf(arr[op1].replace(comp, ""))].pow
		(comps[Integer.valueOf(arr[op2].replace(comp, ""))]);
			arr[jjj]=comp + (compind - 1);
		}
		else
		{
			// The exponent may carry signs: for "2^-3" the right side reads "-", "3", and
			// getSignedDouble returns -3 while blanking both tokens.
			double pow = getSignedDouble(arr, op2);
		Complex cz = comps[Integer.valueOf(arr[op1].replace(comp, ""))];
		
		// integer powers of i cycle with period 4
		if (pow == Math.floor(pow) && Complex.equals(cz, Complex.I))
		{
		// Adding 4 before the final modulo maps negative exponents into 0..3 too, so i^7 and i^-1
		// both land on case 3 and give -i, the conjugate of i.
		switch (((int)(pow % 4) + 4) % 4)
		{
		case 0: reals[dubind++] = 1; arr[jjj] = real + (dubind - 1);break;
		case 1: comps[compind++] = Complex.I; arr[jjj] = comp + (compind - 1);break;
		case 2: reals[dubind++] = -1; arr[jjj] = real + (dubind - 1);break;
		case 3: comps[compind++] = Complex.I.conjugate(); arr[jjj] = comp + (compind - 1);break;
		}
		}
		else
        {
            comps[compind++] = cz.pow(pow);
            arr[jjj] = comp + (compind - 1);
        }
	}
	}

		else if (arr[op2].contains(comp))
	{
        // A real base with a complex exponent is raised as the complex number base + 0i.
        comps[compind++] = new Complex(arr[op1].contains(real) ? reals[Integer.valueOf(arr[op1].replace(real, ""))] :
                Double.parseDouble(arr[op1]), 0).pow(comps[Integer.valueOf(arr[op2].replace(comp, ""))]);
		arr[jjj] = comp+(compind - 1);
	}
		else
		{			
	   double d;
       if (arr[op1].contains(real))
			d=reals[Integer.valueOf(arr[op1].replace(real, ""))];
       else d=Double.parseDouble(arr[op1]);
        double d2 = getSignedDouble(arr, op2);
        // A negative base with a non-integer exponent has no real power and is computed as
        // complex: (-4)^0.5 gives a comps entry close to 2i.
        if (d < 0 && d2 != Math.floor(d2))  {	
           	comps[compind++] = new Complex(d).pow(d2);	
     			arr[jjj] = comp+(compind - 1);}
        else
        {
            reals[dubind++] = Math.pow(d, d2);
            arr[jjj] = real + (dubind - 1);

        }

		}
		arr[op1] = "";
		arr[op2] = "";
	}
for (int jjj = inTag; jjj<outTag; jjj++)
{
	// Postfix "*" conjugates a complex operand into a new comps entry; a plain literal is only
	// moved into reals, since a real is its own conjugate.
	if (arr[jjj].equals("*"))
	{
		int op1;
		op1= operand1(arr, jjj);
		if (arr[op1].contains(comp))
		{
		comps[compind++] = comps[Integer.valueOf(arr[op1].replace(comp, ""))].conjugate();
		arr[op1] = comp + (compind - 1);
		}
		else if (!arr[op1].contains(real))
		{	
			reals[dubind++] = Double.parseDouble(arr[op1]);
			arr[op1]=real + (dubind - 1);
		}

		arr[jjj]="";
	}
	// Postfix "!" passes the operand's real value to ComplexMath.factor; a complex operand needs a
	// zero imaginary part.
	if (arr[jjj].equals("!"))
	{
		int op1;
		op1= operand1(arr, jjj);
		
		if (arr[op1].contains(comp))
		{Complex cp;
		cp=comps[Integer.valueOf(arr[op1].replace(comp, ""))];
		if (cp.getImaginary() != 0)
            throw new OutOfDomainException();
        reals[dubind++] = ComplexMath.factor(cp.getReal());
		}
		else
		reals[dubind++] = ComplexMath.factor((arr[op1].contains(real)) ? reals[Integer.valueOf(arr[op1].replace(real, ""))] :
			Double.parseDouble(arr[op1]));
		arr[op1]=real + (dubind - 1);
		arr[jjj]="";
	}
	// Postfix "°" reads degrees, optionally followed by minutes and seconds each closed by another
	// "°", and stores the total in radians. Example: "30°15°36°" gives 30 + 15/60 + 36/3600 =
	// 30.26 degrees, and every following token it used is blanked.
	if (arr[jjj].equals("°"))
	{
		int op1;
		op1= operand1(arr, jjj);
		double deg;
		if (arr[op1].contains(comp))
		{
		if (comps[Integer.valueOf(arr[op1].replace(comp, ""))].getImaginary() != 0)
            throw new OutOfDomainException();
        deg = comps[Integer.valueOf(arr[op1].replace(comp, ""))].getReal();
		}
		else if (arr[op1].contains(real))
			deg = reals[Integer.valueOf(arr[op1].replace(real, ""))];
		else
			deg = Double.parseDouble(arr[op1]);
		// optional minutes and seconds following the degrees
		try
		{
		int op2=operand2(arr, jjj);
		
		if (arr[op2].contains(comp))
		{
		if (comps[Integer.valueOf(arr[op2].replace(comp, ""))].getImaginary() != 0)
            throw new OutOfDomainException();
        // 0.016666666666666666 is 1/60 and 0.0002777777777777778 below is 1/3600, the minute and
        // second fractions of a degree.
        deg += 0.016666666666666666 * comps[Integer.valueOf(arr[op2].replace(comp, ""))].getReal();
		}
		else deg += 0.016666666666666666 * ((arr[op2].contains(real)) ?
				reals[Integer.valueOf(arr[op2].replace(real, ""))] : Double.parseDouble(arr[op2]));
		arr[op2]="";
		int op3=operand2(arr, op2);
		
		if (arr[op3].equals("°"))
		{
		arr[op3]="";
		op2=operand2(arr,op3);
		
		if (arr[op2].contains(comp))
		{
		if (comps[Integer.valueOf(arr[op2].replace(comp, ""))].getImaginary() != 0)
            throw new OutOfDomainException();
        deg += 0.0002777777777777778 *
               comps[Integer.valueOf
               (arr[op2].replace(comp, ""))].getReal();
		}
		else deg += 0.0002777777777777778 * ((arr[op2].contains(real)) ?
				reals[Integer.valueOf(arr[op2].replace(real, ""))] : Double.parseDouble(arr[op2]));
		
		arr[op2]="";
		op3=operand2(arr,op2);
		
		if (arr[op3].equals("°"))
			arr[op3]="";
		
		}
		}
		catch(ArrayIndexOutOfBoundsException e){}catch(NumberFormatException e){}
		
		// If operand2 runs off the end, or the next token is not a number such as a "+", the
		// exception is swallowed and deg keeps what was summed so far.
		reals[dubind++] = Math.toRadians(deg);
		arr[op1] = real + (dubind - 1);
		arr[jjj] = "";
	}
}
// Unary signs are settled on the blanks between tokens before coefficients and binary operators:
// in "3×-2" the blank after "×" negates 2 into a new reals entry that "×" then multiplies by 3.
for (int jjj = inTag;jjj<outTag;jjj++)
	if (arr[jjj].equals("")) resolveSign(arr, jjj);
// Tokens carrying a "×" marker are multiplied into the operand after them before the binary
// operators run.
for (int jjj = inTag; jjj<outTag; jjj++)
	if (arr[jjj].contains("×") && !arr[jjj].equals("×")) parseCoeff(arr, jjj);
// Multiplication, both division signs, mod and implicit multiplication share one left-to-right
// loop and so one precedence: "8/2×4" gives (8/2)×4 = 16.
for (int jjj = inTag; jjj<outTag; jjj++)
{
	if (arr[jjj].equals("×"))
	{
		int op1,op2;
		op1= operand1(arr, jjj); op2=operand2(arr,jjj);
		
		if (arr[op1].contains(comp))
		{
		if (arr[op2].contains(comp))
			comps[compind++] = comps[Integer.valueOf(arr[op1].replace(comp, ""))].multiply
			(comps[Integer.valueOf(arr[op2].replace(comp, ""))]);
		else
			comps[compind++] = comps[Integer.valueOf(arr[op1].replace(comp, ""))].multiply(
					arr[op2].contains(real) ? reals[Integer.valueOf(arr[op2].replace(real, ""))] :
		            Double.parseDouble(arr[op2]));
		arr[jjj] = comp + (compind - 1);
		}
		else if (arr[op2].contains(comp))
		{
		comps[compind++] = new Complex(arr[op1].contains(real) ? reals[Integer.valueOf(arr[op1].replace(real, ""))] :
		          Double.parseDouble(arr[op1]),0).multiply
		          (comps[Integer.valueOf(arr[op2].replace(comp, ""))]);
		arr[jjj] = comp + (compind - 1);
		}
		else
		{
			reals[dubind++] = (arr[op1].contains(real) ? reals[Integer.valueOf(arr[op1].replace(real, ""))] :
                Double.parseDouble(arr[op1]))
		            *   (arr[op2].contains(real) ? reals[Integer.valueOf(arr[op2].replace(real, ""))] :
		               Double.parseDouble(arr[op2]));
			arr[jjj]=real + (dubind - 1);
		}
		arr[op1]="";
		arr[op2]="";
	}
	if ((arr[jjj].equals("÷") || (arr[jjj].equals("/"))))
	{
		int op1,op2;
		op1= operand1(arr, jjj); op2=operand2(arr,jjj);
		if (arr[op1].contains(comp))
		{
		if (arr[op2].contains(comp))
			comps[compind++] = comps[Integer.valueOf(arr[op1].replace(comp, ""))].divide
			(comps[Integer.valueOf(arr[op2].replace(comp, ""))]);
		else
			comps[compind++] = comps[Integer.valueOf(arr[op1].replace(comp, ""))].divide(
					arr[op2].contains(real) ? reals[Integer.valueOf(arr[op2].replace(real, ""))] :
		            Double.parseDouble(arr[op2]));
			arr[jjj] = comp+(compind - 1);
		}
		else if (arr[op2].contains(comp))
		{
		comps[compind++] = new Complex(arr[op1].contains(real) ? reals[Integer.valueOf(arr[op1].replace(real, ""))] :
		          Double.parseDouble(arr[op1]),0).divide
		          (comps[Integer.valueOf(arr[op2].replace(comp, ""))]);
			arr[jjj] = comp+(compind - 1);
		}
		else
		{
			reals[dubind++] = (arr[op1].contains(real) ? reals[Integer.valueOf(arr[op1].replace(real, ""))] :
            Double.parseDouble(arr[op1]))
		            /   (arr[op2].contains(real) ? reals[Integer.valueOf(arr[op2].replace(real, ""))] :
		               Double.parseDouble(arr[op2]));
			arr[jjj] = real + (dubind - 1);
		}
		arr[op1]="";
		arr[op2]="";
	}
	// Operands are read as reals and Java's remainder keeps the sign of the dividend, so -7 mod 3
	// gives -1.
	if (arr[jjj].equals("mod"))
	{
		int op1,op2;
		op1= operand1(arr, jjj); op2=operand2(arr,jjj);
		
	
			reals[dubind++] = (arr[op1].contains(real) ? reals[Integer.valueOf(arr[op1].replace(real, ""))] :
                Double.parseDouble(arr[op1]))
		            %  (arr[op2].contains(real) ? reals[Integer.valueOf(arr[op2].replace(real, ""))] :
		               Double.parseDouble(arr[op2]));
			arr[jjj] = real + (dubind - 1);
		
		arr[op1]="";
		arr[op2]="";
	}
	// two adjacent operands without an operator are multiplied
	if (arr[jjj].equals(""))
	{
        int op1, op2;
        try{
            op2 = operand2(arr, jjj);
            op1 = operand1(arr, jjj);
        }
        catch(ArrayIndexOutOfBoundsException e){continue;}
        // This check accepts numbers and reference tokens, whose remainder after the prefix is the
        // index, but rejects operators, so a blank next to an operator is skipped.
        try{
            Double.parseDouble(arr[op1].replace(comp, "").replace(real, ""));
            Double.parseDouble(arr[op2].replace(comp, "").replace(real, ""));
        }
        catch(NumberFormatException nfe){continue;}
		
		if (arr[op1].contains(comp))
		{
		if (arr[op2].contains(comp))
			comps[compind++] = comps[Integer.valueOf(arr[op1].replace(comp, ""))].multiply
			(comps[Integer.valueOf(arr[op2].replace(comp, ""))]);
		else
			comps[compind++] = comps[Integer.valueOf(arr[op1].replace(comp, ""))].multiply(
					arr[op2].contains(real) ? reals[Integer.valueOf(arr[op2].replace(real, ""))] :
		            Double.parseDouble(arr[op2]));
		arr[jjj] = comp + (compind - 1);
		}
		else if (arr[op2].contains(comp))
		{
		comps[compind++] = new Complex(arr[op1].contains(real) ? reals[Integer.valueOf(arr[op1].replace(real, ""))] :
		          Double.parseDouble(arr[op1]),0).multiply
		          (comps[Integer.valueOf(arr[op2].replace(comp, ""))]);
		arr[jjj] = comp + (compind - 1);
		}
		else
		{
			reals[dubind++] = (arr[op1].contains(real) ? reals[Integer.valueOf(arr[op1].replace(real, ""))] :
                Double.parseDouble(arr[op1]))
		            *   (arr[op2].contains(real) ? reals[Integer.valueOf(arr[op2].replace(real, ""))] :
		               Double.parseDouble(arr[op2]));
			arr[jjj]=real + (dubind - 1);
		}
		arr[op1]="";
		arr[op2]="";
	}
}
// Addition and subtraction share the last loop and run left to right: "5-3+1" gives 3, with the
// "+" taking the "real" result of the "-" as its left operand.
for (int jjj = inTag; jjj<outTag; jjj++)
{
	if (arr[jjj].equals("+"))
	{
		int op1,op2;
		op1= operand1(arr, jjj); op2=operand2(arr,jjj);
		
		if (arr[op1].contains(comp))
		{
		if (arr[op2].contains(comp))
			comps[compind++] = comps[Integer.valueOf(arr[op1].replace(comp, ""))].add
			(comps[Integer.valueOf(arr[op2].replace(comp, ""))]);
		else
			comps[compind++] = comps[Integer.valueOf(arr[op1].replace(comp, ""))].add(
					arr[op2].contains(real) ? reals[Integer.valueOf(arr[op2].replace(real, ""))] :
		            Double.parseDouble(arr[op2]));
		arr[jjj] = comp + (compind - 1);
		}
		else if (arr[op2].contains(comp))
		{
		comps[compind++] = new Complex(arr[op1].contains(real) ? reals[Integer.valueOf(arr[op1].replace(real, ""))] :
		          Double.parseDouble(arr[op1]),0).add
		          (comps[Integer.valueOf(arr[op2].replace(comp, ""))]);
		arr[jjj] = comp+(compind - 1);
		}
		else
		{
			reals[dubind++] = (arr[op1].contains(real) ? reals[Integer.valueOf(arr[op1].replace(real, ""))] :
                Double.parseDouble(arr[op1]))
		            +  (arr[op2].contains(real) ? reals[Integer.valueOf(arr[op2].replace(real, ""))] :
		               Double.parseDouble(arr[op2]));
			arr[jjj]=real + (dubind - 1);
		}
		arr[op1]="";
		arr[op2]="";
	}
	if (arr[jjj].equals("-"))
	{
		int op1,op2;
		op1= operand1(arr, jjj); op2=operand2(arr,jjj);
		if (arr[op1].contains(comp))
		{
		if (arr[op2].contains(comp))
			comps[compind++] = comps[Integer.valueOf(arr[op1].replace(comp, ""))].subtract
			(comps[Integer.valueOf(arr[op2].replace(comp, ""))]);
		else
			comps[compind++] = comps[Integer.valueOf(arr[op1].replace(comp, ""))].subtract(
					arr[op2].contains(real) ? reals[Integer.valueOf(arr[op2].replace(real, ""))] :
		            Double.parseDouble(arr[op2]));
			arr[jjj] = comp + (compind - 1);
		}
		else if (arr[op2].contains(comp))
		{
		comps[compind++] = new Complex(arr[op1].contains(real) ? reals[Integer.valueOf(arr[op1].replace(real, ""))] :
		          Double.parseDouble(arr[op1]),0).subtract
		          (comps[Integer.valueOf(arr[op2].replace(comp, ""))]);
			arr[jjj] = comp + (compind - 1);
		}
		else
		{
          double minuend;
          if (arr[op1].contains(real))
            minuend = reals[Integer.valueOf(arr[op1].replace(real, ""))];
          else minuend = Double.parseDouble(arr[op1]);
          double subtrahend;
          if (arr[op2].contains(real))
            subtrahend = reals[Integer.valueOf(arr[op2].replace(real, ""))];
          else subtrahend = Double.parseDouble(arr[op2]);
            reals[dubind++] = minuend - subtrahend;
			arr[jjj]=real + (dubind - 1);

		}
		arr[op1]="";
		arr[op2]="";
	}
}
	// Remove the brackets of the group just evaluated so the enclosing group sees only the value.
	boolean keepMarker=false;
	boolean commaCloser=false;
	// A "<" opener is replaced by "<<" afterwards, which the root sign reads as its degree or
	// index marker.
	keepMarker=arr[inTag].equals("<");
	
	try {
	if (arr[outTag].equals(","))
	commaCloser=true;
	}
	catch (NullPointerException | ArrayIndexOutOfBoundsException npe){}
	// outTag equal to arr.length means this pass had no closer, so nothing is blanked on that
	// side.
	if (outTag != arr.length)
		arr[outTag]="";
	
	// inTag 0 is also its value when no opener was found; the token at index 0 is then kept, since
	// arrayalize puts the leading operand piece there.
	if (inTag != 0)
		arr[inTag]="";
	
	if (keepMarker)
		arr[inTag]="<<";
		
	// A comma closes the current argument and becomes "(", opening the group for the next one,
	// which is why commas count in tagcount. In "log(2,8)" one pass closes "(2," and the next
	// "(8)", leaving log with operands 2 and 8.
	if (commaCloser)
		arr[outTag]="(";
}

// Whatever survives all passes is read here; a plain literal from an expression without operators
// is parsed directly.
Complex value = null;
int count=0;
for (int j = 0; j < arr.length; j++)
if (!arr[j].equals(""))	{

	if (arr[j].contains(comp))
	{value = comps[Integer.valueOf(arr[j].replace(comp, ""))]; count++;}
	else
    {
        value = new Complex(arr[j].contains(real) ? reals[Integer.valueOf(arr[j].replace(real, ""))] : Double
                .parseDouble(arr[j]));
        count++;
    }


}

// exactly one value must remain
if (count != 1) throw new IllegalStateException();

result = value;

}

/**
 * Multiplies a "×"-marked coefficient at j into the nearest non-empty token after it. A chain of
 * marked tokens is resolved from the right by the recursive call, and op2 is looked up again
 * because that call renamed or blanked tokens. A complex operand is scaled in place and the
 * coefficient blanked; otherwise the product becomes a reals entry at j and the operand is
 * blanked. Example: "2×", "real0" with reals[0] = π leaves one reference to 2π.
 */
private void parseCoeff(String[]arr, int j)
{
	arr[j]=arr[j].replace("×","");
	int op2 = operand2(arr, j);
	if (arr[op2].contains("×") && !arr[op2].equals("×"))
	{
		parseCoeff(arr, op2);
		op2 = operand2(arr, j);
		
	}
	if (arr[op2].contains(comp))
	{
	if (arr[j].contains(comp))
	comps[Integer.valueOf(arr[op2].replace(comp, ""))] =
	comps[Integer.valueOf(arr[op2].replace(comp, ""))].multiply
	(comps[Integer.valueOf(arr[j].replace(comp, ""))]);
	else
	comps[Integer.valueOf(arr[op2].replace(comp, ""))] =
	comps[Integer.valueOf(arr[op2].replace(comp, ""))].multiply
	(arr[j].contains(real) ? reals[Integer.valueOf(arr[j].replace(real, ""))] :
	Double.parseDouble(arr[j]));
	arr[j]="";
	}
	else
	{
	reals[dubind++] = (arr[j].contains(real) ? reals[Integer.valueOf(arr[j].replace(real, ""))] :
		Double.parseDouble(arr[j])) *
		(arr[op2].contains(real) ? reals[Integer.valueOf(arr[op2].replace(real, ""))] :
			Double.parseDouble(arr[op2]));
	arr[j]=real + (dubind - 1);
	arr[op2]="";
	}
	
}

/**
 * Index of the nearest non-empty token before j. With only blanks before j the search reaches
 * index -1 and throws ArrayIndexOutOfBoundsException, which many callers catch to mean no operand
 * on that side.
 */
static int operand1(String[] arr, int j)
{
int k;
	  for (k = j - 1;arr[k].equals("");k--){}
    return k;  
}

/**
 * Mirror of operand1 to the right; past the last token it throws ArrayIndexOutOfBoundsException.
 */
static int operand2(String[] arr, int j)
{
	  int k;
     for (k = j + 1;arr[k].equals("");k++){}	
    return k;  
}

/**
 * Maps a constant symbol to its value: infinity, e and π from Java, the rest from ComplexMath
 * fields. Any other text yields 0, which calc reads as not a constant.
 */
double resolveConst(String ez)
{
return (ez.equals("∞") ? Double.POSITIVE_INFINITY 
	    : (ez.equals("e") ? Math.E
	    : (ez.equals("\u03c0") ? Math.PI
	    : (ez.equals("R") ? ComplexMath.R
	    : (ez.equals("G") ? ComplexMath.G
	    : (ez.equals("c") ? ComplexMath.c
	    : (ez.equals("h") ? ComplexMath.h
	    : (ez.equals("ћ") ? ComplexMath.hbar: 0))))))));
}

/**
 * Only x, y, z and n may name the running variable of a summation or product.
 */
static boolean isVariable(String str)
{
	if (str.equals("x") || str.equals("y") || str.equals("z") || str.equals("n"))return true;
return false;
}

/**
 * Handles a unary sign at j + 1, where j is a blank. The sign is unary when nothing non-empty
 * precedes j or the preceding token is neither a number nor a reference. A "-" then negates the
 * following operand, in place for complex values and as a new reals entry otherwise. Example: in
 * "", "-", "3", "+", "2" the leading "-" turns 3 into a reals entry -3.
 */
private void resolveSign(String[]arr, int j)
{
	int op2;
	boolean isSign = false;
    boolean marked;
    int op1 = 0;
    try{
	op2 = operand2(arr, j + 1);}catch (ArrayIndexOutOfBoundsException e){return;}
	try {op1 = operand1(arr, j);}
	catch (ArrayIndexOutOfBoundsException e){isSign=true;}
        
        if (!isSign && (arr[op1].contains(real) || arr[op1].contains(comp))) {}
            else
        {
        try{Double.parseDouble(arr[op1]); }
        catch (NumberFormatException e) {isSign = true;}
        if (isSign)
            try
            {if (arr[j + 1].equals("-"))
            {marked=false;
        // The coefficient marker is removed while negating and put back afterwards, so parseCoeff
        // still finds it.
        if (arr[op2].contains("×")){marked=true; arr[op2] = arr[op2].replace("×","");}
		if (arr[op2].contains(comp))
	    {
            comps[Integer.valueOf(arr[op2].replace(comp, ""))]=comps[Integer.valueOf(arr[op2].replace(comp, ""))].negate();
            arr[j + 1] = "";
	    }
		else try
		{
            reals[dubind++] = -(arr[op2].contains(real) ? reals[Integer.valueOf
													(arr[op2].replace(real, ""))] : Double.parseDouble(arr[op2]));
			arr[j + 1] = "";
            arr[op2] = real + (dubind - 1);
		}
		catch (NumberFormatException e) {return;}
        if (marked){ arr[op2]+="×";}}
        // A unary plus is simply removed.
        if (arr[j + 1].equals("+")) arr[j + 1] = "";
            }
            catch (ArrayIndexOutOfBoundsException e){}
        }

	

}

/**
 * True when the token is a number or a "real<k>" reference and the nearest non-empty token before
 * it is not "÷"; a complex reference or other text gives false. With nothing before it, the result
 * is true.
 */
public boolean isCoeff(String[] arr, int j)
{
	try
	{Double.valueOf(arr[j].contains(real)?reals[Integer.valueOf(arr[j].replace(real, ""))]
				:Double.parseDouble(arr[j]));
	}
	catch(NumberFormatException e){return false;}
	try {
		if (arr[operand1(arr, j)].equals("÷")) return false;
	}catch (ArrayIndexOutOfBoundsException e){}
	
	return true;
}

/**
 * Integral means a zero imaginary part and a real part that survives the int cast unchanged, so
 * 3e10 is not integral: the cast yields Integer.MAX_VALUE.
 */
public boolean isInt (Complex z)
{
    boolean integral = false;
    if (Double.compare(z.getImaginary(), 0) == 0
            && Double.compare(z.getReal(), Math.floor(z.getReal())) == 0)
    {
        int ki=(int)Math.floor(z.getReal());
        if (Double.compare(ki, z.getReal()) == 0)
            integral = true;

    }
    return integral;
    
}

/**
 * Compares the value with its floor through Double.compare.
 */
public boolean isInt (double z)
{
	return Double.compare(z, Math.floor(z)) == 0;
}

/**
 * Success means result is set, which includes the NaN stored after an OutOfDomainException.
 */
public boolean isSucceeded()
{
	return result != null;
}
public boolean isCancelled()
{return isCancelled;}
public boolean isFailed()
{return ex != null;}
/**
 * Always false; the join loop for nested calculations reads it to decide whether to join again.
 */
public boolean isWaiting()
{
	return false;
}
/**
 * Ready only before any result or exception is recorded, and when a token array exists.
 */
public boolean readyToCalculate()
{
return (result == null && ex == null && arr != null);
}

/**
 * Throws IllegalStateException until a result has been stored.
 */
public Complex getResult ()
{
    if (result == null)
        throw new IllegalStateException();
	return result;
}
public RuntimeException getException ()
{
return ex;
}

/**
 * Registering the success callback also replaces act, the provider that builds root dialogs and is
 * handed to nested calculations, not only the one that posts onSucceed.
 */
public void runOnSucceedOnUIThread(Runnable runnable, UserInterfaceProvider act)
{
onSucceed=runnable;
this.act=act;
}
public void runOnFailedOnUIThread(Runnable runnable, UserInterfaceProvider failedAct)
{
onFailed=runnable;
this.failedAct=failedAct;
}
public void runOnCancelledOnUIThread (Runnable runnable, UserInterfaceProvider cancelledAct)
{
onCancelled=runnable;
this.cancelledAct=cancelledAct;
}

/**
 * Reads a signed number starting at token j: each "-" flips the sign and "+" is ignored until a
 * number or "real<k>" reference is found, and every token read is blanked. Any other token throws
 * IllegalArgumentException. Example: "-", "-", "3" gives 3.
 */
public double getSignedDouble(String[]arr, int j)
{
    double d = 1;
    int u = j;
    for (;;)
    {
        try
        {
            d *= arr[u].contains(real) ? reals[Integer.valueOf(arr[u].replace(real, ""))] :
                    Double.parseDouble(arr[u]);
            arr[u] = "";
            return d;
        } catch (NumberFormatException e)
        {
             if (arr[u].equals("-")) d *= -1;
             else if (arr[u].equals("+")){}
              else throw new IllegalArgumentException();
             arr[u] = "";
             u = operand2(arr, u);
        }
    }
}

/**
 * A cancel posts onCancelled and normal completion posts onSucceed. Any other RuntimeException is
 * kept in ex, printed and reported through onFailed. An instance that is not ready only records an
 * IllegalStateException and posts nothing.
 */
@Override
public void run()
{	
	if (!readyToCalculate())
	{
		ex=new IllegalStateException();
	}
	else
	{
		try
		{
		calc(arr);
		if (isCancelled())
		{
			if (onCancelled != null)
			cancelledAct.runOnUIThread(onCancelled);
		}
		else if (onSucceed != null)
		act.runOnUIThread(onSucceed);
		}
		catch (RuntimeException exc)
		{
			this.ex=exc;
			// An out-of-domain value is not treated as a failure here: result becomes NaN and
			// onSucceed is posted, while ex still keeps the exception, so isFailed reports true as
			// well.
			if (ex instanceof OutOfDomainException) 
			{
				result = Complex.NaN;
				if (onSucceed != null)
				act.runOnUIThread(onSucceed);
			}
			
			else
			{
			ex.printStackTrace();
			if (onFailed != null)
			failedAct.runOnUIThread(onFailed);
			}
			}
	}
}

/**
 * Only the not-ready case is thrown. Other failures return null, except OutOfDomainException,
 * which returns NaN. After a cancel no result is set, so null is returned.
 */
@Override
public Complex call()
{
	// As in run, the IllegalStateException is stored in ex before it is thrown, so isFailed
	// reports true afterwards.
	if (!readyToCalculate())
	{
		ex=new IllegalStateException();
			throw ex;
	}
	else
	{
		try
		{
		calc(arr);
		if (isCancelled())
		{
			if (onCancelled != null)
			cancelledAct.runOnUIThread(onCancelled);return result;
		}
		else if (onSucceed != null)
		act.runOnUIThread(onSucceed);
		}
		catch (RuntimeException exc)
		{
			this.ex=exc;
			if (ex instanceof OutOfDomainException) 
			{
                result = Complex.NaN;
                if (onSucceed != null)
                    act.runOnUIThread(onSucceed);
                return result;
            }
            else
                ex.printStackTrace();
            
			if (onFailed != null)
			failedAct.runOnUIThread(onFailed);
			}
	}
	return result;
}
}
