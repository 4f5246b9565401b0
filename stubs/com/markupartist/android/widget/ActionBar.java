/*
 * Stand-in for the ActionBar widget library (com.markupartist.android.widget.ActionBar), which no
 * registry serves. It keeps only the members the agent calls: a bar inflated from layouts with a
 * home action, a title (also from the app's "title" attribute), a title click and a row of actions.
 * An action shows its drawable and a word taken from the drawable's name, so a user can tell the
 * buttons apart.
 */
package com.markupartist.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarilin.www.mdmagent.R;

public class ActionBar extends LinearLayout {

	public interface Action {
		int getDrawable();

		void performAction(View view);
	}

	public static abstract class AbstractAction implements Action {
		private final int mDrawable;

		public AbstractAction(int drawable) {
			mDrawable = drawable;
		}

		@Override
		public int getDrawable() {
			return mDrawable;
		}
	}

	private final LinearLayout mHomeLayout;
	private final TextView mTitleView;
	private final LinearLayout mActionsView;

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(getResources().getColor(R.color.actionbar_background_start, null));
		setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.actionbar_height));

		// The controls are built in code, whereas the library inflates its own bar layout here.
		mHomeLayout = new LinearLayout(context);
		addView(mHomeLayout);

		mTitleView = new TextView(context);
		mTitleView.setTextColor(getResources().getColor(R.color.actionbar_title, null));
		mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		mTitleView.setSingleLine(true);
		mTitleView.setPadding(16, 0, 16, 0);
		addView(mTitleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		mActionsView = new LinearLayout(context);
		addView(mActionsView);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ActionBar);
		CharSequence title = a.getString(R.styleable.ActionBar_title);
		a.recycle();
		if (title != null) {
			setTitle(title);
		}
	}

	public void setHomeAction(Action action) {
		mHomeLayout.removeAllViews();
		mHomeLayout.addView(newActionView(action));
	}

	public void clearHomeAction() {
		mHomeLayout.removeAllViews();
	}

	public void setTitle(CharSequence title) {
		mTitleView.setText(title);
	}

	public void setOnTitleClickListener(View.OnClickListener listener) {
		mTitleView.setOnClickListener(listener);
	}

	public void addAction(Action action) {
		mActionsView.addView(newActionView(action));
	}

	public void removeAllActions() {
		mActionsView.removeAllViews();
	}

	private View newActionView(final Action action) {
		Button button = new Button(getContext());
		button.setCompoundDrawablesWithIntrinsicBounds(action.getDrawable(), 0, 0, 0);
		button.setCompoundDrawablePadding(6);
		button.setMinWidth(0);
		button.setMinimumWidth(0);
		button.setPadding(12, 0, 12, 0);
		// Unlike the library, which shows an action as an icon alone, each button here also
		// carries a word made from the drawable's resource name.
		button.setText(word(action.getDrawable()));
		button.setTextColor(Color.WHITE);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setAllCaps(false);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				action.performAction(view);
			}
		});
		return button;
	}

	/** "ic_profile_back" reads "Profile Back". */
	private String word(int drawable) {
		StringBuilder word = new StringBuilder();
		for (String part : getResources().getResourceEntryName(drawable).replaceFirst("^ic_", "").split("_")) {
			if (part.length() > 0) {
				word.append(word.length() > 0 ? " " : "").append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
			}
		}
		return word.toString();
	}
}
