/*
 * Each row is the platform's simple_list_item_1 text view, filled by ArrayAdapter and then given
 * the item's text with the first match of the query set in bold, ignoring case.
 */
package com.maven.mavenflip.view.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.maven.mavenflip.model.TextItemSearch;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The texts found by the word search, the searched word in bold.
 */
public class WordSearchListAdapter extends ArrayAdapter<TextItemSearch> {

    private final String query;

    public WordSearchListAdapter(Context context, ArrayList<TextItemSearch> items, String query) {
        super(context, android.R.layout.simple_list_item_1, items);
        this.query = query;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        String text = getItem(position).getText();
        SpannableString span = new SpannableString(text);
        // Both sides are lower-cased with Locale.ROOT so the match doesn't depend on the device
        // locale. For example, the text "Brasil Hoje" and the query "hoje" give start 7, and the
        // bold covers 7 to 11. Only the first match is bolded.
        int start = text.toLowerCase(Locale.ROOT).indexOf(query.toLowerCase(Locale.ROOT));
        // With no match (start -1) the text is shown plain.
        if (start >= 0)
            span.setSpan(new StyleSpan(Typeface.BOLD), start, start + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(span);
        return view;
    }
}
