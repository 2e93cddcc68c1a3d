package com.renbezo.model;

/**
 * Kinds of user reaction to a sighting.
 */
public enum Action {
    /// A want action
    WANT,
    /// A tried action
    TRIED,
    /// A loved action
    LOVED,
    /// A great shot action
    GREATSHOT,
    /// A great find action
    GREATFIND;
}
