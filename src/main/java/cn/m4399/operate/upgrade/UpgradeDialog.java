/*
 * Drives the upgrade dialog through three steps: CheckStep fetches fresh upgrade info,
 * DownloadStep offers and runs the download, and InstallStep installs the apk or merges a patch
 * first. Each step only rewrites the shared views: title, state text, the info and progress
 * containers, the positive button and the spinner. The button's listener decides what runs next.
 * Download and install results come back through two UpgradeProgress listeners held as fields, and
 * a shared RetryCounter limits how often a failed download is offered again. A compulsory upgrade
 * hides the negative button, cannot be cancelled, and is left only by pressing back twice, which
 * exits the app.
 */
package cn.m4399.operate.upgrade;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.operate.ApkUtil;
import cn.m4399.operate.ClipboardUtil;
import cn.m4399.operate.DeviceEncoder;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.ToastUtil;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.component.progress.CircularProgress;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Apk upgrade dialog
 */
class UpgradeDialog extends AbsDialog {
    /**
     * Two back presses closer together than this many milliseconds close a compulsory dialog and
     * exit the app.
     */
    private static final long BACK_PRESS_INTERVAL_MS = 2000L;

    private interface UpgradeStep {
        void execute();
    }

    /**
     * Counts download retries granted by the failure handler; once five have been handed out, the
     * retry button only shows a toast.
     */
    private static class RetryCounter {
        private static final int MAX_RETRIES = 5;
        private int count;

        public boolean canRetry() {
            return count < MAX_RETRIES;
        }

        public void increment() {
            count++;
        }
    }

    /**
     * Upgrade info
     */
    private UpgradeRecord upgradeInfo;
    private final RetryCounter retryCounter = new RetryCounter();
    /**
     * Restarts the download with the current record, shows the progress container and replaces the
     * button with the spinner. DownloadStep uses it for the first download too.
     */
    private final View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UpgradeFlow.downloadUpdate(upgradeInfo, downloadProgress);
            setViewVisible(ResUtil.id("m4399_ope_upd_ll_container_progress"), true);
            setLoading(true);
        }
    };
    /**
     * Download task progress listener, update download progress for apk.
     */
    private final UpgradeProgress<Void> downloadProgress = new UpgradeProgress<Void>() {
        // Created on the first progress event, so its starting offset is the first reported count
        // rather than zero.
        private ProgressPanel panel;

        @Override
        public void onStart() {
            setViewVisible(ResUtil.id("m4399_ope_upd_ll_container_info"), false);
        }

        @Override
        public void onProgress(long... values) {
            if (panel == null) {
                // The first value is taken as bytes done and the second as total bytes. The panel
                // then refreshes itself on a timer, and later events only update the count.
                panel = new ProgressPanel(values[0], values[1]);
                panel.scheduleRefresh();
            }
            panel.setCompletedBytes(values[0]);
        }

        @Override
        public void onFinished(int code, String message, Void unused) {
            // Codes 0 and -1 both count as a finished download and lead straight to an install
            // that starts on its own.
            if (code == 0 || code == -1) {
                runStep(new InstallStep(true));
                return;
            }

            setLoading(false);

            ToastUtil.show(message);
            // Each failure grants one more retry until the counter reaches five. After that the
            // button stays visible but only says that retries are used up.
            if (retryCounter.canRetry()) {
                retryCounter.increment();
                setPositiveButton(ResUtil.string("m4399_action_retry"), retryClickListener);
            } else {
                setPositiveButton(ResUtil.string("m4399_action_retry"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToastUtil.show(ResUtil.string("m4399_ope_upd_retry_exceed"));
                    }
                });
            }
        }
    };
    private final View.OnClickListener installClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UpgradeFlow.installUpdate(upgradeInfo, installProgress);
        }
    };
    /**
     * Listens to installUpdate: state 4 means a patch merge has started, and state 5 means the apk
     * is ready and the installer is being launched.
     */
    private final UpgradeProgress<Void> installProgress = new UpgradeProgress<Void>() {
        @Override
        public void onStart() {
            setViewText(ResUtil.id("m4399_ope_upd_tv_state"), ResUtil.string("m4399_ope_upd_install_state_preparing"));
        }

        @Override
        public void onProgress(long... values) {
            long state = values[0];

            if (state == 4L) {
                setViewText(ResUtil.id("m4399_ope_upd_tv_state"), ResUtil.string("m4399_ope_upd_state_merge"));
            } else if (state == 5L) {
                // At state 5 the spinner goes away and the button becomes install now, so the
                // installer can be launched again from the dialog.
                setLoading(false);
                setViewText(ResUtil.id("m4399_ope_upd_tv_state"), "");
                setPositiveButton(ResUtil.string("m4399_ope_upd_install_now"), installClickListener);
            }
        }

        @Override
        public void onFinished(int code, String message, Void unused) {
            // Code 0 leaves the views unchanged. Any other code shows the message and, while the
            // counter still allows retries, brings back the install button; this does not use up a
            // retry.
            if (code == 0) {
                return;
            }

            ToastUtil.show(message);
            if (retryCounter.canRetry()) {
                setLoading(false);
                setPositiveButton(ResUtil.string("m4399_ope_upd_install_now"), installClickListener);
            }
        }
    };

    public UpgradeDialog(@NonNull Activity activity, UpgradeRecord upgradeInfo) {
        // A compulsory upgrade makes the dialog non-cancelable, and initViews applies the same
        // flag again.
        super(activity, new AbsDialog.Options().cancelable(!upgradeInfo.isCompel()).width(ResUtil.dimen("m4399_dialog_width_medium"))
                .layout(ResUtil.layout("m4399_ope_upd_dialog")));

        this.upgradeInfo = upgradeInfo;
    }

    private void setPositiveButton(int resId, View.OnClickListener listener) {
        TextView button = (TextView) findViewById(ResUtil.id("m4399_id_tv_positive"));
        button.setEnabled(true);
        button.setText(resId);
        button.setOnClickListener(listener);
    }

    /**
     * Loading hides the positive button and shows the spinner, and turning it off does the reverse
     * and clears the drawable. The animation starts only when the spinner was not already visible,
     * so repeated calls do not restart it.
     */
    private void setLoading(boolean on) {
        setViewVisible(ResUtil.id("m4399_id_tv_positive"), !on);
        ImageView cpb = (ImageView) findViewById(ResUtil.id("m4399_id_iv_cpb"));
        if (on) {
            if (cpb.getVisibility() != View.VISIBLE) {
                CircularProgress.start(cpb);
            }

            setViewVisible(ResUtil.id("m4399_id_iv_cpb"), true);
        } else {
            setViewVisible(ResUtil.id("m4399_id_iv_cpb"), false);
            cpb.setImageDrawable(null);
        }
    }

    /**
     * Single entry point for switching steps; each step overwrites the views set by the previous
     * one.
     */
    private void runStep(UpgradeStep step) {
        step.execute();
    }

    /**
     * Uses the default locale, so decimal separators follow the device, as in "12.5M" or "12,5M".
     */
    private String format(String format, Object... objects) {
        return String.format(Locale.getDefault(), format, objects);
    }

    /**
     * The first step shown: release info visible, progress hidden, and a button that starts the
     * check.
     */
    private class CheckStep implements UpgradeStep {
        @Override
        public void execute() {
            setViewVisible(ResUtil.id("m4399_ope_upd_ll_container_info"), true);
            setViewText(ResUtil.id("m4399_ope_upd_tv_state"), "");
            setViewVisible(ResUtil.id("m4399_ope_upd_ll_container_progress"), false);
            setTitle(ResUtil.format(ResUtil.string("m4399_ope_upd_title"), upgradeInfo.apkVersionName()));
            setPositiveButton(ResUtil.string("m4399_ope_upd_now"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startCheck();
                }
            });
        }

        private void startCheck() {
            // Prepare upgrade source apk file, check update now.
            UpgradeFlow.fetchUpgradeInfo(new UpgradeProgress<UpgradeInfo>() {
                @Override
                public void onStart() {
                    setLoading(true);
                    setViewText(ResUtil.id("m4399_ope_upd_tv_state"),
                            ResUtil.string("m4399_ope_upd_check_state"));
                }

                @Override
                public void onFinished(int code, String message, UpgradeInfo info) {
                    // Code 10501 is only logged and leaves the views as they are. Code 200
                    // replaces the record with the fresh one and goes to install if a file is
                    // already prepared, otherwise to download. Any other code shows the message
                    // and re-enables the button as retry, with the same check listener.
                    if (code == 10501) {
                        Logger.info(message);
                    } else if (code == 200) {
                        upgradeInfo = (UpgradeRecord) info;
                        if (upgradeInfo.havePreparedFile()) {
                            runStep(new InstallStep(false));
                        } else {
                            runStep(new DownloadStep());
                        }
                    } else {
                        ToastUtil.show(message);
                        setViewText(ResUtil.id("m4399_id_tv_positive"), ResUtil.string("m4399_action_retry"));
                        setLoading(false);
                    }
                }
            });
        }
    }

    private class DownloadStep implements UpgradeStep {
        private CharSequence buildSizeText() {
            // Sizes are shown in MB with one decimal; 15728640 bytes divided by 1048576 gives
            // "15.0M".
            String apkSize = format("%.1fM", upgradeInfo.apkSizeByte() / UpgradeFlow.BYTES_PER_MB);
            int color = ResUtil.getColor(ResUtil.color("m4399_ope_color_primary"));
            // With a patch, the patch size is highlighted and the full apk size is shown struck
            // through beside it; both fill placeholders in the patch format string.
            if (upgradeInfo.hasPatch()) {
                String patchSize = format("%.1fM", upgradeInfo.patchSizeByte() / UpgradeFlow.BYTES_PER_MB);

                return ClipboardUtil.styled(ResUtil.string("m4399_ope_upd_fmt_patch_size"),
                        new Pair<>(
                                patchSize,
                                new CharacterStyle[]{new ForegroundColorSpan(color)}
                        ),
                        new Pair<>(
                                apkSize,
                                new CharacterStyle[]{new ForegroundColorSpan(color), new StrikethroughSpan()}
                        )
                );
            }

            return ClipboardUtil.styled(ResUtil.string("m4399_ope_upd_fmt_apk_size"),
                    new Pair<>(
                            apkSize,
                            new CharacterStyle[]{new ForegroundColorSpan(color)}
                    )
            );
        }

        @Override
        public void execute() {
            setTitle(
                    ResUtil.format(ResUtil.string("m4399_ope_upd_title"), upgradeInfo.apkVersionName())
            );
            setViewVisible(ResUtil.id("m4399_ope_upd_ll_container_info"), true);
            setViewVisible(ResUtil.id("m4399_ope_upd_ll_container_progress"), false);
            TextView state = (TextView) findViewById(ResUtil.id("m4399_ope_upd_tv_state"));
            state.setText(buildSizeText());
            setLoading(false);
            // The first download also uses the retry listener, so first and repeated downloads run
            // through the same code.
            setPositiveButton(
                    ResUtil.string("m4399_ope_upd_action_download"),
                    retryClickListener
            );
        }
    }

    /**
     * autoStart is true after a download finishes in this dialog, and false when the check finds a
     * file already prepared.
     */
    private class InstallStep implements UpgradeStep {
        private final boolean autoStart;

        public InstallStep(boolean autoStart) {
            this.autoStart = autoStart;
        }

        @Override
        public void execute() {
            setTitle(ResUtil.format(ResUtil.string("m4399_ope_upd_install_title"),
                    upgradeInfo.apkVersionName()));
            setViewVisible(ResUtil.id("m4399_ope_upd_ll_container_info"), true);
            setViewVisible(ResUtil.id("m4399_ope_upd_ll_container_progress"), false);
            TextView state = (TextView) findViewById(ResUtil.id("m4399_ope_upd_tv_state"));
            // upgradeSize is shown as the downloaded size; 5242880 bytes prints "5.0M".
            String apkSize = format("%.1fM", upgradeInfo.upgradeSize() / UpgradeFlow.BYTES_PER_MB);
            int color = ResUtil.getColor(ResUtil.color("m4399_ope_color_primary"));
            state.setText(ClipboardUtil.styled(ResUtil.string("m4399_ope_upd_fmt_apk_size_downloaded"),
                    new Pair<>(
                            apkSize,
                            new CharacterStyle[]{new ForegroundColorSpan(color)}
                    ),
                    new Pair<>(
                            ResUtil.getString(ResUtil.string("m4399_ope_upd_fmt_downloaded")),
                            new CharacterStyle[]{new ForegroundColorSpan(color)}
                    )
            ));

            // After a fresh download, installation starts by itself one second later on the main
            // thread. Otherwise the user starts it with the install button.
            if (autoStart) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UpgradeFlow.installUpdate(upgradeInfo, installProgress);
                    }
                }, 1000);
            } else {
                setLoading(false);
                setPositiveButton(
                        ResUtil.string("m4399_ope_upd_install_now"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                UpgradeFlow.installUpdate(upgradeInfo, installProgress);
                            }
                        }
                );
            }
        }
    }

    @Override
    protected void initViews() {
        // Applies the cancel flag from the options and never allows closing by touching outside.
        setCancelable(options.cancelable);
        setCanceledOnTouchOutside(false);

        inflateStub(ResUtil.id("m4399_id_stub_positive_container"));
        // Only optional upgrades get a negative button, which simply dismisses. A compulsory one
        // keeps the single positive button with the single-button background.
        if (!upgradeInfo.isCompel()) {
            inflateStub(ResUtil.id("m4399_id_stub_negative_container"));
            inflateStub(ResUtil.id("m4399_id_stub_vertical_divider"));
            TextView btn = (TextView) findViewById(ResUtil.id("m4399_id_tv_negative"));
            btn.setText(ResUtil.string("m4399_ope_upd_action_next_time"));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        } else {
            findViewById(ResUtil.id("m4399_id_tv_positive"))
                    .setBackgroundResource(ResUtil.drawable("m4399_ope_support_dialog_btn_single_bg"));
        }
    }

    @Override
    protected void initData() {
        TextView message = (TextView) findViewById(ResUtil.id("m4399_ope_upd_tv_message"));
        // Html.fromHtml treats plain line breaks as spaces, so CRLF pairs are turned into <br/>
        // tags first.
        message.setText(Html.fromHtml(upgradeInfo.upgradeMsg().replaceAll("\r\n", "<br/>")));
        message.setMovementMethod(ScrollingMovementMethod.getInstance());

        TextView time = (TextView) findViewById(ResUtil.id("m4399_ope_upd_tv_time"));
        // dateline is used directly as milliseconds since the epoch.
        String timeStr = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(new Date(upgradeInfo.dateline()));
        time.setText(ResUtil.format(ResUtil.string("m4399_ope_upd_time"), timeStr));

        // The dialog always opens on the check step, whatever state the passed record is in.
        runStep(new CheckStep());
    }

    /**
     * Starts at 0, so the first back press always falls outside the window and only shows the
     * hint.
     */
    private long lastBackPressTime = 0L;
    @Override
    public void onBackPressed() {
        if (upgradeInfo.isCompel()) {
            long current = System.currentTimeMillis();
            // Presses at t and t+1500 ms close the dialog and exit the app. A second press at
            // t+2500 ms only shows the hint again and restarts the window.
            if (current - lastBackPressTime < BACK_PRESS_INTERVAL_MS) {
                dismiss();
                ApkUtil.exit(DeviceEncoder.instance().activity());
            } else {
                ToastUtil.show(ResUtil.string("m4399_ope_upd_force_hint"));
                lastBackPressTime = current;
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Fills the progress container from the byte count set by the download listener, recomputing
     * speed, size text and bar every 600 ms.
     */
    private class ProgressPanel {
        public static final int REFRESH_INTERVAL_MS = 600;
        private final float totalBytes;
        private final TextView speedView;
        private final TextView sizeView;
        private final ProgressBar progressBar;
        private long completedBytes;
        /**
         * Byte count at the previous refresh; its difference from completedBytes gives the speed
         * for one interval.
         */
        private long lastBytes;

        public ProgressPanel(long position, float appSize) {
            this.totalBytes = appSize;
            speedView = (TextView) findViewById(ResUtil.id("m4399_ope_upd_tv_speed"));
            sizeView = (TextView) findViewById(ResUtil.id("m4399_ope_upd_tv_completed_size"));
            progressBar = (ProgressBar) findViewById(ResUtil.id("m4399_ope_upd_progress"));
            lastBytes = position;
            completedBytes = position;
        }

        private void refreshViews() {
            speedView.setText(speedText());
            sizeView.setText(format("%.1fM / %.1fM",
                    completedBytes / UpgradeFlow.BYTES_PER_MB, totalBytes / UpgradeFlow.BYTES_PER_MB));
            // A long divided by a float gives a float fraction; 5 MB of 20 MB yields 25.
            progressBar.setProgress((int) (completedBytes / totalBytes * 100));
        }

        private String speedText() {
            // Divides the bytes of one interval by 614.4, which is 1024 bytes per KB times 0.6 s.
            // For example, 614400 bytes gives "1000.0 KB/S", and from 1024 KB/s upward it switches
            // to MB, so 2048 becomes "2.0 M/S".
            float speed = (completedBytes - lastBytes) / (1024f * REFRESH_INTERVAL_MS / 1000);
            return speed < 1024 ? format("%.1f KB/S", speed) : format("%.1f M/S", speed / 1024);
        }

        void scheduleRefresh() {
            // The first refresh runs at once, and the runnable reposts itself every interval while
            // the count is below the total.
            speedView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshViews();
                    // Must follow the refresh so that the next speed covers only the next
                    // interval.
                    lastBytes = completedBytes;
                    if (completedBytes < totalBytes) {
                        speedView.postDelayed(this, REFRESH_INTERVAL_MS);
                    }
                }
            }, 0);
        }

        void setCompletedBytes(long completedBytes) {
            this.completedBytes = completedBytes;
        }
    }
}
