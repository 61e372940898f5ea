/*
 * Holds the values getRecordScheXml formats into a RecordSchedule body; each field starts as an
 * empty string.
 */
package com.megvii.cubelive.model.xmlconfig;

public class RECORD_SCHEDULE {
    public  String StreamType="";
    public String AllDay="";
    public String TimeBlock_0="";
    public String TimeBlock_1="";
    public String TimeBlock_2="";
    public String TimeBlock_3="";
    public String TimeBlock_4="";
    public String TimeBlock_5="";
    public String TimeBlock_6="";
}
