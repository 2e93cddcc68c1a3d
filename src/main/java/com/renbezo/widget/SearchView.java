package com.renbezo.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renbezo.R;

/**
 * Search bar inflated from R.layout.searchview that forwards submit, text changes and close clicks
 * to listeners.
 */
public class SearchView extends LinearLayout 
          implements View.OnClickListener, TextView.OnEditorActionListener, TextWatcher
{

  final View      closeBtn;
  final EditText  editField;

  // Callbacks for recipient of events
  OnQueryTextListener  queryTextListener;
  OnCloseListener      closeListener;

  public SearchView(Context context)
  {
	this(context, null);
  }

  public SearchView(Context context, AttributeSet attrs)
  {
	super(context, attrs);

	setFocusable(true);

	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	inflater.inflate(R.layout.searchview, this, true);

	setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

	closeBtn = findViewById(R.id.search_close_btn);
	closeBtn.setOnClickListener(this);

	editField = (EditText) findViewById(R.id.search_src_text);
    // The editor action listener and this view's TextWatcher are both registered on the
    // field here, so onQueryTextChange fires as the text changes.
    editField.setOnEditorActionListener(this);
    editField.addTextChangedListener(this);
	editField.setFocusable(true);
  }

  public void setText(CharSequence query)
  {
	if ( editField != null ) editField.setText( query );
  }

  public void clear()
  {
	if ( editField != null ) 
		editField.setText( null );
  }

  public void setOnQueryTextListener(OnQueryTextListener listener)
  {
	queryTextListener = listener;
  }

  public void setOnCloseListener(OnCloseListener listener)
  {
	closeListener = listener;
  }

  @Override
  public void onClick(View v)
  {
	if(v == closeBtn && closeListener!=null)
    {
      closeListener.onClose();
    }
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
  {
    if (queryTextListener != null) queryTextListener.onQueryTextSubmit (editField.getText().toString());
    // Returns false so the editor still performs its default action after the submit callback.
    return false;
  }

  // TextWatcher interface
  @Override
  public void afterTextChanged(Editable s){}
  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after){}
  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count)
  {
    if (queryTextListener != null) queryTextListener.onQueryTextChange(s.toString());
  }

  public void showKeyboard()
  {
    View v = editField;

    v.setFocusable(true);
    v.requestFocus();
    InputMethodManager imm = (InputMethodManager) (getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
    imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
  }

  public void hideKeyboard()
  {
    // Prefers the focused child's window token, falling back to the edit field.
    View v = this.getFocusedChild();

    if (v == null) v = editField;
    if (v != null)
    {
      InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
  }

  /**
   * Callback interface for query submission.
   */
  public interface OnQueryTextListener
  {

	/**
	* Called when the user submits the query from the keyboard's editor action.
	*
	* @param query The query text that is being submitted
	*/
	boolean onQueryTextSubmit(String query);

	/**
	* Called whenever the text in the search text field changes
	*
	* @param newText The new content of the query text field.
	*/
	boolean onQueryTextChange(String newText);
 
  }

  /**
   * Callback interface for when the close button is clicked.
   */
  public interface OnCloseListener
  {
	boolean onClose();
  }
}
