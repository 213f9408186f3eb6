/*
 * Runs the calculator screen. Symbol buttons edit the input, and the "=" button hands the input to
 * a Calculation on a background thread. A successful result becomes a CalcResult, and addTextView
 * appends its block to the history view and to results in the same order. The field expression is
 * set just before each CalcResult is built, because addTextView labels the new block with it.
 * onPause writes the history to the activity's preferences, and onCreate rebuilds it in that
 * order. The activity also serves as the Calculation's UserInterfaceProvider: it posts callbacks
 * and root-choice dialogs to the UI thread and formats result text.
 */
package com.drarilix.complexcalc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.math3.complex.Complex;

import com.drarilix.complex.Calculation;
import com.drarilix.complex.UserDefined;

/**
 * The calculator screen: an input, "=", a row of symbols and the history of results.
 */
public class MainActivity extends Activity implements Calculation.UserInterfaceProvider
{
	/**
	 * Refers to the most recently created activity; onCreate assigns it.
	 */
	public static MainActivity main;
	/**
	 * Read by addTextView to choose the result text size; onCreate sets both from the current
	 * configuration.
	 */
	public static boolean land, isPhablet;
	/**
	 * Kept in the same order as the blocks in history, since addTextView appends to both; onPause
	 * saves it by index.
	 */
	public final List< CalcResult > results = new ArrayList< CalcResult >();
	private EditText input;
	private LinearLayout history;
	/**
	 * The expression that the next block added to the history shows.
	 */
	private String expression = "";

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		main = this;
		Configuration config = getResources().getConfiguration();
		land = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
		// Any size class from large upward, extra large included, counts.
		isPhablet = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		setContentView( R.layout.activity_main );
		input = (EditText) findViewById( R.id.input );
		history = (LinearLayout) findViewById( R.id.history );

		LinearLayout symbols = (LinearLayout) findViewById( R.id.symbols );
		// Each entry of the symbols array gets one button that inserts its own text.
		for (final String symbol : getResources().getStringArray( R.array.symbols ))
		{
			Button button = new Button( this );
			button.setText( symbol );
			// π and Π differ only in case
			button.setAllCaps( false );
			button.setOnClickListener( v -> {
				// Selection indices are -1 when the field has no selection, so they are clamped to
				// 0 and the symbol lands at the start. min and max order a selection made
				// backwards: start 5 and end 2 replace the range 2 to 5.
				int start = Math.max( input.getSelectionStart(), 0 ), end = Math.max( input.getSelectionEnd(), 0 );
				input.getText().replace( Math.min( start, end ), Math.max( start, end ), symbol );
			} );
			symbols.addView( button );
		}

		SharedPreferences saved = getPreferences( MODE_PRIVATE );
		// The count is 0 when nothing was saved, so a first start shows an empty history; entries
		// are rebuilt in saved index order.
		for (int k = 0; k < saved.getInt( "count", 0 ); k++)
		{
			// Set before the CalcResult is built so the restored block is labelled with its own
			// saved expression.
			expression = saved.getString( "expression" + k, "" );
			// Missing keys fall back to empty text, the epoch as date and unpinned.
			new CalcResult( saved.getString( "text" + k, "" ), new Date( saved.getLong( "date" + k, 0 ) ), saved.getBoolean( "pinned" + k, false ) );
		}
	}

	/**
	 * Saves the history in order, for onCreate to rebuild.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		// clear() drops every key of an earlier, longer history, so indices at or beyond the new
		// count do not come back on the next start.
		SharedPreferences.Editor editor = getPreferences( MODE_PRIVATE ).edit().clear().putInt( "count", results.size() );
		for (int k = 0; k < results.size(); k++)
		{
			CalcResult result = results.get( k );
			// Each result is stored as its plain text, which the text constructor of CalcResult
			// parses back in onCreate.
			editor.putString( "expression" + k, result.expression ).putString( "text" + k, result.getTextualRepresentation() )
					.putLong( "date" + k, result.date.getTime() ).putBoolean( "pinned" + k, result.isPinned() );
		}
		// apply() updates the preferences in memory at once and writes them to disk in the
		// background.
		editor.apply();
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		getMenuInflater().inflate( R.menu.main, menu );
		return super.onCreateOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		if (item.getItemId() == R.id.clear)
		{
			// Removing through the iterator keeps the loop valid while entries leave the list;
			// pinned results and their blocks stay.
			for (Iterator< CalcResult > it = results.iterator(); it.hasNext();)
			{
				CalcResult result = it.next();
				if (!result.isPinned())
				{
					result.destroy();
					it.remove();
				}
			}
			return true;
		}
		if (item.getItemId() == R.id.constant || item.getItemId() == R.id.function)
		{
			// The menu item's title becomes the dialog title; the same dialog serves both kinds.
			define( item.getItemId() == R.id.constant, item.getTitle() );
			return true;
		}
		return super.onOptionsItemSelected( item );
	}

	/**
	 * Asks for a name and an expression. A constant's value is computed once, a function's
	 * expression at every call.
	 */
	private void define( final boolean isConst, CharSequence title )
	{
		final View form = getLayoutInflater().inflate( R.layout.define, null );
		new AlertDialog.Builder( this ).setTitle( title ).setView( form ).setNegativeButton( android.R.string.cancel, null )
				.setPositiveButton( android.R.string.ok, (d, which) -> {
					// Name and expression are read only when OK is pressed; cancel adds nothing.
					UserDefined defined = new UserDefined( isConst, ((EditText) form.findViewById( R.id.name )).getText().toString() )
							.setExpression( ((EditText) form.findViewById( R.id.expression )).getText().toString() );
					if (isConst)
					{
						// Only a constant has its value computed here, before it joins consts; a
						// function joins funcs with just its expression.
						defined.calculateValue( this );
						UserDefined.consts.add( defined );
					}
					else UserDefined.funcs.add( defined );
				} ).show();
	}

	/**
	 * The "=" button: evaluates the input on a thread of its own.
	 */
	public void evaluate( View view )
	{
		// The text is captured now, so later edits to the field change neither this calculation
		// nor the label of its result.
		final String expr = input.getText().toString();
		final Calculation cal = new Calculation( expr, this );
		// The same toast serves both an exception and a success without a usable result.
		final Runnable failed = () -> Toast.makeText( this, R.string.error, Toast.LENGTH_SHORT ).show();
		cal.runOnSucceedOnUIThread( () -> {
			// A user constant without a value leaves the result null.
			if (!cal.isSucceeded())
			{
				failed.run();
				return;
			}
			// Set only on success, right before the CalcResult, so a failed input never labels a
			// block.
			expression = expr;
			new CalcResult( cal.getResult() );
		}, this );
		cal.runOnFailedOnUIThread( failed, this );
		// Runs the calculation off the UI thread, keeping the screen responsive while it works.
		new Thread( cal ).start();
	}

	@Override
	public void runOnUIThread( Runnable runnable )
	{
		// Adapts Activity.runOnUiThread to the provider interface: the runnable runs at once when
		// already on the UI thread and is posted otherwise.
		runOnUiThread( runnable );
	}

	@Override
	public int getNumberOfCores()
	{
		// Counts the processors available to the JVM at call time; the value can change while the
		// app runs.
		return Runtime.getRuntime().availableProcessors();
	}

	/**
	 * Called from the calculation's thread, so the dialog is built and shown on the UI thread.
	 */
	@Override
	public Calculation.RootDialog getRootDialog( final String[] items, final Calculation.RootDialog.Interface inter )
	{
		return new Calculation.RootDialog()
		{
			// Assigned only inside show's UI-thread task. cancel posts its own task to the same
			// queue, so when called after show from the calculation's thread, it finds the dialog
			// set.
			private AlertDialog dialog;

			@Override
			public void show()
			{
				runOnUiThread( () -> {
					// Choosing an item passes its zero-based index to onChoose. Back, a touch
					// outside, or cancel() below all fire the cancel listener and report onCancel.
					dialog = new AlertDialog.Builder( MainActivity.this ).setTitle( R.string.choose_root )
							.setItems( items, (d, which) -> inter.onChoose( which ) )
							.setOnCancelListener( d -> inter.onCancel() ).create();
					dialog.show();
				} );
			}

			@Override
			public void cancel()
			{
				runOnUiThread( () -> dialog.cancel() );
			}
		};
	}

	/**
	 * The text CalcResult( String, Date, boolean ) parses back: "2.0", "2.0i", "-1.5-2.0i", with
	 * infinities as ∞ and NaN for any NaN part.
	 */
	@Override
	public CharSequence constructText( String real, String imag )
	{
		double re = Double.parseDouble( real ), im = Double.parseDouble( imag );
		// NaN in either part gives plain NaN, checked before the infinity replacement.
		if (Double.isNaN( re ) || Double.isNaN( im )) return "NaN";
		// Signs stay on the strings, so -Infinity becomes -∞.
		real = real.replace( "Infinity", "∞" );
		imag = imag.replace( "Infinity", "∞" );
		// A zero imaginary part, -0.0 included, shows only the real part, so 2.0 with 0.0 gives
		// 2.0. A zero real part with a nonzero imaginary one gives, for example, -3.5i.
		if (im == 0) return real;
		if (re == 0) return imag + "i";
		// A "+" is inserted only for a positive imaginary part, since a negative one carries its
		// own sign. -1.5 and -2.0 give -1.5-2.0i, and 1.0E-5 and 3.0 give 1.0E-5+3.0i.
		return real + (im > 0 ? "+" : "") + imag + "i";
	}

	public SpannableString spanResult( String text )
	{
		// No spans are set; the text is returned unstyled.
		return new SpannableString( text );
	}

	public TextView constructPolarRepresentation( Complex number )
	{
		TextView polar = new TextView( this );
		// Modulus, then argument in radians from atan2, so within -π to π; 3+4i gives 5.0 and
		// about 0.9273.
		polar.setText( getString( R.string.polar, Double.toString( number.abs() ), Double.toString( number.getArgument() ) ) );
		return polar;
	}

	/**
	 * The block CalcResult reads: child 0 the expression, child 1 a layout whose child 0 holds
	 * only the result view.
	 */
	public LinearLayout addTextView( SpannableString text, final CalcResult result )
	{
		final LinearLayout block = new LinearLayout( this );
		block.setOrientation( LinearLayout.VERTICAL );
		TextView expr = new TextView( this );
		expr.setText( expression );
		block.addView( expr );

		TextView value = new TextView( this );
		value.setText( text );
		// 18 sp in landscape or on large screens, 14 sp otherwise.
		value.setTextSize( TypedValue.COMPLEX_UNIT_SP, land || isPhablet ? 18 : 14 );
		FrameLayout holder = new FrameLayout( this );
		holder.addView( value );
		LinearLayout row = new LinearLayout( this );
		row.addView( holder );
		block.addView( row );
		block.setBackgroundResource( result.isPinned() ? R.color.pinned : R.color.unpinned );
		// A tap moves the result to its next representation, for example from plain text to polar
		// form.
		block.setOnClickListener( v -> result.nextRepresentation() );
		block.setOnLongClickListener( v -> {
			// Returning true consumes the long press so no tap follows; the colour is refreshed
			// from the new pinned state.
			result.setPinned( !result.isPinned() );
			block.setBackgroundResource( result.isPinned() ? R.color.pinned : R.color.unpinned );
			return true;
		} );

		history.addView( block );
		results.add( result );
		return block;
	}
}
