/*
 * Fills search result rows from a list of FSObject, putting a name, with its sightings count when
 * above zero, in text1 and an address in text2. Places show their address when it is non-null;
 * Items always hide it. A caller may swap in its own Filter through setFilter, which getFilter
 * then returns.
 */
package com.renbezo.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.renbezo.model.FSObject;
import com.renbezo.model.Item;
import com.renbezo.model.Place;

import java.util.List;

public class SearchResultsAdapter extends ArrayAdapter<FSObject>
{
  private LayoutInflater _inflater;
  private int _itemParentId;
  private List<FSObject>  _objects;

  public SearchResultsAdapter(Context context, int itemParentId, List<FSObject> objects)
  {
	super(context, itemParentId, objects);
    _objects = objects;
	_itemParentId = itemParentId;
	_inflater = LayoutInflater.from(context);
  }
  
  private Filter filter = null;
  public void setFilter(Filter f) 
  {
	filter = f;
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) 
  {
	TextView nameText;
	TextView addrText;
	if (convertView == null) 
	{
	  convertView = _inflater.inflate(_itemParentId, null);
	  nameText = (TextView) convertView.findViewById(android.R.id.text1);
	  nameText.setHorizontallyScrolling(true);
	  addrText = (TextView) convertView.findViewById(android.R.id.text2);
	  addrText.setHorizontallyScrolling(true);
	  // Row views are cached on the tag as name then address, so the read back below depends on
	  // this order.
	  Object[]  objs = {nameText, addrText};
	  convertView.setTag(objs);
	}
	else
	{
	  Object[]  objs = (Object[])convertView.getTag(); 
	  nameText = (TextView) objs[0]; 
	  addrText = (TextView) objs[1];
	}

	// For a position out of range, a recycled row keeps its old text.
	if(position >= 0 && position < getCount())
	{
	  FSObject fsObj = getItem(position);
      if ( fsObj instanceof Place )
      {
        Place place = (Place) fsObj;

        // A place named Park with 3 sightings shows "Park (3)".
        if ( place.sightingsCount > 0 )
          nameText.setText(place.name + " (" + place.sightingsCount + ")");
        else
          nameText.setText(place.name);

        if (place.address != null)
        {
          addrText.setText(place.address);
          addrText.setVisibility(View.VISIBLE);
        }
        else
        {
          // Hiding is needed because a recycled row may still show another place's address.
          addrText.setVisibility(View.GONE);
        }
      }
      else if ( fsObj instanceof Item )
      {
        Item item = (Item) fsObj;

        if ( item.sightingsCount > 0 )
          nameText.setText(item.name + " (" + item.sightingsCount + ")");
        else
          nameText.setText(item.name);
        // Items never have an address line, so a recycled row's address is hidden.
        addrText.setVisibility(View.GONE);
      }
	}

	return convertView;
  }

  @Override
  public Filter getFilter() 
  {
	// Without a filter set, the ArrayAdapter default is used.
	return (filter != null)? 
		    filter: super.getFilter();
  }
}
