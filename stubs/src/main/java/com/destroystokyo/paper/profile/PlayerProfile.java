// Stand-in for the Paper API (not the real paper-api, which no registry here serves): only what TalveRa calls.
package com.destroystokyo.paper.profile;

import java.util.UUID;

/** A player's game profile: the UUID and name the player plays under. */
public interface PlayerProfile {

    UUID getId();

    String getName();
}
