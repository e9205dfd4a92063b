/*
 * Lists strings in an adapter whose visible items can be narrowed by typed text. Every item query
 * is answered from filteredList, and the lazily created TextFilter replaces that list with the
 * entries in which any comma-separated part starts with the typed text, ignoring case.
 */
package de.galberel.weltwald;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FilterAdapter extends ArrayAdapter<String> implements Filterable {

  private TextFilter filter;
  private List<String> textList;
  private List<String> filteredList;

  public FilterAdapter(Context context, int textViewResourceId, List<String> objects) {
    // The ArrayAdapter gets no items of its own; the overridden count, item and position methods
    // answer from filteredList instead.
    super(context, textViewResourceId);
    this.textList = objects;
    // Both fields start as the same list, so all entries show until a filter runs.
    this.filteredList = objects;
  }

  @Override
  public int getCount() {
    return filteredList.size();
  }

  @Override
  public String getItem(int position) {
    return filteredList.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public int getPosition(String item) {
    return filteredList.indexOf(item);
  }

  @Override
  public Filter getFilter() {
    if (filter == null){
      filter = new TextFilter();
    }
    return filter;
  }    

  private class TextFilter extends Filter {

    @Override
    protected Filter.FilterResults performFiltering(CharSequence constraint) {

      Filter.FilterResults results = new Filter.FilterResults();

      // Empty or null input restores the full list in its given order, unsorted.
      if ((constraint == null) || (constraint.length() == 0)) {
        results.values = textList;
        results.count = textList.size();
      }
      else {
        String testString = constraint.toString().toLowerCase();
        ArrayList<String> filteredStrings = new ArrayList<String>();
        for (String text : textList) {
          // An entry "Oak, Pine" matches "pi" because " Pine" is trimmed and lowercased to "pine".
          String[] values = text.split(",");
          for (String value : values) {
            if (value.trim().toLowerCase().startsWith(testString)) {
              // The first matching part adds the entry, so "Bay, Bay" typed as "ba" appears once.
              filteredStrings.add(text);
              break;
            }
          }
        }
        // Matches are sorted in natural String order, so uppercase letters sort before lowercase
        // ones.
        Collections.sort(filteredStrings);
        results.values = filteredStrings;
        results.count = filteredStrings.size();
      }

      return results;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
      filteredList = (ArrayList<String>)results.values;
      // With no matches, views are told the data is invalid rather than merely changed.
      if (results.count > 0) {
        notifyDataSetChanged();
      }
      else {
        notifyDataSetInvalidated();
      }
    }
  }  
}
