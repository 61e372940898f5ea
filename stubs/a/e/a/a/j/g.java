/*
 * Stand-in for Google Play services' tasks OnSuccessListener under the short name some callers
 * use (no Play services on this host).
 */
package a.e.a.a.j;

public interface g<TResult> {
    void onSuccess(TResult result);
}
