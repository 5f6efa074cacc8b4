package com.welbelia.mobile.model;

/**
 * State of a friendship as seen from one side. The name is what a Friends entry stores under
 * "status": FTSent for a request this user sent, FTReceived for one waiting for this user's
 * answer, FTFriend once accepted.
 */
public enum FriendStatus {
    FTSent,
    FTReceived,
    FTFriend
}
