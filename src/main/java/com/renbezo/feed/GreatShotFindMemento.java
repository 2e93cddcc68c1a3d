/*
 * Records and restores one of two toggles on a review, great-shot or great-find, together with its
 * count. The two factory methods fix which kind the memento handles, save copies that kind's flag
 * and count from a review into the inherited fields after the base save, and apply writes a given
 * flag and count back onto the matching review fields.
 */
package com.renbezo.feed;

import android.view.View;

import com.renbezo.model.Action;
import com.renbezo.model.Review;
import com.renbezo.model.ReviewMemento;

public class GreatShotFindMemento extends ReviewMemento
{
    public static GreatShotFindMemento GREATSHOT(Review r, View v)
    {
        return new GreatShotFindMemento(Action.GREATSHOT, r, v);
    }
    
    public static GreatShotFindMemento GREATFIND(Review r, View v)
    {
        return new GreatShotFindMemento(Action.GREATFIND, r, v);
    }
    
    protected GreatShotFindMemento(Action which, Review r, View incrementingView)
    {
        super(which, r, incrementingView);
    }
    
    public void save(Review r)
    {
        super.save(r);
        if (kind == Action.GREATSHOT)
        {
            flag = r.greatShot;
            count = r.greatShotsCount;
        }
        else if (kind == Action.GREATFIND)
        {
            flag = r.greatFind;
            count = r.greatFindsCount;
        }
    }
    
    /**
     * A null review is ignored, and a kind other than the two leaves the review unchanged.
     */
    public void apply(Review r, boolean flag, int count)
    {
        if (r != null)
        {
            if (kind == Action.GREATSHOT)
            {
                r.greatShot = flag;
                r.greatShotsCount = count;
            }
            else if (kind == Action.GREATFIND)
            {
                r.greatFind = flag;
                r.greatFindsCount = count;
            }
        }
    }

}
