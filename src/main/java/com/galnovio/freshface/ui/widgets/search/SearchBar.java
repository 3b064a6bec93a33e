/*
 * A horizontal bar whose text field launches a web search and whose button launches a voice web
 * search, both started through the hosting AHome activity. A long-click listener or tag set on the
 * bar is copied to both children.
 */
package com.galnovio.freshface.ui.widgets.search;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.galnovio.freshface.R;
import com.galnovio.freshface.ui.AHome;

/**
 * The search bar widget: its text field starts a web search, its button a voice search.
 */
public class SearchBar extends LinearLayout implements View.OnClickListener {
    private View mSearchText;
    private View mVoiceButton;

    public SearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children exist only after inflation, and the layout must contain both ids for the
        // listener calls below to work.
        mSearchText = findViewById(R.id.search_src_text);
        mVoiceButton = findViewById(R.id.search_voice_btn);
        mSearchText.setOnClickListener(this);
        mVoiceButton.setOnClickListener(this);
    }

    /**
     * The view's context must be an AHome activity, as the cast at the end assumes.
     */
    public void onClick(View v) {
        Intent intent;
        // Any other clicked view, meaning the text field, gets the plain web search.
        if (v == mVoiceButton) {
            intent = new Intent(RecognizerIntent.ACTION_WEB_SEARCH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        } else {
            intent = new Intent(Intent.ACTION_WEB_SEARCH);
            // An empty query opens the search with no text entered.
            intent.putExtra(SearchManager.QUERY, "");
        }
        ((AHome) getContext()).startActivitySafely(intent);
    }

    /**
     * The children take the touches, so they get the long click and the tag too.
     */
    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        // Only valid after onFinishInflate, since the child fields are null until then.
        super.setOnLongClickListener(l);
        mSearchText.setOnLongClickListener(l);
        mVoiceButton.setOnLongClickListener(l);
    }

    @Override
    public void setTag(Object tag) {
        super.setTag(tag);
        mSearchText.setTag(tag);
        mVoiceButton.setTag(tag);
    }
}
