package com.talvotro.kipass.cli

import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Each command as a user runs it: `kipass-cli` (CliMainKt) in its own JVM, the master password
 * typed on standard input.
 */
class CliCommandsTest {
    @TempDir
    lateinit var dir: File

    private data class Run(val code: Int, val out: String, val err: String)

    private fun start(args: List<String>, input: String): Process {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val cmd = listOf(java, "-cp", System.getProperty("java.class.path"), "com.talvotro.kipass.cli.CliMainKt") + args
        val p = ProcessBuilder(cmd).directory(dir).redirectError(File(dir, "stderr.txt")).start()
        p.outputStream.use { it.write(input.toByteArray()) }
        return p
    }

    private fun finish(p: Process): Run {
        val out = p.inputStream.bufferedReader().readText()
        assertTrue(p.waitFor(120, TimeUnit.SECONDS))
        return Run(p.exitValue(), out, File(dir, "stderr.txt").readText())
    }

    private fun cli(vararg args: String, input: String = "pw\n") = finish(start(args.toList(), input))

    private fun ok(vararg args: String, input: String = "pw\n"): String {
        val r = cli(*args, input = input)
        assertEquals(0, r.code, "${args.toList()}: ${r.err}")
        return r.out
    }

    /** A new base with the fast AES-KDF, holding "Mail" in Perso and "Forum" at the root. */
    private fun base(name: String = "t.kdbx"): String {
        ok("db-create", name, "--kdf", "aeskdf", input = "pw\npw\n")
        ok("mkdir", name, "Perso")
        ok("add", name, "Mail", "--username", "bob", "--url", "https://mail.example", "--password", "s3cret", "--group", "Perso")
        ok("add", name, "Forum", "--username", "zed", "--password", "hunter2")
        return name
    }

    private fun fixture(name: String): String {
        File(dir, name).writeBytes(javaClass.getResourceAsStream("/fixtures/$name")!!.readBytes())
        return name
    }

    @Test
    fun `ls show and search read the entries`() {
        val db = base()
        assertEquals(listOf("t.kdbx/Forum", "t.kdbx/Perso/Mail"), ok("ls", db).substringAfter(": ").lines().filter { it.isNotBlank() })
        val shown = ok("show", db, "Mail")
        assertContains(shown, "bob")
        assertFalse("s3cret" in shown)
        assertTrue(ok("show", db, "Mail", "-a", "password").trim().endsWith("s3cret"))
        val found = ok("search", db, "zed")
        assertContains(found, "Forum")
        assertFalse("Mail" in found)
    }

    @Test
    fun `add generates a password and needs an existing group`() {
        val db = base()
        ok("add", db, "Bank", "--username", "al", "--generate")
        assertEquals(20, ok("show", db, "Bank", "-a", "password").substringAfter(": ").trim().length)
        assertEquals(1, cli("add", db, "X", "--password", "p", "--group", "Nope").code)
    }

    @Test
    fun `edit changes only the given fields`() {
        val db = base()
        ok("edit", db, "Mail", "--notes", "hello", "--username", "bob2")
        assertTrue(ok("show", db, "Mail", "-a", "notes").trim().endsWith("hello"))
        assertTrue(ok("show", db, "Mail", "-a", "username").trim().endsWith("bob2"))
        assertTrue(ok("show", db, "Mail", "-a", "password").trim().endsWith("s3cret"))
    }

    @Test
    fun `rm moves to the recycle bin and --permanent deletes`() {
        val db = base()
        ok("rm", db, "Mail")
        assertContains(ok("ls", db), "Corbeille/Mail")
        ok("rm", db, "Forum", "--permanent")
        val left = ok("ls", db)
        assertFalse("Forum" in left)
    }

    @Test
    fun `mkdir mv and rmdir reshape the groups`() {
        val db = base()
        ok("mkdir", db, "A/B")
        ok("mv", db, "Forum", "A/B")
        assertContains(ok("ls", db), "t.kdbx/A/B/Forum")
        ok("rmdir", db, "A/B", "--permanent")
        assertFalse("Forum" in ok("ls", db))
        ok("rmdir", db, "Perso")
        assertContains(ok("ls", db), "Corbeille/Perso/Mail")
    }

    @Test
    fun `attachments round-trip byte for byte`() {
        val db = base()
        val data = ByteArray(5000) { (it * 31 + 7).toByte() }
        File(dir, "in.bin").writeBytes(data)
        ok("attachment-import", db, "Mail", "doc.bin", "in.bin")
        ok("attachment-export", db, "Mail", "doc.bin", "out.bin")
        assertTrue(data.contentEquals(File(dir, "out.bin").readBytes()))
        ok("attachment-rm", db, "Mail", "doc.bin")
        assertEquals(1, cli("attachment-export", db, "Mail", "doc.bin", "again.bin").code)
    }

    @Test
    fun `export then import CSV brings the entries into a group`() {
        val db = base()
        ok("edit", db, "Forum", "--password", "=cmd|calc")
        ok("export", db, "out.csv")
        assertContains(File(dir, "out.csv").readText(), "'=cmd|calc")
        val other = base("other.kdbx")
        assertContains(ok("import", other, "out.csv", "--group", "Imported"), "2")
        assertContains(ok("ls", other), "other.kdbx/Imported/Perso/Mail")
        val imported = ok("ls", other).lines().count { "Imported" in it }
        assertEquals(2, imported)
    }

    @Test
    fun `merge previews with --dry-run then applies newer changes, additions and deletions`() {
        val db = base()
        File(dir, "copy.kdbx").writeBytes(File(dir, db).readBytes())
        Thread.sleep(1100)
        ok("edit", "copy.kdbx", "Mail", "--notes", "from copy")
        ok("add", "copy.kdbx", "Bank", "--password", "b")
        ok("rm", "copy.kdbx", "Forum", "--permanent")
        val preview = ok("merge", db, "copy.kdbx", "--dry-run")
        assertContains(preview, "Bank")
        assertContains(preview, "Mail")
        assertContains(preview, "Forum")
        assertFalse("Bank" in ok("ls", db))
        ok("merge", db, "copy.kdbx")
        val after = ok("ls", db)
        assertContains(after, "Bank")
        assertFalse("Forum" in after)
        assertTrue(ok("show", db, "Mail", "-a", "notes").trim().endsWith("from copy"))
    }

    @Test
    fun `db-create writes every cipher and KDF that db-info reports`() {
        for ((cipher, name) in listOf("aes256" to "AES-256", "chacha20" to "ChaCha20", "twofish" to "Twofish")) {
            for ((kdf, kdfName) in listOf("argon2id" to "Argon2id", "argon2d" to "Argon2d", "aeskdf" to "AES-KDF")) {
                val f = "$cipher-$kdf.kdbx"
                ok("db-create", f, "--cipher", cipher, "--kdf", kdf, input = "pw\npw\n")
                val info = ok("db-info", f)
                assertContains(info, "4.1")
                assertContains(info, name)
                assertContains(info, kdfName)
            }
        }
    }

    @Test
    fun `a base with a key file only reopens with that key file`() {
        File(dir, "key.bin").writeBytes(ByteArray(64) { it.toByte() })
        ok("db-create", "kf.kdbx", "--keyfile", "key.bin", input = "\n\n")
        ok("add", "kf.kdbx", "E", "--password", "p", "--keyfile", "key.bin", input = "\n")
        assertContains(ok("ls", "kf.kdbx", "--keyfile", "key.bin", input = "\n"), "kf.kdbx/E")
        val without = cli("ls", "kf.kdbx", input = "pw\n")
        assertEquals(1, without.code)
        assertContains(without.err, "Wrong password")
    }

    @Test
    fun `another writer's XML key file opens its base, and one whose hash does not match is refused`() {
        val db = fixture("other-kdbx40-keyfile.kdbx")
        val key = fixture("other-keyfile.keyx")
        assertContains(ok("ls", db, "--keyfile", key), "Passwords/Mail")
        File(dir, "bad.keyx").writeText(File(dir, key).readText().replace("Hash=\"A8", "Hash=\"00"))
        val r = cli("ls", db, "--keyfile", "bad.keyx")
        assertEquals(1, r.code)
        assertContains(r.err, "Key file is corrupted")
    }

    @Test
    fun `a wrong password is an error with status 1`() {
        val db = base()
        val r = cli("ls", db, input = "nope\n")
        assertEquals(1, r.code)
        assertContains(r.err, "Wrong password")
    }

    @Test
    fun `a KDBX 3_1 base from another writer opens, changes and reopens with its password`() {
        val db = fixture("other-kdbx31-aeskdf.kdbx")
        assertContains(ok("db-info", db), "3.1")
        ok("attachment-export", db, "Mail", "a.txt", "a.out")
        assertEquals("hello-bytes", File(dir, "a.out").readText())
        ok("edit", db, "Mail", "--notes", "changed")
        assertTrue(ok("show", db, "Mail", "-a", "notes").trim().endsWith("changed"))
        assertContains(ok("db-info", db), "4.1")
    }

    @Test
    fun `a KDBX 4 Argon2id base from another writer opens and changes`() {
        val db = fixture("other-kdbx40-argon2id.kdbx")
        assertContains(ok("db-info", db), "Argon2id")
        ok("add", db, "New", "--password", "n", "--group", "Web")
        assertTrue(ok("show", db, "Mail", "-a", "password").trim().endsWith("s3cret"))
        assertContains(ok("ls", db), "Web/New")
    }

    @Test
    fun `analyze reports weak and reused passwords`() {
        val db = base()
        ok("add", db, "Forum2", "--password", "hunter2")
        val report = ok("analyze", db)
        assertContains(report, "Forum2")
        assertContains(report, "t.kdbx/Forum, t.kdbx/Forum2")
    }

    @Test
    fun `generate diceware and estimate`() {
        assertEquals(32, ok("generate", "--length", "32", input = "").trim().length)
        val en = ok("diceware", "--words", "6", input = "").trim().split("-")
        assertEquals(6, en.size)
        assertTrue(en.all { it.isNotEmpty() })
        assertEquals(4, ok("generate", "--diceware", "--words", "4", "--language", "fr", input = "").trim().split("-").size)
        assertContains(ok("estimate", "password", input = ""), "0/4")
        assertContains(ok("estimate", "hunter2", input = ""), "1/4")
        assertContains(ok("estimate", input = "vK9#qL2!xR7@mZ4\$wT\n"), "4/4")
    }

    @Test
    fun `help lists the commands and rejects an unknown one`() {
        assertContains(ok("help", input = ""), "attachment-export")
        assertContains(ok("help", "merge", input = ""), "--dry-run")
        assertEquals(1, cli("help", "nope", input = "").code)
        assertEquals(1, cli(input = "").code)
    }

    @Test
    fun `clip copies a field and clears it after the timeout`() {
        assumeTrue(System.getenv("DISPLAY") != null, "clip needs an X display")
        val db = base()
        val p = start(listOf("clip", db, "Mail", "--timeout", "6"), "pw\n")
        Thread.sleep(3500)
        val clipboard = Toolkit.getDefaultToolkit().systemClipboard
        assertEquals("s3cret", clipboard.getData(DataFlavor.stringFlavor))
        assertEquals(0, finish(p).code)
        assertFalse(runCatching { clipboard.getData(DataFlavor.stringFlavor) }.getOrNull() == "s3cret")
    }
}
