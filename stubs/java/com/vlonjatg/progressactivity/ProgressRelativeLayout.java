// Small working replacement for progress-activity's ProgressRelativeLayout (not served by any registry): a
// RelativeLayout whose own children are the content, with loading, empty and error states built in code.
package com.vlonjatg.progressactivity;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class ProgressRelativeLayout extends RelativeLayout {

    private static final int CONTENT = 0;
    private static final int LOADING = 1;
    private static final int EMPTY = 2;
    private static final int ERROR = 3;

    private int mState = CONTENT;
    // content children hidden by a state, with the visibility each had before
    private final Map<View, Integer> mHiddenContent = new HashMap<>();

    private View mLoadingView;
    private LinearLayout mEmptyView;
    private LinearLayout mErrorView;
    private ImageView mEmptyIcon, mErrorIcon;
    private TextView mEmptyTitle, mEmptyDescription, mErrorTitle, mErrorDescription;
    private Button mErrorButton;

    public ProgressRelativeLayout(Context context) {
        super(context);
    }

    public ProgressRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void showContent() {
        mState = CONTENT;
        showStateView(null);
        for (Map.Entry<View, Integer> entry : mHiddenContent.entrySet()) {
            if (entry.getKey().getVisibility() == View.GONE) {
                entry.getKey().setVisibility(entry.getValue());
            }
        }
        mHiddenContent.clear();
    }

    public void showLoading() {
        if (mLoadingView == null) {
            ProgressBar progressBar = new ProgressBar(getContext());
            progressBar.setIndeterminate(true);
            progressBar.setTag("progress_loading");
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(CENTER_IN_PARENT);
            addView(progressBar, params);
            mLoadingView = progressBar;
        }
        mState = LOADING;
        showStateView(mLoadingView);
    }

    public void showEmpty(Drawable icon, String title, String description) {
        if (mEmptyView == null) {
            mEmptyView = newStateColumn("progress_empty");
            mEmptyIcon = addIcon(mEmptyView);
            mEmptyTitle = addText(mEmptyView, 20, true);
            mEmptyDescription = addText(mEmptyView, 15, false);
        }
        mEmptyIcon.setImageDrawable(icon);
        mEmptyIcon.setVisibility(icon == null ? View.GONE : View.VISIBLE);
        mEmptyTitle.setText(title);
        mEmptyDescription.setText(description);
        mState = EMPTY;
        showStateView(mEmptyView);
    }

    public void showError(int icon, String title, String description, String buttonText,
                          View.OnClickListener buttonClickListener) {
        if (mErrorView == null) {
            mErrorView = newStateColumn("progress_error");
            mErrorIcon = addIcon(mErrorView);
            mErrorTitle = addText(mErrorView, 20, true);
            mErrorTitle.setTag("progress_error_title");
            mErrorDescription = addText(mErrorView, 15, false);
            mErrorDescription.setTag("progress_error_description");
            mErrorButton = new Button(getContext());
            mErrorButton.setTag("progress_error_button");
            mErrorView.addView(mErrorButton, new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        mErrorIcon.setImageResource(icon);
        mErrorTitle.setText(title);
        mErrorDescription.setText(description);
        mErrorButton.setText(buttonText);
        mErrorButton.setOnClickListener(buttonClickListener);
        mState = ERROR;
        showStateView(mErrorView);
    }

    public boolean isErrorCurrentState() {
        return mState == ERROR;
    }

    /** Shows the given state view (null for the content) and hides the other state views and, for a state, the content. */
    private void showStateView(View stateView) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == mLoadingView || child == mEmptyView || child == mErrorView) {
                child.setVisibility(child == stateView ? View.VISIBLE : View.GONE);
            } else if (stateView != null && child.getVisibility() != View.GONE) {
                mHiddenContent.put(child, child.getVisibility());
                child.setVisibility(View.GONE);
            }
        }
    }

    private LinearLayout newStateColumn(String tag) {
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        int padding = dp(24);
        column.setPadding(padding, padding, padding, padding);
        column.setTag(tag);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return column;
    }

    private ImageView addIcon(LinearLayout column) {
        ImageView icon = new ImageView(getContext());
        column.addView(icon, new LinearLayout.LayoutParams(dp(96), dp(96)));
        return icon;
    }

    private TextView addText(LinearLayout column, int sizeSp, boolean bold) {
        TextView text = new TextView(getContext());
        text.setGravity(Gravity.CENTER_HORIZONTAL);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        if (bold) text.setTypeface(Typeface.DEFAULT_BOLD);
        text.setPadding(0, dp(8), 0, dp(8));
        column.addView(text, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return text;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
