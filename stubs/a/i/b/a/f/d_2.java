/*
 * Stand-in for the WeChat OpenSDK's SendMessageToWX (no WeChat on this host); its request a_2
 * carries the message (c) and the scene (d, 0 = chat).
 */
package a.i.b.a.f;

public final class d_2 {
    private d_2() {
    }

    public static class a_2 extends a.i.b.a.d.a_2 {
        public r c;
        public int d;
    }
}
