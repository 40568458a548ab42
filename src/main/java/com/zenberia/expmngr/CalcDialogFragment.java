/*
 * Shows a four-function calculator keypad in a dialog and hands the displayed value to the host
 * activity when Done is pressed. Each key press goes through onClick, which edits the display
 * text. For operators and equals, onClick also feeds two stacks: mInputStack holds the tokens
 * echoed in the small expression line, and mOperationStack holds the tokens that evaluateResult
 * folds strictly left to right, with no operator precedence. The flags resetInput and
 * hasFinalResult decide whether the next digit replaces or extends the display. The host activity
 * must implement OnDataPassCalc, because onAttach casts it.
 */
package com.zenberia.expmngr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Stack;

public class CalcDialogFragment extends DialogFragment implements OnClickListener {

	Button okBtn;
	Button cancelBtn;

	Button btnClear;
	ImageButton btnBackSpace;
	Button btnEquals, btnNegToggle;
	Button btnPlus, btnMinus, btnMultiply, btnDivide;

	Button btnZero;
	Button btnOne;
	Button btnTwo;
	Button btnThree;
	Button btnFour;
	Button btnFive;
	Button btnSix;
	Button btnSeven;
	Button btnEight;
	Button btnNine;
	Button btnDecimal;
	TextView userInputText, mStackText;

	View rootView;

	OnDataPassCalc dataPasser;
	/**
	 * Decimal separator of the default locale, set in onCreateView; the decimal key shows it and
	 * the display text uses it.
	 */
	String mDecimalSeperator;
	Vibrator vibe;
	/**
	 * True right after an operator was pushed while the stacks are non-empty: the next digit or
	 * decimal starts a new operand, backspace does nothing, and a further operator replaces the
	 * pending one.
	 */
	boolean resetInput = false;
	/**
	 * Set after a successful equals so the next digit or decimal key replaces the result instead
	 * of appending to it.
	 */
	boolean hasFinalResult = false;

	/**
	 * Display tokens only; negative operands are kept wrapped in parentheses, e.g. 2, +, (-3), *.
	 */
	Stack<String> mInputStack;
	/**
	 * Evaluation tokens: at most left, operator, right and a following operator; after each
	 * automatic fold it holds just the result and the pending operator.
	 */
	Stack<String> mOperationStack;

	/**
	 * The flag goes into the fragment arguments, where initControls reads it to decide whether to
	 * show the sign toggle key.
	 */
	public static CalcDialogFragment newInstance(boolean fromAddAcc) {
		CalcDialogFragment f = new CalcDialogFragment();
		Bundle b = new Bundle();
		b.putBoolean("IS_FROM_ADD_ACC", fromAddAcc);
		f.setArguments(b);
		return f;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.calc, container, false);

		// NumberFormat.getInstance() uses the default locale, so the separator is a comma in
		// locales that write 2,5; the cast assumes the instance is a DecimalFormat.
		DecimalFormat currencyFormatter = (DecimalFormat) NumberFormat
				.getInstance();
		DecimalFormatSymbols dfs = currencyFormatter.getDecimalFormatSymbols();
		char decimalSeperator = dfs.getDecimalSeparator();
		mDecimalSeperator = Character.toString(decimalSeperator);
		// onClick skips vibration when this is null.
		vibe = (Vibrator) getActivity().getSystemService(
				Context.VIBRATOR_SERVICE);

		mInputStack = new Stack<String>();
		mOperationStack = new Stack<String>();

		initControls();
		initScreenLayout();

		return rootView;
	}

	private void initControls() {

		userInputText = (TextView) rootView.findViewById(R.id.txtInput);
		// The display starts from the shared GlobalConfig.costVal value rather than from 0.
		userInputText.setText(GlobalConfig.costVal);

		okBtn = (Button) rootView.findViewById(R.id.btnDone);
		cancelBtn = (Button) rootView.findViewById(R.id.btnCancel);
		mStackText = (TextView) rootView.findViewById(R.id.txtStack);

		// get all of the controls
		btnZero = (Button) rootView.findViewById(R.id.btnZero);
		btnOne = (Button) rootView.findViewById(R.id.btnOne);
		btnTwo = (Button) rootView.findViewById(R.id.btnTwo);
		btnThree = (Button) rootView.findViewById(R.id.btnThree);
		btnFour = (Button) rootView.findViewById(R.id.btnFour);
		btnFive = (Button) rootView.findViewById(R.id.btnFive);
		btnSix = (Button) rootView.findViewById(R.id.btnSix);
		btnSeven = (Button) rootView.findViewById(R.id.btnSeven);
		btnEight = (Button) rootView.findViewById(R.id.btnEight);
		btnNine = (Button) rootView.findViewById(R.id.btnNine);

		btnBackSpace = (ImageButton) rootView.findViewById(R.id.btnBS);

		btnDecimal = (Button) rootView.findViewById(R.id.btnDecimal);
		btnDecimal.setText("" + mDecimalSeperator); // set decimal seperator

		btnEquals = (Button) rootView.findViewById(R.id.btnEqual);

		btnPlus = (Button) rootView.findViewById(R.id.btnPlus);
		btnMinus = (Button) rootView.findViewById(R.id.btnMinus);
		btnMultiply = (Button) rootView.findViewById(R.id.btnMultiply);
		btnDivide = (Button) rootView.findViewById(R.id.btnDivide);
		btnClear = (Button) rootView.findViewById(R.id.btnClear);

		btnNegToggle = (Button) rootView.findViewById(R.id.negBalBtn);

		// The sign toggle key is made visible only when the flag is set; otherwise the layout's
		// own visibility applies.
		if (getArguments().getBoolean("IS_FROM_ADD_ACC", false)) {
			btnNegToggle.setVisibility(View.VISIBLE);
		}

		// Every key, including Done and Cancel, routes to onClick, which tells them apart by view
		// id.
		btnZero.setOnClickListener(this);
		btnOne.setOnClickListener(this);
		btnTwo.setOnClickListener(this);
		btnThree.setOnClickListener(this);
		btnFour.setOnClickListener(this);
		btnFive.setOnClickListener(this);
		btnSix.setOnClickListener(this);
		btnSeven.setOnClickListener(this);
		btnEight.setOnClickListener(this);
		btnNine.setOnClickListener(this);
		btnBackSpace.setOnClickListener(this);
		btnDecimal.setOnClickListener(this);
		btnEquals.setOnClickListener(this);
		btnPlus.setOnClickListener(this);
		btnMinus.setOnClickListener(this);
		btnMultiply.setOnClickListener(this);
		btnDivide.setOnClickListener(this);
		btnClear.setOnClickListener(this);
		btnNegToggle.setOnClickListener(this);
		okBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
	}

	/**
	 * Text sizes are in scaled pixels: 28 for digits and operators, 36 for equals and 20 for
	 * clear; backspace, sign toggle, Done and Cancel keep their layout styling.
	 */
	private void initScreenLayout() {
		float size = 28;
		btnNine.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		btnEight.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		btnSeven.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		btnSix.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		btnFive.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		btnFour.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		btnThree.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		btnTwo.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		btnOne.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		btnZero.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		btnDecimal.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		btnEquals.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
		btnMinus.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		btnPlus.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		btnClear.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		btnMultiply.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		btnDivide.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);

		int color = Color.parseColor("#4D4D4D");
		btnZero.setTextColor(color);
		btnOne.setTextColor(color);
		btnTwo.setTextColor(color);
		btnThree.setTextColor(color);
		btnFour.setTextColor(color);
		btnFive.setTextColor(color);
		btnSix.setTextColor(color);
		btnSeven.setTextColor(color);
		btnEight.setTextColor(color);
		btnNine.setTextColor(color);
		btnDecimal.setTextColor(color);
		btnEquals.setTextColor(color);
		btnPlus.setTextColor(color);
		btnMinus.setTextColor(color);
		btnDivide.setTextColor(color);
		btnMultiply.setTextColor(color);
		btnClear.setTextColor(color);
	}

	/**
	 * Empties both stacks and the expression line but leaves the main display to the caller.
	 */
	private void clearStacks() {
		mInputStack.clear();
		mOperationStack.clear();
		mStackText.setText("");
	}

	/**
	 * Stack iterates from bottom to top, so tokens are joined in entry order, e.g. 2, +, (-3), *
	 * becomes 2+(-3)*.
	 */
	private void dumpInputStack() {
		Iterator<String> iterator = mInputStack.iterator();
		String iValue;
		StringBuilder sb = new StringBuilder();

		while (iterator.hasNext()) {
			iValue = iterator.next();
			sb.append(iValue);
		}
		mStackText.setText(sb.toString());
	}

	/**
	 * Folds one binary operation from mOperationStack. With requestedByUser true (equals) it needs
	 * exactly left, operator, right; otherwise (operator key) it needs a fourth entry, the new
	 * operator, which is pushed back after the result so the chain continues. Any other stack size
	 * returns null and leaves the stack as is. Example: the stack 2, +, 3, * gives 5 and leaves 5,
	 * *.
	 */
	private String evaluateResult(boolean requestedByUser) {
		String left = null, right = null, operator = null, newOperator = null;
		String resultStr = null;
		int stackSize = 3;

		if (requestedByUser)
			stackSize = 3;
		else
			stackSize = 4;

		if (mOperationStack.size() != stackSize) {
			return resultStr;
		} else {
			left = mOperationStack.get(0);
			operator = mOperationStack.get(1);
			right = mOperationStack.get(2);
			if (!requestedByUser)
				newOperator = mOperationStack.get(3);

			// Operands are display strings in the locale's format, converted by
			// GlobalConfig.stringToFloat.
			double leftVal = GlobalConfig.stringToFloat(left);
			double rightVal = GlobalConfig.stringToFloat(right);
			double result = Double.NaN;

			// prevent division by zero error
			if (operator.equalsIgnoreCase("/") && rightVal == 0) {
				// Dividing by zero shows 0 and drops both stacks. The result stays NaN, so null is
				// returned below, and the caller's resetInput becomes false because the stack is
				// now empty.
				userInputText.setText("0");
				clearStacks();
			} else if (operator.equalsIgnoreCase("/")) {
				// Operator strings come from the button labels, so a label other than these four
				// symbols matches no branch and leaves the result NaN.
				result = leftVal / rightVal;
			} else if (operator.equalsIgnoreCase("*")) {
				result = leftVal * rightVal;
			} else if (operator.equalsIgnoreCase("+")) {
				result = leftVal + rightVal;
			} else if (operator.equalsIgnoreCase("-")) {
				result = leftVal - rightVal;
			}

			// Only NaN turns into null; this happens for a zero divisor or an unmatched operator,
			// and in the latter case the stack is not cleared.
			resultStr = doubleToString(Double.valueOf(result));

			if (resultStr == null)
				return null;

			// clear operation stack
			mOperationStack.clear();

			// On equals the stack is left empty; on an operator key the result and the new
			// operator become the next left operand and operator.
			if (requestedByUser == false) {
				mOperationStack.add(resultStr);
				mOperationStack.add(newOperator);
			}

			return resultStr;
		}

	}

	/**
	 * Whole numbers print without a fraction, e.g. 6.0 becomes 6. Other values are rounded to at
	 * most two decimals in the default locale's format, e.g. 10 / 3 gives 3.33 and 2.5 stays 2.5.
	 * NaN gives null, which callers treat as no result.
	 */
	private String doubleToString(Double value) {
		String s = null;

		if (Double.isNaN(value) == true) {
			return null;
		} else {

			long tmp = value.longValue();
			if (tmp == value) {
				s = Long.toString(tmp);
			} else {
				DecimalFormat df = new DecimalFormat("#.##");
				s = df.format(value);
			}
			return s;
		}
	}

	@Override
	public void onClick(View v) {
		// vibrate on keypress
		if (vibe != null) {
			// VibrationEffect exists from API 26; older releases take the 20 ms duration directly.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				vibe.vibrate(VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE));
			} else {
				vibe.vibrate(20);
			}
		}

		// get button text, backspace button has no text
		String text = "";
		// The backspace key is an ImageButton, which is not a Button, so casting it would throw;
		// its text stays empty.
		if (v.getId() != R.id.btnBS)
			text = ((Button) rootView.findViewById(v.getId())).getText()
				.toString();

		String currentInput = userInputText.getText().toString();

		int currentInputLen = currentInput.length();
		String evalResult;
		boolean numericInput = false;

		switch (v.getId()) {
		case R.id.btnDone:
			// Passes only the displayed text; any pending operation on the stacks is not evaluated
			// first.
			passData(userInputText.getText().toString());
			dismiss();
			break;
		case R.id.btnCancel:
			dismiss();
			break;
		case R.id.btnClear:
			userInputText.setText("0");
			clearStacks();
			break;
		case R.id.btnMinus:
		case R.id.btnPlus:
		case R.id.btnMultiply:
		case R.id.btnDivide:
			// An operator pressed right after another replaces it on both stacks instead of adding
			// an operand, e.g. 2 + followed by * leaves 2, *.
			if (resetInput) {
				// resetInput true so we have only one operator as last stack
				// element; replace it with the new operator
				mInputStack.pop();
				mOperationStack.pop();
			} else {
				if (currentInput.charAt(0) == '-') {
					// brackets the negative sign with braces.
					mInputStack.add("(" + currentInput + ")");
				} else {
					mInputStack.add(currentInput);
				}
				mOperationStack.add(currentInput);
			}
			// add operator to stack
			mInputStack.add(text);
			mOperationStack.add(text);
			// print current stack
			dumpInputStack();
			// evaluate result
			evalResult = evaluateResult(false);
			// Null means nothing could be folded yet (first operator) or the fold failed; the
			// display then keeps its text.
			if (evalResult != null) {
				userInputText.setText(evalResult);
			}

			// After this, the next digit starts a new operand, and an operator pressed immediately
			// after replaces this one, unless a division by zero has just cleared the stacks.
			resetInput = !mOperationStack.isEmpty();
			break;
		case R.id.btnEqual:
			// prevent evaluation of final result if operation stack is empty
			if (mOperationStack.size() == 0) {
				break;
			}
			// push the final result to stack for evaluation
			mOperationStack.add(currentInput);
			// While resetInput is still true, the displayed left operand is reused as the right
			// one, so 5 * = gives 25.
			evalResult = evaluateResult(true);
			if (evalResult != null) {
				clearStacks();
				userInputText.setText(evalResult);
				// after pressing equal key, for new input, reset text and not
				// append
				resetInput = false;
				hasFinalResult = true;
			}

			break;
		case R.id.negBalBtn:
			// Zero and an empty display are left unchanged; otherwise a leading minus is removed
			// or added, e.g. 12 becomes -12 and back.
			if (currentInputLen > 0 && !currentInput.equals("0")) {
				CharSequence toggledInput = currentInput.charAt(0) == '-' ? currentInput
						.subSequence(1, currentInputLen) : ("-" + currentInput
						.toString());
				userInputText.setText(toggledInput);
			}
			break;
		case R.id.btnBS:
			// Removing the only digit shows "0" rather than leaving the display empty or "-".
			if (resetInput == false) {
				// While resetInput is true the display holds a finished operand, so backspace is
				// ignored; after equals it still edits the result. Example: -5 trims to -, which
				// is shown as 0.
				currentInputLen--;
				if (currentInputLen < 1 || currentInput.substring(0, currentInputLen).equals("-")) {
					userInputText.setText("0");
				} else
					userInputText.setText(currentInput.subSequence(0,
							currentInputLen));
			}

			break;
		case R.id.btnDecimal:
			// A new operand starts as 0 followed by the separator; otherwise the separator is
			// appended only if the number has none yet.
			if (hasFinalResult || resetInput) {
				userInputText.setText("0" + mDecimalSeperator);
				hasFinalResult = false;
				resetInput = false;
			} else if (!currentInput.contains(mDecimalSeperator)) {
				userInputText.append(mDecimalSeperator);
			}
			break;
		default:
			// Only digit keys reach here, since every other registered id has its own case; the
			// isDigit check below ignores any other label.
			numericInput = true;
			break;
		}

		if (numericInput == true) {
			char c = text.charAt(0);
			if (Character.isDigit(c)) {
				// check if current text shows 0. if yes, replace the text else,
				// append to current text
				if (currentInput.equals("0") || resetInput || hasFinalResult) {
					userInputText.setText(text);
					resetInput = false;
					hasFinalResult = false;
				} else {
					userInputText.append(text);
					resetInput = false;
				}

			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The title feature is requested on the freshly created dialog because window features
		// must be set before its content is.
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// request a window without the title
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	public interface OnDataPassCalc {
		public void onDataPassForCalc(String data);
	}

	@Override
	public void onAttach(Activity a) {
		super.onAttach(a);
		// The host activity must implement OnDataPassCalc; otherwise this cast throws
		// ClassCastException when the dialog attaches.
		dataPasser = (OnDataPassCalc) a;
	}

	public void passData(String data) {
		dataPasser.onDataPassForCalc(data);
	}
}
