/*
 * Identifies one channel of one device, with the channel number kept as text. Equality needs both
 * DID and channel to match. Ordering sorts by DID first, then channels numerically within a device.
 */
package com.megvii.cubelive.model;

public class FavoDidChannel implements Comparable<FavoDidChannel> {
    public String did;
    public String channel;
    public FavoDidChannel(String did,String channel){
        this.did = did;
        this.channel = channel;
    }
    /**
     * Requires the exact class FavoDidChannel, so a subclass instance never equals one. did and
     * channel of the argument must be non-null.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (this == obj) {
            return true;
        } else if (FavoDidChannel.class != obj.getClass()) {
            return false;
        }else{
            FavoDidChannel fd = (FavoDidChannel)obj;
            boolean result = fd.did.equals(this.did);
            boolean result2 = fd.channel.equals(this.channel);
            return result && result2;
        }
    }

    @Override
    public int hashCode() {
        int h = did == null ? 0 : did.hashCode();
        return 31 * h + (channel == null ? 0 : channel.hashCode());
    }

    /**
     * Channels are parsed as ints, so "2" sorts before "10", which plain string order would
     * reverse. A non-numeric channel throws NumberFormatException.
     */
    @Override
    public int compareTo(FavoDidChannel inputItem) {
        //不同设备按DID排序，同一设备按通道号排序
        if(!this.did.equals(inputItem.did)){
            return this.did.compareTo(inputItem.did);
        }
        if(Integer.parseInt(this.channel) < Integer.parseInt(inputItem.channel)){
            return -1;
        }else if(Integer.parseInt(this.channel) > Integer.parseInt(inputItem.channel)){
            return 1;
        }
        return 0;
    }
}
