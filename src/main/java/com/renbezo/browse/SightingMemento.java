/*
 * Records a sighting's flag and count for one user action (want, tried or loved) through the
 * FlagCountMemento base, so the change can be toggled and later restored, and keeps a shown
 * SightingView in step. The static factories pick the kind, and the constructor saves the state at
 * once. toggle also clears the other two action flags on the sighting, so that only one of the
 * three stays set, and clears the view's phantom state for this kind. restore clears that phantom
 * too, and both refresh the view's right tab.
 */
package com.renbezo.browse;

import android.view.View;

import com.renbezo.model.Action;
import com.renbezo.model.FlagCountMemento;
import com.renbezo.model.Sighting;

/**
 * A SightingMemento captures a sighting's want, tried or loved state so that
 * it can be toggled and restored
 */
public class SightingMemento extends FlagCountMemento<Sighting> {
    // ////////////////////////////////////////////////////////////////////////////
    // / Initialization
    // ////////////////////////////////////////////////////////////////////////////
    public static SightingMemento WANT(Sighting s, View v) {
        return new SightingMemento(Action.WANT, s, v);
    }

    public static SightingMemento TRIED(Sighting s, View v) {
        return new SightingMemento(Action.TRIED, s, v);
    }

    public static SightingMemento LOVED(Sighting s, View v) {
        return new SightingMemento(Action.LOVED, s, v);
    }

    protected SightingMemento(Action which, Sighting s, View v) {
        super();
        // kind must be set before save, because save switches on it to pick which fields to copy.
        kind = which;
        save(s);
        setView(v);
    }

    // ////////////////////////////////////////////////////////////////////////////
    // / Members
    // ////////////////////////////////////////////////////////////////////////////
    /**
     * The state represented captures a change to one of the user actions
     * want, tried or loved
     */
    protected Action kind;

    /** The kind of user action captured by this memento */
    public Action getKind() {
        return kind;
    }

    // ////////////////////////////////////////////////////////////////////////////
    // / Implementation
    // ////////////////////////////////////////////////////////////////////////////
    @Override
    public void save(Sighting s) {
        super.save(s);
        switch (kind) {
            case WANT:
                flag = s.wanted;
                // For example, wanted true with wantsCount 5 saves flag true and count 5.
                count = s.wantsCount;
                break;

            case TRIED:
                flag = s.tried;
                // Tried has no counter, so a count of 0 is stored and apply ignores it.
                count = 0;
                break;

            case LOVED:
                flag = s.nommed;
                count = s.ribbonsCount;
                break;
        }
    }

    @Override
    public void apply(Sighting s, boolean flag, int count) {
        // A null sighting is ignored, leaving nothing changed.
        if (s != null)
            switch (kind) {
                case WANT:
                    s.wanted = flag;
                    s.wantsCount = count;
                    break;

                case TRIED:
                    s.tried = flag;
                    break;

                case LOVED:
                    s.nommed = flag;
                    s.ribbonsCount = count;
                    break;
            }
    }

    @Override
    public void toggle() {
        super.toggle();
        // Clear the other actions and the phantom state of this kind
        SightingView sv = (view != null && view.get() instanceof SightingView) ? (SightingView) view
                .get() : null;
        switch (kind) {
            case WANT:
                // Clearing tried and loved keeps the three actions mutually exclusive after a want
                // toggle.
                data.tried = false;
                data.nommed = false;
                if (sv != null)
                    sv.clearPhantomWant();
                break;
            case TRIED:
                data.wanted = false;
                data.nommed = false;
                if (sv != null)
                    sv.clearPhantomTried();
                break;
            case LOVED:
                data.wanted = false;
                data.tried = false;
                if (sv != null)
                    sv.clearPhantomLoved();
                break;
        }
        if (sv != null)
            sv.configureRightTab(data);
    }

    @Override
    public void restore() {
        super.restore();
        if (view != null && view.get() instanceof SightingView) {
            SightingView sv = (SightingView) view.get();
            switch (kind) {
                case WANT:
                    sv.clearPhantomWant();
                    break;

                case TRIED:
                    sv.clearPhantomTried();
                    break;

                case LOVED:
                    sv.clearPhantomLoved();
                    break;
            }
            sv.configureRightTab(data);
        }
    }

    /**
     * Provide a representation a memento's internal state, for logging/display
     * purposes
     *
     * @return representation of internal state
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('{').append(kind).append(": Sighting #")
                .append(data != null ? data.id : -1).append(':').append(super.toString())
                .append('}');
        return sb.toString();
    }
}
