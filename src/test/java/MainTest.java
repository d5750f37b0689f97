/*
 * Tests run the compiled Main as a child process inside temporary git repositories and check the
 * submodules it updates and the messages it prints. `run` sets up the environment and captures the
 * exit code and output. `git` fails the test on any nonzero exit. `init` and `repoWithTool` build
 * the repository layout each test works in.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 以子进程启动构建好的 Main，工作目录在临时仓库内，stubs/ 在 PATH 最前
 */
public class MainTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Path tmp;

    @Before
    public void setUp() throws Exception {
        // Resolving symlinks keeps expected paths, such as the one in the missing-file message, in
        // the same form the child process sees.
        tmp = folder.getRoot().toPath().toRealPath();
    }

    /** 运行命令，返回退出码与 UTF-8 输出 */
    private String[] run(Path dir, String... command) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
        Map<String, String> env = pb.environment();
        // The stubs directory is resolved against the test's own working directory and placed
        // first, so its executables shadow those on the inherited PATH.
        env.put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + env.get("PATH"));
        // These three variables inject protocol.file.allow=always, without which git refuses to
        // add submodules from local paths.
        env.put("GIT_CONFIG_COUNT", "1");
        env.put("GIT_CONFIG_KEY_0", "protocol.file.allow");
        env.put("GIT_CONFIG_VALUE_0", "always");
        // A fixed author and committer identity lets commits succeed without any user git config.
        for (String who : new String[] {"AUTHOR", "COMMITTER"}) {
            env.put("GIT_" + who + "_NAME", "test");
            env.put("GIT_" + who + "_EMAIL", "test@example.com");
        }
        Process p = pb.start();
        // All output is read before waitFor, so a full pipe cannot block the child.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[] {String.valueOf(p.waitFor()), out};
    }

    private String[] main(Path dir, String arg) throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        return run(dir, java, "-Dfile.encoding=UTF-8", "-cp", new File("target/classes").getAbsolutePath(), "Main", arg);
    }

    private Path git(Path dir, String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "git";
        System.arraycopy(args, 0, command, 1, args.length);
        String[] result = run(dir, command);
        // The argument order puts the captured output in the failure message and expects exit code
        // "0".
        assertEquals(result[1], "0", result[0]);
        return dir;
    }

    /** 在临时目录中新建仓库 name，返回其路径 */
    private Path init(String name) throws Exception {
        return git(tmp, "init", "-q", name).resolve(name);
    }

    /** 新建一个带有子目录 tool 的仓库，返回 tool */
    private Path repoWithTool(String name) throws Exception {
        return Files.createDirectory(init(name).resolve("tool"));
    }

    @Test
    public void updatesListedSubmodules() throws Exception {
        for (String name : new String[] {"a", "b"}) {
            Path repo = init(name);
            Files.writeString(repo.resolve(name + ".txt"), name);
            git(repo, "add", ".");
            git(repo, "commit", "-q", "-m", name);
        }
        Path superRepo = init("super");
        git(superRepo, "submodule", "add", "-q", tmp.resolve("a").toString(), "libs/a");
        git(superRepo, "submodule", "add", "-q", tmp.resolve("b").toString(), "libs/b");
        git(superRepo, "commit", "-q", "-m", "submodules");
        git(tmp, "clone", "-q", "super", "clone");
        // 先注册 submodule：并发的 --init 会争用 .git/config 的锁
        Path clone = git(tmp.resolve("clone"), "submodule", "init", "-q");
        // Entries are relative to the tool directory, and the blank line between them checks that
        // empty lines are skipped.
        Files.writeString(clone.resolve("submodule.txt"), "../libs/a\n\n../libs/b\n");

        String out = main(Files.createDirectory(clone.resolve("tool")), "2")[1];

        assertTrue(out, Files.exists(clone.resolve("libs/a/a.txt")));
        assertTrue(out, Files.exists(clone.resolve("libs/b/b.txt")));
        // If the closing header is absent, indexOf returns -1 and substring throws, which fails
        // the test.
        String log = out.substring(out.indexOf("submodule更新结束！日志如下:"));
        assertTrue(out, log.contains("../libs/a:") && log.contains("../libs/b:"));
    }

    @Test
    public void reportsCheckedMistakes() throws Exception {
        // With no submodule.txt in the parent, Main must exit nonzero and name the expected path.
        String[] missing = main(repoWithTool("missing"), "2");
        assertFalse(missing[0].equals("0"));
        assertTrue(missing[1], missing[1].contains("RuntimeException: Dir for " + tmp.resolve("missing/submodule.txt") + " not Found..."));

        Path tool = repoWithTool("empty");
        // A file of only blank lines yields no entries, while "x" is not a number and triggers the
        // default thread count.
        Files.writeString(tool.resolve("../submodule.txt"), "\n\n");
        String out = main(tool, "x")[1];
        assertTrue(out, out.contains("参数异常，启用默认线程数：10"));
        assertTrue(out, out.contains("未发现文件，更新错误！"));
        assertFalse(out, out.contains("git.exe"));
    }
}
