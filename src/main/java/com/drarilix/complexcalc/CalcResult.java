package com.drarilix.complexcalc;

import android.text.SpannableString;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.math3.complex.Complex;

public class CalcResult
{
	private boolean isPinned = false;
					private int repr_num;
	public final static int max_repr_num = 2;
	public List< TextView > representations = new ArrayList< TextView >();
	public final Date date;
	public TextView	exprFlow,
					textFlow;
	public String plainText;
	public final String expression;
	public LinearLayout block;
	public final Complex number;

	public CalcResult( String result, Date date, boolean isPinned )
	{
		if (date == null)
		{
			throw new NullPointerException();
		}

		this.date = date;
		this.isPinned = isPinned;

		if (result.contains( "+" )) // if (x + yi)
		{
			result = result.replace( "(","" ).replace( ")","" ).replace( "i","" );

			String[] arr = result.split( "\\+" );

			// A trailing "+" from "x+i" leaves one element after split, so the imaginary part
			// defaults to 1, e.g. "(2+i)" gives (2, 1).
			number = new Complex( arr[0].equals( "∞" ) ? Double.POSITIVE_INFINITY : arr[0].equals( "-∞" ) ? Double.NEGATIVE_INFINITY : Double.parseDouble( arr[0] ), (arr.length == 1) ? 1 : arr[1].equals( "∞" ) ? Double.POSITIVE_INFINITY : Double.parseDouble( arr[1] ) );
		}
		else if (result.contains( "i" ) && result.replace( "E-","" ).contains( "-" )) // if (x - yi)
		{
			result = result.replace( "(","" ).replace( ")","" ).replace( "i","" );

			if (result.matches( ".*-.+-.+-.+-.*" )) // if there are four or more minuses
			{
				// With both parts carrying negative exponents the third minus separates them, e.g.
				// "-1.0E-5-2.0E-3" splits at index 7 into -1.0E-5 and -2.0E-3.
				int third_minus = result.indexOf( '-', result.indexOf( '-', result.indexOf( '-' ) + 1 ) + 1);
				number = new Complex( Double.parseDouble( result.substring( 0, third_minus ) ), Double.parseDouble( result.substring( third_minus, result.length() ) ) );
			}
			else if (result.matches( ".*-.+-.*" )) // if there are two or three minuses
			{
				int second_minus = result.indexOf( '-' );
				// A leading minus belongs to the real part, e.g. "-1.5-2.0" splits at index 4, not
				// 0.
				if (second_minus == 0) second_minus = result.indexOf( '-', second_minus + 1 );

				// A minus right after 'E' is an exponent sign, so "1.0E-5-2.0" splits at index 6, and
				// "-2.0E-4" has no real part: it splits at index 0.
				if (result.charAt( second_minus - 1 ) == 'E') second_minus = Math.max( result.indexOf( '-', second_minus + 1 ), 0 );
				String[] arr = new String[] { result.substring( 0, second_minus ), result.substring( second_minus, result.length() ) };

				number = new Complex( arr[0].equals( "" ) ? 0 : arr[0].equals( "∞" ) ? Double.POSITIVE_INFINITY : arr[0].equals( "-∞" ) ? Double.NEGATIVE_INFINITY : Double.parseDouble( arr[0] ), arr[1].equals( "-" ) ? -1 : arr[1].equals( "∞" ) ? Double.POSITIVE_INFINITY : arr[1].equals( "-∞" ) ? Double.NEGATIVE_INFINITY : Double.parseDouble( arr[1] ) );
			}
			else // if there is one minus sign
			{
				String[] arr = result.split( "-" );

				// "-2" splits into "" and "2", giving (0, -2); "3-" from "3-i" gives one element,
				// so the imaginary part is -1, and "-" from "-i" gives none, so it is (0, -1).
				number = new Complex( arr.length == 0 || arr[0].equals( "" ) ? 0 : arr[0].equals( "∞" ) ? Double.POSITIVE_INFINITY : Double.parseDouble( arr[0] ), (arr.length < 2) ? -1 : arr[1].equals( "∞" ) ? Double.NEGATIVE_INFINITY : 0 - Double.parseDouble( arr[1] ) );
			}
		}
		else if (result.contains( "i" )) // if (yi)
		{
			result = result.replace( "i","" );

			// A bare "i" means 1 and "-i" means -1.
			number = new Complex( 0, result.equals( "" ) ? 1 : result.equals( "-" ) ? -1 : result.equals( "∞" ) ? Double.POSITIVE_INFINITY : result.equals( "-∞" ) ? Double.NEGATIVE_INFINITY : Double.parseDouble( result ) );
		}
		else // if (x)
		{
			number = new Complex( result.equals( "∞" ) ? Double.POSITIVE_INFINITY : result.equals( "-∞" ) ? Double.NEGATIVE_INFINITY : Double.parseDouble( result ) );
		}

		// set representations
		String real = Double.toString( number.getReal() );
		String imag = Double.toString( number.getImaginary() );

		// plain representation
		plainText = MainActivity.main.constructText( real, imag ).toString();

		// add the text for the reproduction on the screen
		SpannableString text = MainActivity.main.spanResult( plainText );

		// remove newlines from the plain representation
		plainText = plainText.replace( "\n", "" );

		// polar representation
		TextView text_polar = MainActivity.main.constructPolarRepresentation( number );

		// displayelt
		block = MainActivity.main.addTextView( text, this );
		exprFlow = (TextView) block.getChildAt( 0 );
		expression = exprFlow.getText().toString();
		// These casts assume addTextView builds the block as expression view, then a layout whose
		// first child holds the result view; another structure throws ClassCastException.
		textFlow = (TextView) ((ViewGroup) ((LinearLayout) block.getChildAt( 1 )).getChildAt( 0 )).getChildAt( 0 );

		// List order fixes the representation indexes: 0 plain, 1 polar; max_repr_num must equal
		// this size.
		representations.add( textFlow );
		representations.add( text_polar );
	}
	/**
	 * Pinned stays false and the date is the creation time.
	 */
	public CalcResult( Complex result )
	{
		number = result;
		date = new Date();

		String real = Double.toString( result.getReal() );
		String imag = Double.toString( result.getImaginary() );

		// plain representation
		plainText = MainActivity.main.constructText( real, imag ).toString();

		// add the text for the reproduction on the screen
		SpannableString text = MainActivity.main.spanResult( plainText );

		// remove newlines from plain representation
		plainText = plainText.replace( "\n", "" );

		// polar representation
		TextView text_polar = MainActivity.main.constructPolarRepresentation( result );

		// display elt
		block = MainActivity.main.addTextView( text, this );
		exprFlow = (TextView) block.getChildAt( 0 );
		expression = exprFlow.getText().toString();
		textFlow = (TextView) ((ViewGroup) ((LinearLayout) block.getChildAt( 1 )).getChildAt( 0 )).getChildAt( 0 );

		representations.add( textFlow );
		representations.add( text_polar );
	}

	public TextView getTextView()
	{
		return textFlow;
	}
	public String getTextualRepresentation()
	{
		return plainText;
	}
	public boolean isPinned()
	{
		return isPinned;
	}
	public void setPinned( boolean isPinned )
	{
		this.isPinned = isPinned;
	}
	public int getCurrentRepresentationNumber()
	{
		return repr_num;
	}
	public void openRepresentation( int num )
	{
		if (num < 0 || num >= max_repr_num) throw new IllegalArgumentException();

		repr_num = num;

		loadRepresentation();
	}
	public void nextRepresentation()
	{
		repr_num++;
		if (repr_num == max_repr_num) repr_num = 0;

		loadRepresentation();
	}
	public void previousRepresentation()
	{
		repr_num--;
		if (repr_num == -1) repr_num = max_repr_num - 1;

		loadRepresentation();
	}
	/**
	 * Clears every child of textFlow's parent, so that parent must hold only the representation
	 * view.
	 */
	@SuppressWarnings( "deprecation" )
	private void loadRepresentation()
	{
		// Get the linear layout in which this view was created, the parent of 'textFlow':
		ViewGroup vg = (ViewGroup) textFlow.getParent();

		// Remove the TextView which is currently displayed
		vg.removeAllViews();

		// Get the new TextView corresponding to the choosen number representation:
		textFlow = representations.get( repr_num );

		// Set the proper text size
		if (MainActivity.land) textFlow.setTextSize( TypedValue.COMPLEX_UNIT_SP, 18 );
		else textFlow.setTextSize( TypedValue.COMPLEX_UNIT_SP,  MainActivity.isPhablet ? 18 : 14);

		// Then add it in the proper linear layout, 'vg':
		vg.addView( textFlow );
	}
	public void destroy()
	{
		ViewGroup parent = (ViewGroup) block.getParent();
		parent.removeView( block );
	}
}
