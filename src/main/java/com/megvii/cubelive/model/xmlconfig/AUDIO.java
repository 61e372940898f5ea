/*
 * Audio input and output settings held as strings, each starting empty.
 */
package com.megvii.cubelive.model.xmlconfig;

public class AUDIO {
    public String AudioInMethod = "";
    public String AudioInCodec = "";
    public String AudioInVolume = "";
    public String AudioOutVolume = "";
}
