package com.talvera.identity;

import com.talvera.bedrock.BedrockIdentity;
import com.talvera.util.MinecraftNames;
import com.talvera.util.UuidUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;

/**
 * Thread-safe, indexed identity store backed by {@code identities.yml}.
 *
 * <p>The service owns the indexes ({@code knownByUuid}, {@code knownByName}, {@code offlineByUuid},
 * {@code bedrockByXuid}) and exposes query/mutate methods. The on-disk file is human-readable and
 * grouped by identity type. Runtime saves are coalesced so a burst of join/rename events performs
 * at most one scheduled background write.
 */
public final class IdentityService {

    /**
     * On-disk schema version. When a newer (higher) version is read, the plugin warns but still
     * best-effort parses the file.
     */
    private static final int SCHEMA_VERSION = 1;

    /**
     * Result of a mutation meant for administrator feedback. {@code persisted=false} means the
     * in-memory change was already applied but the backing YAML write failed; the caller must not
     * report that durable save succeeded.
     */
    public static final class PersistenceResult<T> {
        private final T value;
        private final boolean persisted;

        /**
         * Only this service builds results, so persisted=false always comes from a refused or
         * failed saveLocked.
         */
        private PersistenceResult(T value, boolean persisted) {
            this.value = value;
            this.persisted = persisted;
        }

        public T value() {
            return value;
        }

        public boolean persisted() {
            return persisted;
        }
    }

    private final Plugin plugin;
    private final File file;

    // Java players (verified online-style UUIDs)
    private final Map<UUID, KnownPlayer> knownByUuid = new ConcurrentHashMap<>();
    /**
     * Invariant: each key maps to the strongest claim, by compareNameClaim, among the known
     * players whose lowercased name equals that key.
     */
    private final Map<String, KnownPlayer> knownByName = new ConcurrentHashMap<>(); // lowercased name -> player

    // Temporary offline-only identities (offline-style UUIDs)
    private final Map<UUID, OfflineIdentity> offlineByUuid = new ConcurrentHashMap<>();

    // Bedrock identities, keyed by stable XUID
    private final Map<String, BedrockIdentity> bedrockByXuid = new ConcurrentHashMap<>();

    /**
     * Persisted "ignore library entry" set of online-style UUIDs. Kept separate from
     * {@link #knownByUuid}; a UUID is never flagged while it is known, and an authenticated join or
     * backfill of that UUID removes the flag.
     */
    private final Set<UUID> ignoredUuids = ConcurrentHashMap.newKeySet();

    // YAML structural mutations, writes, clearing, and reload are serialized as a single unit so a
    // clear cannot interleave with an add and leave the persisted store inconsistent with memory.
    private final Object saveLock = new Object();
    /**
     * True from the moment a background save is scheduled until that save starts.
     */
    private final AtomicBoolean savePending = new AtomicBoolean(false);

    /**
     * Set when {@link #load()} encounters a corrupt/unreadable store. Every save goes through
     * saveLocked(), which refuses to rewrite the broken file with the in-memory store (data-loss
     * guard). Cleared by a subsequent successful {@link #load()}.
     */
    private volatile boolean loadFailed = false;

    public IdentityService(Plugin plugin) {
        this.plugin = plugin;
        // The store lives directly in the plugin's data folder, and write() creates that folder on
        // the first save if it is missing.
        this.file = new File(plugin.getDataFolder(), "identities.yml");
    }

    // ---------------- Persistence ----------------

    /** Load {@code identities.yml}. Corrupt files are snapshotted before the loader throws. */
    public void load() {
        synchronized (saveLock) {
            loadLocked();
        }
    }

    /**
     * Flush any pending change and rebuild this instance from identities.yml as one serialized unit.
     */
    public boolean saveAndReload() {
        synchronized (saveLock) {
            // A refused or failed save stops here, so memory is not reloaded over changes that
            // never reached the file.
            if (!saveLocked()) {
                return false;
            }
            loadLocked();
            return true;
        }
    }

    private void loadLocked() {
        Map<UUID, KnownPlayer> previousKnownByUuid = new ConcurrentHashMap<>(knownByUuid);
        Map<String, KnownPlayer> previousKnownByName = new ConcurrentHashMap<>(knownByName);
        Map<UUID, OfflineIdentity> previousOfflineByUuid = new ConcurrentHashMap<>(offlineByUuid);
        Map<String, BedrockIdentity> previousBedrockByXuid = new ConcurrentHashMap<>(bedrockByXuid);
        Set<UUID> previousIgnoredUuids = Set.copyOf(ignoredUuids);

        // The snapshots above are taken before clearing so a failed parse can put the previous
        // in-memory store back. A missing file is not an error: the store stays empty and saves
        // stay allowed.
        loadFailed = false;
        clearAll();
        if (!file.exists()) {
            return;
        }
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
        } catch (IOException | InvalidConfigurationException ex) {
            // A corrupt identity database is high-risk runtime data, not disposable cache. Preserve the
            // exact broken bytes before anything else, and fail closed rather than returning an empty
            // store that a later admin save could overwrite.
            restoreAll(previousKnownByUuid, previousKnownByName, previousOfflineByUuid,
                    previousBedrockByXuid, previousIgnoredUuids);
            // Readers get the previous contents back, but with this flag set every save is
            // refused, so the broken file on disk is never replaced.
            loadFailed = true;
            throw preserveUnreadableFile(ex);
        }
        try {
            // A file without schema-version is read as version 1.
            int onDisk = yaml.getInt("schema-version", 1);
            if (onDisk > SCHEMA_VERSION) {
                plugin.getLogger().warning("identities.yml is schema-version " + onDisk
                    + ", newer than this build supports (" + SCHEMA_VERSION + "). Loading it anyway, but some records may be ignored or misread - you are likely running an older plugin than the data was written for.");
            }
            loadJava(yaml.getConfigurationSection("java"));
            loadOffline(yaml.getConfigurationSection("offline"));
            loadBedrock(yaml.getConfigurationSection("bedrock"));
            // One malformed key must not discard valid data; each entry must also be a real
            // online-style UUID that is not already a known player, otherwise it is dropped.
            for (String raw : yaml.getStringList("ignored")) {
                UuidUtil.parse(raw)
                        .filter(UuidUtil::isOnlineStyle)
                        .filter(uuid -> !knownByUuid.containsKey(uuid))
                        .ifPresent(ignoredUuids::add);
            }
        } catch (RuntimeException ex) {
            restoreAll(previousKnownByUuid, previousKnownByName, previousOfflineByUuid,
                    previousBedrockByXuid, previousIgnoredUuids);
            loadFailed = true;
            throw preserveUnreadableFile(ex);
        }
    }

    private void clearAll() {
        knownByUuid.clear();
        knownByName.clear();
        offlineByUuid.clear();
        bedrockByXuid.clear();
        ignoredUuids.clear();
    }

    private void restoreAll(Map<UUID, KnownPlayer> savedKnownByUuid,
                            Map<String, KnownPlayer> savedKnownByName,
                            Map<UUID, OfflineIdentity> savedOfflineByUuid,
                            Map<String, BedrockIdentity> savedBedrockByXuid,
                            Set<UUID> savedIgnoredUuids) {
        clearAll();
        knownByUuid.putAll(savedKnownByUuid);
        knownByName.putAll(savedKnownByName);
        offlineByUuid.putAll(savedOfflineByUuid);
        bedrockByXuid.putAll(savedBedrockByXuid);
        ignoredUuids.addAll(savedIgnoredUuids);
    }

    /**
     * Copy the unreadable identity database to a nearby safety snapshot, log a severe message naming
     * the snapshot, and return an exception for the caller to throw.
     */
    private IllegalStateException preserveUnreadableFile(Exception cause) {
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        // Files.copy below fails when the target exists, so the loop picks the first free name by
        // appending -2, -3 and so on to the timestamped name.
        File preserved = new File(file.getParentFile(), file.getName() + ".corrupt-" + stamp);
        int n = 2;
        while (preserved.exists()) {
            preserved = new File(file.getParentFile(), file.getName() + ".corrupt-" + stamp + "-" + n);
            n++;
        }
        try {
            Files.copy(file.toPath(), preserved.toPath());
            String message = file.getName() + " could not be parsed; the broken file was preserved as "
                + preserved.getName() + ". TalveRa is refusing to continue with an empty identity store. "
                + "To recover the identities: stop the server, fix the preserved file's YAML, rename it back to "
                + file.getName() + ", and start again.";
            plugin.getLogger().log(Level.SEVERE, message, cause);
            return new IllegalStateException(message, cause);
        } catch (IOException copyEx) {
            // The copy failure is attached to the parse error so both show up in the one logged
            // stack trace.
            cause.addSuppressed(copyEx);
            String message = file.getName() + " could not be parsed AND could not be copied to a safety "
                + "backup (" + copyEx.getMessage() + "). TalveRa is refusing to continue. "
                + "Stop the server and copy/fix " + file.getName() + " manually before letting players join.";
            plugin.getLogger().log(Level.SEVERE, message, cause);
            return new IllegalStateException(message, cause);
        }
    }

    private void loadJava(ConfigurationSection root) {
        if (root == null) {
            return;
        }
        for (String key : root.getKeys(false)) {
            UUID uuid = UuidUtil.parse(key).orElse(null);
            ConfigurationSection s = root.getConfigurationSection(key);
            if (uuid == null || s == null) {
                continue;
            }
            String name = s.getString("name", null);
            if (!isValidJavaNameForKnownRecord(uuid, name, "identities.yml")) {
                continue;
            }
            // Missing timestamps default to the load time, so such a record looks freshly seen.
            KnownPlayer kp = new KnownPlayer(uuid,
                    name,
                    s.getString("ip", null),
                    s.getLong("first-seen", System.currentTimeMillis()),
                    s.getLong("last-seen", System.currentTimeMillis()));
            index(kp);
        }
    }

    private void loadOffline(ConfigurationSection root) {
        if (root == null) {
            return;
        }
        for (String key : root.getKeys(false)) {
            UUID uuid = UuidUtil.parse(key).orElse(null);
            ConfigurationSection s = root.getConfigurationSection(key);
            if (uuid == null || s == null) {
                continue;
            }
            String name = s.getString("name", null);
            if (!isValidOfflineRecord(uuid, name, "identities.yml")) {
                continue;
            }
            OfflineIdentity oi = new OfflineIdentity(uuid,
                    name,
                    s.getString("ip", null),
                    s.getLong("first-seen", System.currentTimeMillis()),
                    s.getLong("last-seen", System.currentTimeMillis()));
            // When parsing yields nothing, the resolved UUID stays null, and the migrated check
            // below depends on that.
            oi.setResolvedOnlineUuid(UuidUtil.parse(s.getString("resolved-online-uuid", "")).orElse(null));
            // Only fully resolved migrated records are terminal; a migrated flag without a resolved
            // online UUID is treated as pending.
            boolean migrated = s.getBoolean("migrated", false);
            if (migrated && oi.getResolvedOnlineUuid() == null) {
                plugin.getLogger().warning("Temporary offline record '" + name + "' (" + uuid
                    + ") in identities.yml is marked migrated but has no resolved-online-uuid; treating it as pending so outage data is not hidden by incomplete metadata.");
                migrated = false;
            }
            oi.setMigrated(migrated);
            offlineByUuid.put(uuid, oi);
        }
    }

    private void loadBedrock(ConfigurationSection root) {
        if (root == null) {
            return;
        }
        // XUID keys are taken as they stand; any key that has a section becomes a record.
        for (String xuid : root.getKeys(false)) {
            ConfigurationSection s = root.getConfigurationSection(xuid);
            if (s == null) {
                continue;
            }
            // A row without a name is kept (name stays null) so the stable XUID binding is not dropped.
            String name = s.getString("name", null);
            BedrockIdentity bi = new BedrockIdentity(xuid,
                    UuidUtil.parse(s.getString("floodgate-uuid", "")).orElse(null),
                    UuidUtil.parse(s.getString("linked-java-uuid", "")).orElse(null),
                    name,
                    s.getBoolean("linked", false),
                    s.getLong("first-seen", System.currentTimeMillis()),
                    s.getLong("last-seen", System.currentTimeMillis()));
            bedrockByXuid.put(xuid, bi);
        }
    }

    /**
     * Synchronous flush under the save lock, for operations where every intended record must be
     * durable before the administrator sees success. Normal join/rename activity uses
     * {@link #requestSave()}.
     *
     * @return whether the current store was written.
     */
    public boolean saveNow() {
        synchronized (saveLock) {
            return saveLocked();
        }
    }

    /**
     * Coalesced asynchronous save for frequent runtime events. Only the first request after a write
     * schedules one background save; the scheduled task persists whatever the store contains when it
     * starts. When the plugin is disabled or the scheduler is unavailable, saves synchronously.
     */
    public void requestSave() {
        // A disabled plugin cannot schedule tasks, so the write happens on the calling thread.
        if (!plugin.isEnabled()) {
            saveNow();
            return;
        }
        // Only the caller that flips the flag from false to true schedules a task. Every other
        // request relies on that pending task, which reads the store when it runs.
        if (!savePending.compareAndSet(false, true)) {
            return;
        }
        try {
            // 40 ticks = 2 seconds of batching for join/rename storms.
            plugin.getServer().getScheduler().runTaskLaterAsynchronously(plugin, this::saveNow, 40L);
        } catch (IllegalStateException | IllegalPluginAccessException ex) {
            // Plugin-disable race: no scheduler access remains, so fall back to the durable path.
            saveNow();
        }
    }

    /**
     * Serialized by {@link #saveLock}; callers hold that lock so a mutator's in-memory change and
     * its write cannot be interleaved with another mutator's save.
     */
    private boolean saveLocked() {
        // The flag is cleared before writing, not after, so a change made during this save
        // schedules a further save instead of joining a request that has already run. It is also
        // cleared when the save is refused below.
        savePending.set(false);
        // Data-loss guard: never overwrite an unreadable store with this (empty/partial) in-memory view.
        if (loadFailed) {
            plugin.getLogger().warning("Refusing to save " + file.getName()
                + " because the identity store did not load successfully. Fix the preserved corrupt file and restart before allowing identity changes to be written.");
            return false;
        }
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("schema-version", SCHEMA_VERSION);
        writeJava(yaml);
        writeOffline(yaml);
        writeBedrock(yaml);
        writeIgnored(yaml);
        return write(yaml, file);
    }

    private void writeJava(YamlConfiguration yaml) {
        List<KnownPlayer> sorted = new ArrayList<>(knownByUuid.values());
        // total order: name, then UUID — deterministic ordering (no insertion/hash churn)
        sorted.sort(Comparator.<KnownPlayer, String>comparing(KnownPlayer::getName, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER))
                .thenComparing(kp -> kp.getOnlineUuid().toString()));
        for (KnownPlayer kp : sorted) {
            String base = "java." + kp.getOnlineUuid();
            yaml.set(base + ".name", kp.getName());
            if (kp.getLastIp() != null) {
                yaml.set(base + ".ip", kp.getLastIp());
            }
            yaml.set(base + ".first-seen", kp.getFirstSeen());
            yaml.set(base + ".last-seen", kp.getLastSeen());
        }
    }

    private void writeOffline(YamlConfiguration yaml) {
        List<OfflineIdentity> sorted = new ArrayList<>(offlineByUuid.values());
        sorted.sort(Comparator.<OfflineIdentity, String>comparing(OfflineIdentity::getName, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER))
                .thenComparing(oi -> oi.getOfflineUuid().toString()));
        for (OfflineIdentity oi : sorted) {
            String base = "offline." + oi.getOfflineUuid();
            yaml.set(base + ".name", oi.getName());
            if (oi.getLastIp() != null) {
                yaml.set(base + ".ip", oi.getLastIp());
            }
            yaml.set(base + ".first-seen", oi.getFirstSeen());
            yaml.set(base + ".last-seen", oi.getLastSeen());
            if (oi.getResolvedOnlineUuid() != null) {
                yaml.set(base + ".resolved-online-uuid", oi.getResolvedOnlineUuid().toString());
            }
            yaml.set(base + ".migrated", oi.isMigrated());
        }
    }

    private void writeBedrock(YamlConfiguration yaml) {
        List<BedrockIdentity> sorted = new ArrayList<>(bedrockByXuid.values());
        sorted.sort(Comparator.comparing(BedrockIdentity::getXuid)); // unique key -> already total
        for (BedrockIdentity bi : sorted) {
            String base = "bedrock." + bi.getXuid();
            // A null name leaves no name key, and that loads back as a null name.
            yaml.set(base + ".name", bi.getName());
            if (bi.getFloodgateUuid() != null) {
                yaml.set(base + ".floodgate-uuid", bi.getFloodgateUuid().toString());
            }
            if (bi.getLinkedJavaUuid() != null) {
                yaml.set(base + ".linked-java-uuid", bi.getLinkedJavaUuid().toString());
            }
            yaml.set(base + ".linked", bi.isLinked());
            yaml.set(base + ".first-seen", bi.getFirstSeen());
            yaml.set(base + ".last-seen", bi.getLastSeen());
        }
    }

    private void writeIgnored(YamlConfiguration yaml) {
        if (ignoredUuids.isEmpty()) {
            return; // omit the key entirely for a clean file
        }
        List<String> out = new ArrayList<>(ignoredUuids.size());
        for (UUID uuid : ignoredUuids) {
            out.add(uuid.toString());
        }
        out.sort(String::compareTo); // unique strings -> total order
        yaml.set("ignored", out);
    }

    /**
     * Atomic-where-possible write: serialize to {@code <name>.tmp} in the same directory, then
     * move over the target. Readers never observe a half-written file; the old copy survives a
     * crash mid-write.
     */
    private boolean write(YamlConfiguration yaml, File target) {
        File parent = target.getParentFile();
        // The isDirectory check after a failed mkdirs accepts a directory that another thread or
        // process created in between.
        if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.isDirectory()) {
            plugin.getLogger().warning("Failed to save " + target.getName()
                + ": could not create directory " + parent.getPath());
            return false;
        }
        // The temporary file sits in the target's directory, so the move stays on one filesystem
        // and an atomic rename can be tried.
        File tmp = new File(parent, target.getName() + ".tmp");
        try {
            yaml.save(tmp);
            try {
                // REPLACE_EXISTING is needed because the target normally exists; without it, every
                // save after the first would fail.
                Files.move(tmp.toPath(), target.toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ex) {
                // Filesystem without atomic rename (rare) - still replace, just not atomically.
                Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException ex) {
            plugin.getLogger().log(Level.WARNING, "Failed to save " + target.getName(), ex);
            try {
                Files.deleteIfExists(tmp.toPath());
            } catch (IOException ignored) {
                // best-effort cleanup; the .tmp is harmless if it lingers
            }
            return false;
        }
    }

    // ---------------- Java library ----------------

    public KnownPlayer getKnown(UUID onlineUuid) {
        return knownByUuid.get(onlineUuid);
    }

    /** Case-insensitive name lookup. */
    public KnownPlayer findKnownByName(String name) {
        // Locale.ROOT avoids locale-specific case rules such as the Turkish dotless i.
        return name == null ? null : knownByName.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Record (or refresh) an AUTHENTICATED Java join. Creates the library entry on first sight,
     * otherwise updates last-seen, the stored IP, and the name. Returns the record, or null when
     * the UUID or name is rejected.
     *
     * <p>Defensive gate: the UUID must be online-style (v4). Authenticated online-mode play always
     * carries a real v4 UUID, so this only rejects a malformed UUID that must never be persisted as
     * a known player.
     */
    public KnownPlayer recordOnlineJoin(UUID onlineUuid, String name, String ip) {
        if (!UuidUtil.isOnlineStyle(onlineUuid)) {
            if (onlineUuid != null) {
                plugin.getLogger().fine("Refused to record '" + name + "' (" + onlineUuid
                    + ") as an authenticated Java player: not an online-style (v4) UUID.");
            }
            return null;
        }
        if (!isValidJavaNameForKnownRecord(onlineUuid, name, "authenticated online join")) {
            return null;
        }

        synchronized (saveLock) {
            // Completed authentication is stronger evidence than any earlier ignore flag of the same
            // UUID. The claim stamp is newer than every other holder of this name.
            ignoredUuids.remove(onlineUuid);
            long actualNow = System.currentTimeMillis();
            long claimTime = freshNameClaimTime(name, actualNow, onlineUuid);
            KnownPlayer kp = knownByUuid.get(onlineUuid);
            if (kp == null) {
                // First-seen keeps the wall-clock time while last-seen takes the claim stamp,
                // which can lie ahead of the clock when another holder of the name is newer than
                // now.
                kp = new KnownPlayer(onlineUuid, name, ip, actualNow, claimTime);
                index(kp); // claims with the fresh last-seen stamp even when wall-clock time is older
            } else {
                if (ip != null) {
                    kp.setLastIp(ip);
                }
                // Last-seen becomes the claim stamp so this join wins the name over other holders.
                kp.setLastSeen(claimTime);
                renameInIndex(kp, name); // absorbs any rename and reclaims by last-seen
            }
            // coalesced background save
            requestSave();
            return kp;
        }
    }

    /**
     * Replace-or-add a validated Java entry in one serialized mutation, then flush the whole store.
     */
    public PersistenceResult<KnownPlayer> addKnownManualAndSave(UUID onlineUuid, String name, String ip) {
        if (onlineUuid == null || !isValidJavaNameForKnownRecord(onlineUuid, name, "manual java cache entry")) {
            // Nothing was changed, so nothing needs writing. A null value with persisted=true
            // marks a rejected request, not a failed save.
            return new PersistenceResult<>(null, true);
        }

        synchronized (saveLock) {
            KnownPlayer existing = knownByUuid.get(onlineUuid);
            long actualNow = System.currentTimeMillis();
            long claimTime = freshNameClaimTime(name, actualNow, onlineUuid);
            long firstSeen = existing != null ? existing.getFirstSeen() : actualNow;
            String keptIp = ip != null ? ip : (existing != null ? existing.getLastIp() : null);
            String oldLower = existing != null ? existing.getNameLower() : null;

            // Mutate the real indexes, not a snapshot, so changes serialized by this lock are preserved.
            if (existing != null) {
                // The two-argument remove clears the slot only if this exact object owns it; a
                // different holder of the same name keeps the slot.
                knownByName.remove(oldLower, existing);
            }
            KnownPlayer kp = new KnownPlayer(onlineUuid, name, keptIp, firstSeen, claimTime);
            // The old object is replaced in knownByUuid before reclaimName runs, so the rebuilt
            // slot for the old name cannot pick the record being replaced.
            knownByUuid.put(kp.getOnlineUuid(), kp);
            ignoredUuids.remove(onlineUuid);
            // When only the letter case changed, the lowercase key is the same and the claimName
            // below retakes the slot that was just released.
            if (oldLower != null && !oldLower.equals(kp.getNameLower())) {
                reclaimName(oldLower);
            }
            claimName(kp);

            return new PersistenceResult<>(kp, saveLocked());
        }
    }

    /**
     * Backfill a Java entry from a migration link (name only, last-seen = now, no IP). Returns true
     * if a NEW entry was created.
     */
    public boolean backfillKnown(UUID onlineUuid, String name) {
        return backfillKnown(onlineUuid, name, System.currentTimeMillis());
    }

    /**
     * Backfill a Java entry stamped with the supplied time (the current time when it is not
     * positive). Returns true if a NEW entry was created.
     */
    public boolean backfillKnown(UUID onlineUuid, String name, long seenAtMillis) {
        if (onlineUuid == null || !UuidUtil.isOnlineStyle(onlineUuid)) {
            if (onlineUuid != null) {
                plugin.getLogger().fine("Refused to record '" + name + "' (" + onlineUuid
                    + ") as a known Java player: not an online-style (v4) UUID.");
            }
            return false;
        }
        if (!isValidJavaNameForKnownRecord(onlineUuid, name, "automatic backfill/link")) {
            return false;
        }

        synchronized (saveLock) {
            long stamp = seenAtMillis > 0L ? seenAtMillis : System.currentTimeMillis();
            KnownPlayer kp = new KnownPlayer(onlineUuid, name, null, stamp, stamp);
            // Never replace an entry authenticated while this method was waiting for the save lock.
            // putIfAbsent writes only when the UUID is still new; equal timestamps also get a stable
            // total-order claim instead of an ambiguous hash-map overwrite.
            if (knownByUuid.putIfAbsent(onlineUuid, kp) != null) {
                return false;
            }
            // Becoming known clears any ignore flag, which keeps the rule that a known UUID is
            // never flagged.
            ignoredUuids.remove(onlineUuid);
            claimName(kp);
            return true;
        }
    }

    public PersistenceResult<KnownPlayer> removeKnownAndSave(UUID onlineUuid) {
        synchronized (saveLock) {
            KnownPlayer kp = knownByUuid.remove(onlineUuid);
            if (kp != null) {
                // Remove only the exact object being deleted. A replacement record with the same lowercase
                // name may already own the name slot and must not disappear with the removed object.
                knownByName.remove(kp.getNameLower(), kp);
                // remove is a rare admin action, so rebuilding the affected name slot is simpler and safer
                // than maintaining a reverse candidate map on every hot-path join/rename.
                reclaimName(kp.getNameLower());
                return new PersistenceResult<>(kp, saveLocked());
            }
            // Nothing was removed, so nothing needs writing.
            return new PersistenceResult<>(null, true);
        }
    }

    /** Bump a known entry's last-seen timestamp and request a coalesced save. */
    public void touchKnownSeen(KnownPlayer kp) {
        synchronized (saveLock) {
            // Never move last-seen backward.
            kp.setLastSeen(Math.max(System.currentTimeMillis(), kp.getLastSeen()));
            requestSave();
        }
    }

    public Collection<KnownPlayer> allKnown() {
        return new ArrayList<>(knownByUuid.values());
    }

    public int knownCount() {
        return knownByUuid.size();
    }

    /**
     * Clear every stored IP across Java known records and temporary identities, saving only when
     * something was cleared.
     */
    public PersistenceResult<Integer> purgeStoredIps() {
        synchronized (saveLock) {
            int cleared = 0;
            for (KnownPlayer kp : knownByUuid.values()) {
                if (kp.getLastIp() != null) {
                    kp.setLastIp(null);
                    cleared++;
                }
            }
            for (OfflineIdentity oi : offlineByUuid.values()) {
                if (oi.getLastIp() != null) {
                    oi.setLastIp(null);
                    cleared++;
                }
            }
            // When nothing was cleared, the short-circuit skips the write and the result counts as
            // persisted.
            return new PersistenceResult<>(cleared, cleared == 0 || saveLocked());
        }
    }

    private void index(KnownPlayer kp) {
        knownByUuid.put(kp.getOnlineUuid(), kp);
        claimName(kp);
    }

    /**
     * Assign a name to the player with the NEWEST last-seen; an older entry cannot displace a newer
     * one on replay.
     */
    private void claimName(KnownPlayer kp) {
        knownByName.compute(kp.getNameLower(), (key, existing) -> {
            // compareNameClaim returns 0 only for the same UUID, so ">= 0" lets a replacement
            // object for the same player take over its own slot. A different player needs a
            // strictly newer stamp, or the greater UUID string when the stamps are equal.
            if (existing == null || existing == kp || compareNameClaim(kp, existing) >= 0) {
                return kp;
            }
            return existing;
        });
    }

    /**
     * Record a rename: re-key the index, then reclaim from competitors.
     */
    private void renameInIndex(KnownPlayer kp, String newName) {
        String oldLower = kp.getNameLower();
        kp.setName(newName);
        if (!oldLower.equals(kp.getNameLower())) {
            // This object may still retain ownership of its old slot. Release it, then reclaim that
            // slot from the remaining holders so a distinct record with the old lowercase name cannot
            // become invisible to findKnownByName.
            knownByName.remove(oldLower, kp);
            reclaimName(oldLower);
        }
        claimName(kp);
    }

    /**
     * Rebuild one lowercased-name slot. Its winner is the newest claim by {@link #compareNameClaim};
     * the slot is removed when no holder remains.
     */
    private void reclaimName(String lowerName) {
        // This is a linear scan of every known record, run only on rename, replacement and removal
        // paths.
        if (lowerName == null) {
            return;
        }
        KnownPlayer best = null;
        for (KnownPlayer candidate : knownByUuid.values()) {
            if (candidate.getNameLower().equals(lowerName)
                    && (best == null || compareNameClaim(candidate, best) > 0)) {
                best = candidate;
            }
        }
        // Removing the key when no record holds the name keeps findKnownByName from returning a
        // deleted player.
        if (best == null) {
            knownByName.remove(lowerName);
        } else {
            knownByName.put(lowerName, best);
        }
    }

    /**
     * Give a fresh ownership mutation a stamp that is newer than every other record claiming the
     * requested name.
     *
     * <p>The stamp never wraps past Long.MAX_VALUE. If a competing record already sits at that
     * ceiling, the claim takes the ceiling and the competitor is demoted by one so the new claim
     * still wins.</p>
     */
    private long freshNameClaimTime(String name, long candidate, UUID claimingUuid) {
        // Worked example: two other records named "Steve" and "STEVE" have last-seen 1000 and
        // 1500, and the candidate is 1200. The 1000 is below the stamp and is skipped, and the
        // 1500 raises the stamp to 1501, so this claim outranks both. The claiming UUID's own
        // record is skipped so it never competes with itself.
        String lowerName = name == null ? "" : name.toLowerCase(Locale.ROOT);
        long stamp = candidate;
        boolean saturatedByCompetitor = false;
        for (KnownPlayer existing : knownByUuid.values()) {
            if (existing.getOnlineUuid().equals(claimingUuid)
                    || !existing.getNameLower().equals(lowerName)) {
                continue;
            }
            long seen = existing.getLastSeen();
            // Equal counts as a tie that must be beaten, because compareNameClaim would otherwise
            // settle it by UUID string and the claimer could lose.
            if (seen >= stamp) {
                if (seen == Long.MAX_VALUE) {
                    // Saturate instead of overflowing, then demote competitors at the ceiling below.
                    stamp = Long.MAX_VALUE;
                    saturatedByCompetitor = true;
                    continue;
                }
                stamp = seen + 1L;
            }
        }
        // Demotion runs after the scan so every competitor at the ceiling has been found. The
        // claimer then holds Long.MAX_VALUE and each of those competitors holds Long.MAX_VALUE -
        // 1, so the claim wins without a tie.
        if (saturatedByCompetitor) {
            for (KnownPlayer existing : knownByUuid.values()) {
                if (!existing.getOnlineUuid().equals(claimingUuid)
                        && existing.getNameLower().equals(lowerName)
                        && existing.getLastSeen() == Long.MAX_VALUE) {
                    existing.setLastSeen(Long.MAX_VALUE - 1L);
                }
            }
        }
        return stamp;
    }

    /** Newer {@code last-seen} wins; equal values break on the greater UUID string (deterministic). */
    private static int compareNameClaim(KnownPlayer a, KnownPlayer b) {
        // Positive means a is the stronger claim. For example, equal last-seen values of 5000 fall
        // through to the UUID strings, and the lexicographically greater one wins, so replay order
        // never decides ownership.
        int bySeen = Long.compare(a.getLastSeen(), b.getLastSeen());
        return bySeen != 0 ? bySeen
                : a.getOnlineUuid().toString().compareTo(b.getOnlineUuid().toString());
    }

    // ---------------- Temporary offline identities ----------------

    public OfflineIdentity getOffline(UUID offlineUuid) {
        return offlineByUuid.get(offlineUuid);
    }

    /** Case-aware lookup that preserves every exact-case match, even if the store was hand-edited. */
    public List<OfflineIdentity> findOfflineMigrationMatches(String name) {
        // Both lists are filled in one pass, and only one of them is returned.
        List<OfflineIdentity> exact = new ArrayList<>();
        List<OfflineIdentity> caseInsensitive = new ArrayList<>();
        // A null name yields an empty, mutable list.
        if (name == null) {
            return exact;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        for (OfflineIdentity oi : offlineByUuid.values()) {
            if (name.equals(oi.getName())) {
                exact.add(oi);
            } else if (oi.getNameLower().equals(lower)) {
                caseInsensitive.add(oi);
            }
        }
        // Prefer exact-case matches. When none exist and the request is ambiguous, the caller sees
        // every case-insensitive candidate instead of whichever UUID happened to be found first.
        List<OfflineIdentity> result = exact.isEmpty() ? caseInsensitive : exact;
        result.sort(Comparator.<OfflineIdentity, String>comparing(OfflineIdentity::getName,
                Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER))
            .thenComparing(oi -> oi.getOfflineUuid().toString()));
        return result;
    }

    /** Deterministic UI/error summary of candidate identities and their explicit offline UUIDs. */
    public static String offlineMatchSummary(List<OfflineIdentity> matches) {
        List<String> parts = new ArrayList<>(matches.size());
        for (OfflineIdentity oi : matches) {
            parts.add(oi.getName() + "=" + oi.getOfflineUuid());
        }
        return String.join(", ", parts);
    }

    /**
     * Record (or refresh) an offline-mode stranger. Returns null when the name-derived UUID proof
     * fails, so an invalid identity is never persisted in the temporary-offline library.
     */
    public OfflineIdentity recordOfflineUnknown(UUID offlineUuid, String name, String ip) {
        if (!isValidOfflineRecord(offlineUuid, name, "offline-mode login")) {
            return null;
        }

        synchronized (saveLock) {
            long now = System.currentTimeMillis();
            OfflineIdentity oi = offlineByUuid.get(offlineUuid);
            if (oi == null) {
                oi = new OfflineIdentity(offlineUuid, name, ip, now, now);
                offlineByUuid.put(offlineUuid, oi);
            } else {
                // A new offline login re-opens a previously migrated record as pending.
                if (oi.isMigrated()) {
                    oi.setResolvedOnlineUuid(null);
                    oi.setMigrated(false);
                }
                oi.setName(name);
                // Unlike the Java path, a null ip replaces the stored address.
                oi.setLastIp(ip);
                oi.setLastSeen(now);
            }
            requestSave();
            return oi;
        }
    }

    /** Remove one temporary identity, then commit that removal. */
    public PersistenceResult<OfflineIdentity> removeOfflineAndSave(UUID offlineUuid) {
        synchronized (saveLock) {
            OfflineIdentity removed = offlineByUuid.remove(offlineUuid);
            return removed != null ? new PersistenceResult<>(removed, saveLocked()) : new PersistenceResult<>(null, true);
        }
    }

    /**
     * Record the online UUID a pending temporary identity resolved to, with a coalesced save. Returns
     * false when the UUIDs are unusable, the record is missing, or it is already resolved or migrated.
     */
    public boolean recordOfflineResolution(UUID offlineUuid, UUID onlineUuid) {
        if (offlineUuid == null || !UuidUtil.isOnlineStyle(onlineUuid)) {
            return false;
        }
        synchronized (saveLock) {
            OfflineIdentity oi = offlineByUuid.get(offlineUuid);
            // An existing resolution is never overwritten here; only a new offline login, which
            // reopens the record, clears it.
            if (oi == null || oi.isMigrated() || oi.getResolvedOnlineUuid() != null) {
                return false;
            }
            oi.setResolvedOnlineUuid(onlineUuid);
            requestSave();
            return true;
        }
    }

    /**
     * Final migration commit: mark the temporary identity migrated to the online UUID and save
     * synchronously. Returns false (with the change rolled back) when the save fails.
     */
    public boolean markOfflineMigrated(UUID offlineUuid, UUID onlineUuid) {
        // Unlike recordOfflineResolution, this does not check whether the online UUID is
        // online-style.
        if (offlineUuid == null || onlineUuid == null) {
            return false;
        }
        synchronized (saveLock) {
            OfflineIdentity oi = offlineByUuid.get(offlineUuid);
            if (oi == null) {
                return false;
            }
            UUID previousResolved = oi.getResolvedOnlineUuid();
            boolean previousMigrated = oi.isMigrated();
            oi.setResolvedOnlineUuid(onlineUuid);
            oi.setMigrated(true);
            // The write is synchronous so the caller knows the migration is on disk before
            // reporting it.
            if (saveLocked()) {
                return true;
            }
            // never leave memory claiming a migration that the file did not record
            oi.setResolvedOnlineUuid(previousResolved);
            oi.setMigrated(previousMigrated);
            return false;
        }
    }

    public Collection<OfflineIdentity> allOffline() {
        return new ArrayList<>(offlineByUuid.values());
    }

    public int offlineCount() {
        return offlineByUuid.size();
    }

    // ---------------- Bedrock identities ----------------

    public BedrockIdentity getBedrock(String xuid) {
        return xuid == null ? null : bedrockByXuid.get(xuid);
    }

    /** Case-insensitive name lookup returning every matching record, sorted by name then XUID. */
    public List<BedrockIdentity> findBedrockByNameMatches(String name) {
        List<BedrockIdentity> matches = new ArrayList<>();
        if (name == null) {
            return matches;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        for (BedrockIdentity bi : bedrockByXuid.values()) {
            // Records without a name never match.
            if (bi.getName() != null && bi.getName().toLowerCase(Locale.ROOT).equals(lower)) {
                matches.add(bi);
            }
        }
        matches.sort(Comparator.comparing(BedrockIdentity::getName, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(BedrockIdentity::getXuid));
        return matches;
    }

    /** Find the Bedrock record (if any) matching a Floodgate or linked-Java UUID. */
    public BedrockIdentity findBedrockByUuid(UUID uuid) {
        if (uuid == null) {
            return null;
        }
        // If several records carry the UUID, the first one in map iteration order is returned, and
        // that order is not fixed.
        for (BedrockIdentity bi : bedrockByXuid.values()) {
            if (uuid.equals(bi.getFloodgateUuid()) || uuid.equals(bi.getLinkedJavaUuid())) {
                return bi;
            }
        }
        return null;
    }

    /**
     * Record (or refresh) a Bedrock player. Keyed by XUID. When a later capture supplies a
     * linked-Java UUID the player is promoted to linked; when the link state is known to be
     * unlinked, the stale linked target is cleared. Returns the record, or null for a missing XUID.
     */
    public BedrockIdentity recordBedrock(String xuid, UUID floodgateUuid, UUID linkedJavaUuid,
                                         String name, boolean linked, boolean linkStateKnown) {
        if (xuid == null || xuid.isEmpty()) {
            return null;
        }
        synchronized (saveLock) {
            long now = System.currentTimeMillis();
            BedrockIdentity bi = bedrockByXuid.get(xuid);
            if (bi == null) {
                // A new record counts as linked when a linked Java UUID is given or the link state
                // is known to be linked. When linkStateKnown is false, the linked argument is
                // ignored.
                bi = new BedrockIdentity(xuid, floodgateUuid, linkedJavaUuid, name,
                                         linkedJavaUuid != null || (linkStateKnown && linked), now, now);
                bedrockByXuid.put(xuid, bi);
            } else {
                // A null Floodgate UUID or name never erases a stored value; here a record only
                // gains data.
                if (floodgateUuid != null) {
                    bi.setFloodgateUuid(floodgateUuid);
                }
                if (linkedJavaUuid != null) {
                    bi.setLinkedJavaUuid(linkedJavaUuid);
                    bi.setLinked(true);
                } else if (linkStateKnown && !linked) {
                    // A current unlinked surface is authoritative, so clear the stale target instead
                    // of preserving the ambiguous "linked without UUID" shape.
                    bi.setLinkedJavaUuid(null);
                    bi.setLinked(false);
                } else if (linkStateKnown && linked) {
                    bi.setLinked(true);
                }
                if (name != null) {
                    bi.setName(name);
                }
                bi.setLastSeen(now);
            }
            requestSave();
            return bi;
        }
    }

    public PersistenceResult<BedrockIdentity> removeBedrockAndSave(String xuid) {
        synchronized (saveLock) {
            BedrockIdentity removed = bedrockByXuid.remove(xuid);
            return removed != null ? new PersistenceResult<>(removed, saveLocked()) : new PersistenceResult<>(null, true);
        }
    }

    public Collection<BedrockIdentity> allBedrock() {
        return new ArrayList<>(bedrockByXuid.values());
    }

    public int bedrockCount() {
        return bedrockByXuid.size();
    }

    // ---------------- Ignored library entries ----------------

    /** Whether a UUID is flagged "ignore library entry" (see {@link #ignoredUuids}). */
    public boolean isIgnored(UUID uuid) {
        return uuid != null && ignoredUuids.contains(uuid);
    }

    /**
     * Flag an online-style UUID as "ignore library entry". UUIDs that are not online-style or are
     * already known are refused; returns true when a new flag was added.
     */
    public boolean markIgnored(UUID uuid) {
        if (!UuidUtil.isOnlineStyle(uuid)) {
            return false;
        }
        synchronized (saveLock) {
            // This check runs under the save lock so a concurrent authenticated join cannot make
            // the UUID known between the check and the add.
            if (knownByUuid.containsKey(uuid)) {
                return false;
            }
            return ignoredUuids.add(uuid);
        }
    }

    public int ignoredCount() {
        return ignoredUuids.size();
    }

    /**
     * True when the on-disk identity store was unreadable at the last load and has not been
     * successfully re-loaded since.
     */
    public boolean hasLoadFailed() {
        return loadFailed;
    }

    private boolean isValidJavaNameForKnownRecord(UUID uuid, String name, String source) {
        if (MinecraftNames.isJavaUsername(name)) {
            return true;
        }
        plugin.getLogger().warning("Refused to record '" + name + "' (" + uuid + ") as a known Java player"
                + (source != null ? " from " + source : "")
                + ": not a valid Java username.");
        return false;
    }

    private boolean isValidOfflineRecord(UUID uuid, String name, String source) {
        // The UUID must equal the offline UUID derived from the exact name, so the same name in
        // different letter case fails the check.
        if (uuid == null || name == null || !uuid.equals(UuidUtil.offlineUuid(name))) {
            plugin.getLogger().warning("Refused to record temporary offline identity '" + name
                    + "' (" + uuid + ")" + (source != null ? " from " + source : "")
                    + ": UUID does not match the name-derived offline UUID for that exact name.");
            return false;
        }
        return true;
    }
}
