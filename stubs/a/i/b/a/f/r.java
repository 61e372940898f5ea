/*
 * Stand-in for the WeChat OpenSDK's WXMediaMessage (no WeChat on this host): title (b),
 * description (c), thumbnail JPEG (d, set by a(Bitmap)) and media object (e).
 */
package a.i.b.a.f;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class r {
    public String b;
    public String c;
    public byte[] d;
    public b_2 e;

    /** Sets the thumbnail. */
    public final void a(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        d = out.toByteArray();
    }

    /** The shared media object. */
    public interface b_2 {
    }
}
