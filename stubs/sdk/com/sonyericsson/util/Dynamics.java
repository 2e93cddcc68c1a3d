// Stand-in for com.sonyericsson.util.Dynamics (not on any registry here), written from its callers:
// a position moved by a velocity over time; subclasses say how in onUpdate, and may keep it within
// the limits.
package com.sonyericsson.util;

public abstract class Dynamics {

    protected float mPosition;
    protected float mVelocity;
    private float mMaxPosition = Float.MAX_VALUE;
    private float mMinPosition = -Float.MAX_VALUE;
    private long mLastTime;

    /**
     * Also stamps the time from which the next update counts.
     */
    public void setState(float position, float velocity, long now) {
        mPosition = position;
        mVelocity = velocity;
        mLastTime = now;
    }

    public float getPosition() {
        return mPosition;
    }

    public float getVelocity() {
        return mVelocity;
    }

    public void setMaxPosition(float maxPosition) {
        mMaxPosition = maxPosition;
    }

    public void setMinPosition(float minPosition) {
        mMinPosition = minPosition;
    }

    /**
     * Moves on by the milliseconds since the last update (or setState).
     */
    public void update(long now) {
        int dt = (int) (now - mLastTime);
        mLastTime = now;
        onUpdate(dt);
    }

    /**
     * True when the speed is under the velocity tolerance and the position is within the limits
     * widened by the position tolerance.
     */
    public boolean isAtRest(float velocityTolerance, float positionTolerance) {
        boolean still = Math.abs(mVelocity) < velocityTolerance;
        boolean withinLimits = mPosition - positionTolerance < mMaxPosition
                && mPosition + positionTolerance > mMinPosition;
        return still && withinLimits;
    }

    /**
     * 0 within the limits, otherwise the signed distance from the position to the limit passed.
     */
    protected float getDistanceToLimit() {
        if (mPosition > mMaxPosition) {
            return mMaxPosition - mPosition;
        }
        if (mPosition < mMinPosition) {
            return mMinPosition - mPosition;
        }
        return 0;
    }

    /**
     * @param dt milliseconds since the last update
     */
    protected abstract void onUpdate(int dt);
}
