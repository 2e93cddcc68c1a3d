/*
 * Records and applies one of three review actions (want, tried, loved) on top of ReviewMemento,
 * treating them as mutually exclusive. The static factories choose the Action. save copies the
 * review's current flag and count for that action into the memento, and apply writes a flag and
 * total back to a review. toggle clears the other two flags on the memento's review after the
 * superclass toggle. While groupByReview is set, equality and hashing use only the review ID, so
 * mementos for different actions on the same review are equal.
 */
package com.renbezo.feed;

import android.view.View;

import com.renbezo.model.Action;
import com.renbezo.model.Review;
import com.renbezo.model.ReviewMemento;

/**
 * Memento for the want/tried/love state of a review.
 */
public class WantTryLoveMemento extends ReviewMemento {
    /**
     * True by default; while set, equals and hashCode group mementos by review ID whatever their
     * action is.
     */
    boolean groupByReview = true;

    protected WantTryLoveMemento(Action which, Review r, View ui) {
        super(which, r, ui);
    }

    public static WantTryLoveMemento WANT(Review r, View ui) {
        return new WantTryLoveMemento(Action.WANT, r, ui);
    }

    public static WantTryLoveMemento TRIED(Review r, View ui) {
        return new WantTryLoveMemento(Action.TRIED, r, ui);
    }

    public static WantTryLoveMemento LOVED(Review r, View ui) {
        return new WantTryLoveMemento(Action.LOVED, r, ui);
    }

    @Override
    public void save(Review r) {
        super.save(r);
        // save what we had before
        switch (kind) {
            case WANT:
                this.flag = r.wanted;
                this.count = r.wantsCount;
                break;
            case TRIED:
                this.flag = r.tried;
                // TRIED has no counter on the review, so the saved count is 0.
                this.count = 0;
                break;
            case LOVED:
                this.flag = r.nommed;
                this.count = r.ribbonsCount;
                break;
        }
    }

    // Review data
    @Override
    public void apply(Review r, boolean on, int total) {
        if (r != null) {
            switch (kind) {
                case WANT:
                    r.wanted = on;
                    r.wantsCount = total;
                    break;
                case TRIED:
                    // TRIED sets only the flag; total is not used.
                    r.tried = on;
                    break;
                case LOVED:
                    r.nommed = on;
                    r.ribbonsCount = total;
                    break;
            }
        }
    }

    @Override
    public void toggle() {
        super.toggle();
        // Review data
        switch (kind) {
            case WANT:
                data.tried = false;
                data.nommed = false;
                break;
            case TRIED:
                data.wanted = false;
                data.nommed = false;
                break;
            case LOVED:
                data.wanted = false;
                data.tried = false;
                break;
        }
    }

    @Override
    public int hashCode() {
        // The added constant is 17 * 31 = 527 for every instance, so e.g. reviewID 5 hashes to
        // 532; the hash depends only on reviewID and needs data to be non-null.
        return (groupByReview) ? data.reviewID + 17 * 31 : super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        boolean eq = false;

        if (groupByReview) {
            if (this == o) {
                eq = true;
            } else if (!(o instanceof WantTryLoveMemento)) {
                // don't compare if other object isn't a watcher
            } else {
                WantTryLoveMemento watcher = (WantTryLoveMemento) o;
                // With both reviews present, only reviewID is compared; if either is null, the two
                // are equal only when both are null.
                eq = (data != null && watcher.data != null) ? data.reviewID == watcher.data.reviewID
                    : (data == watcher.data);
            }
        } else
            eq = super.equals(o);

        return eq;
    }
}
