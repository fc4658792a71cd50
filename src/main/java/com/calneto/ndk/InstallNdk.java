/*
 * Installs an Android NDK into app storage, either from a local archive path the user types or
 * from an online download of one of two versions. The local path runs this AsyncTask, which
 * unpacks a gzip tar into the directory from Q.Zo(). It checks that every entry and link target
 * stays inside that directory, creates links through native methods, and then writes an
 * ".installed" marker. The online path fetches a JSON index and downloads the chosen archive on a
 * worker thread. The first choice then goes through the AsyncTask, and the other is unpacked by
 * busybox shell commands under NDK_DATA. All static dialog helpers share the static pr, and each
 * new dialog replaces it.
 */
package com.calneto.ndk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.aide.ui.build.android.Q;
import com.su.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.concurrent.CountDownLatch;
import java.util.zip.GZIPInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;
import org.json.JSONObject;

/**
 * The task takes the archive path, reports each entry name as progress, and returns whether
 * extraction finished without an IOException.
 */
public class InstallNdk extends AsyncTask<String, CharSequence, Boolean> {
	/**
	 * Root for the busybox-based install: removeNdk deletes it wholesale, and getNdkStatus checks
	 * a file beneath it.
	 */
	private static final String NDK_DATA = "/data/data/aidepro.top/no_backup/ndksupport-1710240003";
	/**
	 * showLoadDialog and showDowningDialog each replace this reference, so dismissDialog and
	 * setText always act on whichever dialog was created last, even from worker threads.
	 */
	private static ProgressDialog pr;
	/**
	 * Created in onPreExecute, and onProgressUpdate and onPostExecute assume it already exists.
	 */
	private ProgressDialog progress;
	private final Activity act;
	static {
		// The native symlink and link methods need this library loaded before the first extraction
		// uses them.
		System.loadLibrary("link");
	}
	/**
	 * Used for tar symbolic-link entries; the link text is passed unchanged, so relative targets
	 * stay relative to the link's own folder.
	 */
	private static native void symlink(String target, String path);
	/**
	 * Used for tar hard-link entries, always with a target already resolved against the extraction
	 * root.
	 */
	private static native void link(String target, String path);
	public InstallNdk(Activity act) {
		this.act = act;
	}
	/**
	 * The Install button starts the local-archive task with the typed path, and the neutral button
	 * opens the online version picker.
	 */
	public static void a(final Activity activity) {
		LinearLayout layout = new LinearLayout(activity);
		final EditText text = new EditText(activity);
		text.setHint(Utils.isCN() ? "输入ndk压缩包路径" : "Enter the path of the ndk package");
		layout.addView(text);
		new AlertDialog.Builder(activity)
			.setTitle(Utils.isCN() ? "安装NDK" : "Install NDK")
			.setView(layout)
			.setCancelable(false)
			.setPositiveButton(Utils.isCN() ? "安装" : "Install", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface p1, int p2) {
					install(activity, text.getText().toString());
				}
			})
			.setNegativeButton(Utils.isCN() ? "取消" : "Cancel", null)
			.setNeutralButton(Utils.isCN() ? "在线安装" : "Online installation", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface p1, int p2) {
					selectNdkVersionDialog(activity);
				}
			}).show();
		// addView has already assigned LayoutParams, so they can be widened here to make the field
		// fill the dialog row.
		ViewGroup.LayoutParams params = text.getLayoutParams();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		text.setLayoutParams(params);

	}
	/**
	 * A new task is created per call because an AsyncTask instance can execute only once.
	 */
	private static void install (Activity act, String path) {
		new InstallNdk(act).execute(path);
	}
	/**
	 * Streams are layered file, then gzip, then tar, so the input must be a gzip-compressed tar.
	 * If the gzip header is bad, the file stream is closed before rethrowing, because the finally
	 * below does not cover it yet.
	 */
	private void install(String zipPath, File targetDirectory) throws IOException {
		InputStream is = new FileInputStream(zipPath);
		InputStream gs;
		try {
			gs = new GZIPInputStream(is);
		} catch (IOException e) {
			is.close();
			throw e;
		}
		TarInputStream in = new TarInputStream(gs);
		try {
			// Only the root is created here; nested files rely on their directory entries
			// appearing earlier in the archive.
			targetDirectory.mkdirs();
			byte[] buf = new byte[4096];
			TarEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				// The entry name reaches the dialog through onProgressUpdate on the UI thread.
				publishProgress(entry.getName());
				File target = new File(targetDirectory, entry.getName());
				// Names such as "../x" canonicalize outside the root and throw, which aborts the
				// whole install with a false result.
				requireInside(targetDirectory, target);
				if (entry.isDirectory()) {
					target.mkdirs();
				} else if (entry.isSymbolicLink()) {
					// The target is resolved from the link's own folder, as the filesystem would:
					// root/bin/cc pointing at "../lib/x" resolves to root/lib/x and passes, while
					// "../../x" is rejected.
					requireInside(targetDirectory, resolveLink(target.getParentFile(), entry.getLinkName()));
					symlink(entry.getLinkName(), target.getAbsolutePath());
				} else if (entry.isLink()) {
					// Hard-link names in a tar are relative to the archive root, so they resolve
					// against targetDirectory rather than the entry's parent.
					File linked = resolveLink(targetDirectory, entry.getLinkName());
					requireInside(targetDirectory, linked);
					link(linked.getPath(), target.getAbsolutePath());
				} else {
					OutputStream out = new FileOutputStream(target);
					try {
						int len;
						// TarInputStream stops reading at the current entry's end, so this loop
						// copies exactly one entry.
						while ((len = in.read(buf)) > 0) {
							out.write(buf, 0, len);
						}
					} finally {
						out.close();
					}
					if ((entry.getMode() & 0444) > 0) {
						target.setExecutable(true);
					}
				}
			}
			// The marker is written only after every entry succeeds; any exception skips it.
			new File(targetDirectory, ".installed").createNewFile();
		} finally {
			in.close();
			gs.close();
			is.close();
		}
	}
	/**
	 * Absolute names are returned as they are so requireInside can judge them; relative ones are
	 * joined to dir, for example dir /r/bin with "gcc" becomes /r/bin/gcc.
	 */
	private static File resolveLink(File dir, String linkName) {
		File link = new File(linkName);
		return link.isAbsolute() ? link : new File(dir, linkName);
	}
	/**
	 * Canonical paths resolve ".." and existing symlinks. Appending the separator stops /r/ndk2
	 * from counting as inside /r/ndk, while the base itself is allowed.
	 */
	private static void requireInside(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String path = file.getCanonicalPath();
		if (!path.equals(basePath) && !path.startsWith(basePath + File.separator)) {
			throw new IOException("Entry outside target directory: " + file.getPath());
		}
	}
	@Override
	protected Boolean doInBackground(String[] paths) {
		Boolean ret = false;
		try {
			install(paths[0], Q.Zo());
			ret = true;
		} catch (IOException e) {}
		return ret;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		progress.dismiss();
		new File("/data/data/aidepro.top/files/ndk.tar.gz").delete();
		String mes = Utils.isCN() ? "安装完成" : "Installation is complete";
		String ms = Utils.isCN() ? "安装失败" : "Installation failed";
		new AlertDialog.Builder(act).setTitle(Utils.isCN() ? "安装结束" : "End of installation").setMessage(result ? mes : ms).setPositiveButton(Utils.isCN() ? "确定" : "OK", null).show();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progress = new ProgressDialog(act);
		progress.setTitle(Utils.isCN() ? "正在安装..." : "Installing...");
		progress.setCancelable(false);
		progress.show();
	}

	@Override
	protected void onProgressUpdate(CharSequence[] values) {
		// publishProgress always passes a single name, so only the first value is shown.
		progress.setMessage(values[0]);
	}
	private static void selectNdkVersionDialog(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(Utils.isCN() ? "选择NDK版本" : "Select NDK version");
		// Position 0 maps to flag 0 and any other position to flag 1.
		builder.setItems(new String[]{"17.0.4754217 (r17)", "24.0.8215888 (r24)"}, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface p1, int pos) {
					if (pos == 0) {
						Toast.makeText(activity, Utils.isCN() ? "安装NDK r17..." : "Install NDK r 17...", Toast.LENGTH_LONG).show();
						downNDK(activity, 0);
					} else {
						Toast.makeText(activity, Utils.isCN() ? "安装NDK r24..." : "Install NDK r 24...", Toast.LENGTH_LONG).show();
						downNDK(activity, 1);
					}
				}
			});
		builder.show();
	}
	/**
	 * A blocking network call, so it runs on downNDK's worker thread. Flag 0 reads the "v17_x64"
	 * key and anything else reads "v24"; JSON errors are runtime exceptions that the caller's
	 * catch covers.
	 */
	private static String getNdkLink(int flag) throws IOException {
		Request request = new Request.Builder().url("https://api.ndk-resources.example/resources").build();
		Response response = new OkHttpClient().newCall(request).execute();
		String result = response.body().string();
		return flag == 0 ?
			new JSONObject(result).getJSONObject("data").getJSONObject("ndk").getJSONObject("default").getString("v17_x64") :
			new JSONObject(result).getJSONObject("data").getJSONObject("ndk").getJSONObject("default").getString("v24");
	}
	/**
	 * The flag sets the temp file's extension to match its format: .tar.gz for the gzip extractor,
	 * .tar.xz for busybox. The loading dialog is shown on the calling UI thread before the worker
	 * starts.
	 */
	private static void downNDK(Activity mActivity, int flag) {
		showLoadDialog(mActivity, Utils.isCN() ? "正在获取中..." : "Getting...");
		String path = flag == 0 ?
			"/data/data/aidepro.top/files/ndk.tar.gz" :
			"/data/data/aidepro.top/files/ndk.tar.xz";
		new Thread() {
			private Activity activity;
			private String tmpNdkPath;
			private int flag;
			// An anonymous class cannot declare a constructor, so init copies the values in and
			// returns this for chaining into start().
			Thread init(Activity activity, String tmpNdkPath, int flag) {
				this.activity = activity;
				this.tmpNdkPath = tmpNdkPath;
				this.flag = flag;
				return this;
			}
			public void run() {
				try {
					Thread.sleep(50);
					String ndkLink = getNdkLink(flag);
					dismissDialog(pr);
					// The latch holds the worker until showDowningDialog has replaced pr with the
					// horizontal dialog, so setMax and setProgress below reach that dialog and not
					// the dismissed loading one.
					final CountDownLatch shown = new CountDownLatch(1);
					activity.runOnUiThread(new Runnable() {
							public void run() {
								showDowningDialog(activity);
								shown.countDown();
							}
						});
					shown.await();
					Thread.sleep(50);
					Request request = new Request.Builder().url(ndkLink).build();
					Response response = new OkHttpClient().newCall(request).execute();
					int max = (int) response.body().contentLength();
					pr.setMax(max);
					BufferedInputStream bis = new BufferedInputStream(response.body().byteStream());
					FileOutputStream fos = new FileOutputStream(tmpNdkPath);
					byte[] buffers = new byte[8192];
					int add = 0;
					int len;
					try {
						while ((len = bis.read(buffers)) != -1) {
							fos.write(buffers, 0, len);
							// add is the running byte total that the bar measures against max.
							add += len;
							pr.setProgress(add);
						}
					} finally {
						fos.close();
						response.close();
					}
					dismissDialog(pr);
					activity.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(activity, Utils.isCN() ?
										"下载完成，正在安装" :
										"Download completed, installing", Toast.LENGTH_LONG).show();
								// Flag 0 goes through the gzip AsyncTask path, and the other flag
								// goes through the busybox xz path; both start dialogs, so they
								// run on the UI thread.
								if (flag == 0) {
									install(activity, tmpNdkPath);
								} else {
									decompressNdk(activity, tmpNdkPath);
								}
							}
						});
				} catch(Exception err) {
					dismissDialog(pr);
				}
			}
		}.init(mActivity, path, flag).start();
	}
	private static void showDowningDialog(Activity mActivity) {
		pr = new ProgressDialog(mActivity);
		pr.setTitle(Utils.isCN() ? "正在下载中..." : "Downloading...");
		pr.setCancelable(false);
		pr.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pr.show();
	}
	private static void showLoadDialog(Activity mActivity, String s) {
		pr = new ProgressDialog(mActivity);
		pr.setMessage(s);
		pr.setCancelable(false);
		pr.show();
	}
	private static void dismissDialog(Dialog pr) {
		if (pr != null && pr.isShowing())   
			InstallNdk.pr.dismiss();
	}
	/**
	 * The order matters: wipe NDK_DATA, recreate the target, install busybox, extract with "tar
	 * xvJf" (xz), and then add the x86_64 aliases. Extraction needs busybox already in place
	 * because tar runs from it.
	 */
	private static void decompressNdk(final Activity mActivity, final String filePath) {
		showLoadDialog(mActivity, Utils.isCN() ?
				"正在安装NDK，需要几分钟..." :
				"Installing NDK, it will take a few minutes...");
		new Thread(){
			@Override
			public void run(){
				try{Thread.sleep(50);}catch(InterruptedException e){}
				// Clears any earlier install, including the old busybox, so both are rebuilt from
				// scratch.
				removeNdk();
				File ndkpath = new File(NDK_DATA +"/android-ndk-aide");
				if(!ndkpath.exists()){
					ndkpath.mkdirs();
				}
				shell("chmod -R 777 "+NDK_DATA);
				installBusybox(mActivity, NDK_DATA + "/bin/busybox");//安装爆盒
				// Each verbose tar output line is shown in pr through setText.
				executeResult(mActivity, NDK_DATA + "/bin/busybox tar xvJf "+filePath + " -C "+ndkpath.getPath());//解压缩
				// the archive may only ship aarch64 prebuilts; link them under the x86_64 names
				if(!new File(NDK_DATA + "/android-ndk-aide/toolchains/llvm/prebuilt/linux-x86_64").exists()){
					shell( NDK_DATA + "/bin/busybox ln -s "+NDK_DATA + "/android-ndk-aide/toolchains/llvm/prebuilt/linux-aarch64 "+NDK_DATA + "/android-ndk-aide/toolchains/llvm/prebuilt/linux-x86_64");
				}
				if(!new File(NDK_DATA + "/android-ndk-aide/prebuilt/linux-x86_64").exists()){
					shell( NDK_DATA + "/bin/busybox ln -s "+NDK_DATA + "/android-ndk-aide/prebuilt/linux-aarch64 "+NDK_DATA + "/android-ndk-aide/prebuilt/linux-x86_64");
				}
				dismissDialog(pr);
				mActivity.runOnUiThread(new Runnable(){
						public void run(){
							String mes1 = Utils.isCN() ? "安装完成" : "Installation completed";
							String mes2 = Utils.isCN() ? "安装失败" : "Installation failed";
							// Success is judged only by whether a file exists in the extracted
							// tree, not by tar's exit status.
							boolean status = getNdkStatus();
							if (status) {
								try {
									// The marker goes into the same Q.Zo() directory that the
									// local-archive install uses.
									new File(Q.Zo(), ".installed").createNewFile();
									showTips(mActivity);
								} catch (IOException e) {}
							}
							Toast.makeText(mActivity,!status?mes2:mes1,Toast.LENGTH_LONG).show();
							// The downloaded archive is deleted whether or not the install
							// succeeded.
							new File(filePath).delete();
						}
					});
			}
		}.start();
	}
	public static boolean getNdkStatus(){
		return new File(NDK_DATA+"/android-ndk-aide/wrap.sh/asan.sh").exists();
	}
	public static void removeNdk(){
		shell("rm -rf "+NDK_DATA);
	}
	/**
	 * Runs str in a new sh by writing it to stdin, and closing stdin ends the script. Stdout is
	 * drained before waitFor so a full pipe cannot block the child; the exit status and stderr are
	 * ignored.
	 */
	private static void shell(String str){
		try {
			Process process = Runtime.getRuntime().exec("sh");
			PrintWriter printWriter = new PrintWriter(process.getOutputStream());
			printWriter.println(str+"\n");
			printWriter.flush();
			printWriter.close();
			BufferedReader bf = new BufferedReader(new InputStreamReader(process.getInputStream()));
			while(bf.readLine()!=null){}
			bf.close();
			process.waitFor();
			process.destroy();
		} catch (Exception e) {}
	}
	/**
	 * Works like shell but forwards every stdout line to pr's message.
	 */
	private static void executeResult(final Activity act, String str){
		try {
			Process process = Runtime.getRuntime().exec("sh");
			PrintWriter printWriter = new PrintWriter(process.getOutputStream());
			printWriter.println(str+"\n");
			printWriter.flush();
			printWriter.close();
			BufferedReader bf = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String installing =Utils.isCN() ? "正在安装：" : "Installing:";
			String line;
			while((line=bf.readLine())!=null){
				setText(act,installing+line);
			}
			bf.close();
			process.waitFor();
			process.destroy();
		} catch (Exception e) {}
	}
	/**
	 * Posts to the UI thread because pr is a view, and it reads pr only when the runnable actually
	 * runs.
	 */
	private static void setText(final Activity act,final String text){
		act.runOnUiThread(new Runnable(){
				public void run(){
					pr.setMessage(text);
				}
			});
	}
	/**
	 * Copies the busybox binary from assets and opens its permissions with chmod. It then runs the
	 * binary with no arguments to capture its usage text and symlinks each listed applet into
	 * NDK_DATA/bin.
	 */
	private static void installBusybox(Activity act,String busybox) {
		try {
			File file = new File(NDK_DATA + "/bin/");
			if(!file.exists()){
				file.mkdirs();
			}
			InputStream asset = act.getAssets().open("data/usr/bin/busybox");
			OutputStream output = new FileOutputStream(busybox);
			int length = 0;
			byte[] buffer = new byte[1024];
			while ((length = asset.read(buffer)) > 0) {
				output.write(buffer, 0, length);
			}
			asset.close();
			output.close();
			shell("chmod -R 777 " + NDK_DATA);
			Process f = Runtime.getRuntime().exec("sh");
			PrintWriter pw = new PrintWriter(f.getOutputStream());
			pw.println(NDK_DATA + "/bin/busybox" + "\n");
			pw.flush();
			pw.close();
			BufferedReader bff = new BufferedReader(new InputStreamReader(f.getInputStream()));
			String line;
			StringBuffer b = new StringBuffer();
			while((line = bff.readLine())!=null){
				b.append(line+"\n");
			}
			// link every applet listed in busybox's usage output
			String usage = b.toString();
			int index = usage.indexOf("Currently defined functions:");
			String functions = usage.substring(index + "Currently defined functions:".length()).trim();
			// The list is comma-separated, and trim removes the line breaks busybox wraps between
			// names, so "ar, arch,\n ash" yields the links bin/ar, bin/arch and bin/ash.
			String[] applets = functions.split(",");
			for(int i = 0;i<applets.length;i++){
				String applet = applets[i].trim();
				shell(
					NDK_DATA
					+ "/bin/busybox"
					+ " ln -s "
					+ NDK_DATA
					+ "/bin/busybox"
					+ " "
					+NDK_DATA
					+ "/bin/"
					+ applet
				);
			}
			shell("chmod -R 777 " + NDK_DATA);
			bff.close();
			f.waitFor();
			f.destroy();
		} catch (Exception e) {}
	}
	/**
	 * Shown only after a successful busybox-path install.
	 */
	private static void showTips(Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false);
		builder.setTitle(Utils.isCN() ? "提示" : "Tips");
		String mes = Utils.isCN() ?
			"r24版本与r17版本部分配置不兼容，r24版本需要将项目中的Application.mk文件的 APP_STL 设置为 c++_static 或 c++_shared 即可" :
			"The configuration of the r24 version of NDK is not compatible with the r17 version, and the r24 version requires the Application. The APP STL of mk file can be set to c++_static or c++_shared";
		builder.setMessage(mes);
		builder.setNegativeButton(Utils.isCN() ? "确定" : "OK", null);
		builder.show();
	}
}
