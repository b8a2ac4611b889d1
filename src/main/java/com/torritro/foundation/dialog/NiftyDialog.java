/*
 * A themed dialog built from one layout and configured by chained calls before it is shown. The
 * constructor finds the title, message, checkbox and two buttons once. Each with or set method
 * changes one of them and returns the dialog, so a caller writes
 * getInstance(ctx).withTitle(a).withButton1Text(b).setButton1Click(l). withButton1Text,
 * withButton2Text and withCheckbox are what make those views visible.
 */
package com.torritro.foundation.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torritro.f.R;

/**
 * 提示对话框：标题、内容、可选的复选框和一到两个按钮。没有设置文字的按钮不显示。
 */
public class NiftyDialog extends Dialog {
	private TextView title;
	private TextView message;
	private CheckBox checkBox;
	private Button button1;
	private Button button2;

	public static NiftyDialog getInstance(Context context) {
		// The dialog_untran style is applied to every instance made here.
		return new NiftyDialog(context, R.style.dialog_untran);
	}

	public NiftyDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.util_nifty_dailog);
		title = (TextView) findViewById(R.id.title);
		message = (TextView) findViewById(R.id.msg);
		checkBox = (CheckBox) findViewById(R.id.conform);
		button1 = (Button) findViewById(R.id.ok);
		button2 = (Button) findViewById(R.id.cancel);
	}

	public NiftyDialog withTitle(CharSequence text) {
		title.setText(text);
		return this;
	}

	public NiftyDialog withMessage(CharSequence text) {
		message.setText(text);
		return this;
	}

	public NiftyDialog withMessageColor(String color) {
		// Color.parseColor accepts forms such as "#FF0000" and throws IllegalArgumentException for
		// a string it cannot read.
		message.setTextColor(Color.parseColor(color));
		return this;
	}

	public NiftyDialog withButton1Text(CharSequence text) {
		button1.setVisibility(View.VISIBLE);
		button1.setText(text);
		return this;
	}

	public NiftyDialog withButton2Text(CharSequence text) {
		button2.setVisibility(View.VISIBLE);
		button2.setText(text);
		return this;
	}

	public NiftyDialog withCheckbox() {
		checkBox.setVisibility(View.VISIBLE);
		return this;
	}

	public boolean isChecked() {
		// The box's state is read at the moment of the call.
		return checkBox.isChecked();
	}

	public NiftyDialog setButton1Click(View.OnClickListener click) {
		// The listener replaces any earlier one on that button.
		button1.setOnClickListener(click);
		return this;
	}

	public NiftyDialog setButton2Click(View.OnClickListener click) {
		button2.setOnClickListener(click);
		return this;
	}

	public NiftyDialog isCancelableOnTouchOutside(boolean cancelable) {
		setCanceledOnTouchOutside(cancelable);
		return this;
	}
}
