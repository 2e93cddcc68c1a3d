/*
 * Lets a model report and change whether it is being followed.
 */
package com.renbezo.model;

public interface Followable {
    boolean isFollowing();
    void setFollowing(boolean isFollowing);
}
