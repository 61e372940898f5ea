/*
 * Stand-in for the WeChat OpenSDK's WXFileObject (no WeChat on this host): a file to share.
 */
package a.i.b.a.f;

public class n implements r.b_2 {
    public String filePath;

    public n(String filePath) {
        this.filePath = filePath;
    }
}
