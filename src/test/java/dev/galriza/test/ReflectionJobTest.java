/*
 * Runs one console command through a script that mixes Java access forms: accessor chains on the
 * sender, invoke with a stored result, static calls and acc inside interpolation. The server
 * starts with reflect.allow-packages naming dev.galriza.script, so Ids is reachable while Ops in
 * dev.galriza.lang is not. The assertions check both the chat output and the player's real level
 * afterwards.
 */
package dev.galriza.test;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Job 10: Java access from scripts, limited to the allowed packages and reflect.allow-packages. */
public class ReflectionJobTest {

    /** Called by the script through static(…): this test package is one of the allowed packages. */
    public static String greet(String name) {
        return "Welcome, " + name;
    }

    @Test
    void accessorsInvokeStaticAndAccWithinTheAllowedPackages(@TempDir Path dir) {
        String who = """
            #! command who
            say I am getSender[getName] in getSender[getWorld[getName]]
            invoke getSender setLevel 12
            invoke getSender getLevel [as=lvl]
            var set greeting static("dev.galriza.test.ReflectionJobTest", "greet", acc("getSender[getName]"))
            say ${greeting}, level ${lvl}, standing at y=${acc("getSender[getLocation[getBlockY]]")}
            say pack id ${static("dev.galriza.script.Ids", "id", "home")}
            say ops ${static("dev.galriza.lang.Ops", "str", 1)}
            """;
        try (Server s = Server.start(dir,
                "config.properties", "reflect.allow-packages=dev.galriza.script\n",
                "scripts/who.galriza", who)) {
            s.run("join Steve", "Steve: /who");
            // The refused call is the eighth line of the script, hence the who:8 prefix, while the
            // lines before it still produce their output.
            s.expect("[command Steve] say I am Steve in world",
                "[command Steve] say Welcome, Steve, level 12, standing at y=64",
                "[command Steve] say pack id galriza:home",
                "who:8: dev.galriza.lang.Ops is not reachable from scripts (add its package to reflect.allow-packages");
            // A refused static call inside ${...} drops the whole say line rather than printing it
            // with a blank.
            s.expectNo("say ops");
            // The invoke setLevel call changed the server's player object itself, not a copy held
            // by the script.
            assertEquals(12, s.server.player("Steve").getLevel());
        }
    }
}
