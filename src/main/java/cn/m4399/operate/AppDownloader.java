package cn.m4399.operate;

/**
 * Downloads the files that web pages offer (AlWebView.setDownloader). A shell so the web view
 * compiles: the login area writes its body.
 */
public class AppDownloader {

    public void download(String url) {
    }
}
