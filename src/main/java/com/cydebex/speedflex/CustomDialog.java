/*
 * Dialog with no title bar. Its title, message, button labels, button listeners and link text are
 * stored by setters and applied to the custom layout in onCreate. Each value is applied only when
 * non-null, so anything left unset keeps the layout's default. onCreate reads the fields once,
 * when the dialog is first created, so setters must be called before it is first shown. The link
 * view uses LinkMovementMethod so links in its text can be followed, and it is tinted with the
 * highlight color.
 */
package com.cydebex.speedflex;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

@SuppressLint("ResourceAsColor")
public class CustomDialog extends Dialog {

	private Button yes, no;

	private View.OnClickListener yesBtnListener, noBtnListener;

	private String title, message, yesText, noText, link_text;

	public CustomDialog(Context context) {
		super(context);
	}

	public CustomDialog(Context context, int mStyle) {
		super(context, mStyle);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must come before setContentView, which fixes the window's features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_alert_dialog);

		yes = (Button) findViewById(R.id.agree);

		no = (Button) findViewById(R.id.disagree);

		if (yesBtnListener != null)
			yes.setOnClickListener(yesBtnListener);

		if (noBtnListener != null)
			no.setOnClickListener(noBtnListener);

		TextView title_txt = (TextView) findViewById(R.id.title);
		if (title != null)
			title_txt.setText(title);

		TextView msg = (TextView) findViewById(R.id.msg);
		if (message != null)
			msg.setText(message);

		if (yesText != null)
			yes.setText(yesText);
		if (noText != null)
			no.setText(noText);

		TextView linktext = (TextView) findViewById(R.id.link);
		linktext.setClickable(true);
		linktext.setMovementMethod(LinkMovementMethod.getInstance());
		linktext.setTextColor(getContext().getResources().getColor(R.color.highlightcolor));

		if (link_text != null)
			linktext.setText(link_text);

	}

	public String getYesBtnText() {
		return yesText;
	}

	public void setYesBtnText(String yesText) {
		this.yesText = yesText;
	}

	public String getNoBtnText() {
		return noText;
	}

	public void setNoBtnText(String noText) {
		this.noText = noText;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Overloads Dialog.setTitle(CharSequence) rather than overriding it; only this String version
	 * feeds the title view in onCreate.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public View.OnClickListener getYesBtnListener() {
		return yesBtnListener;
	}

	public void setYesBtnListener(View.OnClickListener yesBtnListener) {
		this.yesBtnListener = yesBtnListener;
	}

	public View.OnClickListener getNoBtnListener() {
		return noBtnListener;
	}

	public void setNoBtnListener(View.OnClickListener noBtnListener) {
		this.noBtnListener = noBtnListener;
	}

	public void setLinkText(String link_Text) {
		this.link_text = link_Text;
	}

	public String getLink_text() {
		return link_text;
	}

}
