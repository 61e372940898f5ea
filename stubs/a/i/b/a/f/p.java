/*
 * Stand-in for the WeChat OpenSDK's WXImageObject (no WeChat on this host); H is the image path.
 */
package a.i.b.a.f;

public class p implements r.b_2 {
    public String H;
}
