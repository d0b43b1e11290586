package com.roughike.bottombar;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

/**
 * Stand-in for the bottom navigation bar: one row of tabs read from the XML resource named by the
 * layout attribute bb_tabXmlResource (&lt;tabs&gt;&lt;tab id= icon= title= /&gt;&lt;/tabs&gt;). Each tab
 * view carries its tab id; the first tab starts selected, and a tap on another tab selects it and
 * tells the listener.
 */
public class BottomBar extends LinearLayout {
    private int currentTabId = View.NO_ID;
    private OnTabSelectListener onTabSelectListener;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if ("bb_tabXmlResource".equals(attrs.getAttributeName(i)))
                addTabs(attrs.getAttributeResourceValue(i, 0));
        }
    }

    private void addTabs(int xmlResource) {
        XmlResourceParser parser = getResources().getXml(xmlResource);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "tab".equals(parser.getName()))
                    addTab(parser);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the tabs", e);
        } finally {
            parser.close();
        }
    }

    private void addTab(XmlResourceParser parser) {
        TextView tab = new TextView(getContext());
        tab.setGravity(Gravity.CENTER);
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String name = parser.getAttributeName(i);
            int resource = parser.getAttributeResourceValue(i, 0);
            if ("id".equals(name)) {
                tab.setId(resource);
            } else if ("icon".equals(name) && resource != 0) {
                tab.setCompoundDrawablesWithIntrinsicBounds(null, getContext().getDrawable(resource), null, null);
            } else if ("title".equals(name)) {
                tab.setText(resource != 0 ? getResources().getString(resource) : parser.getAttributeValue(i));
            }
        }
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the tab that is already selected changes nothing and calls no listener
                // here, while the library can report it to a reselect listener.
                if (v.getId() != currentTabId) {
                    select(v.getId());
                    if (onTabSelectListener != null)
                        onTabSelectListener.onTabSelected(currentTabId);
                }
            }
        });
        addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        if (currentTabId == View.NO_ID)
            select(tab.getId());
    }

    private void select(int tabId) {
        currentTabId = tabId;
        for (int i = 0; i < getChildCount(); i++) {
            View tab = getChildAt(i);
            tab.setSelected(tab.getId() == tabId);
            tab.setAlpha(tab.getId() == tabId ? 1f : 0.5f);
        }
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        setOnTabSelectListener(listener, true);
    }

    public void setOnTabSelectListener(OnTabSelectListener listener, boolean shouldFireInitially) {
        onTabSelectListener = listener;
        if (shouldFireInitially && listener != null && currentTabId != View.NO_ID)
            listener.onTabSelected(currentTabId);
    }

    public int getCurrentTabId() {
        return currentTabId;
    }
}
