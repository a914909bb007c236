/*
 * Keeps a per-player panel that compares the reference video with the world. It is driven by chat
 * commands, by a server tick handler and, optionally, by JSON files that a local browser player
 * exchanges in a shared folder. Each session walks through the VideoSequence steps. It does this
 * manually, by following the playable sequence, or by tracking the video time read from the bridge
 * files. Manual result marks are stored per session in level saved data, and they can be
 * summarised or exported to JSON. Only the scene index, tick count, flags and marks survive a
 * reload; all bridge state lives in memory.
 */
package com.ixreria.theworldisalive.world;

import com.ixreria.theworldisalive.command.DevCommands;
import com.ixreria.theworldisalive.command.ModFeedback;
import com.ixreria.theworldisalive.network.RitualNetwork;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/** Manual comparison panel between the reference video and the world. */
@Mod.EventBusSubscriber(modid = "theworldisalive")
public final class VideoComparison extends SavedData {
    /**
     * Keyed by player UUID. Sessions are created lazily by session() and are written and read by
     * m_7176_ and load().
     */
    private final Map<UUID, Session> sessions = new HashMap<>();

    /**
     * Only index, ticks, active, follow and marks go through save(). The token, timestamps, clock,
     * preview and applied scene are reset on every load.
     */
    static final class Session {
        int index;
        long ticks;
        boolean active;
        boolean follow;
        /**
         * A non-null token means the session is synced to the browser player. start, scene and
         * stop clear it to return to manual or idle mode.
         */
        String token;
        /**
         * The newest "written" timestamp accepted from playback.json. poll ignores any file whose
         * timestamp is not greater than this value.
         */
        long received;
        /**
         * The highest browser mark id already consumed. status() echoes it as ackMark.
         */
        long markId;
        double videoTime;
        boolean browserAutomatic;
        /**
         * The last explicit request number seen from the browser. A larger value resets the
         * clock's block state.
         */
        long request;
        /**
         * -1 means no world scene has been applied since the last sync.
         */
        int appliedIndex = -1;
        double appliedTime;
        VideoScenePreview preview;
        String previewMessage = "No scene applied yet.";
        final VideoPlaybackClock clock = new VideoPlaybackClock();
        final ListTag marks = new ListTag();

        /**
         * Writes the persisted subset under the keys Index, Ticks, Active, Follow and Marks. Marks
         * is a copy taken from the list through m_6426_.
         */
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128405_("Index", this.index);
            t.m_128356_("Ticks", this.ticks);
            t.m_128379_("Active", this.active);
            t.m_128379_("Follow", this.follow);
            t.m_128365_("Marks", this.marks.m_6426_());
            return t;
        }

        static Session load(CompoundTag t) {
            Session s = new Session();
            // Clamps the stored index into the step range. For example, a saved 99 with 20 steps
            // becomes 19, and -3 becomes 0, so later Step.values()[index] lookups stay in bounds.
            s.index = Math.max(0, Math.min(VideoSequence.Step.values().length - 1, t.m_128451_("Index")));
            s.ticks = Math.max(0, t.m_128454_("Ticks"));
            // Sessions are restored inactive; the comparison has to be started again.
            s.active = false;
            s.follow = false;
            // 10 is the compound tag type, so only compound entries from the Marks list are
            // restored.
            s.marks.addAll(t.m_128437_("Marks", 10));
            return s;
        }
    }

    /**
     * Loads the shared instance from the level's data storage under "lookout_video_comparison", or
     * creates an empty one if none exists.
     */
    public static VideoComparison get(ServerLevel level) {
        return level.m_8895_()
                .m_164861_(VideoComparison::load, VideoComparison::new, "lookout_video_comparison");
    }

    /**
     * Every command resolves data through this server level rather than through the player's own
     * level. As a result, a player keeps one session across dimensions.
     */
    private static ServerLevel world(ServerPlayer p) {
        return p.m_284548_().m_7654_().m_129783_();
    }

    /**
     * Creates an empty, inactive session the first time a player uses any subcommand.
     */
    private Session session(ServerPlayer p) {
        return this.sessions.computeIfAbsent(p.m_20148_(), id -> new Session());
    }

    /**
     * Builds the compare command tree. A bare "compare" behaves like "start". "scene" takes a
     * 1-based number and passes it on 0-based. "mark" takes a result word plus an optional
     * free-text note that consumes the rest of the line.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        DevCommands.video(event.getDispatcher(), Commands.m_82127_("compare")
                .requires(s -> s.m_6761_(2))
                .executes(c -> start(c.getSource().m_81375_(), false))
                .then(Commands.m_82127_("start")
                        .executes(c -> start(c.getSource().m_81375_(), false)))
                .then(Commands.m_82127_("play")
                        .executes(c -> start(c.getSource().m_81375_(), true)))
                .then(Commands.m_82127_("browser")
                        .executes(c -> browser(c.getSource().m_81375_(), true))
                        .then(Commands.m_82127_("open")
                                .executes(c -> browser(c.getSource().m_81375_(), true)))
                        .then(Commands.m_82127_("close")
                                .executes(c -> browser(c.getSource().m_81375_(), false))))
                .then(Commands.m_82127_("sync")
                        .then(Commands.m_82129_("token", StringArgumentType.word())
                                .executes(c -> synchronize(
                                        c.getSource().m_81375_(),
                                        StringArgumentType.getString(c, "token")))))
                .then(Commands.m_82127_("next")
                        .executes(c -> next(c.getSource().m_81375_(), false)))
                .then(Commands.m_82127_("skip")
                        .executes(c -> next(c.getSource().m_81375_(), true)))
                .then(Commands.m_82127_("scene")
                        .then(Commands.m_82129_("number", IntegerArgumentType.integer(1, VideoSequence.Step.values().length))
                                .executes(c -> scene(
                                        c.getSource().m_81375_(),
                                        IntegerArgumentType.getInteger(c, "number") - 1))))
                .then(Commands.m_82127_("mark")
                        .then(Commands.m_82129_("result", StringArgumentType.word())
                                .suggests((c, b) -> {
                                    // These suggestions only help with typing. mark() still
                                    // validates the value and also accepts the three alias words.
                                    for (String v : List.of("match", "different", "missing")) b.suggest(v);
                                    return b.buildFuture();
                                })
                                .executes(c -> mark(
                                        c.getSource().m_81375_(),
                                        StringArgumentType.getString(c, "result"), ""))
                                .then(Commands.m_82129_("note", StringArgumentType.greedyString())
                                        .executes(c -> mark(
                                                c.getSource().m_81375_(),
                                                StringArgumentType.getString(c, "result"),
                                                StringArgumentType.getString(c, "note"))))))
                .then(Commands.m_82127_("report")
                        .executes(c -> report(c.getSource().m_81375_(), false)))
                .then(Commands.m_82127_("export")
                        .executes(c -> report(c.getSource().m_81375_(), true)))
                .then(Commands.m_82127_("stop")
                        .executes(c -> stop(c.getSource().m_81375_()))));
    }

    /**
     * Runs a command string with the player as the source and returns the command's result count.
     * start and next use this count to detect failure.
     */
    private static int command(ServerPlayer p, String cmd) {
        return p.f_8924_.m_129892_().m_230957_(p.m_20203_(), cmd);
    }

    private static int browser(ServerPlayer player, boolean open) {
        RitualNetwork.referencePlayer(player, open);
        return say(player, open ? "Opening the local reference player." : "The local reference player was closed.", 1);
    }

    /**
     * In play mode, the player must be in the main level. It then resumes or starts the sequence,
     * and a result of 0 or less aborts before anything is activated. On success, the session
     * adopts the sequence's current step. Both modes drop any browser token, so start also returns
     * from synced mode to manual control.
     */
    private static int start(ServerPlayer p, boolean follow) {
        VideoComparison d = get(world(p));
        Session s = d.session(p);
        if (follow) {
            if (p.m_284548_() != world(p)) return say(p, "The playable route starts in the Overworld.", 0);
            int result = command(p, VideoSequence.isStarted(world(p))
                    ? "world video sequence resume" : "world video sequence start");
            if (result <= 0) return 0;
            s.index = VideoSequence.currentStep(world(p)).ordinal();
        }
        s.token = null;
        s.active = true;
        s.follow = follow;
        d.m_77762_();
        send(p, s);
        return say(p, follow
                ? "Playable comparison active. Next executes scenes; missing scenes must be skipped explicitly."
                : "Visual comparison active: the world and camera are NOT changed. /world video compare play starts the route. F2 saves a comparison screenshot.", 1);
    }

    /**
     * Only moves the reference pointer and restarts the tick count. It turns follow off, so the
     * tick handler will not pull the index back to the sequence.
     */
    private static int scene(ServerPlayer p, int index) {
        VideoComparison d = get(world(p));
        Session s = d.session(p);
        s.token = null;
        s.index = index;
        s.ticks = 0;
        s.follow = false;
        s.active = true;
        d.m_77762_();
        send(p, s);
        return say(p, "Reference selected; no world scene was executed or reverted.", 1);
    }

    /**
     * Refused while inactive or synced, because the video time decides the index then. In follow
     * mode it runs the sequence's next or skip command and re-reads the current step even when
     * that command failed. It then returns a failed result before ticks are reset. In observation
     * mode, skip is rejected and next stops at the last step.
     */
    private static int next(ServerPlayer p, boolean omit) {
        VideoComparison d = get(world(p));
        Session s = d.session(p);
        if (!s.active) return say(p, "Run /world video compare start or play first.", 0);
        if (s.token != null) return say(p, "Control the time from the video; /world video compare start returns to manual mode.", 0);
        if (s.follow) {
            int result = command(p, omit ? "world video sequence skip" : "world video sequence next");
            s.index = VideoSequence.currentStep(world(p)).ordinal();
            send(p, s);
            if (result <= 0) return result;
        } else {
            if (omit) return say(p, "Skip is only for the playable route; use next in observation mode.", 0);
            if (s.index == VideoSequence.Step.values().length - 1) return say(p, "Last reference. /world video compare export saves your observations.", 0);
            s.index++;
        }
        s.ticks = 0;
        d.m_77762_();
        send(p, s);
        return 1;
    }

    private static int mark(ServerPlayer p, String result, String note) {
        // Maps the three alias words to the canonical results before validation. For example,
        // "falta" is stored as "missing".
        result = switch (result) {
            case "coincide" -> "match";
            case "diferente" -> "different";
            case "falta" -> "missing";
            default -> result;
        };
        if (!List.of("match", "different", "missing").contains(result))
            return say(p, "Use match, different or missing.", 0);
        VideoComparison d = get(world(p));
        Session s = d.session(p);
        if (!s.active) return say(p, "Run /world video compare start first.", 0);
        // The count limit is checked before the note length. At 2000 marks, even a valid short
        // note is refused.
        if (s.marks.size() >= 2000) return say(p, "Limit of 2000 marks reached; export the report.", 0);
        if (note.length() > 1000) return say(p, "Notes may contain up to 1000 characters.", 0);
        CompoundTag t = new CompoundTag();
        VideoSequence.Step step = VideoSequence.Step.values()[s.index];
        t.m_128359_("Scene", step.name());
        t.m_128359_("Reference", step.time);
        t.m_128359_("Title", step.title);
        t.m_128379_("Implemented", step.connected);
        // Set when the route is being followed, or when the synced browser reports automatic mode.
        // A synced observation-only session records false.
        t.m_128379_("PlayableMode", s.follow || s.token != null && s.browserAutomatic);
        t.m_128359_("Result", result);
        t.m_128359_("Note", note);
        t.m_128359_("RecordedAt", Instant.now().toString());
        t.m_128356_("SceneTicks", s.ticks);
        t.m_128356_("WorldTime", p.m_9236_().m_46467_());
        // Written only for synced sessions. When poll replays a browser mark, this holds the
        // mark's own time, not the live video time.
        if (s.token != null) t.m_128347_("VideoSeconds", s.videoTime);
        t.m_128359_("Dimension", p.m_9236_().m_46472_().m_135782_().toString());
        t.m_128347_("X", p.m_20185_()); t.m_128347_("Y", p.m_20186_()); t.m_128347_("Z", p.m_20189_());
        t.m_128350_("Yaw", p.m_146908_()); t.m_128350_("Pitch", p.m_146909_());
        s.marks.add(t);
        d.m_77762_();
        return say(p, "Mark saved: " + result + " · " + step.title + " (manual assessment).", 1);
    }

    /**
     * Counts the session's marks by result, counting the alias spellings as well. Any other value
     * counts as missing. Export writes to a "lookout-comparisons" folder under the path returned
     * for LevelResource.f_78182_. Each file is named after the player UUID plus a random UUID, and
     * CREATE_NEW makes it fail rather than overwrite.
     */
    private static int report(ServerPlayer p, boolean export) {
        Session s = get(world(p)).session(p);
        int same = 0; int diff = 0; int missing = 0;
        for (Tag entry : s.marks) {
            String r = ((CompoundTag) entry).m_128461_("Result");
            if (r.equals("match") || r.equals("coincide")) same++;
            else if (r.equals("different") || r.equals("diferente")) diff++;
            else missing++;
        }
        say(p, "Manual marks: " + same + " matches, " + diff + " differences, " + missing + " missing. No automatic score.", 1);
        if (!export) return 1;
        try {
            Path directory = p.f_8924_.m_129843_(LevelResource.f_78182_)
                    .resolve("lookout-comparisons");
            Files.createDirectories(directory);
            Path target = directory.resolve(p.m_20148_() + "-" + UUID.randomUUID() + ".json");
            Files.writeString(target, toJson(s), StandardOpenOption.CREATE_NEW);
            return say(p, "Report exported: " + target.toAbsolutePath(), 1);
        } catch (IOException e) {
            // An IOException is logged and reported as failure. The marks stay in the session and
            // in saved data.
            LogUtils.getLogger().error("Comparison export failed", e);
            return say(p, "Export failed; the marks remain saved in the world.", 0);
        }
    }

    /**
     * Builds the export document. It holds a fixed source and assessment label, a catalogue of
     * every step, and one object per mark. Numeric tags become JSON numbers, and every other tag
     * is written through the string getter.
     */
    static String toJson(Session s) {
        JsonObject root = new JsonObject();
        root.addProperty("source", "videoplayback.mp4");
        root.addProperty("assessment", "manual, not automatic visual matching");
        JsonArray scenes = new JsonArray();
        for (VideoSequence.Step step : VideoSequence.Step.values()) {
            JsonObject item = new JsonObject();
            item.addProperty("id", step.name()); item.addProperty("reference", step.time);
            item.addProperty("title", step.title); item.addProperty("implemented", step.connected);
            scenes.add(item);
        }
        root.add("scenes", scenes);
        JsonArray marks = new JsonArray();
        for (Tag entry : s.marks) {
            CompoundTag t = (CompoundTag) entry;
            JsonObject item = new JsonObject();
            for (String key : t.m_128431_()) {
                Tag value = t.m_128423_(key);
                if (value instanceof NumericTag number) item.addProperty(key, number.m_8103_());
                else item.addProperty(key, t.m_128461_(key));
            }
            marks.add(item);
        }
        root.add("observations", marks);
        return new GsonBuilder().setPrettyPrinting().create().toJson(root);
    }

    /**
     * Deactivates the session and drops the token while keeping the marks. It sends index -1 with
     * empty texts and zero ticks as the panel update in place of a scene.
     */
    private static int stop(ServerPlayer p) {
        VideoComparison d = get(world(p));
        Session s = d.session(p);
        s.active = false;
        s.token = null;
        d.m_77762_();
        RitualNetwork.comparison(p, -1, "", "", false, false, 0);
        return say(p, "Panel stopped; marks preserved. Events are not paused and terrain is not reverted: use each scene's controls.", 1);
    }

    /**
     * Returns its result argument so that command handlers can send feedback and return the
     * command result in one expression.
     */
    private static int say(ServerPlayer p, String text, int result) {
        ModFeedback.send(p, Component.m_237113_(text));
        return result;
    }

    /**
     * Pushes the current step to the player's panel. In manual mode the title uses the step's
     * reference time. In synced mode it uses the video clock, so 125.5 seconds gives 125/60 = 2
     * and 125.5 % 60 = 5.5, shown as "02:05.50". The hint is replaced by the clock's block reason
     * only while a synced clock is blocked.
     */
    private static void send(ServerPlayer p, Session s) {
        VideoSequence.Step step = VideoSequence.Step.values()[s.index];
        String title = s.token == null
                ? step.time + " · " + step.title
                : String.format(Locale.ROOT, "%02d:%05.2f · %s", (int) s.videoTime / 60, s.videoTime % 60, step.title);
        String hint = s.token != null && s.clock.blocked ? s.clock.reason : step.hint;
        RitualNetwork.comparison(p, s.index, title, hint, step.connected,
                s.follow || s.token != null && s.browserAutomatic, s.ticks);
    }

    /**
     * Runs once per tick, at END phase, on the main server level only. Sessions whose player is
     * offline or that are inactive are skipped.
     */
    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)
                || level != level.m_7654_().m_129783_()) return;
        VideoComparison d = get(level);
        for (var e : d.sessions.entrySet()) {
            Session s = e.getValue();
            ServerPlayer p = level.m_7654_().m_6846_().m_11259_(e.getKey());
            if (!s.active || p == null) continue;
            // Synced sessions read the bridge every 10 game ticks rather than every tick.
            if (s.token != null && level.m_46467_() % 10 == 0) poll(p, s);
            // In follow mode, the index tracks the sequence's current step while the player is in
            // this level. The tick count restarts whenever the step changes.
            if (s.token == null && s.follow && p.m_284548_() == level) {
                int index = VideoSequence.currentStep(level).ordinal();
                if (index != s.index) { s.index = index; s.ticks = 0; }
            }
            s.ticks++;
            // Panel updates go out once every 20 ticks. The saved data is flagged every 100 ticks
            // so that tick counts persist.
            if (level.m_46467_() % 20 == 0) send(p, s);
        }
        if (!d.sessions.isEmpty() && level.m_46467_() % 100 == 0) d.m_77762_();
    }

    /**
     * Folder under the game directory shared with the local player. The server reads ready.json
     * and playback.json from it and writes status.json to it.
     */
    private static Path bridge() {
        return FMLPaths.GAMEDIR.get().resolve("lookout-comparison");
    }

    private static int synchronize(ServerPlayer p, String token) {
        // Refused when the first server check is true or the player fails the second check; the
        // feedback text calls this the single-player world's owner.
        if (p.f_8924_.m_6982_() || !p.f_8924_.m_7779_(p.m_36316_())) return say(p, "The player is reserved for the single-player world's owner.", 0);
        // The token must be a lowercase hyphenated UUID and must equal the token in ready.json. A
        // mismatch returns 0 without any message.
        if (!token.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) return 0;
        try {
            JsonObject ready = readJson(bridge().resolve("ready.json"));
            if (!token.equals(ready.get("token").getAsString())) return 0;
            VideoComparison d = get(world(p));
            Session s = d.session(p);
            // Resets every bridge field so that timestamps, mark ids and requests from a previous
            // connection cannot suppress new data.
            s.token = token;
            s.active = true;
            s.follow = false;
            s.received = 0;
            s.markId = 0;
            s.clock.previous = Double.NaN;
            s.clock.executed = -1;
            s.clock.blocked = false;
            s.clock.reason = "";
            s.request = 0;
            s.preview = null;
            s.appliedIndex = -1;
            s.previewMessage = "Choose a time and press Sync scene or Play.";
            d.m_77762_();
            status(s, "Connected. Play compares the reference with the world; automatic mode executes available cuts but does not control your movement.", false);
            return say(p, "Video connected. Use a test copy before enabling automatic cuts.", 1);
        } catch (Exception e) {
            return say(p, "Could not connect the local video. Reopen /world video compare browser.", 0);
        }
    }

    /**
     * Reads at most 65537 bytes. A file of exactly 65536 bytes is parsed, and anything larger is
     * rejected before parsing.
     */
    private static JsonObject readJson(Path path) throws IOException {
        try (InputStream input = Files.newInputStream(path)) {
            byte[] data = input.readNBytes(65537);
            if (data.length > 65536) throw new IOException("Oversized comparison state");
            return JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /**
     * Accepts a playback snapshot only if the token matches and time is finite within 0 to 2700
     * seconds. "written" must be no older than 3 seconds and no more than 1 second ahead of now,
     * in milliseconds. For example, with now = 10000, written 7000 to 11000 passes. A missing
     * field or a wrong type throws and yields false.
     */
    static boolean validPlayback(JsonObject data, String token, long now) {
        try {
            double time = data.get("time").getAsDouble();
            long written = data.get("written").getAsLong();
            return token.equals(data.get("token").getAsString())
                    && Double.isFinite(time) && time >= 0 && time <= 2700.0
                    && written >= now - 3000 && written <= now + 1000
                    && data.get("playing").getAsJsonPrimitive().isBoolean()
                    && data.get("automatic").getAsJsonPrimitive().isBoolean();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * One bridge exchange. It validates playback.json, skips snapshots it has already seen, and
     * derives the step from the video time. It then drives the clock and scene preview, consumes
     * new browser marks, and writes status.json back. It is called every 10 ticks while a token is
     * set.
     */
    private static void poll(ServerPlayer p, Session s) {
        try {
            JsonObject data = readJson(bridge().resolve("playback.json"));
            if (!validPlayback(data, s.token, System.currentTimeMillis())) {
                // An invalid or stale connection blocks the clock and asks the browser to pause.
                s.clock.block("Connection stopped or out of sync. Reconnect, then press Sync scene now.");
                status(s, s.clock.reason, true);
                return;
            }
            long written = data.get("written").getAsLong();
            // The same file is re-read on every poll, so an unchanged timestamp means nothing new
            // and nothing is sent.
            if (written <= s.received) return;
            s.received = written;
            s.videoTime = data.get("time").getAsDouble();
            int index = VideoPlaybackClock.index(s.videoTime);
            if (index != s.index) { s.index = index; s.ticks = 0; }
            boolean automatic = data.get("automatic").getAsBoolean();
            boolean playing = data.get("playing").getAsBoolean();
            s.browserAutomatic = automatic;
            long request = data.has("request") ? data.get("request").getAsLong() : 0;
            // A request number above the last one seen clears the block and the executed cut, so a
            // cut can run again.
            boolean explicit = request > s.request;
            if (explicit) {
                s.request = request;
                s.clock.blocked = false;
                s.clock.reason = "";
                s.clock.executed = -1;
            }
            // A non-negative value is a step index to prepare. An explicit request in automatic
            // mode forces the current step instead.
            int cut = s.clock.sample(s.videoTime, playing, automatic);
            if (explicit && automatic) {
                cut = s.index;
                s.clock.executed = cut;
            }
            VideoSequence.Step step = VideoSequence.Step.values()[s.index];
            if (cut >= 0) {
                s.preview = new VideoScenePreview(cut, s.videoTime);
                s.previewMessage = "Preparing " + step.title + "...";
            }
            // Outside automatic mode no preview survives, so nothing is applied to the world.
            if (!automatic) s.preview = null;
            if (s.preview != null) {
                // A positive result means the scene is applied: lighting is set and the applied
                // step and time are recorded. A negative result blocks the clock with the
                // preview's message. Either way the preview ends, while 0 keeps it running on
                // later polls.
                int result = s.preview.tick(p);
                s.previewMessage = s.preview.message;
                if (result != 0) {
                    if (result > 0) {
                        VideoReferenceLighting.apply(world(p), s.preview.target);
                        s.appliedIndex = s.preview.target.ordinal();
                        s.appliedTime = s.preview.seconds;
                        s.previewMessage = "Scene applied and viewing position prepared. Exact visual fidelity is not yet verified.";
                    } else {
                        s.clock.block(s.previewMessage);
                    }
                    s.preview = null;
                }
            }
            // Only for steps whose phase is 7 or above, once that step itself has been applied and
            // no preview is pending. Playback follows the video's play state unless the clock is
            // blocked.
            if (s.preview == null && s.appliedIndex == s.index && step.phase >= 7 && automatic) {
                FinaleSequence.previewPlayback(world(p), playing && !s.clock.blocked);
            }
            if (data.has("marks")) for (JsonElement entry : data.getAsJsonArray("marks")) {
                JsonObject m = entry.getAsJsonObject();
                long id = m.get("id").getAsLong();
                // Marks are consumed in id order. Ids at or below the last consumed one were
                // already handled in an earlier poll.
                if (id <= s.markId) continue;
                double markTime = m.get("time").getAsDouble();
                if (Double.isFinite(markTime) && markTime >= 0 && markTime <= 2700.0) {
                    // Temporarily points the session at the mark's time so that mark() records
                    // that scene and video time, then restores the live values.
                    int current = s.index; double currentTime = s.videoTime;
                    s.index = VideoPlaybackClock.index(markTime);
                    s.videoTime = markTime;
                    mark(p, m.get("result").getAsString(), m.get("note").getAsString());
                    s.index = current; s.videoTime = currentTime;
                }
                // The id is recorded even when the mark's time is out of range or mark() refused
                // it, so a bad mark is not retried.
                s.markId = id;
            }
            String message = String.format(Locale.ROOT, "Video %02d:%05.2f · %s\n%s\n%s",
                    (int) s.videoTime / 60, s.videoTime % 60, step.title,
                    automatic ? "Automatic test cuts (does not reproduce the video's inputs/camera)" : "Observation: no cuts are executed",
                    s.clock.blocked ? s.clock.reason : s.previewMessage)
                    + "\nApplied world scene: " + (s.appliedIndex < 0 ? "none" : VideoSequence.Step.values()[s.appliedIndex].title)
                    + "\n" + step.hint;
            // Asks the browser to pause only in automatic mode, while the clock is blocked or a
            // scene is still being prepared.
            status(s, message, (s.clock.blocked || s.preview != null) && automatic);
            send(p, s);
        } catch (NoSuchFileException e) {
            // A missing playback file only blocks the clock. No status is written.
            s.clock.block("Waiting for the video. Disable automatic mode if the connection was interrupted.");
        } catch (Exception e) {
            LogUtils.getLogger().error("Video comparison failed at cut {} / {} seconds", s.index, s.videoTime, e);
            // Any other failure drops the pending preview and blocks further cuts. Errors while
            // reporting this are swallowed so the tick handler keeps running.
            s.preview = null;
            s.clock.block("Synchronization error; no further cuts will execute. Reopen the comparator.");
            try { status(s, s.clock.reason, true); } catch (Exception ignored) {}
        }
    }

    /**
     * Writes the reply for the browser. ackMark tells it which marks were consumed, and request
     * echoes the last request seen.
     */
    private static void status(Session s, String message, boolean pause) throws IOException {
        JsonObject data = new JsonObject();
        data.addProperty("token", s.token);
        data.addProperty("message", message);
        data.addProperty("pauseVideo", pause);
        data.addProperty("ackMark", s.markId);
        data.addProperty("written", System.currentTimeMillis());
        data.addProperty("request", s.request);
        data.addProperty("preparing", s.preview != null);
        data.addProperty("referenceIndex", s.index);
        data.addProperty("appliedIndex", s.appliedIndex);
        data.addProperty("appliedTime", s.appliedTime);
        Path target = bridge().resolve("status.json");
        Path temporary = bridge().resolve("status.tmp");
        Files.writeString(temporary, data.toString());
        // The file is written to a temporary name and then moved atomically, so a reader never
        // sees a half-written status.json.
        Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Saves every session, including inactive ones, each tagged with its player UUID under
     * "Player".
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        this.sessions.forEach((id, s) -> { CompoundTag t = s.save(); t.m_128362_("Player", id); list.add(t); });
        tag.m_128365_("Sessions", list);
        return tag;
    }

    static VideoComparison load(CompoundTag tag) {
        VideoComparison d = new VideoComparison();
        for (Tag entry : tag.m_128437_("Sessions", 10)) {
            CompoundTag t = (CompoundTag) entry;
            // Entries without a Player UUID are skipped. Each restored session starts inactive
            // with its stored marks.
            if (t.m_128403_("Player")) d.sessions.put(t.m_128342_("Player"), Session.load(t));
        }
        return d;
    }
}
