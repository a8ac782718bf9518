package cn.m4399.operate.component;

import java.util.LinkedList;

/**
 * Banners waiting while another one is shown, in the order they came.
 */
public class BannerQueue {
    private static final BannerQueue instance = new BannerQueue();
    private final LinkedList<BannerNotice> queue = new LinkedList<>();

    public static BannerQueue instance() {
        return instance;
    }

    public void offer(BannerNotice notice) {
        queue.offer(notice);
    }

    /** The next banner, or null when none waits. */
    public BannerNotice poll() {
        return queue.poll();
    }

    public void clear() {
        queue.clear();
    }
}
