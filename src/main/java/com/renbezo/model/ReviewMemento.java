/*
 * Records an undo entry for a review. It holds the action kind and the saved review, and inherits
 * the flag, count and view. Equality and hashing use only flag, count, kind and the review id, so
 * two mementos for the same review state match even when they hold different Review instances.
 */
package com.renbezo.model;

import android.view.View;

/**
 * Basic class for review memento object's, used to bookkeep undo operations applied to reviews.
 *
 */
public abstract class ReviewMemento extends FlagCountMemento<Review> {

    protected ReviewMemento(Action action, Review review, View view) {
        super();
        kind = action;
        save(review);
        setView(view);
    }

    public Action getKind() {
        return kind;
    }

    @Override
    public int hashCode() {
        // Mixes the fields with multiplier 31. For example, flag true, count 2, kind ordinal 1 and
        // reviewID 7 give (528*31+2)*31+1, then *31+7 = 15731608.
        return ((((((flag ? 1 : 0) + 0x20F) * 0x1F) + count) * 0x1F) + kind.ordinal()) * 0x1F + data.reviewID;
    }

    @Override
    public boolean equals(Object o) {
        boolean eq = (this == o);
        if (!eq && o instanceof ReviewMemento) {
            ReviewMemento other = (ReviewMemento) o;
            eq = (flag == other.flag) && (count == other.count)
                    && (kind == other.kind)
                    && ((data != null) && (other.data != null) ? ((this.data.reviewID == other.data.reviewID)) : (data == other.data));
        }
        return eq;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('{').append(kind)
                .append(": Review #").append(data != null ? data.reviewID : -1).append(':')
                .append(super.toString()).append('}');
        return sb.toString();
    }
    protected Action kind;
}
