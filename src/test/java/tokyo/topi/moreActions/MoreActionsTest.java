/*
 * Runs the plug-in end to end. Each test writes an optional config.yml into its own temporary data
 * folder, enables the plug-in in org.bukkit.Server, and types console lines that join players,
 * place blocks, move, sneak, sprint and advance ticks. Expected lines are built from the plug-in's
 * own LanguageManager, so they hold whatever the language files say. Lines such as "[steve] block
 * 0 65 0 BARRIER" are what a player is expected to be shown for one block. start must run before
 * type and the other helpers, since they use the server and lang it sets.
 */
package tokyo.topi.moreActions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tokyo.topi.moreActions.config.LanguageManager;

/**
 * Loads the plug-in into the stand-in server and drives it with console lines.
 */
class MoreActionsTest {

    /**
     * JUnit gives each test its own empty folder, so files from one test never reach another;
     * start may still run twice in one test over the same folder.
     */
    @TempDir
    File dataFolder;

    /**
     * The console and the players' messages both print here; start and type reset it so each call
     * sees only its own lines.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Server server;
    private LanguageManager lang;

    private void start(String... configLines) throws Exception {
        // With no lines the plug-in writes its bundled config.yml; with lines the file holds only
        // them, e.g. start("sliding:", "  enabled: false") gives a two-line YAML file.
        if (configLines.length > 0) Files.write(dataFolder.toPath().resolve("config.yml"), List.of(configLines));
        output.reset();
        server = new Server(new PrintStream(output, true, StandardCharsets.UTF_8), getClass().getClassLoader());
        // lang is taken after enable so that told, log and barPrefix use the messages the plug-in
        // loaded.
        lang = ((MoreActions) server.enable(dataFolder)).getLanguageManager();
    }

    /** Types the lines at the console and returns what they printed. */
    private List<String> type(String... lines) throws Exception {
        output.reset();
        for (String line : lines) server.handle(line);
        return output();
    }

    private List<String> output() {
        String text = output.toString(StandardCharsets.UTF_8);
        // Splitting an empty text gives one empty string, so no output is turned into an empty
        // list here; \R accepts both \n and \r\n endings.
        return text.isEmpty() ? List.of() : List.of(text.split("\\R"));
    }

    private Player player(String name) {
        return server.getPlayerExact(name);
    }

    private String told(String name, String key) {
        // Messages to a player are expected with a "[name] " prefix, e.g. told("steve",
        // "prone-start") is "[steve] " plus that message.
        return "[" + name + "] " + lang.getMessage(key);
    }

    private String log(String key) {
        return "[MoreActions] " + lang.getMessage(key);
    }

    private String barPrefix(String key) {
        // Bar texts hold a %s for a changing value, so only the part before the first %s is
        // compared; a message without %s stays whole.
        return lang.getMessage(key).split("%s")[0];
    }

    /**
     * Joins a player at x + 0.5, in the air and facing a wall to the south of the given height, and
     * returns what that move printed.
     */
    private List<String> climber(String name, int x, int wallHeight) throws Exception {
        // The player joins at 0.5 64 0.5 and is then moved; the wall goes at z 1, one block south,
        // e.g. climber("alex", 10, 2) sets stone at 10 64 1 and 10 65 1.
        type("join " + name);
        for (int y = 64; y < 64 + wallHeight; y++) type("block " + x + " " + y + " 1 stone");
        // Yaw 0 faces south, toward the wall, and 64.2 with "air" keeps the player off the ground,
        // so this move is where a climb can start.
        return type("move " + name + " " + x + ".5 64.2 0.5 0 air");
    }

    @Test
    void enableWritesTheFilesAndRegistersTheFeaturesThatAreOn() throws Exception {
        start();
        assertTrue(new File(dataFolder, "config.yml").isFile());
        assertTrue(new File(dataFolder, "lang/en.yml").isFile());
        assertEquals(List.of(log("console-prone-enabled"), log("console-wallclimb-enabled"),
                log("console-slide-enabled"), log("console-plugin-enabled")), output());

        // A second start over the same folder replaces config.yml with these two lines; the slide
        // line then drops out of the log.
        start("sliding:", "  enabled: false");
        assertEquals(List.of(log("console-prone-enabled"), log("console-wallclimb-enabled"),
                log("console-plugin-enabled")), output());
        // Sprinting and then sneaking is what starts a slide in
        // slidePushesAlongTheViewThenCoolsDown, so that message must not appear here.
        assertFalse(type("join steve", "sprint steve on", "sneak steve on").contains(told("steve", "slide-start")));
    }

    @Test
    void disableStandsUpProneAndReleasesClimbers() throws Exception {
        start();
        // Two sneak presses with no tick between them start prone; the two ticks run the server's
        // end-of-swim step, which prone must cancel for isSwimming to stay true.
        type("join steve", "sneak steve on", "sneak steve on", "tick 2");
        climber("alex", 10, 2);
        assertTrue(player("steve").isSwimming());
        assertFalse(player("alex").hasGravity());

        output.reset();
        // run reads "stop", leaves its loop without handling it and calls onDisable.
        server.run(new BufferedReader(new StringReader("stop")));
        assertTrue(output().containsAll(List.of("[steve] block 0 65 0 AIR", log("console-plugin-disabled"))));
        assertFalse(player("steve").isSwimming());
        assertEquals(0.2f, player("steve").getWalkSpeed());
        assertTrue(player("alex").hasGravity());
    }

    @Test
    void statusCommandShowsHelpAndEachFeature() throws Exception {
        start("wall-climb:", "  enabled: false");
        String on = lang.getMessage("cmd-status-enabled");
        String off = lang.getMessage("cmd-status-disabled");
        assertEquals(List.of(lang.getMessage("cmd-help-header"), lang.getMessage("cmd-help-reload"),
                String.format(lang.getMessage("cmd-status-prone"), on),
                String.format(lang.getMessage("cmd-status-wallclimb"), off),
                String.format(lang.getMessage("cmd-status-slide"), on)), type("moreactions"));
    }

    @Test
    void reloadNeedsPermissionAndRereadsTheFiles() throws Exception {
        start();
        type("join steve", "sneak steve on", "sneak steve on");
        // Without op, steve's reload is refused and prone stays on: walk speed is still 0.12, that
        // is 0.2 times the speed-multiplier 0.6 in the written config.yml.
        assertEquals(List.of(told("steve", "cmd-no-permission")), type("steve /moreactions reload"));
        assertEquals(0.12f, player("steve").getWalkSpeed(), 1e-6);

        Path config = dataFolder.toPath().resolve("config.yml");
        // With the multiplier at 0.5 the next prone should give 0.2 × 0.5 = 0.1 once reload
        // rereads the file.
        Files.writeString(config, Files.readString(config).replace("speed-multiplier: 0.6", "speed-multiplier: 0.5"));
        // en.yml now holds one key; LanguageManager writes the bundled file only when it is
        // missing, so this edit survives the reload and the other keys fall back to the bundled
        // English.
        Files.writeString(dataFolder.toPath().resolve("lang/en.yml"), "prone-start: Down you go\n");
        // Reload first stands steve up, hence the AIR line at 0 65 0 and the walk speed back at
        // 0.2.
        List<String> reloaded = type("op steve", "steve /moreactions reload");
        assertTrue(reloaded.containsAll(List.of("[steve] block 0 65 0 AIR", told("steve", "cmd-reload-success"),
                told("steve", "cmd-reload-warn"))));
        assertEquals(0.2f, player("steve").getWalkSpeed());

        assertTrue(type("sneak steve on", "sneak steve on").contains("[steve] Down you go"));
        assertEquals(0.1f, player("steve").getWalkSpeed(), 1e-6);
    }

    @Test
    void proneTogglesOnTwoSneakPresses() throws Exception {
        start();
        // Sneak on, off, on counts as two presses; the barrier goes into block 0 65 0, just above
        // the feet at y 64 where join placed steve.
        assertEquals(List.of("[steve] block 0 65 0 BARRIER", told("steve", "prone-start")),
                type("join steve", "sneak steve on", "sneak steve off", "sneak steve on"));
        assertFalse(player("steve").isSneaking());
        type("tick 3");
        assertTrue(player("steve").isSwimming());
        assertEquals(0.12f, player("steve").getWalkSpeed(), 1e-6);

        // Moving to 3.5 takes the barrier along on the next tick: the old block is cleared and
        // block 3 65 0 set.
        assertEquals(List.of("[steve] block 0 65 0 AIR", "[steve] block 3 65 0 BARRIER"),
                type("move steve 3.5 64 0.5 0 ground", "tick"));

        assertEquals(List.of("[steve] block 3 65 0 AIR", told("steve", "prone-stop")),
                type("sneak steve on", "sneak steve off", "sneak steve on"));
        assertFalse(player("steve").isSwimming());
        assertEquals(0.2f, player("steve").getWalkSpeed());
    }

    @Test
    void slidePushesAlongTheViewThenCoolsDown() throws Exception {
        // A duration of 0.2 s is four 50 ms ticks, and the 1 s cooldown is twenty.
        start("sliding:", "  speed: 1.5", "  duration: 0.2", "  cooldown: 1");
        type("join steve", "move steve 0.5 64 0.5 90 ground", "sprint steve on");
        assertEquals(List.of(told("steve", "slide-start")), type("sneak steve on"));
        // Yaw 90 points west, so Location.getDirection gives (-1, 0, 0) and the speed 1.5 becomes
        // an X velocity of -1.5 with no Z part.
        assertEquals(-1.5, player("steve").getVelocity().getX(), 1e-9);
        assertEquals(0.15, player("steve").getVelocity().getY(), 1e-9);
        assertEquals(0, player("steve").getVelocity().getZ(), 1e-9);

        // Six ticks run past the four-tick slide; particles counts every CLOUD the world was asked
        // to spawn.
        assertTrue(type("tick 6", "status steve").get(0).endsWith("particles {CLOUD=12}"));
        // This press comes inside the 1 s cooldown, so no new slide starts.
        assertFalse(type("sneak steve off", "sneak steve on").contains(told("steve", "slide-start")));
    }

    @Test
    void wallClimbClimbsUntilStaminaRunsOutThenCoolsDown() throws Exception {
        // A max-climb-duration of 1 s is 20 ticks of 50 ms.
        start("wall-climb:", "  max-climb-duration: 1", "  cooldown: 1");
        assertEquals(List.of(told("steve", "wall-climb-start")), climber("steve", 0, 2));
        assertFalse(player("steve").hasGravity());

        // Holding still on the wall leaves no vertical velocity, and the action bar shows stamina.
        type("tick 5");
        assertEquals(0, player("steve").getVelocity().getY());
        assertTrue(player("steve").getActionBar().startsWith(barPrefix("stamina-bar")));
        // Moving up from 64.2 to 64.3 climbs at 0.15; sneaking on the wall gives -0.10 instead.
        type("move steve 0.6 64.3 0.5 0 air", "tick");
        assertEquals(0.15, player("steve").getVelocity().getY(), 1e-9);
        type("sneak steve on", "tick");
        assertEquals(-0.10, player("steve").getVelocity().getY(), 1e-9);

        // 5 + 1 + 1 + 20 = 27 ticks since the climb began, more than the 20 that 1 s allows, so
        // stamina runs out and gravity returns.
        assertTrue(type("sneak steve off", "tick 20").contains(told("steve", "wall-climb-stamina-empty")));
        assertTrue(player("steve").hasGravity());
        assertTrue(player("steve").getActionBar().startsWith(barPrefix("recovering-bar")));
        // While recovering, a fresh move against the wall does not start a climb.
        type("move steve 0.5 64.2 0.5 0 air");
        assertTrue(player("steve").hasGravity());
        // 21 more ticks pass the 1 s cooldown, so the next move in the air against the wall climbs
        // again.
        type("tick 21", "move steve 0.5 64.3 0.5 0 air");
        assertFalse(player("steve").hasGravity());
    }

    @Test
    void messagesCanBeSilencedAndAnotherLanguageChosen() throws Exception {
        Files.createDirectories(dataFolder.toPath().resolve("lang"));
        Files.writeString(dataFolder.toPath().resolve("lang/xx.yml"), "prone-stop: Up you get\n");
        start("language: xx", "messages:", "  prone-start: false");
        // Setting prone-start to false silences only that message; the barrier line still comes
        // and prone still starts at 0.12.
        assertEquals(List.of("[steve] block 0 65 0 BARRIER"), type("join steve", "sneak steve on", "sneak steve on"));
        assertEquals(0.12f, player("steve").getWalkSpeed(), 1e-6);
        assertTrue(type("sneak steve on", "sneak steve on").contains("[steve] Up you get"));
        // Keys that lang/xx.yml lacks fall back to English.
        assertNotEquals("console-plugin-enabled", lang.getMessage("console-plugin-enabled"));
    }

    @Test
    void proneIsRefusedForSlowPressesOtherModesNoPermissionClimbingOrSliding() throws Exception {
        start("prone:", "  double-shift-interval: 100");
        // Three ticks sleep 150 ms in all, longer than the 100 set here, so slow's second press is
        // not a double press.
        type("join slow", "sneak slow on", "tick 3", "sneak slow on");
        // The first word after gamemode is the player, the second the mode.
        type("join creative", "gamemode creative creative", "sneak creative on", "sneak creative on");
        type("join denied", "perm denied moreactions.prone false", "sneak denied on", "sneak denied on");
        climber("climber", 10, 2);
        type("sneak climber on", "sneak climber on");
        type("join slider", "sprint slider on", "sneak slider on", "sneak slider on");
        // Each refused player keeps the starting walk speed 0.2; slider slides instead of going
        // prone.
        for (String name : List.of("slow", "creative", "denied", "climber", "slider")) {
            assertEquals(0.2f, player(name).getWalkSpeed(), name);
        }
    }

    @Test
    void slideNeedsSprintingOnTheGround() throws Exception {
        start();
        type("join walker", "join jumper", "sprint jumper on", "move jumper 0.5 65 0.5 0 air");
        // walker is not sprinting and jumper is in the air at y 65, so neither press starts a
        // slide or prints anything.
        assertEquals(List.of(), type("sneak walker on", "sneak jumper on"));
    }

    @Test
    void climbStopsAtMaxHeightLookingAwayLandingLaddersAndLedges() throws Exception {
        start("wall-climb:", "  max-climb-height: 1.5");
        climber("high", 10, 3);
        climber("away", 20, 3);
        climber("landed", 30, 3);
        climber("ladder", 40, 3);
        climber("ledge", 50, 2);
        // high ends 65.8 - 64.2 = 1.6 above its start, past 1.5; away turns to yaw 90, west, off
        // its south wall; landed touches ground; ladder gets a ladder in its own block; ledge
        // rises to 65.2, near the top of its two-block wall.
        List<String> out = type("move high 10.5 65.8 0.5 0 air", "move away 20.5 64.2 0.5 90 air",
                "move landed 30.5 64 0.5 0 ground", "block 40 64 0 ladder", "move ledge 50.5 65.2 0.5 0 air", "tick");
        assertTrue(out.contains(told("high", "wall-climb-max-height")));
        for (String name : List.of("high", "away", "landed", "ladder", "ledge")) {
            assertTrue(player(name).hasGravity(), name);
        }
        // The ledge is left with a push of 0.4 up and 0.3 south, the way it faces.
        assertEquals("0.000,0.400,0.300", player("ledge").getVelocity().toString());
    }

    @Test
    void climbIsRefusedOnTheGroundFlyingProneOrWithoutAWallInView() throws Exception {
        start();
        type("join grounded", "block 0 64 1 stone", "block 0 65 1 stone", "move grounded 0.5 64 0.5 0 ground");
        type("join flyer", "fly flyer on", "move flyer 0.5 64.2 0.5 0 air");
        type("join prone", "sneak prone on", "sneak prone on", "move prone 0.5 64.2 0.5 0 air");
        // low faces a wall only one block high, at y 64; side's wall is at x 21, east, while yaw 0
        // looks south.
        climber("low", 10, 1);
        type("join side", "block 21 64 0 stone", "block 21 65 0 stone", "move side 20.5 64.2 0.5 0 air");
        for (String name : List.of("grounded", "flyer", "prone", "low", "side")) {
            assertTrue(player(name).hasGravity(), name);
        }
        // A side wall within facing-angle-threshold of the view is climbed.
        type("move side 20.5 64.3 0.5 200 air");
        // Yaw 200 gives Location.getDirection about (0.34, 0, -0.94), mostly north yet turned
        // toward the east wall, and that is enough for side to climb.
        assertFalse(player("side").hasGravity());
    }

    @Test
    void cooldownScalesWithTheTimeClimbedAndIsHalfASecondAtLeast() throws Exception {
        start("wall-climb:", "  max-climb-duration: 2", "  cooldown: 2");
        climber("long", 10, 2);
        type("tick 10");
        climber("short", 20, 2);
        // Both land in one line; long had climbed for more than ten ticks, short for hardly any.
        type("move long 10.5 64 0.5 0 ground", "move short 20.5 64 0.5 0 ground", "tick");
        assertTrue(player("long").hasGravity());

        // Three ticks, 0.15 s, after landing short is still refused, below the half-second minimum
        // the test name sets.
        type("tick 2", "move short 20.5 64.2 0.5 0 air");
        assertTrue(player("short").hasGravity());
        // After 23 ticks, 1.15 s, less than the full 2 s, both climb again, so long's cooldown was
        // cut for climbing only part of the 2 s.
        type("tick 20", "move short 20.5 64.3 0.5 0 air", "move long 10.5 64.2 0.5 0 air");
        assertFalse(player("short").hasGravity());
        assertFalse(player("long").hasGravity());
    }

    @Test
    void quittingEndsProneAndClimbing() throws Exception {
        start();
        type("join steve", "sneak steve on", "sneak steve on", "tick 2");
        climber("alex", 10, 2);
        // Both players are fetched before quitting, since quit removes them from the server and
        // player(name) would then give null.
        Player steve = player("steve");
        Player alex = player("alex");
        assertTrue(type("quit steve", "quit alex").containsAll(List.of("[steve] block 0 65 0 AIR",
                told("steve", "prone-stop"))));
        assertFalse(steve.isSwimming());
        assertEquals(0.2f, steve.getWalkSpeed());
        assertTrue(alex.hasGravity());
    }
}
