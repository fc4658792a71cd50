/*
 * Exercises the NDK install flow end to end under Robolectric: opening the dialog, installing a
 * local archive, and the two online downloads. Every test starts from a wiped app data folder, and
 * NDK, under that folder, is where installed files and the .installed marker are checked. The
 * helpers build on each other: open() leads to installLocal() and choose(), and choose() leads to
 * online(). Every wait goes through await(), which keeps draining the main looper while the
 * install runs elsewhere.
 */
package com.calneto.ndk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.aide.ui.build.android.Q;
import com.sun.net.httpserver.HttpsServer;

import example.ndkresources.ResourceServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InstallNdkTest {
	/**
	 * Resolved once per class, and all tests assert against this folder.
	 */
	private static final File NDK = Q.Zo();
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * JUnit makes a new test instance per test, so each test gets a fresh, set-up activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private File dir;

	@Before
	public void clean() throws Exception {
		// Clears any earlier install, marker or downloaded archive, so no test depends on
		// another's result.
		sh("rm -rf /data/data/aidepro.top && mkdir -p /data/data/aidepro.top/files");
		dir = tmp.getRoot();
	}

	private static void sh(String command) throws Exception {
		// Output goes to the test log, and a non-zero exit fails the test, so a broken shell setup
		// never passes silently.
		assertEquals(0, new ProcessBuilder("sh", "-c", command).inheritIO().start().waitFor());
	}

	private static AlertDialog latest() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String title() {
		return shadowOf(latest()).getTitle().toString();
	}

	/**
	 * Gives up after 12000 polls of about 10 ms, roughly two minutes. Idling the main looper on
	 * each pass lets dialogs and toasts that were posted from other threads appear.
	 */
	private static void await(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 12000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	private AlertDialog open() {
		InstallNdk.a(activity);
		return latest();
	}

	private String installLocal(String path) throws Exception {
		AlertDialog dialog = open();
		((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(path);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// ProgressDialog is itself an AlertDialog, so it is excluded here. The wait ends only on
		// the next non-progress dialog, the result.
		await(() -> latest() != dialog && !(latest() instanceof ProgressDialog));
		assertEquals("End of installation", title());
		return shadowOf(latest()).getMessage().toString();
	}

	private void choose(int item) {
		// The neutral button is the online option, as the first test checks. Idling first lets the
		// list appear before an item is clicked.
		open().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(latest()).clickOnItem(item);
	}

	private void online(int item, BooleanSupplier done) throws Exception {
		// Archives in dir/served are offered by the server. Stopping it in finally frees the port
		// for the next online() call even after a timeout.
		HttpsServer server = ResourceServer.start(new File(dir, "served"));
		try {
			choose(item);
			await(done);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void dialogOffersInstallCancelAndOnline() {
		AlertDialog dialog = open();
		assertEquals("Install NDK", title());
		assertEquals("Install", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Online installation", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// The negative button's text follows the default locale. The finally block restores US so
		// later tests still see English titles.
		Locale.setDefault(Locale.CHINA);
		try {
			assertEquals("取消", open().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		} finally {
			Locale.setDefault(Locale.US);
		}
	}

	@Test
	public void installsLocalArchiveWithLinks() throws Exception {
		// The archive holds an executable file, a symlink and a hard link. The asserts below check
		// that the mode, the link target and a link count of 2 survive extraction.
		sh("cd " + dir + " && mkdir -p ndk/bin && echo tool > ndk/bin/tool && chmod 755 ndk/bin/tool"
				+ " && ln -s tool ndk/bin/alias && ln ndk/bin/tool ndk/bin/hard && tar czf ndk.tar.gz -C ndk .");
		assertEquals("Installation is complete", installLocal(dir + "/ndk.tar.gz"));
		File tool = new File(NDK, "bin/tool");
		assertEquals("tool\n", new String(Files.readAllBytes(tool.toPath())));
		assertTrue(tool.canExecute());
		assertEquals("tool", Files.readSymbolicLink(new File(NDK, "bin/alias").toPath()).toString());
		assertEquals(2, Files.getAttribute(tool.toPath(), "unix:nlink"));
		assertTrue(new File(NDK, ".installed").exists());
	}

	@Test
	public void refusesBrokenAndOutsideArchives() throws Exception {
		// outside.tar.gz stores a ../outside entry, and link.tar.gz holds a symlink pointing two
		// levels up. The plain file "outside" and the absent missing.tar.gz must fail too.
		sh("cd " + dir + " && echo x > outside && mkdir a b && ln -s ../../x b/link && tar czf link.tar.gz -C b ."
				+ " && cd a && tar czPf ../outside.tar.gz ../outside");
		for (String path : new String[] {"outside.tar.gz", "link.tar.gz", "outside", "missing.tar.gz"}) {
			assertEquals(path, "Installation failed", installLocal(dir + "/" + path));
		}
		// Nothing may be written beside NDK, and no marker may claim success.
		assertFalse(new File(NDK, "../outside").exists());
		assertFalse(new File(NDK, ".installed").exists());
	}

	@Test
	public void downloadsAndInstallsR17() throws Exception {
		sh("cd " + dir + " && mkdir -p ndk/bin served && echo tool > ndk/bin/tool && tar czf served/v17_x64.tar.gz -C ndk .");
		online(0, () -> title().equals("End of installation"));
		assertEquals("Installation is complete", shadowOf(latest()).getMessage().toString());
		assertTrue(new File(NDK, "bin/tool").exists());
		// The downloaded archive must be deleted after a successful install.
		assertFalse(new File("/data/data/aidepro.top/files/ndk.tar.gz").exists());
	}

	@Test
	public void downloadFailureOnlyDismissesDialog() throws Exception {
		// With no server started the download fails. Only the loading dialog should close, with no
		// dialog after it and no marker.
		choose(0);
		AlertDialog loading = latest();
		await(() -> !loading.isShowing());
		assertSame(loading, latest());
		assertFalse(new File(NDK, ".installed").exists());
	}

	@Test
	public void downloadsAndInstallsR24() throws Exception {
		String prebuilt = "toolchains/llvm/prebuilt/linux-aarch64/bin";
		// broken.tar.xz is the same tree without wrap.sh, and it is kept for the second run.
		sh("cd " + dir + " && mkdir -p served ndk/wrap.sh ndk/" + prebuilt + " && touch ndk/wrap.sh/asan.sh ndk/" + prebuilt
				+ "/clang && tar cJf served/v24.tar.xz -C ndk . && rm -r ndk/wrap.sh && tar cJf broken.tar.xz -C ndk .");
		// This flow reports through a toast, and the "Installation" prefix matches both success
		// and failure. String.valueOf avoids a null when no toast has been shown yet.
		BooleanSupplier ended = () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Installation");
		online(1, ended);
		assertEquals("Installation completed", ShadowToast.getTextOfLatestToast());
		assertEquals("Tips", title());
		// Expected under linux-x86_64, although the archive packed clang under linux-aarch64.
		assertTrue(new File(NDK, "toolchains/llvm/prebuilt/linux-x86_64/bin/clang").exists());
		assertTrue(new File(NDK, ".installed").exists());
		assertTrue(InstallNdk.getNdkStatus());
		assertFalse(new File("/data/data/aidepro.top/files/ndk.tar.xz").exists());
		// Resets the status so the second download starts uninstalled.
		InstallNdk.removeNdk();
		assertFalse(InstallNdk.getNdkStatus());

		// Serves the broken archive under the same name, so the same item now downloads an archive
		// that must fail.
		sh("mv " + dir + "/broken.tar.xz " + dir + "/served/v24.tar.xz");
		online(1, ended);
		assertEquals("Installation failed", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(NDK, ".installed").exists());
	}
}
