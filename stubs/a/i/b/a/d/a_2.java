/*
 * Stand-in for the WeChat OpenSDK's BaseReq (no WeChat on this host); a_5 is the transaction.
 */
package a.i.b.a.d;

public abstract class a_2 {
    public String a_5;
}
