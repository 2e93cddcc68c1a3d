/*
 * Builds a place form, fills it from the hosting activity's intent, and turns its fields back into
 * a Place. onCreateView must run first to bind the fields. onActivityCreated then reads the intent
 * extras and presets the name. In edit mode it copies a passed Place into the fields through
 * initWithPlace; in add mode it hides the phone, website and closed-checkbox row. collect reads
 * the fields back into a fresh Place.
 */
package com.renbezo.place;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.renbezo.R;
import com.renbezo.model.Place;

/**
 * Form for editing and creating new places.
 */
public class PlaceEditFormFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {
	/*
	 * Statics
	 */
	static final int PRIMARY_ANIMATION_DURATION = 500;
	/**
	 * Computed once when the class loads; it decides in onCreateView whether the themed inflater
	 * is used.
	 */
	static boolean SUPPORTS_HONEYCOMB = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

	/*
	 * Attachments
	 */

	int mode;
	/**
	 * Set only when the intent's mode extra is 2 and a "place" parcelable is present; otherwise it
	 * stays null and initWithPlace does nothing.
	 */
	Place editingPlace;
	EditText placeName;
	EditText address1;
	EditText city;
	EditText state;
	EditText country;
	EditText phone;
	EditText website;
	CheckBox closedPrivate;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v;
		// Apply holographic theme to form controls (text fields, etc.), if available.
		if (SUPPORTS_HONEYCOMB) {
			// Wrapping the activity in a Holo Light theme and cloning the inflater applies that
			// theme to this layout only, leaving the activity's own theme as it is.
			Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light);
			LayoutInflater themedInflater = inflater.cloneInContext(contextThemeWrapper);

			v = themedInflater.inflate(R.layout.place_edit_form_fragment, container, false);
		} else {
			v = inflater.inflate(R.layout.place_edit_form_fragment, container, false);
		}
		this.placeName = (EditText) v.findViewById(R.id.edit_name);
		this.address1 = (EditText) v.findViewById(R.id.edit_address1);
		this.city = (EditText) v.findViewById(R.id.edit_city);
		this.state = (EditText) v.findViewById(R.id.edit_state);
		this.country = (EditText) v.findViewById(R.id.edit_country);
		this.phone = (EditText) v.findViewById(R.id.edit_phone);
		this.website = (EditText) v.findViewById(R.id.edit_website);
		this.closedPrivate = (CheckBox)v.findViewById(R.id.edit_closed_private);
		this.closedPrivate.setOnCheckedChangeListener(this);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle extras = this.getActivity().getIntent().getExtras();

		if (null != extras) {
			// Initialize place name, if given in intent
			String placeName = extras.getString(PlaceEditActivity.PLACE_NAME);
			if (null != placeName && placeName.length() > 0) {
				this.placeName.setText(placeName);
				// Puts the cursor after the preset name, so "Cafe" gives selection 4.
				this.placeName.setSelection(placeName.length());
			}
			// A missing mode extra counts as 1, so every value other than 2 takes the add path and
			// hides the optional fields.
			int mode = extras.getInt("mode", 1);
			if (2 == mode) {
				if (extras.containsKey("place"))
					this.editingPlace = (Place) extras.getParcelable("place");
			}
			else {
				// Adding a place, trim fields not needed upfront
				if (null != this.phone)
					this.phone.setVisibility(View.GONE);
				if (null != this.website)
					this.website.setVisibility(View.GONE);
				if (null != this.closedPrivate) {
					// The checkbox's parent is hidden rather than the checkbox itself, so any row
					// or label around it disappears too.
					View parent = (View) this.closedPrivate.getParent();
					if (null != parent)
						parent.setVisibility(View.GONE);
				}
			}
			// Runs after the intent name is set, so a non-empty place name replaces it, while an
			// empty one leaves it because _set skips empty values.
			this.initWithPlace(this.editingPlace);
		}
	}

	void initWithPlace(Place place) {
		if (null != place) {
			_set(this.placeName, place.name);
			_set(this.address1, place.address);
			_set(this.city, place.city);
			_set(this.state, place.state);
			_set(this.country, place.country);
			_set(this.phone, place.phone);
			_set(this.website, place.website);
			if (null != this.closedPrivate)
				this.closedPrivate.setChecked(place.closed);
		}
	}

	void _set(EditText field, CharSequence value) {
		// Null fields are skipped, and empty values are skipped so existing text is kept rather
		// than cleared.
		if ((null != field) && !TextUtils.isEmpty(value)) {
			field.setText(value);
			field.setSelection(value.length());
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == this.closedPrivate)
		{

		}
	}

	/**
	 * Expects onCreateView to have bound the fields. Empty fields leave the matching Place member
	 * unset, and with no address, city or state, fullAddress becomes the empty string.
	 */
	public Place collect() {
		Place place = new Place();
		place.name = this.placeName.getText().toString();
		StringBuilder _fullAddressBuilder = new StringBuilder();
		if (this.address1.length() > 0) {
			place.address = this.address1.getText().toString();
			_fullAddressBuilder.append(place.address);
		}
		if (this.city.length() > 0) {
			place.city = this.city.getText().toString();
			// Parts are joined with a bare comma: address "1 Main", city "Oakland", state "CA"
			// gives "1 Main,Oakland,CA". With no address the result starts with the city, for
			// example "Oakland".
			if (_fullAddressBuilder.length() > 0)
				_fullAddressBuilder.append(',');
			_fullAddressBuilder.append(place.city);
		}
		if (this.state.length() > 0) {
			place.state = this.state.getText().toString();
			if (_fullAddressBuilder.length() > 0)
				_fullAddressBuilder.append(',');
			_fullAddressBuilder.append(place.state);
		}
		place.fullAddress = _fullAddressBuilder.toString();
		if (this.country.length() > 0)
			place.country = this.country.getText().toString();
		// Only phone and website are null-checked here; the other fields are read directly.
		if (null != this.phone && this.phone.length() > 0)
			place.phone = this.phone.getText().toString();
		if (null != this.website && this.website.length() > 0)
			place.website = this.website.getText().toString();
		// Reads the checkbox even when add mode hid its row, in which case it returns the box's
		// unchanged state.
		place.closed = this.closedPrivate.isChecked();
		return place;
	}
	
	public String getPlaceName() {
		// Returns null until onCreateView has bound the field.
		return null != this.placeName ? this.placeName.getText().toString() : null;
	}

}
