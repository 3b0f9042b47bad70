/*
 * Drives the file commands end to end on a started server and checks both the logged results and
 * the files left on disk. One script writes, appends, reads, lists and deletes under the data
 * folder. Two more scripts try a path containing ".." and a write past the configured size, so
 * that their errors can be matched.
 */
package dev.galriza.test;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** Job 16: the file commands inside plugins/Galriza/data. */
class FileJobTest {

    @Test
    void fileCommandsReadAndWriteInsideTheDataFolderOnly(@TempDir Path dir) {
        String notes = """
            #! command notes
            file write notes/a.txt hello ${name()}
            file append notes/a.txt " again"
            file read notes/a.txt as text
            file writejson notes/b.json {n: 2, list: [1, "x"]}
            file readjson notes/b.json [as=obj]
            file list notes as names
            file list / as top
            log info read=${text} n=${obj.n + 1} list=${obj.list} names=${names} top=${top}
            file delete notes/a.txt
            file exists notes/a.txt as gone
            file exists notes/b.json as kept
            log info gone=${!gone} kept=${kept}
            """;
        // With file.max-bytes=64 the big script's first write of 10 bytes passes, but the append
        // of 60 more would make 70. So only its second line fails, and big.txt keeps the first 10
        // bytes.
        try (Server s = Server.start(dir,
                "config.properties", "file.max-bytes=64\n",
                "scripts/notes.galriza", notes,
                "scripts/escape.galriza", "file read ../config.properties as x\n",
                "scripts/big.galriza", "file write big.txt 0123456789\nfile append big.txt ${'x' * 60}\n")) {
            s.run("join Steve", "Steve: /notes", "/galriza run escape", "/galriza run big");
            // ${obj.n + 1} works on the parsed JSON number, so 2 + 1 prints 3. Listing notes gives
            // bare file names, while listing the root gives the folder with a trailing slash.
            s.expect("read=hello Steve again n=3 list=[1,\"x\"] names=[\"a.txt\",\"b.json\"] top=[\"notes/\"]",
                "gone=true kept=true",
                "escape:1: file: '../config.properties' is outside plugins/Galriza/data",
                "big:2: file: 'big.txt' would be larger than file.max-bytes (64)");
            assertFalse(Files.exists(s.file("data/notes/a.txt")));
            // writejson pretty-prints with two-space indentation and one array element per line,
            // which is why this text differs from the compact list in the log line.
            assertEquals("{\n  \"n\": 2,\n  \"list\": [\n    1,\n    \"x\"\n  ]\n}", s.read("data/notes/b.json"));
            assertEquals("0123456789", s.read("data/big.txt"));
        }
    }
}
