// Stand-in for the Paper API (not the real paper-api, which no registry here serves): only what TalveRa calls.
package org.bukkit;

import java.io.File;

/** A loaded world. */
public interface World {

    /** The world's folder on disk. */
    File getWorldFolder();
}
