/*
 * Persists small string lists in the default SharedPreferences and converts channel lists to and
 * from Base64 text. A list is stored as a size key plus one key per index, named prefix plus
 * index, so loadWifiList reads back exactly as many entries as saveWifiList last recorded. The
 * login list uses the same layout and is only removed here. Channel lists go through Java object
 * serialization wrapped in Base64 so the result can be kept as a string.
 */
package com.megvii.cubelive.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.megvii.cubelive.model.ChannelInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PreferenceListStore {
    public final static String KEY_WIFI_LISTS_PREFIX = "wifiLists_";

    public final static String KEY_WIFI_LISTS_SIZE = "wifiLists_size";

    public final static String KEY_AP_WIFI = "_apwifi";

    public final static String KEY_LOGIN_LISTS_PREFIX = "loginLists_";
    public final static String KEY_LOGIN_LISTS_SIZE = "loginListsSize";

    public static boolean saveWifiList(Context context, List<String> wifiList) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();

        editor.putInt(KEY_WIFI_LISTS_SIZE, wifiList.size());

        // Only indices below the new size are written. Keys left over from a longer earlier list
        // remain but are never read, because loadWifiList stops at the stored size.
        for (int i = 0; i < wifiList.size(); i++) {
            editor.remove(KEY_WIFI_LISTS_PREFIX + i);
            editor.putString(KEY_WIFI_LISTS_PREFIX + i, wifiList.get(i));
        }

        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }

    public static boolean clearLoginList(Context context,List<String> loginWifiList) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        try {
            editor.remove(KEY_LOGIN_LISTS_SIZE);

            // Removal is bounded by the size of the caller's list, not by the stored size. Any
            // exception is swallowed and the editor is still committed.
            for (int i = 0; i < loginWifiList.size(); i++) {
                editor.remove(KEY_LOGIN_LISTS_PREFIX + i);
            }

        } catch (Exception e) {

        }
        return editor.commit();
    }

    public static List<String> consumeLoginList(Context context) {
        List<String> wifiNameList = new ArrayList<String>();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        int loginSize = sp.getInt(KEY_LOGIN_LISTS_SIZE, 0);

        // When entries are stored, the size key and every indexed key up to the stored size are
        // removed in one commit, and errors are ignored.
        if(loginSize > 0) {
            try {
                SharedPreferences.Editor editor = sp.edit();
                editor.remove(KEY_LOGIN_LISTS_SIZE);

                for(int i = 0; i < loginSize; i ++){
                    editor.remove(KEY_LOGIN_LISTS_PREFIX + i);
                }
                editor.commit();
            } catch (Exception e) {
                // ignore
            }
        }

        return wifiNameList;
    }

    public static List<String> loadWifiList(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        int size = sp.getInt(KEY_WIFI_LISTS_SIZE, 0);
        List<String> wifiList = new ArrayList<String>();
        for (int i = 0; i < size; i++) {
            // A missing index key adds a null element, so the returned list always has exactly
            // size entries.
            wifiList.add(sp.getString(KEY_WIFI_LISTS_PREFIX + i, null));
        }
        return wifiList;
    }

    public static String serializeChannels(List<ChannelInfo> channelList) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(byteArrayOutputStream);
            // Every element must be Serializable; otherwise writeObject throws an IOException,
            // which is reported, and null is returned.
            out.writeObject(channelList);
            return new String(Base64.encode(byteArrayOutputStream.toByteArray(), Base64.DEFAULT));
        } catch (IOException e) {
            LogUtil.reportException(e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                LogUtil.reportException(e);
            }
        }

        return null;
    }

    public static List<ChannelInfo> deserializeChannels(String base64) {

        // A null argument throws here, before any decoding.
        byte[] base64Bytes = base64.getBytes();
        byte[] data = Base64.decode(base64Bytes, Base64.DEFAULT);
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        ObjectInputStream ois = null;
        List<ChannelInfo> channelList = null;

        try {
            ois = new ObjectInputStream(bis);
            // The cast is unchecked; an unreadable stream or an unknown class is reported, and
            // null is returned.
            channelList = (List<ChannelInfo>) ois.readObject();
        } catch (IOException e) {
            LogUtil.reportException(e);
        } catch (ClassNotFoundException e) {
            LogUtil.reportException(e);
        } finally {
            try {
                if (ois != null) {
                    ois.close();
                }
            } catch (IOException e) {
                LogUtil.reportException(e);
            }
        }
         return channelList;
    }
}
