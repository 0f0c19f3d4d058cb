/*
 * Test helper: the plugin in the host stand-in, against the server replacement on a free loopback
 * port, with the config directory and the user's home in a temporary directory. It finds the
 * windows the plugin opens and clicks their buttons, as a user would.
 */
package com.nornetix.jetbrains;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import nornetix.server.Server;

final class Host {
    static final String PAT = "nnx_pat_ada0000000000000000000000000000";
    static final Path TMP;
    static final Server SERVER;

    static {
        try {
            TMP = Files.createTempDirectory("nornetix-test");
            System.setProperty("idea.config.path", TMP.resolve("config").toString());
            System.setProperty("user.home", TMP.toString());
            SERVER = new Server(0, 3600, TMP.resolve("data"), Path.of("stubs/server/seed.txt"));
            SERVER.start();
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Host() {
    }

    /** The plugin's Accounts, signed out and pointed at the server replacement, which is up. */
    static Accounts reset() {
        SERVER.maintenance = false;
        Accounts.get().signOut();
        Accounts.get().setServer(SERVER.url());
        return Accounts.get();
    }

    static Accounts.Account browserSignIn() {
        reset();
        CompletableFuture<Accounts.Account> done = new CompletableFuture<>();
        SignInDialogs.signInWithBrowser(null, done::complete);
        return await(() -> done.getNow(null));
    }

    /** Waits up to 30 s for a value that isn't null or false. */
    static <T> T await(Supplier<T> value) {
        long end = System.currentTimeMillis() + 30_000;
        for (T v; System.currentTimeMillis() < end; sleep(50)) {
            if ((v = value.get()) != null && !Boolean.FALSE.equals(v)) return v;
        }
        throw new AssertionError("Timed out waiting");
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The showing dialog with that title holding a component of that type. */
    static Window window(String title, Class<? extends Component> holding) {
        return await(() -> Arrays.stream(Window.getWindows())
                .filter(w -> w.isShowing() && w instanceof Dialog d && title.equals(d.getTitle())
                        && find(w, holding, c -> true) != null)
                .findFirst().orElse(null));
    }

    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) return type.cast(c);
            if (c instanceof Container inner) {
                T found = find(inner, type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(Container root, String text) {
        AbstractButton b = find(root, AbstractButton.class, x -> text.equals(x.getText()));
        SwingUtilities.invokeLater(b::doClick);
    }

    static void edt(Runnable r) {
        try {
            SwingUtilities.invokeAndWait(r);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs git in a directory and gives what it printed. */
    static String git(Path dir, String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "git";
        System.arraycopy(args, 0, command, 1, args.length);
        Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        if (p.waitFor() != 0) throw new AssertionError("git " + String.join(" ", args) + ": " + out);
        return out;
    }
}
