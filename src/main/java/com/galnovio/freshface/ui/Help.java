/*
 * Shows a help screen of frequently asked questions as an expandable list, with one group per
 * question and its answer as the only child. Question and answer string ids sit in two parallel
 * arrays read by the same index. The adapter picks top, middle and bottom backgrounds so the rows
 * form one grouped block. Both the back key and the done button open the easy setup screen and
 * close this one.
 */
package com.galnovio.freshface.ui;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.galnovio.freshface.R;

public class Help extends ExpandableListActivity {
    private LayoutInflater mInflater;
    /**
     * Question string ids; entry i pairs with mAnswers[i], because the adapter reads the answer by
     * group index, so both arrays must keep the same length and order.
     */
    private int mFAQs[] = {
            R.string.faq1, R.string.faq4, R.string.faq5, R.string.faq6, R.string.faq7, R.string.faq8,
            R.string.faq9, R.string.faq10, R.string.faq11, R.string.faq12, R.string.faq13
    };
    private int mAnswers[] = {
            R.string.answer1, R.string.answer4, R.string.answer5, R.string.answer6, R.string.answer7,
            R.string.answer8, R.string.answer9, R.string.answer10, R.string.answer11, R.string.answer12,
            R.string.answer13
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_help);

        // The adapter inflates its rows with this, so it must be set before initViews attaches the
        // adapter.
        mInflater = LayoutInflater.from(this);

        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // redirect back key to easy setup
            showEasySetup();
            // Returning true consumes the key, so the default back handling does not also run.
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    private void showEasySetup() {
        Intent intent = new Intent(this, EasySetup.class);
        startActivity(intent);
        // finish removes help from the back stack, so backing out of easy setup does not return
        // here.
        finish();
    }

    private void initViews() {
        Button btn = (Button)findViewById(R.id.btn_done);
        btn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEasySetup();
            }
        });

        FAQAdapter adapter = new FAQAdapter();
        setListAdapter(adapter);
    }

    public final class FAQAdapter extends BaseExpandableListAdapter {
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return getString(mAnswers[groupPosition]);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Packs the group into the bits above the low 16 and the child into the low 16. With
            // one child per group the child is always 0, so group 3 gives 3 << 16 = 196608.
            return (groupPosition << 16) | childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_answer, parent, false);
            }

            TextView tv = (TextView)convertView;
            // Only the answer under the last question gets the bottom cap; every other answer sits
            // in the middle of the block.
            if (groupPosition == mFAQs.length - 1 && isLastChild) {
                tv.setBackgroundResource(R.drawable.btn_high_bottom);
            } else {
                tv.setBackgroundResource(R.drawable.btn_high_middle);
            }
            tv.setText((String)getChild(groupPosition, childPosition));
            // Padding is in pixels; the wider left inset indents each answer under its question.
            tv.setPadding(40, 5, 5, 5);
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return getString(mFAQs[groupPosition]);
        }

        @Override
        public int getGroupCount() {
            return mFAQs.length;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_faq, parent, false);
            }

            TextView tv = (TextView)convertView;
            // The first row is the top cap. The last row is the bottom cap only while collapsed,
            // because once expanded its answer closes the block. A lone collapsed question gets
            // both caps.
            if (groupPosition == 0) {
                if (isExpanded) {
                    tv.setBackgroundResource(R.drawable.btn_high_top);
                } else {
                    if (mFAQs.length == 1) {
                        tv.setBackgroundResource(R.drawable.btn_high_top_bottom);
                    } else {
                        tv.setBackgroundResource(R.drawable.btn_high_top);
                    }
                }
            } else if (groupPosition == mFAQs.length - 1) {
                if (isExpanded) {
                    tv.setBackgroundResource(R.drawable.btn_high_middle);
                } else {
                    tv.setBackgroundResource(R.drawable.btn_high_bottom);
                }
            } else {
                tv.setBackgroundResource(R.drawable.btn_high_middle);
            }
            // Left icon marks a question; the right arrow points down while expanded and sideways
            // while collapsed.
            tv.setCompoundDrawablesWithIntrinsicBounds(
                    getResources().getDrawable(R.drawable.ic_faq),
                    null,
                    getResources().getDrawable(isExpanded ? R.drawable.btn_down_arrow : R.drawable.btn_arrow),
                    null);
            tv.setText((String)getGroup(groupPosition));
            tv.setPadding(15, 0, 15, 0);
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Ids come from positions in a fixed array, so they stay the same across redraws.
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
