/*
 * Holds the fields of an order request, each set once in the constructor: the user's uid and
 * uname, the channel, the SDK version, a title, the game's mark, the amount and subject as
 * strings, a body and an int source.
 */
package cn.m4399.operate.recharge.model;

/**
 * What an order request tells the server about the order and the SDK.
 */
public class PayRequest {
    public final String uid, uname, channel, version, title, mark, amount, subject, body;
    public final int source;

    public PayRequest(String uid, String uname, String channel, String version, String extra, String title,
                      String mark, String amount, String subject, String body, int source) {
        this.uid = uid;
        this.uname = uname;
        this.channel = channel;
        this.version = version;
        this.title = title;
        this.mark = mark;
        this.amount = amount;
        this.subject = subject;
        this.body = body;
        this.source = source;
    }
}
