/*
 * A horizontal list that lets children and padding draw past its edges, puts a spacing of 2
 * between items and scrolls with the snapping dynamics below.
 */
package com.renbezo.view;

import android.content.Context;
import android.util.AttributeSet;

import com.renbezo.widget.HorizontalListView;
import com.sonyericsson.util.Dynamics;

public class StreamView extends HorizontalListView {
	
	public static final int PAGING_VIEW_TAG = 1;
	
	public StreamView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setClipChildren(false);
		super.setClipToPadding(false);
		super.setDynamics(new SimpleDynamics(0.9f, 4));
		
		super.setSpacing(2);
				
        	}

	class SimpleDynamics extends Dynamics
    {
		private float mFrictionFactor;
		private float mSnapToFactor;

		public SimpleDynamics(float frictionFactor, float snapToFactor)
		{
			mFrictionFactor = frictionFactor;
			mSnapToFactor = snapToFactor;
		}

		@Override
		protected void onUpdate(int dt)
		{
			float delta = getDistanceToLimit();

			if (delta != 0)
			{
				// Outside the limit the velocity is replaced by 4 times the distance, 1.25 times
				// that within 50. For example, a delta of 100 gives 400, and a dt of 16 then moves
				// the position by 6.4. Friction then scales the velocity by 0.9 on each update.
				mVelocity = mSnapToFactor * delta;

				// Speed up when close to the limit
				if (Math.abs(delta) < 50)
				{
					mVelocity = mVelocity * 1.25f;
				}

			}

			mPosition += mVelocity * dt / 1000;

			mVelocity *= mFrictionFactor;
		}


	}


}
