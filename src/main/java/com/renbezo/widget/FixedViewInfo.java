/*
 * A plain holder pairing a view with its data and a selectable flag.
 */
package com.renbezo.widget;

import android.view.View;

public class FixedViewInfo {
	public View view;
	public Object data;
	public boolean isSelectable;
}
